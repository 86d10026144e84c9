/*
 * Shows order history as two swipeable tabs, ACTIVE and COMPLETED, each backed by a shared
 * fragment instance from its class's getInstance. onCreateView finds the pager and tab bar and
 * then calls setupPager, which fills a local FragmentPagerAdapter, binds the tab bar to the pager,
 * and draws grey dividers between the tabs. onResume sets the toolbar title on LandingPage's
 * static label.
 */
package com.talvinex.loader.fragments;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.loaderuser.R;
import com.talvinex.loader.Activities.LandingPage;

import java.util.ArrayList;
import java.util.List;

public class OrderHistoryFragment extends Fragment
{
    private TabLayout tabLayout;

    private void setupPager(ViewPager vp)
    {
        // The child fragment manager is used because the pages live inside this fragment, not
        // directly in the activity.
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());
        // Pages must be added before setAdapter; the order of these calls sets tab order and page
        // index, with ACTIVE at 0 and COMPLETED at 1.
        adapter.addFragment(ActiveRequestsFragment.getInstance(), "ACTIVE");
        adapter.addFragment(CompletedRequestsFragment.getInstance(), "COMPLETED");
        vp.setAdapter(adapter);
        // tabLayout must already be assigned, which onCreateView does before calling setupPager.
        tabLayout.setupWithViewPager(vp);
        // The tab bar's first child is cast to LinearLayout to reach the strip that holds the tab
        // views, so the dividers can be set on it.
        LinearLayout tabStrip = ((LinearLayout)tabLayout.getChildAt(0));
        tabStrip.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        GradientDrawable dividerDrawable = new GradientDrawable();
        dividerDrawable.setColor(Color.GRAY);
        // The divider drawable is 2 by 1 pixels, drawn in grey between each pair of tabs
        // (SHOW_DIVIDER_MIDDLE), with 10 pixels of padding set just below.
        dividerDrawable.setSize(2, 1);
        tabStrip.setDividerPadding(10);
        tabStrip.setDividerDrawable(dividerDrawable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_order_history, container, false);
        ViewPager vp = (ViewPager) rootView.findViewById(R.id.order_history_viewpager);
        tabLayout = (TabLayout) rootView.findViewById(R.id.order_history_tabs);
        setupPager(vp);
        return rootView;
    }

    // Sets the toolbar title for this screen
    @Override
    public void onResume()
    {
        super.onResume();
        LandingPage.toolbarActivityName.setText("Order History");
    }

    class TabPagerAdapter extends FragmentPagerAdapter
    {
        /**
         * Two parallel lists: the fragment and title at the same index make up one page, which
         * addFragment keeps in step by adding to both together.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i)
        {
            return fragments.get(i);
        }

        @Override
        public int getCount()
        {
            // The page count comes from the fragment list only, which holds because addFragment
            // always grows both lists together.
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return titles.get(position);
        }

        public void addFragment(Fragment fragment, String title)
        {
            fragments.add(fragment);
            titles.add(title);
        }
    }
}
