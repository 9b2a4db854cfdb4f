/*
 * Lets the user pick a contact to link with a recording whose path arrives in the "file" extra. A
 * searchable list of phone entries comes from the contacts provider and is narrowed through the
 * adapter's filter as the user types. A horizontal strip shows recently chosen contacts, kept as
 * JSON in AppPreferences and capped at ten. A choice from either list goes to selectContact, which
 * saves the link, moves that contact to the front of the recent list and finishes with RESULT_OK.
 * Any other way out leaves RESULT_CANCELED, and onResume may replace the screen with the PIN
 * dialog.
 */
package com.zenrelix.callrecorder;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class SelectContactActivity extends FragmentActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener {

    private ListView contactList = null;
    private TextView emptyView;
    private ContactCursorAdapter contactAdapter = null;
    /**
     * Opened by loadContacts and owned by this activity; onDestroy closes it.
     */
    private Cursor contactsCursor;
    private EditText searchBox;
    /**
     * Last trimmed query that was applied, so text changes that trim to the same string do not
     * filter again.
     */
    private String lastQuery = "";
    private String filePath;
    private RecyclerView suggestedList;
    /**
     * Loaded once in onCreate; onClick indexes it by adapter position, so its order must match the
     * strip.
     */
    private ArrayList<SuggestedContact> suggestedContacts;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Portrait is locked on every API level except 26.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The result is set to canceled first, so any exit without a selection reports canceled.
        setResult(RESULT_CANCELED);
        Bundle paramsBundle = getIntent().getExtras();
        // Without extras there is no recording path, so the screen closes at once.
        if(paramsBundle == null) {
            finish();
            return;
        }
        // Null when the extras lack "file"; selectContact passes it on as it is.
        filePath = paramsBundle.getString("file");

        setContentView(R.layout.select_contact_activity);

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        // get reference to the layout
        contactList = (ListView) findViewById(R.id.contact_list);
        emptyView = (TextView) findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);

        searchBox = (EditText) findViewById(R.id.search);
        searchBox.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Reads and trims the whole box; typing "Ann " after "Ann" gives the same query,
                // so nothing is filtered.
                String query = searchBox.getText().toString().trim();
                if (!lastQuery.equals(query)) {
                    lastQuery = query;
                    // An empty query restores the full list instead of filtering on "".
                    if (query.length() > 0) {
                        filterContacts(query);
                    } else {
                        clearFilter();
                    }
                    // Jumps back to the top so the first match is visible.
                    contactList.setSelection(0);
                }
            }

        });

        contactList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any move away from idle (touch scroll or fling) hides the keyboard.
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    hideKeyboard();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });

        // add onclick listener to the list
        contactList.setOnItemClickListener(this);

        ImageButton backButton = (ImageButton)findViewById(R.id.back);
        backButton.setOnClickListener(v -> onBackClicked(v));

        // The contact query runs synchronously here on the main thread.
        setupContactList();
        progressBar.setVisibility(View.GONE);

        LinearLayout suggestionsLayout = (LinearLayout)findViewById(R.id.suggested_contacts_layout);
        // Null when no suggestions are stored, and then the strip stays hidden. This activity is
        // the click listener for the strip's items.
        suggestedContacts = loadSuggestions();

        if(suggestedContacts != null) {
            suggestedList = (RecyclerView)findViewById(R.id.suggested_contacts_list);
            LinearLayoutManager llm = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
            suggestedList.setLayoutManager(llm);
            SuggestedContactsAdapter adapter = new SuggestedContactsAdapter(this, suggestedContacts, this);
            suggestedList.setAdapter(adapter);
            suggestionsLayout.setVisibility(View.VISIBLE);
        } else {
            suggestionsLayout.setVisibility(View.GONE);
        }

    }

    private void onBackClicked(View view) {
        finish();
    }

    // handle a click on the list of item in listview
    public void onItemClick(AdapterView<?> lv, View v, int position,
                            long id) {
        try {
            Cursor item = (Cursor) contactAdapter.getItem(position);
            if (item != null) {
                // The adapter item is the cursor moved to that row. Columns follow the projection
                // in loadContacts: 1 is the name, 2 the number, and the id is column 3 on legacy
                // devices or column 4 otherwise.
                selectContact(item.getString(1), item.getString(2), item.getString(SdkVersion.legacyDevice ? 3 : 4));
            }

        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.recordException(e);
        }

    }

    /**
     * Two projections give the same order for name and number; a failed query is reported and
     * leaves the cursor null.
     */
    private void loadContacts() {

        try {
            if (SdkVersion.legacyDevice) {
                Uri uri = Contacts.Phones.CONTENT_URI;
                String[] projection = new String[] { Contacts.Phones._ID,
                        Contacts.Phones.NAME, Contacts.Phones.NUMBER,
                        Contacts.Phones.PERSON_ID };
                String sortorder = Contacts.Phones.NAME + " ASC";
                contactsCursor = getContentResolver().query(uri, projection,
                        null, null, sortorder);
            } else {
                // Newer devices use the data/phones table with raw column names, in the order _id,
                // display_name, data1, lookup, contact_id, all sorted by name.
                Uri CONTENT_URI = Uri
                        .parse("content://com.android.contacts/data/phones");
                String NUMBER_COL = "data1";
                String NAME_COL = "display_name";
                String LOOKUP_COL = "lookup";
                String _ID_COL = "_id";
                String PERSON_ID_COL = "contact_id";
                String[] projection = new String[] { _ID_COL, NAME_COL,
                        NUMBER_COL, LOOKUP_COL, PERSON_ID_COL};
                String sortorder = NAME_COL + " ASC";
                contactsCursor = getContentResolver().query(CONTENT_URI, projection,
                        null, null, sortorder);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }

    }

    private void setupContactList() {

        loadContacts();

        try {
            // A null or empty cursor shows the empty view instead of the list.
            if (contactsCursor == null 
            		|| contactsCursor.getCount() <= 0) {
                // list is empty
                contactList.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {

                contactAdapter = new ContactCursorAdapter(this,
                        getApplicationContext(), contactsCursor, null);

                contactList.setAdapter(contactAdapter);

                emptyView.setVisibility(View.GONE);
                contactList.setSelection(0);
                contactList.setVisibility(View.VISIBLE);
            }
            
        } catch (Exception ex) {
        }
    }

    private void filterContacts(String query) {
        try {
            // Filter the results based on query
            if (contactAdapter != null) {
                // Filter.filter runs asynchronously, so the list updates after this call returns.
                contactAdapter.getFilter().filter(query);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void clearFilter() {
        try {
            if (contactAdapter != null) {
                // Filtering on an empty string restores every row.
                contactAdapter.getFilter().filter("");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private void hideKeyboard() {
        
        // A focused view is needed for its window token; with nothing focused, no keyboard is
        // hidden.
        View view = getCurrentFocus();
        
        if (view != null) {     
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (contactsCursor != null && !contactsCursor.isClosed()) {
                contactsCursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void selectContact(String contactName, String contactNumber, String contactId) {
        // Order matters: the link is saved and the recent list updated before the result is set
        // and the screen closes.
        CallDataStore.getInstance().saveRecordWithContact(this, filePath, contactName, contactNumber, contactId);
        addSuggestion(contactName, contactNumber, contactId);
        Intent resultIntent = new Intent();
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Keeps a most-recent-first list of at most ten. An entry matches only when name, number and
     * id are all non-null and equal. Example: [A,B,C] and C is chosen, so index 2 is removed and C
     * is inserted at 0, giving [C,A,B]. Choosing A from [A,B,C] returns without saving. A new
     * contact when ten are stored drops index 9 and inserts at 0, keeping ten.
     */
    private void addSuggestion(String contactName, String contactNumber, String contactId) {
        try {
            ArrayList<SuggestedContact> loadedSuggestions = loadSuggestions();
            int removeIndex = -1;
            if(loadedSuggestions != null) {
                for (int i=0; i<loadedSuggestions.size(); i++) {
                    SuggestedContact current = loadedSuggestions.get(i);
                    if(current != null && current.getName() != null && current.getName().equals(contactName)
                            && current.getNumber()!=null && current.getNumber().equals(contactNumber)
                            && current.getContactId() != null && current.getContactId().equals(contactId)) {
                        removeIndex = i;
                        break;
                    }
                }
                if(removeIndex != -1) {
                    // remove existing entry with same data
                    // if it's already the first entry in the list, don't do anything
                    if(removeIndex != 0) {
                        loadedSuggestions.remove(removeIndex);
                    } else {
                        // The match is already first, so the stored list is left as it is.
                        return;
                    }
                } else  {
                    int itemCount = loadedSuggestions.size();
                    // this is a new entry

                    if(itemCount == 10) {
                        // The cap is checked only when exactly ten are stored: the oldest entry
                        // goes before the new one is added.
                        loadedSuggestions.remove(9);
                    }

                }
                // newest item at position zero
                SuggestedContact newItem = new SuggestedContact();
                newItem.setName(contactName);
                newItem.setNumber(contactNumber);
                newItem.setContactId(contactId);
                loadedSuggestions.add(0, newItem);

            }else {
                // With nothing stored, a list is started with the single new entry.
                loadedSuggestions = new ArrayList<SuggestedContact>(1);
                SuggestedContact newItem = new SuggestedContact();
                newItem.setName(contactName);
                newItem.setNumber(contactNumber);
                newItem.setContactId(contactId);
                loadedSuggestions.add(newItem);
            }
            // Any failure while loading or saving is logged and reported, and selectContact still
            // goes on to finish.
            saveSuggestions(loadedSuggestions);

        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.recordException(e);
        }
    }

    private ArrayList<SuggestedContact> loadSuggestions() {
        String suggestionsJson = AppPreferences.getInstanceWithContext(this).getSuggestedContactsJson();
        ArrayList<SuggestedContact> loadedSuggestions = null;
        if(suggestionsJson != null) {
            Gson gson = new Gson();
            // The TypeToken keeps the generic element type so Gson builds SuggestedContact objects
            // and not untyped maps.
            Type collectionType = new TypeToken<ArrayList<SuggestedContact>>() {
            }.getType();
            loadedSuggestions = gson.fromJson(suggestionsJson, collectionType);
        }
        return loadedSuggestions;
    }

    private void saveSuggestions(ArrayList<SuggestedContact> suggestions) {
        Gson gson = new Gson();
        String suggestionsJSON = gson.toJson(suggestions);
        AppPreferences.getInstanceWithContext(this).setSuggestedContactsJson(suggestionsJSON);
    }

    @Override
    public void onClick(View view) {
        try {
            if (suggestedList != null && suggestedContacts != null) {
                // Maps the clicked child view back to its position in the strip's adapter.
                int itemPosition = suggestedList.getChildAdapterPosition(view);
                if (itemPosition != RecyclerView.NO_POSITION) {
                    // Uses the list loaded in onCreate, which matches what the strip is showing.
                    SuggestedContact contactRecord = suggestedContacts.get(itemPosition);
                    selectContact(contactRecord.getName(), contactRecord.getNumber(), contactRecord.getContactId());
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }
    }

    @Override
    public void onBackPressed() {
        // Back clears a non-empty search first; back with an empty box leaves the screen.
        if (searchBox != null) {
            String queryText = searchBox.getText().toString().trim();
            if (queryText.isEmpty()) {
                super.onBackPressed();
            } else {
                searchBox.setText("");
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the PIN lock is due, the PIN dialog opens and this screen finishes with the result
        // still canceled. Long-press state on the main screen is cleared on a best-effort basis.
        if (PinLock.shouldShowPinLock(getApplicationContext())) {
            Intent lockIntent = new Intent(this, PinEntryDialog.class);
            startActivity(lockIntent);
            try {
                CallRecorder.getInstance().clearLongpress(0,0,0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The unlock time is recorded on every pause.
        PinLock.recordUnlockTime();
    }

}
