/*
 * Fills a list of place-alert rows: first one row per cursor row, with arrive and leave pill
 * toggles, then placeholder rows for default place types that are not present in the cursor.
 * changeCursor swaps the cursor and recomputes the placeholders, and getView decides by position
 * whether a row comes from the cursor or from the placeholders. Tapping a pill on a cursor row
 * flips it and writes that column plus a dirty flag to PlacesProvider through an
 * AsyncQueryHandler, whose completion starts a places sync for the row's circle. Tapping a
 * placeholder pill opens the place editor, or a premium dialog when the circle's features do not
 * allow adding a place.
 */
package com.miritec.android.ui.map;

import com.miritec.android.R;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miritec.android.data.CircleManager;
import com.miritec.android.models.gson.Place;
import com.miritec.android.models.gson.PlaceAlertSettings;
import com.miritec.android.places.PlacesProvider;
import com.miritec.android.places.PlacesSyncService;
import com.miritec.android.ui.places.PlaceEditor;
import com.miritec.android.ui.premium.PremiumDialogs;
import com.miritec.android.ui.views.PillView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class MapProfilePlaceAlertSettingsAdapter extends BaseAdapter
{
    /**
     * Used for strings, resources and inflating rows.
     */
    private Context mContext;
    /**
     * The adapter closes this cursor when another one replaces it.
     */
    private Cursor mCursor;

    /**
     * Shown after all cursor rows, in the order kept from Place.HOLDERS.
     */
    private ArrayList<Place.Holder> mPlaceHolders;

    public MapProfilePlaceAlertSettingsAdapter(Context context)
    {
        mContext = context;
        // With no cursor yet, every holder in Place.HOLDERS is listed as a placeholder.
        initPlaceHolders(null);
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        // All rows are disabled, so the list itself takes no row clicks; only the pills, with
        // their own listeners, react.
        return false;
    }

    /**
     * Takes the label from the holder's string resource and the icon from the type derived from
     * that label, not from placeHolder.type. Both pills show unchecked and share a listener that
     * opens the editor for this holder's type.
     */
    public void bindPlaceHolder(ViewHolder holder, Place.Holder placeHolder)
    {
        String name = mContext.getString(placeHolder.nameResource);

        int drawableId = getPlaceIconResourceId(Place
                .getType(mContext.getResources(), name));
        holder.name.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0,
                0);

        holder.name.setText(name);
        holder.arrives.setChecked(false);
        holder.leaves.setChecked(false);
        PlaceHolderClickListener listener = new PlaceHolderClickListener(placeHolder.type, name);

        holder.arrives.setOnClickListener(listener);
        holder.leaves.setOnClickListener(listener);

    }

    /**
     * Each pill's listener carries the row's _id, its circle and a column name. That name becomes
     * the ContentValues key, so it must match the provider's column.
     */
    public void bindView(ViewHolder holder, Cursor cursor)
    {
        String circleId = cursor.getString(cursor
                .getColumnIndex("circle_id"));
        long id = cursor.getLong(cursor
                .getColumnIndex("_id"));

        PlaceAlertSettings.AlertSettings alerts = PlaceAlertSettings.AlertSettings
                .fromCursor(cursor);

        int drawableId = getPlaceIconResourceId(Place.getType(
                mContext.getResources(), alerts.placeName));

        holder.name.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0,
                0);

        holder.name.setText(alerts.placeName);
        holder.arrives.setChecked(alerts.arrives);
        holder.leaves.setChecked(alerts.leaves);
        holder.arrives.setOnClickListener(new PillClickListener(id,
                "arrives", circleId));
        holder.leaves.setOnClickListener(new PillClickListener(id,
                "leaves", circleId));

    }

    /**
     * The placeholders are recomputed before notifyDataSetChanged so that getCount and getView
     * agree on the new cursor.
     */
    public void changeCursor(Cursor cursor)
    {
        if (mCursor != null)
            mCursor.close();

        mCursor = cursor;
        initPlaceHolders(mCursor);

        notifyDataSetChanged();
    }

    private int getCursorCount()
    {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public int getCount()
    {
        // For example, 2 cursor rows and 1 placeholder give 3 rows: positions 0 and 1 read the
        // cursor and position 2 is placeholder index 0.
        return getCursorCount()
                + (mPlaceHolders == null ? 0 : mPlaceHolders.size());
    }

    @Override
    public Object getItem(int position)
    {
        // Rows are identified by position only, so neither an item nor a stable id is offered.
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    /**
     * Any type other than home, work or school gets the generic pin.
     */
    private int getPlaceIconResourceId(Place.Type type)
    {
        int drawableId;
        switch (type)
        {
            case HOME:
                drawableId = R.drawable.ic_places_home_small_pin;
                break;
            case WORK:
                drawableId = R.drawable.ic_places_work_small_pin;
                break;
            case SCHOOL:
                drawableId = R.drawable.ic_places_school_small_pin;
                break;
            default:
                drawableId = R.drawable.ic_places_other_small_pin;
        }
        return drawableId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = newView(parent);
        }
        // The holder was stored as the tag by newView. Binding overwrites the text, checked states
        // and listeners, so recycled views show no stale data.
        ViewHolder holder = (ViewHolder) convertView.getTag();

        // Positions past the cursor rows index into the placeholders after subtracting the cursor
        // count, e.g. position 3 with 2 cursor rows is placeholder 1.
        if (position >= getCursorCount())
        {
            bindPlaceHolder(holder,
                    mPlaceHolders.get(position - getCursorCount()));
        }
        else
        {
            // This moves the shared cursor, and bindView reads whichever row it is on.
            mCursor.moveToPosition(position);
            bindView(holder, mCursor);
        }
        return convertView;
    }

    /**
     * Starts from the full holder list and removes each holder whose type matches an existing
     * place. For example, existing HOME and WORK rows leave every holder except those two types.
     * Any existing place of type OTHER empties the list and ends the scan.
     */
    private void initPlaceHolders(Cursor cursor)
    {
        Resources resources = mContext.getResources();
        mPlaceHolders = new ArrayList<Place.Holder>(
                Arrays.asList(Place.HOLDERS));

        if (cursor == null)
            return;

        // Rewinds to before the first row so the loop visits every row whatever the cursor's
        // earlier position.
        cursor.moveToPosition(-1);
        //Get a set of places we are not monitoring.
        while (cursor.moveToNext())
        {
            Place.Type existingPlaceType = Place.Type.fromId(cursor
                    .getInt(cursor
                            .getColumnIndex("place_type")));
            // When place_type does not map to a known type, the type is inferred from the place
            // name.
            if (existingPlaceType == null)
            {
                existingPlaceType = Place.getType(resources, cursor
                        .getString(cursor
                                .getColumnIndex("place_name")));
            }

            if (Place.Type.OTHER.equals(existingPlaceType))
            {
                mPlaceHolders.clear();
                break;
            }

            Iterator<Place.Holder> iterator = mPlaceHolders.iterator();
            while (iterator.hasNext())
            {
                if (existingPlaceType.equals(iterator.next().type))
                    iterator.remove();
            }

        }

    }

    @Override
    public boolean isEnabled(int position)
    {
        return false;
    }

    public View newView(ViewGroup parent)
    {
        View view = LayoutInflater.from(mContext).inflate(
                R.layout.place_alerts_settings_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
        return view;
    }

    /**
     * Toggles one alert column of one stored place row and saves the change.
     */
    static class PillClickListener implements OnClickListener
    {
        private final long aId;
        private final String aColumn;
        private final String aCircleId;

        public PillClickListener(long id, String column, String circleId)
        {
            aId = id;
            aColumn = column;
            aCircleId = circleId;
        }

        @Override
        public void onClick(View view)
        {
            PillView pill = (PillView) view;
            // The pill flips at once, before the update completes.
            boolean value = !pill.isChecked();
            pill.setChecked(value);

            ContentValues values = new ContentValues();
            values.put(aColumn, value);
            // Marks the row as changed alongside the new value.
            values.put("dirty", true);

            Context context = view.getContext();
            // A new handler per click carries the row's circle id to the sync started on
            // completion; the token and cookie are not read.
            AsyncQueryHandler queryHandler = new QueryHandler(context,
                    context.getContentResolver(), aCircleId);
            queryHandler.startUpdate(0, null, PlacesProvider.CONTENT_URI,
                    values, "_id = ?",
                    new String[] { String.valueOf(aId) });
        }
    }

    /**
     * Opens the place editor, prefilled with the placeholder's name and type.
     */
    static class PlaceHolderClickListener implements OnClickListener
    {
        private final Place.Type aType;
        private final String aPlaceName;

        public PlaceHolderClickListener(Place.Type type, String placeName)
        {
            aType = type;
            aPlaceName = placeName;
        }

        @Override
        public void onClick(View view)
        {

            Context context = view.getContext();
            // When the circle's features forbid adding a place, a premium dialog is shown instead
            // of the editor.
            if (!CircleManager.getInstance(context).getFeatures().canAddPlace())
            {
                //Show premium dialog
                PremiumDialogs.create(context, "places-placealerts-premium-show", 
                        "places-placealerts-premium-click").show();
                return;
            }

            PlaceEditor.start(context, aPlaceName, aType);
        }
    }

    /**
     * Starts a places sync for its circle once the update finishes, whatever the number of rows
     * changed.
     */
    static class QueryHandler extends AsyncQueryHandler
    {

        private final Context aContext;
        private final String aCircleId;

        public QueryHandler(Context context, ContentResolver cr, String circleId)
        {
            super(cr);
            aContext = context;
            aCircleId = circleId;
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result)
        {
            PlacesSyncService.startSync(aContext, aCircleId, false);
        }

    }

    /**
     * Finds a row's views once, at inflation, so that binding does not search the view tree again.
     */
    static class ViewHolder
    {
        public TextView name;
        public PillView arrives;
        public PillView leaves;

        public ViewHolder(View view)
        {
            name = (TextView) view.findViewById(R.id.name);
            arrives = (PillView) view.findViewById(R.id.arrives);
            leaves = (PillView) view.findViewById(R.id.leaves);
        }

    }
}
