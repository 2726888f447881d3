/*
 * Shows one circle's members so that the user can leave the circle and an admin can change admin
 * flags, remove members or rename the circle. start or startForEdit puts the circle id and flags
 * into the arguments, onCreate reads them, and onResume loads the circle and the current member
 * before setupUI builds the list. Taps in the list or the dialogs run the two background tasks or
 * the shared remove-member dialog. A circle-updated broadcast for the same circle id reruns
 * setupUI. Each task object runs once and is replaced in its onComplete.
 */
package com.miritec.android.ui.settings;

import com.miritec.android.R;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.services.UpdateService;
import com.miritec.android.ui.BackgroundTaskListener;
import com.miritec.android.ui.DialogAsyncTask;
import com.miritec.android.ui.base.Life360Fragment;
import com.miritec.android.ui.views.CircleIconView;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.ApiException;
import com.miritec.android.utils.CircleIntents;

import java.util.ArrayList;
import java.util.List;

public class CircleManageFragment extends Life360Fragment {
    private static final String LOG_TAG = CircleManageFragment.class.getSimpleName();
    private static final String EXTRA_IS_EDIT_MODE = "EXTRA_IS_EDIT_MODE";
    private static final String EXTRA_IS_LAST_CIRCLE = "EXTRA_IS_LAST_CIRCLE";
    /**
     * Chooses the edit layout (rename and trash icons) over the manage layout (roles, admin boxes,
     * leave button), and it also gates the admin menu.
     */
    boolean mEditCircleMode = false;
    String mCircleId;

    /**
     * Both are loaded in onResume; setupUI and every task assume they are non-null.
     */
    Circle mCurCircle;
    FamilyMember mCurMember;
    /**
     * Set by setupUI from the current user's own entry in the circle.
     */
    boolean mIsAdmin = false;
    boolean mIsLastCircle = false;
    /**
     * The current user is always at index 0 after setupUI; the adapter reads this list directly.
     */
    List<FamilyMember> mUserList;
    List<String> mUserNames = new ArrayList<String>();
    ListView mUserListView;

    /**
     * Each task executes once; onComplete swaps in a new instance so the next request can run.
     */
    CircleManageFragment.ToggleAdminTask mToggleAdminTask;
    CircleManageFragment.ChangeCircleNameTask mChangeNameTask;

    /**
     * ****************************************************
     * Sub Classes
     * ****************************************************
     */

    class CirclesAdapter extends BaseAdapter {

