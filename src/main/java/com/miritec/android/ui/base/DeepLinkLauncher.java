package com.miritec.android.ui.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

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

/**
 * Trampoline activity that forwards a deep link to its matching screen and then always finishes,
 * so it never stays on the back stack.
 */
public class DeepLinkLauncher extends Activity {
    /**
     * Branches are tested in order and the first resource string that ends the action wins. If one
     * resource string is a suffix of another, the longer one must be tested first or it can never
     * match. An action matching no branch does nothing. action must be non-null because endsWith
     * is called on it.
     */
    public static void launchFromAction(Activity activity,String action){

        if(action.endsWith(activity.getString(2131166751))){
            PlaceEditor.start(activity);

        }else if(action.endsWith(activity.getString(2131166749))){
            PlacesLauncher.launch(activity);

        }else if(action.endsWith(activity.getString(2131166775))){
            // A zone alert needs a place, so the map shows the first place of the current circle.
            // With no circle, or a circle with no places, the places list opens instead.
            Place firstPlace = null;
            Circle circle = CircleManager.getInstance(activity).getCircle();
            if (circle != null) {
                Places places = circle.getPlaces();
                if (places != null && places.size() > 0) {
                    firstPlace = places.get(0);
                }
            }
            if (circle == null || firstPlace == null) {
                PlacesLauncher.launch(activity);
            } else {
                MainMapActivity.startWithDialog(activity, ZoneAlertHelper.class);
            }

        }
        else if(action.endsWith(activity.getString(2131166747))){
            AccountIntents.start(activity);
        }
        else if(action.endsWith(activity.getString(2131166755))){
            MemberActions.start(activity);
        }
        else if(action.endsWith(activity.getString(2131166754))){
            OnboardingAddCircleActivity.startFromMainMap(activity);
        }
        else if(action.endsWith(activity.getString(2131166760))){
            MapLauncher.start(activity);
        }
        else if(action.endsWith(activity.getString(2131166753))){
            MessageThreadActivity.start(activity);
        }
        else if(action.endsWith(activity.getString(2131166761))){
            MessagesLauncher.start(activity);
        }
        else if(action.endsWith(activity.getString(2131166763))){
            MainMapActivity.startWithProgressDialog(activity);
        }
        else if(action.endsWith(activity.getString(2131166758))){
            FamilyIntents.start(activity);
        }
        else if(action.endsWith(activity.getString(2131166768))){
            ParentIntents.start(activity);
        }

        else if(action.endsWith(activity.getString(2131166759))){
            CreateReminderActivity.startAsNew(activity);
        }
        else if(action.endsWith(activity.getString(2131166767))){
            ReminderIntroActivity.startIntro(activity);
        }
        else if(action.endsWith(activity.getString(2131166765))){
            ToolsLauncher.start(activity);
        }
        else if(action.endsWith(activity.getString(2131166766))){
            SupportLauncher.start(activity);
        }
        else if(action.endsWith(activity.getString(2131166764))){
            ShareRecommenderActivity.start((Context) activity);
        }
        else if(action.endsWith(activity.getString(2131166756))){
            ContactsActivity.launchViaMap((Context) activity);
        }
        else if(action.endsWith(activity.getString(2131166757))){
            ContactsSelectorActivity.launch(activity);
        }

        else if(action.endsWith(activity.getString(2131166762))){

            // Premium circles get the upsell. No circle, or a non-premium circle, gets the promo.
            Circle circle = CircleManager.getInstance(activity).getCircle();
            if(circle!=null && circle.isPremium()){
                PremiumUpsell.show(activity);
            }else {
                PremiumPromo.show(activity,true);
            }

        }
        else if(action.endsWith(activity.getString(2131166770))){
            ShareToPremiumActivity.start((Context) activity);
        }
        else if(action.endsWith(activity.getString(2131166772))){
            RoutesLauncher.start(activity);
        }
        else if(action.endsWith(activity.getString(2131166771))){
            ProfileLauncher.start(activity);
        }
        else if(action.endsWith(activity.getString(2131166769))){
            GroupLauncher.start(activity);
        }
        else if(action.endsWith(activity.getString(2131166746))){
            SettingsLauncher.start(activity);
        }
        else if(action.endsWith(activity.getString(2131166774))){
            InviteLauncher.start(activity);
        }
        else if(action.endsWith(activity.getString(2131166773))){
            AlertsLauncher.start(activity);
        }
        else if(action.endsWith(activity.getString(2131166774))){
            InviteLauncher.start(activity);
        }
        else if(action.endsWith(activity.getString(2131166750))){
            HelpLauncher.start(activity);
        }
        else if(action.endsWith(activity.getString(2131166748))){
            // The avatar chooser needs the user id, so this link opens nothing when no id is
            // stored.
            String userId = UserManager.getInstance(activity).getUserId();
            if(!TextUtils.isEmpty(userId)) {
                OnboardingAvatarChooserActivity.start(activity, userId);
            }
        }

        else if(action.endsWith(activity.getString(2131166752))){
            // This link likewise needs the active circle id and opens nothing when it is empty.
            String circleId = CircleManager.getInstance(activity).getCircleId();
            if(!TextUtils.isEmpty(circleId)) {
                CircleIntents.launch((Context) activity, circleId);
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
			 if (uri != null) {
				 String host = uri.getHost();
				 if (!TextUtils.isEmpty(host)) {
					 launchFromAction(this,host);
				 }
			 }
		 }

		 // Runs on every path, including a missing intent, data or host, or an action that
		 // launched nothing.
		 finish();
	 }
}
