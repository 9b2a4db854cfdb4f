package com.zenrelix.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.karumi.dexter.DexterActivity;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The main screen (start, tabs, permission dialog) and the recordings lists with their actions. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE};
    private static final long DAY = 24L * 3600 * 1000;

    private Application app;
    private CallRecorder main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps its roots for the process; every test has fresh app folders.
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The loaders' AsyncTasks run in place, so each list is loaded when the main looper is idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The device clock (DateUtils' "today") shows the time the app's files are stamped with.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Process-wide state of the main screen, as at a cold start.
        CallRecorder.isFirstLoad = true;
        CallRecorder.longpressMenuShown = false;
        CallRecorder.currentTab = 0;
        for (int i = 0; i < 2; i++) {
            RecordingState.getRecordings(i).clear();
            ItemListStore.getInstance().getList(i).clear();
        }
    }

    // ---- helpers ----

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    File allCalls() { return new File(AppPreferences.getInstance(app).getDefaultLocationFallback()); }

    File favorites() { return new File(AppPreferences.getInstance(app).getFavoritesLocationFallback()); }

    /** A WAV recording named the way the recorder names its files (number--direction--date--seconds--sync--ext). */
    static File recording(File dir, String number, String direction, long date) throws Exception {
        dir.mkdirs();
        File f = new File(dir, "CALLX_" + number + "--" + direction + "--" + date + "--65--0--.wav");
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(new byte[256]); }
        f.setLastModified(date);
        return f;
    }

    CallRecorder start() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        AppPreferences.getInstance(app).setTermsAccepted(true);
        main = Robolectric.buildActivity(CallRecorder.class).setup().get();
        waitFor(() -> page(0) != null && page(1) != null && page(0).adapter != null && page(1).adapter != null);
        idle();
        return main;
    }

    RecListFragment page(int index) {
        return main.pagerAdapter == null ? null : main.pagerAdapter.getPageFragment(main.viewPager, index);
    }

    /** The laid-out row of a list position. */
    static View row(ListView list, int position) {
        idle();
        if (list.getChildCount() == 0 || position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            int w = list.getWidth() > 0 ? list.getWidth() : 320, h = list.getHeight() > 0 ? list.getHeight() : 360;
            list.setSelection(position);
            list.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getLeft() + w, list.getTop() + h);
        }
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The list position of the record of a file, or -1. */
    static int positionOf(RecListFragment page, File file) {
        for (int i = 0; i < page.adapter.getCount(); i++) {
            CallRecord r = page.adapter.getItem(i);
            if (!r.active && r.level <= 0 && file.getName().equals(r.subtitle)) return i;
        }
        return -1;
    }

    void longPress(RecListFragment page, File file) {
        int pos = positionOf(page, file);
        page.listView.getOnItemLongClickListener().onItemLongClick(page.listView, row(page.listView, pos), pos, pos);
        idle();
    }

    RecordingActionsFragment actionBar() {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("LongpressMenuFragment");
        return f != null && f.isAdded() ? (RecordingActionsFragment) f : null;
    }

    String actionBarText() {
        return ((TextView) actionBar().getView().findViewById(R.id.text_file_info)).getText().toString();
    }

    void tapAction(int id) {
        actionBar().getView().findViewById(id).performClick();
        idle();
    }

    static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }


    @Test
    public void launcherShowsToolbarThreeTabsAndEmptyFavorites() {
        start();
        SmartTabLayout tabs = main.findViewById(R.id.sliding_tabs);
        assertEquals("All calls", ((TextView) tabs.getTabAt(0)).getText().toString());
        assertEquals("Favorites", ((TextView) tabs.getTabAt(1)).getText().toString());
        assertEquals("Contacts", ((TextView) tabs.getTabAt(2)).getText().toString());
        assertTrue(main.findViewById(R.id.drawer_button).isShown());
        assertTrue(main.findViewById(R.id.search_button).isShown());
        // The favorites folder is empty: its page shows the empty view.
        assertEquals(View.VISIBLE, page(1).getView().findViewById(R.id.no_files).getVisibility());
        assertEquals(0, page(1).adapter.getCount());
    }

    @Test
    public void deniedPermissionShowsRetryAndCancelDialogAndCancelCloses() {
        // The platform's description of the permission, which the dialog shows.
        PermissionInfo info = new PermissionInfo();
        info.name = Manifest.permission.READ_CONTACTS;
        info.nonLocalizedLabel = "read your contacts";
        info.nonLocalizedDescription = "Allows the app to read your contacts.";
        shadowOf(app.getPackageManager()).addPermissionInfo(info);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        main = Robolectric.buildActivity(CallRecorder.class).setup().get();
        // Dexter asks through its own activity; the user denies there.
        Intent dexterIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), dexterIntent.getComponent().getClassName());
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, dexterIntent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();

        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("loading");
        assertNotNull(dialog);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        assertEquals(app.getString(R.string.retry), alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(app.getString(R.string.cancel_button), alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertNull(main.pagerAdapter);
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }


    @Test
    public void browseListsRecordingsUnderDayHeadersWithRowDetails() throws Exception {
        long now = System.currentTimeMillis();
        File today = recording(allCalls(), "5550101", "inc", now - 60_000);
        File yesterday = recording(allCalls(), "5550102", "out", now - DAY);
        File fav = recording(favorites(), "5550103", "out", now - 120_000);
        start();

        RecListFragment all = page(0);
        CallRecord first = all.adapter.getItem(0);
        assertTrue(first.active);
        assertEquals("Today", first.path);
        int y = positionOf(all, yesterday);
        assertTrue(positionOf(all, today) < y);
        assertTrue(all.adapter.getItem(y - 1).active);
        assertEquals("Yesterday", all.adapter.getItem(y - 1).path);

        View row = row(all.listView, positionOf(all, today));
        idle();
        row = row(all.listView, positionOf(all, today));
        assertTrue(texts(row, new ArrayList<>()).contains("5550101"));
        assertEquals("01:05", ((TextView) row.findViewById(R.id.call_duration)).getText().toString());
        // The welcome recording copied at first launch is listed too.
        assertTrue(allCalls().list((d, n) -> n.startsWith("CALLX_Welcome")).length == 1);

        assertEquals(1, positionOf(page(1), fav));
        assertEquals(View.GONE, page(1).getView().findViewById(R.id.no_files).getVisibility());
    }

    @Test
    public void searchBoxNarrowsTheCurrentTabAndClears() throws Exception {
        long now = System.currentTimeMillis();
        recording(allCalls(), "5550101", "inc", now - 60_000);
        File other = recording(allCalls(), "7770202", "out", now - 90_000);
        start();
        int full = page(0).adapter.getCount();

        main.findViewById(R.id.search_button).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_toolbar_holder).getVisibility());
        EditText edit = main.findViewById(R.id.search_edit);
        edit.setText("777");
        assertEquals(1, page(0).adapter.getCount());
        assertEquals(other.getName(), page(0).adapter.getItem(0).subtitle);
        edit.setText("");
        assertEquals(full, page(0).adapter.getCount());
        main.findViewById(R.id.button_search_back).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.main_toolbar_holder).getVisibility());
    }

    @Test
    public void selectingRowsShowsNameThenCountAndEmptySelectionClosesBar() throws Exception {
        long now = System.currentTimeMillis();
        File a = recording(allCalls(), "5550101", "inc", now - 60_000);
        File b = recording(allCalls(), "5550102", "out", now - 90_000);
        start();
        RecListFragment all = page(0);

        longPress(all, a);
        assertNotNull(actionBar());
        assertEquals("5550101", actionBarText());
        row(all.listView, positionOf(all, b)).findViewById(R.id.dots_menu).performClick();
        idle();
        assertEquals("2 selected", actionBarText());
        // Tapping selected rows while the bar is shown unselects them; none left closes the bar.
        all.listView.performItemClick(row(all.listView, positionOf(all, a)), positionOf(all, a), 0);
        idle();
        assertEquals("5550102", actionBarText());
        all.listView.performItemClick(row(all.listView, positionOf(all, b)), positionOf(all, b), 0);
        idle();
        assertNull(actionBar());
        assertFalse(CallRecorder.longpressMenuShown);
    }

    @Test
    public void selectAllOnAScrolledListMarksEachRowItself() throws Exception {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 14; i++) recording(allCalls(), "55501" + (10 + i), "inc", now - 60_000L * (i + 1));
        start();
        RecListFragment all = page(0);
        row(all.listView, 12);
        assertTrue(all.listView.getFirstVisiblePosition() > 0);

        main.findViewById(R.id.select_all_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<RowInfo> selected = ItemListStore.getInstance().getList(0);
        assertEquals(15, selected.size());
        assertEquals("15 selected", actionBarText());
        int checked = 0;
        for (RowInfo info : selected) {
            if (info.headerView == null) continue;
            // The row view marked for a position is that position's row.
            RowViewHolder holder = (RowViewHolder) ((View) info.headerView.getParent()).getTag();
            assertEquals(info.position, holder.position);
            checked++;
        }
        assertTrue(checked > 0);
    }

    @Test
    public void selectAllWithOneRecordingNamesIt() {
        start();  // All calls holds only the welcome recording
        main.findViewById(R.id.select_all_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, ItemListStore.getInstance().getList(0).size());
        assertEquals("CallX", actionBarText());
    }

    @Test
    public void deleteRemovesTheFilesTheirRecordsAndTheRows() throws Exception {
        long now = System.currentTimeMillis();
        File a = recording(allCalls(), "5550101", "inc", now - 60_000);
        File b = recording(allCalls(), "5550102", "out", now - 90_000);
        start();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("rec_" + a.getAbsolutePath()));

        longPress(page(0), a);
        tapAction(R.id.btn_delete);

        assertFalse(a.exists());
        assertTrue(b.exists());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("rec_" + a.getAbsolutePath()));
        waitFor(() -> positionOf(page(0), b) >= 0);
        assertEquals(-1, positionOf(page(0), a));
        assertNull(actionBar());
    }

    @Test
    public void shareSendsTheSelectedFilesAsContentUrisThroughAChooser() throws Exception {
        long now = System.currentTimeMillis();
        File a = recording(allCalls(), "5550101", "inc", now - 60_000);
        File b = recording(allCalls(), "5550102", "out", now - 90_000);
        start();
        longPress(page(0), a);
        longPress(page(0), b);
        tapAction(R.id.btn_share);

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("audio/*", send.getType());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        for (Uri uri : streams) {
            assertEquals("content", uri.getScheme());
            assertEquals("com.zenrelix.callrecorder.fileprovider", uri.getAuthority());
        }
        assertTrue(streams.get(0).getPath().endsWith(a.getName()));
    }

    @Test
    public void moveToFavoritesAndBackMovesFileAndRecordAndBothListsShowIt() throws Exception {
        File a = recording(allCalls(), "5550101", "inc", System.currentTimeMillis() - 60_000);
        start();
        longPress(page(0), a);
        tapAction(R.id.btn_favorites);

        File moved = new File(favorites(), a.getName());
        assertTrue(moved.exists());
        assertFalse(a.exists());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("rec_" + moved.getAbsolutePath()));
        waitFor(() -> positionOf(page(1), moved) >= 0);
        assertEquals(-1, positionOf(page(0), a));

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        assertEquals(1, CallRecorder.currentTab);
        longPress(page(1), moved);
        tapAction(R.id.btn_favorites);
        assertTrue(a.exists());
        waitFor(() -> positionOf(page(0), a) >= 0 && positionOf(page(1), moved) == -1);
    }

    @Test
    public void noteActionOpensNoteScreenOnTheRecordingPathWhichSavesAndRenames() throws Exception {
        File a = recording(allCalls(), "5550101", "inc", System.currentTimeMillis() - 60_000);
        start();
        longPress(page(0), a);
        // The bar offers the note below API 28 only (ll_new_note); its button is wired on every level.
        tapAction(R.id.btn_new_note);

        Intent note = shadowOf(main).getNextStartedActivity();
        assertEquals(NewNoteActivity.class.getName(), note.getComponent().getClassName());
        assertEquals(a.getAbsolutePath(), note.getStringExtra("file"));
        assertEquals(a.getName(), note.getStringExtra("name"));

        NewNoteActivity screen = Robolectric.buildActivity(NewNoteActivity.class, note).setup().get();
        ((EditText) screen.findViewById(R.id.edit_note)).setText("call back Monday");
        ((EditText) screen.findViewById(R.id.edit_filename)).setText("client_call");
        screen.findViewById(R.id.ok_button).performClick();

        File renamed = new File(allCalls(), "client_call.wav");
        assertTrue(renamed.exists());
        assertFalse(a.exists());
        assertEquals("call back Monday", CallDataStore.getInstance().getNote(renamed.getAbsolutePath()));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("rec_" + renamed.getAbsolutePath()));
    }

    @Test
    public void attachContactActionHandsThePickerTheRecordingPath() throws Exception {
        ContactsTest.PhoneBook book = Robolectric.setupContentProvider(ContactsTest.PhoneBook.class, "com.android.contacts");
        book.add(2, "Bob Smith", "+15550002");
        File a = recording(allCalls(), "5550101", "inc", System.currentTimeMillis() - 60_000);
        start();
        longPress(page(0), a);
        tapAction(R.id.btn_select_contact);

        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(SelectContactActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(a.getAbsolutePath(), pick.getStringExtra("file"));
        SelectContactActivity picker = Robolectric.buildActivity(SelectContactActivity.class, pick).setup().get();
        ListView contacts = picker.findViewById(R.id.contact_list);
        contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, contacts.getAdapter().getItemId(0));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        assertEquals("+15550002", CallDataStore.getInstance().loadRecordInfo(a.getAbsolutePath(), a).name);
        page(0).refreshFolders(true, false);
        waitFor(() -> positionOf(page(0), a) >= 0);
        View row = row(page(0).listView, positionOf(page(0), a));
        idle();
        row = row(page(0).listView, positionOf(page(0), a));
        assertTrue(texts(row, new ArrayList<>()).contains("Bob Smith"));
    }

    @Test
    public void listsReloadWhenBackgroundWorkReportsChangedFiles() throws Exception {
        start();
        File late = recording(allCalls(), "5550199", "inc", System.currentTimeMillis());
        assertEquals(-1, positionOf(page(0), late));
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(AppConstants.syncFileChangedAction).putExtra("sync_status", 1));
        waitFor(() -> positionOf(page(0), late) >= 0);
    }
}
