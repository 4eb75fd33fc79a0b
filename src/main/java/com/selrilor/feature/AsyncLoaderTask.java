package com.selrilor.feature;

import com.selrilor.application.Command;

/**
 * A Facebook download that runs once as a post-login command, or, as an auto task, on its own
 * thread every period until the thread is interrupted.
 */
abstract class AsyncLoaderTask extends Thread implements Command {

	private final long period;
	private boolean autoTask = false;

	AsyncLoaderTask(long period) {
		this.period = period;
		setDaemon(true);
	}

	protected abstract void load();

	public void setAutoTask(boolean autoTask) {
		this.autoTask = autoTask;
	}

	@Override
	public void execute(Object data) {
		load();
	}

	@Override
	public void run() {
		try {
			do {
				load();
				if (autoTask) sleep(period);
			} while (autoTask && !isInterrupted());
		} catch (InterruptedException e) {
			// Interrupted while waiting: the task ends.
		}
	}
}
