/*
 * Shows a web page in a WebView, taking the URL and the title from launch intent extras, with a
 * progress bar that follows loading and hides itself once the page completes; the action bar's
 * home button goes back with a slide animation.
 */
package com.tallavik.android.fitness;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class ActivityAboutWebView extends MyActivity {

	public static final String EXTRA_URL = "urlToLoad";
	public static final String EXTRA_TITLE = "pageTitle";

	@SuppressWarnings("deprecation")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_webview);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		final WebView wvAbout = (WebView) findViewById(R.id.wvAbout);
		
		// A wide viewport with overview mode fits the page to the screen width; pinch zoom stays
		// on while the on-screen zoom buttons are hidden.
		wvAbout.getSettings().setUseWideViewPort(true);
		wvAbout.getSettings().setLoadWithOverviewMode(true);
		wvAbout.getSettings().setBuiltInZoomControls(true);
		wvAbout.getSettings().setDisplayZoomControls(false);
		
		final ProgressBar wvProgress = (ProgressBar) this.findViewById(R.id.wvProgress);
		
		String urlToLoad = getIntent().getStringExtra(EXTRA_URL);
		String pageTitle = getIntent().getStringExtra(EXTRA_TITLE);
		
		if (urlToLoad == null) {
			finish();
		}		
		
		setTitle(pageTitle);
		wvAbout.loadUrl(urlToLoad);
		wvAbout.setWebChromeClient(new WebChromeClient()
		{
		    @Override
		    public void onProgressChanged(WebView view, int progress)
		    {
				// Each progress update shows the bar again, so a new load after completion makes
				// it visible; it is hidden when progress reaches 100.
				wvProgress.setVisibility(View.VISIBLE);
				wvProgress.setProgress(progress);
				if (progress == 100) {
					if (wvProgress.getVisibility() == View.VISIBLE) {
						wvProgress.setVisibility(View.GONE);
					}
				}
		    }
		});
	}

	@Override
	protected void onLeftButtonClicked() {
		onBackPressed();
		overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
	}
}
