/*
 * A context element registered under ExceptionHandlerKeys.KEY that passes an exception to the
 * thread's uncaught-exception pre-handler. It finds that handler reflectively through Thread's
 * hidden getUncaughtExceptionPreHandler, and acts only on API levels 26 and 27. Once a lookup
 * result has been stored, later calls reuse it from a volatile field instead of reflecting again.
 */
package unnamed;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class PreHandlerExceptionHandler extends AbstractCoroutineContextElement implements CoroutineContext.Element {
    /**
     * Holds this object itself until the lookup has run, then the found Method or null. Using this
     * as the marker lets null mean that the lookup ran and failed.
     */
    private volatile Object _preHandler;

    public PreHandlerExceptionHandler() {
        super(CoroutineExceptionHandler.Key);
        this._preHandler = this;
    }

    /* On API 26-27, forwards the exception to the platform's hidden uncaught-exception pre-handler. */
    public final void dispatchUncaughtException(Throwable exception) throws IllegalAccessException, InvocationTargetException {
        Object handlerObject;
        // Outside API 26 to 27 the call does nothing at all.
        if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 28) {
            Object cached = this._preHandler;
            Method method = null;
            if (cached != this) {
                method = (Method) cached;
            } else {
                try {
                    Method declaredMethod = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler", new Class[0]);
                    // The method is accepted only if it is public and static, because it is
                    // invoked below with a null receiver.
                    if (Modifier.isPublic(declaredMethod.getModifiers()) && Modifier.isStatic(declaredMethod.getModifiers())) {
                        method = declaredMethod;
                    }
                } catch (Throwable ignored) {
                }
                // Storing a failed lookup as null stops later calls from retrying the reflection.
                this._preHandler = method;
            }
            if (method != null) {
                handlerObject = method.invoke(null, new Object[0]);
            } else {
                handlerObject = null;
            }
            // A null result, or one that is not an UncaughtExceptionHandler, is ignored. Otherwise
            // the handler receives the current thread and the exception.
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler = handlerObject instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) handlerObject : null;
            if (uncaughtExceptionHandler != null) {
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), exception);
            }
        }
    }
}
