package com.miritec.android.ui.views;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * Scales a downloaded avatar on the executor and stores it on the UI thread.
 */
class PutScaledBitmap extends AsyncTask<Void, Void, Bitmap> {

    final RoundAvatarDrawable drawable;
    private final Bitmap bitmap;
    private final int memberIndex;

    public PutScaledBitmap(RoundAvatarDrawable drawable, int memberIndex, Bitmap bitmap) {
        this.drawable = drawable;
        this.memberIndex = memberIndex;
        this.bitmap = bitmap;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // Uses the member count at run time, which decides full or half size.
        return RoundAvatarDrawable.createScaledAvatarBitmap(bitmap,
                Math.max(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()), drawable.mMemberList.size(),
                memberIndex);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // A null result leaves the slot as it was.
        if (result != null) {
            drawable.mAvatarArray.put(memberIndex, result);
            drawable.invalidateSelf();
        }
    }
}
