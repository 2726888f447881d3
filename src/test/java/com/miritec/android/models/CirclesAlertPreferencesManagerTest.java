/*
 * Checks the circle alert preferences. All three channels start on, and turning SMS off through
 * the API stores 0 on the server. While the server cannot be reached, a fetch gives the defaults;
 * once it can be reached again, the saved value comes back.
 */
package com.miritec.android.models;

import static org.junit.Assert.*;

import com.miritec.android.ServerCase;
import com.miritec.server.StandInServer;

import org.junit.Test;

public class CirclesAlertPreferencesManagerTest extends ServerCase {

    @Test
    public void alertPreferencesAreReadAndSaved() throws Exception {
        CirclesAlertPreferencesManager prefs = CirclesAlertPreferencesManager.get(context, cid);
        assertTrue(prefs.sendEmail && prefs.sendSMS && prefs.sendPush);

        CirclesAlertPreferencesManager saved = CirclesAlertPreferencesManager.saveToApi(context, cid,
                CirclesAlertPreferencesManager.SMS_PARAM, false);
        assertFalse(saved.sendSMS);
        assertTrue(saved.sendEmail);
        assertEquals(0, server.preferences(cid, uid).get("sms").getAsInt());
        // The API address is read from this property, so its value is saved here and restored
        // after the failed fetch.
        String api = System.getProperty(StandInServer.PROPERTY);
        System.setProperty(StandInServer.PROPERTY, "http://127.0.0.1:1"); // the next fetch can't reach the server
        assertTrue(CirclesAlertPreferencesManager.get(context, cid).sendSMS); // the defaults meanwhile
        System.setProperty(StandInServer.PROPERTY, api);
        assertFalse(CirclesAlertPreferencesManager.get(context, cid).sendSMS); // fetched again
    }
}
