/*
 * Main map screen: it hosts the map fragment, a toolbar driven by TopBarController and
 * ActionBarHelper, and a DialogQueue that shows startup dialogs one after another. The static
 * start helpers build an intent that replaces the whole task and can stack another activity,
 * fragment host or named dialog on top of it. onCreate fills the queue, then either shows the
 * dialog named in the extras or advances the queue, and adds the map fragment. Broadcasts listed
 * in getActionListenerList arrive in invalidateData, which refreshes notification analytics,
 * member selection, the progress view and the rate prompt, and can redirect to
 * BlockedUntilInviteActivity. The toolbarController, dialogQueue and progressView set up in
 * onCreate are used by the later callbacks.
 */
package com.miritec.android.ui;

import com.miritec.android.R;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.miritec.android.coachmarks.CoachMarkOverlayFlipper;
import com.miritec.android.data.CircleManager;
import com.miritec.android.data.LaunchPreferences;
import com.miritec.android.managers.DataChangeManager;
import com.miritec.android.managers.DataChangeStatus;
import com.miritec.android.managers.NotificationCenterManager;
import com.miritec.android.messaging.PreferenceHelper;
import com.miritec.android.models.gson.Circles;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.swrve.SwrveConfig;
import com.miritec.android.swrve.SwrveFeature;
import com.miritec.android.swrve.SwrveManager;
import com.miritec.android.ui.base.Life360Fragment;
import com.miritec.android.ui.base.MainFragmentActivity;
import com.miritec.android.ui.base.NewBaseFragmentActivity;
import com.miritec.android.ui.dialogs.DataChangeDialog;
import com.miritec.android.ui.dialogs.StartupDialogs;
import com.miritec.android.ui.emergencycontacts.HelpAlertActivity;
import com.miritec.android.ui.map.MainMapFragment;
import com.miritec.android.ui.map.MainMapManager;
import com.miritec.android.ui.notification_center.NotificationCenterActivity;
import com.miritec.android.ui.onboarding.OnboardingProgressDialog;
import com.miritec.android.ui.views.NavigationBadgeDrawable;
import com.miritec.android.ui.views.NotificationBellDrawable;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.CircleIntents;
import com.miritec.android.utils.CirclePrompts;
import com.miritec.android.utils.DisplayUtils;
import com.miritec.android.utils.KeyboardUtils;
import com.miritec.utils360.DialogQueue;

import java.util.List;

public class MainMapActivity extends NewBaseFragmentActivity {
    /**
     * Holds the open or closed state of the top bar, which back handling and menu visibility both
     * consult.
     */
    private TopBarController toolbarController;
    /**
     * Created in onCreate only when a support action bar exists; paused and resumed together with
     * the activity.
     */
    ActionBarHelper actionBarHelper;
    Toolbar toolbar;
    View progressView;
    private NotificationBellDrawable notificationBellDrawable;
    /**
     * A layered drawable with a NavigationBadgeDrawable over the navigation icon; navigationIcon
     * below keeps the toolbar's own icon.
     */
    Drawable navigationBadgeIcon;
    Drawable navigationIcon;
    CoachMarkOverlayFlipper coachMarkFlipper;
    /**
     * Ensures coach marks are posted once per activity instance even though onCreateOptionsMenu
     * can run again on each menu rebuild.
     */
    private boolean coachMarkShown;
    private DialogQueue dialogQueue;
    /**
     * Once set, the rate prompt is not considered again for the life of this instance.
     */
    private boolean rateDialogChecked;
    private AlertDialog alertDialog;
    /**
     * Time of the last accepted toolbar click, in milliseconds, for the 1000 ms guard in
     * onOptionsItemSelected.
     */
    private long lastClickTime = 0;

    public MainMapActivity() {
    }

    /**
     * createIntent sets NEW_TASK and CLEAR_TASK, so this replaces the whole current task with a
     * fresh map screen.
     */
    public static void start(Context currentContext) {
        Intent intent = createIntent(currentContext);

        currentContext.startActivity(intent);
    }

    /**
     * The map is placed beneath the extra intent so back from it returns to the map. The caller's
     * intent object is changed by adding SINGLE_TOP.
     */
    public static void startWithTaskStack(Context currentContext, Intent additionalIntent) {
        additionalIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        TaskStackBuilder.create(currentContext).addNextIntent(createIntent(currentContext)).addNextIntent(additionalIntent).startActivities();

    }

