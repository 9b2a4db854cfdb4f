/*
 * Shows one tab of call recordings in a ListView. The tab comes from the "index" argument, which
 * also picks the source and destination folders. refreshFolders saves the scroll place and asks a
 * headless RecordingsLoaderFragment to read the folder. loadAdapter builds a CallListAdapter over
 * RecordingState's list for that index and restores the scroll place. A tap opens CallPlayer with
 * the recording's details. A long press, or a tap while CallRecorder.longpressMenuShown is set,
 * builds a RowInfo selection entry and notifies the CallRecorder activity. The per-index selection
 * list lives in ItemListStore. onCreateView must run first, because most methods use rootView,
 * listView and appContext.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.sql.Date;

public class RecListFragment extends Fragment implements ProgressListener {

    /**
     * Replaced by each loadAdapter call; it stays null until onCreateView runs, which is why
     * selectAll, applyFilter and refreshAdapter check it first.
     */
    public CallListAdapter adapter;
    private TextView emptyView;
    /**
     * Set in onCreateView from the activity; refreshFolders reads preferences through it and the
     * adapter is built with it.
     */
    private Context appContext;  // application's context
    /**
     * Tab number read from the arguments. With 0, the default location is the source and favorites
     * is the destination; 1 swaps them, and any other value leaves both paths as they were. It is
     * also the key into RecordingState and ItemListStore and is passed to the player and to
     * onItemLongPress.
     */
    int index = 0;
    String folderPath;
    String destFolderPath;
    /**
     * Set by refreshFolders before a load starts and cleared by loadAdapter; while it is true, an
     * unforced refresh returns at once.
     */
    private boolean loading = false;
    View rootView = null;
    public ListView listView = null;
    private int lastScrollIndex = 0;
    /**
     * refreshFolders captures the first visible row and its top pixel offset here, and loadAdapter
     * feeds them to setSelectionFromTop; first visible row 12 with top -30 reopens at row 12
     * shifted up 30 pixels.
     */
    int savedPosition = 0;
    int savedOffset = 0;
    View placeholderView;
    /**
     * Used only to post delayedSelectRunnable after selectAll.
     */
    private Handler handler = new MessageHandler(this);


    /**
     * The clicked view's tag must be a RowViewHolder; its position indexes the adapter, and
     * reload=true redraws the list if the adapter does not queue the row. Any exception is printed
     * and reported, not rethrown.
     */
    OnClickListener rowClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                RowViewHolder rowHolder = (RowViewHolder) v.getTag();
                CallRecord item = adapter.getItem(rowHolder.position);
                selectItem(item, rowHolder.rowLayout, rowHolder.position, true);
            } catch (Exception ex) {
                ex.printStackTrace();
                CrashReporter.recordException(ex);
            }
        }
    };

    /**
     * Opens SelectContactActivity with the record's note as the "file" extra and expects a result
     * under CallRecorder.folderRequestCode.
     */
    OnClickListener contactClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                RowViewHolder rowHolder = (RowViewHolder) v.getTag();
                CallRecord item = adapter.getItem(rowHolder.position);

                Intent i = new Intent();
                i.setClass(getActivity(), SelectContactActivity.class);
                i.putExtra("file", item.note);

                startActivityForResult(i, CallRecorder.folderRequestCode);
            } catch (Exception ex) {
                ex.printStackTrace();
                CrashReporter.recordException(ex);
            }

        }
    };


    // Long press starts selecting rows
    private class ItemLongClickHandler implements AdapterView.OnItemLongClickListener {

        /**
         * Its boolean result tells the list whether the long press was consumed.
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View arg1, final int position, long id) {
            return handleItemLongClick(parent, arg1, position, id);
        }


    }

    private class ItemClickHandler implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View arg1, final int position, long id) {

            // While the long press menu is up, a tap goes through the selection path instead of
            // opening the player.
            if (CallRecorder.longpressMenuShown) {
                handleItemLongClick(parent, arg1, position, id);
            } else {
                if (folderPath == null) {
                    CrashReporter.recordException(new NullPointerException("m_folder is null"));
                    return;
                }
                CallRecord sound = (CallRecord) parent.getItemAtPosition(position);
                Log.w("RecListFragment", "CallLog just got an item clicked: " + sound.subtitle);
                // subtitle holds the file name, so folderPath "/rec" and subtitle "a.amr" give
                // "/rec/a.amr".
                File file = new File(folderPath + "/" + sound.subtitle);
                Intent i = new Intent(getActivity().getApplicationContext(), CallPlayer.class);
                i.setData(Uri.fromFile(file));
                String mName = null;
                if (sound.extra != null && sound.extra.length() != 0) {
                    mName = sound.extra;
                } else {
                    mName = sound.name;
                }
                // date must be epoch milliseconds as a string; a non-numeric date makes parseLong
                // throw before any extra is added, and the player still starts with only the file
                // URI.
                try {
                    i.putExtra("date", new Date(Long.parseLong(sound.date)).toLocaleString());
                    i.putExtra("phone", sound.name);
                    i.putExtra("name", sound.extra);
                    i.putExtra("userid", sound.label);
                    i.putExtra("duration", sound.state);
                    i.putExtra("intduration", sound.location);
                    i.putExtra("filename", sound.subtitle);
                    i.putExtra("ct", sound.number);
                    i.putExtra("size", "" + sound.priority);
                    i.putExtra("format", sound.tag);
                    i.putExtra("index", index);
                    i.putExtra("fullpath", file.getAbsolutePath());
                    i.putExtra("folder", folderPath);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The slide animations are set right after startActivity so that they apply to
                // this transition.
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            }
        }

    }

    /**
     * Fills a RowInfo for the row: header and check-frame views found by tag, file name, display
     * name (extra if non-empty, else name) and both folder paths. It hands the RowInfo to
     * adapter.queueAd and returns whatever the activity's onItemLongPress returns. If either
     * folder path is null, it reports and returns false before touching anything.
     */
    private boolean selectItem(CallRecord item, View view, int position, boolean reload) {
        if (folderPath == null || destFolderPath == null) {
            CrashReporter.recordException(new NullPointerException("m_folder or m_destfolder is null"));
            return false;
        }

        RowInfo rowInfo = new RowInfo();
        rowInfo.headerView = (View) view.findViewWithTag("zika_row_header");
        rowInfo.checkFrame = (RelativeLayout) view.findViewWithTag("check_frame");
        ImageView imageView = (ImageView) view.findViewWithTag("check_mark_tag");
        rowInfo.position = position;
        rowInfo.fileName = item.subtitle;
        if (item.extra != null && item.extra.length() > 0) {
            rowInfo.displayName = item.extra;
        } else {
            rowInfo.displayName = item.name;
        }
        String id = item.name;
        String name = item.date;
        rowInfo.folderPath = folderPath;
        rowInfo.destFolderPath = destFolderPath;

        File file = item.file;

        boolean queued = adapter.queueAd(position, rowInfo);
        // When a reload is asked for and the adapter did not queue the row, all visible rows are
        // redrawn on the UI thread.
        if (reload && !queued) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listView != null) {
                        listView.invalidateViews();
                    }
                }
            });
        }
        // The host activity must be a CallRecorder; otherwise the cast throws, and both callers
        // catch that.
        return ((CallRecorder)getActivity()).onItemLongPress(item, position, index);
    }

    /**
     * Posted 50 ms after selectAll; any exception, including one from a detached fragment with no
     * activity, is printed and swallowed.
     */
    final Runnable delayedSelectRunnable = new Runnable() {

        public void run() {
            try {
                ((CallRecorder)getActivity()).onItemLongPress(null, 1, index);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Create a new instance of RecListFragment for the given list index.
     */
    public static RecListFragment newInstance(int index) {
        // The index goes into the arguments so that onCreateView can read it back, also after the
        // fragment is recreated.
        RecListFragment f = new RecListFragment();

        // Supply the index as an argument.
        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);

        return f;
    }

    private void loadFolderPaths() {
        if (index == 0) {
            // On Android 10 and later, the fallback locations are used instead of the stored ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                folderPath = AppPreferences.getInstanceWithContext(getActivity()).getDefaultLocationFallback();
                destFolderPath = AppPreferences.getInstanceWithContext(getActivity()).getFavoritesLocationFallback();
            } else {
                folderPath = AppPreferences.getInstanceWithContext(getActivity()).getDefaultLocation();
                destFolderPath = AppPreferences.getInstanceWithContext(getActivity()).getFavoritesLocation();
            }
        } else if (index == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                folderPath = AppPreferences.getInstanceWithContext(getActivity()).getFavoritesLocationFallback();
                destFolderPath = AppPreferences.getInstanceWithContext(getActivity()).getDefaultLocationFallback();
            } else {
                folderPath = AppPreferences.getInstanceWithContext(getActivity()).getFavoritesLocation();
                destFolderPath = AppPreferences.getInstanceWithContext(getActivity()).getDefaultLocation();
            }
        }
    }

    /**
     * Selects only items whose level is at most 0 and that are not active; any other item, or any
     * exception, returns false, leaving the long press unconsumed.
     */
    private boolean handleItemLongClick(final AdapterView<?> parent, View arg1, final int position, long id) {
        try {
            CallRecord item = (CallRecord) parent.getItemAtPosition(position);
            if (item.level <= 0) {
                if (!item.active) {
                    return selectItem(item, arg1, position, false);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * bForceRefresh skips the check for a load already in progress. Exceptions are logged, not
     * thrown.
     */
    public void refreshFolders(boolean bForceRefresh, boolean bClose) {
        try {
            if (!bForceRefresh && loading) {
                Log.i("RecListFragment", "Refresh all from Service, DIR LOADING ALREADY, returning...");
                return;
            }

            // The scroll place is saved before any early return, so the next loadAdapter restores
            // it either way.
            savedPosition = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            savedOffset = (v == null) ? 0 : v.getTop();

            // Only on exactly Android 10 (==, not >=) the refresh waits until the upgrade move
            // flag is set.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && !AppPreferences.getInstanceWithContext(appContext).isUpgradeMoveFile()) {
                return;
            }

            loading = true;

            // Paths are read again because preferences may have changed since onCreateView.
            loadFolderPaths();

            if (getActivity() == null) {
                return;
            }

            if (folderPath == null) {
                CrashReporter.recordException(new NullPointerException("m_folder is null"));
                return;
            }

            FragmentManager fm = getActivity().getSupportFragmentManager();
            // The tag is fixed, so every RecListFragment in this activity's fragment manager
            // shares one loader fragment.
            RecordingsLoaderFragment taskFragment = (RecordingsLoaderFragment) fm.findFragmentByTag("LoadFilesTaskFragment");

            if (taskFragment == null) {
                taskFragment = new RecordingsLoaderFragment();
                androidx.fragment.app.FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.add(taskFragment, "LoadFilesTaskFragment");
                // Allowing state loss lets the add go through even after the activity saved its
                // state; startLoad is then called on this instance directly.
                fragmentTransaction.commitAllowingStateLoss();
            }


            taskFragment.startLoad(index, folderPath);


        } catch (Exception ex) {
            Log.e("RecListFragment", "Error in RefreshFolders:" , ex );
        }
    }


    /**
     * The empty text, the empty-folder image and the loading background are shown together when
     * this index has no recordings, and hidden together otherwise.
     */
    public void updateEmptyView() {
        ImageView iv = (ImageView) rootView.findViewById(R.id.loadingback);
        ImageView emptyiv = (ImageView) rootView.findViewById(R.id.emptyfolder);
        if (RecordingState.getRecordings(index).size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            emptyiv.setVisibility(View.VISIBLE);
            iv.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            emptyiv.setVisibility(View.GONE);
            iv.setVisibility(View.GONE);
        }
    }


    /**
     * Rebuilds this index's selection list from scratch with a RowInfo for every inactive item;
     * only the first item added is passed to onItemLongPress.
     */
    public void selectAll() {
        boolean bNewSelection = false;

        try {
            if (adapter == null) {
                Log.d("RecListFragment", "selectAll, adapter is NULL");
                return;
            }
            if (folderPath == null || destFolderPath == null) {
                CrashReporter.recordException(new NullPointerException("m_folder or m_destfolder is null"));
                return;
            }
            int mainCount = adapter.getCount();
            Log.d("RecListFragment", "selectAll, adapter count:" + mainCount);
            ItemListStore.getInstance().getList(index).clear();
            for (int i = 0; i < mainCount; i++) {
                CallRecord item = (CallRecord) adapter.getItem(i);
                if (!item.active) {
                    RowInfo rowInfo = new RowInfo();
                    // Rows on screen are children counted from the first visible position, so item
                    // 20 with first visible 15 is child 5; rows off screen give null and keep null
                    // views in their RowInfo.
                    View v = listView.getChildAt(i - listView.getFirstVisiblePosition());
                    if (v != null) {
                        rowInfo.headerView = (View) v.findViewWithTag("zika_row_header");
                        rowInfo.checkFrame = (RelativeLayout) v.findViewWithTag("check_frame");
                    }
                    rowInfo.position = i;
                    rowInfo.fileName = item.subtitle;
                    rowInfo.displayName = (item.extra != null && item.extra.length() > 0) ? item.extra : item.name;
                    rowInfo.folderPath = folderPath;
                    rowInfo.destFolderPath = destFolderPath;

                    String id = item.name;
                    String name = item.date;

                    File file = item.file;

                    // prepare array
                    ItemListStore.getInstance().getList(index).add(rowInfo);
                    if (!bNewSelection) {
                        bNewSelection = true;
                        Log.d("RecListFragment", "selectAll, Calling setNewSelectedItem:" + mainCount);
                        ((CallRecorder)getActivity()).onItemLongPress(item, i, index);
                    }
                }
            }

            // The delayed callback and the adapter refresh happen only if at least one item was
            // selected.
            if (bNewSelection) {
                handler.postDelayed(delayedSelectRunnable, 50);
                adapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With a null parent, the layout's root is not measured against container.
        rootView = inflater.inflate(
                R.layout.call_log, null);
        listView = (ListView) rootView.findViewById(R.id.play_file_list);
        emptyView = (TextView) rootView.findViewById(R.id.no_files);
        // Must be read before loadFolderPaths, which branches on it.
        index = getArguments().getInt("index");
        loadFolderPaths();

        appContext = getActivity().getApplicationContext();
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView arg0, int position, int arg2, int totalCount) {
                // A scroll of more than one row away from lastScrollIndex clears
                // CallRecorder.isPaused.
                if (Math.abs(lastScrollIndex - position) > 1) {
                    CallRecorder.isPaused = false;
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });
        loadAdapter();
        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("RecListFragment", "CallLog onResume about to load recording list again, does this work?, index:" + index);
        // The list is reloaded on first load, when no list is cached for this index, or when the
        // index's flag is set; otherwise the stored selection is cleared and an open long press
        // menu is closed.
        if (CallRecorder.isFirstLoad) {
            Log.i("RecListFragment", "CallLog Refreshing Folder, new recordings");
            refreshFolders(false, true);
        } else if (RecordingState.getRecordings(index) == null) {
            refreshFolders(false, true);
        } else if (RecordingState.getFlag(index)) {
            refreshFolders(false, true);
        } else {
            ItemListStore.getInstance().getList(index).clear();
            if (CallRecorder.longpressMenuShown) {
                ((CallRecorder)getActivity()).clearLongpress(0,0,0);
            }
        }
    }

    /**
     * Does nothing until an adapter exists.
     */
    public void applyFilter(String str) {
        if (adapter != null) {
            adapter.filter(str);
        }
    }

    /**
     * Clears the loading flag, replaces the adapter and both click handlers, and shows the loading
     * background only when there are no recordings.
     */
    public void loadAdapter() {
        loading = false;
        Log.i("RecListFragment", "DIR LOADED, Setting adapter. Index: " + index + ", Folder: " + folderPath);
        ImageView iv = (ImageView) rootView.findViewById(R.id.loadingback);
        adapter = new CallListAdapter(appContext, index, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickHandler());
        listView.setOnItemLongClickListener(new ItemLongClickHandler());
        // Before any refresh, both saved values are 0, so the list starts at the top.
        listView.setSelectionFromTop(savedPosition, savedOffset);
        if (RecordingState.getRecordings(index).size() > 0) {
            iv.setVisibility( View.GONE);
        } else {
            iv.setVisibility( View.VISIBLE);
        }
    }

    /**
     * Clears any filter on the current adapter; does nothing before one exists.
     */
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.resetFilter();
        }
    }

    @Override
    public void onProgress(int n, int total, int folder) {
    }

}
