/*
 * Lets ImageLoader load contact photos for keys that are not URLs: the key is treated as a contact
 * id, appended to the contacts content URI, and its photo stream is opened through
 * ContactsContract, which returns null when the contact has no photo.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

public class CustomImageDownloader extends BaseImageDownloader {

	Context m_context;
	
	public CustomImageDownloader(Context context) {
		super(context);
		m_context = context;
	}


	@Override
    protected InputStream getStreamFromOtherSource(String contactId, Object extra) throws IOException {
      Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId));

      //This will open a stream to the person's photo
      return ContactsContract.Contacts.openContactPhotoInputStream(m_context.getContentResolver(), uri); 
    }
}
