/*
 * Shows one mini-profile page per member of the active circle in a ViewPager, leaving out null and
 * invited members, and keeps the shown page in step with the map's member selection. onCreateView
 * inflates the pager, builds the nested PagerAdapter (which attaches itself to the pager) and
 * loads the members. Circle switch and update broadcasts, and each resume, reload the member list,
 * while select and clear-selection broadcasts move the pager or forget the recorded selection. The
 * adapter reads this fragment's mViewPager and mExpanded fields directly, and a swipe reports a
 * new selection back to MainMapManager only while mExpanded is true. mAdapter is created in
 * onCreateView, so every other path that touches it relies on that having run first.
 */
package com.miritec.android.ui.map;

import com.miritec.android.R;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.ui.base.BaseFragment;
import com.miritec.android.utils.Analytics;
import com.miritec.utils360.widgets.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MapProfilePagerFragment extends BaseFragment
{
    /**
     * Package-private so the nested adapter can read the current page through it; it is the same
     * pager the adapter holds.
     */
    ViewPager mViewPager;

    /**
     * Last filtered member list; null until the first load after a view is created, which forces
     * the adapter to be filled.
     */
    private List<FamilyMember> mMembers;
    private PagerAdapter mAdapter;

    /**
     * Read by the adapter when a page is selected: only while true does a swipe change the map's
     * selected member.
     */
    boolean mExpanded;

    /**
     * Rebuilds the filtered member list and replaces the adapter's pages only when the sequence of
     * member ids changed. For example, old [a,b,c] and new [a,b,c] with moved locations keeps the
     * pages; new [a,c] differs in size and resets; [a,c,b] has equal size but differs at index 1,
     * so it also resets.
     */
    private void invalidateMembers()
    {
        Circle circle = getCirclesManager().getActiveCircle();
        // Without an active circle the pages and mMembers stay as they are.
        if (circle == null)
        {
            return;
        }

        // take the members of the active circle,
        // dropping null and invited members
        List<FamilyMember> members = new ArrayList<FamilyMember>(circle.getFamilyMembers());
        // The list is a copy, so removing through the iterator leaves the circle's own list
        // untouched.
        for(Iterator<FamilyMember> it = members.iterator(); it.hasNext(); )
        {
            FamilyMember member = it.next();
            if (member == null || member.getState() == FamilyMember.State.INVITED)
            {
                it.remove();
            }
        }

        boolean needReset = (mMembers == null || mMembers.size() != members.size());
        
        if (!needReset)
        {
            int size = mMembers.size();
            for(int i = 0; i < size; i++)
            {
                String id1 = mMembers.get(i).id;
                String id2 = members.get(i).id;
                if (!TextUtils.equals(id1, id2))
                {
                    needReset = true;
                    break;
                }
            }
        }

        if (needReset)
        {
            mAdapter.setFamilyMembers(members);
        }

        // Stored even without a reset. When the ids match, the adapter keeps the older member
        // objects, but its pages are built from ids only.
        mMembers = members;
    }

    public static MapProfilePagerFragment newInstance()
    {
        return new MapProfilePagerFragment();
    }

    @Override
    protected String[] getActionListenerList()
    {
        // Matched by suffix in invalidateData through endsWith, so any action prefix is accepted.
        return new String[] {
                ".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH",
                ".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED",
                ".MainMapManager.ACTION_SELECT_MEMBER", ".MainMapManager.ACTION_CLEAR_SELECTION"
            };
    }

    @Override
    protected void invalidateData(Intent intent) {
        String action = intent.getAction();

        if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED"))
        {
            invalidateMembers();
        }
        else if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH"))
        {
            invalidateMembers();
        }
        else if (action.endsWith(".MainMapManager.ACTION_SELECT_MEMBER"))
        {
            String memberId = intent.getStringExtra(".CustomIntent.EXTRA_MEMBER_ID");
            if (!TextUtils.isEmpty(memberId))
            {
                selectMember(memberId);
            }
        }
        else if (action.endsWith(".MainMapManager.ACTION_CLEAR_SELECTION"))
        {
            // Only forgets the recorded id, so a later select of the same member is no longer
            // skipped. The pager stays on its page.
            mAdapter.aSelectedMemberId = null;
        }
    }

    public boolean isExpanded()
    {
        return mExpanded;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState)
    {
        mViewPager = (ViewPager) inflater.inflate(R.layout.map_profile_pager_fragment, group, false);

        mAdapter = new PagerAdapter(this, this, mViewPager);
        // A recreated view gets a new, empty adapter, so clearing the cache makes
        // invalidateMembers always fill it.
        mMembers = null;
        invalidateMembers();

        return mViewPager;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Re-reads the active circle on each resume so the pages match its current members.
        invalidateMembers();
    }

    public void selectMember(String memberId)
    {
        mAdapter.selectMember(memberId);
    }

    public void setExpanded(boolean expanded)
    {
        mExpanded = expanded;
    }

    /**
     * Serves one MapProfileFragment per member id from the host fragment's child fragment manager
     * and also listens to its own pager's page changes. aSelectedMemberId records the member the
     * pager was last moved or swiped to, so that repeated selects of that member do nothing.
     */
    public static class PagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener
    {
        final MapProfilePagerFragment pagerFragment;
        private final Context aContext;

        private final List<FamilyMember> aMembers;
        private final ViewPager aViewPager;

        private String aSelectedMemberId;

        public PagerAdapter(MapProfilePagerFragment pagerFragment, Fragment fragment, ViewPager viewPager)
        {
            super(fragment.getChildFragmentManager());
            this.pagerFragment = pagerFragment;
            aContext = fragment.getActivity();
            aMembers = new ArrayList<FamilyMember>();

            aViewPager = viewPager;
            // Building the adapter is enough to attach it: the constructor sets itself as both
            // adapter and page listener.
            aViewPager.setAdapter(this);
            aViewPager.setOnPageChangeListener(this);
        }

        @Override
        public int getCount()
        {
            return aMembers.size();
        }

        @Override
        public MapProfileFragment getItem(int position)
        {
            int count = aMembers.size();

            FamilyMember member = aMembers.get(position);
            if (member == null)
            {
                return null;
            }

            // A page carries only the member id, not the member object.
            return MapProfileFragment.newInstance(member.id);
        }

        @Override
        public int getItemPosition(Object object)
        {
            // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
            // so a new member order or set is shown in full.
            return POSITION_NONE;
        }

        public FamilyMember getSelectedMember()
        {
            return (aMembers == null) ? null : aMembers.get(pagerFragment.mViewPager.getCurrentItem());
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
        }

        @Override
        public void onPageSelected(int position)
        {
            // When a swipe lands on a member other than the recorded one, the outcome depends on
            // mExpanded. Recording the id before notifying MainMapManager means that a later
            // selectMember for this same id returns early instead of moving the pager again.
            FamilyMember member = aMembers.get(position);
            if (member != null && !TextUtils.equals(member.id, aSelectedMemberId))
            {
                if (pagerFragment.mExpanded)
                {
                    Analytics.track("mini-profile-swipe");
                    aSelectedMemberId = member.id;
                    MainMapManager.selectMember(aContext, member.id);
                }
                else
                {
                    // The pager no longer shows the recorded member, so a later select searches again.
                    aSelectedMemberId = null;
                }
            }

            // make the selected page's view the scrollable view of the sliding panel
            MapProfileFragment fragment = (MapProfileFragment)instantiateItem(aViewPager, position);
            // The sliding panel lives in the host activity, so it is looked up there on each page
            // change.
            SlidingUpPanelLayout layout = (SlidingUpPanelLayout)this.pagerFragment.mActivity.findViewById(R.id.sliding_layout);
            layout.setScrollableView(fragment.getView());
        }

        /**
         * Linear search by id. With members [a,b,c], selecting "c" records "c" and calls
         * setCurrentItem(2). If onPageSelected then runs for index 2, it finds the id equal to the
         * recorded one and skips the analytics and the re-select, updating only the panel's
         * scrollable view. If no member matches, the recorded id is cleared so the next select
         * searches again.
         */
        public void selectMember(String memberId)
        {
            // if it is already selected, this is a no op
            if (TextUtils.equals(memberId, aSelectedMemberId))
            {
                return;
            }

            int position = -1;
            int count = aMembers.size();
            for (int i = 0; i < count; i++)
            {
                if (TextUtils.equals(aMembers.get(i).id, memberId))
                {
                    aSelectedMemberId = memberId;
                    position = i;
                    break;
                }
            }

            if (position != -1)
            {
                aViewPager.setCurrentItem(position);
            }
            else
            {
                aSelectedMemberId = null;
            }
        }

        /**
         * Replaces the contents of the final list in place and, if a member was recorded as
         * selected, returns the pager to that member's new index. For example, recorded "b" and
         * new list [c,b] gives index 1. notifyDataSetChanged runs before setCurrentItem so the
         * pager knows the new count when the index is applied. If the recorded member is gone, no
         * index is forced.
         */
        public void setFamilyMembers(List<FamilyMember> members)
        {
            aMembers.clear();
            int position = -1;
            if (members != null)
            {
                aMembers.addAll(members);

                if (aSelectedMemberId != null)
                {
                    int idx = 0;
                    for (FamilyMember member: aMembers)
                    {
                        if (member != null && TextUtils.equals(aSelectedMemberId, member.id))
                        {
                            position = idx;
                            break;
                        }
                        idx++;
                    }
                }
            }

            notifyDataSetChanged();

            if (position != -1)
            {
                aViewPager.setCurrentItem(position);
            }
        }
    }
}
