/*
 * Shows a tappable map banner of one of two kinds, chosen by setupIfNeeded and filled by
 * updateView from strings supplied by SwrveConfig. setupIfNeeded may run before the view exists,
 * so it only records the kind in mBannerResourceId, and onCreateView applies it later. Tapping the
 * banner calls accept, which acts on the recorded kind and then removes this fragment. The lonely
 * banner starts a contact search into mContactsHolder and opens the add-family onboarding with it;
 * the talk-to-family banner resends pending invites. mLonelyTapped and mInvitesResent stop this
 * instance from choosing a banner again once it has been acted on.
 */
package com.miritec.android.ui.map;

import com.miritec.android.R;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miritec.android.data.CircleManager;
import com.miritec.android.models.Invite;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.swrve.SwrveConfig;
import com.miritec.android.swrve.SwrveFeature;
import com.miritec.android.swrve.SwrveString;
import com.miritec.android.ui.ResultHolder;
import com.miritec.android.ui.account.ContactSearchTask;
import com.miritec.android.ui.base.BaseFragment;
import com.miritec.android.ui.onboarding.OnboardingAddFamilyActivity;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.DisplayUtils;

public class MapBannerFragment extends BaseFragment {

    /**
     * Null means no banner; otherwise one of the two id strings compared in accept and updateView.
     */
    private String mBannerResourceId = null;
    /**
     * Created once per fragment in updateView, filled by ContactSearchTask, and passed to the
     * onboarding activity in accept.
     */
    private ResultHolder mContactsHolder = null;
    private boolean mInvitesResent = false;
    private boolean mLonelyTapped = false;

    @Override
    protected String[] getActionListenerList() {
        return new String[]{};
    }

    @Override
    protected void invalidateData(Intent intent) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map_banner, null);

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                accept();
            }
        });
        // Applies whatever banner setupIfNeeded already chose; with a null id the layout's own
        // text stays.
        updateView(view);
        return view;
    }

    /**
     * For any other id, including null, the tap only removes the fragment.
     */
    final void accept() {
        if ("BannerLonelyID".equals(mBannerResourceId)) {
            OnboardingAddFamilyActivity.start(this, 0, mCirclesManager.getCircleId(),
                                              false, true, mContactsHolder, false);
            mLonelyTapped = true;
            Analytics.logEvent("banner-toinvite-click");
        } else if ("BannerTalkToFamilyID".equals(mBannerResourceId)) {
            Invite.asyncResendActivePending(mActivity);
            mInvitesResent = true;
            Analytics.logEvent("banner-talktofamily-close");
        }
        // remove the fragment
        getFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in,
                                                                    R.anim.fade_out).remove(this)
                .commit();

    }

    private void updateView(View view) {
        if (view != null) {

            ImageView icon = (ImageView) view.findViewById(R.id.imageBannerIcon);
            TextView title = (TextView) view.findViewById(R.id.textTitle);
            TextView text = (TextView) view.findViewById(R.id.textMapBannerText);
            String titleText = "";
            String bodyText = "";
            if ("BannerLonelyID".equals(mBannerResourceId)) {
                titleText = SwrveConfig.getString(getActivity(), SwrveString.LonelyBannerTitle);
                bodyText = SwrveConfig.getString(getActivity(), SwrveString.LonelyBannerMessage);
                // If either configured string is null, the view is left unchanged and no event is
                // logged.
                if (titleText != null && bodyText != null) {
                    icon.setImageResource(R.drawable.ic_lonely_banner);
                    title.setText(titleText);
                    text.setText(bodyText);
                    Analytics.logEvent("banner-toinvite");
                    // The contact search starts at most once per fragment, and only when mActivity
                    // is set.
                    if (mActivity != null && mContactsHolder == null) {
                        mContactsHolder = new ResultHolder();
                        FamilyMember me = CircleManager.getInstance(getActivity()).getMe();
                        new ContactSearchTask(mActivity, me.getFirstName(), me.getLastName(),
                                              me.getEmail(), mContactsHolder)
                                .execute();
                    }
                }
            } else if ("BannerTalkToFamilyID".equals(mBannerResourceId)) {
                titleText = SwrveConfig.getString(getActivity(), SwrveString.TalkToFamilyTitle);
                bodyText = SwrveConfig.getString(getActivity(), SwrveString.TalkToFamilyMessage);
                if (titleText != null && bodyText != null) {
                    icon.setImageResource(R.drawable.banner_talk_to_family_icon);
                    title.setText(titleText);
                    text.setText(bodyText);
                    Analytics.logEvent("banner-talktofamily");
                }
            }
        }
    }

    /**
     * Returns true when a banner was chosen. The lonely banner takes priority over the
     * talk-to-family banner. The context is the host's: this may not be attached yet.
     */
    public boolean setupIfNeeded(Context context) {
        boolean ret = false;
        // The lonely banner needs the feature enabled, no earlier tap, and a circle of exactly one
        // member where the current user is an admin; a circle of two never qualifies.
        if (!mLonelyTapped && SwrveConfig.isEnabled(SwrveFeature.LonelyBannerEnabled)) {
            CircleManager circleManager = CircleManager.getInstance(context);
            Circle circle = circleManager.getCircle();
            FamilyMember me = circleManager.getMe();
            if (circle != null && circle.getMemberCount() == 1 && me != null && me.isAdmin()) {
                // user is lonely, show the lonely banner
                mBannerResourceId = "BannerLonelyID";
                // Before onCreateView getView returns null and updateView does nothing, leaving
                // onCreateView to apply the choice.
                updateView(getView());
                ret = true;
            }
        }
        // Talk-to-family is considered only when the lonely banner was not chosen and neither
        // banner has been acted on, and it needs at least one matching contact for the circle.
        if (!ret && !mLonelyTapped
                && !mInvitesResent && SwrveConfig.isEnabled(SwrveFeature.TalkToFamilyEnabled)) {
            String circleId = CircleManager.getInstance(context).getCircleId();

            if (!DisplayUtils.getMatchingContacts(context, circleId).isEmpty()) {
                // there are contacts, show the talk to family banner
                mBannerResourceId = "BannerTalkToFamilyID";
                updateView(getView());
                ret = true;
            }
        }
        // Drops an earlier choice so a later onCreateView does not draw a banner that no longer
        // applies.
        if (!ret) {
            mBannerResourceId = null;
        }
        return ret;
    }

}
