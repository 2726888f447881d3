package com.miritec.android.ui.views;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.miritec.android.utils.Logger;

/**
 * Scales a bitmap off the main thread, then sets it on the view on the main thread.
 */
class PutScaledBitmap extends AsyncTask<Void, Void, Bitmap> {

    final ContactAvatarView avatarView;
	private final Bitmap aBitmap;
	private final int aSize;

	public PutScaledBitmap(ContactAvatarView view, Bitmap bitmap, int size) {
		super();
		this.avatarView = view;
		this.aBitmap = bitmap;
		this.aSize = size;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		// Always square, so non-square sources are stretched.
		return Bitmap.createScaledBitmap(aBitmap, aSize, aSize, true);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A null result leaves the current image in place.
		if(bitmap != null) {
			avatarView.mBitmap = bitmap;
			Logger.info("ContactAvatarView", "PutScaledBitmap");
			avatarView.setImageBitmap(avatarView.mBitmap);
		}
	}
}
