package com.zenrelix.callrecorder;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;

/**
 * getStreamFromOtherSource is overridden here. The uri string is treated as a contact id and appended to
 * Contacts.CONTENT_URI, so "42" becomes the content URI of contact 42.
 */
public class ContactPhotoLoader extends com.nostra13.universalimageloader.core.download.BaseImageDownloader {

    Context context;

    public ContactPhotoLoader(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected InputStream getStreamFromOtherSource(String uri, Object extra) throws IOException {
        Uri ur = Uri.withAppendedPath(
                ContactsContract.Contacts.CONTENT_URI, String.valueOf(uri));
        // This returns null when the contact has no photo, and that null goes to the caller
        // unchanged.
        InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                ur);
        return inputStream;

    }
}
