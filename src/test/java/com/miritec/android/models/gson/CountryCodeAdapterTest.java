/*
 * Checks that the country code adapter loads its list from the app's assets, puts the US at the
 * selected position, and shows each row's code with a plus sign in front.
 */
package com.miritec.android.models.gson;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.miritec.android.R;
import com.miritec.android.models.gson.CountryCodeAdapter.CountryCodeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CountryCodeAdapterTest {

    @Test
    public void countryCodesAreLoadedFromTheAssets() throws Exception {
        CountryCodeAdapter adapter = new CountryCodeAdapter(RuntimeEnvironment.getApplication(), null);
        // The loop sleeps 10 ms and idles the main looper, up to 500 times (about five seconds),
        // stopping as soon as any item is in.
        for (int i = 0; i < 500 && adapter.getCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The list must hold more than 200 entries, with Afghanistan, code 93, first.
        assertTrue(adapter.getCount() > 200);
        CountryCodeSet first = (CountryCodeSet) adapter.getItem(0);
        // getSelectedPosition must point at the US entry, which has code 1.
        CountryCodeSet us = (CountryCodeSet) adapter.getItem(adapter.getSelectedPosition());
        assertEquals("Afghanistan", first.mCountryName);
        assertEquals(93, first.mCountryPhoneCode);
        assertEquals("US", us.mRegionCode);
        assertEquals(1, us.mCountryPhoneCode);
        // Row 0 shows its code with a plus sign, so 93 becomes "+93".
        TextView number = adapter.getView(0, null, null).findViewById(R.id.country_code_number);
        assertEquals("+93", number.getText().toString());
    }
}
