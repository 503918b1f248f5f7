package com.fenlerel.msdict.device;

/** Told the outcome of a licence sync: status 0 keeps the licence, any other drops it. */
public interface SyncListener {
	void onSyncResult(int statusCode);

	void onSyncError(Throwable error);
}
