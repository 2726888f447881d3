/*
 * Hosts the main map screen: a Google map, a member carousel, a sliding profile panel and an
 * optional banner. Selection and circle changes arrive either as launch arguments, handled once in
 * onCreate, or as broadcast actions, handled in invalidateData. Both paths feed tryShowMap and
 * selectMember, and the four panel state methods keep the panel, profile pager, carousel offset
 * and map padding in step. onCreateView must run before tryShowMap or the state methods, since
 * they read the panel layout, manager and views it creates. The static intent builders produce the
 * launch arguments that onCreate reads.
 */
package com.miritec.android.ui.map;

import com.miritec.android.R;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.miritec.android.data.CircleManager;
import com.miritec.android.messaging.PreferenceHelper;
import com.miritec.android.location.LocationDispatch;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.places.PlacesSyncService;
import com.miritec.android.services.InstantLocationService;
import com.miritec.android.ui.MainMapActivity;
import com.miritec.android.ui.RequestUserAlert;
import com.miritec.android.ui.base.LauncherActivity;
import com.miritec.android.ui.base.MainFragmentActivity;
import com.miritec.android.ui.family.FamilyInviteDialogs;
import com.miritec.android.ui.map.base.L360MapFragment;
import com.miritec.android.ui.map.base.MapManager;
import com.miritec.android.ui.members.MemberActions;
import com.miritec.android.ui.views.MainMapView;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.CircleIntents;
import com.miritec.android.utils.DisplayUtils;
import com.miritec.android.utils.KeyboardUtils;
import com.miritec.utils360.widgets.PanelState;
import com.miritec.utils360.widgets.PanelSlideListener;
import com.miritec.utils360.widgets.SlidingUpPanelLayout;

public class MainMapFragment extends L360MapFragment {
    private MainMapManager mMainMapManager;
    /**
     * Set in onCreate when the launch action asks for an expanded selection, and read once in
     * onCreateView, where the panel layout first exists.
     */
    private boolean mAnchorPanelOnCreate;
    /**
     * True while the map is visible and the progress overlay is gone; tryShowMap uses it to act
     * only when visibility must change.
     */
    private boolean mIsMapShowing = false;
    /**
     * False until tryShowMap has run once, so the first call always shows or hides the map even if
     * mIsMapShowing already matches.
     */
    private boolean mTriedToShow = false;

    private SlidingUpPanelLayout mPanelLayout;

    private MapCarouselFragment mCarouselFragment;
    private MapProfilePagerFragment mMapProfilePagerFragment;
    private MapBannerFragment mapBannerFragment;

    private View mCarouselContainerView;
    private View mProgressOverlay;

    public static final String ACTION_UPDATE_MEMBER = ".MainMapFragment.ACTION_UPDATE_MEMBER";
    public static final String ACTION_SELECT_MEMBER = ".MainMapFragment.ACTION_SELECT_MEMBER";
    public static final String ACTION_SELECT_MEMBER_EXPANDED = ".MainMapFragment.ACTION_SELECT_MEMBER_EXPANDED";
    public static final String ACTION_SET_CIRCLE = ".MainMapFragment.ACTION_SET_CIRCLE";
    public static final String ACTION_RESEND_INVITE = ".MainMapFragement.RESEND_INVITE";

    /**
     * Panel slide offset from which the toolbar is opaque and titled; below it the toolbar is
     * transparent.
     */
    private final static float TITLE_PANEL_SLIDE_DISPLAY_OFFSET = 0.90f;

    View mStatusBarColorHackView;
    Toolbar mLightToolbar;

