/*
 * One geocoding result; marshallResponse reads only the first result's fields.
 */
package com.miritec.android.models.gson;

import java.util.List;

class Results {
    List<AddressComponents> addressComponents;
    String formattedAddress;
    Geometry geometry;
    List<String> types;

}
