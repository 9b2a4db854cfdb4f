/*
 * Binds phone-number rows from the contacts provider to list rows that show a name, a number, an
 * avatar loaded through ImageLoader, initials and a checkbox backed by ContactDbList. Each row has
 * a key: the person id or contact id column, chosen by SdkVersion.legacyDevice. The key is stored
 * as the checkbox tag, handed to ImageLoader as the image URI, and used to read and write
 * selection for the fragment's current contactMode. runQueryOnBackgroundThread supplies filtered
 * cursors from the legacy Contacts.Phones table or the newer phones data URI, each with its
 * matching projection.
 */
package com.zenrelix.callrecorder;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ContactsAdapter extends CursorAdapter implements Filterable {
    
    private ContentResolver mContent;
    private LayoutInflater mInflater;

    /**
     * Column order for legacy devices: index 1 is the name, 2 the number and 3 the person id used
     * as the row key; bindView and newView read columns by these positions.
     */
    public static final String[] PHONES_PROJECTION = new String[] {
        "_id", "name", "number", "person" };

    
    /**
     * Column order for newer devices; indexes 1 and 2 match the legacy projection so the display
     * code is shared, but the lookup value sits at 3 and the contact id used as key at 4.
     */
    public static final String[] PHONES_PROJECTION_ECLAIR = new String[] {
        "_id",
        "display_name",
        "data1",
        "lookup",
        "contact_id"};
    
    String mSearchString;

    private Activity m_activity;
    private Context m_context;
    private ContactListFragment m_clf;
    boolean searchActive;

    public ContactsAdapter(Activity activity, Context context, Cursor c, ContactListFragment clf) {
        super(context, c);
        mContent = context.getContentResolver();
        mInflater = LayoutInflater.from(context);
        this.m_activity = activity;
        this.m_context = context;
        this.m_clf = clf;
    }
    

    /**
     * Writes each toggle to ContactDbList, using the key taken from the tag and the fragment's
     * contactMode as the list selector, so the tag must be set before the user can change the box.
     */
    private void setListener(CheckBox cb) {
    	
    	cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				String key = (String)buttonView.getTag();
				if(isChecked) {
					ContactDbList cdl = ContactDbList.getinstance(m_context);
					cdl.updateSelected(key, m_clf.contactMode, 1);
				} else {
					ContactDbList cdl = ContactDbList.getinstance(m_context);
					cdl.updateSelected(key, m_clf.contactMode, 0);
				}
				
			}
    		
    	});
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView nameText = (TextView) view.findViewById(R.id.user_name);
        TextView numberText = (TextView) view.findViewById(R.id.phone_number);
        CheckBox btn_selected = (CheckBox)view.findViewById(R.id.check_contact);
        
        ImageView iv = (ImageView)view.findViewById(R.id.avatar_image);
        TextView firstLetter = (TextView)view.findViewById(R.id.first_letter);
        TextView secondLetter = (TextView)view.findViewById(R.id.second_letter);
        
        String name = cursor.getString(1);
        nameText.setText(name);
        numberText.setText(cursor.getString(2));
        
        // Legacy rows carry the person id at index 3; newer rows carry lookup at 3 and the contact
        // id at 4.
        String key = cursor.getString(SdkVersion.legacyDevice ? 3 : 4);
        btn_selected.setTag(key);

        // the contact id is resolved to a photo by CustomImageDownloader
        iv.setImageDrawable(null);
        ImageLoader.getInstance().displayImage(key, iv, CallRecorder.getDisplayOptions());

        // A recycled row still holds its previous listener, so it is detached first; otherwise
        // setChecked below would fire it and write the restored state straight back into
        // ContactDbList.
        btn_selected.setOnCheckedChangeListener(null);

        ContactDbList cdb = ContactDbList.getinstance(m_context);
        if(cdb.isinlist(key, m_clf.contactMode)) {
            btn_selected.setChecked(true);
        } else {
            btn_selected.setChecked(false);
        }
        setListener(btn_selected);
                                  
        // Initials come from the first characters of the first two whitespace-separated words,
        // e.g. "Ann Lee Smith" gives "A" and "L"; a null or empty name shows "?", and a name with
        // leading whitespace splits into an empty first word, so the first initial stays blank.
        if(name == null || name.length() == 0) {
            firstLetter.setText("?");
            secondLetter.setText("");  
        } else {
            String[] names = name.split("\\s+");
            firstLetter.setText("");
            secondLetter.setText("");
            if(names != null && names.length > 0) {
                if(names[0] != null && names[0].length() > 0) {
                    String name1 = names[0]; 
                    firstLetter.setText(names[0].substring(0, 1));                      
                }
                if(names.length > 1) {
                    if(names[1] != null && names[1].length() > 0) {
                        String name2 = names[1];
                        secondLetter.setText(names[1].substring(0, 1));
                    }
                }
            }  
        }
    }

    /**
     * When a row is chosen through the filter, its phone number column is the text put back into
     * the field.
     */
    public String convertToString(Cursor cursor) {
        return cursor.getString(2);
    }

    /**
     * CursorAdapter calls bindView right after newView for the same position, so the initials and
     * the listener reset done there complete this row.
     */
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = mInflater.inflate(R.layout.contact_row, parent, false);
        TextView nameText = (TextView) view.findViewById(R.id.user_name);
        TextView numberText = (TextView) view.findViewById(R.id.phone_number);
        ImageView iv = (ImageView)view.findViewById(R.id.avatar_image);
        final CheckBox btn_selected = (CheckBox)view.findViewById(R.id.check_contact);
        
        String key = cursor.getString(SdkVersion.legacyDevice ? 3 : 4);
        ContactDbList cdb = ContactDbList.getinstance(m_context);
        // The box is checked before setListener attaches the listener, so setting this initial
        // state writes nothing back.
        if(cdb.isinlist(key, m_clf.contactMode)) {
            btn_selected.setChecked(true);
        }
        
        iv.setImageDrawable(null);
        ImageLoader.getInstance().displayImage(key, iv, CallRecorder.getDisplayOptions());

        String name = cursor.getString(1);
        nameText.setText(name);
        numberText.setText(cursor.getString(2));
        
        btn_selected.setTag(key);
        setListener(btn_selected);
        return view;
    }

    /**
     * If no FilterQueryProvider is set, this builds a prefix filter: the constraint is
     * upper-cased, suffixed with "*" and matched with GLOB against the upper-cased name or the raw
     * number. For "jo", both parameters become "JO*", matching "John" or "Jonas"; a null
     * constraint returns every row.
     */
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        
        if(getFilterQueryProvider() != null) {
            return getFilterQueryProvider().runQuery(constraint);        
        }
       
        String where=null;
        String[] params = null;
        if(constraint != null) {
            if(SdkVersion.legacyDevice) {
                where = "UPPER(" + "name"
                        + ") GLOB ? " + " OR " + "number" + " GLOB ?";

            } else {
                where = "UPPER(" + "display_name"
                        + ") GLOB ? " + " OR " + "data1" + " GLOB ?";
            }

            params = new String[]{constraint.toString().toUpperCase()+"*",
                    constraint.toString().toUpperCase()+"*" };
        }
        if(SdkVersion.legacyDevice) {
            return mContent.query(Contacts.Phones.CONTENT_URI, PHONES_PROJECTION, where != null ? where.toString(): null,
                    params, "name" + " ASC");
        } else {

            // Newer devices query the phones data URI directly, sorted by display name.
            Uri contentUri2 = Uri.parse("content://com.android.contacts/data/phones");
            return mContent.query(contentUri2, PHONES_PROJECTION_ECLAIR,
                    where != null ? where.toString(): null,
                    params, "display_name" + " ASC");

        }
    }
    
    /**
     * Records the search text, marks the search as active and asks the attached views to redraw.
     */
    public void setSearch(String search) {
        mSearchString = search;
        searchActive = true;
        this.notifyDataSetChanged();
    }
    
    /**
     * Returns early when no search is active, so no redraw happens.
     */
    public void stopSearch() {
        if(!searchActive) {
            return ;
        }
        searchActive = false;
        this.notifyDataSetChanged();
    }
}
