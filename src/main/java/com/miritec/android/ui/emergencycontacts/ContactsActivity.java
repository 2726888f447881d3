/*
 * Shows the emergency contacts of the current user's active circle. onStart reads the user and
 * circle ids, starts the contacts loader and asks ContactsSyncService to sync that pair. When the
 * loader finishes, the cursor goes to the adapter and decides whether the empty-list sign shows. A
 * circle-switch broadcast reloads the list for the newly active circle and syncs again, while a
 * sync-finished broadcast only reloads it. onStop destroys the loader, so each onStart builds a
 * fresh one from the ids current at that time.
 */
package com.miritec.android.ui.emergencycontacts;

import com.miritec.android.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.miritec.android.data.CircleManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.emergencycontacts.ContactsSyncService;
import com.miritec.android.swrve.RemoteTexts;
import com.miritec.android.swrve.TextKey;
import com.miritec.android.ui.MainMapActivity;
import com.miritec.android.ui.base.NewBaseFragmentActivity;
import com.miritec.android.utils.Logger;
import com.miritec.android.utils.Analytics;

import java.util.Locale;

public class ContactsActivity extends NewBaseFragmentActivity implements LoaderManager.LoaderCallbacks {

    private static final String TAG = ContactsActivity.class.getSimpleName();
    /**
     * This is the only loader id this activity handles; any other id gets a null loader and its
     * results are ignored.
     */
    private static final int LOADER_CONTACTS = 1000;

    private ListView listView;
    private View emptyView;
    private Button addButton;

    /**
     * Both ids are set in onStart, and circleId is also set on a circle switch; onCreateLoader
     * reads them, so they must be set before the loader starts.
     */
    String userId;
    String circleId;

    ContactsAdapter adapter;

    private OnClickListener addClickListener = new AddButtonClickListener(this);

    /**
     * The slide-in-from-right animation here is reversed by onBackPressed when the screen closes.
     */
    public static void launch(Activity from) {
        from.startActivity(new Intent(from, ContactsActivity.class));
        from.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    public static void launchViaMap(Context from) {
        MainMapActivity.startWithActivityClass(from, ContactsActivity.class);
    }

    /**
     * ContactsSelectorActivity.launch uses this intent as the middle entry of its back stack.
     */
    public static Intent createIntent(Context from) {
        return new Intent(from, ContactsActivity.class);
    }


    @SuppressWarnings("unchecked")
    public void handleLoadResult(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();
        switch (id) {
            case LOADER_CONTACTS :
                Logger.debug(TAG, "onLoaderFinished: ");

                // The adapter still receives a null or empty cursor below, so the list clears
                // while the empty sign shows.
                if (data == null || data.getCount() == 0) {
                    Logger.warn(TAG, "null or empty cursor returned!");
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    Logger.debug(TAG, "    contacts: " + data.getCount());
                    emptyView.setVisibility(View.GONE);
                }

                adapter.setCursor(data);

                break;

            default:
                break;
        }
    }

    @Override
    protected String[] getActionListenerList() {
        // invalidateData matches incoming actions with endsWith against these same suffixes, so
        // the two lists must stay in step.
        return new String[] {
                ".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH",
                ".CustomIntent.ACTION_EMERGENCY_CONTACTS_SYNCED"
        };
    }

    @Override
    public int getLayout() {
        return R.layout.emergency_contacts;
    }


    @Override
    protected void invalidateData(Intent intent) {
        String action = intent.getAction();

        if (action != null) {
            if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH")) {
                // The id is read again before the restart because onCreateLoader builds
                // ContactsLoader from circleId; with the old id the list would stay on the
                // previous circle.
                circleId = CircleManager.getInstance(this).getActiveCircleId();
                getSupportLoaderManager().restartLoader(LOADER_CONTACTS, null, this);
                ContactsSyncService.startSync(this, userId, circleId);
            } else if (action.endsWith(".CustomIntent.ACTION_EMERGENCY_CONTACTS_SYNCED")) {
                // A finished sync changes only the stored data, so reloading the same user and
                // circle is enough.
                getSupportLoaderManager().restartLoader(LOADER_CONTACTS, null, this);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.trackEvent("emergency_contacts_main_view");

        getSupportActionBar().setTitle(R.string.emergency_contacts_title);

        adapter = new ContactsAdapter(this);
        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ContactItemClickListener(this));

        emptyView = findViewById(R.id.emptyListSign);

        // The display name of the default locale's language, for example "English", is the lookup
        // key RemoteTexts gets for each screen text.
        String lang = Locale.getDefault().getDisplayLanguage();
        TextView emptyText = (TextView) findViewById(R.id.emptyListSignText);
        emptyText.setText(RemoteTexts.getText(this, lang, TextKey.EmergencyContactsEmptyText1));

        emptyText = (TextView) findViewById(R.id.emptyListSignTextMain);
        emptyText.setText(RemoteTexts.getText(this, lang, TextKey.EmergencyContactsEmptyText2));

        // The add button's label comes from RemoteTexts, and its clicks go to
        // AddButtonClickListener.
        addButton = (Button) findViewById(R.id.circleSettingsInviteFriendsButton);
        addButton.setText(RemoteTexts.getText(this, lang, TextKey.EmergencyContactsAddText));
        addButton.setOnClickListener(addClickListener);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The loader stays null for ids other than LOADER_CONTACTS.
        Loader<Cursor> loader = null;

        switch (id) {
            case LOADER_CONTACTS :
                Logger.debug(TAG, "onCreateLoader: ");
                loader = new ContactsLoader(this, userId, circleId);
                break;

            default:
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The callbacks interface is used without a type argument, so the data arrives as Object
        // and is cast back to Cursor here.
        handleLoadResult(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        Logger.debug(TAG, "onLoaderReset: ");
    }

    @Override
    public void onStart() {
        super.onStart();

        UserManager userMgr = UserManager.getInstance(this);
        String user = userMgr.getUserId();

        // With no user id the screen finishes. With a user but no circle id it stays open, but no
        // loader or sync is started.
        if (!TextUtils.isEmpty(user)) {
            userId = user;

            CircleManager cmgr = CircleManager.getInstance(this);
            String circle = cmgr.getActiveCircleId();
            if (!TextUtils.isEmpty(circle)) {
                circleId = circle;
                // initLoader reuses a loader that still exists under this id; onStop destroys it,
                // so in practice each start creates a new one with the current ids.
                getSupportLoaderManager().initLoader(LOADER_CONTACTS, null, this);
                ContactsSyncService.startSync(this, userId, circleId);
            } else {
                Logger.warn(TAG, "circle id not available!");
            }
        } else {
            Logger.warn(TAG, "user id not available!");
            finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Destroying the loader here is what forces the next onStart to load again.
        getSupportLoaderManager().destroyLoader(LOADER_CONTACTS);
    }
}
