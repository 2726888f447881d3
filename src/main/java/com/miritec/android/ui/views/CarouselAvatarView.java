package com.miritec.android.ui.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.miritec.android.models.gson.FamilyMember;

/**
 * One member in the map's avatar carousel: the member's round avatar in a ring, with the status
 * icon of an invited, stale or paused member. Selection colours the ring.
 */
public class CarouselAvatarView extends ImageView {

    private final StrokeAvatarDrawable mAvatarDrawable;
    private String mFamilyMemberId;

    public CarouselAvatarView(Context context) {
        super(context);
        // The drawable clears the area outside its circle, which needs the view's own layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mAvatarDrawable = new StrokeAvatarDrawable(context);
        mAvatarDrawable.setDisplayStatus(true);
        setImageDrawable(mAvatarDrawable);
    }

    /**
     * A null member is ignored, as the drawable ignores it.
     */
    public void setFamilyMember(FamilyMember member) {
        if (member != null) {
            mFamilyMemberId = member.getId();
            mAvatarDrawable.setFamilyMember(member);
        }
    }

    public String getFamilyMemberId() {
        return mFamilyMemberId;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        mAvatarDrawable.setSelected(selected);
        invalidate();
    }
}
