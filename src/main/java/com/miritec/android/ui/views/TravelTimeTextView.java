/*
 * Shows the travel time between two map locations, requested asynchronously from EtaCalculator and
 * inserted into a format string read from the view's styled attributes.
 */
package com.miritec.android.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.android.volley.Response;
import com.miritec.android.data.map.MapLocation;
import com.miritec.android.eta.EtaCalculator;
import com.miritec.android.R;

public class TravelTimeTextView extends FadingTextView
{
    String mTextFormat = "%s";
    private Context mContext;

    public TravelTimeTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mContext = context;

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TravelTimeTextView, 0, 0);

        try
        {
            // The format comes from the first styleable attribute and takes one %s for the travel
            // time; without it the bare "%s" stays.
            mTextFormat = a.hasValue(0) ? a.getString(0) : mTextFormat;
        } finally
        {
            a.recycle();
        }
    }

    /**
     * Each call starts a new calculation, and its listener sets the text when the result arrives.
     */
    public void setLocations(MapLocation startPoint, MapLocation endPoint)
    {
        EtaCalculator.calculate(mContext, startPoint, endPoint,
        new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                if (response != null)
                {
                    fadeIn();
                }
                // A null result clears the text without fading in; otherwise, with a format of "%s
                // away" and a response of "12 min", the text becomes "12 min away".
                setText(response == null ? "" : String.format(mTextFormat, response));
            }
        }
        );
    }
}
