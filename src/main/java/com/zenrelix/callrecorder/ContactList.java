package com.zenrelix.callrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import lib.common.util.prefs.PrefsUtil;

import java.util.ArrayList;

/**
 * Singleton holding three number lists, indexed 0 to 2 as listed below, each stored in preferences
 * as comma-joined text.
 */
public class ContactList {
    // add/remove represent the lists from which item is being added/removed
    // All list - 0
    // Contact list - 1
    // N Contact list - 2
    final static String[] Prefs = {"all_contact_list", "contact_contact_list", "unknown_contact_list"};
    final static String rec_type_key = "rec_type";
    private static Context m_context;
    private static ContactList cl = null;
    private ArrayList<String>[] selected_list = new ArrayList[3];

    private boolean listloaded = false;
    private boolean dataChanged = false;

    ContactList() {
        // These represent a list of phone numbers from which call is recorded, added here, or removed
        for (int i = 0; i < selected_list.length; i++) {
            selected_list[i] = new ArrayList<String>();
        }
    }

    /**
     * Every call replaces the stored context, even when the instance already exists.
     */
    public static ContactList getinstance(Context c) {
        m_context = c;
        if (ContactList.cl == null) {
            ContactList.cl = new ContactList();
        }
        return ContactList.cl;
    }

    /**
     * Indexes outside 0 to 2 and numbers already in the list are ignored.
     */
    public void addtolist(String sNumberParam, int index) {
        // number should not already be in list
        if (index >= 0 && index <= 2) {
            if (!isinlist(sNumberParam, index)) {
                selected_list[index].add(sNumberParam);
                dataChanged = true;
            }
        }
    }

    /**
     * Marks lists as loaded without reading preferences, so loadlists does nothing and savelist
     * may write.
     */
    public void initFirstTime() {
        listloaded = true;
    }

    public boolean isinlist(String sNumberParam, int index) {
        boolean isinlist = false;
        if (index >= 0 && index <= 2) {
            int i = selected_list[index].indexOf(sNumberParam);
            if (i >= 0) {
                isinlist = true;
            }
        }
        return isinlist;
    }

    /**
     * Runs once per instance. Stored text such as "123,456," splits to ["123","456"] because split
     * drops the trailing empty piece.
     */
    public void loadlists() {
        if (listloaded == true) {
            return;
        }

        dataChanged = false;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_context);

        for (int q = 0; q < selected_list.length; q++) {
            String sListStr = prefs.getString(Prefs[q], "");
            if (sListStr.length() > 0) {
                String[] numbers = sListStr.split("\\,");
                for (int i = 0; i < numbers.length; i++) {
                    selected_list[q].add(numbers[i]);
                }
            }
        }
        listloaded = true;
    }

    public String loadrectype() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_context);
        // Returns "999" when no type has been saved.
        String recType = prefs.getString(rec_type_key, "999");
        return recType;
    }

    public void removefromlist(String sNumberParam, int index) {
        if (index >= 0 && index <= 2) {
            selected_list[index].remove(sNumberParam);
            // Marked as changed even when the number was not present.
            dataChanged = true;
        }
    }

    /**
     * Writes nothing until the lists are loaded or initFirstTime ran.
     */
    public void savelist() {
        if (listloaded == false || dataChanged == false) {
            return;
        }

        dataChanged = false;
        for (int index = 0; index < 3; index++) {
            String sNumbers = "";
            for (int i = 0; i < selected_list[index].size(); i++) {
                sNumbers += selected_list[index].get(i);
                sNumbers += ',';
            }
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(m_context).edit();
            editor.putString(Prefs[index], sNumbers);
            PrefsUtil.apply(editor);
        }
    }

    public void saverectype(String sRecType) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(m_context).edit();
        editor.putString(rec_type_key, sRecType);
        PrefsUtil.apply(editor);
    }
}
