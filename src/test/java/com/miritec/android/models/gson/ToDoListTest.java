/*
 * Takes a to-do list and one item through the server. It creates them with client ids and a
 * relationship to the circle, completes the item and renames the list. It then deletes both and
 * checks that fetching the list gives 404.
 */
package com.miritec.android.models.gson;

import static org.junit.Assert.*;

import com.miritec.android.ServerCase;
import com.miritec.android.utils.ApiException;

import org.junit.Test;

public class ToDoListTest extends ServerCase {

    @Test
    public void listAndItemAreCreatedChangedAndDeleted() throws Exception {
        ToDoList draft = new ToDoList("Groceries", uid, 1000L, 1000L);
        draft.setClientId("c1");
        draft.addRelationship(new ToDoListRelationship(cid));
        ToDoList list = draft.save(context);
        assertNotNull(list.getId());
        assertEquals("Groceries", ToDoList.get(context, list.getId()).getTitle());

        ToDoItem draftItem = new ToDoItem("Milk", 2000L, 2000L);
        draftItem.setClientId("i1");
        // Saving a new item needs the list id; the later save passes null and still updates the
        // same item.
        ToDoItem item = draftItem.save(context, list.getId());
        item.setCompleted(true, uid, 3000L);
        assertTrue(item.save(context, null).isCompleted());

        list.setTitle("Food");
        // The updated time is moved on to 4000 before the rename is saved.
        list.setUpdated(4000L);
        ToDoList changed = list.save(context);
        assertEquals("Food", changed.getTitle());
        // getLists with -1 must return the list, whose first current item id is the item's id.
        assertEquals(item.getId(), ToDoList.getLists(context, -1).get(0).getCurItemIds()[0]);
        assertEquals(cid, changed.getRelationships().get(0).getId());

        assertTrue(item.delete(context));
        assertTrue(list.delete(context));
        // After both deletes no list remains, and fetching the deleted id must throw ApiException
        // with 404.
        assertTrue(ToDoList.getLists(context, -1).isEmpty());
        try {
            ToDoList.get(context, list.getId());
            fail();
        } catch (ApiException e) {
            assertEquals(404, e.getStatusCode());
        }
    }
}
