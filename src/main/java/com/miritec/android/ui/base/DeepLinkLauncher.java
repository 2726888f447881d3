/*
 * Routes deep links to app screens. onCreate takes the host of the incoming URI as the action
 * name, passes it to launchFromAction, then finishes, so the activity itself never shows.
 * launchFromAction compares the end of the action with a series of string resources in a fixed
 * order and starts the screen of the first match; once one branch matches, no later branch is
 * tested. Some branches read the current circle or user from CircleManager or UserManager, either
 * to choose a screen or to supply an id, and they skip or redirect when that state is missing. An
 * action that matches no resource starts nothing.
 */
package com.miritec.android.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.miritec.android.R;
import com.miritec.android.data.CircleManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.Place;
import com.miritec.android.models.gson.Places;
import com.miritec.android.reminders.CreateReminderActivity;
import com.miritec.android.reminders.ReminderIntroActivity;
import com.miritec.android.reminders.ParentIntents;
import com.miritec.android.ui.MainMapActivity;
import com.miritec.android.ui.navigation.SettingsLauncher;
import com.miritec.android.ui.navigation.GroupLauncher;
import com.miritec.android.ui.navigation.ProfileLauncher;
import com.miritec.android.ui.navigation.RoutesLauncher;
import com.miritec.android.ui.navigation.AlertsLauncher;
import com.miritec.android.ui.navigation.InviteLauncher;
import com.miritec.android.ui.navigation.HelpLauncher;
import com.miritec.android.ui.emergencycontacts.ContactsActivity;
import com.miritec.android.ui.emergencycontacts.ContactsSelectorActivity;
import com.miritec.android.ui.family.ShareRecommenderActivity;
import com.miritec.android.ui.family.ShareToPremiumActivity;
import com.miritec.android.ui.family.FamilyIntents;
import com.miritec.android.ui.support.SupportLauncher;
import com.miritec.android.ui.support.ToolsLauncher;
import com.miritec.android.ui.map.MapLauncher;
import com.miritec.android.ui.messages.MessageThreadActivity;
import com.miritec.android.ui.messages.MessagesLauncher;
import com.miritec.android.ui.onboarding.OnboardingAddCircleActivity;
import com.miritec.android.ui.onboarding.OnboardingAvatarChooserActivity;
import com.miritec.android.ui.places.PlacesLauncher;
import com.miritec.android.ui.places.PlaceEditor;
import com.miritec.android.ui.premium.PremiumUpsell;
import com.miritec.android.ui.premium.PremiumPromo;
import com.miritec.android.utils.CircleIntents;
import com.miritec.android.ui.zonealerts.ZoneAlertHelper;
import com.miritec.android.ui.members.MemberActions;
import com.miritec.android.ui.account.AccountIntents;

