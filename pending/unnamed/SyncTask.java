/*
 * Holds four untyped fields whose meaning depends on which constructor built the object: a
 * read-only list with bytes, a reference count guarding a background thread, or a session
 * callback. The session form takes a Bundle in dispatch. Depending on its mode, it queues a status
 * update task, a preferences update task, or both on the context's executor, and registers each
 * task with the transport controller when one exists. The counting form starts at zero, and
 * release quits the stored HandlerThread when the count returns to zero.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.Collections;

public final class SyncTask implements Callback {
   public final Object lock;
   public Object name;
   public Object resource;
   public int refCount;

   /**
    * Keeps the list read-only: a null list becomes the shared empty list, otherwise callers get an
    * unmodifiable view, so later changes to the passed ArrayList still show through it.
    */
   public SyncTask(int type, String label, int count, ArrayList items, byte[] data) {
      this.lock = label;
      this.refCount = count;
      this.name = items == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(items);
      this.resource = data;
   }

   /**
    * Gives release its own private monitor; refCount must be raised and resource set to a
    * HandlerThread elsewhere before release is called.
    */
   public SyncTask() {
      this.lock = new Object();
      this.name = null;
      this.resource = null;
      this.refCount = 0;
   }

   public SyncTask(SessionContext context, String sessionName, int mode, SharedPreferences prefs) {
      this.lock = context;
      this.name = sessionName;
      this.refCount = mode;
      this.resource = prefs;
   }

   @Override
   public void dispatch(Object value) {
      SessionContext context = (SessionContext)this.lock;
      String sessionName = (String)this.name;
      int mode = this.refCount;
      SharedPreferences prefs = (SharedPreferences)this.resource;
      Bundle bundle = (Bundle)value;
      TaskExecutor executor = context.executor;
      Preconditions.checkNotNull(executor);
      SessionTransportController controller = context.transportController;
      SessionSettings settings;
      // Mode 2 runs both branches, status task first and then preferences task; mode 1 runs only
      // the second, mode 3 only the first, and any other mode does nothing.
      if(mode == 3 || mode == 2) {
         settings = context.settings;
         StatusUpdateTask statusTask = new StatusUpdateTask(context, settings, sessionName);
         executor.execute(new RunnableWrapper(statusTask));
         if(controller != null) {
            CallbackRegistration registration = new CallbackRegistration(statusTask, (byte)1);
            SessionTransportController.LOG.debug("register callback = %s", registration);
            // Registration asserts the caller is on the main thread, so dispatch must run there
            // whenever a controller is present.
            Preconditions.checkMainThread();
            controller.callbacks.add(registration);
         }
      }

      if(mode == 1 || mode == 2) {
         settings = context.settings;
         PrefsUpdateTask prefsTask = new PrefsUpdateTask(prefs, context, settings, bundle, sessionName);
         executor.execute(new TaskWrapper(prefsTask, (byte)10));
         if(controller != null) {
            CallbackRegistration registration = new CallbackRegistration(prefsTask, (byte)0);
            SessionTransportController.LOG.debug("register callback = %s", registration);
            Preconditions.checkMainThread();
            controller.callbacks.add(registration);
         }
      }

   }

   /**
    * Maps mode 3 to 512 and mode 2 to 2048; mode 1 and every other value give 0.
    */
   public int getFlags() {
      int mode = this.refCount;
      int flags;
      if(mode != 3) {
         if(mode == 2) {
            flags = 2048;
         } else {
            flags = 0;
         }
      } else {
         flags = 512;
      }

      return flags;
   }

   public void release() {
      Object lockObject = this.lock;
      synchronized(lockObject) {
         boolean positive;
         if(this.refCount > 0) {
            positive = true;
         } else {
            positive = false;
         }

         // Calling release more often than the count was raised fails here, before the count can
         // go negative.
         Assertions.checkState(positive);
         int remaining = this.refCount - 1;
         this.refCount = remaining;
         // Only the release that reaches zero quits the thread and drops resource and name; if no
         // thread is stored, name is kept.
         if(remaining == 0) {
            HandlerThread thread = (HandlerThread)this.resource;
            if(thread != null) {
               thread.quit();
               this.resource = null;
               this.name = null;
            }
         }

      }
   }
}
