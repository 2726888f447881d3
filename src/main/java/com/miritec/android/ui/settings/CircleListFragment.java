/*
 * Lists the user's circles and opens a circle's management screen when its row is tapped. The list
 * is rebuilt by invalidateData, which runs on each resume and whenever the base class delivers the
 * circles-updated action. Each row's view carries a ViewHolder tag holding the circle last bound
 * to it, and the click handler reads the circle from that tag. The handler passes a flag that is
 * true only when the list holds exactly one circle.
 */
package com.miritec.android.ui.settings;

import com.miritec.android.R;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.Circles;
import com.miritec.android.ui.base.Life360Fragment;
import com.miritec.android.utils.Analytics;

public class CircleListFragment extends Life360Fragment {

    /**
     * The list of actions this fragment listens to.
     */
    @Override
    protected String[] getActionListenerList() {
        return new String[]{
                ".CustomIntent.ACTION_CIRCLES_UPDATED",
        };
    }

    /**
     * Reads the circles and rebuilds the list.
     */
    @Override
    protected void invalidateData(Intent data) {
        // The circles may be null, and CirclesAdapter then substitutes an empty list; a fresh
        // adapter is set on every refresh.
        Circles circles = getCirclesManager().getCircles();
        mListView.setAdapter(new CirclesAdapter(circles));
    }

    /**
     * Set in onCreateView, which runs before onResume and therefore before any refresh.
     */
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.trackEvent("settings-circle");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_circle_list, null);
        mListView = (ListView) root.findViewById(R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The tag is always the ViewHolder that getView attached when it inflated the row.
                ViewHolder tag = (ViewHolder)view.getTag();

                if (tag.circle != null) {

                    boolean showDeviceAction = false;
                    // The flag depends on the list size alone, so 1 circle gives true and 3
                    // circles give false.
                    if (parent.getAdapter().getCount() == 1) {
                        showDeviceAction = true;
                    }

                    CircleManageFragment.start(mActivity, tag.circle.getId(), showDeviceAction);
                }
            }
        });
        return root;
    }

    class CirclesAdapter extends BaseAdapter {

        final Circles mCircles;

        public CirclesAdapter(Circles circles) {
            super();
            if (circles == null) {
                circles = new Circles(); // avoid having to deal with null empty list from here on
            }
            mCircles = circles;
        }

        @Override
        public int getCount() {
            return mCircles.size();
        }

        @Override
        public Object getItem(int position) {
            return mCircles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            Circle circle = mCircles.get(position);

            // Views are inflated only when there is no recycled view to reuse, and a recycled view
            // already carries its ViewHolder tag.
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.listitem_circle_manage, parent, false);

                ImageView iv = (ImageView) view.findViewById(R.id.image);
                TextView tv = (TextView) view.findViewById(R.id.title);
                view.setTag(new ViewHolder(tv, iv, circle));
            }
            final ViewHolder holder = (ViewHolder) view.getTag();
            holder.tv.setText(circle.getName());
            // A recycled row still holds the circle from its previous position, so the circle is
            // reassigned on every bind and the click handler always sees the one now shown.
            holder.circle = circle; // helps when clicking on this item so we know the corresponding circle without reading tag

            return view;
        }
    }

    /**
     * Caches the row's title and image views and the bound circle; it is stored as the row view's
     * tag.
     */
    class ViewHolder {
        public final TextView tv;
        public final ImageView iv;
        public Circle circle;

        public ViewHolder(TextView t, ImageView v, Circle cir) {
            super();
            tv = t;
            iv = v;
            circle = cir;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().setTitle(getString(R.string.prefs_circle));
        // Passes null because invalidateData does not read its argument; refreshing on every
        // resume picks up changes made while the fragment was paused.
        invalidateData(null);
    }
}
