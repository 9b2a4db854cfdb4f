/*
 * Holds one selected list row: both folders, its header and check views, position, file name and
 * display name.
 */
package com.zenrelix.callrecorder;

import android.view.View;
import android.widget.RelativeLayout;

public class RowInfo {
    String folderPath;
    String destFolderPath;
    public RelativeLayout checkFrame;
    View headerView;
    int position;
    String fileName;
    String displayName;
}
