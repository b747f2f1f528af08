/*
 * Runs a navigation drawer that shows the user's profile, an About entry, a Goals entry and one
 * row per stored band, and reports each choice to the host activity through
 * NavigationDrawerCallbacks. The host must implement that interface and later call setUp with its
 * DrawerLayout; before that, selections are only recorded and reported. onActivityCreated builds
 * the band rows from SessionStore, loads the profile on a background task, and builds a Volley
 * image loader whose cache reads from disk only when offline. Each click handler resets the band
 * rows, gives the clicked entry a gray background and black text, and restores the other entries.
 * Band choices are saved in SessionStore, then announced through the callback and a local
 * broadcast.
 */
package com.tallavik.android.fitness.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.daltanor.android.nabuopensdk.models.NabuBand;
import com.tallavik.android.fitness.MainActivity;
import com.tallavik.android.fitness.R;
import com.tallavik.android.fitness.data.CUserProfile;
import com.tallavik.android.fitness.data.CupboardSQLiteOpenHelper;
import com.tallavik.android.fitness.utils.Logger;
import com.tallavik.android.fitness.utils.ProfileImageCache;
import com.tallavik.android.fitness.utils.SessionStore;
import com.tallavik.android.fitness.utils.Utility;

import java.lang.ref.WeakReference;

import nl.qbusict.cupboard.CupboardFactory;

