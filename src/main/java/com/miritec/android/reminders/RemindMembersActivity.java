/*
 * Lets the user choose which circle members a reminder alerts, and returns their ids to the
 * caller. start() passes an ordered member list and the current selection. MemberSelectionAdapter
 * builds the list and reports selection count changes through onSelectionCountChanged, which shows
 * or hides Done. Done returns the selected ids under the same key that carried them in. When there
 * is no active circle, or the adapter rejects the data, a toast is shown and the activity finishes
 * with RESULT_CANCELED.
 */
package com.miritec.android.reminders;

import com.miritec.android.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.miritec.android.data.CircleManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.ui.base.NewBaseFragmentActivity;
import com.miritec.android.utils.InvalidDataException;

import java.util.ArrayList;
import java.util.HashSet;

public class RemindMembersActivity extends NewBaseFragmentActivity implements SelectionListener {
  private Circle                circle;
  private ListView              membersList;
  private MemberSelectionAdapter adapter;
  /**
   * Drives Done's visibility in onPrepareOptionsMenu.
   */
  private boolean hasSelection;

  /**
   * Only sets the result; the caller, onOptionsItemSelected, is the one that finishes.
   */
  private void saveSelection() {
    final HashSet<String> added = adapter.getSelectedUsers();
    final Intent          intent= new Intent();

    // HashSet is Serializable, so it is stored with putExtra and read back in onCreate with
    // getSerializableExtra.
    intent.putExtra("reminder_selected_users", added);
    setResult(Activity.RESULT_OK, intent);
  }

  public static void start(Activity activity, int requestCode, ArrayList<FamilyMember> members, HashSet<String> selectedMembers) {
    final Intent intent = new Intent(activity, RemindMembersActivity.class);

    intent.putParcelableArrayListExtra("reminder_members_array_ordered", members);
    intent.putExtra("reminder_selected_users", selectedMembers);
    activity.startActivityForResult(intent, requestCode);
    activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
  }

  private void showNoMembersError() {
    Toast.makeText(this, R.string.hzn_reminder_location_no_members_in_circle, Toast.LENGTH_LONG).show();
    setResult(Activity.RESULT_CANCELED);
    finish();
  }

  @Override
  public void onSelectionCountChanged(final int oldCount, final int newCount) {
    // Only a crossing of zero changes the menu. For example, 0 to 1 shows Done, 2 to 3 does
    // nothing, and 1 to 0 hides it. Before Honeycomb, onPrepareOptionsMenu runs each time the menu
    // opens, so no invalidation is needed there.
    if ((oldCount == 0) && (newCount > 0)) {
      hasSelection = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        invalidateOptionsMenu();
      }
    } else if ((oldCount > 0) && (newCount == 0)) {
      hasSelection = false;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        invalidateOptionsMenu();
      }
    }
  }

  @Override
  public int getLayout() { return R.layout.hzn_activity_fragment; }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getSupportActionBar().setTitle(getString(R.string.hzn_reminders_send_alert_title));

    circle = CircleManager.getInstance(this).getActiveCircle();

    final UserManager um     = UserManager.getInstance(this);
    final String      userId = um.getUserId();

    if (circle == null) {
      showNoMembersError();
    } else {
      final Intent    intent  = getIntent();
      final ViewGroup root    = (ViewGroup) findViewById(R.id.fragment_holder);
      final View      content = getLayoutInflater().inflate(R.layout.hzn_activity_remind_members, root, true);

      membersList = (ListView) content.findViewById(R.id.members_list);

      // Unchecked cast that matches the HashSet written by start() under this key.
      final HashSet<String> selected = (HashSet<String>) intent.getSerializableExtra("reminder_selected_users");
      final ArrayList<FamilyMember> members  = intent.getParcelableArrayListExtra("reminder_members_array_ordered");

      // Starts as true so Done is visible at once; only a drop in the count to zero hides it.
      hasSelection = true;

      // Rejected data ends the activity before any listener or adapter is attached to the list.
      try {
        adapter = new MemberSelectionAdapter(this, members, selected, userId);
      } catch (InvalidDataException e) {
        showNoMembersError();
        return;
      }

      adapter.setSelectionListener(this);
      membersList.setAdapter(adapter);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater      inflater = getMenuInflater();

    inflater.inflate(R.menu.profile_menu, menu);

    final MenuItem doneItem = menu.findItem(R.id.menu_client_details_edit);
    doneItem.setTitle(R.string.hzn_reminder_location_done);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.menu_client_details_edit:
        // Result is set before finish() so the caller receives the selection.
        saveSelection();
        finish();
        handled = true;
        break;
      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }

    return handled;
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    final MenuItem menuItem = menu.findItem(R.id.menu_client_details_edit);
    menuItem.setVisible(hasSelection);

    return true;
  }
}
