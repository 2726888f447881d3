package com.miritec.android.ui.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.miritec.android.R;
import com.miritec.android.ServerCase;
import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.network.api.client.ApiClient;
import com.miritec.android.ui.MainMapActivity;
import com.miritec.android.ui.onboarding.OnboardingAddFamilyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MapBannerTest extends ServerCase {

    @Test
    public void aLonelyAdminSeesTheBannerThatOpensAddingFamily() throws Exception {
        CircleManager.getInstance(context).addCircle(Circle.fromJson(ApiClient.get(context, "https://api.example/v3/circles/" + cid).json));
        MainMapManager.clearSelection(context);
        ActivityController<MainMapActivity> c = Robolectric.buildActivity(MainMapActivity.class, MainMapActivity.createIntent(context)).setup();
        final MainMapActivity a = c.get();
        MapCase.waitFor(() -> a.findViewById(R.id.textTitle) != null
                && ((TextView) a.findViewById(R.id.textTitle)).getText().length() > 0);
        assertEquals(context.getString(R.string.swrve_lonely_banner_title), ((TextView) a.findViewById(R.id.textTitle)).getText().toString());

        ((View) a.findViewById(R.id.imageBannerIcon).getParent()).performClick();
        assertEquals(OnboardingAddFamilyActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        MapCase.waitFor(() -> a.findViewById(R.id.textTitle) == null);
        c.pause().stop().destroy();
    }
}
