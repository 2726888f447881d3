/*
 * A vertical layout that inflates an image view and a text view into itself and spins the image as
 * a progress indicator, fading its drawing when disabled. The children are fetched by position, so
 * the inflated layout must put the ImageView first and the TextView second, or the casts in init
 * fail.
 */
package com.miritec.android.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miritec.android.R;
import com.miritec.android.utils.DisplayUtils;

public class StackedAnimationView extends LinearLayout
{
   private static final int DISABLED_ALPHA = 64;

   /**
    * Index of the image view within a stacked animation progress view.
    */
   public static final int ANIMATION_IMAGEVIEW_INDEX = 0;

   /**
    * Index of the text view within a stacked animation progress view.
    */
   public static final int TEXT_INDEX = 1;

   private Context mContext;

   private ImageView mAnimatedImageView;

   private TextView mTextView;

   private Animation mCurAnimation;

   public StackedAnimationView(Context context)
   {
      super(context, null);

      init(context);
   }

   public StackedAnimationView(Context context, AttributeSet attrs)
   {
      super(context, attrs);

      init(context);
   }

   private void init(Context context)
   {
      mContext = context;
      LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Attaching to this view makes the layout's children direct children of it, which getChildAt
      // then reads.
      inflater.inflate(R.layout.stacked_animation_view, this, true);
      setOrientation(LinearLayout.VERTICAL);
      mAnimatedImageView = (ImageView) getChildAt(ANIMATION_IMAGEVIEW_INDEX);
      mTextView = (TextView) getChildAt(TEXT_INDEX);
   }

   public void setText(int resourceInt)
   {
      DisplayUtils.checkThread();

      mTextView.setText(resourceInt);
   }

   public void setText(String text)
   {
      DisplayUtils.checkThread();

      mTextView.setText(text);
   }

   /**
    * Each call replaces mCurAnimation with a fresh rotation, so the stop methods act only on the
    * latest one.
    */
   public void startSpinningAnimation()
   {
      DisplayUtils.checkThread();

      // The pivot is relative to the image itself, so it turns about its centre. It makes one
      // turn per 1000 ms at constant speed.
      mCurAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
      mCurAnimation.setDuration(1000);
      mCurAnimation.setInterpolator(new LinearInterpolator());
      mAnimatedImageView.setAnimation(mCurAnimation);
      mCurAnimation.setRepeatCount(Animation.INFINITE);
      mCurAnimation.start();
   }

   public void stopSpinningAnimation()
   {
      DisplayUtils.checkThread();

      if (mCurAnimation != null)
      {
         // Let the current cycle finish instead of cancelling it.
         mCurAnimation.setRepeatCount(0);
         // Clearing the field means a second stop call, or a later hardStop, does nothing to the
         // animation still finishing its cycle.
         mCurAnimation = null;
      }
   }

   public void hardStopSpinningAnimation()
   {
      DisplayUtils.checkThread();

      if (mCurAnimation != null)
      {
         // cancel ends the rotation at once, unlike stopSpinningAnimation.
         mCurAnimation.cancel();
         mCurAnimation = null;
      }
   }

   @Override
   protected void onDraw(Canvas canvas)
   {
      super.onDraw(canvas);

      if (!isEnabled())
      {
         // When disabled, a layer with alpha 64 out of 255 is opened, so drawing on this canvas
         // after this point appears at about a quarter opacity.
         canvas.saveLayerAlpha(null, DISABLED_ALPHA, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
      }
   }
}
