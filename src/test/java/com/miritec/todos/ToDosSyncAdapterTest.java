package com.miritec.todos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.miritec.android.ServerCase;
import com.miritec.android.services.UserService;
import com.miritec.android.models.gson.ToDoList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

public class ToDosSyncAdapterTest extends ServerCase {
    private ContentResolver resolver;
    /**
     * The _id of the signed-in user's row in AccountsTable; lists made locally point at it.
     */
    private long accountId;

    @Before
    public void addAccount() {
        ToDosSyncService.syncAdapter = null; // the previous test's adapter holds its Application
        Robolectric.setupService(ToDosSyncService.class);
        resolver = context.getContentResolver();
        // parseLong throws on null, so every test fails here if sign-in left no account row.
        accountId = Long.parseLong(get(AccountsTable.CONTENT_URI, "_id", "userId=?", uid)); // added by the sign-in
    }

    /**
     * Runs the sync at once on the test thread with no provider client. The returned SyncResult
     * carries any error flags.
     */
    private SyncResult sync(Bundle extras) {
        SyncResult result = new SyncResult();
        ToDosSyncService.syncAdapter.onPerformSync(new Account(uid, "com.miritec.android.todos"), extras, ToDosProvider.AUTHORITY, null, result);
        return result;
    }

    /**
     * The list's server id goes under the USER_ID key and the test circle under CIRCLE_ID.
     */
    private Bundle push(String type, String lid) {
        Bundle extras = new Bundle();
        extras.putString("com.miritec.push.TYPE", type);
        extras.putString("com.miritec.push.USER_ID", lid);
        extras.putString("com.miritec.push.CIRCLE_ID", cid);
        return extras;
    }

