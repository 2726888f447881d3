/*
 * Exercises the phone field and its country picker: with the US region a ten-digit number is
 * formatted, the picker dialog lists countries, choosing GB switches the code to 44 and the
 * formatting, and a five-digit number is rejected. Formatting happens as the text is set, so each
 * result is read right after setText.
 */
package com.miritec.android.ui.views;

import static com.miritec.android.ui.views.AvatarsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miritec.android.R;
import com.miritec.android.models.gson.CountryCodeAdapter.CountryCodeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CountryCodeSelectorViewTest {
    @Test
    public void picksACountryAndFormatsTheNumber() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CountryCodeSelectorView view = new CountryCodeSelectorView(activity, Robolectric.buildAttributeSet().build());
        view.setRegionCode("us");
        EditText phone = view.getPhoneNumberEditText();
        phone.setText("6505550123");
        assertEquals("(650) 555-0123", phone.getText().toString());
        assertTrue(view.hasValidPhoneNumber());

        // A tap on the country field opens the list; picking the UK reformats for it.
        TextView country = (TextView) ((ViewGroup) view.getChildAt(0)).getChildAt(0);
        country.performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.phones_dialog_listview);
        ListAdapter countries = list.getAdapter();
        // The list fills asynchronously, so the test waits for at least one country.
        await(() -> countries.getCount() > 0);
        int uk = 0;
        // Region codes in the list are upper case ("GB"), unlike the "us" passed to setRegionCode.
        while (!((CountryCodeSet) countries.getItem(uk)).mRegionCode.equals("GB")) {
            uk++;
        }
        countries.getView(uk, null, list).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("GB+44", country.getText().toString());
        assertEquals(44, view.getCountryCode());
        phone.setText("02079460018");
        assertEquals("020 7946 0018", phone.getText().toString());
        // The national number drops the leading 0 of the UK format, so "02079460018" gives
        // 2079460018.
        assertEquals(2079460018L, view.getPhoneNumber().getNationalNumber());

        phone.setText("12345");
        assertFalse(view.hasValidPhoneNumber());
    }
}
