package com.pelviza.pam.servlets;

/**
 * Base of the classes that fetch their data lazily: run() fetches, getData() runs it once on
 * first use, refreshData() runs it again.
 */
public abstract class DataFetch {
	private boolean _fetched = false;

	public abstract void run();

	public void getData() {
		if(!_fetched) {
			refreshData();
		}
	}

	public void refreshData() {
		_fetched = true;
		run();
	}
}
