/*
 * A RelativeLayout that reports its size in dp to a single listener. The global-layout callback, a
 * changed onLayout and onSizeChanged each store the size in mDpWidth and mDpHeight, then post
 * mRunnable. Because of the post, the listener runs later on the message queue rather than inside
 * the layout pass, and it may get the same size more than once.
 */
package com.miritec.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.RelativeLayout;

import com.miritec.android.utils.DisplayUtils;

public class RelativeLayoutWithSizeChangeListener extends RelativeLayout {

	/**
	 * Both start at 0, so a listener set before any layout first receives 0 by 0.
	 */
	int mDpWidth = 0, mDpHeight = 0;
	OnSizeChangeListener mListener;
	
	public interface OnSizeChangeListener{
		void onSizeChanged(int dpWidth, int dpHeight);
	}
	
	public RelativeLayoutWithSizeChangeListener(Context context, AttributeSet attrs){
		super(context, attrs);
		init();		
	}

	public RelativeLayoutWithSizeChangeListener(Context context) {
		super(context);
		init();
	}
	
	boolean mAttached = false;
	
	  private OnGlobalLayoutListener mGlobalLayoutListener = new OnGlobalLayoutListener() {
		        @Override
		        public void onGlobalLayout() {
		            // Unlike the other paths, the global-layout callback updates the stored size
		            // even when no listener is set.
		            mDpWidth = DisplayUtils.pxToDp(getContext(), getWidth());
		            mDpHeight = DisplayUtils.pxToDp(getContext(), getHeight());		            
		           post(mRunnable); 
		        }
	   };
	   
	    final Runnable mRunnable = new Runnable() {
	    	public void run() {
            	if(mListener!=null)
            		mListener.onSizeChanged(mDpWidth, mDpHeight);        	
	        	};
	     };
		

	private void init(){
		
		getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mAttached = true;
		// Removing before adding keeps the global-layout listener from being registered twice on
		// the same observer.
		getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);
		getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);
		super.onDetachedFromWindow();
		mAttached = false;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The size is only updated and reported when this view's position or size changed in this
		// pass.
		if (changed) {

			if (mListener != null) {
				int w = right - left;
				int h = bottom - top;
				mDpWidth = DisplayUtils.pxToDp(getContext(),w);
				mDpHeight = DisplayUtils.pxToDp(getContext(),h);
				
				post(mRunnable);
			}
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		if (mListener != null) {
			mDpWidth = DisplayUtils.pxToDp(getContext(),w);
			mDpHeight = DisplayUtils.pxToDp(getContext(),h);
		
			post(mRunnable);
		}
		
	}

	public void setOnSizeChangeListener(OnSizeChangeListener listener) {
		this.mListener = listener;
		// Posting right away gives a new listener the last stored size without waiting for another
		// layout.
		post(mRunnable);
	}
	
}
