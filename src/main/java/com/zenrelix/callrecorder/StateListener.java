package com.zenrelix.callrecorder;

/**
 * Retry and Cancel of the permission dialog, handed to the activity that shows it.
 */
public interface StateListener {
	public void onPermissionRetry();	
	
	public void onPermissionCancel();

}
