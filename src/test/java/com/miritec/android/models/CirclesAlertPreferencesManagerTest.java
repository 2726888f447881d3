package com.miritec.android.models;

import static org.junit.Assert.*;

import com.miritec.android.ServerCase;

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
        assertFalse(CirclesAlertPreferencesManager.get(context, cid).sendSMS);
    }
}
