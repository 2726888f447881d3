/*
 * Lets the active user choose, for each other member of a circle, whether to be alerted when that
 * member arrives at or leaves each of the circle's places. onResume reloads the circle and asks
 * GeofenceRequestor for saved alerts, and handleGeofenceAlerts indexes the reply by member and
 * place. Once both the alerts and the places count as loaded, updateDisplay rebuilds
 * allZoneAlerts, filling gaps with default alerts, and picks the normal, no-family or no-places
 * view. SectionComposerAdapter reads allZoneAlerts directly: members become pinned sections and
 * alerts become checkbox rows. A checkbox click changes the alert in place and saves it through
 * SaveGeofenceAlertSettingsTask on a background thread, with a toast if the save fails.
 */
package com.miritec.android.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;
import com.miritec.android.R;
import com.miritec.android.network.api.requests.GeofenceAlertSaver;
import com.miritec.android.network.api.requests.GeofenceRequestor;
import com.miritec.android.data.UserManager;
import com.miritec.android.data.geofence.GeofenceAlert;
import com.miritec.android.data.geofence.GeofenceAlertListener;
import com.miritec.android.models.gson.GeoFenceViolation;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.models.gson.FamilyMember.State;
import com.miritec.android.models.gson.Place;
import com.miritec.android.ui.account.AccountIntents;
import com.miritec.android.ui.base.Life360Fragment;
import com.miritec.android.ui.base.MainFragmentActivity;
import com.miritec.android.ui.onboarding.NoPlacesFragment;
import com.miritec.android.ui.views.AvatarView;
import com.miritec.android.utils.ApiException;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.DisplayUtils;
import com.miritec.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaceAlertsSettingsFragment extends Life360Fragment
		implements GeofenceAlertListener {

	/**
	 * Argument key for the circle id; createBundle writes it and onCreate reads it back.
	 */
	public static final String EXTRA_CIRCLE_ID = "EXTRA_CIRCLE_ID";

	/**
	 * Created lazily in onResume, then cancelled and cleared by updateDisplay once both loads are
	 * done, so each resume starts a fresh request.
	 */
	private GeofenceRequestor geofenceRequestor;

	/**
	 * Loading flags: onResume sets them to 0 (pending) and the load callbacks set them to 1.
	 * updateDisplay acts only when both flags are 1, or both are 2.
	 */
	private int geofenceAlertLoadingStatus = 0;
	private int geofencePlaceLoadingStatus = 0;

	/**
	 * Filled from the arguments once; mCircle is looked up again on every resume and replaced when
	 * a places-update broadcast arrives for the same circle.
	 */
	String mCircleId;
	Circle mCircle;

	/**
	 * Package-private so the adapter can force a relayout after it rebinds the pinned header.
	 */
	AmazingListView lsComposer;
	private SectionComposerAdapter adapter;

	// one section per other family member, holding an alert for each place
	List<Pair<FamilyMember, List<GeofenceAlert>>> allZoneAlerts = new ArrayList<Pair<FamilyMember,List<GeofenceAlert>>>();
	/**
	 * Saved alerts keyed by family member id, then by place id. Nothing here clears it, so entries
	 * from earlier loads stay, and later results overwrite alerts with the same member and place
	 * ids.
	 */
	private Map<String, Map<String,GeofenceAlert>> geofenceAlertsHash = new HashMap<String, Map<String,GeofenceAlert>>();

	private String activeFamilyMemberId;

	private View mNormalView;
	private View mNoFamilyView;
	private View mNoPlacesView;
	private ProgressBar mProgressBar;

	/**
	 * Holds the most recent save; each checkbox click replaces it with a new task.
	 */
	SaveGeofenceAlertSettingsTask saveGeofenceAlertSettingsTask;

	private static final String LOG_TAG = "PlaceAlertsSettingsActivity";

	public static Bundle createBundle(String circleId) {
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_CIRCLE_ID, circleId);
		return bundle;
	}

	/**
	 * Populates allZoneAlerts with an alert for every place, for each family member other than the active one.
	 */
	private void populateAllZoneAlerts() {
		// Cleared first so a repeated rebuild does not add duplicate sections.
		allZoneAlerts.clear();
		// A NullPointerException, for example from a missing circle or member list, is only
		// logged; the rebuild stops partway and the adapter is not notified.
		try {
			for (FamilyMember member : mCircle.getFamilyMembers()) {
				if (!member.getId().equals(activeFamilyMemberId)) {
					List<FamilyMember> dummyList = new ArrayList<FamilyMember>();
					dummyList.add(member);
					Pair<FamilyMember, List<GeofenceAlert>> pair = new Pair<FamilyMember, List<GeofenceAlert>>(member, new ArrayList<GeofenceAlert>());
					// Members with saved alerts get the saved alert for each place where one
					// exists and a default alert elsewhere. For example, with places A and B and a
					// saved alert only for A, the section holds the saved A alert plus a new
					// default for B.
					if (geofenceAlertsHash.containsKey(member.getId())) {
						Map<String, GeofenceAlert> allAlertsMap = geofenceAlertsHash.get(member.getId());
						// Only this branch checks hasPlacesData; the branch for members without
						// saved alerts iterates getPlaces directly.
						if (mCircle.hasPlacesData()) {
							for (Place p : mCircle.getPlaces()) {
								if (allAlertsMap.containsKey(p.getPid())) {
									GeofenceAlert geo = allAlertsMap.get(p.getPid());
									// Attaching the Place lets the row show its name and type
									// icon.
									geo.setPlace(p);
									pair.second.add(geo);
								} else {
									// Default for a place with no saved alert: notify on arrival,
									// not on departure, owned by the active member. It is only
									// sent to the server if the user clicks one of its checkboxes.
									GeofenceAlert geo = new GeofenceAlert();
									geo.setPlaceId(p.getPid());
									geo.setArrives(true);
									geo.setLeaves(false);
									geo.setFamilyMemberId(member.getId());
									geo.setOwnerId(activeFamilyMemberId);
									geo.setPlace(p);
									pair.second.add(geo);
								}
							}
						}
					} else {
						for (Place p : mCircle.getPlaces()) {
							GeofenceAlert geo = new GeofenceAlert();
							geo.setPlaceId(p.getPid());
							geo.setArrives(true);
							geo.setLeaves(false);
							geo.setFamilyMemberId(member.getId());
							geo.setOwnerId(activeFamilyMemberId);
							geo.setPlace(p);
							pair.second.add(geo);
						}
					}
					allZoneAlerts.add(pair);
				}
			}
			// The adapter reads allZoneAlerts on every call, so one notification is enough to
			// redraw all sections.
			adapter.notifyDataSetChanged();
		} catch (NullPointerException ex) {
			Logger.log(LOG_TAG, "Could complete handling of geofence places result", ex);
		}
	}

	/**
	 * Static with an explicit fragment reference. Only params[0] is saved, so each execution
	 * handles a single alert.
	 */
	static class SaveGeofenceAlertSettingsTask extends AsyncTask<GeofenceAlert, Void, Exception> {

		final PlaceAlertsSettingsFragment fragment;

		public SaveGeofenceAlertSettingsTask(PlaceAlertsSettingsFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		protected Exception doInBackground(GeofenceAlert... params) {
			GeofenceAlert updatedGeofenceAlert = params[0];
			try {
				// Runs on the background thread; an ApiException is returned rather than thrown so
				// onPostExecute can report it on the UI thread.
				GeofenceAlertSaver.save(fragment.mActivity, fragment.mCircle.getId(), updatedGeofenceAlert);
			} catch (ApiException e) { return e; }
			return null;
		}

		/**
		 * A null result means the save succeeded. Otherwise the exception's message is shown, or a
		 * generic retry message if that message is empty.
		 */
		@Override
		protected void onPostExecute(Exception result) { 
			Logger.log(LOG_TAG,"alert settings saved");
			if (result != null) {
				String msg = result.getLocalizedMessage();
				if (TextUtils.isEmpty(msg))
					msg = fragment.getString(R.string.ERROR_TRY_LATER);
				Toast.makeText(fragment.mActivity,msg,Toast.LENGTH_LONG).show();
			}
		}
	}

	public static void start(Context context, String circleId) {
		Life360Fragment.start(context, PlaceAlertsSettingsFragment.class, createBundle(circleId));
	}

	/**
	 * Does nothing until the alert and place loads have both finished, so whichever callback
	 * completes last triggers the rebuild.
	 */
	private void updateDisplay() {
		if ((geofenceAlertLoadingStatus == 1 && geofencePlaceLoadingStatus == 1)
				|| (geofenceAlertLoadingStatus == 2 && geofencePlaceLoadingStatus == 2)) {
			// Both results are in, so any outstanding request is cancelled and released.
			if (geofenceRequestor != null) {
				geofenceRequestor.cancel();
				geofenceRequestor = null;
			}
			populateAllZoneAlerts();
			// With no places, the other views are hidden and a NoPlacesFragment is added. The
			// lookup by container id keeps repeated calls from stacking fragments.
			if (mCircle.getPlaces().size() == 0) {
				mNormalView.setVisibility(View.GONE);
				mNoFamilyView.setVisibility(View.GONE);
				if (getChildFragmentManager().findFragmentById(R.id.fl_no_places) == null)
					getChildFragmentManager().beginTransaction().add(R.id.fl_no_places, 
							NoPlacesFragment.newInstance(false, mCircle.getId())).commit();
				mNoPlacesView.setVisibility(View.VISIBLE);
			} else {
				// With places, the list is shown only if the circle has invited members; otherwise
				// the add-family prompt replaces it.
				if (mCircle.hasInvitedFamilyMembers()) {
					mNormalView.setVisibility(View.VISIBLE);
					mNoFamilyView.setVisibility(View.GONE);
					mNoPlacesView.setVisibility(View.GONE);
				} else {
					mNormalView.setVisibility(View.GONE);
					mNoFamilyView.setVisibility(View.VISIBLE);
					mNoPlacesView.setVisibility(View.GONE);
				}
			}
			// The progress bar stays visible until both loads are done.
			mProgressBar.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected String[] getActionListenerList() {
		return new String[]{".UpdateService.ACTION_PLACES_UPDATED"};
	}

	@Override
	protected void invalidateData(Intent intent) {
		// Matching by suffix accepts any action whose name ends with the places-updated action.
		if (intent.getAction().endsWith(".UpdateService.ACTION_PLACES_UPDATED")) {
			final Circle circle = intent.getParcelableExtra(".CustomIntent.EXTRA_CIRCLE");
			// Updates for other circles are ignored. A matching update marks places as loaded and
			// renders if the alerts have also arrived.
			if (circle.getId().equals(mCircle.getId())) {
				mCircle = circle;
				geofencePlaceLoadingStatus = 1;
				updateDisplay();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity.getSupportActionBar().setTitle(getString(R.string.place_alerts_title));
		// The active member is left out of the sections and becomes the owner of new default
		// alerts.
		activeFamilyMemberId = UserManager.get(mActivity).getActiveMemberId();
		if (getArguments() != null) {
			mCircleId = getArguments().getString(EXTRA_CIRCLE_ID);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ViewGroup composerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_sectioncomposer, null);

		mNoFamilyView = composerLayout.findViewById(R.id.ll_no_family);
		mNoPlacesView = composerLayout.findViewById(R.id.fl_no_places);
		mNormalView = composerLayout.findViewById(R.id.ly_content);
		mProgressBar = (ProgressBar) composerLayout.findViewById(R.id.progress_bar);
		
		// Screen density is handed to the adapter along with the activity.
		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		lsComposer = (AmazingListView) composerLayout.findViewById(R.id.lsSection);

		// Inflated against the list for layout parameters but not attached; the list draws it as
		// the pinned section header.
		View pinnedHeaderView = LayoutInflater.from(mActivity).inflate(R.layout.composer_header, lsComposer, false);
		lsComposer.setPinnedHeaderView(pinnedHeaderView);

		adapter = new SectionComposerAdapter(this, mActivity, dm.density);
		lsComposer.setAdapter(adapter);
		lsComposer.setOnItemClickListener(adapter);
		// A zero cache hint makes the list's scrolling cache transparent.
		lsComposer.setCacheColorHint(0);
		Button btnAddFriends = (Button) composerLayout.findViewById(R.id.btn_add_family_members);
		btnAddFriends.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Request code 104 is matched in onActivityResult, which re-runs updateDisplay
				// when the add-member screen returns.
				Intent i = MainFragmentActivity.createIntent(mActivity, AccountIntents.class, AccountIntents.createArgs(mCircleId));
				// request code 104: add family member
				startActivityForResult(i, 104);
				Analytics.logEvent("member-list-add");
			}
		});
		return composerLayout;
	}
	
    @Override
    public void onResume() {
        super.onResume();
        
        // If the circle is not found, nothing is requested and the progress bar stays visible.
        mCircle = getCirclesManager().getCircle(mCircleId);
        if (mCircle != null) {
            // A new list instead of clear(); the adapter always reads the fragment's current
            // field, so it sees the replacement.
            allZoneAlerts = new ArrayList<Pair<FamilyMember, List<GeofenceAlert>>>(); 
            if (geofenceRequestor == null) geofenceRequestor = new GeofenceRequestor(mActivity, this);
            geofenceRequestor.request(mCircle.getId(), false);
            // Alerts must be fetched again; places count as loaded right away when the circle
            // already carries places data, so only the alert reply is awaited.
            geofenceAlertLoadingStatus = 0;
            geofencePlaceLoadingStatus = mCircle.hasPlacesData() ? 1 : 0;
            adapter.notifyDataSetChanged();
        }
    }

	@Override
	public void handleGeofenceAlerts(List<GeofenceAlert> allGeofenceAlerts) {
		// A null reply still marks alerts as loaded, so the screen renders with default alerts
		// instead of waiting.
		if (allGeofenceAlerts != null) {
			for (GeofenceAlert geo : allGeofenceAlerts) {
				// Alerts for members not in the current circle are dropped.
				if (mCircle.getFamilyMember(geo.getFamilyMemberId()) != null) {
					// The inner map is created on a member's first alert; later alerts for the
					// same place id replace earlier ones.
					if (!geofenceAlertsHash.containsKey(geo.getFamilyMemberId())) {
						Map<String, GeofenceAlert> geofenceAlertsPerIdHash = new HashMap<String, GeofenceAlert>();
						geofenceAlertsPerIdHash.put(geo.getPlaceId(), geo);
						geofenceAlertsHash.put(geo.getFamilyMemberId(), geofenceAlertsPerIdHash);
					} else {
						Map<String, GeofenceAlert> geofenceAlertsPerIdHash = geofenceAlertsHash.get(geo.getFamilyMemberId());
						geofenceAlertsPerIdHash.put(geo.getPlaceId(), geo);
					}
				}
			}
		}
		geofenceAlertLoadingStatus = 1;
		updateDisplay();
	}

	/**
	 * Violations are not used on this screen.
	 */
	@Override
	public void handleGeofenceViolation(GeoFenceViolation geofenceViolation) {
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// 104 is the add-family-member request started from the add button.
			case 104: 
				// force update display
				updateDisplay();
				break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Analytics.logEvent("settings-alert-pick-places");
	}

	/***********************************************************************/
	/** SectionComposerAdapter */

	static class SectionComposerAdapter extends AmazingAdapter implements AdapterView.OnItemClickListener  {

		Activity activity = null;
		float density = 0f;

		final PlaceAlertsSettingsFragment fragment;
		
		public SectionComposerAdapter(final PlaceAlertsSettingsFragment fragment, Activity activity, float density) {
			this.fragment = fragment;
			this.activity = activity;
			this.density = density;
		}

		/**
		 * Rebinds the floating header to the section that owns position; position must fall inside
		 * the data set, because -1 would index outside the sections array.
		 */
		public void configurePinnedHeader(View header, int position, int alpha) {
			
			LinearLayout header_layout = (LinearLayout) header;

			TextView categoryTitle = (TextView) header_layout.findViewById(R.id.category_title);
			final FamilyMember section = getSections()[getSectionForPosition(position)];

			categoryTitle.setText(section.getFirstName());
			
			View vListeningOn = (View)header.findViewById(R.id.vListeningOn);
			// The listening-on marker shows for active members whose shareLocation feature is off.
			vListeningOn.setVisibility((section.getState() == State.ACTIVE && !section.features.shareLocation) ? View.VISIBLE : View.GONE);
			
			AvatarView ivAvatar = (AvatarView) header_layout.findViewById(R.id.avatar);
			ivAvatar.setFamilyMember(section);

			// Forces a relayout so the pinned header is re-measured with its new content.
			fragment.lsComposer.requestLayout();
		}

		@Override
		protected void onNextPageRequested(int page) {
		}

		/**
		 * Only the first row of each section shows a header; the other rows hide the spacer that
		 * contains it.
		 */
		protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
			if (!displaySectionHeader) {
				view.findViewById(R.id.space).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.space).setVisibility(View.VISIBLE);

				TextView categoryTitle = (TextView) view.findViewById(R.id.category_title);
				final FamilyMember section = getSections()[getSectionForPosition(position)];

				categoryTitle.setText(section.getFirstName());

				View vListeningOn = (View)view.findViewById(R.id.vListeningOn);
				vListeningOn.setVisibility((section.getState() == State.ACTIVE && !section.features.shareLocation) ? View.VISIBLE : View.GONE);

				AvatarView ivAvatar = (AvatarView) view.findViewById(R.id.avatar);
				ivAvatar.setFamilyMember(section);
			}
		}

		@Override
		public View getAmazingView(int position, View convertView, ViewGroup parent) {

			// A recycled row is reused; every bound field is reset below so no state leaks from
			// the previous alert.
			View res = convertView;
			if (res == null) {
				LayoutInflater vi = LayoutInflater.from(fragment.mActivity);
				res = vi.inflate(R.layout.geofence_alerts_row, null);
			}
			TextView text = (TextView) res.findViewById(R.id.tvGeofencePlaceName);
			final GeofenceAlert geofenceAlert = getItem(position);
			final FamilyMember member = getSections()[getSectionForPosition(position)];

			final CheckBox arrive = (CheckBox) res.findViewById(R.id.cGeofenceArrive);

			// Members with a feature phone always show unchecked, whatever the stored value.
			if (geofenceAlert.isArrives() && !member.hasFeaturePhone()) {
				arrive.setChecked(geofenceAlert.isArrives());
			} else {
				arrive.setChecked(false);
			}
			
			arrive.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Logger.log(LOG_TAG, "arrives checkbox clicked");
					CheckBox cb = (CheckBox) v;
					// isChecked is read after the click has toggled the box, so it is the new
					// requested state.
					boolean arrives = cb.isChecked();
					// Turning alerts on for a feature-phone member is reverted with a toast and
					// not saved; turning them off still saves.
					if (member.hasFeaturePhone() && arrives) {
						cb.setChecked(false);
						Toast.makeText(activity, activity.getString(R.string.not_applicable),Toast.LENGTH_LONG).show();
						return;
					}
					// Changes the same object held in allZoneAlerts, so a rebind of this row shows
					// the new state without reloading.
					geofenceAlert.setArrives(arrives);

					try {
						// An AsyncTask can run only once, so each click builds a new one; an
						// IllegalStateException from execute is logged and the save is dropped.
						fragment.saveGeofenceAlertSettingsTask = new SaveGeofenceAlertSettingsTask(fragment);
						fragment.saveGeofenceAlertSettingsTask.execute(geofenceAlert);
					} catch (java.lang.IllegalStateException e) {
						Logger.warn(LOG_TAG, "An error occurred attempting to save the geofence alert");
					}
				}
			});

			final CheckBox leaves = (CheckBox) res.findViewById(R.id.cGeofenceLeave);

			if (geofenceAlert.isLeaves() && !member.hasFeaturePhone()) {
				leaves.setChecked(geofenceAlert.isLeaves());
			} else {
				leaves.setChecked(false);
			}
			leaves.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Logger.log(LOG_TAG, "leaves checkbox clicked");
					CheckBox cb = (CheckBox) v;
					boolean leaves = cb.isChecked();
					if (member.hasFeaturePhone() && leaves) {
						cb.setChecked(false);
						Toast.makeText(activity, activity.getString(R.string.not_applicable),Toast.LENGTH_LONG).show();
						return;
					}
					geofenceAlert.setLeaves(leaves);
					try {
						fragment.saveGeofenceAlertSettingsTask = new SaveGeofenceAlertSettingsTask(fragment);
						fragment.saveGeofenceAlertSettingsTask.execute(geofenceAlert);
					} catch (java.lang.IllegalStateException e) {
						Logger.warn(LOG_TAG, "An error occurred attempting to save the geofence alert");
					}
				}
			});

			// The icon is chosen by place type, with the default pin for any other type.
			Drawable picture = null;
			Place currentPlace = geofenceAlert.getPlace();
			// With no Place attached, the icon and name keep whatever the inflated or recycled row
			// already held.
			if (currentPlace != null) {
				Place.Type placeType = currentPlace.getType(fragment.getResources());
				switch (placeType) {
				case SCHOOL:
					picture = activity.getResources().getDrawable(R.drawable.places_school);
					break;
				case PARK:
					picture = activity.getResources().getDrawable(R.drawable.places_park);
					break;
				case PLAY:
					picture = activity.getResources().getDrawable(R.drawable.places_play);
					break;
				case HOME:
					picture = activity.getResources().getDrawable(R.drawable.places_home);
					break;
				case SHOP:
					picture = activity.getResources().getDrawable(R.drawable.places_shop);
					break;
				case WORK:
					picture = activity.getResources().getDrawable(R.drawable.places_work);
					break;
				default:
					picture = activity.getResources().getDrawable(R.drawable.places_default_pin);
					break;
				}
				ImageView imageView = (ImageView) res.findViewById(R.id.ivGeofencePlaceImage);
				
				// Converts 35 dp to pixels, rounding up: density 1.5 gives 52.5 and so 53 px;
				// density 2.0 gives 70 px.
				int width = (int) Math.ceil(35*fragment.getResources().getDisplayMetrics().density);
				int height = (int) Math.ceil(35*fragment.getResources().getDisplayMetrics().density);
				// The cast expects every place drawable to be a BitmapDrawable.
				Bitmap b = DisplayUtils.resizeBitmap(((BitmapDrawable)picture).getBitmap(), width,height);
				imageView.setImageBitmap(b);

				text.setText(currentPlace.getName());
			}

			return res;
		}

		@Override
		public FamilyMember[] getSections() {
			FamilyMember[] fms = new FamilyMember[fragment.allZoneAlerts.size()];
			for (int i = 0;i<fragment.allZoneAlerts.size();i++) {
			    fms[i] = fragment.allZoneAlerts.get(i).first;
			}
			return fms;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Total rows across all sections; for example, 2 members and 3 places give 6.
		 */
		public int getCount() {
			int total = 0;
			for (int i = 0;i < fragment.allZoneAlerts.size() ;i++) {
			    total += fragment.allZoneAlerts.get(i).second.size();
			}
			return total;
		}

		/**
		 * Walks the sections while tracking each one's first position. With section sizes 3 and 2,
		 * position 4 skips the first section (0–2), so startPosition becomes 3 and index 1 of the
		 * second section is returned. Out-of-range positions return null.
		 */
		public GeofenceAlert getItem(int position) {
			GeofenceAlert geofenceAlert = null;
			int startPosition = 0;
			for (int i = 0;i < fragment.allZoneAlerts.size() ;i++) {
				if (position >= startPosition && position < startPosition + fragment.allZoneAlerts.get(i).second.size()) {
					geofenceAlert = fragment.allZoneAlerts.get(i).second.get(position - startPosition);
					break;
				}
				startPosition += fragment.allZoneAlerts.get(i).second.size();
			}
			return geofenceAlert;
		}

		/**
		 * Returns the position within the adapter's data set for the first item
		 * with the given section id.
		 * 
		 * @param sectionId the section id to search the first position for;
		 *            values below 0 are treated as 0 and values past the last
		 *            section as the last section
		 * @return the position of the first item of the section, or 0 if there
		 *         are no sections
		 */
		public int getPositionForSection(int sectionId) {
			// Out-of-range ids are clamped. With no sections the clamp gives -1, the loop never
			// matches, and 0 is returned.
			if (sectionId < 0) {
				sectionId = 0;
			}

			if (sectionId >= fragment.allZoneAlerts.size()) {
				sectionId = fragment.allZoneAlerts.size() - 1;
			}

			// c accumulates the sizes of earlier sections; with sizes 3 and 2, section 1 starts at
			// 3.
			int c = 0;
			for (int i = 0;i < fragment.allZoneAlerts.size();i++) {
				if (sectionId == i) {
					return c;
				}
				c +=fragment.allZoneAlerts.get(i).second.size();
			}
			return 0;
		}

		/**
		 * Returns the section id for the given position within the data set.
		 * 
		 * @param position the position within the adapter's data set to get the
		 *            section id for
		 * @return the associated section id for {@code position} or -1 if
		 *         {@code position} is out of bounds of the data set
		 */
		public int getSectionForPosition(int position) {
			// The same walk as getItem: with sizes 3 and 2, position 4 gives section 1 and
			// position 5 gives -1.
			int startPosition = 0;
			for (int i = 0;i < fragment.allZoneAlerts.size() ;i++) {
				if (position >= startPosition && position < startPosition + fragment.allZoneAlerts.get(i).second.size()) {
					return i;
				}
				startPosition += fragment.allZoneAlerts.get(i).second.size();
			}

			return -1;
		}

		/**
		 * Row clicks do nothing; changes go through the checkbox listeners set in getAmazingView.
		 */
		public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		}
	}

}
