package com.miritec.todos;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Owns the account type the to-dos sync adapter syncs (res/xml/todos_authenticator.xml). The
 * accounts are local, one per signed-in user (name = user id), added without credentials: the
 * server is reached with the app's own sign-in, so every request for credentials is declined.
 */
public class ToDosAuthenticatorService extends Service {
    public static final String ACCOUNT_TYPE = "com.miritec.android.todos";
    private Authenticator authenticator;

    /** Adds the signed-in user's account and its row, syncs it automatically and asks for a first sync. */
    public static void addAccount(Context context, String userId) {
        Account account = new Account(userId, ACCOUNT_TYPE);
        AccountManager.get(context).addAccountExplicitly(account, null, null);
        try (Cursor c = context.getContentResolver().query(AccountsTable.CONTENT_URI, new String[] {"_id"}, "userId=?", new String[] {userId}, null)) {
            if (!c.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("userId", userId);
                context.getContentResolver().insert(AccountsTable.CONTENT_URI, values);
            }
        }
        ContentResolver.setSyncAutomatically(account, ToDosProvider.AUTHORITY, true);
        ContentResolver.requestSync(account, ToDosProvider.AUTHORITY, new Bundle());
    }

    /** Removes the signed-out user's account; its row and lists stay until the user signs in again. */
    public static void removeAccount(Context context, String userId) {
        AccountManager.get(context).removeAccount(new Account(userId, ACCOUNT_TYPE), null, null);
    }

    @Override
    public void onCreate() {
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    static class Authenticator extends AbstractAccountAuthenticator {
        Authenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
            throw new UnsupportedOperationException();
        }
    }
}
