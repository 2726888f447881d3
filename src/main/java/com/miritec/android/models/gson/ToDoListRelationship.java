/*
 * Holds one sharing relationship: an id plus the user ids excluded from it. excludeUser creates
 * the exclusion list on first use and adds each user id at most once.
 */
package com.miritec.android.models.gson;

import java.util.ArrayList;
import java.util.List;

public class ToDoListRelationship {
    private String id;
    private List<String> excluded;

    public ToDoListRelationship(String id) {
        this.id = id;
    }

    public void excludeUser(String userId) {
        if (excluded == null)
            excluded = new ArrayList<String>();
        if (!excluded.contains(userId))
            excluded.add(userId);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<String> getExcluded() {
        return excluded;
    }
}
