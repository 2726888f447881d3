/*
 * Builds a horizontal bar with one button per member of the active circle, leaving out the current
 * user. invalidateData rebuilds the bar on resume and for the two actions that
 * getActionListenerList gives to BaseFragment. A tap resends the invite to an INVITED member; for
 * any other member it opens RequestUserAlert.
 */
package com.miritec.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.miritec.android.models.Invite;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.ui.base.BaseFragment;

/**
 * A bar with a button per other member of the active circle: for a member who hasn't joined yet
 * it sends the invite again, for the others it asks for a check-in.
 */
public class AvatarBarFragment extends BaseFragment {
	private LinearLayout mBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mBar = new LinearLayout(mActivity);
		mBar.setOrientation(LinearLayout.HORIZONTAL);
		return mBar;
	}

	@Override
	public void onResume() {
		super.onResume();
		invalidateData(null);
	}

	@Override
	protected String[] getActionListenerList() {
		return new String[] {".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED", ".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH"};
	}

	@Override
	protected void invalidateData(Intent intent) {
		// Each rebuild starts from an empty bar, and with no active circle the bar stays empty.
		mBar.removeAllViews();
		final Circle circle = mCirclesManager.getActiveCircle();
		if (circle == null) {
			return;
		}
		for (final FamilyMember member : circle.getFamilyMembers()) {
			if (member.isCurrentUser(mActivity)) {
				continue;
			}
			Button button = new Button(mActivity);
			button.setText(member.getFirstName());
			button.setOnClickListener(new View.OnClickListener() {
				// The member and circle are the ones captured when the bar was built, and the
				// member's state is checked at tap time.
				@Override
				public void onClick(View v) {
					if (member.getState() == FamilyMember.State.INVITED) {
						Invite.asyncResendInvite(mActivity, circle.getId(), member,
								new ResendInviteResultReceiver(AvatarBarFragment.this, new Handler()));
					} else {
						startActivity(RequestUserAlert.createIntent(mActivity, circle, member));
					}
				}
			});
			mBar.addView(button);
		}
	}
}
