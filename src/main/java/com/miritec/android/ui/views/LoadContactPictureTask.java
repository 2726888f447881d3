/*
 * Looks up a contact by lookup key on a background thread, opens its photo stream and decodes it
 * with BitmapDecoder. Then, on the UI thread, it scales the bitmap to a size×size square and sets
 * it on the ContactAvatarView. If the contact, its photo or the decoded bitmap is missing, the
 * view keeps its current image.
 */
package com.miritec.android.ui.views;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;

import com.miritec.android.utils.BitmapDecoder;

import java.io.InputStream;

class LoadContactPictureTask extends AsyncTask<Void, Void, Bitmap> {
	
	final ContactAvatarView avatarView;
	private final ContentResolver aContentResolver;
	private final String aLookupKey;
	private final int aSize;

	public LoadContactPictureTask(ContactAvatarView view,
								  Context context,
								  String lookupKey,
								  int size) {
		super();
		this.avatarView = view;
		this.aContentResolver = context.getContentResolver();
		aLookupKey = lookupKey;
		aSize = size;
	}

	private Bitmap getPicture()
	{
		ContentResolver resolver = avatarView.mContext.getContentResolver();
		Uri uri = null;
		
		Bitmap bitmap = null;
		
		if(!TextUtils.isEmpty(aLookupKey))
	    {
			Uri lookupUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, aLookupKey);
			// Resolves the lookup URI to a contact URI; a null result (contact not found) skips
			// opening any photo.
			uri = Contacts.lookupContact(resolver, lookupUri);

            InputStream istr;
            if (uri != null && (istr = Contacts.openContactPhotoInputStream(aContentResolver, uri)) != null)
                bitmap = BitmapDecoder.decode(istr, (InputStream) null);
	    }
		
		return bitmap;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		return getPicture();
	}

	@Override
	protected final void onPostExecute(Bitmap bitmap) {
		if(bitmap != null) {
			// Unlike PutScaledBitmap, this scaling runs on the UI thread inside onPostExecute.
			avatarView.mBitmap = Bitmap.createScaledBitmap(
					bitmap,
					aSize,
					aSize,
					true);
			avatarView.setImageBitmap(avatarView.mBitmap);
		}
	}
}
