package com.zenrelix.callrecorder;

/**
 * Start and stop notifications for a component's state.
 */
public interface StateListener {
	public void onStart2();	
	
	public void onStop2();

}
