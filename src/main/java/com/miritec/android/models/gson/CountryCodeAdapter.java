/*
 * Builds a list adapter of countries and their telephone calling codes, filled in the background
 * from two app assets. A background task merges territory names for the device language, read from
 * a JSON asset, with calling codes read from an XML asset. It sorts the result by name and picks
 * the first selection from the device region; the main thread then swaps the list in and
 * refreshes. Each row shows a name and a "+code" number, and a tap passes that row's entry to the
 * selection listener and records its position. The adapter shows no rows until that load finishes,
 * and stays empty when built without a context.
 */
package com.miritec.android.models.gson;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.miritec.android.R;
import com.miritec.android.utils.Life360SilentException;
import com.miritec.android.utils.LocaleRegionUtils;
import com.miritec.android.utils.Logger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Adapter for the country code list
 *
 */

public class CountryCodeAdapter extends BaseAdapter
{

    //==============================================================================================
    // Constants
    //==============================================================================================
    private static final String LOG_TAG = "CountryCodeAdapter";
    /**
     * Asset holding calling codes grouped under codesByTerritory elements, each with one or more
     * telephoneCountryCode children.
     */
    private static final String TELE_PATH = "telephone-code-data.xml";
    /**
     * Language used when no territory-name asset opens for the device language; it also selects
     * the JSON branch read in getTerritoriesJson.
     */
    private static final String DEFAULT_LOCALE = "en";
    /**
     * Format filled with a language code, so "fr" gives json/fr/territories.json.
     */
    private static final String ASSET_PATH = "json/%s/territories.json";

    //==============================================================================================
    // fields
    //==============================================================================================

    /**
     * List of country code entries
     */
    List<CountryCodeSet> mPairList = new ArrayList<CountryCodeSet>();

    /**
     * Inflater for this adapter
     */
    private final LayoutInflater mInflater;

    /**
     * Listener for specific country code selection
     */
    final CountryCodeSelectedListener mCountryCodeListener;

    /**
     * Position of the selected item
     */
    int mSelectedPosition = 0;




    /**
     * Merges territory names with calling codes into an unsorted list and runs on the loader's
     * background thread. Every failure is reported and ends the load, returning whatever entries
     * were built so far, possibly none.
     */
    static List<CountryCodeSet> getTerritories(Context context) {
        final List<CountryCodeSet> item = new ArrayList<CountryCodeSet>(253);
        JsonObject territories = getTerritoriesJson(context);

        if (territories == null) {
            Life360SilentException.report(new Life360SilentException("Error opening json!", null));
            Logger.log(LOG_TAG, "Could not load territories json - can't load country codes");
            return item;
        }

        InputStreamReader inputStreamReader;
        try {
            inputStreamReader = new InputStreamReader(context.getAssets().open(TELE_PATH));
        }
        catch (IOException e) {
            Life360SilentException.report(e);
            e.printStackTrace();
            return item;
        }
        // getPhoneXml yields null when no parser could be created, which is handled below.
        final XmlPullParser xmlPullParser = getPhoneXml(context, inputStreamReader);

        if (xmlPullParser == null) {
            Life360SilentException.report(new Life360SilentException("Error opening xml!", null));
            Logger.log(LOG_TAG, "Could not load xmlPullParser - can't load country codes");
            return item;
        }
        int eventType;
        String tag;
        String country_name;

        try {
            // Steps past the document start so the walk begins on the first real event.
            xmlPullParser.next();
            eventType = xmlPullParser.getEventType();

            // The parser is never reset between keys, so each key continues the XML walk where the
            // previous key stopped.
            for (Map.Entry<String, JsonElement> entry : territories.entrySet()) {
                String key = entry.getKey();

                // Limit to two letter country codes
                char firstChar = key.charAt(0);
                // Keeps only two-character keys that don't start with a digit; a key such as "001"
                // is skipped by its length.
                if (key.length()!= 2 || (firstChar >= '0' && firstChar <= '9')) {
                    continue;
                }

                // The name comes from the JSON asset, so it is in the device language or in the
                // default one.
                country_name = entry.getValue().getAsString();

                // The xml territories are walked in the same order as the json entries
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // Refreshes the event after each next() call; the loop condition sees the
                    // value read on the previous pass.
                    eventType = xmlPullParser.getEventType();
                    tag = xmlPullParser.getName();
                    if (tag == null)
                        tag = "";

                    if (eventType == XmlPullParser.START_TAG) {
                        if (tag != null && tag.equals("codesByTerritory")) {
                            // A territory element for a different key ends this key's walk without
                            // advancing, so the same element is compared again against the next
                            // JSON key. A matching element falls through and is stepped over.
                            // Example: with keys "AD" then "AE", the "AE" element stops the "AD"
                            // walk and then matches "AE".
                            if (!xmlPullParser.getAttributeValue(null, "territory").equalsIgnoreCase(key)) {
                                break;
                            }
                        }
                        else if (tag != null && tag.equals("telephoneCountryCode")) {
                            String ccode = xmlPullParser.getAttributeValue(null, "code");
                            try {
                                // Each telephoneCountryCode under the matched territory adds one
                                // entry, so a territory with two codes yields two entries with the
                                // same name and region; non-numeric codes are dropped.
                                int country_code = Integer.parseInt(ccode);
                                item.add(new CountryCodeSet(country_name, key, country_code));
                            }
                            catch (NumberFormatException ignored) {}
                        }
                    }

                    xmlPullParser.next();
                }
            }

        }
        catch (XmlPullParserException e) {
            // Parse errors stop the walk but keep the entries added before the failure.
            Life360SilentException.report(e);
            Logger.logException(LOG_TAG, "XmlPullParserException - could not load country codes", e);
        }
        catch (IOException e) {
            Life360SilentException.report(e);
            Logger.logException(LOG_TAG, "IOException - could not load country codes", e);
        }

