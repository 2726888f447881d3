/*
 * Shows the active circle's members as a horizontal strip of avatar views, followed by add-member,
 * live-advisor and home buttons. onResume and circle-switch broadcasts rebuild the strip, reusing
 * existing child views by position. Circle-update broadcasts either refresh changed avatars in
 * place or fall back to a rebuild. Select and clear broadcasts toggle the highlighted avatar and
 * may scroll it toward the centre. Tapping an avatar selects that member or opens invite dialogs.
 * After a rebuild with members, a coach-mark overlay is built at most once.
 */
package com.miritec.android.ui.map;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miritec.android.R;
import com.miritec.android.adt.AdtHomeManager;
import com.miritec.android.coachmarks.CoachMarkOverlay;
import com.miritec.android.coachmarks.CoachMarkOverlayFlipper;
import com.miritec.android.coachmarks.CoachMarkShowListener;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.CobrandingResources;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.partner.PartnerHelper;
import com.miritec.android.swrve.SwrveConfig;
import com.miritec.android.swrve.SwrveFeature;
import com.miritec.android.ui.adt.AdtHomeIntents;
import com.miritec.android.ui.adt.AdtHomeUpsell;
import com.miritec.android.ui.account.AccountIntents;
import com.miritec.android.ui.base.BaseFragment;
import com.miritec.android.ui.profile.MiniProfileDisplay;
import com.miritec.android.ui.family.FamilyInviteDialogs;
import com.miritec.android.ui.onboarding.OnboardingAddCircleOverviewActivity;
import com.miritec.android.ui.premium.PremiumIntents;
import com.miritec.android.ui.views.CarouselAvatarView;
import com.miritec.android.utils.AppUtils;
import com.miritec.android.utils.CallDialogs;
import com.miritec.android.utils.CallSource;
import com.miritec.android.utils.Analytics;

import java.util.ArrayList;
import java.util.List;

public class MapCarouselFragment extends BaseFragment
{
    /**
     * Snapshot of the member list taken by the last rebuildCarousel; invalidateMembers compares
     * incoming lists to it by index, and while it is null those updates are ignored.
     */
    private List<FamilyMember> mMembers;
    private HorizontalScrollView mScrollView;
    /**
     * -1 means not yet read from resources; buildImageViewForMember loads all four sizes together
     * the first time any of them is still -1.
     */
    private int          mAvatarSize = -1;
    private int          mStrokeSize = -1;
    private int          mItemMargin = -1;
    /**
     * Square side of each avatar view: the avatar plus a stroke on both sides, e.g. avatar 48 and
     * stroke 2 give 52 px.
     */
    private int          mViewSize = -1;
    /**
     * After a rebuild, child i holds the avatar for mMembers.get(i); invalidateMembers and
     * rebuildCarousel rely on that index match and cast children to CarouselAvatarView.
     */
    LinearLayout         mCarousel;
    View                 mAddMemberView;
    /**
     * One listener shared by every avatar view; it forwards the tapped view to
     * onClick(CarouselAvatarView).
     */
    final View.OnClickListener mFamilyClickListener;
    private View.OnClickListener mAddMemberClickListener;
    private View.OnClickListener mAdvisorClickListener;
    private View.OnClickListener mAdtHomeClickListener;
    CoachMarkOverlay     mCoachMarkOverlay;
    /**
     * Set once the overlay has been built, so later rebuilds never add a second coach-mark overlay
     * for this fragment instance.
     */
    boolean              mCoachMarkInitialized;