public class Sidebar extends Fragment {

	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
	/**
	 * Preference key; onActivityCreated sets it to true, so setUp opens the drawer automatically
	 * only when it was still false.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
	private NavigationDrawerCallbacks mCallbacks;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;
	TextView tvAbout, tvGoals;
	private boolean mUserLearnedDrawer;
	/**
	 * Position last passed to onNavigationDrawerItemSelected; it starts at zero and is restored
	 * from saved state.
	 */
	private int mCurrentSelectedPosition = 0;
	/**
	 * Set only when state is restored, so setUp does not auto-open the drawer after a recreation.
	 */
	private boolean mFromSavedInstanceState;
	CupboardSQLiteOpenHelper sqlite;
	private NetworkImageView imgAvatar;
	private TextView tvUserName;
	private ImageLoader mImageLoader;
	private RequestQueue mQueue;
	/**
	 * Each child is a TextView whose tag is the NabuBand it stands for, or null for the "all" row.
	 */
	LinearLayout llDeviceContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read here, before onActivityCreated writes true, so the first launch still sees false.
		mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);
		if (savedInstanceState != null) {
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
			mFromSavedInstanceState = true;
		}
		// onAttach has already set mCallbacks, so the host gets the initial or restored position;
		// mDrawerLayout is still null, so no drawer is closed.
		selectItem(mCurrentSelectedPosition);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		sqlite = CupboardSQLiteOpenHelper.getInstance(getActivity());

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
		editor.putBoolean(PREF_USER_LEARNED_DRAWER,true);
		// Stored on the first creation, so only the very first launch opens the drawer on its own.
		editor.commit();

		// Needed for onOptionsItemSelected to receive the home button press that the drawer toggle
		// handles.
		setHasOptionsMenu(true);

		tvAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectItem(MainActivity.ABOUT_INDEX);

				// Clear every band row so that About is the only highlighted entry.
				for(int i=0;i<llDeviceContainer.getChildCount();i++) {
					llDeviceContainer.getChildAt(i).setBackgroundColor(getResources().getColor(android.R.color.transparent));
					((TextView) llDeviceContainer.getChildAt(i)).setTextColor(getResources().getColorStateList(R.color.tv_clickable));
				}

				tvAbout.setBackgroundColor(getResources().getColor(R.color.transparent_gray));
				tvAbout.setTextColor(getResources().getColor(R.color.black));
				tvGoals.setTextColor(getResources().getColor(R.color.tv_clickable));
				tvGoals.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			}
		});
		tvGoals.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectItem(MainActivity.GOALS_INDEX);
				for(int i=0;i<llDeviceContainer.getChildCount();i++) {
					llDeviceContainer.getChildAt(i).setBackgroundColor(getResources().getColor(android.R.color.transparent));
					((TextView) llDeviceContainer.getChildAt(i)).setTextColor(getResources().getColor(R.color.tv_clickable));
				}

				tvAbout.setBackgroundColor(getResources().getColor(R.color.transparent));
				tvAbout.setTextColor(getResources().getColor(R.color.tv_clickable));
				tvGoals.setBackgroundColor(getResources().getColor(R.color.transparent_gray));
				tvGoals.setTextColor(getResources().getColor(R.color.black));
			}
		});

		mQueue = Volley.newRequestQueue(getActivity());
		// Every downloaded bitmap is written to ProfileImageCache; getBitmap returns null while
		// online, so ImageLoader then fetches from the network.
		mImageLoader = new ImageLoader(mQueue, new ImageLoader.ImageCache() {
			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				if (getActivity() != null) {
					ProfileImageCache.saveBitmap(url, bitmap, getActivity());
				}
			}

			@Override
			public Bitmap getBitmap(String url) {

				Bitmap b = null;
				if (getActivity() != null && !Utility.isNetworkConnected(getActivity())) {
					// Cached images are decoded at the avatar's display size, e.g. a 64dp
					// dimension becomes its pixel value on this screen.
					int sizeNeeded = (int) getActivity().getResources().getDimension(R.dimen.usr_profile_avatar_size);

					b = ProfileImageCache.getBitmap(url, sizeNeeded, sizeNeeded, getActivity());
				}

				return b;
			}
		});

		// Started after mImageLoader is built, because onPostExecute passes it to the avatar view.
		setUserProfile();

		final NabuBand[] bands = SessionStore.readNabuBand(getActivity());

		// With no stored bands, About is shown as selected and no band rows or band selection are
		// made.
		if (bands.length == 0) {

			selectItem(MainActivity.ABOUT_INDEX);
			tvAbout.setBackgroundColor(getResources().getColor(R.color.transparent_gray));
			tvAbout.setTextColor(getResources().getColor(R.color.black));
			tvGoals.setTextColor(getResources().getColor(R.color.tv_clickable));
			tvGoals.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			return;
		}

		if (bands != null) {
			if (bands.length == 1) {
				SessionStore.saveSelectedBand(getActivity(), bands[0]);
			}
			if (bands.length > 1) {
				// Inflated without a parent and added first, so it becomes child 0, the row
				// setSelectedBandUI(null) highlights.
				final TextView tvAllBand = (TextView) getActivity().getLayoutInflater().inflate(R.layout.tv_band, null);
				tvAllBand.setText(R.string.all);
				tvAllBand.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mDrawerLayout != null) {
							mDrawerLayout.closeDrawer(mFragmentContainerView);
						}

						// Saves null as the selected band and hands every stored band to the host.
						selectBand(null);

						for (int i = 0; i < llDeviceContainer.getChildCount(); i++) {
							llDeviceContainer.getChildAt(i)
									.setBackgroundColor(getResources().getColor(
											android.R.color.transparent));
							((TextView) llDeviceContainer.getChildAt(i))
									.setTextColor(getResources().getColor(
											R.color.tv_clickable));
						}

						tvAllBand.setBackgroundColor(getResources().getColor(
								R.color.transparent_gray));
						tvAllBand.setTextColor(getResources().getColor(R.color.black));

						tvAbout.setTextColor(getResources().getColor(R.color.tv_clickable));
						tvAbout.setBackgroundColor(getResources().getColor(R.color.transparent));
						tvGoals.setTextColor(getResources().getColor(R.color.tv_clickable));
						tvGoals.setBackgroundColor(getResources().getColor(R.color.transparent));

						selectItem(MainActivity.DASHBOARD_INDEX);
					}
				});

				// With several bands the "all" row starts highlighted, matching the
				// selectBand(null) call at the end.
				for (int i = 0; i < llDeviceContainer.getChildCount(); i++) {
					llDeviceContainer.getChildAt(i).setBackgroundColor(getResources().getColor(android.R.color.transparent));
					((TextView) llDeviceContainer.getChildAt(i)).setTextColor(getResources().getColor(R.color.tv_clickable));
				}

				tvAllBand.setBackgroundColor(getResources().getColor(R.color.transparent_gray));
				tvAllBand.setTextColor(getResources().getColor(R.color.black));

				tvAllBand.setTag(null);
				llDeviceContainer.addView(tvAllBand);
			}
			// Walks the array backwards, so bands [A, B, C] give rows All, C, B, A.
			for (int i = bands.length - 1; i >= 0; i--) {
				final NabuBand band = bands[i];
				final TextView tvBand = (TextView) getActivity().getLayoutInflater().inflate(R.layout.tv_band, null);
				tvBand.setTag(band);
				// The band's name is shown when present, otherwise its serial number.
				if (!TextUtils.isEmpty(band.name)) {
					tvBand.setText(band.name);
				} else {
					tvBand.setText(band.serialNumber);
				}
				tvBand.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						NabuBand b = SessionStore.getSelectedBand(getActivity());

						// Compares by bandId with the saved selection; tapping the band already
						// selected does nothing, not even closing the drawer.
						if (b == null || b.bandId != band.bandId) {

							if (mDrawerLayout != null) {
								mDrawerLayout.closeDrawer(mFragmentContainerView);
							}

							for (int i = 0; i < llDeviceContainer.getChildCount(); i++) {
								llDeviceContainer.getChildAt(i).setBackgroundColor(getResources().getColor(android.R.color.transparent));
								((TextView) llDeviceContainer.getChildAt(i)).setTextColor(getResources().getColor(R.color.tv_clickable));
							}

							tvBand.setBackgroundColor(getResources().getColor(R.color.transparent_gray));
							tvBand.setTextColor(getResources().getColor(R.color.black));

							tvAbout.setBackgroundColor(getResources().getColor(R.color.transparent));
							tvAbout.setTextColor(getResources().getColor(R.color.tv_clickable));
							tvGoals.setBackgroundColor(getResources().getColor(R.color.transparent));
							tvGoals.setTextColor(getResources().getColor(R.color.tv_clickable));

							selectBand(band);
							selectItem(MainActivity.DASHBOARD_INDEX);
						}
					}
				});
				llDeviceContainer.addView(tvBand);
			}
		}

		// Final choice: more than one band selects "all"; exactly one selects that band.
		if (bands.length > 1) {
			selectBand(null);
		} else if (bands != null && bands.length > 0) {
			selectBand(bands[0]);
		}
	}

	/**
	 * Order: highlight the row, save the choice, notify the host, then broadcast; a null band
	 * means all bands.
	 */
	private void selectBand(NabuBand band) {

		setSelectedBandUI(band);

		SessionStore.saveSelectedBand(getActivity(), band);
		if (band != null) {
			mCallbacks.onBandSelected(band);
		} else {
			NabuBand[] bands = SessionStore.readNabuBand(getActivity());
			// When no bands can be read, the method returns before the broadcast is sent.
			if (bands == null) {
				return;
			}
			mCallbacks.onBandSelected(bands);
		}

		// Delivered only to receivers registered with LocalBroadcastManager in this process.
		LocalBroadcastManager.getInstance(getActivity())
				.sendBroadcast(new Intent().setAction(MainActivity.DEVICE_CHANGE_ACTION));
	}

	/**
	 * Only highlights; callers reset the other band rows first. Rows are matched by reference (==)
	 * on the tag, so band must be the same object used when the rows were built.
	 */
	public void setSelectedBandUI(NabuBand band) {
		for (int i = 0; i < llDeviceContainer.getChildCount(); i++) {
			TextView tv = (TextView) llDeviceContainer.getChildAt(i);

			// For null, the first row is highlighted, which is the "all" row when several bands
			// exist.
			if (band == null) {
				tv.setBackgroundColor(getResources().getColor(
						R.color.transparent_gray));
				tv.setTextColor(getResources().getColor(R.color.black));
				break;
			} else {
				if (tv.getTag() == band) {
					tv.setBackgroundColor(getResources().getColor(
							R.color.transparent_gray));
					tv.setTextColor(getResources().getColor(R.color.black));
					break;
				}
			}
		}
		tvAbout.setBackgroundColor(getResources().getColor(R.color.transparent));
		tvAbout.setTextColor(getResources().getColor(R.color.tv_clickable));
		tvGoals.setBackgroundColor(getResources().getColor(R.color.transparent));
		tvGoals.setTextColor(getResources().getColor(R.color.tv_clickable));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework attaches the returned view itself.
		View v =  inflater.inflate(R.layout.sidebar, container, false);

		tvAbout = (TextView) v.findViewById(R.id.tvAbout);
		tvGoals = (TextView) v.findViewById(R.id.tvGoals);
		imgAvatar = (NetworkImageView) v.findViewById(R.id.imgAvatar);
		tvUserName = (TextView) v.findViewById(R.id.tvUserName);
		llDeviceContainer = (LinearLayout) v.findViewById(R.id.llDeviceContainer);

		return v;
	}

	/**
	 * An inner class, so it reads the Sidebar fields sqlite, tvUserName, imgAvatar and
	 * mImageLoader directly; the weak reference is checked only before the query.
	 */
	private class UserProfileSetTask extends AsyncTask<Void, Integer, CUserProfile> {
		WeakReference<Sidebar> frag;

		public UserProfileSetTask(Sidebar f) {
			frag = new WeakReference<Sidebar>(f);
		}
		@Override
		protected CUserProfile doInBackground(Void... params) {
			if (frag.get() == null) {
				return null;
			}

			CUserProfile userProfile = null;
			try {
				SQLiteDatabase db = sqlite.getReadableDatabase();
				// Cupboard's get() returns the first CUserProfile row, or null when the table is
				// empty; any exception also yields null and leaves the views unchanged.
				userProfile = CupboardFactory.cupboard().withDatabase(db).query(CUserProfile.class).get();
			} catch (Exception e) {
			}
			return userProfile;
		}

		@Override
		protected void onPostExecute(CUserProfile result) {
			if (result != null) {
				tvUserName.setText(result.nickName);
				// The default avatar is shown while the image loads or when no image can be
				// loaded.
				imgAvatar.setDefaultImageResId(R.drawable.ic_default_avatar);
				Logger.e("url", result.avatarUrl);
				// ImageLoader first asks the cache above, which answers only while offline, then
				// the network.
				imgAvatar.setImageUrl(result.avatarUrl, mImageLoader);
			}
		}
	}

	private void setUserProfile() {
		new UserProfileSetTask(this).execute();
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}


	/**
	 * Called by the host once the activity's views exist; fragmentId is the id of the drawer's
	 * container view in the activity layout, which closeDrawer and openDrawer use.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

		// Opens the drawer only on a fresh start before the learned flag was stored.
		if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
			mDrawerLayout.openDrawer(mFragmentContainerView);
		}
		// Posted so syncState runs after the drawer has restored its state, keeping the toggle's
		// indicator in step with the drawer.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * The position is recorded and reported even before setUp, when there is no drawer to close.
	 */
	private void selectItem(int position) {
		mCurrentSelectedPosition = position;
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(position);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails at attach time with a clearer
			// message.
			mCallbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that selectItem, which checks for null, stops notifying the detached
		// activity.
		mCallbacks = null;
		// Stops the dispatcher threads of the queue that onActivityCreated started.
		mQueue.stop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Requires that setUp has created mDrawerToggle.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the home button press to open or close the drawer.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private ActionBar getActionBar() {
		// The host must be an ActionBarActivity, otherwise this cast throws.
		return ((ActionBarActivity) getActivity()).getSupportActionBar();
	}

	/**
	 * Contract for the host activity; onBandSelected gets either one chosen band or every stored
	 * band when "all" is selected.
	 */
	public static interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);

		void onBandSelected(NabuBand... bands);
	}
}