        /**
         * The tag holds the row's member, set in getView, so one listener serves every row.
         */
        private View.OnClickListener trashListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                showDoYouWantDialog((FamilyMember) v.getTag());
            }
        };

        /**
         * A CheckBox has already flipped its checked state when onClick fires, so "unchecked" here
         * means the user just turned admin off.
         */
        private View.OnClickListener adminListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                if (!cb.isChecked()) {
                    //Track uncheck
                    Analytics.logEvent("settings-circle-pick-admin-off");
                }
                else
                {
                    Analytics.logEvent("settings-circle-pick-admin-on");
                }
                // The task flips the member's current isAdmin value rather than reading the box,
                // and it ignores the call if the current task instance has already been executed.
                mToggleAdminTask.startToggleAdminTask((FamilyMember) v.getTag());
            }
        };

        @Override
        public int getCount() {
            return mUserList.size();
        }

        @Override
        public Object getItem(int i) {
            return mUserList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the id.
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Recycled rows are rebound on every call, so tags and listeners always point at the
         * member now shown in that row.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(mActivity).inflate(R.layout.manage_circle_list_item, viewGroup, false);
            }

            FamilyMember user = mUserList.get(i);
            TextView nameTV = (TextView) view.findViewById(R.id.name);
            nameTV.setText(user.firstName);
            ImageView trashIcon = (ImageView) view.findViewById(R.id.trash);
            trashIcon.setOnClickListener(trashListener);
            trashIcon.setTag(user);
            TextView roleTV = (TextView) view.findViewById(R.id.role);
            CheckBox adminCheckbox = (CheckBox) view.findViewById(R.id.admin);
            adminCheckbox.setTag(user);
            adminCheckbox.setOnClickListener(adminListener);

            // Three cases: an admin managing sees a check box per member, a non-admin sees only
            // the role label of admins, and edit mode shows only the trash icon.
            if (!mEditCircleMode) {
                if (mIsAdmin) {
                    roleTV.setVisibility(View.VISIBLE);
                    // The admin's own box is disabled so the list never lets an admin drop their
                    // own flag.
                    adminCheckbox.setChecked(user.isAdmin);
                    // disable self checkbox
                    adminCheckbox.setEnabled(!user.getId().equals(mCurMember.getId()));
                } else {
                    roleTV.setVisibility(user.isAdmin ? View.VISIBLE : View.GONE);
                    adminCheckbox.setVisibility(View.GONE);
                }
            } else {
                trashIcon.setVisibility(View.VISIBLE);
                roleTV.setVisibility(View.GONE);
                adminCheckbox.setVisibility(View.GONE);
            }

            return view;
        }
    }

    /**
     * The result is the member who was removed; when it is the current user, they left the circle
     * and the screen closes.
     */
    private BackgroundTaskListener<FamilyMember> mRemoveFromCircleListener = new BackgroundTaskListener<FamilyMember>() {
        @Override
        public void onBackgroundTaskResult(FamilyMember user) {
            if (!user.getId().equals(mCurMember.getId())) {
                Analytics.logEvent("settings-circle-pick-edit-deletefm");
            } else {
                Analytics.logEvent("settings-circle-pick-leave-done");
                finish();
            }
        }

        @Override
        public void onBackgroundTaskError(Exception e) {
            Toast.makeText(mActivity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onBackgroundTaskCancelled() {
        }
    };

    /**
     * Works only when the current user is admin; otherwise doInBackground returns null without any
     * call. An ApiException is returned, not thrown, so onComplete can show its message.
     */
    class ToggleAdminTask extends DialogAsyncTask<Void, Void, Exception> {

        FamilyMember mUserToToggle;

        public ToggleAdminTask(Context context) {
            super(context);
        }

        @Override
        protected Exception doInBackground(Void... params) {
            Exception ex = null;
            if (mIsAdmin)
            {
                try {
                    // Example: a member with isAdmin true gets false sent, and one with false gets
                    // true.
                    boolean updateToAdmin = (!mUserToToggle.isAdmin());
                    mCurCircle.setAdminMember(mActivity, mUserToToggle.getId(), updateToAdmin);
                    UpdateService.updateCircle(mActivity, mCurCircle);
                } catch (ApiException e) {
                    return e;
                }
            }

            return ex;
        }

        @Override
        protected void onComplete(Exception result) {
            // A fresh instance is made whether the run failed or not.
            mToggleAdminTask = new ToggleAdminTask(mActivity);
            if (result != null) {
                Toast.makeText(mActivity, result.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        }

        public void startToggleAdminTask(FamilyMember user) {
            if (getStatus() == Status.PENDING) {
                mUserToToggle = user;
                execute();
            }
        }
    }

    /**
     * Saves the new name and then pushes the circle to UpdateService. The name is set on
     * mCurCircle before save, so the in-memory circle holds it even when save throws.
     */
    class ChangeCircleNameTask extends DialogAsyncTask<Void, Void, Exception> {

        String mNewCircleName = "";

        public ChangeCircleNameTask(Context context) {
            super(context, getString(R.string.saving));
        }

        @Override
        protected Exception doInBackground(Void... params) {
            Exception ex = null;
            mCurCircle.setName(mNewCircleName);
            try {
                mCurCircle.save(mActivity);
                UpdateService.updateCircle(mActivity, mCurCircle);
            } catch (ApiException e) {
                return e;
            }

            return ex;
        }

        @Override
        protected void onComplete(Exception result) {
            mChangeNameTask = new ChangeCircleNameTask(mActivity);
            if (result != null) {
                Toast.makeText(mActivity, result.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Empty or null names are ignored without running the task, as is a second call on an
         * instance that has already run.
         */
        public void startTask(String newCircleName) {
            if (getStatus() == Status.PENDING) {
                if (!TextUtils.isEmpty(newCircleName)) {
                    mNewCircleName = newCircleName;
                    execute();
                }
            }
        }
    }

    /**
     * ****************************************************
     * Command Methods
     * ****************************************************
     */


    public static void start(Context context, String circleId, boolean isLastCircle) {
        // isLastCircle goes into the arguments; edit mode stays false.
        Bundle extras = new Bundle();
        extras.putString(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
        extras.putBoolean(EXTRA_IS_LAST_CIRCLE, isLastCircle);
        Life360Fragment.start(context, CircleManageFragment.class, extras);
    }

    /**
     * Opens a second instance of this screen in edit mode for the same circle.
     */
    public static void startForEdit(Context context, String circleId) {
        Bundle extras = new Bundle();
        extras.putString(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
        extras.putBoolean(EXTRA_IS_EDIT_MODE, true);
        Life360Fragment.start(context, CircleManageFragment.class, extras);
    }

    /**
     * Shared by the trash icons and the leave button; passing the current member means leaving the
     * circle.
     */
    final void showDoYouWantDialog(FamilyMember user) {
        CircleIntents.showRemoveMemberDialog(mActivity, mCurCircle, user,
                mRemoveFromCircleListener);
    }

    /**
     * The field starts with the current name, and OK hands the text to ChangeCircleNameTask.
     */
    final void showEditCircleNameDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);

        ViewGroup editCircleNameView = (ViewGroup) LayoutInflater.from(mActivity).inflate(
                R.layout.edit_circle_name_view, null);
        final EditText circleName = (EditText) editCircleNameView.findViewById(R.id.circle_name);
        circleName.setText(mCurCircle.getName());

        alertDialogBuilder.setView(editCircleNameView);
        alertDialogBuilder.setTitle(R.string.edit_circle_name_title);

        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Analytics.logEvent("settings-circle-pick-edit-name");
                mChangeNameTask.startTask(circleName.getText().toString());
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // do nothing
            }
        });

        // show() returns the dialog, which the editor action below needs in order to press OK.
        final AlertDialog alertDialog = alertDialogBuilder.show();
        // Posting waits until the field is attached, so focus, selection and the soft keyboard
        // take effect after the dialog appears.
        circleName.post(new Runnable() {
            @Override
            public void run() {
                circleName.selectAll();
                circleName.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager)
                        mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(circleName, 0);
            }
        });

        // Any editor action, such as Done on the keyboard, acts like pressing OK.
        circleName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                return true;
            }
        });
    }

    /**
     * The name field opens the rename dialog when tapped, so renaming always goes through
     * ChangeCircleNameTask.
     */
    private void setupEditUI(View view) {
        // circle name label
        view.findViewById(R.id.circle_name_label).setVisibility(View.GONE);

        // edit circle name
        final EditText circleName = (EditText) view.findViewById(R.id.circle_name_edit);
        circleName.setVisibility(View.VISIBLE);
        circleName.setText(mCurCircle.getName());
        circleName.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showEditCircleNameDialog();
            }
        });

        // hide the views only used when managing
        view.findViewById(R.id.add_member_label).setVisibility(View.GONE);
        view.findViewById(R.id.leave_circle).setVisibility(View.GONE);
    }

    /**
     * Leaving passes the current member to the same remove dialog used for other members.
     */
    private void setupManageUI(View view) {
        // circle name
        TextView circleNameLabel = (TextView) view.findViewById(R.id.circle_name_label);
        circleNameLabel.setText(mCurCircle.getName());

        // leave circle button
        Button leaveCircle = (Button) view.findViewById(R.id.leave_circle);
        leaveCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDoYouWantDialog(mCurMember);
            }
        });
    }

    /**
     * Needs mCurCircle from onResume, and it closes the screen if the current member is missing.
     */
    private void setupUI() {
        if (mCurMember == null) {
            finish();
            return;
        }

        mUserList = new ArrayList<FamilyMember>(mCurCircle.getFamilyMembers());
        if (mUserList == null) {
            mUserList = new ArrayList<FamilyMember>();
        }
        FamilyMember me = null;
        // Walking backwards keeps indices valid after remove(i). For example, [A, me, B] checks B,
        // then removes me to give [A, B], then checks A.
        for (int i = mUserList.size() - 1; i >= 0; i--) {
            if (mUserList.get(i).getId().compareTo(mCurMember.getId()) == 0) {
                me = mUserList.remove(i);
                mIsAdmin = me.isAdmin();
            }
        }

        if (me == null) {
            // We should bail if we can't find user
            finish();
            return;
        } else {
            // The copied list shares the member objects with the circle, so this relabels the
            // circle's own entry too.
            me.firstName = getResources().getString(R.string.me);
            mUserList.add(0, me);
        }

        View view = getView();
        if (!mEditCircleMode) {
            setupManageUI(view);
        } else {
            setupEditUI(view);
        }

        // A new adapter is set on every call. The menu is then rebuilt so that onCreateOptionsMenu
        // sees the current mIsAdmin.
        mUserListView.setAdapter(new CirclesAdapter());

        // circle icon
        ((CircleIconView) getView().findViewById(R.id.circle_icon)).setCircle(mCurCircle);

        // reset options menu as admin status may have changed
        mActivity.supportInvalidateOptionsMenu();
    }

    /**
     * ****************************************************
     * Life Cycle Methods
     * ****************************************************
     */

    public CircleManageFragment() {
        super();
    }

    @Override
    protected String[] getActionListenerList() {
        // Only circle-updated broadcasts reach invalidateData.
        return new String[] {".CustomIntent.ACTION_CIRCLE_UPDATED"};
    }

    @Override
    protected void invalidateData(Intent intent) {
        String action = intent.getAction();

        // The UI is rebuilt from mCurCircle, not from the circle carried in the intent, and only
        // when the ids match.
        if (action.endsWith(".CustomIntent.ACTION_CIRCLE_UPDATED")) {
            Circle circle = intent
                    .getParcelableExtra(".CustomIntent.EXTRA_CIRCLE");
            if (circle.getId().equals(mCircleId)) {
                setupUI();
            }
        }

    }

    /**
     * Missing arguments or a missing circle id close the screen; the tasks are created first
     * either way.
     */
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        mToggleAdminTask = new ToggleAdminTask(mActivity);
        mChangeNameTask = new ChangeCircleNameTask(mActivity);

        Bundle extras = getArguments();

        if (extras == null || !extras.containsKey(".CustomIntent.EXTRA_CIRCLE_ID")) {
            finish();
        } else {
            mEditCircleMode = extras.getBoolean(EXTRA_IS_EDIT_MODE, false);
            mCircleId = extras.getString(".CustomIntent.EXTRA_CIRCLE_ID");
            mIsLastCircle = extras.getBoolean(EXTRA_IS_LAST_CIRCLE, false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The edit item appears only for admins on the manage screen.
        if (mIsAdmin && !mEditCircleMode) {
            inflater.inflate(R.menu.edit_item, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.manage_circle, container, false);

        mUserListView = (ListView) v.findViewById(R.id.users_list);

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_edit:
                // Outside that state the item falls through to the default handling.
                if (mIsAdmin && !mEditCircleMode) {
                    startForEdit(mActivity, mCircleId);
                    return true;
                }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The circle is looked up again on each resume, so changes made while away are shown, and the
     * screen closes if the circle or the user's membership is gone.
     */
    @Override
    public void onResume() {
        super.onResume();
        int title = (!mEditCircleMode ? R.string.manage_circle_screen_title : R.string.edit_circle_screen_title);
        mActivity.getSupportActionBar().setTitle(getString(title));

        mCurCircle = getCirclesManager().getCircleById(mCircleId);
        if (mCurCircle == null) {
            finish();
        } else {
            mCurMember = mCurCircle.getFamilyMember(getUserManager().getUserId());
            if (mCurMember == null) {
                finish();
            } else {
                setupUI();
            }
        }
    }

    /**
     * Logs the screen event on every start, with an edit-mode variant.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        String type = (!mEditCircleMode ? "settings-circle-pick" : "settings-circle-pick-edit");
        Analytics.logEvent(type);

    }
}
