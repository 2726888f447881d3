/*
 * Checks that fromString maps each type's JsonName wire code back to that type. It also checks
 * that null gives TYPE_UNKNOWN and that getFromName looks a type up by its constant name.
 */
package com.miritec.android.models;

import static org.junit.Assert.*;

import com.miritec.json.annotations.JsonName;

import org.junit.Test;

public class PushNotificationTypeTest {

    @Test
    public void everyWireCodeGivesItsType() throws Exception {
        for (PushNotificationType type : PushNotificationType.values()) {
            JsonName code = PushNotificationType.class.getField(type.name()).getAnnotation(JsonName.class);
            // Constants without the annotation have no wire code, so they are skipped.
            if (code != null) {
                assertEquals(code.value(), type, PushNotificationType.fromString(code.value()));
            }
        }
        assertEquals(PushNotificationType.TYPE_UNKNOWN, PushNotificationType.fromString(null));
        assertEquals(PushNotificationType.TYPE_PANIC, PushNotificationType.getFromName("TYPE_PANIC"));
    }
}
