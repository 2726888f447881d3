/*
 * Shows the active circle's notification cards, newest first, from the manager's local database
 * through NotificationCenterAdapter. onCreate may first switch the active circle to the one named
 * in the intent, then sets up the list and adapter. onResume queries the cards again and asks the
 * manager to refresh that circle. Each update action this activity lists leads to invalidateData,
 * which queries again. Cards dismissed through CardListener are consumed in the active circle, and
 * onDestroy takes the cursor out of the adapter.
 */
package com.miritec.android.ui.notification_center;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.managers.NotificationCenterManager;
import com.miritec.android.ui.base.NewBaseFragmentActivity;

/**
 * The notification centre: the active circle's cards, newest first, as NotificationCenterAdapter
 * shows them. They are fetched again on each visit and follow the store's updates.
 */
public class NotificationCenterActivity extends NewBaseFragmentActivity implements CardListener {
	/**
	 * Intent extra keys; only the circle id is read in onCreate.
	 */
	private static final String EXTRA_USER_ID = ".CustomIntent.EXTRA_USER_ID";
	private static final String EXTRA_CIRCLE_ID = ".CustomIntent.EXTRA_CIRCLE_ID";
	private NotificationCenterAdapter mAdapter;
	private View mEmpty;

	/**
	 * Both ids are null here, so onCreate keeps whatever circle is already active.
	 */
	public static void start(Activity activity) {
		activity.startActivity(createIntent(activity, null, null));
	}

	/**
	 * Opened from a notification about a member: the cards of that member's circle (groupId,
	 * when given) are shown.
	 */
	public static Intent createIntent(Context context, String userId, String groupId) {
		return new Intent(context, NotificationCenterActivity.class).putExtra(EXTRA_USER_ID, userId)
				.putExtra(EXTRA_CIRCLE_ID, groupId);
	}

	@Override
	public int getLayout() {
		return R.layout.notification_center_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.notification_center_title);
		String circleId = getIntent().getStringExtra(EXTRA_CIRCLE_ID);
		CircleManager circleManager = CircleManager.getInstance(this);
		// The switch happens only for a known circle that differs from the active one; a null or
		// unknown id leaves the current circle.
		if (circleId != null && circleManager.getCircle(circleId) != null && !circleId.equals(circleManager.getActiveCircleId())) {
			circleManager.switchToCircle(circleId);
		}
		mEmpty = findViewById(R.id.notification_empty);
		RecyclerView list = (RecyclerView) findViewById(R.id.notification_list);
		list.setLayoutManager(new LinearLayoutManager(this));
		// The adapter reports handled cards back to this activity through onCardDismissed.
		mAdapter = new NotificationCenterAdapter(this);
		mAdapter.setListener(this);
		list.setAdapter(mAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Local cards are shown first, before the manager's refresh, whose later update runs
		// showCards again through invalidateData.
		showCards();
		String circleId = CircleManager.getInstance(this).getActiveCircleId();
		// Without an active circle no refresh is asked for, but showCards has already run, so the
		// empty view reflects what the query returned.
		if (circleId != null) {
			NotificationCenterManager.getInstance(this).refreshNotifications(circleId);
		}
	}

	@Override
	protected String[] getActionListenerList() {
		return new String[] {".NotificationCenterManager.NOTIFICATION_UPDATE"};
	}

	@Override
	protected void invalidateData(Intent intent) {
		showCards();
	}

	@Override
	public void onCardDismissed(String id, View card) {
		// The card is consumed in whichever circle is active now, which onCreate may have switched
		// to the intent's circle.
		NotificationCenterManager.getInstance(this).consume(CircleManager.getInstance(this).getActiveCircleId(), id);
	}

	@Override
	protected void onDestroy() {
		// The adapter drops its cursor before the activity is destroyed, so it keeps no database
		// query past this screen.
		mAdapter.swapCursor(null);
		super.onDestroy();
	}

	private void showCards() {
		String circleId = CircleManager.getInstance(this).getActiveCircleId();
		// Rows of the notification table for this circle, newest created first; a null circle id
		// becomes an empty string because SQLite selection arguments may not be null.
		mAdapter.swapCursor(NotificationCenterManager.getInstance(this).getReadableDatabase().query("notification",
				null, "circleId = ?", new String[] {circleId == null ? "" : circleId}, null, null, "created DESC"));
		// The adapter is told the whole data set changed, since the new cursor may differ in every
		// row.
		mAdapter.notifyDataSetChanged();
		// The empty view is shown exactly when the adapter has no cards to show.
		mEmpty.setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
	}
}
