/*
 * Shows a pager of FragmentSummary pages, one per period of the time range stored in SessionStore
 * (1 daily, 2 weekly, 3 monthly, 4 quarterly, 5 yearly), reaching back about one year. Page
 * positions run oldest to newest, and the adapter turns a position p into an offset of size - p -
 * 1 periods back from now. getStartTime, getEndTime and getViewPagerTitle take that offset. The
 * size field caches the page count; it is set in onActivityCreated and recomputed by the broadcast
 * receiver when the range changes or midnight passes. The receiver is registered in onStart and
 * removed in onStop.
 */
package com.tallavik.android.fitness.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tallavik.android.fitness.MainActivity;
import com.tallavik.android.fitness.R;
import com.tallavik.android.fitness.service.AppServiceConnection;
import com.tallavik.android.fitness.utils.DateUtil;
import com.tallavik.android.fitness.utils.Logger;
import com.tallavik.android.fitness.utils.SessionStore;
import com.tallavik.android.fitness.view.SlidingTabLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Fragment displaying the dashboard
 */
public class FragmentDashboard extends Fragment {
	/**
	 * Argument key under which newInstance stores the section number.
	 */
	private static final String ARG_INDEX = "index";
	private SlidingTabLayout mSlidingTabLayout;
	private ViewPager mViewPager;
	public final static int STEPS_INDEX = 0;
	public final static int DISTANCE_INDEX = 1;
	public final static int CALORIES_INDEX = 2;
	public final static int SLEEP_INDEX = 3;
	ScreenSlidePagerAdapter adapter;
	AppServiceConnection srvConn;
	/**
	 * Zero means not yet computed. getEarliestAvailableDate fills it once, and it then stays fixed
	 * for the life of this fragment instance.
	 */
	long earliestAvailableDate = 0;
	/**
	 * Page count returned by the adapter's getCount. It must be refreshed together with the
	 * adapter, or positions map to the wrong periods.
	 */
	int size = 1;
	/**
	 * Range type seen at the last range broadcast. Starting at 0, the first broadcast takes the
	 * rebuild branch unless the stored preference is also 0.
	 */
	int prevRange = 0;

