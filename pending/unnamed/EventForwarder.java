/*
 * Relays events from one child source to listeners of the owning composite source, rewriting them
 * into the owner's coordinates. Each callback first calls isEventRelevant, which maps the period
 * id and window index and may replace the cached dispatchers, then maps start and end times with
 * adjustTimes, and finally dispatches a task on currentKey. The order matters: currentKey is read
 * after isEventRelevant, which may swap it for one matching the mapped index and period.
 */
package unnamed;

import java.io.IOException;
import java.util.Objects;

/**
 * Forwards event calls to listeners, after mapping the window index, period id and times
 * through the owning source.
 *
 * @see MediaEventListener
 * @see SessionEventListener
 * @see CompositeSource
 */
public final class EventForwarder implements MediaEventListener, SessionEventListener {
	public final CompositeSource owner;
	public final Object childId;
	/**
	 * Dispatcher over the owner's startKey listeners for the last mapped window index and period;
	 * every event is dispatched through it.
	 */
	public ListenerDispatcher currentKey;
	/**
	 * Dispatcher over the owner's endKey listeners, kept in step with currentKey by
	 * isEventRelevant but not used for dispatch in this class.
	 */
	public ListenerDispatcher previousKey;

	public EventForwarder(CompositeSource owner, Object childId) {
		this.owner = owner;
		this.currentKey = owner.createDispatcher(null);
		// Starts at window index 0 with no period, so the first event with a different mapping
		// rebuilds it.
		this.previousKey = new ListenerDispatcher(owner.endKey.listeners, 0, null);
		this.childId = childId;
	}

	@Override
	public void onUpstreamChanged(int windowIndex, PeriodId period, MediaData data) {
		if (isEventRelevant(windowIndex, period)) {
			ListenerDispatcher currentKey = this.currentKey;
			data = adjustTimes(data, period);
			currentKey.dispatch(new MediaDataTask(currentKey, data, (byte) 12));
		}
	}

	@Override
	public void onDownstreamChanged(int windowIndex, PeriodId period, MediaData data) {
		if (isEventRelevant(windowIndex, period)) {
			ListenerDispatcher currentKey = this.currentKey;
			data = adjustTimes(data, period);
			PeriodId period2 = currentKey.periodId;
			// After isEventRelevant the dispatcher holds the mapped period, so an event arriving
			// with a null period fails here with NullPointerException.
			Objects.requireNonNull(period2);
			currentKey.dispatch(new PeriodDataTask(currentKey, period2, data, (byte) 2));
		}
	}

	@Override
	public void onLoadStarted(int windowIndex, PeriodId period, SequenceHolder holder, MediaData data) {
		if (isEventRelevant(windowIndex, period)) {
			ListenerDispatcher currentKey = this.currentKey;
			data = adjustTimes(data, period);
			currentKey.dispatch(new LoadTask(currentKey, holder, data, (byte) 1));
		}
	}

	@Override
	public void onLoadCompleted(int windowIndex, PeriodId period, SequenceHolder holder, MediaData data) {
		if (isEventRelevant(windowIndex, period)) {
			ListenerDispatcher currentKey = this.currentKey;
			data = adjustTimes(data, period);
			currentKey.dispatch(new LoadTask(currentKey, holder, data, (byte) 0));
		}
	}

	@Override
	public void onLoadError(int windowIndex, PeriodId period, SequenceHolder holder, MediaData data, IOException exception, boolean wasCanceled) {
		if (isEventRelevant(windowIndex, period)) {
			ListenerDispatcher currentKey = this.currentKey;
			data = adjustTimes(data, period);

			currentKey.dispatch(new LoadErrorEvent(currentKey, holder, data, exception, wasCanceled));
		}
	}

	@Override
	public void onBytesLoaded(int windowIndex, PeriodId period, SequenceHolder holder, MediaData data, int bytes) {
		if (isEventRelevant(windowIndex, period)) {
			ListenerDispatcher currentKey = this.currentKey;
			data = adjustTimes(data, period);

			currentKey.dispatch(new LoadProgressTask(currentKey, holder, data, bytes, (byte) 2));
		}
	}

	// Internal methods

	public final boolean isEventRelevant(int windowIndex, PeriodId period) {
		Object childId = this.childId;
		CompositeSource owner = this.owner;
		PeriodId mappedPeriod;
		// A null period passes through as null; a non-null one the owner cannot map drops the
		// event before any dispatcher is refreshed.
		if (period != null) {
			mappedPeriod = owner.mapPeriodId(childId, period);
			if (mappedPeriod == null) {
				return false;
			}
		} else {
			mappedPeriod = null;
		}
		int mappedIndex = owner.mapWindowIndex(windowIndex, childId);
		ListenerDispatcher currentKey = this.currentKey;
		// Dispatchers are rebuilt only when the index or period changed, so repeated events for
		// the same mapping reuse them.
		if (currentKey.windowIndex != mappedIndex || !Objects.equals(currentKey.periodId, mappedPeriod)) {
			ListenerDispatcher startKey = owner.startKey;
			this.currentKey = new ListenerDispatcher(startKey.listeners, mappedIndex, mappedPeriod);
		}

		ListenerDispatcher previousKey = this.previousKey;
		if (previousKey.windowIndex != mappedIndex || !Objects.equals(previousKey.periodId, mappedPeriod)) {
			ListenerDispatcher endKey = owner.endKey;
			this.previousKey = new ListenerDispatcher(endKey.listeners, mappedIndex, mappedPeriod);
		}
		return true;
	}

	public final MediaData adjustTimes(MediaData mediaLoadData, PeriodId mediaPeriodId) {
		long mediaStartTimeMs = mediaLoadData.startTimeMs;
		CompositeSource owner = this.owner;
		Object childId = this.childId;
		long u = owner.mapTime(mediaStartTimeMs, childId);
		long mediaEndTimeMs = mediaLoadData.endTimeMs;
		long u2 = owner.mapTime(mediaEndTimeMs, childId);
		// Example: if the owner maps 5000 and 8000 to themselves, the same object is returned; any
		// changed time yields a copy with the other fields kept.
		return (u == mediaStartTimeMs && u2 == mediaEndTimeMs) ? mediaLoadData : new MediaData(
			mediaLoadData.dataType,
			mediaLoadData.trackType,
			mediaLoadData.format,
			mediaLoadData.selectionReason,
			mediaLoadData.selectionData,
			u,
			u2);
	}
}
