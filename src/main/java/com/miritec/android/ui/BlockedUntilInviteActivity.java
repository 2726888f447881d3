/*
 * Shows a full-screen blocking screen whose header, body and button text come from SwrveConfig
 * lookups keyed by the device language, and which the back key cannot dismiss. On creation it logs
 * an analytics event, hides the action bar and, when a current user exists, starts a
 * ContactSearchTask with that user's first name, last name and email, handing it a ResultHolder.
 * When a started activity returns RESULT_OK, onActivityResult opens MainMapActivity and finishes
 * this screen with a fade transition.
 */
package com.miritec.android.ui;

import com.miritec.android.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.Button;
import android.widget.TextView;

import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.swrve.SwrveConfig;
import com.miritec.android.swrve.SwrveString;
import com.miritec.android.ui.account.ContactSearchTask;
import com.miritec.android.ui.base.NewBaseFragmentActivity;
import com.miritec.android.utils.Analytics;

import java.util.Locale;

public class BlockedUntilInviteActivity extends NewBaseFragmentActivity {

   ResultHolder resultHolder;

   /**
    * SINGLE_TOP means a second start while this screen is already on top reuses it instead of
    * stacking another copy, which matters because MainMapActivity can call this on every broadcast
    * it receives.
    */
   public static void start(Activity currentActivity) {
      Intent intent = new Intent(currentActivity, BlockedUntilInviteActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      currentActivity.startActivity(intent);
      currentActivity.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
   }

   @Override
   public int getLayout() {
      return R.layout.blocked_until_invite_activity;
   }

   /**
    * Any request code counts; only the result code decides. Cancelled or failed results leave the
    * user on this screen.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if (resultCode == RESULT_OK) {
         MainMapActivity.start(BlockedUntilInviteActivity.this);
         BlockedUntilInviteActivity.this.finish();
         BlockedUntilInviteActivity.this.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
      }
   }
   
   /**
    * With the override empty, the screen can be left only through code such as the RESULT_OK path
    * below.
    */
   @Override
   public void onBackPressed() {
      // prevent user from backing out of activity
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      Analytics.logEvent("blocked-until-invite");

      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
         actionBar.hide();
      }

      // Without a current user no contact search runs and resultHolder stays null.
      FamilyMember me = CircleManager.getInstance(this).getCurrentUser();
      if (me != null) {
         resultHolder = new ResultHolder();
         new ContactSearchTask(BlockedUntilInviteActivity.this, me.getFirstName(), me.getLastName(), me.getEmail(), resultHolder).execute();
      }
      // Only the language code is passed, so all regions of one language get the same strings.
      String lang = Locale.getDefault().getLanguage();

      // header
      TextView header = (TextView)findViewById(R.id.header);
      header.setText(SwrveConfig.getString(this, lang, SwrveString.BlockedUntilInviteHeader));
      
      // subheader
      TextView subheader = (TextView)findViewById(R.id.subheader);
      subheader.setText(SwrveConfig.getString(this, lang, SwrveString.BlockedUntilInviteBody));

      // button
      Button button = (Button)findViewById(R.id.button);
      button.setText(SwrveConfig.getString(this, lang, SwrveString.BlockedUntilInviteButton));
      button.setOnClickListener(new BlockedUntilInviteClickListener(BlockedUntilInviteActivity.this));


   }

}
