/*
 * SleepTrackerReceiver posts this task as a deadline. If the listener is still set when it runs,
 * it delivers the trackers gathered so far, possibly none, then clears the list and the listener.
 */
package com.daltanor.android.nabuopensdk;

import com.daltanor.android.nabuopensdk.models.NabuSleepTracker;

final class SleepTimeoutTask implements Runnable {
	final SleepTrackerReceiver receiver;

	SleepTimeoutTask(SleepTrackerReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void run() {
		if(this.receiver.listener != null) {
			NabuSleepTracker[] safeTrackers;
			if (this.receiver.trackers.size() > 0) {
				safeTrackers = this.receiver.trackers.toArray(new NabuSleepTracker[this.receiver.trackers.size()]);
			} else {
				safeTrackers = new NabuSleepTracker[0];
			}
			this.receiver.listener.onReceiveData(safeTrackers);
			this.receiver.trackers.clear();
			// With listener null, later broadcasts and this check do nothing until a new request
			// sets a listener.
			this.receiver.listener = null;
		}
	}
}
