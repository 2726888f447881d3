/*
 * Lets the user pick a device contact to invite as an emergency contact. onCreate first fills four
 * lookup maps: emails and formatted phones of circle members, and emails and phones of contacts
 * already added, passed in the launch intent. It then shows a progress dialog and runs
 * ContactSearchTask; its results travel through a ResultHolder to AllContactsResultReceiver, which
 * adds the contact list fragment. Choosing a contact runs duplicate checks against the maps and,
 * if all pass, texts an invite link with a new code to each of the contact's numbers while an
 * SmsSentReceiver waits for send results. An ACTION_EMERGENCY_CONTACTS_ADDED broadcast then closes
 * the dialog and either finishes the screen or reports the failure.
 */
package com.miritec.android.ui.emergencycontacts;

import com.miritec.android.R;
import com.miritec.android.emergencycontacts.ContactsSyncService;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.miritec.android.data.CircleManager;
import com.miritec.android.data.UserManager;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.models.gson.User;
import com.miritec.android.ui.MainMapActivity;
import com.miritec.android.ui.ResultHolder;
import com.miritec.android.ui.account.ContactSearchTask;
import com.miritec.android.ui.addmember.Contact;
import com.miritec.android.ui.base.NewBaseFragmentActivity;
import com.miritec.android.ui.dialogs.ProgressDialogFragment;
import com.miritec.android.ui.onboarding.ContactListFragment;
import com.miritec.android.ui.onboarding.ContactSelectListener;
import com.miritec.android.utils.LocaleRegionUtils;
import com.miritec.android.utils.Logger;
import com.miritec.android.utils.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ContactsSelectorActivity extends NewBaseFragmentActivity implements ContactSelectListener {

    private static final String TAG = ContactsSelectorActivity.class.getSimpleName();

    /**
     * Each of the four maps goes from an email or phone string to a display name. The family maps
     * hold circle members and the existing maps hold contacts already added; all four are filled
     * in onCreate.
     */
    private HashMap<String, String> familyPhones;
    private HashMap<String, String> familyEmails;
    private HashMap<String, String> existingPhones;
    private HashMap<String, String> existingEmails;

    /**
     * AllContactsResultReceiver sets this field when it adds the list; onPostResume uses null to
     * mean the list is still missing.
     */
    ContactListFragment contactsFragment;
    private ResultHolder resultHolder;
    SmsSentReceiver smsSentReceiver;

    String userId;
    String circleId;

    /**
     * createInviteLink sets inviteCode for each selection, and pendingContactId is set just before
     * the texts go out.
     */
    String inviteCode;
    String pendingContactId;
    ProgressDialogFragment progressDialog;
    ScrollView scrollView;

    private EditText searchField;

    private OnFocusChangeListener focusListener = new SearchFocusListener(this);
    private TextWatcher textWatcher = new SearchTextWatcher(this);
    private OnEditorActionListener editorActionListener = new SearchEditorActionListener(this);

    /**
     * A fresh code is made on every call by ContactUtils.generateCode(8) and kept in inviteCode.
     * It is returned as the c query parameter of the link.
     */
    private String createInviteLink() {
        inviteCode = ContactUtils.generateCode(8);
        return ("invite.example/e?c=" + inviteCode);
    }

    /**
     * The alert has a single OK button, handled by OkClickListener.
     */
    private void showAlert(int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(messageId);
        builder.setPositiveButton(R.string.emergency_contact_alert_ok, new OkClickListener(this));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The task stack is map, then contacts list, then this selector, so Back from here goes to the
     * contacts list and then to the map.
     */
    public static void launch(Activity from) {
        Intent launchIntent = new Intent(from, ContactsSelectorActivity.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Intent mapIntent = MainMapActivity.createIntent(from);
        Intent emergencyContactsIntent = ContactsActivity.createIntent(from);

        TaskStackBuilder.create(from)
                .addNextIntent(mapIntent)
                .addNextIntent(emergencyContactsIntent)
                .addNextIntent(launchIntent)
                .startActivities();

        from.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    /**
     * The existing contacts passed here fill existingEmails and existingPhones in onCreate; unlike
     * launch, no back stack is built.
     */
    public static void launchWithContacts(Activity from, ArrayList<Contact> existing) {
        Intent launchIntent = new Intent(from, ContactsSelectorActivity.class);
        launchIntent.putParcelableArrayListExtra("EXTRA_EXISTING_CONTACTS_LIST", existing);
        from.startActivity(launchIntent);
        from.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    @Override
    public void onContactSelected(Contact contact) {
        Logger.debug(TAG, "onContactSelect: " + contact.toString());
        Analytics.trackEvent("emergency-contacts-help-alert-recommender-contact-click");

        boolean isDuplicate = false;

        String contactId = contact.getContactId();

        List<String> emails = new ArrayList<String>();
        List<String> phones = new ArrayList<String>();
        // The contact's emails and phones are loaded into the two empty lists by its contact id.
        ContactUtils.loadEmailsAndPhones(this, contactId, emails, phones);

        Logger.debug(TAG, "Emails: ");
        String email;
        // Checks run in this order: member email, member phone, added email, added phone. An email
        // match alone counts as a duplicate, but a phone match counts only if the stored name
        // equals the contact's display name.
        for(Iterator<String> iter = emails.iterator(); iter.hasNext();) {
            email = iter.next();
            Logger.debug(TAG, "      " + email);

            if (familyEmails.get(email) != null) {
                Logger.debug(TAG, "Possible duplicate based on email " + email + " name: " + contact.getDisplayName());
                isDuplicate = true;
                break;
            }
        }

        // Matches against circle members bring up the is-circle-member alert. Later matches
        // against contacts already added bring up the already-added alert instead.
        if (isDuplicate) {
            showAlert(R.string.emergency_contact_is_circle_member);
            return;
        }

        Logger.debug(TAG, "Phones: ");
        String phone;
        String registeredName;
        for(Iterator<String> iter = phones.iterator(); iter.hasNext();) {
            phone = iter.next();
            Logger.debug(TAG, "      " + phone);

            registeredName = familyPhones.get(phone);

            // Lookups are exact string matches. A member stored as "Ann Lee" under a number does
            // not block a contact named "Ann" with that same number.
            if (registeredName != null && registeredName.equals(contact.getDisplayName())) {
                Logger.debug(TAG, "Possible duplicate based on phone " + phone + " name: " + contact.getDisplayName());
                isDuplicate = true;
                break;
            }
        }

        if (isDuplicate) {
            showAlert(R.string.emergency_contact_is_circle_member);
            return;
        }

        for(Iterator<String> iter = emails.iterator(); iter.hasNext();) {
            email = iter.next();
            registeredName = existingEmails.get(email);

            if (registeredName != null) {
                Logger.debug(TAG, "Possible duplicate based on email " + email + " name: " + contact.getDisplayName());
                isDuplicate = true;
                break;
            }
        }

        if (isDuplicate) {
            showAlert(R.string.emergency_contact_already_added);
            return;
        }

        for(Iterator<String> iter = phones.iterator(); iter.hasNext();) {
            phone = iter.next();
            registeredName = existingPhones.get(phone);

            if (registeredName != null && registeredName.equals(contact.getDisplayName())) {
                Logger.debug(TAG, "Possible duplicate based on phone " + phone + " name: " + contact.getDisplayName());
                isDuplicate = true;
                break;
            }
        }

        if (isDuplicate) {
            showAlert(R.string.emergency_contact_already_added);
            return;
        }

        // if we got here, the contact can be added, once a text reaches one of its numbers
        if (phones.isEmpty()) {
            Toast.makeText(this, R.string.emergency_contact_sms_failed, Toast.LENGTH_LONG).show();
            return;
        }
        // This is the dialog instance created in onCreate, shown again for the sending phase;
        // invalidateData dismisses it.
        progressDialog.show(getSupportFragmentManager(), null);

        String inviteLink = createInviteLink();
        Uri inviteUri = Uri.parse(inviteLink);
        // The parsed link is formatted into the SMS body resource to make the full message text.
        String message = getResources().getString(R.string.emergency_contact_sms_body, inviteUri);

        Logger.debug(TAG, "Generated message: " + message);

        pendingContactId = contactId;

        // The receiver is told how many numbers get a text, and it is registered before any send.
        smsSentReceiver = new SmsSentReceiver(this, phones.size());
        registerReceiver(smsSentReceiver, new IntentFilter("ACTION_EMERGENCY_CONTACT_ADD_SMS_SENT"));

        Intent sms = new Intent("ACTION_EMERGENCY_CONTACT_ADD_SMS_SENT");
        // Limiting the broadcast to this package means only this app receives it, under the action
        // the receiver was registered for.
        sms.setPackage(getPackageName());

        SmsManager sman = SmsManager.getDefault();

        Analytics.trackEvent("emergency-contacts-text-send");

        PendingIntent sentPI;
        for (int i = 0; i < phones.size(); i++) {
            String number = phones.get(i);

            // Request code i gives each number its own PendingIntent. With three numbers the codes
            // are 0, 1 and 2, so no number's send result replaces another's.
            sentPI = PendingIntent.getBroadcast(this, i, sms,
                    PendingIntent.FLAG_ONE_SHOT);

            Logger.debug(TAG, "Sending to: " + number);

            // divideMessage splits the text into SMS-sized parts; more than one part means a
            // multipart send.
            ArrayList<String> parts = sman.divideMessage(message);

            boolean multipart = parts.size() > 1;

            if (multipart) {
                String lastPart = parts.get(parts.size() - 1);

                // The check is by length alone: a last part shorter than the link cannot hold all
                // of it.
                if (lastPart.length() < inviteLink.length()) {
                    // the link was split across parts, so send it as a separate last part
                    Logger.debug(TAG, "Link broken in last part: " + lastPart);
                    // The body is rebuilt with an empty string where the link was and split again,
                    // and the link is then appended as its own final part.
                    parts = sman.divideMessage(getResources().getString(R.string.emergency_contact_sms_body, ""));

                    parts.add(inviteUri.toString());
                }

                // The list has one entry per part, all the same sentPI, matching the parts list
                // one to one.
                ArrayList<PendingIntent> intents = new ArrayList<PendingIntent>();
                for (String part : parts) {
                    intents.add(sentPI);
                    Logger.debug(TAG, "   " + part);
                }

                // No delivery intents are passed, so only sent results come back.
                sman.sendMultipartTextMessage(number, null, parts, intents, null);
            } else {
                sman.sendTextMessage(number, null, message, sentPI, null);
            }
        }
    }

    @Override
    protected String[] getActionListenerList() {
        return new String[] { ".CustomIntent.ACTION_EMERGENCY_CONTACTS_ADDED" };
    }

    @Override
    public int getLayout() {
        return R.layout.emergency_contacts_selector;
    }

    @Override
    protected void invalidateData(Intent intent) {
        String action = intent.getAction();

        if (action != null) {
            if (action.endsWith(".CustomIntent.ACTION_EMERGENCY_CONTACTS_ADDED")) {
                // A failed add still closes the dialog. It then shows a toast and returns, leaving
                // the screen open so another contact can be picked.
                if (progressDialog != null && progressDialog.isResumed())
                    progressDialog.dismiss();

                if (intent.getBooleanExtra(ContactsSyncService.EXTRA_FAILED, false)) {
                    Toast.makeText(this, R.string.emergency_contact_add_failed, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this, R.string.emergency_contacts_added, Toast.LENGTH_LONG)
                        .show();

                // On success the screen sets RESULT_OK and finishes.
                setResult(RESULT_OK);
                finish();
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

        UserManager userMgr = UserManager.getInstance(this);
        String currentUserId = userMgr.getUserId();

        // With no user id the screen finishes. With no active circle it stays open with no maps,
        // dialog or search set up.
        if (!TextUtils.isEmpty(currentUserId)) {
            userId = currentUserId;

            CircleManager cmgr = CircleManager.getInstance(this);
            String activeCircleId = cmgr.getActiveCircleId();
            if (!TextUtils.isEmpty(activeCircleId)) {
                circleId = activeCircleId;

                familyEmails = new HashMap<String, String>();
                familyPhones = new HashMap<String, String>();
                List<FamilyMember> familyMembers = cmgr.getCircle(circleId).getFamilyMembers();

                String memberName;
                String email;
                PhoneNumber phone;
                String formatted;
                for(FamilyMember fm: familyMembers) {
                    memberName = fm.getFullName();

                    email = fm.getEmail();
                    if (email != null) {
                        familyEmails.put(email, memberName);
                    }

                    phone = fm.getPhoneNumber();
                    if (phone != null) {
                        // Member phones are stored in the form formatPhoneNumber gives; a picked
                        // contact's phone matches only if its string is exactly that form.
                        formatted = LocaleRegionUtils.formatPhoneNumber(phone);
                        // put replaces on a repeated key, so two members sharing a number or email
                        // leave only the later member's name.
                        familyPhones.put(formatted, memberName);
                    }
                }

                // now populate the existing contacts
                // extract the data from contacts added so far
                existingEmails = new HashMap<String, String>();
                existingPhones = new HashMap<String, String>();

                ArrayList<Contact> existing;

                Intent intent = getIntent();
                existing = intent.getParcelableArrayListExtra("EXTRA_EXISTING_CONTACTS_LIST");
                Contact contact;
                if (existing != null) {
                    Logger.debug(TAG, "Existing contacts: " + existing.size());
                    for(Iterator<Contact> iter = existing.iterator(); iter.hasNext();) {
                        contact = iter.next();

                        // protect against empty entries
                        if (contact == null) {
                            Logger.debug(TAG, "null contact...");
                            continue;
                        }

                        String name = contact.getDisplayName();

                        // Already-added contacts' emails and phones are stored as they arrive,
                        // with no formatting.
                        for (String em: contact.getEmails()) {
                            existingEmails.put(em, name);
                        }

                        for (String ph: contact.getPhones()) {
                            existingPhones.put(ph, name);
                        }
                    }
                }

                Analytics.trackEvent("emergency-contacts-help-alert-recommender-view");

                // The dialog stays up until the receiver gets the contact list and dismisses it.
                progressDialog = ProgressDialogFragment.newInstance(false);
                progressDialog.show(getSupportFragmentManager(), null);

                getSupportActionBar().setTitle(R.string.emergency_contacts_selector_title);

                scrollView = (ScrollView) findViewById(R.id.scrollView);

                searchField = (EditText) findViewById(R.id.query);
                searchField.setOnEditorActionListener(editorActionListener);

                searchField.setOnFocusChangeListener(focusListener);
                searchField.addTextChangedListener(textWatcher);

                resultHolder = new ResultHolder();

                User thisUser = userMgr.getUser();
                String first = thisUser.getFirstName();
                String last = thisUser.getLastName();
                String thisEmail = thisUser.getEmail();

                // The search runs with the current user's first name, last name and email, plus
                // the flag true.
                new ContactSearchTask(this, first, last, thisEmail, true, resultHolder)
                        .execute();

                // The receiver is attached after execute; the holder is what brings the search
                // results to it.
                resultHolder.setReceiver(resultReceiver);
            } else {
                Logger.warn(TAG, "circle id not available!");
            }
        } else {
            Logger.warn(TAG, "user id not available!");
            finish();
        }
    }

    /**
     * Field initializers run when the activity object is built, before onCreate, so this receiver
     * already exists at the setReceiver call even though it is declared further down. Its Handler
     * argument is null.
     */
    private ResultReceiver resultReceiver = new AllContactsResultReceiver(this, null);

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // A search that ended while the screen was away hands its held contacts on now.
        if (resultHolder != null && contactsFragment == null) {
            resultHolder.setReceiver(resultReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        // A receiver still waiting for sent results goes with the screen.
        if (smsSentReceiver != null) {
            unregisterReceiver(smsSentReceiver);
        }
        super.onDestroy();
    }

}
