/*
 * Draws up to four family-member avatars clipped into one circle. The tiling is one full image,
 * two halves, a half plus two quarters, or four quarters, with divider gaps and an optional
 * selected overlay. Setting members cancels old Volley requests and starts one image request per
 * shown slot through the shared ImageLoader. Each response, or the default image, goes to a
 * PutScaledBitmap task that scales it off the main thread, stores it in mAvatarArray by slot index
 * and invalidates. onDraw and the static createAvatarsBitmap share drawAvatars and the static
 * bitmaps, rects, path and paint that initStatic creates once.
 */
package com.miritec.android.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.miritec.android.AppExecutors;
import com.miritec.android.images.ImageLoaderProvider;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.R;
import com.miritec.android.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class RoundAvatarView extends ImageView
{
	public static final int MAX_AVATARS_DISPLAYED = 4;
	/**
	 * Paint that erases: with the inverse circle path it removes everything outside the circle,
	 * and with rects it cuts the divider gaps; CLEAR makes those pixels transparent from Honeycomb
	 * on, while older releases paint them white with SRC.
	 */
	private static Paint sClearPaint;

	private boolean mIsSelected;
	private Paint mSelectedPaint;

	private static final int DEFAULT_IMAGE_ID = R.drawable.no_facebook_faceholder;

	private SparseArray<ImageContainer> mImageContainerArray;
	private ImageLoader mImageLoader;

	/**
	 * Scaled bitmaps keyed by slot index 0 to 3; each setFamilyMembers call replaces this with a
	 * new array.
	 */
	SparseArray<Bitmap> mAvatarArray;
	List<FamilyMember> mMemberList;

	/**
	 * The static drawing state is shared by every instance and by createAvatarsBitmap; sSrcRect,
	 * sDstRect and sCirclePath are overwritten on each draw.
	 */
	static Bitmap sDefaultImageBitmap;
	private static Bitmap sSelectedBitmap;
	private static int sDividerHalfSize;
	private static Rect sSrcRect;
	private static RectF sDstRect;
	private static Path sCirclePath;

	public RoundAvatarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public RoundAvatarView(Context context)
	{
		super(context);
		init(context);
	}

	/**
	 * Runs its body only while sDefaultImageBitmap is null, so the first caller builds all static
	 * state and later calls do nothing.
	 */
	private static void initStatic(Resources resources)
	{
		if (sDefaultImageBitmap == null)
		{
			sDefaultImageBitmap = BitmapFactory.decodeResource(resources, DEFAULT_IMAGE_ID);
			sSelectedBitmap = BitmapFactory.decodeResource(resources, R.drawable.circle_selected);
			// Half the divider width, so each divider rect is centred on the mid line; for
			// example, a 4 px dimension gives 2 px on each side.
			sDividerHalfSize = resources.getDimensionPixelSize(R.dimen.round_avatar_divider_width) / 2;
			sSrcRect = new Rect();
			sDstRect = new RectF();
			sCirclePath = new Path();
			sClearPaint = new Paint();
			sClearPaint.setAntiAlias(true);
			sClearPaint.setStyle(Paint.Style.FILL);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			{
				sClearPaint.setColor(Color.WHITE);
				sClearPaint.setXfermode(new PorterDuffXfermode(Mode.SRC));
			}
			else
			{
				sClearPaint.setColor(Color.BLACK);
				sClearPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
			}
		}
	}

	@SuppressLint("NewApi")
	private void init(Context context)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// The view draws into its own software layer on Honeycomb and later, so the CLEAR
			// erasing in drawAvatars acts on that layer.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		initStatic(context.getResources());

		mImageLoader = ImageLoaderProvider.getImageLoader(context);

		mSelectedPaint = new Paint();
		mSelectedPaint.setColor(getResources().getColor(R.color.list_selected_holo));
		// An alpha of 128 out of 255 makes the selection overlay about half transparent.
		mSelectedPaint.setAlpha(128);
	}

	/**
	 * Requests images for at most MAX_AVATARS_DISPLAYED slots. It does nothing when there are no
	 * members, and while the view is 0 by 0 it waits for a later layout pass unless both
	 * dimensions are WRAP_CONTENT.
	 */
	private void loadImagesIfNecessary(boolean isInLayoutPass)
	{
		if (mMemberList == null || mMemberList.size() == 0)
			return;

		int width = getWidth();
		int height = getHeight();
		boolean isSizeZero = (width == 0 && height == 0);
		if (!isSizeZero)
		{
			// Size is known, load now.
		}
		// A zero-size view still loads when it wraps its content in both directions.
		else if (getLayoutParams() == null || getLayoutParams().height != LayoutParams.WRAP_CONTENT || getLayoutParams().width != LayoutParams.WRAP_CONTENT)
		{
			return;
		}

		int numImages = Math.min(MAX_AVATARS_DISPLAYED, mMemberList.size());
		for (int i = 0; i < numImages; i++)
		{
			loadImageIfNecessary(i, false);
		}
	}

	/**
	 * Starts or keeps the request for one slot; each path either passes a bitmap to addAvatar or
	 * leaves a request recorded in mImageContainerArray.
	 */
	private void loadImageIfNecessary(final int index, final boolean isInLayoutPass)
	{
		FamilyMember member = mMemberList.get(index);
		ImageContainer existingContainer = mImageContainerArray.get(index);

		// A null member or an empty avatar URL gets the default image at once and drops any
		// earlier request for the slot.
		if (member == null || TextUtils.isEmpty(member.avatar))
		{
			if (existingContainer != null)
			{
				existingContainer.cancelRequest();
				mImageContainerArray.remove(index);
			}

			addAvatar(index, sDefaultImageBitmap);
			return;
		}

		// A container for the same URL means nothing new is requested. A different URL cancels
		// the old container's request and clears the image before the new request.
		if (existingContainer != null && existingContainer.getRequestUrl() != null)
		{
			if (existingContainer.getRequestUrl().equals(member.avatar))
			{
				// Same URL already requested, nothing to do.
				return;
			}
			else
			{
				existingContainer.cancelRequest();
				setImageBitmap(null);
			}
		}

		// The listener captures index, so a response lands in the slot it was requested for; an
		// error falls back to the default image.
		ImageContainer newContainer = mImageLoader.get(member.avatar, new ImageListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				addAvatar(index, sDefaultImageBitmap);
			}

			@Override
			public void onResponse(final ImageContainer response, boolean isImmediate)
			{
				// An immediate response during layout is posted and replayed as a normal response,
				// so addAvatar runs after layout completes.
				if (isImmediate && isInLayoutPass)
				{
					// Defer an immediate response out of the layout pass.
					post(new Runnable()
					{
						@Override
						public void run()
						{
							onResponse(response, false); // Call self in non-layout pass.
						}
					});
				}
				else
				{
					Bitmap bitmap = response.getBitmap();
					// A response without a bitmap still fills the slot, using the default image.
					if (bitmap == null)
					{
						bitmap = sDefaultImageBitmap;
					}
					addAvatar(index, bitmap);
				}
			}

		});
		// Recorded so that a later call with the same URL returns early and setFamilyMembers can
		// cancel the request.
		mImageContainerArray.put(index, newContainer);
	}

	/**
	 * Returns the shared default bitmap once initStatic has run; before that it decodes a new copy
	 * on each call without storing it.
	 */
	public static Bitmap getDefaultAvatar(Resources resources)
	{
		if (sDefaultImageBitmap == null)
		{
			return BitmapFactory.decodeResource(resources, DEFAULT_IMAGE_ID);
		}
		else
		{
			return sDefaultImageBitmap;
		}
	}

	/**
	 * Wraps one member, which may be null, in a one-element list, so it shows as a single
	 * full-circle avatar or the default image.
	 */
	public void setFamilyMember(FamilyMember familyMember)
	{
		List<FamilyMember> memberList = new ArrayList<FamilyMember>();
		memberList.add(familyMember);
		setFamilyMembers(memberList);
	}

	/**
	 * Cancels every outstanding request of the previous list, then starts with empty request and
	 * bitmap arrays, so no slot shows an image from the old members. The given list is kept, not
	 * copied, and its size decides the tiling.
	 */
	public void setFamilyMembers(List<FamilyMember> memberList)
	{
		mMemberList = memberList;

		if (mImageContainerArray != null)
		{
			for (int i = 0; i < mImageContainerArray.size(); i++)
			{
				ImageContainer container = mImageContainerArray.valueAt(i);
				if (container != null)
				{
					container.cancelRequest();
				}
			}
		}
		mImageContainerArray = new SparseArray<ImageContainer>();
		mAvatarArray = new SparseArray<Bitmap>();

		loadImagesIfNecessary(false);
	}

	@Override
	public void setSelected(boolean isSelected)
	{
		mIsSelected = isSelected;
		invalidate();
	}

	@Override
	public boolean isSelected()
	{
		return mIsSelected;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// Layout is where a view first gets its size, so images skipped while it was 0 by 0 are
		// requested here; slots whose URL is already requested are left alone.
		loadImagesIfNecessary(true);
	}

	/**
	 * Scaling runs on the AppExecutors executor; the result reaches mAvatarArray later, on the
	 * main thread, through onPostExecute.
	 */
	final void addAvatar(int memberIndex, Bitmap avatar)
	{
		PutScaledBitmap task = new PutScaledBitmap(this, memberIndex, avatar);
		task.executeOnExecutor(AppExecutors.getExecutor());
	}

	/**
	 * Returns null for a null bitmap or a non-positive size. The full circle, the two halves and
	 * the left half of three get the full view size, and quarters get half: a 100 by 100 view with
	 * four avatars gives 50 by 50 bitmaps.
	 */
	static Bitmap createScaledAvatarBitmap(Bitmap avatarBitmap, int width, int height, int numAvatars, int avatarIndex)
	{
		Bitmap retVal = null;

		if (avatarBitmap != null && width > 0 && height > 0)
		{
			int divisor = 2;
			if (numAvatars == 1 || numAvatars == 2 || (numAvatars == 3 && avatarIndex == 0))
			{
				divisor = 1;
			}
			retVal = Bitmap.createScaledBitmap(avatarBitmap, width / divisor, height / divisor, true);
		}

		return retVal;
	}

	/**
	 * Renders the avatars into a new ARGB_8888 bitmap of the given size, first replacing each
	 * entry of avatarArray with its scaled copy; keys are read as 0 up to size minus 1, capped at
	 * four.
	 */
	public static Bitmap createAvatarsBitmap(Resources resources, int width, int height, SparseArray<Bitmap> avatarArray, int numAvatars)
	{
		DisplayUtils.checkThread();

		int numImages = avatarArray.size();

		for (int index = 0; index < numImages; index++)
		{
			if (index >= MAX_AVATARS_DISPLAYED)
			{
				break;
			}

			Bitmap scaledBitmap = createScaledAvatarBitmap(avatarArray.get(index), width, height, numAvatars, index);
			avatarArray.put(index, scaledBitmap);
		}

		Bitmap returnVal = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(returnVal);
		drawAvatars(resources, canvas, width, height, avatarArray, numAvatars);
		return returnVal;
	}

	/**
	 * Places slot rects by numAvatars: one fills the view, and two split it into left and right
	 * halves. Three give slot 0 the left half and slots 1 and 2 the top-right and bottom-right
	 * quarters. Four fill the quarters in the order top-left, top-right, bottom-left,
	 * bottom-right.
	 */
	private static void drawAvatars(Resources resources, Canvas canvas, int width, int height, SparseArray<Bitmap> avatarArray, int numAvatars)
	{
		initStatic(resources);

		if (sDstRect == null || numAvatars <= 0)
		{
			return;
		}
		int halfWidth = width / 2;
		int halfHeight = height / 2;

		sCirclePath.reset();
		// The circle is centred in the view and its radius is half the width, so the circle's size
		// depends on the width alone.
		sCirclePath.addCircle(halfWidth, halfHeight, halfWidth, Direction.CCW);

		for (int index = 0; index < Math.min(MAX_AVATARS_DISPLAYED, numAvatars); index++)
		{
			Bitmap avatarBitmap = avatarArray.get(index);
			if (avatarBitmap != null)
			{
				sDstRect.left = (index == 0 || (index == 2 && numAvatars > 3)) ? 0 : halfWidth;
				sDstRect.top = (index == 0 || index == 1) ? 0 : halfHeight;
				sDstRect.right = (index == 0 && numAvatars > 1) || (index == 2 && numAvatars > 3) ? halfWidth : width;
				sDstRect.bottom = (index == 0 && numAvatars > 3) || (index == 1 && numAvatars > 2) ? halfHeight : height;

				// Half-width slots draw only the middle half of a full-size bitmap, which keeps
				// its aspect ratio; a 100 px wide bitmap gives source columns 25 to 75 for a 50 px
				// wide slot.
				if (numAvatars == 2 || (numAvatars == 3 && index == 0))
				{
					sSrcRect.left = avatarBitmap.getWidth() / 4;
					sSrcRect.right = 3 * sSrcRect.left;
					sSrcRect.top = 0;
					sSrcRect.bottom = avatarBitmap.getHeight();
					canvas.drawBitmap(avatarBitmap, sSrcRect, sDstRect, null);
				}
				else
				{
					// Quarter and full slots stretch the whole bitmap into the rect.
					canvas.drawBitmap(avatarBitmap, null, sDstRect, null);
				}
			}
		}

		// INVERSE_EVEN_ODD fills everything outside the circle, which the clear paint then erases.
		sCirclePath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
		canvas.drawPath(sCirclePath, sClearPaint);
		if (numAvatars > 1)
		{
			// Draw central divider to create visual separation.
			canvas.drawRect(halfWidth - sDividerHalfSize, 0, halfWidth + sDividerHalfSize, height, sClearPaint);
			if (numAvatars > 2)
			{
				float startX = (numAvatars > 3) ? 0 : halfWidth;
				// Horizontal divider: full width for four avatars, right half for three.
				canvas.drawRect(startX, halfHeight - sDividerHalfSize, width, halfHeight + sDividerHalfSize, sClearPaint);
			}
		}

	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The count comes from the member list, not from loaded bitmaps, so the tiling is fixed as
		// soon as members are set and each slot stays blank until its bitmap arrives.
		int numAvatars = (mMemberList == null) ? 0 : mMemberList.size();

		if (sDstRect != null && numAvatars > 0)
		{
			drawAvatars(getResources(), canvas, getWidth(), getHeight(), mAvatarArray, numAvatars);
			if (mIsSelected)
			{
				// EVEN_ODD switches the shared path back to its inside, so the half-transparent
				// selection colour covers only the circle; the selected bitmap is then centred on
				// top.
				sCirclePath.setFillType(Path.FillType.EVEN_ODD);
				canvas.drawPath(sCirclePath, mSelectedPaint);

				canvas.drawBitmap(sSelectedBitmap,
									(getWidth() - sSelectedBitmap.getWidth()) / 2,
									(getHeight() - sSelectedBitmap.getHeight()) / 2, null);
			}
		}
	}

	/**
	 * Scales one bitmap for one slot in the background and stores it on the main thread. It keeps
	 * the avatar array that existed when it was created, so a result that finishes after
	 * setFamilyMembers has replaced the array goes into the discarded array and is never drawn.
	 */
	static class PutScaledBitmap extends AsyncTask<Void, Void, Bitmap>
	{
		private final int aMemberIndex;
		private final Bitmap aBitmap;
		private final SparseArray<Bitmap> aAvatarArray;
		final RoundAvatarView roundAvatarView;

		public PutScaledBitmap(RoundAvatarView avatarView, int aMemberIndex, Bitmap aBitmap)
		{
			this.roundAvatarView = avatarView;
			this.aMemberIndex = aMemberIndex;
			this.aBitmap = aBitmap;
			this.aAvatarArray = avatarView.mAvatarArray;
		}

		@Override
		protected Bitmap doInBackground(Void... params)
		{
			List<FamilyMember> memberList = roundAvatarView.mMemberList;
			if (memberList == null)
			{
				return null;
			}
			// Reads the view's size and member count when the task runs, not when it was queued.
			Bitmap retval = RoundAvatarView.createScaledAvatarBitmap(aBitmap, roundAvatarView.getWidth(), roundAvatarView.getHeight(), memberList.size(),
					aMemberIndex);

			return retval;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			// A null result, from a null bitmap, a zero-sized view or a cleared member list, leaves the slot empty.
			if (bitmap != null)
			{
				aAvatarArray.put(aMemberIndex, bitmap);

				roundAvatarView.invalidate();
			}
		}
	}
}
