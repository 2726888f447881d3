/*
 * Builds a contact picker for the active circle, then sends and tracks SMS invites for the picked
 * contacts. onCreate needs a user id and an active circle id, and it maps circle members' emails
 * and formatted phone numbers to names for duplicate checks. It then runs ContactSearchTask into a
 * ResultHolder, whose EmergencyContactsResultReceiver adds the ContactListFragment. Selections go
 * through onContactSelect into the shared selectedContacts map. sendAllInvites resets the tracking
 * state and sends one invite per selected contact, and onSmsResult counts the per-contact
 * outcomes. When the count reaches the selection size, onSmsResult saves the sent ones.
 */
package com.miritec.android.ui.onboarding;

import com.miritec.android.R;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.i18n.phonenumbers.Phonenumber;
import com.miritec.android.data.CircleManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.emergencycontacts.ContactsSyncService;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.models.gson.User;
import com.miritec.android.ui.ResultHolder;
import com.miritec.android.ui.account.ContactSearchTask;
import com.miritec.android.ui.addmember.Contact;
import com.miritec.android.ui.base.NewBaseFragmentActivity;
import com.miritec.android.ui.dialogs.ProgressDialogFragment;
import com.miritec.android.ui.emergencycontacts.ContactUtils;
import com.miritec.android.utils.Logger;
import com.miritec.android.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

/**
 * Onboarding screen that picks device contacts and sends each an SMS invite carrying a generated
 * code. Contacts whose SMS went out are saved through ContactsSyncService. The screen finishes
 * with RESULT_OK once ACTION_EMERGENCY_CONTACTS_ADDED arrives; a failed add is said and the screen stays.
 */