    @Override
    protected String[] getActionListenerList() {
        // invalidateData matches these actions by suffix with endsWith. The NO_CHANGE and
        // notification actions have no branch there, so they reach it without effect.
        return new String[]
                {
                        ".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH",
                        ".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED",
                        ".CustomIntent.ACTION_ACTIVE_CIRCLE_NO_CHANGE",
                        ".CustomIntent.ACTION_CIRCLE_UPDATE_FAILED",
                        ".FamilyOverlay.ACTION_LOADED",
                        ".MainMapManager.ACTION_SELECT_MEMBER",
                        ".MainMapManager.ACTION_CLEAR_SELECTION",
                        ".NotificationCenterManager.NOTIFICATION_UPDATE",
                        ".NotificationCenterManager.NOTIFICATIONS_MARKED_AS_READ",
                };

    }

    @Override
    protected void invalidateData(Intent intent) {
        // Circle switches also restart the place alert sync for the new active circle, while the
        // other circle and overlay updates only re-check map visibility.
        if (intent != null) {
            String action = intent.getAction();

            if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH")) {
                tryShowMap();
                syncPlaceAlertSettings();
            } else if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED") ||
                    action.endsWith(".CustomIntent.ACTION_CIRCLE_UPDATE_FAILED") ||
                    action.endsWith(".FamilyOverlay.ACTION_LOADED")) {
                tryShowMap();
            } else if (action.endsWith(".MainMapManager.ACTION_SELECT_MEMBER")) {
                String memberId = intent.getStringExtra(".CustomIntent.EXTRA_MEMBER_ID");
                TextUtils.isEmpty(memberId);
                // A selection broadcast without a member id is ignored, so the panel keeps its
                // state.
                if (!TextUtils.isEmpty(memberId)) {
                    selectMember(memberId);
                }

            } else if (action.endsWith(".MainMapManager.ACTION_CLEAR_SELECTION")) {
                stateHidden();
            }
        }
    }

    public static Intent getIntent(Context context) {
        return new Intent(context, MainMapActivity.class);
    }

    public static Intent getSelectMemberAndStartUpdateIntent(Context context, String memberId, String circleId) {
        Bundle bundle = new Bundle();
        bundle.putString(".CustomIntent.EXTRA_MEMBER_ID", memberId);
        bundle.putString(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
        bundle.putString(".CustomIntent.EXTRA_ACTION", ACTION_UPDATE_MEMBER);

        Intent intent = MainMapActivity.createIntent(context);
        // The category joins action, circle id and member id, so intents for different members or
        // circles are not equal under Intent.filterEquals even though their component is the same.
        intent.addCategory(ACTION_UPDATE_MEMBER + circleId + memberId);
        intent.putExtras(bundle);
        return intent;
    }

    public static Intent getSelectMemberIntent(Context context, String memberId, String circleId) {
        Bundle bundle = new Bundle();
        bundle.putString(".CustomIntent.EXTRA_MEMBER_ID", memberId);
        bundle.putString(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
        bundle.putString(".CustomIntent.EXTRA_ACTION", ACTION_SELECT_MEMBER);

        Intent intent = MainMapActivity.createIntent(context);
        intent.addCategory(ACTION_SELECT_MEMBER + circleId + memberId);
        intent.putExtras(bundle);
        return intent;
    }

    public static Intent getSelectMemberExpandedIntent(Context context, String memberId, String circleId) {
        Bundle bundle = new Bundle();
        bundle.putString(".CustomIntent.EXTRA_MEMBER_ID", memberId);
        bundle.putString(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
        bundle.putString(".CustomIntent.EXTRA_ACTION", ACTION_SELECT_MEMBER_EXPANDED);

        Intent intent = MainMapActivity.createIntent(context);
        intent.addCategory(ACTION_SELECT_MEMBER_EXPANDED + circleId + memberId);
        intent.putExtras(bundle);
        return intent;
    }

    public static Intent getResendInviteIntent(Context context, String memberId, String circleId) {
        Bundle bundle = new Bundle();
        bundle.putString(".CustomIntent.EXTRA_MEMBER_ID", memberId);
        bundle.putString(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
        bundle.putString(".CustomIntent.EXTRA_ACTION", ACTION_RESEND_INVITE);

        Intent intent = MainMapActivity.createIntent(context);
        intent.addCategory(ACTION_RESEND_INVITE + circleId + memberId);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Handle an action passed in through the arguments.
        Bundle arguments = getArguments();
        // Launch arguments come from the static builders above: the action decides what happens,
        // and a missing action or circle id skips all of it.
        if (arguments != null) {
            String action = arguments.getString(".CustomIntent.EXTRA_ACTION");
            if (!TextUtils.isEmpty(action)) {
                String circleId = arguments.getString(".CustomIntent.EXTRA_CIRCLE_ID");
                if (!TextUtils.isEmpty(circleId)) {
                    String memberId = arguments.getString(".CustomIntent.EXTRA_MEMBER_ID");
                    if (action.equals(ACTION_SELECT_MEMBER) ||
                            action.equals(ACTION_SELECT_MEMBER_EXPANDED) ||
                            action.equals(ACTION_UPDATE_MEMBER)) {
                        // All three select actions record the selection; only the expanded one
                        // anchors the panel, and only the update one also asks for a fresh
                        // location of that member.
                        MainMapManager.selectMember(mActivity, memberId);
                        if (action.equals(ACTION_SELECT_MEMBER_EXPANDED)) {
                            // We'll anchor the panel in onCreateView, since the latter will be called right after this.
                            mAnchorPanelOnCreate = true;
                        }
                        if (action.equals(ACTION_UPDATE_MEMBER)) {
                            InstantLocationService.requestLocation(mActivity, memberId, circleId);
                        }
                    } else if (action.equals(ACTION_RESEND_INVITE)) {
                        FamilyInviteDialogs.showResendInviteDialog(mActivity.getSupportFragmentManager(), circleId, memberId);
                    }
                    if (!TextUtils.isEmpty(circleId)) {
                        // Runs for every recognised or unrecognised action once a circle id is
                        // present, so the map opens on the circle the intent names.
                        mCirclesManager.switchToCircle(circleId);
                    }
                }
            }
        }

        // Child fragments are created only on a first start; after recreation the child fragment
        // manager has restored them, so they are looked up by container id instead of added twice.
        if (savedInstanceState == null) {
            mCarouselFragment = new MapCarouselFragment();
            mMapProfilePagerFragment = MapProfilePagerFragment.newInstance();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.mapCarouselFragmentContainer, mCarouselFragment)
                    .add(R.id.mapProfilePagerFragmentContainer, mMapProfilePagerFragment)
                    .commit();
        } else {
            mCarouselFragment = (MapCarouselFragment) getChildFragmentManager()
                    .findFragmentById(R.id.mapCarouselFragmentContainer);
            mMapProfilePagerFragment = (MapProfilePagerFragment) getChildFragmentManager()
                    .findFragmentById(R.id.mapProfilePagerFragmentContainer);
            mapBannerFragment = (MapBannerFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map_banner_container);
        }
        // The banner fragment is kept even when not attached; tryShowMap adds or removes it as
        // conditions change.
        if (mapBannerFragment == null) {
            mapBannerFragment = new MapBannerFragment();
        }

        syncPlaceAlertSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The toolbar belongs to the hosting activity, so it is reset here with this screen's
        // navigation icon, click handlers and profile menu. The status bar view is looked up only
        // when a toolbar exists.
        mLightToolbar = (Toolbar) mActivity.findViewById(R.id.toolbar);
        if (mLightToolbar != null) {
            mStatusBarColorHackView = mActivity.findViewById(R.id.statusbar_color_hack);
            mLightToolbar.setNavigationIcon(R.drawable.ic_clear_search_api_21);
            mLightToolbar.setNavigationOnClickListener(mUpClickListener);
            mLightToolbar.setOnMenuItemClickListener(mToolbarMenuItemClickListener);
            mLightToolbar.getMenu().clear();
            mLightToolbar.inflateMenu(R.menu.menu_profile);
        }

        View mView = inflater.inflate(R.layout.fragment_main_map, container, false);
        mPanelLayout = (SlidingUpPanelLayout) mView.findViewById(R.id.sliding_layout);

        Point point = new Point();
        mActivity.getWindowManager().getDefaultDisplay().getSize(point);
        // Parallax offset is a quarter of the display height: for a 1920 px tall display, 0.25 ×
        // 1920 = 480 px.
        mPanelLayout.setParalaxOffset((int) (0.25f * point.y));
        mPanelLayout.setPanelSlideListener(mPanelSlideListener);
        mProgressOverlay = mView.findViewById(R.id.progress_overlay);

        GoogleMapOptions googleMapOptions = new GoogleMapOptions().mapToolbarEnabled(false);


        // Camera choice: the last saved camera position first, else the last known device location
        // at zoom 4, else the map's own default.
        if (MainMapManager.sLastCameraPosition != null) {
            googleMapOptions.camera(MainMapManager.sLastCameraPosition);
        } else {
            Location location = LocationDispatch.getStickyLocation(mActivity);
            if (location != null) {
                googleMapOptions.camera(CameraPosition
                        .fromLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 4));
            }
        }

        MainMapView mapView = new MainMapView(mActivity, googleMapOptions);

        RelativeLayout mFragmentContainer = (RelativeLayout) mView.findViewById(R.id.map_fragment_container);
        // Added at index 0 so the map is drawn beneath the other children of the container.
        mFragmentContainer.addView(mapView, 0);
        mMainMapManager = new MainMapManager(mActivity, mapView);
        mCarouselContainerView = mView.findViewById(R.id.mapCarouselFragmentContainer);

        // Done here, not in onCreate, because stateAnchored needs mPanelLayout, which is only
        // inflated above.
        if (mAnchorPanelOnCreate) {
            stateAnchored();
        }

        // The base call comes after mMainMapManager is assigned, so getManager() returns the new
        // manager rather than null during it.
        super.onCreateView(inflater, container, savedInstanceState);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackEvent("Main");
        Analytics.trackEvent("map-tab-enter");
        tryShowMap();

        // A selection made while the fragment was paused is reapplied. The post defers it until
        // the current main thread message has finished, after onResume returns.
        if (MainMapManager.isMemberSelected()) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    selectMember(MainMapManager.getSelectedMemberId());
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Counts map starts up to 5 and then stops writing. With 5 stored, the next value is 6,
        // which fails the check, so the stored count stays 5.
        int map_starts_count = PreferenceHelper.getInt(mActivity, "rate_dialog_map_starts_count", 0) + 1;
        if (map_starts_count <= 5) {
            PreferenceHelper.putInt(mActivity, "rate_dialog_map_starts_count", map_starts_count);
        }

        Analytics.startSession(mActivity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped with the view, so getManager() returns null until onCreateView builds a new
        // manager.
        mMainMapManager = null;
    }

    @Override
    public MapManager getManager() {
        return mMainMapManager;
    }

    private void syncPlaceAlertSettings() {
        PlacesSyncService.startSync(mActivity, CircleManager.getInstance(mActivity).getActiveCircleId(), false);
    }


    private void tryShowMap() {
        // showMap and hideMap cannot both be true, since they need opposite isShowable values.
        // After the first call, each fires only on a change of visibility. Example: showable, with
        // mIsMapShowing true and mTriedToShow true, gives neither, so the map is not re-zoomed.
        boolean isMapShowable = mMainMapManager.isShowable();
        boolean showMap = isMapShowable && (!mIsMapShowing || !mTriedToShow);
        boolean hideMap = !isMapShowable && (mIsMapShowing || !mTriedToShow);

        if (showMap) {
            String selectedMemberId = MainMapManager.getSelectedMemberId();
            FamilyMember selectedFamilyMember = null;
            if (!TextUtils.isEmpty(selectedMemberId)) {
                selectedFamilyMember = mCirclesManager.getActiveCircle().getFamilyMember(selectedMemberId);
            }
            // A stored member id that is no longer in the active circle is cleared, and the map is
            // then shown with no selection (null).
            if (selectedFamilyMember == null) {
                MainMapManager.clearSelection(mActivity);
            }
            mMainMapManager.doOnMapVisible(selectedFamilyMember);
            invalidateMapPadding();
            mProgressOverlay.setVisibility(View.GONE);
            MainFragmentActivity.sHasZoomedInFamily = true;
            mIsMapShowing = true;
            // Launch timing is reported once: the time since launch, in seconds, is sent, then the
            // start time is reset to -1 so later calls skip it. For example, 2350 ms elapsed gives
            // 2.35.
            if (LauncherActivity.sLaunchStartTime != -1) {
                final float time = (System.currentTimeMillis() - LauncherActivity.sLaunchStartTime) / 1000f;
                Analytics.trackEvent("map-load-time", time);
                LauncherActivity.sLaunchStartTime = -1;
            }
        } else if (hideMap) {
            mProgressOverlay.setVisibility(View.VISIBLE);
            mIsMapShowing = false;
        }


        // The banner shows only while the panel is hidden and setupIfNeeded returns true;
        // otherwise it is removed if attached. The isAdded checks stop the same fragment from
        // being added or removed twice.
        if (!mPanelLayout.getPanelState().equals(PanelState.HIDDEN) || !mapBannerFragment.setupIfNeeded(mActivity)) {
            if (mapBannerFragment.isAdded()) {
                getChildFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                        .remove(mapBannerFragment)
                        .commit();
            }
        } else if (!mapBannerFragment.isAdded()) {
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .add(R.id.map_banner_container, mapBannerFragment)
                    .commit();
        }

        // Set after both branches so the first-call rule above applies once.
        mTriedToShow = true;
    }

    private void invalidateMapPadding() {
        if (mMainMapManager != null) {
            Resources resources = mActivity.getResources();
            // With a member selected the bottom padding leaves room for the carousel, and the top
            // uses the fixed toolbar height. Without one, the top padding reaches the current
            // bottom edge of the toolbar.
            int bottomPadding = MainMapManager.isMemberSelected() ?
                    (resources.getDimensionPixelSize(R.dimen.map_bottom_padding_carousel)) :
                    (resources.getDimensionPixelSize(R.dimen.map_bottom_padding_no_carousel));
            int topPadding = !MainMapManager.isMemberSelected() ? mLightToolbar.getBottom() :
                    mActivity.getResources().getDimensionPixelSize(R.dimen.toolbar_compat_height);
            mMainMapManager.setPadding(0, topPadding, 0, bottomPadding);
        }
    }

    final void selectMember(String memberId) {
        // A hidden panel is first brought to collapsed so the chosen member's profile can be seen;
        // anchored and expanded panels keep their state.
        if (mPanelLayout.getPanelState().equals(PanelState.HIDDEN)) {
            stateCollapsed();
        }

        FamilyMember familyMember = getCirclesManager().getMemberById(memberId);
        if (familyMember != null) {
            updateOptionsMenu(familyMember);
            // The title is set only when the toolbar is opaque; otherwise onPanelSlide fills it in
            // once the panel slides past the threshold.
            if (!isToolbarTransparent() && !TextUtils.isEmpty(familyMember.firstName)) {
                mLightToolbar.setTitle(familyMember.firstName);
            }
        }

        mMapProfilePagerFragment.selectMember(memberId);
    }

    /**
     * Each state method sets the panel state only if it differs, then aligns the profile pager,
     * the carousel offset and the map padding. onPanelAnchored, onPanelCollapsed, onPanelExpanded
     * and onPanelHidden call these when the user drags the panel, so no state method should
     * trigger its own callback loop beyond that.
     */
    final void stateAnchored() {
        if (!mPanelLayout.getPanelState().equals(PanelState.ANCHORED)) {
            mPanelLayout.setPanelState(PanelState.ANCHORED);
        }

        mMapProfilePagerFragment.setExpanded(true);
        moveDownCarousel();
        invalidateMapPadding();
    }

    final void stateCollapsed() {
        // The banner is taken off as soon as the panel leaves hidden. This is also the only state
        // that raises the carousel.
        if (mapBannerFragment != null && mapBannerFragment.isAdded()) {
            getChildFragmentManager().beginTransaction().remove(mapBannerFragment).commit();
        }
        if (!mPanelLayout.getPanelState().equals(PanelState.COLLAPSED)) {
            mPanelLayout.setPanelState(PanelState.COLLAPSED);
        }

        mMapProfilePagerFragment.setExpanded(true);
        moveUpCarousel();
        invalidateMapPadding();
    }

    final void stateExpanded() {
        if (!mPanelLayout.getPanelState().equals(PanelState.EXPANDED)) {
            mPanelLayout.setPanelState(PanelState.EXPANDED);
        }

        mMapProfilePagerFragment.setExpanded(true);
        moveDownCarousel();
        invalidateMapPadding();
    }

    final void stateHidden() {
        if (!mPanelLayout.getPanelState().equals(PanelState.HIDDEN)) {
            mPanelLayout.setPanelState(PanelState.HIDDEN);
        }

        // Only the hidden state marks the profile pager as not expanded.
        mMapProfilePagerFragment.setExpanded(false);
        moveDownCarousel();
        invalidateMapPadding();
    }

    private void moveUpCarousel() {
        mCarouselContainerView.clearAnimation();
        // Raises the carousel 168 dp above its resting place, over 250 ms, so it sits above the
        // collapsed panel. moveDownCarousel returns it to 0.
        mCarouselContainerView.animate()
                .translationY(-DisplayUtils.dpToPx(mActivity, 168))
                .setDuration(250)
                .start();
    }

    private void moveDownCarousel() {
        mCarouselContainerView.clearAnimation();
        mCarouselContainerView.animate()
                .translationY(0)
                .setDuration(250)
                .start();
    }

    @Override
    public boolean onBackPressed() {
        // Back first clears a member selection and consumes the event; only with nothing selected
        // does the base class handle it.
        if (MainMapManager.isMemberSelected()) {
            MainMapManager.clearSelection(mActivity);
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    final boolean isToolbarTransparent() {
        // For example, an offset of 0.85 gives transparent and 0.95 gives opaque.
        return mPanelLayout.getSlideOffset() < TITLE_PANEL_SLIDE_DISPLAY_OFFSET;
    }

    private final Toolbar.OnMenuItemClickListener mToolbarMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Items act on the currently selected member. With no such member in the circle, or
            // with an unknown item, the click returns false and is left unhandled.
            FamilyMember familyMember = getCirclesManager().getMemberById(MainMapManager.getSelectedMemberId());
            if (familyMember != null) {
                switch (item.getItemId()) {
                    case R.id.menuitem_profile_edit:
                        MemberActions.openEditProfile(mActivity);
                        return true;
                    case R.id.menuitem_profile_request_checkin:
                        Analytics.trackEvent("actionbar-requestcheckin");
                        // A check-in request starts only with a network connection; otherwise the
                        // network error is shown and the click still counts as handled.
                        if (KeyboardUtils.isNetworkAvailable(mActivity)) {
                            Intent requestIntent = RequestUserAlert
                                    .createIntent(
                                            mActivity,
                                            getCirclesManager().getActiveCircle(),
                                            familyMember);
                            mActivity.startActivity(requestIntent);
                        } else {
                            CircleIntents.showNetworkError(mActivity);
                        }
                        return true;
                    case R.id.menuitem_profile_call:
                        Analytics.trackEvent("actionbar-call");
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + familyMember.phoneNumber));
                        mActivity.startActivity(intent);
                        return true;
                    default:
                        break;
                }
            }
            return false;
        }
    };

    private final PanelSlideListener mPanelSlideListener = new PanelSlideListener() {
        @Override
        public void onPanelSlide(View view, float offset) {
            // Above the threshold the alpha rises linearly from 0 at 0.9 to 255 at 1.0. Example:
            // offset 0.95 gives 255 × 10 × 0.05 ≈ 127, about half opacity, applied to the status
            // bar view, the toolbar background and the title text.
            if (!isToolbarTransparent()) {
                int darkColor = getResources().getColor(R.color.l360_green);
                int alpha = (int) (255 * (10 * (offset - TITLE_PANEL_SLIDE_DISPLAY_OFFSET)));
                int color = Color.argb(alpha,
                        Color.red(darkColor),
                        Color.green(darkColor),
                        Color.blue(darkColor));

                mStatusBarColorHackView.setBackgroundColor(color);
                mLightToolbar.setBackgroundColor(color);
                mLightToolbar.setTitleTextColor(Color.argb(alpha, 255, 255, 255));


                // Fills in a title that was left empty while the toolbar was transparent.
                if (TextUtils.isEmpty(mLightToolbar.getTitle()) && MainMapManager.isMemberSelected()) {
                    FamilyMember familyMember = getCirclesManager().getMemberById(MainMapManager.getSelectedMemberId());
                    if (familyMember != null && !TextUtils.isEmpty(familyMember.firstName)) {
                        mLightToolbar.setTitle(familyMember.firstName);
                    }
                }
            } else {
                mStatusBarColorHackView.setBackgroundResource(android.R.color.transparent);
                mLightToolbar.setBackgroundResource(android.R.color.transparent);
                // The title is cleared below the threshold so it cannot show over the transparent
                // toolbar.
                mLightToolbar.setTitle("");
            }
        }

        @Override
        public void onPanelCollapsed(View view) {
            // A collapse with no member selected is treated as hidden, since the collapsed panel
            // only shows a selected member's profile.
            if (!MainMapManager.isMemberSelected()) {
                stateHidden();
            } else {
                stateCollapsed();
            }
        }

        @Override
        public void onPanelAnchored(View view) {
            Analytics.trackEvent("map-profile-anchored");
            stateAnchored();
        }

        @Override
        public void onPanelExpanded(View view) {
            Analytics.trackEvent("map-profile-expanded");
            stateExpanded();
        }

        @Override
        public void onPanelHidden(View view) {
            stateHidden();
        }
    };

    private void updateOptionsMenu(FamilyMember member) {
        if (member == null) {
            return;
        }

        /**
         * Edit status
         */
        boolean isSelf = TextUtils.equals(member.id, getUserManager().getUserId());

        final Menu menu = mLightToolbar.getMenu();
        final MenuItem editAction = menu.findItem(R.id.menuitem_profile_edit);
        editAction.setVisible(isSelf);

        /**
         * Request checkin status
         */
        boolean isRequestCheckinVisible =
                !isSelf && member.hasSmartPhone() && (member.getState() != FamilyMember.State.STALE || member.showOnMap());
        final MenuItem requestCheckinAction = menu.findItem(R.id.menuitem_profile_request_checkin);
        requestCheckinAction.setVisible(isRequestCheckinVisible);

        /**
         * Call status
         */
        boolean isCallActionVisible = !isSelf && !TextUtils.isEmpty(member.getE164PhoneNumberString());
        final MenuItem callAction = menu.findItem(R.id.menuitem_profile_call);
        callAction.setVisible(isCallActionVisible);
    }


    private final View.OnClickListener mUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The toolbar's navigation button clears any selection and does nothing when no member
            // is selected.
            if (MainMapManager.isMemberSelected()) {
                MainMapManager.clearSelection(mActivity);
            }
        }
    };
}
