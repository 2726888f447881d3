/*
 * Shows one circle's to-do list, picked by title, with completed items struck through. onCreate
 * reads the circle id and list name from the intent. An AsyncTask on the app executor then fetches
 * the lists and takes the first whose title equals the name and whose relationships include the
 * circle, building one styled row per item. onPostExecute sets the rows, and the empty view's text
 * tells a list that is gone apart from one with no items.
 */
package com.miritec.android.ui.lists;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miritec.android.AppExecutors;
import com.miritec.android.R;
import com.miritec.android.models.gson.ToDoItem;
import com.miritec.android.models.gson.ToDoList;
import com.miritec.android.models.gson.ToDoListRelationship;

import java.util.ArrayList;
import java.util.List;

/**
 * One to-do list of a circle, found by its name on the server: its items, the done ones struck
 * through.
 */
public class ToDoListActivity extends AppCompatActivity {
    private static final String EXTRA_CIRCLE_ID = "circleId";
    private static final String EXTRA_LIST_NAME = "listName";

    public static void start(Activity activity, String circleId, String listName) {
        activity.startActivity(new Intent(activity, ToDoListActivity.class).putExtra(EXTRA_CIRCLE_ID, circleId)
                .putExtra(EXTRA_LIST_NAME, listName));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todo_list);
        // Final so the background task can read them.
        final String circleId = getIntent().getStringExtra(EXTRA_CIRCLE_ID);
        final String name = getIntent().getStringExtra(EXTRA_LIST_NAME);
        setTitle(name);
        final ListView items = (ListView) findViewById(R.id.todo_items);
        final TextView empty = (TextView) findViewById(R.id.todo_empty);
        // The empty view shows only when the adapter has no rows, whether the list is empty or
        // missing.
        items.setEmptyView(empty);
        new AsyncTask<Void, Void, List<CharSequence>>() {
            @Override
            protected List<CharSequence> doInBackground(Void... params) {
                try {
                    for (ToDoList list : ToDoList.getLists(ToDoListActivity.this, -1)) {
                        // The first match wins, so of two lists with the same title in one circle,
                        // only the first is shown.
                        if (list.getTitle().equals(name) && inCircle(list, circleId)) {
                            List<CharSequence> rows = new ArrayList<CharSequence>();
                            for (ToDoItem item : list.getItems()) {
                                SpannableString row = new SpannableString(item.getTitle());
                                if (item.isCompleted()) {
                                    // The span covers the whole title, from 0 to its length, and
                                    // is exclusive at both ends, so it does not grow over text
                                    // inserted at either edge.
                                    row.setSpan(new StrikethroughSpan(), 0, row.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                                rows.add(row);
                            }
                            return rows;
                        }
                    }
                } catch (Exception e) {
                    // shown as a list that is not there
                }
                // Reached when no list matches or when fetching threw. onPostExecute reads null as
                // a list that is gone.
                return null;
            }

            @Override
            protected void onPostExecute(List<CharSequence> rows) {
                empty.setText(rows == null ? R.string.todo_list_gone : R.string.todo_list_empty);
                items.setAdapter(new ArrayAdapter<CharSequence>(ToDoListActivity.this, android.R.layout.simple_list_item_1,
                        rows == null ? new ArrayList<CharSequence>() : rows));
            }
        }.executeOnExecutor(AppExecutors.getExecutor());
    }

    /**
     * True as soon as any relationship carries the circle's id. A list with no relationships
     * belongs to no circle.
     */
    private static boolean inCircle(ToDoList list, String circleId) {
        for (ToDoListRelationship relationship : list.getRelationships()) {
            if (relationship.getId().equals(circleId)) {
                return true;
            }
        }
        return false;
    }
}
