/*
 * Lets the user set four daily goals (steps, distance, calories and sleep hours), each as a seek
 * bar paired with a number field, and stores every committed value through SessionStore. Bar
 * progress is the shown value minus MIN_VALUE, so progress 0 means a goal of 1. Dragging a bar
 * rewrites its field as it moves and saves when the touch ends. Leaving a field, or pressing back
 * in it, parses the text, moves the bar to match and saves the bar's value. onResume loads the
 * stored goals into both widgets, and each save sets hasChange so that onDetach asks the host
 * activity to write the goals to the band.
 */
package com.tallavik.android.fitness.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tallavik.android.fitness.R;
import com.tallavik.android.fitness.utils.SessionStore;
import com.tallavik.android.fitness.view.MyEditText;
import com.tallavik.android.fitness.view.TouchLayout;

public class FragmentGoals extends Fragment implements
		SeekBar.OnSeekBarChangeListener, View.OnFocusChangeListener, View.OnKeyListener {
    /**
     * Not final: onActivityCreated lowers it to 100 in imperial units and gives the distance bar a
     * max of 99, which is 1 to 100 miles. In metric the bar keeps the max set by the layout.
     */
    private static int MAX_DISTANCE = 159;

    private static final int MAX_STEPS = 59999;
    private static final int MAX_CALORIES = 2999;
    private static final int MAX_SLEEP = 8;
    /**
     * Lowest goal for every field. It is also the offset between bar progress and shown value, and
     * typed values below it are raised to it.
     */
    private static final int MIN_VALUE = 1;

	private TouchLayout mRootLayout;

	private SeekBar sbSteps, sbDistance, sbCalories, sbSleepHour;
	private MyEditText etSteps, etDistance, etCalories, etSleepHour;

    TextView tvDistanceUnit;

    /**
     * Set by every commit path (bar release, a field losing focus, the back key in a field) and
     * read in onDetach.
     */
    private boolean hasChange = false;
    FragmentGoalsListener listener;

	public static FragmentGoals newInstance(int sectionNumber) {
		return new FragmentGoals();
	}

	public interface FragmentGoalsListener {
		void writeGoalToBand();
	}

	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement FragmentGoalsListener, or this cast throws
		// ClassCastException during attach.
		this.listener = (FragmentGoalsListener) activity;
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		// The band is written at most once, on detach, and only if some goal was committed. This
		// call must come before listener is cleared.
		if (hasChange) {
			listener.writeGoalToBand();
		}

		hasChange = false;
		listener = null;
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootLayout = (TouchLayout) inflater.inflate(R.layout.frag_goals_content, container, false);
		sbSteps = (SeekBar) mRootLayout.findViewById(R.id.sbSteps);
		sbDistance = (SeekBar) mRootLayout.findViewById(R.id.sbDistance);
		sbCalories = (SeekBar) mRootLayout.findViewById(R.id.sbCalories);
		sbSleepHour = (SeekBar) mRootLayout.findViewById(R.id.sbSleepHour);

		etSteps = (MyEditText) mRootLayout.findViewById(R.id.etSteps);
		etDistance = (MyEditText) mRootLayout.findViewById(R.id.etDistance);
		etCalories = (MyEditText) mRootLayout.findViewById(R.id.etCalories);
		etSleepHour = (MyEditText) mRootLayout.findViewById(R.id.etSleepHour);

		// The fragment handles focus, key and seek bar events for all four pairs, and each
		// callback tells them apart by view id.
		etSteps.setOnFocusChangeListener(this);
		etDistance.setOnFocusChangeListener(this);
		etCalories.setOnFocusChangeListener(this);
		etSleepHour.setOnFocusChangeListener(this);

		etSteps.setOnKeyListener(this);
        etDistance.setOnKeyListener(this);
        etCalories.setOnKeyListener(this);
        etSleepHour.setOnKeyListener(this);

		sbSteps.setOnSeekBarChangeListener(this);
		sbDistance.setOnSeekBarChangeListener(this);
		sbCalories.setOnSeekBarChangeListener(this);
		sbSleepHour.setOnSeekBarChangeListener(this);

		return mRootLayout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		String strUnit = SessionStore.getFitnessUnit(getActivity());
        // Any unit other than "metric" (case ignored), null included, is treated as miles.
        if ( ! "metric".equalsIgnoreCase(strUnit) ) {
            MAX_DISTANCE = 100;
            sbDistance.setMax(MAX_DISTANCE - 1);

            tvDistanceUnit = (TextView) mRootLayout.findViewById(R.id.tvDistanceUnit);
            tvDistanceUnit.setText(R.string.miles);
        }

        // Each field gets a low and a high bound. For example steps get 1 and 60000, and imperial
        // distance gets 1 and 99 + 1 + 1 = 101.
        etSleepHour.setRange(MIN_VALUE, MAX_SLEEP + 1);
        etCalories.setRange(MIN_VALUE, MAX_CALORIES + MIN_VALUE);
        etDistance.setRange(MIN_VALUE, sbDistance.getMax() + MIN_VALUE + 1);
        etSteps.setRange(MIN_VALUE, MAX_STEPS + MIN_VALUE);

		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		int iSavedValue;

		iSavedValue = SessionStore.getSteps(getActivity());
		etSteps.setText("" + iSavedValue);
		// The bar sits one below the stored goal: 10000 steps puts it at 9999. Setting progress
		// from code reaches onProgressChanged with fromUser false, so the field text set just
		// above is kept.
		sbSteps.setProgress(iSavedValue - MIN_VALUE);

		// Whole kilometres in metric; in imperial the stored kilometres are converted before
		// rounding. For example, 4.828 km, a 3 mile goal, shows as 3 miles.
		iSavedValue = (int) SessionStore.getDistance(getActivity());
        String strUnit = SessionStore.getFitnessUnit(getActivity());
        if ( ! "metric".equalsIgnoreCase(strUnit) ) {
            // 1 Km = 0.62137119 Mile
            iSavedValue = (int)Math.round( SessionStore.getDistance(getActivity()) * 0.62137 );
        }
		etDistance.setText("" + iSavedValue);
		sbDistance.setProgress(iSavedValue - MIN_VALUE);

		iSavedValue = SessionStore.getCalories(getActivity());
		etCalories.setText("" + iSavedValue);
		sbCalories.setProgress(iSavedValue - MIN_VALUE);

		iSavedValue = SessionStore.getSleepHour(getActivity());
		etSleepHour.setText("" + iSavedValue);
		sbSleepHour.setProgress(iSavedValue - MIN_VALUE);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

    @Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags rewrite a field. Progress set from code, in onResume or the ...FromInput
		// helpers, is ignored here so it cannot overwrite text the user or the store supplied.
		int value = progress + MIN_VALUE;

		if (!fromUser)
			return;

		switch (seekBar.getId()) {
		case R.id.sbSteps:
			etSteps.setText("" + value);
			break;

		case R.id.sbDistance:
			etDistance.setText("" + value);
			break;

		case R.id.sbCalories:
			etCalories.setText("" + value);
			break;

		case R.id.sbSleepHour:
			etSleepHour.setText("" + value);
			break;
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
        // A drag saves only on release, so positions passed during the drag are shown but never
        // stored.
        hasChange = true;
		switch (seekBar.getId()) {
		case R.id.sbSteps:
			SessionStore.saveSteps(getActivity(), seekBar.getProgress() + MIN_VALUE);
			break;

		case R.id.sbDistance:
            String strUnit = SessionStore.getFitnessUnit(getActivity());
            // The store holds kilometres, so in imperial the bar's miles are converted. For
            // example progress 2 is 3 miles, saved as 4.828032 km, which onResume rounds back to 3
            // miles.
            if ( ! "metric".equalsIgnoreCase(strUnit) ) {
                // 1 Mile = 1.609344 KM
                SessionStore.saveDistance(getActivity(), (float) ((seekBar.getProgress() + MIN_VALUE) * 1.609344));
            } else {
                SessionStore.saveDistance(getActivity(), seekBar.getProgress() + MIN_VALUE);
            }
			break;

		case R.id.sbCalories:
			SessionStore.saveCalories(getActivity(), seekBar.getProgress() + MIN_VALUE);
			break;

		case R.id.sbSleepHour:
			SessionStore.saveSleepHour(getActivity(), seekBar.getProgress() + MIN_VALUE);
			break;
		}
	}

    /**
     * Copies the typed step goal onto the bar. A value below MIN_VALUE is raised to it and shown.
     * Text that does not parse, such as an empty field, is replaced by the bar's value, so
     * progress 9999 restores "10000". The other three ...FromInput methods do the same for their
     * own pair.
     */
    private void setStepsFromInput() {
        try {
            int iValue = Integer.parseInt(etSteps.getText().toString());
            if (iValue < MIN_VALUE) {
                iValue = MIN_VALUE;
                etSteps.setText("" + iValue);
            }
            sbSteps.setProgress(iValue - MIN_VALUE);
        } catch (Exception e) {
            etSteps.setText("" + (sbSteps.getProgress() + MIN_VALUE));
        }
    }

    private void setDistanceFromInput() {
        try {
            int iValue = Integer.parseInt(etDistance.getText().toString());
            if (iValue < MIN_VALUE) {
                iValue = MIN_VALUE;
                etDistance.setText("" + iValue);
            }
            sbDistance.setProgress(iValue - MIN_VALUE);
        } catch (Exception e) {
            etDistance.setText("" + (sbDistance.getProgress() + MIN_VALUE));
        }
    }

    private void setCaloriesFromInput() {
        try {
            int iValue = Integer.parseInt(etCalories.getText().toString());
            if (iValue < MIN_VALUE) {
                iValue = MIN_VALUE;
                etCalories.setText("" + iValue);
            }
            sbCalories.setProgress(iValue - MIN_VALUE);
        } catch (Exception e) {
            etCalories.setText("" + (sbCalories.getProgress() + MIN_VALUE));
        }
    }

    private void setSleepFromInput() {
        try {
            int iValue = Integer.parseInt(etSleepHour.getText().toString());
            if (iValue < MIN_VALUE) {
                iValue = MIN_VALUE;
                etSleepHour.setText("" + iValue);
            }
            sbSleepHour.setProgress(iValue - MIN_VALUE);
        } catch (Exception e) {
            etSleepHour.setText("" + (sbSleepHour.getProgress() + MIN_VALUE));
        }
    }

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Work happens only when a field loses focus; gaining focus does nothing.
		if (hasFocus)
			return;

        hasChange = true;

		switch (v.getId()) {
		case R.id.etSteps:
            setStepsFromInput();
			// The saved goal is read from the bar, not the text, so it is whatever value the bar
			// took after setStepsFromInput. SeekBar keeps progress within 0 to its max.
			SessionStore.saveSteps(getActivity(), sbSteps.getProgress() + MIN_VALUE);
			break;

		case R.id.etDistance:
            setDistanceFromInput();
            String strUnit = SessionStore.getFitnessUnit(getActivity());
            // Same miles-to-kilometres conversion as on bar release.
            if ( ! "metric".equalsIgnoreCase(strUnit) ) {
                // 1 Mile = 1.609344 KM
                SessionStore.saveDistance(getActivity(), (float) ((sbDistance.getProgress() + MIN_VALUE) * 1.609344));
            } else {
                SessionStore.saveDistance(getActivity(), sbDistance.getProgress() + MIN_VALUE);
            }
			break;

		case R.id.etCalories:
            setCaloriesFromInput();
			SessionStore.saveCalories(getActivity(), sbCalories.getProgress() + MIN_VALUE);
			break;

		case R.id.etSleepHour:
            setSleepFromInput();
			SessionStore.saveSleepHour(getActivity(), sbSleepHour.getProgress() + MIN_VALUE);
			break;
		}
	}

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Acts only on the down event of the back key. Every other key, and the up event, return
        // false at once.
        if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_BACK)
            return false;

        // Saves the field that has focus before the back press goes on, in the same way as
        // onFocusChange.
        hasChange = true;

        switch (v.getId()) {
            case R.id.etSteps:
                setStepsFromInput();
                SessionStore.saveSteps(getActivity(), sbSteps.getProgress() + MIN_VALUE);
                break;

            case R.id.etDistance:
                setDistanceFromInput();
                String strUnit = SessionStore.getFitnessUnit(getActivity());
                if ( ! "metric".equalsIgnoreCase(strUnit) ) {
                    // 1 Mile = 1.609344 KM
                    SessionStore.saveDistance(getActivity(), (float) ((sbDistance.getProgress() + MIN_VALUE) * 1.609344));
                } else {
                    SessionStore.saveDistance(getActivity(), sbDistance.getProgress() + MIN_VALUE);
                }
                break;

            case R.id.etCalories:
                setCaloriesFromInput();
                SessionStore.saveCalories(getActivity(), sbCalories.getProgress() + MIN_VALUE);
                break;

            case R.id.etSleepHour:
                setSleepFromInput();
                SessionStore.saveSleepHour(getActivity(), sbSleepHour.getProgress() + MIN_VALUE);
                break;
        }

        // Returns false even after saving, so the back press still reaches the default handling.
        return false;
    }

}
