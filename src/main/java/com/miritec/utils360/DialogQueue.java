package com.miritec.utils360;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import java.util.LinkedList;

/**
 * Shows startup dialogs one at a time, in the order they were added: each item calls showNext
 * on its queue once it is dismissed.
 */
public class DialogQueue {

	/**
	 * Something the queue can show: it calls queue.showNext() when it goes away.
	 */
	public interface Item {
		void show(DialogQueue queue);
	}

	private final Activity mActivity;
	private final LinkedList<Item> mItems = new LinkedList<>();

	public DialogQueue(Activity activity) {
		mActivity = activity;
	}

	public Activity getActivity() {
		return mActivity;
	}

	/**
	 * A null item (nothing to show) is skipped.
	 */
	public void add(Item item) {
		if (item != null) {
			mItems.add(item);
		}
	}

	public boolean isEmpty() {
		return mItems.isEmpty();
	}

	public void showNext() {
		Item item = mItems.poll();
		if (item != null && !mActivity.isFinishing()) {
			item.show(this);
		}
	}

	/**
	 * Shows a dialog as this queue's current item.
	 */
	public void show(Dialog dialog) {
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				showNext();
			}
		});
		dialog.show();
	}
}
