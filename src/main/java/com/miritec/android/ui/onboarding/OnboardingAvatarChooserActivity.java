/*
 * Lets the user pick an image through the system content picker, shrinks it to a square avatar,
 * shows a preview and uploads it. onActivityResult reads the picked bytes, decodes them at a
 * reduced sample size, scales the result and hands it to UploadTask. UploadTask encodes the avatar
 * as PNG, posts it as Base64 and refreshes the current user. A successful upload finishes the
 * activity; a failed read or upload shows a toast and leaves the screen open.
 */
package com.miritec.android.ui.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.miritec.android.R;
import com.miritec.android.data.UserManager;
import com.miritec.android.network.api.ApiResponse;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.ui.DialogAsyncTask;
import com.miritec.android.ui.base.NewBaseFragmentActivity;
import com.miritec.android.utils.ApiException;
import com.miritec.android.utils.HttpStatusUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Lets the user pick a photo for their avatar; the photo, scaled down, is uploaded as the
 * user's avatar.
 */
public class OnboardingAvatarChooserActivity extends NewBaseFragmentActivity {
	private static final String EXTRA_USER_ID = "EXTRA_USER_ID";
	private static final String AVATAR_URL = "https://api.example/v3/users/me/avatar";
	private static final int REQUEST_PHOTO = 1;
	/**
	 * Side in pixels of the square avatar, and the lower bound that subsampling keeps both decoded
	 * sides at or above.
	 */
	private static final int SIZE = 256;

	public static void start(Activity activity, String userId) {
		activity.startActivity(new Intent(activity, OnboardingAvatarChooserActivity.class).putExtra(EXTRA_USER_ID, userId));
	}

	@Override
	public int getLayout() {
		return R.layout.avatar_chooser_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.avatar_chooser_title);
		findViewById(R.id.avatar_choose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PHOTO);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request, a cancelled pick or a result without a content URI leaves the screen
		// unchanged.
		if (requestCode != REQUEST_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		Bitmap photo = null;
		try (InputStream in = getContentResolver().openInputStream(data.getData())) {
			// Read once (picked content may not open twice), then decoded sampled down to no less
			// than SIZE, so that a large camera photo fits in memory.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			byte[] picture = bytes.toByteArray();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the image's dimensions into outWidth and outHeight,
			// without allocating pixels.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(picture, 0, picture.length, opts);
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = 1;
			// Doubles the sample size while halving once more still leaves both sides at least
			// SIZE. For a 4000 by 3000 photo it stops at 8, since 4000/16 is 250, and decodes to
			// about 500 by 375.
			while (opts.outWidth / (opts.inSampleSize * 2) >= SIZE && opts.outHeight / (opts.inSampleSize * 2) >= SIZE) {
				opts.inSampleSize *= 2;
			}
			photo = BitmapFactory.decodeByteArray(picture, 0, picture.length, opts);
		} catch (Exception e) {
			// an unreadable photo is reported below
		}
		// Null here means the stream could not be opened or read, or the bytes did not decode as
		// an image.
		if (photo == null) {
			Toast.makeText(this, R.string.avatar_chooser_failed, Toast.LENGTH_LONG).show();
			return;
		}
		// Scaled to exactly SIZE by SIZE whatever the photo's shape, so the uploaded image is
		// always square.
		Bitmap avatar = Bitmap.createScaledBitmap(photo, SIZE, SIZE, true);
		((ImageView) findViewById(R.id.avatar_preview)).setImageBitmap(avatar);
		new UploadTask(avatar).execute();
	}

	private class UploadTask extends DialogAsyncTask<Void, Void, Exception> {
		private final Bitmap mAvatar;

		UploadTask(Bitmap avatar) {
			super(OnboardingAvatarChooserActivity.this, getString(R.string.avatar_chooser_saving), false);
			mAvatar = avatar;
		}

		@Override
		protected Exception doInBackground(Void... params) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			mAvatar.compress(Bitmap.CompressFormat.PNG, 100, png);
			Map<String, String> body = new HashMap<>();
			// The PNG bytes go into the request body as a single-line Base64 string under the
			// image key.
			body.put("image", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
			try {
				ApiResponse response = ApiClient.post(OnboardingAvatarChooserActivity.this, AVATAR_URL, body);
				// A non-success status becomes an ApiException carrying the status and message, so
				// onComplete treats it like a thrown error.
				if (!HttpStatusUtils.isSuccess(response.statusCode)) {
					return new ApiException(response.statusCode, response.message);
				}
				// The stored user is refreshed only after a successful upload, before the task
				// reports success.
				UserManager.getInstance(OnboardingAvatarChooserActivity.this).refreshUser();
				return null;
			} catch (Exception e) {
				return e;
			}
		}

		@Override
		protected void onComplete(Exception error) {
			if (error != null) {
				Toast.makeText(OnboardingAvatarChooserActivity.this, R.string.avatar_chooser_failed, Toast.LENGTH_LONG).show();
			} else {
				finish();
			}
		}
	}
}
