/*
 * Base activity that records the current lifecycle stage in activityState, keeps the alert dialog
 * it last showed, and routes the action bar's home button to the abstract onLeftButtonClicked.
 * Subclasses read activityState to decide when a dialog can be shown and override buttonClicked to
 * handle the dialog's buttons.
 */
package com.tallavik.android.fitness;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.tallavik.android.fitness.view.MyDialogFrag;

public abstract class MyActivity extends ActionBarActivity implements MyDialogFrag.MyDialogFragCallback {

    protected ActivityState activityState;
    protected MyDialogFrag alertFrag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityState = ActivityState.ON_CREATE;
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityState = ActivityState.ON_START;
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityState = ActivityState.ON_RESUME;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // ON_RESUME_FRAG follows ON_RESUME and marks that the fragments have been resumed;
        // ActivitySplash waits for it before showing a dialog.
        activityState = ActivityState.ON_RESUME_FRAG;
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityState = ActivityState.ON_PAUSE;

        // The dialog is dismissed and its reference dropped on pause, so a subclass has to show it
        // again after resuming.
        if (alertFrag != null) {
            alertFrag.dismiss();
            alertFrag = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        activityState = ActivityState.ON_STOP;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityState = ActivityState.ON_DESTROY;
    }

    public void showAlertMessage(String title, String message, String ok, String cancel) {
        // Dismissing the previous alert keeps only one on screen; the new one is shown through the
        // support fragment manager under the tag "alert".
        if (alertFrag != null) {
            alertFrag.dismiss();
            alertFrag = null;
        }

        alertFrag = MyDialogFrag.newInstance(title, message, ok, cancel);
        alertFrag.show(getSupportFragmentManager(), "alert");
    }

    protected abstract void onLeftButtonClicked();

    /**
     * The action bar's left (home) button goes to onLeftButtonClicked; fragments still see it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onLeftButtonClicked();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Does nothing by default; subclasses override it to act on dialog buttons.
     */
    @Override
    public void buttonClicked(int button) {
    }
}