    /**
     * All click listeners are created here, so they already exist when onCreateView and
     * rebuildCarousel attach them.
     */
    public MapCarouselFragment() {
        mFamilyClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                MapCarouselFragment.this.onClick((CarouselAvatarView) view);
            }
        };
        mAddMemberClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // With no current user in the circles manager, the tap is ignored.
                FamilyMember me = getCirclesManager().getMe();
                if (me == null)
                    return;

                // Admins go straight to adding a member to the active circle; anyone else gets a
                // dialog whose OK opens the add-circle onboarding and whose Cancel just closes it.
                if (me.isAdmin())
                {
                    Analytics.trackEvent("member-list-add");
                    AccountIntents.startAddMember(mActivity, mCirclesManager.getActiveCircleId());
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(R.string.invite_tooltip_title).setMessage(R.string.join_as_admin);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            OnboardingAddCircleOverviewActivity.start(mActivity);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.show();
                }
            }
        };

        mAdvisorClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Circle circle = mCirclesManager.getActiveCircle();
                if (circle == null)
                {
                    return;
                }

                // Non-premium circles get a full-screen translucent dialog explaining the
                // limitation; premium circles go straight to the call dialog.
                if (!circle.isPremium())
                {
                    final Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
                    dialog.setContentView(R.layout.live_advisor_limitation_dialog);
                    CobrandingResources cobranding = PartnerHelper.getInstance(mActivity.getApplicationContext()).getCobrandingResources();
                    // Partner text replaces the layout's default message only when cobranding
                    // resources exist.
                    if (cobranding != null)
                    {
                        TextView tv = (TextView) dialog.findViewById(R.id.dialog_text);
                        tv.setText(cobranding.liveAdvisorLimitation);
                    }

                    dialog.findViewById(R.id.btn_learn_more).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            dialog.dismiss();
                            // Detaching the listener after dismissing keeps this button from
                            // firing a second time.
                            view.setOnClickListener(null);
                            PremiumIntents.start(mActivity, true);
                            Analytics.trackEvent("advisor-learnmore");
                        }
                    });

                    dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            dialog.dismiss();
                            view.setOnClickListener(null);
                            Analytics.trackEvent("advisor-close");
                        }
                    });

                    dialog.show();
                    Analytics.trackEvent("advisor-popup");
                }
                else
                {
                    showCallDialog();
                }
            }
        };

        mAdtHomeClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Analytics.trackEvent("Myhome");
                // The activation state decides the target: the upsell screen before activation,
                // the home screen after it.
                if (!AdtHomeManager.getInstance(mActivity).isActivated())
                {
                    // not activated yet: show the upsell
                    AdtHomeUpsell.start(mActivity);
                }
                else
                {
                    // open the My Home screen
                    AdtHomeIntents.start(mActivity);
                }
            }
        };
    }

    final void showCallDialog()
    {
        // Shown with the tag "callDialog" in this fragment's fragment manager.
        CallDialogs.newInstance(R.string.call_live_advisor_message, CallSource.LIVE_ADVISOR).show(getFragmentManager(),
                "callDialog");
    }

    /**
     * With no active circle this returns an empty list, so rebuildCarousel removes every avatar.
     */
    private List<FamilyMember> getMembers()
    {
        Circle circle = mCirclesManager.getActiveCircle();
        List<FamilyMember> members = null;
        if (circle == null)
        {
            members = new ArrayList<FamilyMember>();
        }
        else
        {
            members = circle.getFamilyMembers();
        }

        return members;
    }

    protected CarouselAvatarView buildImageViewForMember(FamilyMember member)
    {
        // Sizes are read from resources once and cached, so building many avatars performs the
        // lookups only once.
        if ((mAvatarSize == -1) || (mItemMargin == -1) || (mStrokeSize == -1) || (mViewSize == -1))
        {
            mAvatarSize = getResources().getDimensionPixelSize(R.dimen.avatar_size_medium);
            mItemMargin = getResources().getDimensionPixelSize(R.dimen.multi_member_item_margin);
            mStrokeSize = getResources().getDimensionPixelSize(R.dimen.stroke_width);
            mViewSize = mAvatarSize + 2 * mStrokeSize;
        }

        final CarouselAvatarView memberView = new CarouselAvatarView(getActivity());
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mViewSize, mViewSize);
        // Only a left margin separates avatars; selectMember later measures this spacing as the
        // distance between two children's left edges.
        layoutParams.leftMargin = mItemMargin;
        memberView.setLayoutParams(layoutParams);

        memberView.setFamilyMember(member);
        return memberView;
    }

    @Override
    protected String[] getActionListenerList()
    {
        // Action suffixes only; invalidateData matches them with endsWith, so any package prefix
        // on the broadcast still matches.
        return new String[]
        {
            ".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH",
            ".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED",
            ".MainMapManager.ACTION_SELECT_MEMBER",
            ".MainMapManager.ACTION_CLEAR_SELECTION",
        };
    }

    @Override
    protected void invalidateData(Intent intent)
    {
        final String action = intent.getAction();
        if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED"))
        {
            // An update without a circle extra is ignored.
            final Circle circle = intent.getParcelableExtra(".CustomIntent.EXTRA_CIRCLE");
            if (circle != null)
            {
                invalidateMembers(circle);
            }
        }
        else if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH"))
        {
            invalidateCircle();
        }
        else if (action.endsWith(".MainMapManager.ACTION_SELECT_MEMBER"))
        {
            final String memberId = intent.getStringExtra(".CustomIntent.EXTRA_MEMBER_ID");
            // A null or empty member id is ignored rather than clearing the selection.
            if (!TextUtils.isEmpty(memberId))
            {
                selectMember(memberId);
            }
        }
        else if (action.endsWith(".MainMapManager.ACTION_CLEAR_SELECTION"))
        {
            clearSelection();
        }
    }

    //update member state and location
    private void invalidateMembers(Circle circle)
    {
        // Any size difference, either against the snapshot or against the current child count,
        // rebuilds the carousel; otherwise members are compared position by position.
        final List<FamilyMember> members = circle.getFamilyMembers();
        if (mMembers != null)
        {
            final int oldSize = mMembers.size();
            final int newSize = members.size();
            if ((oldSize != newSize) || (newSize != mCarousel.getChildCount()))
            {
                rebuildCarousel(); //mismatch create a new carousel
            }
            else
            {
                for (int i = 0; i < newSize; i++)
                {
                    final FamilyMember oldMember = mMembers.get(i);
                    final FamilyMember newMember = members.get(i);

                    // A different id at any position means the order changed, so the whole strip
                    // is rebuilt and the loop stops. The rebuild reads members from the manager's
                    // active circle, not from this intent's circle.
                    if (!TextUtils.equals(oldMember.getId(), newMember.getId()))
                    {
                        rebuildCarousel(); //changed carousel
                        break;
                    }
                    else if ((oldMember.getState() != newMember.getState()) ||
                             (oldMember.features.shareLocation != newMember.features.shareLocation))
                    {
                        //update image member
                        final CarouselAvatarView view = (CarouselAvatarView) mCarousel.getChildAt(i);
                        // Same member, but a changed state or location-sharing flag: only that
                        // avatar is refreshed, with no rebuild.
                        view.setFamilyMember(newMember);
                    }
                }
            }
        }
    }

    private void invalidateCircle()
    {
        // Clearing mCalculated forces selectMember to measure the new circle's layout again before
        // it scrolls.
        mCalculated = false;
        clearSelection();
        rebuildCarousel();
    }

    protected void onClick(CarouselAvatarView view)
    {
        final String id = view.getFamilyMemberId();
        // The member is looked up from the manager by the view's id; an id it no longer knows
        // makes the tap do nothing.
        FamilyMember member = getCirclesManager().getFamilyMember(id);

        if (member != null)
        {
            final String circleId = getCirclesManager().getActiveCircleId();
            // Invited members have no profile to show, so they get the invite dialogs; everyone
            // else is selected on the map and the mini profile opens.
            if (member.getState() != FamilyMember.State.INVITED)
            {
                Analytics.trackEvent("mini-profile-gallery");
                MainMapManager.selectMember(mActivity, member.getId());
                MiniProfileDisplay.show(mActivity, getFragmentManager());
            }
            else
            {
                FamilyInviteDialogs.show(mActivity.getSupportFragmentManager(), circleId, member.getId());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent; the scroll view itself is the fragment's root view.
        mScrollView = (HorizontalScrollView) inflater.inflate(R.layout.fragment_map_top_carousel, null);
        mCarousel = (LinearLayout) mScrollView.findViewById(R.id.ll_carousel);
        mAddMemberView = mScrollView.findViewById(R.id.btn_add_member);
        mAddMemberView.setOnClickListener(mAddMemberClickListener);

        CobrandingResources cobranding = PartnerHelper.getInstance(getActivity()).getCobrandingResources();
        View liveAdvisorView = mScrollView.findViewById(R.id.btn_live_advisor);
        // When cobranding exists its flag alone decides; without cobranding the app-wide
        // availability check decides. If neither passes, the button keeps its layout visibility
        // and gets no listener.
        if ((cobranding != null && cobranding.liveAdvisorEnabled) ||
            ((cobranding == null) && (AppUtils.isLiveAdvisorAvailable())))
        {
            liveAdvisorView.setVisibility(View.VISIBLE);
            liveAdvisorView.setOnClickListener(mAdvisorClickListener);
        }

        View adtHomeView = mScrollView.findViewById(R.id.btn_adt_home);
        // The home button is wired and shown only when the home feature is enabled.
        if (AdtHomeManager.getInstance(mActivity).isEnabled())
        {
            adtHomeView.setOnClickListener(mAdtHomeClickListener);
            adtHomeView.setVisibility(View.VISIBLE);
        }

        return mScrollView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Each resume rebuilds the strip from the manager's current active circle.
        rebuildCarousel();
    }

    /**
     * Walks members with i and existing children with j in step. Child j is reused for member i,
     * new views are appended once the children run out, and surplus children are removed. Example:
     * 3 members and 5 children reuse children 0 to 2, then remove child 3 twice, leaving 3.
     */
    protected void rebuildCarousel()
    {
        mMembers = getMembers();
        int newSize = mMembers == null ? 0 : mMembers.size();
        int oldSize = mCarousel.getChildCount();
        int i = 0;
        int j = 0;
        do
        {
            if ((i >= newSize) && (j >= oldSize))
            {
                break;
            }
            else if (i >= newSize)
            {
                // Removing child j shifts the next child into slot j, so j and oldSize drop by
                // one. The increments below then return j to the same slot while i keeps moving
                // past newSize.
                mCarousel.removeViewAt(j);
                --j;
                --oldSize;
            }
            else
            {
                final FamilyMember member = mMembers.get(i);
                CarouselAvatarView view = null;
                if (j >= oldSize)
                {
                    view = buildImageViewForMember(member);
                }
                else
                {
                    view = (CarouselAvatarView) mCarousel.getChildAt(j);
                }

                view.setFamilyMember(member);
                // Reused views get their member and listener reset too, because the member at this
                // position may have changed.
                view.setOnClickListener(mFamilyClickListener);

                // Selection is re-derived from MainMapManager's selected id, so it survives
                // rebuilds.
                final boolean selected = TextUtils.equals(member.id,
                        MainMapManager.getSelectedMemberId());
                view.setSelected(selected);

                // Only newly built views are added; reused ones are already in the layout.
                if (j >= oldSize)
                {
                    mCarousel.addView(view);
                }
            }

            ++i;
            ++j;
        } while (true);

        // Coach marks are only attempted when there is at least one member avatar.
        if (newSize > 0)
        {
            initCoachMarkOverlay();
        }
    }

    private void initCoachMarkOverlay()
    {
        // check the Swrve configuration to see if Coachmarks are enabled.
        if (!SwrveConfig.isEnabled(SwrveFeature.MapCoachMarksEnable))
            return;

        // check if the container that holds the Coachmark overlay exists.
        final CoachMarkOverlayFlipper flipper = (CoachMarkOverlayFlipper) mActivity.findViewById(R.id.coach_mark_overlay);
        // Without the overlay container in the activity, no coach marks are shown.
        if (flipper == null)
        {
            return;
        }

        // Runs later on the UI thread, so the check below sees the carousel after the current
        // rebuild has finished.
        flipper.post(new Runnable()
        {
            @Override
            public void run()
            {
                int childCount = mCarousel.getChildCount();
                // Builds the overlay only if it has not been built yet, no other overlay is
                // showing and the strip has avatars.
                if (!mCoachMarkInitialized && !flipper.isShowingOverlay() && childCount > 0)
                {
                    mCoachMarkInitialized = true;
                    mCoachMarkOverlay = new CoachMarkOverlay(mActivity);
                    mCoachMarkOverlay.setOnShowListener(new CoachMarkShowListener()
                    {
                        @Override
                        public void onShow(CoachMarkOverlay coachMark)
                        {
                            Analytics.trackEvent("coachmark-1");
                        }
                    });


                    int i = 0;
                    for (; i < childCount; i++)
                    {
                        final View view = mCarousel.getChildAt(i);
                        // The second avatar (index 1) carries the select-friend text; every other
                        // avatar is an unlabelled target.
                        if (i != 1)
                        {
                            mCoachMarkOverlay.addTarget(view);
                        }
                        else
                        {
                            mCoachMarkOverlay.addTarget(view, R.string.coachmark_map_selectfriend);
                        }
                    }

                    // With exactly one avatar there is no index 1, so the text goes on the
                    // add-member button instead. With 3 avatars, avatar 1 is labelled and the
                    // button is not.
                    if (childCount != 1)
                    {
                        mCoachMarkOverlay.addTarget(mAddMemberView);
                    }
                    else
                    {
                        mCoachMarkOverlay.addTarget(mAddMemberView, R.string.coachmark_map_selectfriend);
                    }

                    // The overlay is inserted at position 0 of the flipper.
                    flipper.addOverlay(mCoachMarkOverlay, 0);
                }
            }
        });
    }

    protected void clearSelection()
    {
        final int count = mCarousel.getChildCount();
        for (int i = 0; i < count; i++)
        {
            final View view = mCarousel.getChildAt(i);
            // The instanceof check skips any child that is not an avatar view.
            if (view instanceof CarouselAvatarView)
            {
                view.setSelected(false);
            }
        }
    }

    // track if I have calculated all the sizes
    boolean mCalculated = false;
    // track if I am not going to scroll on selection
    boolean mDontScroll = false;
    // this var is used locally to center selected image
    int mScrollCenter = 0;
    // distance between the left edges of two neighbouring children.
    int mChildSize = 0;
    // half of mChildSize
    int mHalfChild = 0;
    // the number of children.
    int mNumberChildren = 0;
    /**
     * Layout measurements are taken on the first call and then cached until
     * invalidateCircle() resets mCalculated or the number of children changes.
     */
    protected void selectMember(String memberId)
    {
        // Measurements are redone on the first call, after invalidateCircle, or when the child
        // count no longer matches the cached count.
        if(!mCalculated || mNumberChildren != mCarousel.getChildCount())
        {
            mCalculated = true;
            mNumberChildren = mCarousel.getChildCount();
            // do not scroll if there is only me, and one other person in my circle.
            if (mNumberChildren <= 2)
            {
                // With two or fewer avatars the strip never scrolls on selection.
                mDontScroll = true;
            }
            else
            {
                int leftChild1 = mCarousel.getChildAt(0).getLeft();
                int leftChild2 = mCarousel.getChildAt(1).getLeft();
                mChildSize = leftChild2 - leftChild1; // works if the first two children are visible.
                // we can get the whole width of all the children
                int totalCarouselWidth = mChildSize * mNumberChildren;
                // see if they all fit on the screen together
                int screenWidth = mScrollView.getWidth();
                // No scrolling when every child fits the visible width, e.g. spacing 60 × 5
                // children = 300 against a 360 px width.
                mDontScroll = (totalCarouselWidth > screenWidth) ? false : true;

                // Half the visible width is the x position that a selected avatar's centre is
                // scrolled to.
                mScrollCenter = screenWidth / 2;
                mHalfChild = mChildSize / 2;
            }
        }

        // try to select the member.
        boolean selectedDone = false;
        // mNumberChildren equals the current child count here, because any mismatch was
        // re-measured above.
        for (int i = 0; i < mNumberChildren; i++)
        {
            final View view = mCarousel.getChildAt(i);
            if (view instanceof CarouselAvatarView)
            {
                CarouselAvatarView avatarView = (CarouselAvatarView) view;
                final boolean match = TextUtils.equals(avatarView.getFamilyMemberId(), memberId);
                if (!match)
                {
                    avatarView.setSelected(false);
                }
                else
                {
                    if(!mDontScroll)
                    {
                        int leftPos = avatarView.getLeft();
                        // Avatars whose left edge lies within the first half-screen are reached by
                        // scrolling fully left.
                        if(leftPos <= mScrollCenter)
                        {
                            // scroll all the way over left
                            mScrollView.smoothScrollTo(0, 0);
                        }
                        else
                        {
                            // attempt to place the selected image in the middle
                            int offset = leftPos + mHalfChild - mScrollCenter;
                            mScrollView.smoothScrollTo(offset, 0);
                        }
                    }
                    avatarView.setSelected(true);
                    selectedDone = true;
                }
            }
        }

        // If no avatar matched the id, every avatar is deselected.
        if (!selectedDone)
        {
            clearSelection();
        }
    }
}
