/*
 * Shows an animated alert image over a dim layer for a circle and member passed in as parcelable
 * extras. onStart sets the animation as the image background, starts it once the view can run it,
 * routes taps on the dim layer to AlertClickListener and schedules AlertTimeoutRunnable after 5
 * seconds; onStop stops the animation.
 */
package com.miritec.android.ui;

import com.miritec.android.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.IntentTagger;

public class RequestUserAlert extends Activity {
    Circle circle;
    FamilyMember familyMember;

    /**
     * The extra keys here must match the ones read in onCreate.
     */
    public static Intent createIntent(Context context, Circle circle, FamilyMember familyMember) {
        Intent intent = new Intent(context, RequestUserAlert.class);
        intent.putExtra("com.miritec.ui.CIRCLE", circle);
        intent.putExtra("com.miritec.ui.FAMILY_MEMBER", familyMember);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        circle = getIntent().getParcelableExtra("com.miritec.ui.CIRCLE");
        familyMember = getIntent().getParcelableExtra("com.miritec.ui.FAMILY_MEMBER");

        setContentView(R.layout.request_alert_image);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentTagger.onActivityStart();
        final ImageView imageView = (ImageView) findViewById(R.id.alert_image);
        // Setting the background resource is what makes getBackground return an AnimationDrawable
        // for the cast below.
        imageView.setBackgroundResource(R.drawable.alert_request);
        // Starting is posted because an AnimationDrawable started before its view is attached to a
        // window does not animate.
        imageView.post(new StartAnimationRunnable(this, (AnimationDrawable) imageView.getBackground()));
        this.findViewById(R.id.alert_dim).setOnClickListener(new AlertClickListener(this));
        // 5000 ms after each start the timeout runnable runs.
        imageView.postDelayed(new AlertTimeoutRunnable(this), 5000L);

        Analytics.logEvent("avatar-bar-request");
    }

    @Override
    protected void onStop() {
        super.onStop();
        IntentTagger.onActivityStop();
        ImageView imageView = (ImageView) findViewById(R.id.alert_image);
        Drawable background = imageView.getBackground();
        // Only an AnimationDrawable background is stopped; any other background is left as is.
        if (background instanceof AnimationDrawable) {
            ((AnimationDrawable)background).stop();
        }
    }
}
