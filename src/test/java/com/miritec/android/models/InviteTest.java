/*
 * Checks invites in both directions. The first test sends one invite by email and one by SMS, and
 * checks that the SMS invite is handed to a service with the number given a +1. It then caches the
 * circle, turns its pending members back into invites and resends them all. The second test has
 * Bob own two circles that each invite Ann, and copies one invite through a Parcel. It accepts
 * that invite and declines the other, then checks that Ann ends up in two circles and is a member
 * of the accepted one.
 */
package com.miritec.android.models;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;

import com.miritec.android.ServerCase;
import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Circles;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.utils.DisplayUtils;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class InviteTest extends ServerCase {

    @Test
    public void invitesGoByEmailAndBySmsAndArePendingUntilResent() throws Exception {
        // The two calls differ in the fourth argument: 0 comes with an email address, 1 with a
        // phone number.
        Invite byEmail = Invite.sendAddMember(context, cid, "Bob Lee", "bob@x.example", 0, null, null);
        assertTrue(byEmail.mMember.features.pendingInvite);
        assertEquals("bob@x.example", byEmail.mMember.getEmail());

        Invite bySms = Invite.sendAddMember(context, cid, "Cy Lee", null, 1, "4155550100", null);
        assertFalse(bySms.mSentSms); // the device sends this one
        // The number given as 4155550100 must arrive at the service with +1 in front of it.
        Intent sms = shadowOf(context).getNextStartedService();
        assertEquals("+14155550100", sms.getStringExtra("com.miritec.android.services.SMS_ADDRESS"));

        // Caching the circle lets getPendingMembers find the two invited members among its
        // members.
        CircleManager.getInstance(context).addCircle(Circles.getAllFromApi(context).get(cid));
        List<Invite> pending = new ArrayList<Invite>();
        for (FamilyMember member : DisplayUtils.getPendingMembers(context, cid)) {
            pending.add(new Invite(member));
        }
        // Each sendAddMember call must yield one pending member.
        assertEquals(2, pending.size());
        Invite.resend(context, cid, pending);
        // Every pending invite on the server must have been resent exactly once.
        for (JsonElement invite : server.pendingInvites()) {
            assertEquals(1, invite.getAsJsonObject().get("resent").getAsInt());
        }
    }

    @Test
    public void pendingInvitesAreAcceptedAndDeclined() throws Exception {
        String bob = server.addUser("Bob", "Lee", "bob@x.example", "pw");
        // Each circle Bob creates gets one pending invite for Ann.
        server.addPendingInvite(server.addCircle("Bobs", bob), bob, "Ann", "ann@x.example", null);
        server.addPendingInvite(server.addCircle("Club", bob), bob, "Ann", "ann@x.example", null);
        List<PendingInvite> invites = PendingInvite.getInvitesFromApi(context);
        assertEquals(2, invites.size());

        Parcel parcel = Parcel.obtain();
        invites.get(0).writeToParcel(parcel, 0);
        // Rewinding to position 0 lets the creator read what writeToParcel wrote, and the copy
        // must equal the original.
        parcel.setDataPosition(0);
        PendingInvite invite = PendingInvite.CREATOR.createFromParcel(parcel);
        assertEquals(invites.get(0), invite);
        assertEquals("Bobs", invite.getCircle().getName());

        invite.accept(context);
        invites.get(1).decline(context);
        // After one accept and one decline, no invite is left. Ann keeps "Family" and gains the
        // accepted circle, which makes two.
        assertTrue(PendingInvite.getInvitesFromApi(context).isEmpty());
        Circles circles = Circles.getAllFromApi(context);
        assertEquals(2, circles.size());
        assertTrue(circles.get(invite.getCircle().getId()).hasFamilyMember(uid));
    }
}
