/*
 * A coroutine job whose result and cancellation are routed through a single HandlerSlot. Value
 * access, result preparation, subscription, resumption and iteration all delegate to the slot, and
 * completion releases it. Cancelling first tries to move the slot into a cancelled state and then
 * cancels the job itself. registerHandler installs at most one callback in the slot by
 * compare-and-swap: it invokes the callback at once when the slot already holds PENDING, and fails
 * when another handler is present.
 */
package unnamed;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.JobCancellationException;

import sun.misc.Unsafe;

public final class CoroutineJobHandle extends JobBase implements JobHandle, ChildHandle {

    public final HandlerSlot handler;

    public CoroutineJobHandle(Extensible extensible, HandlerSlot handlerSlot) {
        super(extensible, true);
        this.handler = handlerSlot;
    }

    @Override
    public final Object getCompletedValue() {
        return this.handler.completedValue();
    }

    @Override
    public final Object prepareResult(Object obj) {
        return this.handler.prepare(obj);
    }

    @Override
    public final Object subscribe(Subscriber subscriber) {
        HandlerSlot handlerSlot = this.handler;
        return HandlerSlot.subscribeTo(handlerSlot, subscriber);
    }

    @Override
    public final Object tryResumeWith(ResumeMode mode, Object obj) {
        return this.handler.tryResume(mode, obj);
    }

    @Override
    public final SubscriptionIterator iterator() {
        HandlerSlot handlerSlot = this.handler;
        return new SubscriptionIterator(handlerSlot);
    }

    @Override
    public final void onCompleted(Object obj) {
        EqualsUtil.release(this.handler);
    }

    @Override
    public final void handleCancellation(Throwable th, boolean z) {
        // When the slot does not accept the cancellation and z is false, the throwable is reported
        // through ErrorReporter with this job's context; otherwise nothing more happens here.
        if (!this.handler.tryCancelState(th, false) && !z) {
            ErrorReporter.report(this.context, th);
        }
    }

    @Override
    public final void cancelWith(CancellationException cancellationException) {
        // The slot's answer is not checked, so the job is cancelled whether or not the slot
        // accepted.
        this.handler.tryCancelState(cancellationException, true);
        cancelInternal(cancellationException);
    }

    @Override
    public final void cancelJob(CancellationException cancellationException) {
        // A job that has completed, or is already cancelling, returns early, so a repeated cancel
        // builds no new exception.
        Object currentState = currentState();
        if (currentState instanceof Completed) {
            return;
        }
        if ((currentState instanceof FinishingState) && ((FinishingState) currentState).isCancelling()) {
            return;
        }
        // A null cause is replaced by a JobCancellationException that describes this job and names
        // it as the source.
        if (cancellationException == null) {
            cancellationException = new JobCancellationException(describeJob(), null, this);
        }
        cancelWith(cancellationException);
    }

    public final void registerHandler(HandlerCallback handlerCallback) {
        HandlerSlot handlerSlot = this.handler;
        long offset = HandlerSlot.HANDLER_OFFSET;
        Unsafe unsafe;
        // Install the handler if the slot is still empty
        do {
            // The loop retries only while the slot still reads null. Once another value appears,
            // control falls through to the checks below.
            unsafe = UnsafeHolder.UNSAFE;
            if (unsafe.compareAndSwapObject(handlerSlot, HandlerSlot.HANDLER_OFFSET, null, handlerCallback)) {
                return;
            }
        } while (unsafe.getObjectVolatile(handlerSlot, offset) == null);
        Object objectVolatile;
        // The slot is read again. Only the PENDING sentinel leads to immediate invocation, and any
        // other value ends the loop.
        while (true) {
            objectVolatile = UnsafeHolder.UNSAFE.getObjectVolatile(handlerSlot, offset);
            Sentinel sentinel = HandlerSentinels.PENDING;
            if (objectVolatile != sentinel) {
                break;
            }
            Sentinel sentinel2 = HandlerSentinels.INVOKED;
            Unsafe unsafe2;
            // Already closed: mark the slot as invoked and call the handler right away
            do {
                unsafe2 = UnsafeHolder.UNSAFE;
                // PENDING is swapped for INVOKED before the callback runs, so when two
                // registrations race, only the winner invokes a callback with the slot's value.
                if (unsafe2.compareAndSwapObject(handlerSlot, HandlerSlot.HANDLER_OFFSET, sentinel, sentinel2)) {
                    handlerCallback.invoke(handlerSlot.takeValue());
                    return;
                }
            } while (unsafe2.getObjectVolatile(handlerSlot, offset) == sentinel);
        }
        // INVOKED means an earlier handler has already run. Any other value is a handler that is
        // still installed, and it is passed to Exhausted.failWith.
        if (objectVolatile == HandlerSentinels.INVOKED) {
            ErreurImpossible.throwIllegalState("Another handler was already registered and successfully invoked");
            return;
        }
        Exhausted.failWith(objectVolatile, "Another handler is already registered: ");
    }
}
