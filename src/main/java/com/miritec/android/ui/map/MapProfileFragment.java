/*
 * Shows the sliding profile panel for one circle member, chosen by the id passed to newInstance.
 * The member is reloaded from the circles manager, and invalidateUi fills the name, the status
 * details, the address lines and the action buttons, and starts an ETA request. Broadcasts named
 * by getActionListenerList arrive in invalidateData, which reloads the member, ends a location
 * refresh or re-runs the place query. Between onStart and onStop a SqlBrite content-provider query
 * for the member's place alerts is subscribed. Each emission runs on an executor AsyncTask and is
 * fed to the adapter, whose observer rebuilds the place rows.
 */
package com.miritec.android.ui.map;

import com.miritec.android.R;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.DatabaseUtils;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import rx.Subscription;
import rx.functions.Action1;

import com.android.volley.Response;
import com.squareup.sqlbrite.SqlBrite;
import com.google.android.gms.maps.model.LatLng;
import com.miritec.android.AppExecutors;
import com.miritec.android.eta.EtaCalculator;
import com.miritec.android.data.map.MapLocation;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.models.gson.Place;
import com.miritec.android.models.gson.Places;
import com.miritec.android.places.PlacesProvider;
import com.miritec.android.services.InstantLocationService;
import com.miritec.android.ui.BackgroundTaskListener;
import com.miritec.android.ui.base.BaseFragment;
import com.miritec.android.ui.history.HistoryLauncher;
import com.miritec.android.ui.messages.MessageThreadActivity;
import com.miritec.android.ui.places.PlaceEditor;
import com.miritec.android.ui.premium.PremiumDialogs;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.CircleIntents;
import com.miritec.android.utils.KeyboardUtils;
import com.miritec.android.utils.TimeFormatter;
import com.miritec.utils360.widgets.PanelState;
import com.miritec.utils360.widgets.SlidingUpPanelLayout;

/**
 * For your own profile (mIsActiveMember) the fragment hides messaging and place alerts and shows
 * add place and leave circle. For another member it shows messaging, navigation, ETA, place alerts
 * and remove from circle.
 */
public class MapProfileFragment extends BaseFragment
{

