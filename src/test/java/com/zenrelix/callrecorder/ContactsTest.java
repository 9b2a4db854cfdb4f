package com.zenrelix.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.karumi.dexter.Dexter;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

/** The contacts tab, the record modes, contact search and the contact picker. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /** The phone's contacts as the contacts provider holds them: phone rows and number lookup. */
    public static class PhoneBook extends ContentProvider {
        SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT, lookup TEXT, contact_id INTEGER)");
            return true;
        }

        void add(int contactId, String name, String number) {
            ContentValues v = new ContentValues();
            v.put("display_name", name);
            v.put("data1", number);
            v.put("lookup", "l" + contactId);
            v.put("contact_id", contactId);
            db.insert("phones", null, v);
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> path = uri.getPathSegments();
            if (path.size() == 2 && path.get(0).equals("data") && path.get(1).equals("phones")) {
                return db.query("phones", projection, selection, args, null, null, sort);
            }
            if (path.size() == 2 && path.get(0).equals("phone_lookup")) {
                return db.rawQuery("SELECT display_name, contact_id AS _id FROM phones WHERE data1 = ?", new String[]{path.get(1)});
            }
            return null;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Process-wide state as at a cold start: no permission request left open, the main screen's statics.
        Field dexter = Dexter.class.getDeclaredField("instance");
        dexter.setAccessible(true);
        dexter.set(null, null);
        CallRecorder.isFirstLoad = true;
        CallRecorder.currentTab = 0;
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS);
        PhoneBook book = Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
        book.add(1, "Ana Lopez", "+15550001");
        book.add(2, "Bob Smith", "+15550002");
        book.add(3, "Carl Jones", "5550003");
    }

    /** Starts the main screen and opens its third page, the contacts tab, once the list is bound. */
    private ContactListFragment openTab(ActivityController<CallRecorder> controller) {
        CallRecorder activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        ContactListFragment[] tab = new ContactListFragment[1];
        AdsTest.waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof ContactListFragment && f.getView() != null
                        && list((ContactListFragment) f).getAdapter() != null) {
                    tab[0] = (ContactListFragment) f;
                }
            }
            return tab[0] != null;
        });
        return tab[0];
    }

    private static ListView list(ContactListFragment tab) {
        return tab.getView().findViewById(R.id.contact_list);
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static CheckBox check(ListView list, int position) {
        return row(list, position).findViewById(R.id.check_contact);
    }

    private static String name(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.user_name)).getText().toString();
    }

    private static void mode(ContactListFragment tab, int radioId) {
        tab.getView().findViewById(radioId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tabListsPhoneContactsAfterFirstLaunchBuild() {
        ActivityController<CallRecorder> controller = Robolectric.buildActivity(CallRecorder.class).setup();
        ContactListFragment tab = openTab(controller);
        ListView list = list(tab);

        assertTrue(AppPreferences.getInstance(app).isContactsCreated());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Ana Lopez", name(list, 0));
        assertEquals("5550003", ((TextView) row(list, 2).findViewById(R.id.phone_number)).getText().toString());
        View bob = row(list, 1);
        assertEquals("B", ((TextView) bob.findViewById(R.id.first_letter)).getText().toString());
        assertEquals("S", ((TextView) bob.findViewById(R.id.second_letter)).getText().toString());
        // New contacts start checked in modes 1 and 2, unchecked in mode 3.
        assertTrue(check(list, 1).isChecked());
        assertTrue(ImageLoader.getInstance().isInited());
    }

    @Test
    public void upgradeConvertsPreferenceListsIntoTheStore() {
        AppPreferences.getInstance(app).setFirstTime(false);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("all_contact_list", "2,").commit();
        ActivityController<CallRecorder> controller = Robolectric.buildActivity(CallRecorder.class).setup();
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !ContactsConvertService.class.getName().equals(started.getComponent().getClassName()));
        Robolectric.buildService(ContactsConvertService.class, started).create().startCommand(0, 1);
        AdsTest.waitFor(() -> AppPreferences.getInstance(app).isContactsConverted() && AppPreferences.getInstance(app).isContactsCreated());

        ContactListFragment tab = openTab(controller);
        mode(tab, R.id.rb1);
        ListView list = list(tab);
        assertTrue(check(list, 1).isChecked());      // Bob was in the old list
        assertFalse(check(list, 0).isChecked());
    }

    @Test
    public void preferenceListsSaveEveryListAndDropRemovedNumbers() {
        ContactList.getinstance(app);
        ContactList lists = new ContactList();
        lists.initFirstTime();
        lists.addtolist("112", 1);
        lists.addtolist("5550100", 2);
        lists.savelist();
        ContactList loaded = new ContactList();
        loaded.loadlists();
        assertTrue(loaded.isinlist("112", 1));
        assertTrue(loaded.isinlist("5550100", 2));
        loaded.removefromlist("5550100", 2);
        loaded.savelist();
        ContactList reloaded = new ContactList();
        reloaded.loadlists();
        assertFalse(reloaded.isinlist("5550100", 2));
    }

    @Test
    public void checksAndModePersistAcrossRestart() {
        ActivityController<CallRecorder> controller = Robolectric.buildActivity(CallRecorder.class).setup();
        ContactListFragment tab = openTab(controller);
        mode(tab, R.id.rb1);
        check(list(tab), 1).performClick();          // uncheck Bob for "all calls"
        mode(tab, R.id.rb3);
        check(list(tab), 2).performClick();          // check Carl for "unknown + checked"
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(CallRecorder.class).setup();
        tab = openTab(controller);
        RadioGroup group = tab.getView().findViewById(R.id.rg_call_type);
        assertEquals(R.id.rb3, group.getCheckedRadioButtonId());
        assertEquals("3", ContactListStore.getInstance(app).getRecType());
        assertTrue(check(list(tab), 2).isChecked());
        assertFalse(check(list(tab), 0).isChecked());
        mode(tab, R.id.rb1);
        assertFalse(check(list(tab), 1).isChecked());
        assertTrue(check(list(tab), 0).isChecked());
    }

    @Test
    public void callBlockFilterRecordsOrSkipsAsTheModeSays() {
        ActivityController<CallRecorder> controller = Robolectric.buildActivity(CallRecorder.class).setup();
        ContactListFragment tab = openTab(controller);
        CallBlockFilter filter = new CallBlockFilter(app);
        String ana = "+15550001", bob = "+15550002", stranger = "+19990000";

        mode(tab, R.id.rb1);
        check(list(tab), 1).performClick();          // uncheck Bob
        assertTrue(filter.allowsRecording(ana));
        assertFalse(filter.allowsRecording(bob));
        assertTrue(filter.allowsRecording(stranger));

        mode(tab, R.id.rb2);
        assertTrue(filter.allowsRecording(ana));
        assertFalse(filter.allowsRecording(stranger));

        mode(tab, R.id.rb3);
        assertTrue(filter.allowsRecording(stranger));
        assertFalse(filter.allowsRecording(ana));
        check(list(tab), 0).performClick();          // check Ana
        assertTrue(filter.allowsRecording(ana));
    }

    @Test
    public void mainSearchBoxFiltersTabByNameAndNumberAndClears() {
        ActivityController<CallRecorder> controller = Robolectric.buildActivity(CallRecorder.class).setup();
        ContactListFragment tab = openTab(controller);
        EditText search = controller.get().findViewById(R.id.search_edit);
        ListView list = list(tab);

        search.setText("bo");
        AdsTest.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Bob Smith", name(list, 0));
        search.setText("+1555");
        AdsTest.waitFor(() -> list.getAdapter().getCount() == 2);
        search.setText("");
        AdsTest.waitFor(() -> list.getAdapter().getCount() == 3);
    }

    @Test
    public void pickerAttachesContactToRecordingAndSuggestsItNextTime() throws Exception {
        File recording = new File(app.getFilesDir(), "call_20260101.wav");
        recording.createNewFile();
        Intent intent = new Intent(app, SelectContactActivity.class).putExtra("file", recording.getAbsolutePath());

        ActivityController<SelectContactActivity> picker = Robolectric.buildActivity(SelectContactActivity.class, intent).setup();
        ListView list = picker.get().findViewById(R.id.contact_list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(View.GONE, check(list, 1).getVisibility());
        list.performItemClick(row(list, 1), 1, list.getAdapter().getItemId(1));

        assertTrue(picker.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
        CallRecord rec = CallDataStore.getInstance().loadRecordInfo(recording.getAbsolutePath(), recording);
        assertEquals("+15550002", rec.name);
        assertEquals("Bob Smith", CallDataStore.getInstance().fillContactInfo(rec).extra);

        picker = Robolectric.buildActivity(SelectContactActivity.class, intent).setup();
        assertEquals(View.VISIBLE, picker.get().findViewById(R.id.suggested_contacts_layout).getVisibility());
        RecyclerView suggested = picker.get().findViewById(R.id.suggested_contacts_list);
        assertEquals(1, suggested.getAdapter().getItemCount());
    }
}
