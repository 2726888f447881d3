/*
 * Immutable record of one contact entry: its channel kind (email or voice), the contact string, a
 * type string, and whether it is an emergency contact.
 */
package com.miritec.android.models;

public class Communication {
    public static enum ComType {
        EMAIL,
        VOICE
    }

    public final ComType mComType;
    public final String mContact;
    public final String mType;
    public final boolean mIsEmergencyContact;

    public Communication(ComType comType, String contact, String type, boolean isEmergencyContact) {
        this.mComType = comType;
        this.mContact = contact;
        this.mType = type;
        this.mIsEmergencyContact = isEmergencyContact;
    }

}
