package com.miritec.android.models.gson;

import static org.junit.Assert.*;

import com.miritec.android.ServerCase;
import com.miritec.android.network.api.client.ApiClient;

import org.junit.Test;

public class CirclesTest extends ServerCase {

    @Test
    public void circlesComeWithMembersAndPlacesAndAChangedNameIsSaved() throws Exception {
        String bob = server.addUser("Bob", "Lee", "bob@x.example", "pw");
        server.addMember(cid, bob, false);
        server.setLocation(bob, 37.5, -122.25, 20f);
        server.addPlace(cid, "Home", 37.0, -122.0, 150, uid);

        Circle circle = Circles.getAllFromApi(context).get(cid);
        // The circle has two members: Ann as creator, and Bob added with false as the third
        // argument.
        assertEquals(2, circle.getFamilyMembers().size());
        FamilyMember member = circle.getFamilyMember(bob);
        assertEquals("Bob Lee", member.getFullName());
        assertEquals(37.5, member.getLocation().getLatitude(), 1e-9);
        assertTrue(member.hasValidLocation());

        // Places are fetched from their own URL, formatted with the circle id, and set on the
        // circle before they are read.
        Places places = ApiClient.getInstance().fromJson(
                ApiClient.get(context, String.format(Places.BASE_URL, cid)).body.toString(), Places.class);
        circle.setPlaces(places);
        Place home = circle.getPlaces().get(0);
        assertEquals("Home", home.getName());
        assertEquals(Place.Type.HOME, home.getType(context.getResources()));
        // The radius of 150 and the longitude of -122.0 must come back exactly as they were given
        // to addPlace.
        assertEquals(150f, home.getRadius(), 0f);
        assertEquals(-122.0, home.getPoint().longitude, 1e-9);

        circle.setName("Lees");
        circle.save(context);
        // The circle is fetched again, so the new name must have reached the server.
        assertEquals("Lees", Circles.getAllFromApi(context).get(cid).getName());
    }

    @Test
    public void memberWithNullCommunicationsIsRead() {
        FamilyMember member = FamilyMember.fromJson("{\"id\":\"u1\",\"firstName\":\"Ann\",\"communications\":null}");
        assertEquals("Ann", member.firstName);
    }
}
