package com.miritec.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.miritec.android.data.CircleManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.messaging.MessagingDatabase;
import com.miritec.android.models.gson.Features;
import com.miritec.android.services.UserService;
import com.miritec.server.StandInServer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Base of the tests against the stand-in server: Ann (admin of "Family") is signed in. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerCase {
    protected StandInServer server;
    protected Application context;
    /**
     * These hold the ids the server gave Ann and her "Family" circle; signIn sets them again for
     * each test.
     */
    protected String uid;
    protected String cid;

    @Before
    public void signIn() throws Exception {
        // This must run before anything in the test touches these classes; otherwise getInstance
        // would return objects built in an earlier test.
        for (Class<?> c : new Class<?>[] {UserManager.class, CircleManager.class, Features.class}) {
            Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null); // singletons of the previous test hold its Application
        }
        // The messaging database singleton is cleared the same way, but its field is named
        // instance.
        Field db = MessagingDatabase.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        server = StandInServer.start(0);
        context = RuntimeEnvironment.getApplication();
        shadowOf(context).clearStartedServices(); // the Application's own start of Life360Service
        uid = server.addUser("Ann", "Lee", "ann@x.example", "secret");
        cid = server.addCircle("Family", uid);
        // Sign-in comes last, so the account already exists on the server when the request is
        // made.
        UserService.signIn(context, "ann@x.example", "secret");
    }

    /** The member's phone sends the form to the server; the answer's code. */
    protected int send(String member, String method, String path, String form) throws Exception {
        // The body goes out when it is written to the output stream, which needs
        // setDoOutput(true). getResponseCode then waits for the answer and returns codes such as
        // 401 or 404 as numbers rather than throwing.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + server.tokenFor(member));
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        return c.getResponseCode();
    }

    @After
    public void stopServer() {
        // Because this runs in @After, the server is stopped even when a test fails.
        server.stop();
    }
}
