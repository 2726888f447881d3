/*
 * Sends one SMS invite per intent, either directly through the device's SmsManager or through the
 * server via Invite.forceSms. onHandleIntent drops intents without an address or message. It takes
 * the device path only when SMS_SEND_METHOD is 1, the default, and the device has telephony;
 * otherwise it goes straight to the platform API. sendSms falls back to the platform when the
 * SEND_SMS permission is missing or the send throws. startSendSms builds the intent
 * SmsRetryService uses to resend its queue.
 */
package com.miritec.android.services;

import android.Manifest;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.PermissionChecker;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.miritec.android.data.CircleManager;
import com.miritec.android.models.Invite;
import com.miritec.android.receivers.SmsDeliveredResultReceiver;
import com.miritec.android.receivers.SmsSendResultReceiver;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.ApiException;
import com.miritec.android.utils.Logger;

import java.util.ArrayList;

public class SmsSenderService extends IntentService {
    /**
     * Sets no send method, so onHandleIntent uses its default of 1 and tries the device first.
     */
    public static void startSendSms(Context context, String type, String inviteId, String address, String message, int retryCount) {
        Intent intent = new Intent(context, SmsSenderService.class);
        intent.putExtra("com.miritec.android.services.SMS_INVITE_USER_ID", inviteId);
        intent.putExtra("com.miritec.android.services.SMS_ADDRESS", address);
        intent.putExtra("com.miritec.android.services.SMS_MESSAGE", message);
        intent.putExtra("com.miritec.android.services.SMS_TYPE", type);
        intent.putExtra("com.miritec.android.services.SMS_RETRY_COUNT", retryCount);
        context.startService(intent);
    }

    public SmsSenderService() {
        super("SmsSenderService");
    }

    public void sendSms(String type, Intent intent, String inviteUserId, String address, String message) {
        // On API 22 and below the install-time grant is assumed, so the runtime check only applies
        // from API 23.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 || PermissionChecker.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PermissionChecker.PERMISSION_GRANTED) {
            // The incoming intent, with its extras including the retry count, becomes the
            // sent-result broadcast for SmsSendResultReceiver.
            intent.setClass(getApplicationContext(), SmsSendResultReceiver.class);
            Intent deliverIntent = new Intent(getApplicationContext(), SmsDeliveredResultReceiver.class);
            // With request code 0 shared, the address category keeps PendingIntents for different
            // recipients distinct.
            intent.addCategory(address);
            deliverIntent.addCategory(address);
            PendingIntent deliveryIntentPending = PendingIntent.getBroadcast(getApplicationContext(), 0, deliverIntent, PendingIntent.FLAG_ONE_SHOT);
            PendingIntent sendIntentPending = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
            SmsManager sm = SmsManager.getDefault();
            // divideMessage splits the text into parts that each fit one SMS; one part means the
            // single-message path.
            ArrayList<String> parts = sm.divideMessage(message);
            if (parts.size() > 1) {
                Analytics.trackEvent("sms-multiline-message", "message", message);
                ArrayList<PendingIntent> pendingIntents = new ArrayList<>();
                ArrayList<PendingIntent> deliverPendingIntents = new ArrayList<>();
                // One sent/delivered intent per message part
                while (pendingIntents.size() < parts.size()) {
                    pendingIntents.add(sendIntentPending);
                    deliverPendingIntents.add(deliveryIntentPending);
                }
                try {
                    Analytics.trackEvent("sms-try-send", "sms_type", type);
                    sm.sendMultipartTextMessage(address, null, parts, pendingIntents, deliverPendingIntents);
                } catch (Exception e) {
                    Logger.error("SmsSenderService", "Exception in sending text message: " + e.toString());
                    Analytics.trackEvent("sms-send-exception", "exception", e.toString());
                    sendViaPlatformApi(type, inviteUserId, address, intent.getIntExtra("com.miritec.android.services.SMS_RETRY_COUNT", 0));
                }
            } else {
                try {
                    Analytics.trackEvent("sms-try-send", "sms_type", type);
                    sm.sendTextMessage(address, null, message, sendIntentPending, deliveryIntentPending);
                } catch (Exception e) {
                    Logger.error("SmsSenderService", "Exception in sending text message: " + e.toString());
                    Analytics.trackEvent("sms-send-exception", "exception", e.toString());
                    sendViaPlatformApi(type, inviteUserId, address, intent.getIntExtra("com.miritec.android.services.SMS_RETRY_COUNT", 0));
                }
            }
            return;
        }
        // Reached only when the SEND_SMS permission is missing on API 23 or later.
        sendViaPlatformApi(type, inviteUserId, address, intent.getIntExtra("com.miritec.android.services.SMS_RETRY_COUNT", 0));
    }

    /**
     * The null region means libphonenumber accepts only numbers written in international "+" form.
     * For example, "+49 30 123456" gives country code 49 and national number 30123456. A number
     * that cannot be parsed is silently not sent.
     */
    public void sendViaPlatformApi(String type, String inviteUserId, String address, int retryCount) {
        com.google.i18n.phonenumbers.Phonenumber.PhoneNumber phoneNumber;
        try {
            phoneNumber = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance().parse(address, null);
        } catch (com.google.i18n.phonenumbers.NumberParseException e) {
            phoneNumber = null;
        }
        if (phoneNumber != null && phoneNumber.hasCountryCode() && phoneNumber.hasNationalNumber()) {
            try {
                String circleId = CircleManager.getInstance(getApplicationContext()).getCircleId();
                Analytics.trackEvent("sms-through-platform");
                Invite.forceSms(getApplicationContext(), type, circleId, inviteUserId, phoneNumber.getNationalNumber() + "", phoneNumber.getCountryCode());
            } catch (ApiException e) {
                // API failures are logged and tracked with the retry count, not rethrown, so the
                // intent still completes.
                Logger.info("SmsSenderService", "Failed to resend SMS invite through API", e);
                Analytics.trackEvent("sms-platform-fail", "retry_count", Integer.valueOf(retryCount), "exception", e.toString());
            }
        }
    }

    public void onHandleIntent(Intent intent) {
        if (intent != null) {
            String inviteUserId = intent.getStringExtra("com.miritec.android.services.SMS_INVITE_USER_ID");
            String address = intent.getStringExtra("com.miritec.android.services.SMS_ADDRESS");
            String message = intent.getStringExtra("com.miritec.android.services.SMS_MESSAGE");
            String type = intent.getStringExtra("com.miritec.android.services.SMS_TYPE");
            if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(message)) {
                // Method 2, set by SmsRetryService, or a device without telephony skips SmsManager
                // entirely.
                if (intent.getIntExtra("com.miritec.android.services.SMS_SEND_METHOD", 1) == 1 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                    sendSms(type, intent, inviteUserId, address, message);
                } else {
                    sendViaPlatformApi(type, inviteUserId, address, intent.getIntExtra("com.miritec.android.services.SMS_RETRY_COUNT", 0));
                }
            }
        }
    }
}
