package com.zenrelix.callrecorder;

/**
 * Host of the older PermissionsDialogFragment: its Retry and Exit buttons.
 */
public interface IPermissionAlertDialog {
    void doRetryPermissionClick();

    void doExitApponClick();
}