        // Reached after success and after caught parse errors alike, so the asset stream is
        // released before the list is returned.
        try {
            inputStreamReader.close();
        }
        catch (IOException ignore) {}

        return item;
    }


    /**
     * Wraps the reader in a new pull parser; a factory or input failure is reported and yields
     * null, which getTerritories treats as a failed load.
     */
    private static XmlPullParser getPhoneXml(Context context, InputStreamReader inputStreamReader) {
        XmlPullParser xmlPullParser = null;
        try {
            XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
            xmlPullParser = xmlPullParserFactory.newPullParser();
            xmlPullParser.setInput(inputStreamReader);
        }
        catch (XmlPullParserException e) {
            Life360SilentException.report(e);
            e.printStackTrace();
        }

        return xmlPullParser;
    }


    /**
     * Opens the territory-name asset for the device language, falling back to DEFAULT_LOCALE, and
     * descends to the territories object. Returns null when no asset opens or any level of the
     * tree is missing.
     */
    private static JsonObject getTerritoriesJson(Context context) {
        JsonObject rval = null;

        // Only the language part is used, so a Canadian French locale gives "fr".
        String locale = Locale.getDefault().getLanguage();
        InputStreamReader inputStreamReader = null;

        try {
            inputStreamReader = new InputStreamReader(context.getAssets().open(String.format(ASSET_PATH, locale)));
        }
        catch (IOException e) {
            Logger.logException(LOG_TAG, "Error opening json file", e);
        }

        // A null reader means the language asset did not open; locale is overwritten so the walk
        // below looks up the "en" branch, which matches the file actually opened.
        if (inputStreamReader == null) {
            locale = DEFAULT_LOCALE;
            try {
                inputStreamReader = new InputStreamReader(context.getAssets().open(String.format(ASSET_PATH, locale)));
            }
            catch (IOException e) {
                Logger.logException(LOG_TAG, "Error opening default json file!", e);
                return null;
            }
        }

        JsonObject tree = null;
        try {
            // Any parse failure or a root that isn't an object leaves tree null, which the walk
            // below turns into a null result.
            tree = JsonParser.parseReader(inputStreamReader).getAsJsonObject();
        }
        catch (JsonIOException e) {
            Life360SilentException.report(e);
            Logger.logException(LOG_TAG, "error json io", e);
        }
        catch (JsonSyntaxException e) {
            Life360SilentException.report(e);
            Logger.logException(LOG_TAG, "error parsing json syntax", e);
        }
        catch (IllegalStateException e) {
            Life360SilentException.report(e);
            Logger.logException(LOG_TAG, "error getting jsonelement as jsonobject", e);
        }

        // Walks main, then the language key, then localeDisplayNames, then territories; each step
        // runs only if the previous one was found, so rval ends null at the first missing level.
        if (tree != null && (rval = tree.getAsJsonObject("main")) != null)
            if ((rval = rval.getAsJsonObject(locale)) != null)
                if ((rval = rval.getAsJsonObject("localeDisplayNames")) != null)
                    rval = rval.getAsJsonObject("territories");

        if (rval == null) {
            Life360SilentException.report(new Life360SilentException("Error parsing json!", null));
            Logger.log(LOG_TAG, "Error parsing country name json");
        }

        try {
            inputStreamReader.close();
        }
        catch (IOException e) {
            Logger.log(LOG_TAG, "error closing file.");
        }

        return rval;
    }

    /**
     * CountryCode Adapter
     * @param lContext - activity context
     * @param countryCodeListener - callback for the selection of a dropdown item
     */
    public CountryCodeAdapter(Context lContext, CountryCodeSelectedListener countryCodeListener) {
        // Without a context no inflater exists and no load starts, so the list stays empty and
        // getView is never asked for a row.
        if (lContext == null) {
            mInflater = null;
        }
        else {
            mInflater = (LayoutInflater) lContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Load the country code list in the background
            LoadCountryCodeList loadCountryCodeLookup = new LoadCountryCodeList(this, lContext);
            // Returns at once; rows appear only when the task's onPostExecute swaps in the loaded
            // list.
            loadCountryCodeLookup.execute();
        }

        mCountryCodeListener = countryCodeListener;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public int getCount() {
        // mPairList starts empty and is only replaced by a non-empty list, so the count is zero
        // until loading finishes.
        return (mPairList != null) ? mPairList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions, negatives included, give null rather than an exception.
        return (position < mPairList.size() && position >= 0) ? mPairList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Recycled rows carry their ViewHolder in the tag, so the view lookups and listener
        // creation below happen once per row view.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        }
        else {
            // Inflated without a parent, so the root layout parameters from the layout file are
            // not applied.
            convertView =  mInflater.inflate(R.layout.country_code_layout, null);

            holder = new ViewHolder(this);
            holder.vCountryName = (TextView) convertView.findViewById(R.id.country_code_name);
            holder.vCountryNumber = (TextView) convertView.findViewById(R.id.country_code_number);
            // Each row view owns one listener, which is rebound below every time the view is
            // reused.
            holder.vRegionOnClickListener = new RegionOnClickListener(this);
            convertView.setTag(holder);
            convertView.setOnClickListener(holder.vRegionOnClickListener);
        }

        CountryCodeSet set = mPairList.get(position);

        holder.vCountryName.setText(set.mCountryName);
        // Example: a code of 44 shows as "+44".
        holder.vCountryNumber.setText("+" + set.mCountryPhoneCode);

        // Rebinding makes a tap on a recycled view report the entry now shown there, not the one
        // it first displayed.
        holder.vRegionOnClickListener.setOnClickValues(set, position);

        return convertView;
    }

    /**
     * Callback to tell the fragment that an item was selected
     *
     */
    public interface CountryCodeSelectedListener
    {
        public void onCountryCodeSelected(CountryCodeSet countryCode);
    }

    /**
     * Country Set
     *
     */
    public static class CountryCodeSet implements Comparable<Object> {
        public final String mCountryName;
        public final String mRegionCode;
        public final int mCountryPhoneCode;

        /**
         * Holds the name from the JSON asset, the two-letter territory key and the numeric calling
         * code.
         */
        public CountryCodeSet(String name, String countryCode, int phoneNumber) {
            mCountryName = name;
            mRegionCode = countryCode;
            mCountryPhoneCode = phoneNumber;
        }

        /**
         * Orders by name with String.compareTo, which compares character codes, so case and
         * accents affect the order. Anything that isn't a CountryCodeSet makes this entry sort
         * first.
         */
        @Override
        public int compareTo(Object another) {
            if (another == null || !(another instanceof CountryCodeSet)) {
                return -1;
            }

            return mCountryName.compareTo(((CountryCodeSet)another).mCountryName);
        }
    }

    /**
     * AsyncTask to load up the country code list so we keep everything speedy
     *
     */
    static class LoadCountryCodeList extends AsyncTask<Void, Void, List<CountryCodeSet>> {

        // context to load the file from
        final Context aContext;
        /**
         * Adapter whose list and selected position this task writes.
         */
        final CountryCodeAdapter adapter;

        LoadCountryCodeList(CountryCodeAdapter adapter, Context context)
        {
            this.adapter = adapter;
            // Keeps the application context, so an activity passed in is not referenced by the
            // task.
            aContext = (context == null) ? null : context.getApplicationContext();
        }

        @Override
        protected List<CountryCodeSet> doInBackground(Void... params)
        {
            // Asset reads and parsing run here, off the main thread.
            List<CountryCodeSet> list = CountryCodeAdapter.getTerritories(aContext);
            if (list != null) {
                // Sorted by name so the position found below matches the row order shown.
                Collections.sort(list);
            }

            // Pre-set the selected position in the background
            final String regionCode = LocaleRegionUtils.getRegionCode(aContext);
            int position = 0;
            // The first entry whose region key matches the device region, ignoring case, sets the
            // selection. With no match the selection keeps its previous value, 0 on a new adapter.
            // Example: a match at sorted index 12 sets mSelectedPosition to 12.
            for (CountryCodeSet codeSet : list) {
                if (codeSet.mRegionCode.equalsIgnoreCase(regionCode)) {
                    // Written from the background thread, before the list itself is published in
                    // onPostExecute.
                    adapter.mSelectedPosition = position;
                    break;
                }
                position += 1;
            }

            return list;
        }

        @Override
        protected void onPostExecute(List<CountryCodeSet> map) {
            // Runs on the main thread; an empty result leaves the current list in place, so a
            // failed load shows no rows.
            if (map != null && map.size() > 0) {
                adapter.mPairList = map;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Region selected listener (for the country code selection).
     * Note: This is a field in the holder
     *
     */
    static class RegionOnClickListener implements View.OnClickListener
    {
        /**
         * Entry and position of the row this listener is currently bound to, updated by
         * setOnClickValues from getView.
         */
        private CountryCodeSet cCountryCodeSet;
        private int cSelectedPosition;
        final CountryCodeAdapter adapter;

        RegionOnClickListener(CountryCodeAdapter adapter)
        {
            this.adapter = adapter;
        }

        @Override
        public void onClick(View view)
        {
            if (adapter.mCountryCodeListener != null) {
                adapter.mCountryCodeListener.onCountryCodeSelected(cCountryCodeSet);
                // The position is recorded only when a listener is set; without one a tap changes
                // nothing.
                adapter.mSelectedPosition = cSelectedPosition;
            }
        }

        public void setOnClickValues(CountryCodeSet theCountryCodeSet, int position)
        {
            cCountryCodeSet = theCountryCodeSet;
            cSelectedPosition = position;
        }
    }

    /**
     * View Holder (to prevent mirroring on fast scrolls)
     *
     */
    static class ViewHolder
    {
        /**
         * Views looked up once when the row is inflated, kept with that row's click listener.
         */
        public TextView vCountryName;
        public TextView vCountryNumber;
        public RegionOnClickListener vRegionOnClickListener;

        final CountryCodeAdapter adapter;

        ViewHolder(CountryCodeAdapter adapter)
        {
            this.adapter = adapter;
        }
    }

}
