/*
 * Runs a two-step setup: a profile screen and then a goals screen, each swapped into one container
 * and moved between with Next and Back. The user profile arrives as JSON in the launch intent and
 * is kept as JSON in the saved state, so the step and the profile survive recreation. While
 * started, the activity binds to the app service and asks it for fitness and sleep history. Next
 * on the goals step marks first launch as done, writes the stored goals to the band through the
 * SDK and opens the main screen.
 */
package com.tallavik.android.fitness;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.daltanor.android.nabuopensdk.NabuOpenSDK;
import com.daltanor.android.nabuopensdk.models.NabuGoal;
import com.daltanor.android.nabuopensdk.models.UserProfile;
import com.tallavik.android.fitness.fragments.FragmentGoals;
import com.tallavik.android.fitness.fragments.FragmentUserProfile;
import com.tallavik.android.fitness.service.AppServiceConnection;
import com.tallavik.android.fitness.utils.SessionStore;

import java.lang.ref.WeakReference;

public class ActivitySetup extends MyActivity implements View.OnClickListener, FragmentGoals.FragmentGoalsListener {

	/**
	 * Action bar height in pixels, read from the theme's actionBarSize attribute; it is 0 if the
	 * theme has no value for it.
	 */
	int actionBarHeight;

	/**
	 * Key for the profile JSON in both the launch intent and the saved state; ActivitySplash uses
	 * it when it opens this screen.
	 */
	public static final String PROFILE_OBJ_EXTRA = "userProfile";

	private static final String USER_PROFILE_FRAG_TAG = "userProfile";
	private static final String SETUP_STEP = "setupstep";

	/**
	 * Step values kept in setUpStep and saved under SETUP_STEP: 0 is the profile screen and 1 is
	 * the goals screen.
	 */
	private static final int SHOW_PROFILE_STEP = 0;
	private static final int SETUP_GOALS_STEP = 1;

	MyHandler handler = new MyHandler(this);

	static class MyHandler extends Handler {
		private final WeakReference<ActivitySetup> mActivity;

		MyHandler(ActivitySetup activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			@SuppressWarnings("unused")
            ActivitySetup activity = mActivity.get();
		}
	}


	// fragment type - either profile, goals setting
	int setUpStep;

    Button btnNext;
    Button btnBack;
    FrameLayout contentFrame;
    UserProfile userProfile;

    
    AppServiceConnection srvConn;

	ProgressDialog mProgress;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The overlay feature has to be requested before content is set, so this comes first; it
		// lets the content draw under the action bar.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		
		TypedArray styledAttributes = getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
		actionBarHeight = (int) styledAttributes.getDimension(0, 0);
		styledAttributes.recycle();

		setContentView(R.layout.activity_setup);

		contentFrame = (FrameLayout) findViewById(R.id.frag_container);
		btnNext = (Button) findViewById(R.id.btnNext);
		btnBack = (Button) findViewById(R.id.btnBack);
		
		btnNext.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		
		// The buttons stay hidden until the delayed runnable in showFragmentForStep reveals the
		// ones that fit the step.
		btnNext.setVisibility(View.INVISIBLE);
		btnBack.setVisibility(View.INVISIBLE);

		srvConn = new AppServiceConnection();
		Gson gson = new Gson();
		String jsonStr = getIntent().getStringExtra(PROFILE_OBJ_EXTRA);
		
		// A fresh launch starts at the profile step. After recreation the saved step is shown
		// again, though the launch intent still carries the profile. With neither, userProfile
		// stays null and the buttons do nothing.
		if (jsonStr != null && savedInstanceState == null) {
			try {
				userProfile = gson.fromJson(jsonStr, UserProfile.class);
			} catch (Exception e) {
			}

			showFragmentForStep(SHOW_PROFILE_STEP);
		} else if (savedInstanceState != null) {
			jsonStr = savedInstanceState.getString(PROFILE_OBJ_EXTRA);
			try {
				userProfile = gson.fromJson(jsonStr, UserProfile.class);
			} catch (Exception e) {
			}

			setUpStep = savedInstanceState.getInt(SETUP_STEP);
			showFragmentForStep(setUpStep);
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// The history requests use the service only inside the runnable given to bindToService;
		// binding here and unbinding in onStop ties the connection to the time the activity is
		// visible.
		srvConn.bindToService(this, new Runnable() {
			
			@Override
			public void run() {
				srvConn.getService().getFitnessHistoryFromStart();
		        srvConn.getService().getSleepHistory();
			}
		});
	}
	
