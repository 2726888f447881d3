/*
 * Shows the current member's avatar, full name and email as a settings row, using the
 * settings_profile_link layout. The member is fetched once in the constructor from CircleManager's
 * getMe, so the row shows that record as it was when the preference was inflated.
 */
package com.miritec.android.ui.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.ui.views.AvatarView;

public class ProfileLinkPreference extends Preference {
	
	private FamilyMember mMember;
	
	public ProfileLinkPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setLayoutResource(R.layout.settings_profile_link);
		
		mMember = CircleManager.getInstance(context).getMe();
	}
	
	@Override
	protected void onBindView(View view) {
		// With no member, the layout's views keep whatever the inflated layout holds.
		if(mMember != null) {
			final AvatarView avatarView = (AvatarView)view.findViewById(R.id.avatar);
			avatarView.setFamilyMember(mMember);
			
			final TextView nameView = (TextView)view.findViewById(R.id.name);
			nameView.setText(mMember.getFullName());
			
			final TextView emailView = (TextView)view.findViewById(R.id.email);
			emailView.setText(mMember.getEmail());
		}
	}
}
