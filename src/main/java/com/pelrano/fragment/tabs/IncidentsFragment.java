/*
 * Hosts a two-page pager with the incident list and the broadcasts under a branded tab bar. Its
 * custom tab views show unread badges. The host's toolbar right button is pointed at this
 * fragment, which reaches the pages only through EventBus. Page changes post
 * RightButtonInterceptEvent and button taps post RightButtonClickEvent, each carrying
 * isIncidentsMode. Incoming events re-attach the button or update the badge counts, and a static
 * flag set from outside chooses whether the broadcasts page opens first the next time setUI runs.
 */
package com.pelrano.fragment.tabs;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelrano.R;
import com.pelrano.activity.MainActivity;
import com.pelrano.db.DBHelper;
import com.pelrano.event.RightButtonClickEvent;
import com.pelrano.event.RightButtonInterceptEvent;
import com.pelrano.event.RightButtonVisibleEvent;
import com.pelrano.event.UnreadChatMessageEvent;
import com.pelrano.event.UnreadInboxMessageEvent;
import com.pelrano.fragment.BroadcastsFragment;
import com.pelrano.fragment.IncidentsListFragment;
import com.pelrano.models.BroadcastMessage;
import com.pelrano.utils.BrandingHelper;
import com.pelrano.views.StopitTextView;
import com.pelrano.views.brandable.BrandableTabLayout;

