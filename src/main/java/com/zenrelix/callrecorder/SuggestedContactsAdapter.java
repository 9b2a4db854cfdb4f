/*
 * RecyclerView adapter for suggested contacts: each row shows a name, a photo loaded by Universal
 * Image Loader, and up to two initials from the first two whitespace-separated words of the name.
 * The constructor keeps the given list itself, so later changes to it show after the adapter is
 * notified. Every row view gets the same click listener.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class SuggestedContactsAdapter extends RecyclerView.Adapter<SuggestedContactsAdapter.ContactViewHolder> {
    private ArrayList<SuggestedContact> contacts;
    private Context context;
    private View.OnClickListener itemClickListener = null;

    public static class ContactViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageView avatarImage;
        TextView firstLetterText;
        TextView secondLetterText;
        /**
         * Set to the bound position on every bind.
         */
        int position;

        public ContactViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.user_name);
            avatarImage = (ImageView) itemView.findViewById(R.id.avatar_image);
            firstLetterText = (TextView) itemView.findViewById(R.id.first_letter);
            secondLetterText = (TextView) itemView.findViewById(R.id.second_letter);
        }
    }

    public SuggestedContactsAdapter(Context context, ArrayList<SuggestedContact> contacts, View.OnClickListener itemClickListener) {
        this.contacts = contacts;
        this.context = context;
        this.itemClickListener = itemClickListener;
        // The shared ImageLoader must be initialized before displayImage runs in onBindViewHolder.
        ImageLoader.getInstance().init(CallRecorder.getImageLoader(context));
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        holder.position = position;
        SuggestedContact keyValue = contacts.get(position);
        holder.nameText.setText(keyValue.getName());
        // Clears the recycled row's old image so it doesn't show while the new photo loads.
        holder.avatarImage.setImageDrawable(null);
        ImageLoader.getInstance().displayImage(keyValue.getPhotoUri(), holder.avatarImage, CallRecorder.getDisplayOptions());
        try {
            if (keyValue.getName() != null && keyValue.getName().length() != 0) {
                String split2[] = null;
                // Both initials are reset first because holders are recycled.
                holder.firstLetterText.setText("");
                holder.secondLetterText.setText("");
                // "Ana Maria Lopez" gives "A" and "M". " Ana", with a leading space, splits into
                // "" and "Ana", so the first initial stays blank and the second is "A".
                split2 = keyValue.getName().split("\\s+");
                if (split2 != null && split2.length > 0) {
                    if (split2[0] != null && split2[0].length() > 0) {
                        holder.firstLetterText.setText(split2[0].substring(0, 1));
                    }
                    // A single-word name gets only the first initial.
                    if ((split2.length > 1) && (split2[1] != null && split2[1].length() > 0)) {
                        holder.secondLetterText.setText(split2[1].substring(0, 1));
                    }
                }
            } else {
                // unknown name
                holder.firstLetterText.setText("?");
                // A null or empty name shows "?" and no second initial.
                holder.secondLetterText.setText("");
            }
        }
        catch (Exception e) {
            // Any exception goes to the crash reporter, and the row keeps whatever was set before
            // it.
            CrashReporter.recordException(e);
        }
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.suggested_contact_row, parent, false);
        // One shared listener for all rows.
        itemView.setOnClickListener(itemClickListener);
        return new ContactViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }
}
