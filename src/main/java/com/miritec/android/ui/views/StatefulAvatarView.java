/*
 * A layout that wraps an avatar with state icons. setFamilyMember passes the member to the inner
 * AvatarView and shows at most one icon for its state: invited, offline, or active with or without
 * location sharing. A styleable boolean read in the two-argument constructor decides whether the
 * active-and-sharing icon may appear.
 */
package com.miritec.android.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.R;

public class StatefulAvatarView extends LinearLayout
{
    private boolean mShowLocationSharingOnIcon = false;

    private FamilyMember mMember;

    public StatefulAvatarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.StatefulAvatarView, 0, 0);

        try
        {
        	// Index 0 of the StatefulAvatarView styleable, defaulting to false; the recycle in
        	// finally releases the TypedArray even if reading throws.
        	mShowLocationSharingOnIcon = array.getBoolean(0, mShowLocationSharingOnIcon);
        }
        finally
        {
            array.recycle();
        }

        init(context);
    }

    public StatefulAvatarView(Context context)
    {
        super(context);

        init(context);
    }

    private void init(Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.stateful_avatar_view, this, true);
    }

    public FamilyMember getFamilyMember()
    {
        return mMember;
    }
    
    /**
     * setFamilyMember must first have been called with a non-null member, otherwise mMember is
     * null here.
     */
    public String getFamilyMemberId()
    {
        return mMember.getId();
    }

    public void setFamilyMember(FamilyMember member)
    {
        // A null member is ignored, and the previous member and icons stay.
        if (member != null)
        {
        	mMember = member;
        	
            AvatarView avatarView = (AvatarView)findViewById(R.id.default_avatar);
            avatarView.setFamilyMember(member);

            ImageView invitedImageView = (ImageView)findViewById(R.id.invite_icon);
            ImageView offlineImageView = (ImageView)findViewById(R.id.offline_icon);
            ImageView activeShareLocationImageView = (ImageView)findViewById(R.id.active_icon_share_location);
            ImageView activeNoShareLocationImageView = (ImageView)findViewById(R.id.active_icon_no_share_location);

            boolean active = member.getState() == FamilyMember.State.ACTIVE;
            boolean invited = member.getState() == FamilyMember.State.INVITED;
            boolean offline = member.getState() == FamilyMember.State.STALE;

            invitedImageView.setVisibility(invited ? View.VISIBLE : View.GONE);
            offlineImageView.setVisibility(offline ? View.VISIBLE : View.GONE);
            // An active sharing member shows its icon only when the attribute is true, and
            // otherwise gets no active icon; an active non-sharing member always shows its icon.
            activeShareLocationImageView.setVisibility(active && member.features.shareLocation && mShowLocationSharingOnIcon ? View.VISIBLE : View.GONE);
            activeNoShareLocationImageView.setVisibility(active && !member.features.shareLocation ? View.VISIBLE : View.GONE);
        }
    }
}