    /**
     * Argument key under which newInstance stores the member id and onCreate reads it back.
     */
    private static final String EXTRA_MEMBER_ID = "EXTRA_MEMBER_ID";
    /**
     * True from startLocationUpdate until stopLocationUpdate; while set, invalidateAddressUi shows
     * the updating placeholder instead of an address.
     */
    private boolean mLocating;
    /**
     * Set once in onCreate by comparing the argument id with getMe().id; false when getMe() is
     * null.
     */
    boolean mIsActiveMember;
    private Animation mUpdateLocationAnimation;
    private ScrollView mScrollView;
    String mMemberId;
    FamilyMember mMember;
    private TextView mNameView;
    TextView mAddress1View;
    private TextView mAddress2View;
    private TextView mDetailsView;
    private ImageView mUpdateLocationView;
    private TextView mMessageView;
    TextView mNavigationView;
    private TextView mAddPlaceView;
    private TextView mHistoryView;
    /**
     * Member position used for the last ETA request; invalidateUi compares it with the current one
     * to avoid asking again.
     */
    private Location mMemberLastEtaLocation;
    /**
     * Own position used for the last ETA request; the navigation button also uses it as the route
     * origin.
     */
    Location mActiveMemberLastEtaLocation;
    private TextView mPlaceAlertsTitleView;
    private TextView mPlaceAlertsDescriptionView;
    private LinearLayout mPlacesListView;
    /**
     * Created only when viewing another member and null for your own profile; subscribePlaceAlerts
     * returns before touching it in that case.
     */
    MapProfilePlaceAlertSettingsAdapter mPlaceAlertSettingsAdapter;
    private Subscription mPlaceAlertSettingsSubscription;
    /**
     * True only while mPlaceAlertSettingsSubscription is live, so onPostExecute can discard
     * cursors that arrive after an unsubscribe.
     */
    private boolean mSubscribedToPlacesProvider;
    private ViewGroup mTroubleshootingView;
    private TextView mCircleRemovalButton;
    private View mCircleRemovalSection;
    /**
     * Rebuilds the place rows whenever the adapter reports changed data; registered in
     * onCreateView together with the adapter.
     */
    private final DataSetObserver mPlacesObserver = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            super.onChanged();
            invalidatePlaceAlertsSettings();
        }
    };
    /**
     * Passed to CircleIntents.removeFromCircle; it is assigned in the instance initializer at the
     * end of the class.
     */
    BackgroundTaskListener<FamilyMember> mRemoveFromCircleResultListener;

    /**
     * Builds the fragment with the member id kept in its arguments bundle, which Android restores
     * when it recreates the fragment.
     */
    public static MapProfileFragment newInstance(String memberId)
    {
        MapProfileFragment mapProfileFragment = new MapProfileFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_MEMBER_ID, memberId);
        mapProfileFragment.setArguments(bundle);
        return mapProfileFragment;
    }

    /**
     * Looks the member up again by id. The UI is redrawn only when resumed, because before
     * onCreateView the views do not exist yet. When the id is not found, mMember becomes null and
     * the views are left as they are.
     */
    private void invalidateMember()
    {
        mMember = mCirclesManager.getMemberById(mMemberId);
        if (mMember != null && isResumed())
        {
            invalidateUi();
        }
    }

    /**
     * The address area shows only when you are the member, or when the member is ACTIVE and shares
     * location. Otherwise both lines become INVISIBLE, which keeps their space in the layout.
     */
    final void invalidateAddressUi()
    {
        // && binds tighter than ||, so this reads mIsActiveMember || (state ACTIVE &&
        // shareLocation).
        if (mIsActiveMember || mMember.getState() == FamilyMember.State.ACTIVE && mMember.features.shareLocation)
        {
            if (mLocating)
            {
                mAddress1View.setText(R.string.ls_updating_address);
                mAddress2View.setText("");
            } else
            {
                if (mMember.isAddressSpecified())
                {
                    // The first line prefers "at <place name>", then "near <short address>", and
                    // is blank when neither exists.
                    String placeName = mMember.getPlaceName();
                    if (TextUtils.isEmpty(placeName))
                    {
                        if (TextUtils.isEmpty(mMember.getShortAddress()))
                        {
                            mAddress1View.setText("");
                        } else
                        {
                            mAddress1View.setText((new StringBuilder()).append(getString(R.string.ls_near)).append(" ").append(mMember.getShortAddress()).toString());
                        }
                    } else
                    {
                        mAddress1View.setText(getString(R.string.ls_at_place_name, placeName));
                    }
                    // A value of -1 means no arrival time. A recent arrival shows "since <time>";
                    // otherwise the line shows address line two plus the time elapsed since the
                    // last location update.
                    long placeSince = mMember.getPlaceSince();
                    if (placeSince != -1L && TimeFormatter.isRecent(placeSince))
                    {
                        mAddress2View.setText(getString(R.string.ls_since, TimeFormatter.formatTime(placeSince)));
                    } else
                    {
                        mAddress2View.setText((new StringBuilder()).append(mMember.getAddress2()).append(" - ").append(TimeFormatter.formatElapsed(mActivity, mMember.getLastLocationUpdate())).toString());
                    }
                } else
                {
                    mAddress2View.setText("");
                    // With no address yet, a member with a valid location gets an asynchronous
                    // lookup; one without gets the no-location text.
                    if (!mMember.hasValidLocation())
                    {
                        mAddress1View.setText(R.string.ls_no_location);
                    } else
                    {
                        mAddress1View.setText(R.string.ls_looking_up_address);
                        // Captures the location the lookup was started for, so the callback can
                        // ignore a result that arrives after the member has moved.
                        final MapLocation mapLocation = mMember.location;
                        mMember.location.startAddressUpdate(mActivity, new MapLocation.AddressUpdateListener()
                        {
                            @Override
                            public void onAddressUpdate(String address)
                            {
                                // Applies the result only if still resumed and the location is
                                // unchanged; re-entering invalidateAddressUi then takes the
                                // address branch above.
                                if (isResumed() && mapLocation.equals(mMember.location))
                                {
                                    if (mMember.isAddressSpecified())
                                    {
                                        invalidateAddressUi();
                                    } else
                                    {
                                        mAddress1View.setText(R.string.ls_no_location);
                                    }
                                }
                            }
                        });
                    }
                }
            }
            mAddress1View.setVisibility(View.VISIBLE);
            mAddress2View.setVisibility(View.VISIBLE);
        } else
        {
            mAddress1View.setVisibility(View.INVISIBLE);
            mAddress2View.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hides the title, description and list together when the adapter has no rows; without an
     * adapter the section stays visible.
     */
    final void invalidatePlaceAlertsUi()
    {
        int vis = View.VISIBLE;
        if (mPlaceAlertSettingsAdapter != null)
        {
            if (mPlaceAlertSettingsAdapter.getCount() == 0)
            {
                vis = View.GONE;
            }
        }
        mPlaceAlertsTitleView.setVisibility(vis);
        mPlaceAlertsDescriptionView.setVisibility(vis);
        mPlacesListView.setVisibility(vis);
    }

    /**
     * Recreates every row from the adapter, passing null as convertView so no old row view is
     * reused.
     */
    final void invalidatePlaceAlertsSettings()
    {
        mPlacesListView.removeAllViews();
        int count = mPlaceAlertSettingsAdapter.getCount();
        for (int i = 0; i < count; i++)
        {
            mPlacesListView.addView(mPlaceAlertSettingsAdapter.getView(i, null, mPlacesListView));
        }
    }

    /**
     * Fills the header, details, address and button visibility from mMember, and requests a new
     * ETA when either position has changed.
     */
    private void invalidateUi()
    {
        mNameView.setText(mMember.firstName);
        // Details stay hidden while the location is visible. An ACTIVE member who stopped sharing
        // shows the share-off time, and a STALE member shows the issue status plus the last update
        // time.
        if (mIsActiveMember || mMember.getState() == FamilyMember.State.ACTIVE && mMember.features.shareLocation)
        {
            mDetailsView.setVisibility(View.GONE);
        } else
        if (mMember.getState() == FamilyMember.State.ACTIVE)
        {
            mDetailsView.setText(getString(R.string.ls_wont_see_while, TimeFormatter.formatDateTime(mMember.features.shareOffTimestamp)));
            mDetailsView.setVisibility(View.VISIBLE);
        } else
        if (mMember.getState() == FamilyMember.State.STALE)
        {
            String lastLocationUpdateString = "";
            if (mMember.location != null)
            {
                lastLocationUpdateString = TimeFormatter.formatLastUpdate(mMember.location.getTime());
            }
            if (mMember.issues.action == null)
            {
                mDetailsView.setText((new StringBuilder()).append(mMember.issues.status).append(" ").append(lastLocationUpdateString).toString());
            } else
            {
                mDetailsView.setText(getString(R.string.last_active_status, mMember.issues.status, lastLocationUpdateString));
            }
            mDetailsView.setVisibility(View.VISIBLE);
        } else
        {
            // Any other state only makes the details visible and keeps whatever text they already
            // held.
            mDetailsView.setVisibility(View.VISIBLE);
        }
        invalidateAddressUi();
        int updateLocationVisibility;
        int historyVisibility;
        int navigationVisibility;
        int troubleshootingVisibility;
        // The refresh button shows for yourself or a member who shares location, but never while
        // the member is flagged disconnected.
        if ((mIsActiveMember || mMember.features.shareLocation) && !mMember.issues.disconnected)
        {
            updateLocationVisibility = View.VISIBLE;
        } else
        {
            updateLocationVisibility = View.GONE;
        }
        mUpdateLocationView.setVisibility(updateLocationVisibility);
        if (mMember.isHistoryEnabled())
        {
            historyVisibility = View.VISIBLE;
        } else
        {
            historyVisibility = View.GONE;
        }
        mHistoryView.setVisibility(historyVisibility);
        if (!mIsActiveMember && mMember.showOnMap() && mMember.hasValidLocation())
        {
            navigationVisibility = View.VISIBLE;
        } else
        {
            navigationVisibility = View.GONE;
        }
        mNavigationView.setVisibility(navigationVisibility);
        // An ETA needs another member with a valid location and your own valid location.
        if (!mIsActiveMember && mMember.hasValidLocation())
        {
            FamilyMember activeMember = mCirclesManager.getMe();
            if (activeMember != null && activeMember.hasValidLocation())
            {
                boolean updateEta = true;
                // Skips the request only when all four coordinates exactly equal the last
                // request's. On the first call both fields are null, so a request is always made;
                // after that, any change in either latitude or longitude asks again.
                if (mActiveMemberLastEtaLocation != null && mMemberLastEtaLocation != null)
                {
                    if (mActiveMemberLastEtaLocation.getLatitude() == activeMember.location.getLatitude() &&
                        mActiveMemberLastEtaLocation.getLongitude() == activeMember.location.getLongitude() &&
                        mMemberLastEtaLocation.getLatitude() == mMember.location.getLatitude() &&
                        mMemberLastEtaLocation.getLongitude() == mMember.location.getLongitude())
                    {
                        updateEta = false;
                    }
                }
                if (updateEta)
                {
                    EtaCalculator.requestEta(mActivity, activeMember.location, mMember.location, mEtaListener);
                    // Records which positions the pending request was made for.
                    mActiveMemberLastEtaLocation = activeMember.location;
                    mMemberLastEtaLocation = mMember.location;
                }
            }
        }
        // The troubleshooting block needs both a disconnected member and an issue action to offer.
        if (mMember.issues.disconnected && mMember.issues.action != null)
        {
            troubleshootingVisibility = View.VISIBLE;
        } else
        {
            troubleshootingVisibility = View.GONE;
        }
        mTroubleshootingView.setVisibility(troubleshootingVisibility);
        if (mPlaceAlertsDescriptionView != null)
        {
            mPlaceAlertsDescriptionView.setText(getString(R.string.place_alerts_member_description, mMember.firstName));
        }
        // The removal section is for leaving your own circle, or for an admin viewing another
        // member.
        FamilyMember activeMember = getCirclesManager().getMe();
        mCircleRemovalSection.setVisibility(mIsActiveMember || (activeMember != null && activeMember.isAdmin) ? View.VISIBLE : View.GONE);
    }

    /**
     * Only sets the flag and spins the icon. The request itself goes through
     * InstantLocationService in the click listener, and the matching updated broadcast in
     * invalidateData stops the spin.
     */
    final void startLocationUpdate()
    {
        mLocating = true;
        // The pivot is relative to the view itself, so the icon spins about its own centre. It
        // turns once a second and keeps spinning until stopLocationUpdate clears it.
        mUpdateLocationAnimation = new RotateAnimation(0.0F, 359F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        mUpdateLocationAnimation.setDuration(1000L);
        mUpdateLocationAnimation.setInterpolator(new LinearInterpolator());
        mUpdateLocationAnimation.setRepeatCount(Animation.INFINITE);
        mUpdateLocationView.startAnimation(mUpdateLocationAnimation);
    }

    /**
     * Clears the flag every time, and touches the view only when an animation was started.
     */
    private void stopLocationUpdate()
    {
        mLocating = false;
        if (mUpdateLocationAnimation != null)
        {
            mUpdateLocationView.clearAnimation();
            mUpdateLocationAnimation = null;
        }
    }

    /**
     * Example: for places with pids p1 and p2, the clause becomes "(place_id = 'p1' OR place_id =
     * 'p2')", with each pid quoted by sqlEscapeString. It is appended to "circle_id = ? AND
     * member_id = ? AND ", with the active circle id and member id as arguments, and rows are
     * ordered by place name. Each emission goes to mPlaceAlertSettingsChangeAction.
     */
    private void subscribePlaceAlerts()
    {
        // Drops any earlier subscription first, so repeated calls from onStart and places-updated
        // broadcasts never stack queries.
        unsubscribePlaceAlerts();
        if (mIsActiveMember)
        {
            return;
        }
        Circle circle = getCirclesManager().getActiveCircle();
        // With no active circle, no query is made and only the section visibility is refreshed.
        if (circle == null)
        {
            invalidatePlaceAlertsUi();
            return;
        }
        Places places = circle.getPlaces();
        StringBuilder placeWhere = new StringBuilder();
        if (places != null && places.size() > 0)
        {
            placeWhere.append("(");
            int size = places.size();
            int i = 0;
            while (i < size)
            {
                Place place = places.get(i);
                placeWhere.append("place_id").append(" = ").append(DatabaseUtils.sqlEscapeString(place.getPid()));
                // The separator is added between terms only, so the last term is not followed by a
                // dangling OR.
                if (i != size - 1)
                {
                    placeWhere.append(" OR ");
                }
                i++;
            }
            placeWhere.append(")");
            mPlaceAlertSettingsSubscription = SqlBrite.create().wrapContentProvider(mActivity.getContentResolver()).createQuery(PlacesProvider.PLACE_ALERTS_URI, new String[] {
                "_id", "circle_id", "place_id", "place_name", "place_type", "arrives", "leaves"
            }, (new StringBuilder()).append("circle_id = ? AND member_id = ? AND ").append(placeWhere.toString()).toString(), new String[] {
                getCirclesManager().getActiveCircleId(), mMemberId
            }, "place_name ASC", true).subscribe(mPlaceAlertSettingsChangeAction);
            mSubscribedToPlacesProvider = true;
            return;
        } else
        {
            // A circle without places makes no query; the section follows the adapter's current
            // rows.
            invalidatePlaceAlertsUi();
            invalidatePlaceAlertsSettings();
            return;
        }
    }

    /**
     * Acts only while subscribed, so extra calls do nothing. Clearing the adapter cursor drops the
     * rows tied to the old query.
     */
    private void unsubscribePlaceAlerts()
    {
        if (mSubscribedToPlacesProvider)
        {
            mPlaceAlertSettingsSubscription.unsubscribe();
            mPlaceAlertSettingsAdapter.changeCursor(null);
            mSubscribedToPlacesProvider = false;
        }
    }

    /**
     * invalidateData matches incoming actions against these by suffix using endsWith.
     */
    @Override
    protected String[] getActionListenerList()
    {
        return (new String[] {
            ".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED", ".UpdateService.ACTION_PLACES_UPDATED", ".instantlocationservice.updated"
        });
    }

    public String getMemberId()
    {
        return mMemberId;
    }

    /**
     * Null or empty actions are ignored. A circle update reloads the member. A location update
     * stops the spinner and reloads, but only when its user id matches this member, ignoring case.
     * A places update re-runs the place query.
     */
    @Override
    protected void invalidateData(Intent intent)
    {
        String action = intent == null ? null : intent.getAction();
        if (TextUtils.isEmpty(action))
        {
            return;
        }
        if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED"))
        {
            invalidateMember();
            return;
        }
        if (action.endsWith(".instantlocationservice.updated"))
        {
            if (intent.hasExtra(".instantlocationservice.updated.userId"))
            {
                String userId = intent.getStringExtra(".instantlocationservice.updated.userId");
                if (!TextUtils.isEmpty(userId) && userId.equalsIgnoreCase(mMemberId))
                {
                    stopLocationUpdate();
                    invalidateMember();
                }
            }
        } else
        if (action.endsWith(".UpdateService.ACTION_PLACES_UPDATED"))
        {
            subscribePlaceAlerts();
            return;
        }
    }

    /**
     * Reads the member id and decides whether the profile is your own, before any view is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getArguments().containsKey(EXTRA_MEMBER_ID);
        if (getArguments() != null)
        {
            mMemberId = getArguments().getString(EXTRA_MEMBER_ID);
            mIsActiveMember = mCirclesManager.getMe() != null && TextUtils.equals(mCirclesManager.getMe().id, mMemberId);
        }
    }

    /**
     * Returns no view when the member cannot be found. Otherwise it binds the views, sets
     * per-viewer visibility and attaches the click listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        invalidateMember();
        if (mMember == null)
        {
            return null;
        } else
        {
            mScrollView = (ScrollView)inflater.inflate(R.layout.map_profile_fragment, null);
            mNameView = (TextView)mScrollView.findViewById(R.id.name);
            mAddress1View = (TextView)mScrollView.findViewById(R.id.address1);
            mAddress2View = (TextView)mScrollView.findViewById(R.id.address2);
            mDetailsView = (TextView)mScrollView.findViewById(R.id.details);
            mUpdateLocationView = (ImageView)mScrollView.findViewById(R.id.update_location);
            mMessageView = (TextView)mScrollView.findViewById(R.id.button_message);
            mAddPlaceView = (TextView)mScrollView.findViewById(R.id.button_add_place);
            mHistoryView = (TextView)mScrollView.findViewById(R.id.button_history);
            mNavigationView = (TextView)mScrollView.findViewById(R.id.button_navigation);
            mTroubleshootingView = (ViewGroup)mScrollView.findViewById(R.id.troubleshooting);
            // Place alert views and the adapter exist only for another member's profile; every
            // place method relies on this.
            if (!mIsActiveMember)
            {
                mPlaceAlertsTitleView = (TextView)mScrollView.findViewById(R.id.places_title);
                mPlaceAlertsDescriptionView = (TextView)mScrollView.findViewById(R.id.places_description);
                mPlacesListView = (LinearLayout)mScrollView.findViewById(R.id.places_list);
                mPlaceAlertSettingsAdapter = new MapProfilePlaceAlertSettingsAdapter(mActivity);
                mPlaceAlertSettingsAdapter.registerDataSetObserver(mPlacesObserver);
            }
            View circleSeparator = mScrollView.findViewById(R.id.circle_separator);
            circleSeparator.setVisibility(mIsActiveMember ? View.GONE : View.VISIBLE);
            mCircleRemovalSection = mScrollView.findViewById(R.id.circle_removal_section);
            mCircleRemovalButton = (TextView)mScrollView.findViewById(R.id.circle_removal);
            mCircleRemovalButton.setText(mIsActiveMember ? R.string.leave_circle : R.string.ls_remove_from_circle);
            mCircleRemovalButton.setOnClickListener(mCircleRemovalClickListener);
            mScrollView.findViewById(R.id.title_bar).setOnClickListener(mMiniProfileClickListener);
            // Called directly because invalidateMember above skipped the redraw while the fragment
            // was not yet resumed.
            invalidateUi();
            mUpdateLocationView.findViewById(R.id.update_location).setOnClickListener(mLocationUpdateClickListener);
            mMessageView.setVisibility(mIsActiveMember ? View.GONE : View.VISIBLE);
            mMessageView.setOnClickListener(mMessageClickListener);
            mAddPlaceView.setVisibility(mIsActiveMember ? View.VISIBLE : View.GONE);
            mAddPlaceView.setOnClickListener(mAddPlaceClickListener);
            mHistoryView.setOnClickListener(mHistoryClickListener);
            mNavigationView.setOnClickListener(mNavigationClickListener);
            mScrollView.findViewById(R.id.places_member_button).setOnClickListener(mAddPlaceClickListener);
            return mScrollView;
        }
    }

    /**
     * Brings the spinner in line with the service, since a refresh may have started or finished
     * while paused, then reloads the member and redraws.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (InstantLocationService.isLocating(mMemberId))
        {
            mLocating = true;
            startLocationUpdate();
        } else
        {
            stopLocationUpdate();
        }
        invalidateMember();
    }

    /**
     * The place query is live only between onStart and onStop.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        subscribePlaceAlerts();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        unsubscribePlaceAlerts();
    }

    /**
     * Runs each emitted query off the main thread on the app executor instead of in the subscriber
     * itself.
     */
    private final Action1<SqlBrite.Query> mPlaceAlertSettingsChangeAction = new Action1<SqlBrite.Query>()
    {
        @Override
        public void call(SqlBrite.Query v)
        {
            (new RunPlaceAlertSettingsCursor(v)).executeOnExecutor(AppExecutors.getExecutor());
        }
    };
    /**
     * The value is handled as seconds and rounded up to whole minutes. Examples: 125 gives
     * ceil(2.08) = 3 min; 0 gives 1 min; 3540 gives 59 min; 3600 gives 60 and -1 both show more
     * than an hour. Responses that arrive while not resumed are dropped.
     */
    private final Response.Listener<Integer> mEtaListener = new Response.Listener<Integer>()
    {
        @Override
        public void onResponse(Integer eta)
        {
            if (!isResumed())
            {
                return;
            }
            int etaMinutes = 0;
            if (eta.intValue() != 0)
            {
                etaMinutes = (int)Math.ceil((float)eta.intValue() / 60F);
            } else
            {
                etaMinutes = 1;
            }
            if (eta.intValue() == -1)
            {
                mNavigationView.setText(R.string.ls_more_than_hour);
                return;
            }
            if (etaMinutes > 59)
            {
                mNavigationView.setText(R.string.ls_more_than_hour);
                return;
            } else
            {
                mNavigationView.setText(String.format(getString(R.string.ls_mins), Integer.valueOf(etaMinutes)));
                return;
            }
        }
    };

    /**
     * Runs a SqlBrite query on a background thread and passes the cursor to the adapter on the
     * main thread.
     */
    class RunPlaceAlertSettingsCursor extends AsyncTask<Void, Void, Cursor>
    {
        private SqlBrite.Query aQuery;

        public RunPlaceAlertSettingsCursor(SqlBrite.Query query)
        {
            aQuery = query;
        }

        @Override
        protected Cursor doInBackground(Void... params)
        {
            Cursor cursor = null;
            if (aQuery != null)
            {
                cursor = aQuery.run();
            }
            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor result)
        {
            // If unsubscribed while the query ran, the cursor is closed here instead of reaching
            // the adapter.
            if (!mSubscribedToPlacesProvider)
            {
                if (result != null)
                {
                    result.close();
                }
                return;
            }
            // The adapter takes over the cursor; unsubscribePlaceAlerts later replaces it with
            // null.
            mPlaceAlertSettingsAdapter.changeCursor(result);
            invalidatePlaceAlertsUi();
        }
    }

    /**
     * A tap on the title bar expands a collapsed panel to anchored, and from anchored clears the
     * map selection. Other panel states, or no panel at all, do nothing.
     */
    private View.OnClickListener mMiniProfileClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            SlidingUpPanelLayout panel = (SlidingUpPanelLayout)mActivity.findViewById(R.id.sliding_layout);
            if (panel == null)
            {
                return;
            }
            switch (panel.getPanelState())
            {
            default:
                break;

            case ANCHORED:
                MainMapManager.clearSelection(mActivity);
                break;

            case COLLAPSED:
                Analytics.track("mini-profile-profile");
                panel.setPanelState(com.miritec.utils360.widgets.PanelState.ANCHORED);
                break;
            }
        }
    };
    /**
     * When offline, only the offline dialog shows. Otherwise the spinner starts and the address
     * redraws as updating before the request is sent, so the user sees feedback right away.
     */
    private View.OnClickListener mLocationUpdateClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (!KeyboardUtils.isOnline(mActivity))
            {
                CircleIntents.showOfflineDialog(mActivity);
                return;
            } else
            {
                Analytics.track("actionbar-update");
                startLocationUpdate();
                invalidateAddressUi();
                InstantLocationService.requestLocation(mActivity, mMemberId, mCirclesManager.getActiveCircleId());
                return;
            }
        }
    };
    /**
     * Opens the message thread with this member in the active circle.
     */
    private View.OnClickListener mMessageClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Analytics.track("actionbar-message");
            MessageThreadActivity.start(mActivity, mCirclesManager.getActiveCircleId(), mMember.getId(), true);
        }
    };
    /**
     * Without the add-place feature a premium dialog shows instead. Otherwise the editor opens at
     * the member's point, or with null when the member has no location.
     */
    private View.OnClickListener mAddPlaceClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Analytics.track("actionbar-addplace");
            if (!mCirclesManager.getFeatures().canAddPlace())
            {
                PremiumDialogs.create(mActivity, "places-miniprofile-premium-show", "places-miniprofile-premium-click").show();
                return;
            } else
            {
                LatLng point = null;
                if (mMember.location != null)
                {
                    point = mMember.location.getPoint();
                }
                PlaceEditor.start(mActivity, point);
                return;
            }
        }
    };
    /**
     * Opens this member's location history in the active circle.
     */
    private View.OnClickListener mHistoryClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Analytics.track("actionbar-history");
            HistoryLauncher.start(mActivity, mCirclesManager.getActiveCircleId(), mMember.getId());
        }
    };
    /**
     * Starts navigation from the own position recorded at the last ETA request to the member's
     * current location.
     */
    private View.OnClickListener mNavigationClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Analytics.track("actionbar-eta");
            KeyboardUtils.startNavigation(mActivity, mActiveMemberLastEtaLocation, mMember.location);
        }
    };
    /**
     * Does nothing without an active circle; the outcome is reported to
     * mRemoveFromCircleResultListener.
     */
    private View.OnClickListener mCircleRemovalClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Circle circle = getCirclesManager().getActiveCircle();
            if (circle == null)
            {
                return;
            } else
            {
                CircleIntents.removeFromCircle(mActivity, circle, mMember, mRemoveFromCircleResultListener);
                return;
            }
        }
    };

    {
        // Assigned in an instance initializer, which runs before any lifecycle method can use it.
        mRemoveFromCircleResultListener = new BackgroundTaskListener<FamilyMember>()
        {
            @Override
            public void onBackgroundTaskError(Exception aException)
            {
                // Failures are shown as a long toast carrying the exception's message.
                Toast.makeText(mActivity, aException.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onBackgroundTaskCancelled()
            {
            }

            @Override
            public void onBackgroundTaskResult(FamilyMember aMember)
            {
                // Analytics tells leaving your own circle apart from removing someone else.
                String key;
                if (!mIsActiveMember)
                {
                    key = "profile-circle-deletefm";
                } else
                {
                    key = "profile-circle-leave-done";
                }
                Analytics.track(key);
                SlidingUpPanelLayout panel = (SlidingUpPanelLayout)mActivity.findViewById(R.id.sliding_layout);
                if (panel != null)
                {
                    // Hides the whole panel once the removal succeeds.
                    panel.setPanelState(PanelState.HIDDEN);
                }
            }
        };
    }
}