	public static FragmentDashboard newInstance(int sectionNumber, int extra) {
		FragmentDashboard fragment = new FragmentDashboard();
		Bundle args = new Bundle();
		args.putInt(ARG_INDEX, sectionNumber);
		args.putInt(MainActivity.DASHBOARD_CURRENT_FRAGMENT_EXTRA, extra);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Gets the earliest date shown, one year before now.
	 */
	public long getEarliestAvailableDate() {
		// Lazily set to now minus one calendar year at the same time of day, e.g. noon on the 10th
		// of a month gives noon on the 10th of that month a year earlier.
		if (earliestAvailableDate == 0) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date());
			calendar.add(Calendar.YEAR, -1);
			earliestAvailableDate = calendar.getTimeInMillis();
		}
		return earliestAvailableDate;
	}

	public FragmentDashboard() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_dashboard, container, false);
		mViewPager = (ViewPager) v.findViewById(R.id.viewpager);
		mSlidingTabLayout = (SlidingTabLayout) v.findViewById(R.id.sliding_tabs);

		return v;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		getEarliestAvailableDate();
		// Casts the host to MainActivity, so this fragment can only be hosted by that activity.
		srvConn = ((MainActivity) getActivity()).getServiceConn();
		// size must be set before the adapter is attached, because getCount reads it immediately.
		size = getAvailableSize();
		adapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
		mViewPager.setAdapter(adapter);
		mSlidingTabLayout.setViewPager(mViewPager);
		// The newest page (current period) is last, so the pager opens at size - 1.
		mViewPager.setCurrentItem(size - 1, true);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * position counts periods back from now, with 0 the current one. Daily uses end of day, weekly
	 * shifts the saved end time back 7 * position days (position 2 means 14 days), and monthly and
	 * quarterly defer to DateUtil. A range type outside 1–5 returns 0.
	 */
	public long getEndTime(int position) {
		long end = 0;
		long endTime = SessionStore.getSavedEndTime(getActivity());
		int selectedType = SessionStore.getCurrentTimeRangePref(getActivity());
		switch (selectedType) {
			case 1:
				Calendar c = Calendar.getInstance();
				c.add(Calendar.DATE, -position);
				end = DateUtil.getEndOfDay(c.getTimeInMillis());
				break;
			case 2:
				c = Calendar.getInstance();
				c.setTimeInMillis(endTime);
				c.add(Calendar.DAY_OF_MONTH, -(position) * 7);
				end = c.getTimeInMillis();
				break;
			case 3:
				end = DateUtil.getPastMonthEnd(endTime, position);
				break;
			case 4:
				end = DateUtil.getPastQuarterYear(new Date().getTime(), position);
				break;
			case 5:
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date(endTime));
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				// Yearly: the saved end time is truncated to midnight on the 1st of its month and
				// moved back position years before DateUtil computes the year's end.
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.add(Calendar.YEAR, -position);
				end = DateUtil.getEndTime(5, cal.getTimeInMillis());
				break;
		}
		return end;
	}


	/**
	 * Mirrors getEndTime. Weekly and monthly are derived from the saved start time, while
	 * quarterly and yearly count back from now.
	 */
	public long getStartTime(int position) {
		long startTime = SessionStore.getSavedStartTime(getActivity());
		long start = 0;
		int selectedType = SessionStore.getCurrentTimeRangePref(getActivity());

		switch (selectedType) {
			case 1:
				Calendar c = Calendar.getInstance();
				c.add(Calendar.DATE, -position);
				start = DateUtil.getStartOfDay(c.getTimeInMillis());
				Logger.e("DAILY.Start", new Date(start).toString());
				break;
			case 2:
				c = Calendar.getInstance();
				c.setTimeInMillis(startTime);
				c.add(Calendar.DAY_OF_MONTH, -(position) * 7);
				start = c.getTimeInMillis();
				Logger.e("WEEKLY.Start", new Date(start).toString());
				break;
			case 3:
				start = DateUtil.getPastMonthStart(startTime, position);
				break;
			case 4:
				start = DateUtil.getPastQuarterYear(new Date().getTime(), position);
				// getPastQuarterYear yields the quarter's end (the same call getEndTime uses), and
				// the start is taken as three months before it.
				start = DateUtil.get3PreviousMonthStart(start);
				break;
			case 5:
				start = DateUtil.getPastYear(new Date().getTime(), position);
				break;
		}
		return start;
	}

	/**
	 * Builds the tab label from the same bounds as getStartTime and getEndTime, formatted by
	 * DateUtil for the range type. Daily uses now minus position days and one day later, without
	 * truncating to day boundaries.
	 */
	public String getViewPagerTitle(int position) {
		long startTime = SessionStore.getSavedStartTime(getActivity());
		long endTime = SessionStore.getSavedEndTime(getActivity());
		String title = "";
		int selectedType = SessionStore.getCurrentTimeRangePref(getActivity());

		switch (selectedType) {
			case 1:
				Calendar c = Calendar.getInstance();
				c.add(Calendar.DATE, -position);
				long start = c.getTimeInMillis();
				c.add(Calendar.DATE, 1);

				long end = c.getTimeInMillis();
				title = DateUtil.formatDateForTimeRange(getActivity(), start, end, 1);
				break;
			case 2:
				c = Calendar.getInstance();
				c.setTimeInMillis(startTime);
				c.add(Calendar.DAY_OF_MONTH, -(position) * 7);
				start = c.getTimeInMillis();

				c.setTimeInMillis(endTime);
				c.add(Calendar.DAY_OF_MONTH, -(position) * 7);
				end = c.getTimeInMillis();
				title = DateUtil.formatDateForTimeRange(getActivity(), start, end, 2);
				break;
			case 3:
				start = DateUtil.getPastMonthStart(startTime, position);
				end = DateUtil.getPastMonthEnd(endTime, position);
				title = DateUtil.formatDateForTimeRange(getActivity(), start, end, 3);
				break;
			case 4:
				end = DateUtil.getPastQuarterYear(new Date().getTime(), position);
				start = DateUtil.get3PreviousMonthStart(end);
				title = DateUtil.formatDateForTimeRange(getActivity(), start, end, 4);
				break;
			case 5:
				start = DateUtil.getPastYear(new Date().getTime(), position);
				end = getEndTime(position);
				title = DateUtil.formatDateForTimeRange(getActivity(), start, end, 5);
				break;
		}
		return title;
	}

	public long getCurrentShowingStartTime() {
		// Converts the pager's current item back to a period offset using a freshly computed page
		// count. With 13 pages and item 12, the offset is 0, the current period.
		return getStartTime(getAvailableSize() - mViewPager.getCurrentItem() - 1);
	}

	public long getCurrentShowingEndTime() {
		return getEndTime(getAvailableSize() - mViewPager.getCurrentItem() - 1);
	}

	public int getFragmentExtraForOrientation() {
		return 0;
	}

	/**
	 * Returns the number of pages available for the current time range.
	 */
	private int getAvailableSize() {
		int size = 0;
		getEarliestAvailableDate();
		long now = new Date().getTime();
		int selectedType = SessionStore.getCurrentTimeRangePref(getActivity());
		switch (selectedType) {
			case 1:
				size = Days.daysBetween(new DateTime(earliestAvailableDate), new DateTime(now)).getDays();
				break;
			case 2:
				size = Days.daysBetween(new DateTime(earliestAvailableDate), new DateTime(new Date().getTime())).getDays();
				size = size / 7;
				break;
			case 3:
				Calendar startCalendar = new GregorianCalendar();
				Calendar endCalendar = new GregorianCalendar();
				startCalendar.setTime(new Date(earliestAvailableDate));
				endCalendar.setTime(new Date());
				int diffYear = endCalendar.get(Calendar.YEAR) - startCalendar.get(Calendar.YEAR);
				int diffMonth = diffYear * 12 + endCalendar.get(Calendar.MONTH) - startCalendar.get(Calendar.MONTH);
				size = diffMonth + 1;
				break;
			case 4:
				startCalendar = new GregorianCalendar();
				endCalendar = new GregorianCalendar();
				startCalendar.setTime(new Date(earliestAvailableDate));
				endCalendar.setTime(new Date());
				diffYear = endCalendar.get(Calendar.YEAR) - startCalendar.get(Calendar.YEAR);
				diffMonth = diffYear * 12 + endCalendar.get(Calendar.MONTH) - startCalendar.get(Calendar.MONTH);
				size = diffMonth / 3 + 1;
				break;
			case 5:
				startCalendar = new GregorianCalendar();
				endCalendar = new GregorianCalendar();
				startCalendar.setTime(new Date(earliestAvailableDate));
				endCalendar.setTime(new Date());
				diffYear = endCalendar.get(Calendar.YEAR) - startCalendar.get(Calendar.YEAR);
				size = diffYear + 1;
				break;
		}
		return size;
	}

	/**
	 * This class represents the view pager for the Dashboard
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getViewPagerTitle(size - position - 1);
		}

		@Override
		public Fragment getItem(int position) {
			int timeRange = SessionStore.getCurrentTimeRangePref(getActivity());
			// Each page receives its period's bounds and the range type current at creation time.
			return FragmentSummary.newInstance(getStartTime(size - position - 1), getEndTime(size - position - 1), timeRange);
		}

		@Override
		public int getCount() {
			return size;
		}
	}

	private BroadcastReceiver myRangeChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            boolean isMidnightPassed = SessionStore.getIsMidnightPassed(context);
            // On a range broadcast with an unchanged range type and no midnight rollover, only the
            // daily range moves the pager, to the page of the saved start day.
            if (intent.getAction().equals(MainActivity.RANGE_CHANGE_ACTION)) {
                if (prevRange == SessionStore.getCurrentTimeRangePref(getActivity()) && !isMidnightPassed) {
                    if (SessionStore.getCurrentTimeRangePref(getActivity()) == 1) {
						long startTime = SessionStore.getSavedStartTime(getActivity());

						int gap = Days.daysBetween(new DateTime(startTime), new DateTime(new Date().getTime())).getDays();
						// Days back from now converted to a position. With 365 pages and a saved
						// start 3 days ago, the index is 361. An out-of-range index falls back to
						// the newest page.
						int index = getAvailableSize() - 1 - gap;

						prevRange = SessionStore.getCurrentTimeRangePref(getActivity());

						if (index >= 0 && index < size) {
							mViewPager.setCurrentItem(index, true);
						}else {
							mViewPager.setCurrentItem(size - 1, true);
						}
					}
                } else {
                    // Range type changed or midnight passed: the page count and position mapping
                    // differ, so size is recomputed and a new adapter replaces the old one.
                    prevRange = SessionStore.getCurrentTimeRangePref(getActivity());
					if (isMidnightPassed)
						SessionStore.setIsMidnightPassed(context, false);
					if (SessionStore.getCurrentTimeRangePref(getActivity()) == 1) {
						long startTime = SessionStore.getSavedStartTime(getActivity());

						int gap = Days.daysBetween(new DateTime(startTime), new DateTime(new Date().getTime())).getDays();
						// The daily target page is computed as in the branch above, but only
						// applied when it is not negative.
						int index = getAvailableSize() - 1 - gap;
						size = getAvailableSize();
						adapter.notifyDataSetChanged();
						adapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
						mViewPager.setAdapter(adapter);
						mSlidingTabLayout.setViewPager(mViewPager);
						if (index >= 0) {
							mViewPager.setCurrentItem(index, true);
						}

                    // Uses the local copy of the flag, which is still true after the stored flag
                    // was cleared above, to refresh the options menu after a day rollover.
                    if(isMidnightPassed)
                        getActivity().invalidateOptionsMenu();
                    } else
					{
						size = getAvailableSize();
						adapter.notifyDataSetChanged();
						adapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
						mViewPager.setAdapter(adapter);
						mSlidingTabLayout.setViewPager(mViewPager);
						// Other range types always reopen on the newest period.
						mViewPager.setCurrentItem(size - 1, true);
					}
                }
            } else if (intent.getAction().equals(MainActivity.DATA_UPDATED_ACTION)){
				// New data only asks the existing adapter to refresh; the page count and mapping
				// stay the same.
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onStop() {
		super.onStop();
		// Paired with the registration in onStart, so range and data broadcasts are handled only
		// while the fragment is started.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(myRangeChangeReceiver);
	}


	@Override
	public void onStart() {
		super.onStart();
		// Listens for both range-change and data-updated local broadcasts with a single receiver.
		IntentFilter filter = new IntentFilter(MainActivity.RANGE_CHANGE_ACTION);
        filter.addAction(MainActivity.DATA_UPDATED_ACTION);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(myRangeChangeReceiver, filter);
	}
}