public class DeepLinkLauncher extends Activity {
    /**
     * Matching is by suffix, not equality, so an action with extra leading text still reaches the
     * screen whose resource string it ends with. Because of this, when one resource string ends
     * with another, whichever branch is tested first takes the action, so branch order decides the
     * result. The action must be non-null, since endsWith is called on it before any other check,
     * and every resource string is looked up through activity on each call.
     */
    public static void launchFromAction(Activity activity,String action){

        if(action.endsWith(activity.getString(R.string.deeplink_add_place))){
            PlaceEditor.start(activity);

        }else if(action.endsWith(activity.getString(R.string.deeplink_places))){
            PlacesLauncher.launch(activity);

        }else if(action.endsWith(activity.getString(R.string.deeplink_zone_alert))){
            // A zone alert needs a place, so the map shows the first place of the current circle.
            // With no circle, or a circle with no places, the places list opens instead.
            Place firstPlace = null;
            Circle circle = CircleManager.getInstance(activity).getCircle();
            if (circle != null) {
                Places places = circle.getPlaces();
                // A null list and an empty list both leave firstPlace null. Only the first entry
                // is read, so a circle with three places still counts as having a place to show.
                if (places != null && places.size() > 0) {
                    firstPlace = places.get(0);
                }
            }
            if (circle == null || firstPlace == null) {
                PlacesLauncher.launch(activity);
            } else {
                // The map opens with the zone alert dialog class rather than with the place
                // itself; the first place found above only decides between this and the places
                // list.
                MainMapActivity.startWithDialog(activity, ZoneAlertHelper.class);
            }

        }
        else if(action.endsWith(activity.getString(R.string.deeplink_account))){
            AccountIntents.start(activity);
        }
        else if(action.endsWith(activity.getString(R.string.deeplink_member_actions))){
            MemberActions.start(activity);
        }
        else if(action.endsWith(activity.getString(R.string.deeplink_add_circle))){
            OnboardingAddCircleActivity.startFromMainMap(activity);
        }
        else if(action.endsWith(activity.getString(R.string.deeplink_map))){
            MapLauncher.start(activity);
        }
        else if(action.endsWith(activity.getString(R.string.deeplink_message_thread))){
            MessageThreadActivity.start(activity);
        }
        else if(action.endsWith(activity.getString(R.string.deeplink_messages))){
            MessagesLauncher.start(activity);
        }
        else if(action.endsWith(activity.getString(R.string.deeplink_main_map))){
            MainMapActivity.startWithProgressDialog(activity);
        }
        else if(action.endsWith(activity.getString(R.string.deeplink_family))){
            FamilyIntents.start(activity);
        }
        else if(action.endsWith(activity.getString(R.string.deeplink_parent))){
            ParentIntents.start(activity);
        }

        else if(action.endsWith(activity.getString(R.string.deeplink_add_reminder))){
            CreateReminderActivity.startAsNew(activity);
        }
        else if(action.endsWith(activity.getString(R.string.deeplink_reminder_intro))){
            ReminderIntroActivity.startIntro(activity);
        }
        else if(action.endsWith(activity.getString(R.string.deeplink_tools))){
            ToolsLauncher.start(activity);
        }
        else if(action.endsWith(activity.getString(R.string.deeplink_support))){
            SupportLauncher.start(activity);
        }
        else if(action.endsWith(activity.getString(R.string.deeplink_share_recommender))){
            ShareRecommenderActivity.start(activity);
        }
        else if(action.endsWith(activity.getString(R.string.deeplink_emergency_contacts))){
            ContactsActivity.launchViaMap(activity);
        }
        else if(action.endsWith(activity.getString(R.string.deeplink_add_emergency_contacts))){
            ContactsSelectorActivity.launch(activity);
        }

        else if(action.endsWith(activity.getString(R.string.deeplink_premium))){

            // Membership is read from the current circle. A premium circle gets the upsell screen,
            // and a missing or non-premium circle gets the promo, so a user with no circle
            // selected always lands on the promo.
            Circle circle = CircleManager.getInstance(activity).getCircle();
            if(circle!=null && circle.isPremium()){
                PremiumUpsell.show(activity);
            }else {
                PremiumPromo.show(activity,true);
            }

        }
        else if(action.endsWith(activity.getString(R.string.deeplink_share_to_premium))){
            ShareToPremiumActivity.start(activity);
        }
        else if(action.endsWith(activity.getString(R.string.deeplink_routes))){
            RoutesLauncher.start(activity);
        }
        else if(action.endsWith(activity.getString(R.string.deeplink_profile))){
            ProfileLauncher.start(activity);
        }
        else if(action.endsWith(activity.getString(R.string.deeplink_group))){
            GroupLauncher.start(activity);
        }
        else if(action.endsWith(activity.getString(R.string.deeplink_settings))){
            SettingsLauncher.start(activity);
        }
        else if(action.endsWith(activity.getString(R.string.deeplink_invite))){
            InviteLauncher.start(activity);
        }
        else if(action.endsWith(activity.getString(R.string.deeplink_alerts))){
            AlertsLauncher.start(activity);
        }
        else if(action.endsWith(activity.getString(R.string.deeplink_invite))){
            InviteLauncher.start(activity);
        }
        else if(action.endsWith(activity.getString(R.string.deeplink_help))){
            HelpLauncher.start(activity);
        }
        else if(action.endsWith(activity.getString(R.string.deeplink_avatar))){
            // The avatar chooser needs the signed-in user's id. When UserManager returns null or
            // an empty id, this link starts nothing.
            String userId = UserManager.getInstance(activity).getUserId();
            if(!TextUtils.isEmpty(userId)) {
                OnboardingAvatarChooserActivity.start(activity, userId);
            }
        }

        else if(action.endsWith(activity.getString(R.string.deeplink_circle))){
            // This uses the same guard as the avatar link: with no current circle id, the link is
            // ignored rather than opening a screen for an empty id.
            String circleId = CircleManager.getInstance(activity).getCircleId();
            if(!TextUtils.isEmpty(circleId)) {
                CircleIntents.launch(activity, circleId);
            }
        }
    }

	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);

		 Intent intent = getIntent();
		 if (intent != null) {

			 // the deep link action is carried in the URI host
			 Uri uri = intent.getData();
			 // Only the host is used for dispatch. An intent with no data, a URI with no host, or
			 // an empty host skips dispatch entirely.
			 if (uri != null) {
				 String host = uri.getHost();
				 if (!TextUtils.isEmpty(host)) {
					 launchFromAction(this,host);
				 }
			 }
		 }

		 // finish runs on every path, whether or not a branch matched, so this activity only hands
		 // control to the screen it started and never stays on the back stack.
		 finish();
	 }
}
