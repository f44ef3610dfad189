/*
 * Carries a continuation's context and lazily wraps the continuation through an interceptor found
 * in it. intercepted() looks up key zq2.o, wraps this in a k00 when an element exists or else uses
 * this, and caches the choice; releaseIntercepted() undoes a k00 wrapping and leaves up.d in the
 * cache.
 */
package unnamed;

import java.util.Objects;

import sun.misc.Unsafe;

public abstract class ContinuationImpl extends ef {

    private final qs _context;
    private transient ks intercepted;


    /**
     * Delegates to the two-argument constructor; a null completion yields a null context, which
     * getContext then rejects with NullPointerException.
     */
    public ContinuationImpl(ks completion) {
        this(completion, completion != null ? completion.getContext() : null);
    }

    @Override
    public qs getContext() {
        qs context = this._context;
        Objects.requireNonNull(context);
        return context;
    }

    public final ks intercepted() {
        ks current = this.intercepted;
        if (current == null) {
            qs context = getContext();
            os element = context.r(zq2.o);
            us interceptor = (us) element;
            if (interceptor != null) {
                current = new k00(interceptor, this);
            } else {
                current = this;
            }
            this.intercepted = current;
        }
        return current;
    }

    @Override
    public void releaseIntercepted() {
        ks current = this.intercepted;
        // With no wrapper, or with this as its own wrapper, nothing needs releasing.
        if (!(current == null || current == this)) {
            os element = getContext().r(zq2.o);
            Objects.requireNonNull(element);
            us interceptor = (us) element;
            k00 continuation = (k00) current;
            Unsafe unsafe;
            long offset;
            // spin while the continuation's state holds the ak2.d marker
            do {
                unsafe = s9.a;
                offset = k00.s;
            } while (unsafe.getObjectVolatile(continuation, offset) == ak2.d);
            Object state = unsafe.getObjectVolatile(continuation, offset);
            jj cancellable = (jj) (state instanceof jj ? state : null);
            if (cancellable != null) {
                cancellable.l();
            }
        }
        // up.d is non-null, so a later intercepted call returns it from the cache instead of
        // wrapping again.
        this.intercepted = up.d;
    }

    public ContinuationImpl(ks completion, qs coroutineContext) {
        super(completion);
        this._context = coroutineContext;
    }
}
