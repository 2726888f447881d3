/*
 * One address component: its type tags plus long and short names.
 */
package com.miritec.android.models.gson;

import java.util.List;

class AddressComponents {
    List<String> types;
    String longName;
    String shortName;
}