    /**
     * Reads alternating key and value arguments and stores each value as its string, so
     * values("alerts", 0) gives alerts = "0". An odd argument count throws on the missing value.
     */
    private static ContentValues values(Object... values) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < values.length; i += 2) {
            v.put((String) values[i], String.valueOf(values[i + 1]));
        }
        return v;
    }

    /**
     * Returns the _id that the provider put at the end of the new row's URI.
     */
    private long insert(Uri uri, Object... values) {
        return ContentUris.parseId(resolver.insert(uri, values(values)));
    }

    /** The column of the first row matching, or null when none does. */
    private String get(Uri uri, String column, String where, String... args) {
        // Only the one column is requested, so it sits at index 0. Try-with-resources closes the
        // cursor.
        try (Cursor c = resolver.query(uri, new String[] {column}, where, args, null)) {
            return c.moveToNext() ? c.getString(0) : null;
        }
    }

    /**
     * Reads the serverId of the row with that _id, giving null once the row is gone.
     */
    private String serverId(Uri uri, long id) {
        return get(ContentUris.withAppendedId(uri, id), "serverId", null);
    }

    @Test
    public void signInAddsTheSyncedAccountAndSignOutRemovesIt() {
        Account account = new Account(uid, ToDosAuthenticatorService.ACCOUNT_TYPE);
        assertArrayEquals(new Account[] {account}, AccountManager.get(context).getAccountsByType(account.type));
        // Sign-in turns on automatic sync for the account and requests exactly one sync.
        assertTrue(ContentResolver.getSyncAutomatically(account, ToDosProvider.AUTHORITY));
        assertEquals(1, ShadowContentResolver.getStatus(account, ToDosProvider.AUTHORITY).syncRequests);
        UserService.logout(context);
        assertEquals(0, AccountManager.get(context).getAccountsByType(account.type).length);
    }

    @Test
    public void serverListAndItemsArriveLocally() {
        String lid = server.addList(uid, cid, "Groceries");
        String iid = server.addListItem(lid, "Milk");
        sync(new Bundle());
        // The list must be stored with the server's id and its title, and with dirty = 0. Its _id
        // then links the item.
        String listId = get(ListsTable.CONTENT_URI, "_id", "serverId=? AND title='Groceries' AND dirty=0", lid);
        assertEquals("Milk", get(ItemsTable.CONTENT_URI, "text", "serverId=? AND listId=?", iid, listId));
        // A synced list gets a settings row with alerts stored as "1".
        assertEquals("1", get(ListSettingsTable.CONTENT_URI, "alerts", "listId=?", listId));
        assertNotNull(get(AccountsTable.CONTENT_URI, "version", "lastSynced>0"));
    }

    @Test
    public void localChangesReachServerAndServerIdsComeBack() {
        // A list and two items made on the device carry client ids but no server ids until the
        // sync.
        long listId = insert(ListsTable.CONTENT_URI, "clientId", "c1", "title", "Chores", "created", 1000, "updated", 1000,
                "accountId", accountId, "circleId", cid, "ownerId", uid);
        long dishes = insert(ItemsTable.CONTENT_URI, "clientId", "i1", "text", "Dishes", "created", 1000, "updated", 1000, "listId", listId);
        long laundry = insert(ItemsTable.CONTENT_URI, "clientId", "i2", "text", "Laundry", "created", 1000, "updated", 1000, "listId", listId);
        sync(new Bundle());
        String lid = serverId(ListsTable.CONTENT_URI, listId);
        JsonObject items = server.lists().getAsJsonObject(lid).getAsJsonObject("items");
        assertEquals(2, items.size());
        // The server id written back to the local item must be the key the server filed it under.
        assertTrue(items.has(serverId(ItemsTable.CONTENT_URI, dishes)));

        long now = System.currentTimeMillis();
        resolver.update(ContentUris.withAppendedId(ListsTable.CONTENT_URI, listId), values("title", "House", "updated", now), null, null);
        resolver.update(ContentUris.withAppendedId(ItemsTable.CONTENT_URI, dishes), values("completed", 1, "completedBy", uid, "updated", now), null, null);
        resolver.delete(ContentUris.withAppendedId(ItemsTable.CONTENT_URI, laundry), null, null);
        sync(new Bundle());
        JsonObject list = server.lists().getAsJsonObject(lid);
        assertEquals("House", list.get("title").getAsString());
        items = list.getAsJsonObject("items");
        assertEquals(1, items.size());
        assertTrue(items.getAsJsonObject(serverId(ItemsTable.CONTENT_URI, dishes)).get("completed").getAsBoolean());
        // Gives null only when no item is still dirty and the deleted row is gone locally as well.
        assertNull(get(ItemsTable.CONTENT_URI, "_id", "dirty=1 OR _id=?", Long.toString(laundry)));

        resolver.delete(ContentUris.withAppendedId(ListsTable.CONTENT_URI, listId), null, null);
        sync(new Bundle());
        assertFalse(server.lists().has(lid));
        // Both tables must end up empty, so the list's items went with it.
        assertNull(get(ListsTable.CONTENT_URI, "_id", null));
        assertNull(get(ItemsTable.CONTENT_URI, "_id", null));
    }

    @Test
    public void toDoPushFetchesJustThatList() {
        String lid = server.addList(uid, cid, "Trip");
        server.addListItem(lid, "Tickets");
        String other = server.addList(uid, cid, "Other");
        int before = server.requests().size();
        // A "plc" push naming lid must fetch that list and its item, but not the other list.
        sync(push("plc", lid));
        assertEquals("Tickets", get(ItemsTable.CONTENT_URI, "text", null));
        assertNotNull(get(ListsTable.CONTENT_URI, "_id", "serverId=?", lid));
        assertNull(get(ListsTable.CONTENT_URI, "_id", "serverId=?", other));
        assertTrue(server.requests().get(before).startsWith("GET /v3/lists/" + lid)); // that list alone, no full sync
    }

    @Test
    public void withoutNetworkTheSyncIsSkipped() {
        server.addList(uid, cid, "Trip");
        // With no active network the adapter must return without error, send no request and store
        // nothing.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int before = server.requests().size();
        assertFalse(sync(new Bundle()).hasError());
        assertEquals(before, server.requests().size());
        assertNull(get(ListsTable.CONTENT_URI, "_id", null));
    }

    @Test
    public void unknownAccountIsADatabaseErrorAndFetchesNothing() {
        int before = server.requests().size();
        SyncResult result = new SyncResult();
        // "nobody" has no row in AccountsTable, which must set databaseError and stop before any
        // request is sent.
        ToDosSyncService.syncAdapter.onPerformSync(new Account("nobody", "com.miritec.android.todos"), new Bundle(), ToDosProvider.AUTHORITY, null, result);
        assertTrue(result.databaseError);
        assertEquals(before, server.requests().size());
    }

    @Test
    public void listsDeletedOnServerGoLocallyWithTheirItems() throws Exception {
        String a = server.addList(uid, cid, "A");
        server.addListItem(a, "a1");
        String b = server.addList(uid, cid, "B");
        sync(new Bundle());
        new ToDoList(a).delete(context);
        new ToDoList(b).delete(context);
        // A "pld" push removes only the list it names: b goes, and a stays until the next full
        // sync.
        sync(push("pld", b));
        assertNull(get(ListsTable.CONTENT_URI, "_id", "serverId=?", b));
        assertNotNull(get(ListsTable.CONTENT_URI, "_id", "serverId=?", a));
        sync(new Bundle());
        // The full sync drops a as well, together with its item.
        assertNull(get(ListsTable.CONTENT_URI, "_id", null));
        assertNull(get(ItemsTable.CONTENT_URI, "_id", null));
    }

    @Test
    public void localItemNewerThanTheServerCopyWins() {
        String lid = server.addList(uid, cid, "Trip");
        String iid = server.addListItem(lid, "Tickets");
        sync(new Bundle());
        // Edits the synced item locally with an updated time 60000 ms (one minute) ahead of now,
        // so it is newer than the server copy.
        resolver.update(ItemsTable.CONTENT_URI, values("text", "Passports", "updated", System.currentTimeMillis() + 60000), "serverId=?", new String[] {iid});
        sync(push("plu", lid));
        // The "plu" fetch must keep the newer local text, still marked dirty, rather than
        // overwrite it with the server's.
        assertEquals("Passports", get(ItemsTable.CONTENT_URI, "text", "dirty=1"));
        sync(new Bundle());
        // The next full sync sends the edit, and the server stores the item's text under "title".
        assertEquals("Passports", server.lists().getAsJsonObject(lid).getAsJsonObject("items").getAsJsonObject(iid).get("title").getAsString());
    }

    @Test
    public void listPushBringsTheListBobRenamed() throws Exception {
        String bob = server.addUser("Bob", "Lee", "bob@x.example", "secret");
        server.addMember(cid, bob, false);
        String lid = server.addList(bob, cid, "Trip");
        sync(new Bundle());
        // Bob renames the list on the server as himself; 200 means the PUT succeeded.
        assertEquals(200, send(bob, "PUT", "/v3/lists/" + lid, "title=Holiday"));
        // Play services delivers the list-updated push; the app asks for a sync of the list
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName())
                .putExtras(push("plu", lid)));
        // Running the main looper delivers the broadcast, and the app's sync request is recorded
        // on the shadow resolver.
        shadowOf(Looper.getMainLooper()).idle();
        int before = server.requests().size();
        // Syncing with the extras the app put on that request tests the app's own request rather
        // than a hand-built one.
        sync(ShadowContentResolver.getStatus(new Account(uid, ToDosAuthenticatorService.ACCOUNT_TYPE), ToDosProvider.AUTHORITY).syncExtras);
        assertEquals("Holiday", get(ListsTable.CONTENT_URI, "title", "serverId=?", lid));
        assertTrue(server.requests().get(before).startsWith("GET /v3/lists/" + lid)); // that list alone, no full sync
    }

    @Test
    public void anItemAddedAndDeletedBeforeItsPushIsDroppedLocally() {
        String lid = server.addList(uid, cid, "Trip");
        sync(new Bundle());
        long listId = Long.parseLong(get(ListsTable.CONTENT_URI, "_id", "serverId=?", lid));
        // The item exists only locally, and deleting it before any sync leaves nothing to send.
        long item = insert(ItemsTable.CONTENT_URI, "clientId", "i9", "text", "Maps", "created", 1000, "updated", 1000, "listId", listId);
        resolver.delete(ContentUris.withAppendedId(ItemsTable.CONTENT_URI, item), null, null);
        sync(new Bundle());
        // The sync must remove the deleted row rather than keep it as a pending delete.
        assertNull(get(ItemsTable.CONTENT_URI, "_id", "_id=?", Long.toString(item)));
    }

    @Test
    public void aListSettingChangedInTheAppIsMarkedDirtyAndAnExclusionCanBeStored() {
        String lid = server.addList(uid, cid, "Trip");
        sync(new Bundle());
        String listId = get(ListsTable.CONTENT_URI, "_id", "serverId=?", lid);
        resolver.update(ListSettingsTable.CONTENT_URI, values("alerts", 0), "listId=?", new String[] {listId});
        // Changing a setting through the provider alone must set its dirty flag to 1, with no sync
        // needed.
        assertEquals("1", get(ListSettingsTable.CONTENT_URI, "dirty", "listId=?", listId));
        // Stores an exclusion of user "bob" for this list and circle, then reads it back.
        insert(ExcludedUsersTable.CONTENT_URI, "circleId", cid, "userId", "bob", "listId", listId);
        assertEquals("bob", get(ExcludedUsersTable.CONTENT_URI, "userId", "listId=?", listId));
    }
}
