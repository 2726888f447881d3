package com.miritec.android.ui.views;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * Scales one slot's bitmap in the background using the view's size and member count at run time,
 * then stores it and redraws on the UI thread.
 */
class PutScaledBitmap extends AsyncTask<Void, Void, Bitmap>
{
	private final int aMemberIndex;
	private final Bitmap aBitmap;
	final RoundAvatarView roundAvatarView;

	public PutScaledBitmap(RoundAvatarView avatarView, int aMemberIndex, Bitmap aBitmap)
	{
		this.roundAvatarView = avatarView;
		this.aMemberIndex = aMemberIndex;
		this.aBitmap = aBitmap;
	}

	@Override
	protected Bitmap doInBackground(Void... params)
	{
		Bitmap retval = RoundAvatarView.createScaledAvatarBitmap(aBitmap, roundAvatarView.getWidth(), roundAvatarView.getHeight(), roundAvatarView.mMemberList.size(),
				aMemberIndex);

		return retval;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap)
	{
		// A null result, from a null bitmap or a zero-sized view, leaves the slot empty.
		if (bitmap != null)
		{
			roundAvatarView.mAvatarArray.put(aMemberIndex, bitmap);

			roundAvatarView.invalidate();
		}
	}
}