	@Override
	public void onStop() {
		super.onStop();
		srvConn.unbind(this);
	}
	@Override
	public void onResume() {
		super.onResume();

	}
	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}
	
	/**
	 * Records the step first, so onClick and onSaveInstanceState see it, then replaces the
	 * fragment. After the platform's short animation time it clears the container padding and
	 * shows the buttons: only Next on the profile step, both on the goals step. Any other step
	 * value changes only setUpStep.
	 */
	private void showFragmentForStep(int step) {
		setUpStep = step;

		FragmentTransaction ft;
		Handler h = new Handler();
		int delay = getResources().getInteger(android.R.integer.config_shortAnimTime);
		
		switch (step) {

		case SHOW_PROFILE_STEP:
			ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.frag_container, FragmentUserProfile.newInstance(userProfile), USER_PROFILE_FRAG_TAG).commit();
			h.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					contentFrame.setPadding(0, 0, 0, 0);
					btnNext.setVisibility(View.VISIBLE);
					btnBack.setVisibility(View.INVISIBLE);
				}
			}, delay);
			
			setTitle(R.string.app_name);
			break;

		case SETUP_GOALS_STEP:
			showActionBarForGoalSetting();
			ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.frag_container, FragmentGoals.newInstance(0), "").commit();
			h.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					contentFrame.setPadding(0, 0, 0, 0);
					btnNext.setVisibility(View.VISIBLE);
					btnBack.setVisibility(View.VISIBLE);
				}
			}, delay);
			break;
		}

	}

	
	@SuppressLint("DefaultLocale")
	private void showActionBarForGoalSetting() {
		setTitle(R.string.goal_settings);
	}

	/**
	 * The action bar's home button acts as Back, so it only moves from the goals step to the
	 * profile step.
	 */
	@Override
	protected void onLeftButtonClicked() {
		btnBack.performClick();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(SETUP_STEP, setUpStep);
		// Gson writes a null profile as JSON null, which reads back as null in onCreate, leaving
		// the buttons inert after recreation.
		try {
			Gson gson = new Gson();
			outState.putString(PROFILE_OBJ_EXTRA, gson.toJson(userProfile, UserProfile.class));
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onSaveInstanceState(outState);
	}

    @Override
    public void onClick(View v) {
    	// With no profile both buttons are ignored. Back acts only on the goals step; Next
    	// advances from the profile step and finishes setup from the goals step.
    	if (userProfile != null) {
    		if (v == btnBack) {
	    		if (setUpStep == SETUP_GOALS_STEP) {
	    			showFragmentForStep(SHOW_PROFILE_STEP);
	    		}
    		} else if (v == btnNext) {
	    		if (setUpStep == SETUP_GOALS_STEP) {
	    			// Clearing the first-launch flag makes ActivitySplash open MainActivity on
	    			// later launches instead of this screen.
	    			SessionStore.saveFirstLaunch(this, false);
	    			writeGoalToBand();

					// Finishing before starting MainActivity takes setup off the back stack, so
					// Back from the main screen does not return here.
					finish();
	    			Intent i = new Intent(this, MainActivity.class);
	    			startActivity(i);
					overridePendingTransition(R.anim.fade_in, 0);
	    		} else {
	    			showFragmentForStep(SETUP_GOALS_STEP);
	    		}
    		}
    	}
	}

	@Override
	public void writeGoalToBand() {
		try {
			
			NabuGoal nabuGoal = new NabuGoal();
			
			nabuGoal.steps = SessionStore.getSteps(this);
			nabuGoal.calories = SessionStore.getCalories(this);
			// Kilometres to metres: 2.7 becomes 2700.
			nabuGoal.distance = (int) (SessionStore.getDistance(this) * 1000);
			// Hours to minutes: 8 becomes 480.
			nabuGoal.sleep = SessionStore.getSleepHour(this) * 60;
			
			NabuOpenSDK.getInstance(this).writeGoalSettings(this, nabuGoal);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
