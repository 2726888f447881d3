/*
 * Shows a contact avatar clipped to a circle. setAvatar either fetches a URL through a Volley
 * ImageLoader, or shows a default drawable and loads the contact's own photo by lookup key on a
 * background task. Loaded bitmaps are scaled to a square of the view's height and then set as the
 * image. onDraw masks everything outside a circle of radius min(half width, half height) and then
 * draws an optional corner badge. Both loading paths need the view to be laid out first, because a
 * zero height skips scaling or loading.
 */
package com.miritec.android.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Path.FillType;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.miritec.android.AppExecutors;
import com.miritec.android.images.ImageLoaderProvider;
import com.miritec.android.R;
import com.miritec.android.utils.Logger;

public class ContactAvatarView extends ImageView {

	private static final String TAG = "ContactAvatarView";
	/**
	 * The path and paint are static, so every instance shares them; initStatic creates each one
	 * only once, and onDraw resets the path before each use.
	 */
	private static Path sCirclePath;
	private static Paint sClearPaint;
	private Drawable mCornerDrawable;
	private ImageLoader mImageLoader;
	private String mUrl;
	private ImageContainer mImageContainer;
	/**
	 * Package-private so that PutScaledBitmap and LoadContactPictureTask can store the bitmap they
	 * set.
	 */
	Bitmap mBitmap;
	Context mContext;

	public ContactAvatarView(Context context) {
		super(context);
		init(context);
	}

	public ContactAvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);

		// Index 0 of the styled attributes is read as the corner drawable.
		TypedArray arr =  mContext.obtainStyledAttributes(attrs, R.styleable.ContactAvatarView, 0, 0);
		try {
			Drawable d = arr.getDrawable(0);
			if(d != null) {
				setCornerImageDrawable(d);
			}
		} finally {
			arr.recycle(); //Make sure it's recycled!
		}
	}

	@SuppressLint("NewApi")
	private void init(Context context) {
		mContext = context;
		mImageLoader = ImageLoaderProvider.getImageLoader(context);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    // From API 11 the view draws into a software layer, so the CLEAR paint in onDraw
		    // erases pixels of this view's layer rather than the window behind it.
		    this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// Statics
		initStatic(context.getResources());
	}

	private static void initStatic(Resources resources) {
		if (sCirclePath == null) {
			sCirclePath = new Path();
		}

		if (sClearPaint == null) {
			sClearPaint = new Paint();
			sClearPaint.setAntiAlias(true);
			sClearPaint.setStyle(Paint.Style.FILL);

			// Before Honeycomb the area outside the circle is painted white, afterwards it is cleared
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				sClearPaint.setColor(Color.WHITE);
				sClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			} else {
				sClearPaint.setColor(Color.BLACK);
				sClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			}
		}
	}

	/**
	 * Shows the bitmap scaled to the view height; null clears the image.
	 */
	final void putAvatar(Bitmap bitmap) {
		if (bitmap != null) {
			int height = getHeight();
			// Before layout the bitmap is dropped with only a log, so callers must wait until the
			// view has a size.
			if(height <= 0) {
				Logger.info(TAG, "putAvatar error, looks like the height is not set for the View!");
			}
			else {
				// Scaling runs on the app executor. The result is a square of height × height, set
				// on the UI thread in onPostExecute.
				new PutScaledBitmap(this, bitmap, height).executeOnExecutor(AppExecutors.getExecutor());
			}
		}
		else {
			// A null bitmap clears both the stored and the displayed bitmap at once, without a
			// background task.
			mBitmap = null;
			setImageBitmap(null);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int hw = getWidth() / 2;
		int hh = getHeight() / 2;
		// E.g. a 100x60 view gives hw 50, hh 30 and radius 30.
		int radius = Math.min(hw, hh);

		// Everything outside the circle is masked out
		sCirclePath.reset();
		// The centre's y is the radius, not hh. These match when the view is at least as wide as
		// it is tall; a 60x100 view gets a circle centred at (30, 30), at the top.
		sCirclePath.addCircle(hw, radius, radius, Direction.CCW);
		// Inverse fill paints only outside the circle, so the clear paint covers the corners and
		// leaves the avatar inside.
		sCirclePath.setFillType(FillType.INVERSE_EVEN_ODD);
		canvas.drawPath(sCirclePath, sClearPaint);

		if(mCornerDrawable != null) {
			int width = mCornerDrawable.getIntrinsicWidth();
			int height = mCornerDrawable.getIntrinsicHeight();
			int left = getWidth() - width;
			// The badge sits flush right, pushed down by a quarter of its own height; e.g. a 40x40
			// badge gets bounds (width-40, 10, width, 50).
			int top = height / 4;
			mCornerDrawable.setBounds(left, top, left + width, top + height);
			mCornerDrawable.draw(canvas);
		}
	}

	public void setAvatar(String imageUrl, String lookupKey, Drawable defaultAvatar) {
        Logger.info(TAG, "setAvatar: " + imageUrl);
		// Returns early when the current container's request URL equals the new URL; otherwise that
		// request is cancelled before a new one.
		if(!TextUtils.isEmpty(imageUrl)) {
            mUrl = imageUrl;
            if(mImageContainer != null &&
               mImageContainer.getRequestUrl() != null) {
                // A repeat call with the URL of the current request does nothing, so the image
                // already shown or loading is kept.
                if(mImageContainer.getRequestUrl().equals(mUrl)) {
                    return;
                }
                else {
                    mImageContainer.cancelRequest();
                }
            }

			// Volley's ImageLoader may call onResponse at once with a null bitmap when the image
			// is not cached, which clears the view until the network response arrives.
			mImageContainer = mImageLoader.get(mUrl, new ImageListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					putAvatar(null);
				}

				@Override
				public void onResponse(final ImageContainer container, boolean isImmediate) {
					// A null bitmap clears the image, the same as an error.
					putAvatar(container.getBitmap() == null ? null : container.getBitmap());
				}
			});
		}
		else {
			if(mImageContainer != null) {
				mImageContainer.cancelRequest();
				// Dropping the container means a later URL call never compares against, or
				// cancels, this finished request.
				mImageContainer = null;
			}
			// The default shows at once; the contact photo replaces it only if one is found and
			// decoded.
			setImageDrawable(defaultAvatar);
			if(!TextUtils.isEmpty(lookupKey)) {
				int height = getHeight();
				if(height <= 0) {
					Logger.warning(TAG, "Unable to start loading avatar, looks like the height is not set for the View!");
				}
				else {
					// Uses the default execute() instead of the app executor that PutScaledBitmap
					// uses.
					new LoadContactPictureTask(this, mContext, lookupKey, height).execute();
				}
			}
		}
	}

	public void setCornerImageDrawable(Drawable drawable) {
		mCornerDrawable = drawable;
	}

	/**
	 * Holds the view until the task finishes; doInBackground scales the bitmap off the UI thread,
	 * and onPostExecute sets it on the UI thread.
	 */
	static class PutScaledBitmap extends AsyncTask<Void, Void, Bitmap> {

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
			return Bitmap.createScaledBitmap(aBitmap, aSize, aSize, true);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if(bitmap != null) {
				avatarView.mBitmap = bitmap;
				Logger.info("ContactAvatarView", "PutScaledBitmap");
				avatarView.setImageBitmap(avatarView.mBitmap);
			}
		}
	}
}
