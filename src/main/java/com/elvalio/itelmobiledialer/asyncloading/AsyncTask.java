package com.elvalio.itelmobiledialer.asyncloading;

import java.util.concurrent.Executor;

/**
 * The framework AsyncTask with the no-argument cancel and the executor ImageWorker uses.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
	public static final Executor BACKGROUND_EXECUTOR = THREAD_POOL_EXECUTOR;

	/**
	 * Passes true, so a task already running has its thread interrupted.
	 */
	public final boolean cancel() {
		return cancel(true);
	}
}
