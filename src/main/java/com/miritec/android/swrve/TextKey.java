package com.miritec.android.swrve;

import com.miritec.android.R;

/**
 * Texts that Swrve campaigns can change, with the app's own text as default.
 */
public enum TextKey {
    EmergencyContactsEmptyText1(R.string.emergency_contacts_empty_text1),
    EmergencyContactsEmptyText2(R.string.emergency_contacts_empty_text2),
    EmergencyContactsAddText(R.string.emergency_contacts_add);

    final int defaultText;

    TextKey(int defaultText) {
        this.defaultText = defaultText;
    }
}
