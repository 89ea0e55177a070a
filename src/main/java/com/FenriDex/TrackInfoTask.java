package com.FenriDex;

import android.os.AsyncTask;

/**
 * A track-info lookup that a station screen keeps while it runs and cancels when its progress
 * dialog is cancelled or the screen goes. The result goes to the task's callback on the main
 * thread; a cancelled task calls nothing back.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	// What was looked up, passed back with the result; null for an asset.
	protected String url;
}