public class OnboardingAddEmergencyContactsActivity extends NewBaseFragmentActivity
		implements ContactSelectListener {

	private static final String EXTRA_ANIM_TYPE = "EXTRA_ANIM_TYPE";
	private static final String EXTRA_METRIC_ADD_BUTTON_CLICK_CONTACTS_ADDED = "EXTRA_METRIC_ADD_BUTTON_CLICK_CONTACTS_ADDED";

	static final String TAG = "OnboardingAddEmergencyContactsActivity";

	/**
	 * These fields are package-visible so EmergencyContactsResultReceiver can dismiss the dialog,
	 * build the fragment and attach it to the scroll view.
	 */
	ProgressDialogFragment progressDialog;
	ContactListFragment contactsFragment;
	ScrollView scrollView;
	private EditText searchField;
	private Button addButton;
	private View addButtonView;
	private ResultHolder resultHolder;
	private OnFocusChangeListener focusListener;
	private TextWatcher textWatcher;
	private OnClickListener addClickListener;
	private OnClickListener saveClickListener;
	private OnEditorActionListener editorActionListener;
	private ResultReceiver resultReceiver;
	/**
	 * Lookup key mapped to "first last" name. The same instance is handed to ContactListFragment,
	 * and its size is the count of results onSmsResult waits for.
	 */
	final HashMap<String, String> selectedContacts = new HashMap<String, String>();
	// Family members email and phone maps
	private HashMap<String, String> emailToName, phoneToName;

	private String userId, circleId;
	private int resultCount;
	/**
	 * Per-contact invite state keyed by lookup key. It holds the generated code, whether sending
	 * succeeded, and the receiver still registered.
	 */
	private HashMap<String, ContactSmsState> smsStates = new HashMap<String, ContactSmsState>();
	private Timer timer;
	/**
	 * Set once the add broadcast succeeds, so onResume can finish with RESULT_OK.
	 */
	boolean contactsAdded;

	EmergencyContactsHandler handler;

	public OnboardingAddEmergencyContactsActivity() {
		focusListener = new SearchFocusListener(this);
		textWatcher = new SearchTextWatcher(this);
		addClickListener = new AddContactsClickListener(this);
		saveClickListener = new SaveContactsClickListener(this);
		editorActionListener = new SearchEditorActionListener(this);
		// With a null Handler, onReceiveResult runs on whichever thread sends the result.
		resultReceiver = new EmergencyContactsResultReceiver(this, null);
	}

	/**
	 * Keeps track of contacts to be added and updates the button text.
	 */
	private void updateAddButtonText() {
		int contacts = selectedContacts.size();
		// Example: after three contacts are picked, the button shows add_n_emergency_contacts
		// formatted with 3.
		addButton.setText(getString(R.string.add_n_emergency_contacts, contacts));
	}

	private void showErrorDialog(int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(messageId);
		builder.setPositiveButton(R.string.okay_button, new DialogOkClickListener(this));

		AlertDialog dlg = builder.create();
		dlg.show();
	}

	public static void startForResult(Fragment fragment, int requestCode,
			int animType, final String metricontactsadded) {
		Intent i = new Intent(fragment.getActivity(), OnboardingAddEmergencyContactsActivity.class);
		i.putExtra(EXTRA_ANIM_TYPE, animType);
		i.putExtra(EXTRA_METRIC_ADD_BUTTON_CLICK_CONTACTS_ADDED, metricontactsadded);

		fragment.startActivityForResult(i, requestCode);
		// An animType of 1 slides in from the right, and any other value slides down from the top.
		// onBackPressed uses the matching exit pairs.
		if (1 != animType) {
			fragment.getActivity().overridePendingTransition(R.anim.slide_down_in_from_top_onboarding, R.anim.slide_up_out_of_bottom_onboarding);
		} else {
			fragment.getActivity().overridePendingTransition(R.anim.slide_back_in_from_right, R.anim.slide_back_out_to_left);
		}
	}

	/**
	 * Send sms invite to emergency contact.
	 */
	private void sendSmsInvite(String lookupId) {
		// The entry is replaced, not reused. sendAllInvites releases and clears all states
		// beforehand, so no registered receiver is lost here.
		smsStates.remove(lookupId);
		ContactSmsState smsState = new ContactSmsState();
		smsStates.put(lookupId, smsState);

		final String code = ContactUtils.generateCode(8);
		// The code is kept so onSmsResult can pass it to ContactsSyncService alongside the lookup
		// key.
		smsState.code = code;
		final String uriStr = "invite.example/e?c=" + code;
		final Uri uri = Uri.parse(uriStr);
		Resources res = getResources();
		String msg = res.getString(R.string.emergency_contact_invite_body, uri);
		Logger.debug(TAG, "Generated message: " + msg);

		List<String> numbers = ContactUtils.getPhoneNumbers(this, lookupId);
		// A contact with no numbers is reported as failed through the handler, and no receiver is
		// registered for it.
		if (numbers.size() == 0) {
			Logger.error(TAG, "No phone numbers found for contact with lookupKey: " + lookupId);
			handler.reportResult(lookupId, false);
			return;
		} else {
			Logger.debug(TAG, "Found phones: " + numbers.size());
		}

		SmsSentReceiver smsSentReceiver = new SmsSentReceiver(numbers.size(),
				handler, lookupId);
		registerReceiver(smsSentReceiver, new IntentFilter("ACTION_EMERGENCY_CONTACT_ADD_SMS_SENT"));
		// The receiver is kept on the state so onSmsResult or releaseSmsReceivers can unregister
		// it later.
		smsState.receiver = smsSentReceiver;
		
		Intent sentIntent = new Intent("ACTION_EMERGENCY_CONTACT_ADD_SMS_SENT");
		// setPackage limits the sent broadcast to this app's receivers.
		sentIntent.setPackage(getPackageName());
		sentIntent.putExtra(SmsSentReceiver.EXTRA_LOOKUP_KEY, lookupId);
		SmsManager sms = SmsManager.getDefault();
		for (int i = 0; i < numbers.size(); i++) {
			String to = numbers.get(i);
			// Intents that differ only in extras match as PendingIntents, so hashing lookup key
			// plus number gives each recipient its own request code.
			PendingIntent spi = PendingIntent.getBroadcast(this, (lookupId + to).hashCode(), sentIntent, PendingIntent.FLAG_ONE_SHOT);
			Logger.debug(TAG, "Sending to: " + to);
			ArrayList<String> messageParts = sms.divideMessage(msg);
			if (messageParts.size() > 1) {
				String lastPart = messageParts.get(messageParts.size() - 1);
				// If the last part is shorter than the link, the link has probably been split
				// across parts. Example: a 14-character tail under a 30-character link triggers
				// the rebuild, which sends the body with an empty link and then the link as its
				// own final part.
				if (lastPart.length() < uriStr.length()) {
					// URL is likely broken up, manually break it out so
					// that our receivers can detect the full uri.
					Logger.debug(TAG, "Link broken in last part: " + lastPart);
					messageParts = sms.divideMessage(res.getString(R.string.emergency_contact_invite_body, ""));
					messageParts.add(uri.toString());
				}
				ArrayList<PendingIntent> pendingIntents = new ArrayList<PendingIntent>();
				// Each part gets the same sent PendingIntent, one entry per part.
				for (String part : messageParts) {
					pendingIntents.add(spi);
					Logger.debug(TAG, "   " + part);
				}
				sms.sendMultipartTextMessage(to, null, messageParts, pendingIntents, null);
			} else {
				sms.sendTextMessage(to, null, msg, spi, null);
			}
		}
	}

	/**
	 * Keep track of results and save our results.
	 */
	final void onSmsResult(String lookupKey, boolean isSuccess) {
		Logger.debug(TAG, "Sms Send result: " + isSuccess + " lookupId: " + lookupKey);
		if (!isSuccess) {
			Toast.makeText(this, R.string.emergency_contact_sms_failed, Toast.LENGTH_LONG).show();
		}
		// A missing state is logged but still counted, so the save step is not held up waiting for
		// it.
		ContactSmsState sms = smsStates.get(lookupKey);
		if (sms == null) {
			Logger.error(TAG, "Unexpected error Extra data for contact is missing: " + lookupKey);
		} else {
			sms.sent = isSuccess;
			if (sms.receiver != null) {
				unregisterReceiver(sms.receiver);
				sms.receiver = null;
			}
		}
		resultCount++;
		// Example: with three contacts selected, the third result triggers the save. Only contacts
		// with sent true go into the arrays, so if none succeeded the service gets two empty
		// arrays.
		if (resultCount == selectedContacts.size()) {
			Logger.debug(TAG, "All results received, saving contacts...");
			// We have received all our results so we can move on with saving them
			ArrayList<String> lookupIds = new ArrayList<String>();
			ArrayList<String> codes = new ArrayList<String>();
			for (String key : smsStates.keySet()) {
				ContactSmsState state = smsStates.get(key);
				if (state.sent) {
					lookupIds.add(key);
					codes.add(state.code);
				}
			}
			String[] ids = new String[lookupIds.size()];
			lookupIds.toArray(ids);

			String[] codeArray = new String[codes.size()];
			codes.toArray(codeArray);
			ContactsSyncService.addContacts(this, userId, circleId, ids, codeArray);

			// Service will issue notifications via intent. at that point we finish up.
		}
	}

	/**
	 * Starts from a clean slate (counters, states, reported contacts) before any send. The timer
	 * fires once, 10000 ms (10 s) later.
	 */
	final void sendAllInvites() {
		// The dialog comes up before anything is sent and is dismissed in invalidateData or
		// finishWithSuccess.
		progressDialog.show(getSupportFragmentManager(), null);

		resultCount = 0;
		contactsAdded = false;
		// Receivers from an earlier attempt must be unregistered before smsStates is cleared, or
		// they would stay registered with no reference left.
		releaseSmsReceivers();
		smsStates.clear();
		handler = new EmergencyContactsHandler(Looper.getMainLooper(), this);

		// Setup a timer to detect if sms services is not responding
		SmsTimeoutTask timerTask = new SmsTimeoutTask(this);
		// Only one timeout is pending at a time, because a retry cancels the previous timer first.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(timerTask, 10000);

		// Start invite for all selected contacts
		for (String lookupId : selectedContacts.keySet()) {
			sendSmsInvite(lookupId);
		}
	}

	/**
	 * Add contact to contact list
	 */
	private void addContact(Contact c) {
		// A null contact is ignored.
		if (c != null) {
			String lookupId = c.getLookupKey();
			// Selecting an already selected contact deselects it.
			if (selectedContacts.remove(lookupId) != null) {
				return;
			}

			boolean isPossibleDupe = false;
			String name;
			List<String> emails = new ArrayList<String>();
			List<String> phones = new ArrayList<String>();
			// Try to ensure that we are not adding someone who is
			// already a member of the group.
			ContactUtils.getEmailsAndPhones(this, lookupId, emails, phones);

			// A matching email alone marks a likely duplicate. A phone match counts only when the
			// member's name also equals the contact's full name.
			for (String email : emails) {
				name = emailToName.get(email);
				if (name != null) {
					Logger.debug(TAG, "Possible duplicate based on email "
							+ email + " name: " + c.getFullName());
					// Possible duplicate based on email
					isPossibleDupe = true;
					break;
				}
			}
			if (isPossibleDupe) {
				// A likely duplicate shows a dialog and is not added. Because the remove above
				// already ran, it stays unselected.
				showErrorDialog(R.string.emergency_contact_add_failure_likely_dupe);
				return;
			}

			for (String phone : phones) {
				name = phoneToName.get(phone);
				if (name != null && name.equals(c.getFullName())) {
					Logger.debug(TAG, "Possible duplicate based on phone "
							+ phone + " name: " + c.getFullName());
					// Possible duplicate based on phone
					// (Only if name also match)
					isPossibleDupe = true;
					break;
				}
			}
			if (isPossibleDupe) {
				showErrorDialog(R.string.emergency_contact_add_failure_likely_dupe);
			} else {
				selectedContacts.put(lookupId, c.getFirstName() + " " + c.getLastName());
			}
		}
	}


	final void finishWithSuccess() {
		// The dialog is dismissed only while its fragment is resumed.
		if (progressDialog != null) {
			if (progressDialog.isResumed()) {
				progressDialog.dismiss();
			}
		}

		Toast.makeText(this, R.string.emergency_contact_add_success, Toast.LENGTH_LONG).show();
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onContactSelect(Contact contact) {
		Logger.debug(TAG, "onContactSelect: " + contact.toString());

		addContact(contact);

		// The fragment is refreshed after every toggle, because it reads the same selectedContacts
		// map.
		contactsFragment.refresh();
		updateAddButtonText();
	}

	@Override
	protected String[] getActionListenerList() {
		// invalidateData matches this action with endsWith, so any prefix before it is accepted.
		return new String[]{
				".CustomIntent.ACTION_EMERGENCY_CONTACTS_ADDED"
		};
	}

	@Override
	public int getLayout() {
		return R.layout.msc_activity_with_fragment;
	}

	@Override
	protected void invalidateData(Intent intent) {
		String action = intent.getAction();
		if (action != null) {
			if (action.endsWith(".CustomIntent.ACTION_EMERGENCY_CONTACTS_ADDED")) {
				if (progressDialog != null) {
					if (progressDialog.isResumed()) {
						progressDialog.dismiss();
					}
				}
				// On failure the dialog is dismissed and the screen stays open, so the user can
				// send again.
				if (intent.getBooleanExtra(ContactsSyncService.EXTRA_FAILED, false)) {
					Toast.makeText(this, R.string.emergency_contact_add_failed, Toast.LENGTH_LONG).show();
					return;
				}
				// Set before finishing, so a later onResume on this instance also ends with
				// RESULT_OK.
				contactsAdded = true;

				Toast.makeText(this, R.string.emergency_contact_add_required, Toast.LENGTH_LONG).show();
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	/**
	 * Ensure back calls don't re-animate what just happened
	 */
	@Override
	public void onBackPressed() {
		// Back always cancels and finishes here, without calling super.
		setResult(RESULT_CANCELED);
		finish();
		// Defaults to 0, so a missing extra takes the slide-down exit.
		int animType = getIntent().getIntExtra(EXTRA_ANIM_TYPE, 0);
		if (1 != animType) {
			overridePendingTransition(R.anim.slide_scale_in,
					R.anim.slide_down_out_of_bottom);
		} else {
			overridePendingTransition(R.anim.slide_back_in_from_right,
					R.anim.slide_back_out_to_left);
		}
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// We need a user id.
		String id;
		UserManager userManager = UserManager.getInstance(this);
		id = userManager.getUserId();
		if (!TextUtils.isEmpty(id)) {
			userId = id;
		} else {
			Logger.error(TAG, "user id not available!");
			// Returning right after finish skips the rest of setup, so views, the dialog and the
			// handler stay null.
			finish();
			return;
		}

		// We also need a circle id. After that we can proceed.
		CircleManager circleManager = CircleManager.getInstance(this);
		id = circleManager.getActiveCircleId();
		if (!TextUtils.isEmpty(id)) {
			circleId = id;
		} else {
			Logger.error(TAG, "circle id not available!");
			finish();
			return;
		}

		// These maps are filled only from members with an email or a phone number. addContact
		// reads them for duplicate checks.
		emailToName = new HashMap<String, String>();
		phoneToName = new HashMap<String, String>();

		List<FamilyMember> members = circleManager.getCircle(circleId).getFamilyMembers();
		Logger.debug(TAG, "Family members found: " + members.size());
		for (FamilyMember m : members) {
			String name = m.getFullName();
			if (m.getEmail() != null) {
				emailToName.put(m.getEmail(), name);
			}
			Phonenumber.PhoneNumber number = m.getPhoneNumber();
			if (number != null) {
				String normalizedPhone = PhoneUtils.formatNumber(number);
				phoneToName.put(normalizedPhone, name);
			}
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide(); // No actionbar in Onboarding.
		}

		addButtonView = findViewById(R.id.add_view);
		addButtonView.setOnClickListener(addClickListener);
		addButton = (Button) findViewById(R.id.add_button);
		addButton.setText(getString(R.string.add_n_emergency_contacts, 0));
		addButton.setOnClickListener(saveClickListener);

		progressDialog = ProgressDialogFragment.newInstance(false);
		// Shown until the contacts have been received
		progressDialog.show(getSupportFragmentManager(), null);

		scrollView = (ScrollView) findViewById(R.id.scroll_view);
		searchField = (EditText) findViewById(R.id.search_text);
		searchField.setOnEditorActionListener(editorActionListener);
		searchField.setOnFocusChangeListener(focusListener);
		searchField.addTextChangedListener(textWatcher);
		resultHolder = new ResultHolder();
		User u = userManager.getUser();
		new ContactSearchTask(this, u.getFirstName(), u.getLastName(), u.getEmail(),
				true, resultHolder).execute();
		// The receiver is set after execute, and onPostResume sets it again while no fragment
		// exists. That gives held results a second delivery once the screen is resumed.
		resultHolder.setReceiver(resultReceiver);

		// Setup handler to allow contact add handling to occur on the main-thread
		handler =
				new EmergencyContactsHandler(Looper.getMainLooper(), this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Covers a success broadcast handled while the screen was not in front.
		if (contactsAdded) {
			// Now all is done in this activity
			// so send a simple ok to caller.
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// A search that ended while the screen was away hands its held contacts on now.
		if (resultHolder != null && contactsFragment == null) {
			resultHolder.setReceiver(resultReceiver);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers must be unregistered before destruction, or the platform reports them as
		// leaked. Cancelling the timer stops a pending timeout from running after the screen is
		// gone.
		releaseSmsReceivers();
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	private void releaseSmsReceivers() {
		for (ContactSmsState state : smsStates.values()) {
			if (state.receiver != null) {
				// Nulling each receiver after unregistering stops a second call from unregistering
				// it again, which would throw.
				unregisterReceiver(state.receiver);
				state.receiver = null;
			}
		}
	}

}
