package com.zaltatia.tracker;

/**
 * Set by the game with GSNTracker.setListener; told of each install source the tracker reports.
 */
public interface IGSNListener {
	/**
	 * Called once per report, repeats included, with the source as given.
	 */
	void onInstallReferrer(String source);
}
