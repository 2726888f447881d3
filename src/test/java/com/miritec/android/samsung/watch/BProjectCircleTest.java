/*
 * Checks that a circle survives the trip from server JSON to the watch model and through a Parcel.
 * A Circle is built from JSON, and its fields and one member are copied into BProjectCircle and
 * BProjectFamilyMember. That is written to a Parcel, read back through CREATOR, and the JSON forms
 * before and after are compared.
 */
package com.miritec.android.samsung.watch;

import static org.junit.Assert.*;

import android.os.Parcel;

import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.FamilyMember;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BProjectCircleTest {

    @Test
    public void circleAndMemberTravelThroughAParcel() throws Exception {
        // The latitude is given as a string and the timestamp in seconds; the asserts below expect
        // the last update in milliseconds, 1700000000 times 1000.
        Circle circle = Circle.fromJson(new JSONObject("{\"id\":\"c1\",\"name\":\"Family\",\"type\":\"BASIC\","
                + "\"color\":\"#00ff00\",\"features\":{\"premium\":true},\"members\":[{\"id\":\"u1\",\"firstName\":\"Ann\","
                + "\"lastName\":\"Lee\",\"communications\":[{\"channel\":\"Voice\",\"value\":\"+14155550100\"}],"
                + "\"location\":{\"latitude\":\"37.5\",\"longitude\":-122.25,\"accuracy\":10,\"timestamp\":1700000000,"
                + "\"address1\":\"1 Main St\",\"address2\":\"Springfield\"}}]}"));
        FamilyMember member = circle.getFamilyMember("u1");
        BProjectFamilyMember watchMember = new BProjectFamilyMember(member.getLocation(), member.getLastLocationUpdate(),
                member.getFullName(), member.getAddress1(), member.getAddress2(), member.getId(), true,
                member.isAddressSpecified(), member.getE164PhoneNumberString());
        BProjectCircle watchCircle = new BProjectCircle();
        watchCircle.setCircleId(circle.getId());
        watchCircle.setCircleName(circle.getName());
        watchCircle.setType(circle.getType());
        watchCircle.setPremium(circle.isPremium());
        watchCircle.setMemberCount(circle.getMemberCount());
        watchCircle.addMember(watchMember);

        Parcel parcel = Parcel.obtain();
        watchCircle.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is reset to 0 before reading back.
        parcel.setDataPosition(0);
        BProjectCircle back = BProjectCircle.CREATOR.createFromParcel(parcel);
        // Equal toJson output before and after shows the round trip kept what toJson writes.
        assertEquals(BProjectCircle.toJson(watchCircle), BProjectCircle.toJson(back));
        assertEquals(1700000000000L, member.getLastLocationUpdate());
        assertEquals("+14155550100", member.getE164PhoneNumberString());
        // The first address line appears in the JSON under the key address_1.
        assertTrue(BProjectCircle.toJson(back).toString().contains("\"address_1\":\"1 Main St\""));
    }
}