import io.realm.RealmResults;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IncidentsFragment extends BaseFragment implements ViewPager.OnPageChangeListener{
    private BrandableTabLayout mTabLayout;
    private ViewPager mViewPager;

    /**
     * Static so it can be set before this fragment exists; setUI reads it once and clears it, so
     * it picks the start page for a single view creation.
     */
    private static boolean isNotificationReceived;
    /**
     * Live broadcast results, used to decide whether a right button tap on the broadcasts page
     * does anything.
     */
    private RealmResults<BroadcastMessage> notifications;

    @Override
    protected void initUI() {
        View v = getView();
        if(v == null) {
            return;
        }
        mTabLayout = (BrandableTabLayout)v.findViewById(R.id.incidents_tab_layout);
        mViewPager = (ViewPager)v.findViewById(R.id.incidents_view_pager);
    }

    @Override
    protected void setUI(Bundle savedInstanceState) {
        mViewPager.setAdapter(new IncidentsPagerAdapter());
        // With two pages, a limit of 2 keeps both child fragments created while switching tabs.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.addOnPageChangeListener(this);
        // setCustomTab must follow setupWithViewPager, because that call creates the tabs it
        // decorates from the adapter.
        mTabLayout.setupWithViewPager(mViewPager);
        setCustomTab();
        notifications = DBHelper.getBroadcastMessagesList();
        MainActivity parent = (MainActivity) getActivity();
        if (parent != null) {
            parent.getToolbarRigntBtn().setOnClickListener(rightBtnClickListener);
        }
        // Example: calling setNotificationReceived(true) before this tab opens makes it start on
        // page 1, broadcasts; the flag is then reset, so the next creation starts on page 0.
        mViewPager.setCurrentItem(isNotificationReceived ? 1 : 0);
        isNotificationReceived = false;
    }

    private View.OnClickListener rightBtnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            manageRightButton(mViewPager.getCurrentItem());
        }
    };

    //region RIGHT BUTTON STATES
    private class IncidentsPagerAdapter extends FragmentPagerAdapter {
        /**
         * setCustomTab reads one title per tab, so the incidents_tab_titles array needs at least
         * this many entries.
         */
        final int PAGE_COUNT = 2;

        IncidentsPagerAdapter() {
            super(getChildFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fr;
            switch(position){
                case 0:
                // Any position other than 1 yields the incident list; FragmentPagerAdapter calls
                // getItem only when that page has no existing fragment.
                default:
                    fr = new IncidentsListFragment();
                    break;
                case 1:
                    fr = new BroadcastsFragment();
                    break;
            }
            return fr;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }

    /**
     * Sets right button regarding current view pager tab
     */
    private void setRightButton() {
        // Runs when the button is made visible again, so the click listener is reinstalled and the
        // current page's mode is re-announced.
        MainActivity parent = ((MainActivity) getActivity());
        if(parent == null) {
            return;
        }
        parent.getToolbarRigntBtn().setOnClickListener(rightBtnClickListener);
        interceptRightButton(mViewPager.getCurrentItem());
    }

    /**
     * Manages right button regarding current tab and sends a click event with the current mode
     *
     * @param position current tab position
     */
    private void manageRightButton(int position){
        // On the broadcasts page a tap is dropped when there is no activity or no broadcast; on
        // the incidents page it is always posted.
        boolean isIncidents = (position == 0);
        if (!isIncidents && (getActivity() == null || notifications.isEmpty())) {
            return;
        }

        Bundle b = new Bundle();
        // Receivers read isIncidentsMode, which is true for page 0 and false for page 1.
        b.putBoolean("isIncidentsMode", isIncidents);
        EventBus.getDefault().post(new RightButtonClickEvent(b));
    }

    /**
     * Posts an intercept event for the right button with the mode of the given tab
     * @param position current tab position
     */
    private void interceptRightButton(int position){
        boolean isIncidents = (position == 0);
        Bundle b = new Bundle();
        b.putBoolean("isIncidentsMode", isIncidents);
        EventBus.getDefault().post(new RightButtonInterceptEvent(b));
    }
    //endregion

    //region OnPageChangeListener EVENT HANDLERS
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //not needed
    }
    @Override
    public void onPageSelected(int position) {
        // Each page change re-announces the mode so the button follows the visible tab.
        interceptRightButton(position);
    }
    @Override
    public void onPageScrollStateChanged(int state) {
    }
    //endregion

    public static void setNotificationReceived(boolean notificationReceived){
        isNotificationReceived = notificationReceived;
    }

    //region EVENTBUS RELATED METHODS

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RightButtonVisibleEvent event){
        if(getActivity() == null || getActivity().isFinishing() || event == null) {
            return;
        }
        setRightButton();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UnreadChatMessageEvent event){
        if(getActivity() == null || getActivity().isFinishing() || event == null || event.extras == null) {
            return;
        }
        // Unread chats badge tab 0 and unread inbox messages badge tab 1; getInt gives 0 for a
        // missing key, which hides the badge.
        int chatsCount = event.extras.getInt("unreadChatCount");
        manageTabCounter(0, chatsCount);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UnreadInboxMessageEvent event){
        if(getActivity() == null || getActivity().isFinishing() || event == null || event.extras == null) {
            return;
        }
        int inboxCount = event.extras.getInt("unreadInboxCount");
        manageTabCounter(1, inboxCount);
    }
    //endregion

    //region HELPERS
    /**
     * Initializes custom Tab Layout
     * Need to iterate Tab titles and set them to TabView of every tab item
     */
    private void setCustomTab(){
        String[] titles = getResources().getStringArray(R.array.incidents_tab_titles);
        LayoutInflater inflater = getLayoutInflater();
        // One set of color states is shared by every tab title.
        ColorStateList color = BrandingHelper.getTextStatesColors(getContext(), R.color.tab_gray_opacity_50);

        int tabCount = mTabLayout.getTabCount();
        for(int i = 0; i < tabCount; i++){
            TabLayout.Tab tabItem = mTabLayout.getTabAt(i);
            if(tabItem == null) {
                continue;
            }
            // Each tab gets its own inflated custom_tab view, in which manageTabCounter later
            // finds the counter text.
            View v = inflater.inflate(R.layout.custom_tab, null, false);
            StopitTextView titleTxt = (StopitTextView) v.findViewById(R.id.tab_title_txt);
            titleTxt.setTextColor(color);
            // Titles are indexed by tab position, so their order must match the pager pages.
            titleTxt.setText(titles[i]);
            tabItem.setCustomView(v);
        }
    }

    /**
     * Manages badges for custom tabs, separately for every tab
     *
     * @param tab   Tab item
     * @param count badge number
     */
    private void manageTabCounter(int tab, int count) {
        TabLayout.Tab tabItem = mTabLayout.getTabAt(tab);
        // Returns quietly when the tab or its custom view does not exist yet, e.g. before
        // setCustomTab has run.
        if (tabItem == null || tabItem.getCustomView() == null) {
            return;
        }
        TextView counterTxt = (TextView) tabItem.getCustomView().findViewById(R.id.tab_counter_txt);
        // A count of 0 hides the badge and clears its text; any other value is shown as it is.
        if (count == 0) {
            counterTxt.setVisibility(View.GONE);
            counterTxt.setText("");
        } else {
            counterTxt.setVisibility(View.VISIBLE);
            counterTxt.setText(String.valueOf(count));
        }
    }
    //endregion

    //region FRAGMENT BASE METHODS
    @Override
    protected int getContentView() {
        return R.layout.fragment_incidents;
    }
    //endregion
}
