/*
 * Fills contact list rows with name, number, avatar, initials and a checkbox whose state is kept
 * per contact in ContactListStore. Rows come from the old Contacts.Phones provider when
 * SdkVersion.legacyDevice is set and from ContactsContract phones otherwise. newView inflates a
 * row and caches its child views in a ViewHolder tag, bindView fills them from the cursor, and
 * runQueryOnBackgroundThread supplies the filtered cursors used while typing.
 */
package com.zenrelix.callrecorder;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts;
import android.provider.Contacts.Phones;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ContactCursorAdapter extends CursorAdapter implements Filterable {

    /**
     * Used instead of CONTACT_PROJECTION when SdkVersion.legacyDevice is set.
     */
    public static final String[] PHONE_PROJECTION = new String[]{Phones._ID,
            Phones.NAME, Phones.NUMBER, Phones.PERSON_ID};


    /**
     * The column order is relied on by index. bindView reads name at 1, number at 2 and the
     * contact id at 4 (at 3 for PHONE_PROJECTION), and convertToString reads index 2. Reordering
     * either array breaks those reads.
     */
    public static final String[] CONTACT_PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID};

    private LayoutInflater inflater;

    private Activity activity;

    private Context context;

    private ContentResolver contentResolver;

    /**
     * The checkbox listener writes selections only when this is non-null, and then reads
     * contactMode from it.
     */
    private ContactListFragment contactConfig;

    public ContactCursorAdapter(final Activity activity,
                                final Context context, final Cursor c, ContactListFragment contactConfig1) {
        super(context, c);

        contentResolver = context.getContentResolver();

        inflater = LayoutInflater.from(context);
        this.activity = activity;
        this.context = context;

        contactConfig = contactConfig1;

        // Sets up the shared ImageLoader with the app's configuration before bindView calls
        // displayImage on it.
        ImageLoader.getInstance().init(CallRecorder.getImageLoader(context));
    }

    /**
     * Writes the change to ContactListStore for the contact id kept in the checkbox tag: 1 when
     * checked, 0 when unchecked. Nothing is stored when no ContactListFragment was given.
     */
    private void setCheckListener(CheckBox checkBox) {
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (contactConfig != null) {
                    String contactId = (String)buttonView.getTag();
                    if (isChecked) {
                        ContactListStore.getInstance(context)
                                .updateSelection(contactId, contactConfig.contactMode, 1);

                    } else {
                        ContactListStore.getInstance(context)
                                .updateSelection(contactId, contactConfig.contactMode, 0);
                    }
                }
            }
        });
    }

    @Override
    public void bindView(final View view, Context context, final Cursor cursor) {
        // newView returns null when inflation fails, so this guard skips binding such a row.
        if (view == null) {
            return;
        }
        String[] nameArray = null;
        String firstName = null;
        String lastName = null;
        final ViewHolder holder = (ViewHolder) view.getTag();
        final String name = cursor.getString(1);
        holder.nameText.setText(name);

        holder.numberText.setText(cursor.getString(2));
        // PERSON_ID sits at index 3 in the legacy projection and CONTACT_ID at index 4 in the
        // current one.
        String contactId = cursor.getString(SdkVersion.legacyDevice ? 3 : 4);
        // The recycled row's old avatar is cleared first so it does not show while the new
        // contact's image loads. The contact id string itself is passed to ImageLoader as the
        // image URI.
        holder.avatarImage.setImageDrawable(null);
        ImageLoader.getInstance().displayImage(contactId, holder.avatarImage, CallRecorder.getDisplayOptions());

        if (name == null || name.length() == 0) {
            holder.firstLetter.setText("?");
            holder.secondLetter.setText("");
        } else {
            holder.firstLetter.setText("");
            holder.secondLetter.setText("");
            // The name is split on runs of whitespace, and only the first two words give initials.
            // "Ana Maria Lopez" yields "A" and "M". A leading space, as in " Ana", gives ["",
            // "Ana"], so the first letter stays empty and the second is "A".
            nameArray = name.split("\\s+");

            if (nameArray != null && nameArray.length > 0) {
                // This is either first name,
                // or in other cultures,
                // the last name
                if (nameArray[0] != null && nameArray[0].length() > 0) {
                    firstName = nameArray[0];
                    holder.firstLetter.setText(nameArray[0].substring(0, 1));
                }

                // This is second word of the name,
                // could be last name,
                // or in other cultures,
                // the first name
                if (nameArray.length > 1 && nameArray[1] != null && nameArray[1].length() > 0) {
                    lastName = nameArray[1];
                    holder.secondLetter.setText(nameArray[1].substring(0, 1));
                }
            }

        }

        // In the selection activity the checkbox is hidden and none of the store is read or
        // written.
        if ((activity instanceof SelectContactActivity)){
            holder.checkBox.setVisibility(View.GONE);
        } else {
            // The tag carries the contact id that the check listener reads back.
            holder.checkBox.setTag(contactId);
            // The listener is detached before setChecked so that restoring a recycled row's state
            // does not write a selection back to ContactListStore. It is attached again below.
            holder.checkBox.setOnCheckedChangeListener(null);

            // evaluating checkbox at runtime
            boolean isSelected = ContactListStore.getInstance(this.context).isSelected(contactId, ContactListFragment.contactMode);
            if (isSelected) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            setCheckListener(holder.checkBox);
        }
    }

    @Override
    public String convertToString(Cursor cursor) {
        // Returns the number column, so a chosen filter suggestion turns into the phone number
        // text.
        return cursor.getString(2);
    }

    @Override
    public View newView(final Context context, Cursor cursor,
                        final ViewGroup parent) {
        ViewHolder holder;
        View view = null;

        try {
            // Any inflation failure is reported and null is returned, which bindView then skips.
            view = inflater.inflate(R.layout.contact_row, parent, false);
        }
        catch(Exception e)
        {
            CrashReporter.recordException(e);
            return null;
        }

        holder = new ViewHolder();
        holder.nameText = (TextView) view.findViewById(R.id.user_name);
        holder.numberText = (TextView) view.findViewById(R.id.phone_number);
        holder.avatarImage = (ImageView) view.findViewById(R.id.avatar_image);
        holder.checkBox = (CheckBox) view.findViewById(R.id.check_contact);
        holder.firstLetter = (TextView) view.findViewById(R.id.first_letter);
        holder.secondLetter = (TextView) view.findViewById(R.id.second_letter);
        RelativeLayout callView = (RelativeLayout) view.findViewById(R.id.call_row_holder);

        // The holder is stored as the tag so that bindView finds the child views without searching
        // again.
        view.setTag(holder);

        return view;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // A custom FilterQueryProvider, when set, takes over completely.
        if (getFilterQueryProvider() != null) {
            return getFilterQueryProvider().runQuery(constraint);
        }

        StringBuilder buffer = null;
        String[] args = null;
        // Builds a prefix match on either the upper-cased name or the number. GLOB is
        // case-sensitive, which is why the name column and the constraint are both upper-cased.
        // Typing "jo" gives the argument "JO*", which matches "John Smith". Typing "55" gives
        // "55*", which matches numbers starting with 55. A null constraint leaves selection and
        // args null, so every phone row comes back.
        if (constraint != null) {
            buffer = new StringBuilder();
            if (SdkVersion.legacyDevice) {
                buffer.append("UPPER(");
                buffer.append(Contacts.Phones.NAME);
                buffer.append(") GLOB ? ");
                buffer.append(" OR ");
                buffer.append(Contacts.Phones.NUMBER);
                buffer.append(" GLOB ?");
            } else {
                buffer.append("UPPER(");
                buffer.append(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                buffer.append(") GLOB ? ");
                buffer.append(" OR ");
                buffer.append(ContactsContract.CommonDataKinds.Phone.NUMBER);
                buffer.append(" GLOB ?");
            }
            args = new String[] { constraint.toString().toUpperCase() + "*",
                    constraint.toString().toUpperCase() + "*" };
        }

        // Both branches sort by name ascending so the list order matches the typed filter.
        if (SdkVersion.legacyDevice) {
            return (contentResolver.query(Contacts.Phones.CONTENT_URI,
                    PHONE_PROJECTION, buffer == null ? null : buffer.toString(), args,
                    Contacts.Phones.NAME + " ASC"));
        } else {
            return (contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    CONTACT_PROJECTION, buffer == null ? null : buffer.toString(),
                    args, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"));
        }
    }

    // Views of a single contact row
    public static class ViewHolder {
        TextView nameText;
        TextView numberText;
        ImageView avatarImage;
        CheckBox checkBox;
        TextView firstLetter;
        TextView secondLetter;
    }
}
