/*
 * Checks two things. The signed-in user and the chosen circle must survive a rebuild of the circle
 * cache from storage and be dropped on sign-out. A wrong password, and any call made after
 * sign-out, must get 401 from the server.
 */
package com.miritec.android.data;

import static org.junit.Assert.*;

import com.miritec.android.ServerCase;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.Circles;
import com.miritec.android.models.gson.User;
import com.miritec.android.services.UserService;
import com.miritec.android.utils.ApiException;

import java.lang.reflect.Field;

import org.junit.Test;

public class CircleManagerTest extends ServerCase {

    @Test
    public void signedInUserAndActiveCircleAreKeptUntilSignOut() throws Exception {
        // A second circle owned by Ann gives the switch a target other than "Family".
        String other = server.addCircle("Work", uid);
        // Each circle fetched from the server goes into the local cache, so the switch below finds
        // "Work" there.
        for (Circle circle : Circles.getAllFromApi(context)) {
            CircleManager.getInstance(context).addCircle(circle);
        }
        CircleManager.getInstance(context).switchToCircle(other);

        Field f = CircleManager.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null); // read back from storage, as a new process would
        CircleManager circles = CircleManager.getInstance(context);
        assertEquals("Work", circles.getActiveCircle().getName());
        assertEquals(uid, circles.getMe().getId());
        assertEquals("Ann", UserManager.getInstance(context).getUser().getFirstName());

        // Sign-out must clear both the authentication and the cached circles; getCircles gives
        // null, not an empty list.
        UserService.logout(context);
        assertFalse(User.isAuthenticated(context));
        assertNull(CircleManager.getInstance(context).getCircles());
    }

    @Test
    public void wrongPasswordAndSignedOutCallsAreRefused() throws Exception {
        try {
            UserService.signIn(context, "ann@x.example", "wrong");
            fail();
        } catch (ApiException e) {
            assertEquals(401, e.getStatusCode());
        }
        // The base class had already signed Ann in, so this logout ends that session, and the
        // circles call after it must be refused as well.
        UserService.logout(context);
        try {
            Circles.getAllFromApi(context);
            fail();
        } catch (ApiException e) {
            assertEquals(401, e.getStatusCode());
        }
    }
}