    /**
     * Same stacking as startWithTaskStack, but the top intent is built here from the activity
     * class.
     */
    public static void startWithActivityClass(Context currentContext, Class<? extends android.support.v7.app.AppCompatActivity> activityClass) {
        Intent intent = new Intent(currentContext, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        TaskStackBuilder.create(currentContext).addNextIntent(createIntent(currentContext)).addNextIntent(intent).startActivities();

    }

    /**
     * The top activity is a MainFragmentActivity hosting the given fragment with args, with the
     * map as its parent in the rebuilt task.
     */
    public static void startWithFragment(Context currentContext, Class<? extends Fragment> fragment, Bundle args) {
        Intent intent = MainFragmentActivity.createIntent(currentContext, fragment, args);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Intent parentIntent = createIntent(currentContext);
        TaskStackBuilder.create(currentContext).addNextIntent(parentIntent).addNextIntent(intent).startActivities();

    }

    /**
     * The fragment is created from its class name; an empty name, a null result or a fragment that
     * is not a DialogFragment shows nothing. It is shown without a tag.
     */
    private void showDialogFragment(String dialogName) {
        if (!TextUtils.isEmpty(dialogName)) {
            Fragment f = DisplayUtils.createFragment(dialogName);

            if (f != null && f instanceof DialogFragment) {
                DialogFragment df = (DialogFragment) f;
                df.show(getSupportFragmentManager(), null);
            }
        }
    }

    /**
     * CLEAR_TASK only takes effect together with NEW_TASK, so both flags are needed to drop every
     * activity already in the task.
     */
    public static Intent createIntent(Context currentContext) {
        Intent intent = new Intent(currentContext, MainMapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * onCreate reads this extra and shows the dialog at once instead of advancing the dialog
     * queue.
     */
    public static void startWithDialog(Context currentContext, Class<? extends DialogFragment> dialogClass) {
        Intent intent = createIntent(currentContext);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("TabsActivity.EXTRA_DIALOG_NAME", dialogClass.getCanonicalName());
        currentContext.startActivity(intent);
    }
    /**
     * onCreate sees this flag and queues an OnboardingProgressDialog; the same extras are also
     * handed to the map fragment.
     */
    public static void startWithProgressDialog(Context context) {
        Intent intent = createIntent(context);
        intent.putExtra(".MainMapFragment.EXTRA_SHOW_PROGRESS_DIALOG", true);
        context.startActivity(intent);
    }

    /**
     * LayerDrawable draws its layers in array order, so the badge is painted over the navigation
     * icon.
     */
    private Drawable createBadgedIcon(Context context) {
        Drawable[] layerDrawableList = { context.getResources().getDrawable(R.drawable.ic_actionbar_navigation), new NavigationBadgeDrawable(context) };

        LayerDrawable layerDrawable = new LayerDrawable(layerDrawableList);

        return layerDrawable;
    }

    /**
     * The bell drawable is kept in a field so the same instance, and its state, survives menu
     * rebuilds caused by supportInvalidateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (notificationBellDrawable == null) {
            notificationBellDrawable = new NotificationBellDrawable(this);
        }
        getMenuInflater().inflate(R.menu.activity_main, menu);
        MenuItem notificationsMenu = menu.findItem(R.id.action_notifications);
        if (notificationsMenu != null) {
            notificationsMenu.setIcon(notificationBellDrawable);
        }
        // Coach marks are scheduled here because the toolbar has its menu by this point; the
        // coachMarkShown flag keeps later calls from repeating it.
        scheduleCoachMarks();

        return true;
    }

    /**
     * invalidateData matches these actions with endsWith, so any prefix in front of each suffix is
     * accepted.
     */
    @Override
    protected String[] getActionListenerList() {
        String[] actionListenerList = {
                ".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH",
                ".CustomIntent.ACTION_FEATURE_FLAGS_UPDATED",
                ".NotificationCenterManager.NOTIFICATION_UPDATE",
                ".NotificationCenterManager.NOTIFICATIONS_MARKED_AS_READ",
                ".MainMapManager.ACTION_SELECT_MEMBER",
                ".MainMapManager.ACTION_CLEAR_SELECTION",
                ".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED",
                ".FamilyOverlay.ACTION_LOADED",
                ".CustomIntent.ACTION_ACTIVE_CIRCLE_NO_CHANGE",
                ".CustomIntent.ACTION_CIRCLE_UPDATE_FAILED" };

        return actionListenerList;
    }

    /**
     * Changes no state; it only logs analytics. For example, with 3 unread notifications in the
     * active circle it logs notifications-session-new and notifications-session-new-3; with no
     * active circle or zero unread it logs nothing.
     */
    private void updateNotificationCount() {
        CircleManager circleManager = CircleManager.getInstance(this);
        String activeCircleId = circleManager.getActiveCircleId();
        if (!TextUtils.isEmpty(activeCircleId)) {
            NotificationCenterManager manager = NotificationCenterManager.getInstance(this);
            int unreadCount = manager.getUnreadCount(activeCircleId);
            if (unreadCount > 0) {
                Analytics.logEvent("notifications-session-new");
                Analytics.logEvent(String.format("notifications-session-new-%d", unreadCount));
            }
        }
    }

    /**
     * Shown from onResume when Play Services are unavailable. The negative button has no listener
     * and just dismisses; the positive one hands off to PlayServicesInstallListener.
     */
    private AlertDialog createAlertDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.google_services_not_available)
            .setMessage(R.string.google_play_services_not_installed)
            .setNegativeButton(R.string.no_thanks, null)
            .setPositiveButton(R.string.yes, new PlayServicesInstallListener(this, context));
        return builder.create();
    }

    @Override
    public int getLayout() {
        return R.layout.main_map_activity;
    }

    /**
     * A null intent is ignored. The blocked-until-invite check runs first and for every broadcast:
     * with the feature enabled and exactly one circle holding exactly one member, the blocking
     * screen is started, and the remaining handling below still runs.
     */
    @Override
    protected void invalidateData(Intent intent) {
        if (intent == null) {
            return;
        }
        String broadcastAction = intent.getAction();
        CircleManager circleManager = CircleManager.getInstance(this);
        if (SwrveConfig.isEnabled(SwrveFeature.BlockedUntilInviteEnabled)) {
            Circles circles = circleManager.getCircles();
            if (circles != null && circles.size() == 1) {
                List<FamilyMember> familyMembers = circles.get(0).getFamilyMembers();
                if (familyMembers != null && familyMembers.size() == 1) {
                    BlockedUntilInviteActivity.start(this);
                }
            }
        }

        // Refreshing the options menu makes onPrepareOptionsMenu run again, which resets item
        // visibility and restarts the progress badge load.
        if (broadcastAction.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH") ||
            broadcastAction.endsWith(".NotificationCenterManager.NOTIFICATION_UPDATE") ||
            broadcastAction.endsWith(".NotificationCenterManager.NOTIFICATIONS_MARKED_AS_READ")) {

            updateNotificationCount();
            supportInvalidateOptionsMenu();
        }

        if (broadcastAction.endsWith(".MainMapManager.ACTION_SELECT_MEMBER") ||
            broadcastAction.endsWith(".MainMapManager.ACTION_CLEAR_SELECTION")) {
            refreshSelectedMember();
        }

        // The rate prompt is considered only while no queued dialog is pending. If the queue is
        // busy the flag stays false and a later broadcast retries. Once checked, a start count of
        // 1 shows nothing and is not rechecked in this instance; 2 or more shows the prompt.
        if (!rateDialogChecked) {
            if (broadcastAction.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED") ||
                broadcastAction.endsWith(".FamilyOverlay.ACTION_LOADED")) {
                if (dialogQueue.isEmpty()) {
                    rateDialogChecked = true;
                    int mapStartsCount = PreferenceHelper.getInt(this, "rate_dialog_map_starts_count", 0);
                    if (mapStartsCount > 1) {
                        SwrveManager.showRateDialog();
                    }
                }
            }
        }

        // Update or no-change hides the spinner. A failure shows it only if CircleManager still
        // reports an update in progress.
        if (broadcastAction.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED") ||
            broadcastAction.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_NO_CHANGE")) {
            hideProgressView();
        }
        else if (broadcastAction.endsWith(".CustomIntent.ACTION_CIRCLE_UPDATE_FAILED")) {
            if (CircleManager.getInstance(this).isUpdating()) {
                showProgressView();
            }
        }
    }

    /**
     * Reads the selection from MainMapManager, not from the broadcast, so both select and clear
     * actions end in the same state check.
     */
    private void refreshSelectedMember() {
        if (!MainMapManager.isMemberSelected()) {
            onMemberCleared();
        } else {
            onMemberSelected();
        }
    }

    /**
     * Posting to the toolbar runs the work later on the UI thread, after the current message
     * finishes.
     */
    private void onMemberSelected() {
        toolbar.post(new MemberSelectedRunnable(this));
    }

    private void onMemberCleared() {
        toolbar.post(new MemberClearedRunnable(this));
    }

    /**
     * With the feature flag off, coachMarkFlipper is never assigned and scheduleCoachMarks does
     * nothing. An unfinished overlay is reset to two steps and queued after the dialogs added
     * earlier in onCreate.
     */
    private void showCoachMarks() {
        if (!SwrveConfig.isEnabled(SwrveFeature.MapCoachMarksEnable)) {
            return;
        }
        coachMarkFlipper = (CoachMarkOverlayFlipper) findViewById(R.id.coach_mark_overlay);
        if (coachMarkFlipper != null && !coachMarkFlipper.isComplete()) {
            coachMarkFlipper.reset();
            coachMarkFlipper.setStepCount(2);
            coachMarkFlipper.setContinueText(getString(R.string.next_tip));
            dialogQueue.add(coachMarkFlipper);
        }
    }

    /**
     * Requires showCoachMarks to have assigned the flipper; the post runs after the current UI
     * work so the overlay appears once the menu is in place.
     */
    private void scheduleCoachMarks() {
        if (!coachMarkShown && coachMarkFlipper != null && !coachMarkFlipper.isComplete()) {
            coachMarkShown = true;
            toolbar.post(new ShowCoachMarksRunnable(this));
        }
    }

    /**
     * Called from onCreate, onPrepareOptionsMenu and onResume; each call starts a new task while
     * the feature is enabled.
     */
    private void loadProgressBadge() {
        if (SwrveConfig.isEnabled(SwrveFeature.ProgressTopBadgeEnable)) {
            new ProgressBadgeTask(this).execute();
        }
    }
    /**
     * Back first closes an open top bar; otherwise the main fragment may consume it, and only if
     * it does not is the activity finished.
     */
    @Override
    public void onBackPressed() {
        if (!toolbarController.isOpen()) {
            Life360Fragment fragment = (Life360Fragment) getSupportFragmentManager().findFragmentById(R.id.main_fragment);
            if (fragment != null && fragment.onBackPressed()) {
            } else {
                finish();
            }
        } else {
            toolbarController.close();
        }
    }

    /**
     * The toolbar must become the support action bar before getSupportActionBar is read below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        // Before Lollipop, a translucent black tint is drawn behind the status bar through
        // SystemBarTintManager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            com.readystatesoftware.systembartint.SystemBarTintManager tintManager = new com.readystatesoftware.systembartint.SystemBarTintManager(this);
            tintManager.setStatusBarTintColor(getResources().getColor(R.color.black_translucent_20p));
            tintManager.setStatusBarTintEnabled(true);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // 3 dp converted to pixels for the current screen density.
            float elevation = DisplayUtils.dpToPx(this, 3);
            actionBar.setElevation(elevation);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            actionBarHelper = new ActionBarHelper(this, actionBar);
        }
        toolbarController = new TopBarController(this);
        toolbarController.attach(toolbar);
        // Captured after the action bar and controller setup, so it holds the icon the toolbar
        // shows at that point.
        navigationIcon = toolbar.getNavigationIcon();
        navigationBadgeIcon = createBadgedIcon(this);
        loadProgressBadge();

        // The order of adds sets the display order: data change, onboarding progress, startup
        // dialogs, circle prompts, then coach marks.
        dialogQueue = new DialogQueue(this);
        // queue a dialog describing a pending data change, if any
        DataChangeManager manager = DataChangeManager.getInstance(this);
        // Only a non-null status other than NO_CHANGE produces a dialog.
        if (manager.hasChanges() == true) {
            DataChangeStatus changeStatus = manager.getStatus();
            if (changeStatus != null && changeStatus != DataChangeStatus.NO_CHANGE) {
                DataChangeDialog dialog = new DataChangeDialog();
                dialog.setStatus(changeStatus);
                dialogQueue.add(dialog);
            }
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            boolean showProgress = extras.getBoolean(".MainMapFragment.EXTRA_SHOW_PROGRESS_DIALOG", false);
            if (showProgress) {
                dialogQueue.add(OnboardingProgressDialog.newInstance());
            }
        }
        dialogQueue.add(StartupDialogs.create(this));
        // Circle prompts are queued only on later launches; on the first launch the flag is
        // cleared instead, so the next launch gets prompts.
        if (!LaunchPreferences.isFirstLaunch(this)) {
            CircleManager circleManager = CircleManager.getInstance(this);
            String activeCircleId = circleManager.getActiveCircleId();
            dialogQueue.add(CirclePrompts.create(this, activeCircleId, System.currentTimeMillis()));
        }
        else {
            LaunchPreferences.clearFirstLaunch(this);
        }
        showCoachMarks();
        // invalidateData and onResume show or hide this view, so it is looked up here before
        // either can run.
        progressView = findViewById(R.id.progress);

        // A dialog named by startWithDialog is shown directly, and the queue is not advanced on
        // this path.
        if (extras != null && extras.containsKey("TabsActivity.EXTRA_DIALOG_NAME")) {
            showDialogFragment(extras.getString("TabsActivity.EXTRA_DIALOG_NAME"));
        }
        else {
            dialogQueue.showNext();
        }

        // A recreated activity keeps its restored map fragment.
        if (savedInstanceState == null) {
            MainMapFragment mainFragment = new MainMapFragment();
            mainFragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction().add(R.id.main_fragment, mainFragment).commit();
        }
        // Built once here and reused by onResume and onPause.
        alertDialog = createAlertDialog(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Home goes to the toolbar controller without the click guard; every other item passes through
     * the 1000 ms guard.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            handled = toolbarController.onHomeSelected(item);
        } else {
            int id = item.getItemId();
            // prevents rapid fire onclick
            final long clickTime = System.currentTimeMillis();
            // If the clock has moved back, lastClickTime is set to exactly 1000 ms before this
            // click so it passes. For example, last 50000 and now 20000 gives last 19000 and a gap
            // of 1000.
            if (clickTime < lastClickTime) {
                lastClickTime = clickTime - 1000L;
            }
            // A click less than 1000 ms after the last accepted one skips the handlers below and
            // goes straight to the superclass.
            if (clickTime - lastClickTime >= 1000L) {
                lastClickTime = clickTime;
                if (id == R.id.action_notifications) {
                    Analytics.logEvent("notifications-enter");
                    NotificationCenterManager manager = NotificationCenterManager.getInstance(this);
                    // The unread count is logged before the notification center opens.
                    int unreadCount = manager.getUnreadCount(CircleManager.getInstance(this).getActiveCircleId());
                    Analytics.logEvent(String.format("notifications-enter-%d", unreadCount));
                    NotificationCenterActivity.start(this);
                    handled = true;
                } else if (id == R.id.action_checkin) {
                    Analytics.logEvent("topbar-checkin");
                    CircleIntents.showCheckIn(this.getSupportFragmentManager(), null);
                    handled = true;
                } else if (id == R.id.action_help_alert) {
                    Analytics.logEvent("emergency-contacts-help-alert-button-click");
                    HelpAlertActivity.start(this);
                    handled = true;
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
            } else {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        toolbarController.onPause();
        actionBarHelper.onPause();
        // The Play Services dialog is dismissed on pause; onResume shows it again if the services
        // are still missing.
        hideAlertDialog();
    }

    /**
     * The three action items are visible only when the user is logged in, has an active circle and
     * the top bar is closed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        CircleManager circleManager = CircleManager.getInstance(this);

        boolean hasCircle = circleManager.isLoggedIn() && circleManager.getActiveCircle() != null;
        boolean visible = !isTopBarOpen() && hasCircle;
        MenuItem menuItem = menu.findItem(R.id.action_help_alert);
        if (menuItem != null) {
            menuItem.setVisible(visible);
        }
        MenuItem notificationsItem = menu.findItem(R.id.action_notifications);
        if (notificationsItem != null) {
            notificationsItem.setVisible(visible);
        }
        MenuItem checkinItem = menu.findItem(R.id.action_checkin);
        if (checkinItem != null) {
            checkinItem.setVisible(visible);
        }
        loadProgressBadge();

        return true;
    }

    public boolean isTopBarOpen() {
        return toolbarController.isOpen();
    }

    /**
     * The spinner follows CircleManager's updating state, and the Play Services check repeats on
     * every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        toolbarController.onResume();
        actionBarHelper.onResume();

        if (!CircleManager.getInstance(this).isUpdating()) {
            hideProgressView();
        } else {
            showProgressView();
        }
        updateNotificationCount();
        refreshSelectedMember();
        loadProgressBadge();
        if (!KeyboardUtils.isPlayServicesAvailable(this)) {
            showAlertDialog();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.logEvent("circletoforeground");
    }

    public void showProgressView() {
        progressView.setVisibility(View.VISIBLE);
    }

    public void hideProgressView() {
        progressView.setVisibility(View.GONE);
    }
    
    private void showAlertDialog() {
        if (alertDialog != null) {
            alertDialog.show();
        }
    }

    /**
     * Dismisses only when showing, so calling it with no dialog up does nothing.
     */
    private void hideAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }
}
