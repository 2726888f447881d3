/*
 * Builds one line of text that lists the other participants and a relative time, sized to fit the
 * view's width. Setters and layout callbacks all funnel into generateText, which does nothing
 * until the view has a width. The participant list holds clones made in setParticipants, so the
 * temporary renaming during text building never touches the caller's objects.
 */
package com.miritec.android.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.miritec.android.models.gson.Notification.Participant;
import com.miritec.android.R;
import com.miritec.android.utils.TimeFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * A custom TextView for rendering the participants and date
 */
public class CardDetailsTextView extends TextView {

    private long mTimestamp;
    private final List<Participant> mParticipants = new ArrayList<Participant>();

    public CardDetailsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void generateText() {
        // if the width of the view has not laid out, don't bother.
        final int DetailsWidth = getWidth();
        // Before layout the width is 0; onLayout and onSizeChanged call this again once a width
        // exists.
        if (DetailsWidth <= 0) {
            return;
        }

        final Context context = getContext();
        // build the time string
        String relativeTimeSpanString = TimeFormatter.formatTimestamp(context, mTimestamp);
        if (mParticipants!=null && mParticipants.size() > 0) {
            final Resources resources = context.getResources();
            final TextPaint textPaint = getPaint();
            String participantsHeader = resources.getString(R.string.details_participantsHeader);
            // The plural quantity counts everyone after the first name, e.g. 3 participants select
            // the form for 2.
            String moreParticipantsFooter = ", " + resources.getQuantityString(R.plurals.details_moreParticipantsFooter, -1 + mParticipants.size());
            String andTimestamp = ", " + relativeTimeSpanString;

            // reserve room for the footer and the date and adjust the string if it does not fit.
            int footerSize = ((int) Math.ceil(textPaint.measureText(moreParticipantsFooter)));
            // Measures the header plus the ", time" suffix, the room that must always remain after
            // the names.
            int dateLength = (int) Math.ceil(textPaint.measureText(participantsHeader + " " + andTimestamp));
            int firstParticipantLength = (int) Math.ceil(textPaint.measureText(mParticipants.get(0).name));
            int firstParticipantFullLength = firstParticipantLength + footerSize + dateLength;

            String originalName = null;
            // If the first name plus footer and date would overflow, that name is ellipsized to
            // the leftover width so at least part of it shows.
            if (firstParticipantFullLength > DetailsWidth) {
                originalName = mParticipants.get(0).name;
                mParticipants.get(0).name = TextUtils.ellipsize(originalName, textPaint, DetailsWidth - footerSize - dateLength, TextUtils.TruncateAt.END).toString();
            }

            // build the participants string now
            String participants = participantsHeader + " " + TextUtils.commaEllipsize(getParticipantString(), getPaint(), DetailsWidth - dateLength, resources.getQuantityString(R.plurals.details_moreParticipantsFooter, 1), resources.getQuantityString(R.plurals.details_moreParticipantsFooter, 3));

            if (participants.length() > 0) {
                participants += andTimestamp;
            }

            // Restores the full name so later rebuilds, such as after a width change, start from
            // the untruncated value.
            if (originalName != null) {
                mParticipants.get(0).name = originalName;
            }
            relativeTimeSpanString = participants;
        }

        // set the text
        setText(relativeTimeSpanString);
    }

    /**
     * Get the names of the participants as comma separate list
     *
     * @return String participant list
     */
    private String getParticipantString() {
        // Returns "" for an empty list; otherwise it joins the names with ", ".
        String result = "";
        if (mParticipants!=null && mParticipants.size() > 0) {
            for (Participant p : mParticipants) {
                result += p.name + ", ";
            }
            // Drops the trailing ", " left after the last name.
            result = result.substring(0, result.length()-2);
        }
        return result;
    }

    public void clear() {
        // The displayed text is left as is until the next layout, size change or setter call
        // rebuilds it.
        mTimestamp = 0;
        mParticipants.clear();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        generateText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        generateText();
    }

    public void setParticipants(List<Participant> prticipants, String currentMemberId) {
        // A null or empty list is ignored and the previous participants are kept.
        if (prticipants != null && prticipants.size() > 0) {
            mParticipants.clear();
            for (Participant p : prticipants) {
                // Skips null entries, entries with no id, and the current member, so only other
                // people are listed.
                if (p != null && !TextUtils.isEmpty(p.id) && !p.id.equals(currentMemberId)) {
                    mParticipants.add(p.clone());
                }
            }
            generateText();
        }
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
        generateText();
    }

}
