/*
 * Backs a multi-choice list of circle members with a set of selected member ids that it owns. The
 * caller's set is copied in and getSelectedUsers hands out copies, so changes outside do not reach
 * the list. Each row carries its member id as a tag, and one click handler on the adapter toggles
 * that id, refreshes the rows and reports the old and new counts to the optional listener.
 */
package com.miritec.android.reminders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.miritec.android.R;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.utils.InvalidDataException;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The circle's members, each with a check mark; tapping a member selects or unselects it. The
 * signed-in user is listed as "Me".
 */
class MemberSelectionAdapter extends BaseAdapter implements View.OnClickListener {
    private final Context context;
    private final ArrayList<FamilyMember> members;
    private final HashSet<String> selected;
    private final String userId;
    private SelectionListener selectionListener;

    MemberSelectionAdapter(Context context, ArrayList<FamilyMember> members, HashSet<String> selected, String userId)
            throws InvalidDataException {
        // Null or empty input is rejected at construction, so callers must handle
        // InvalidDataException for a circle without members.
        if (members == null || members.isEmpty()) {
            throw new InvalidDataException("No members to select");
        }
        this.context = context;
        this.members = members;
        this.selected = selected == null ? new HashSet<String>() : new HashSet<String>(selected);
        this.userId = userId;
    }

    HashSet<String> getSelectedUsers() {
        return new HashSet<String>(selected);
    }

    void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public FamilyMember getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are, and the text, check, tag and listener are all
        // reset below, so nothing carries over from another member.
        CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
        FamilyMember member = members.get(position);
        view.setText(member.getId().equals(userId) ? context.getString(R.string.reminder_member_me) : member.getFullName());
        view.setChecked(selected.contains(member.getId()));
        view.setTag(member.getId());
        view.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        String id = (String) v.getTag();
        int oldCount = selected.size();
        // remove returns false when the id was not selected, and then it is added, which toggles
        // it in one lookup; with 2 selected, tapping an unselected member reports 2 then 3.
        if (!selected.remove(id)) {
            selected.add(id);
        }
        notifyDataSetChanged();
        if (selectionListener != null) {
            selectionListener.onSelectionCountChanged(oldCount, selected.size());
        }
    }
}
