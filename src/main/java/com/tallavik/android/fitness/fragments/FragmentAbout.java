/*
 * Shows the About screen: inflates the layout, fills in the app version and makes the EULA,
 * open-source notices, privacy and logo views clickable. onClick maps the tapped view to a page
 * address and an uppercase title. Both are passed as extras to ActivityAboutWebView, followed by a
 * slide animation.
 */
package com.tallavik.android.fitness.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallavik.android.fitness.ActivityAboutWebView;
import com.tallavik.android.fitness.R;

/**
 * The Fragment in About
 */
public class FragmentAbout extends Fragment implements View.OnClickListener {

    public static FragmentAbout newInstance(int sectionNumber) {
        return new FragmentAbout();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        // All four views share this fragment as their listener, and onClick tells them apart by
        // view id.
        view.findViewById(R.id.tvEULA).setOnClickListener(this);
        view.findViewById(R.id.tvOpenSources).setOnClickListener(this);
        view.findViewById(R.id.tvPrivacy).setOnClickListener(this);
        view.findViewById(R.id.imgAboutLogo).setOnClickListener(this);
        try {
            // Reads versionName of the app's own package, and the version string resource is a
            // format pattern that receives it. If the lookup throws NameNotFoundException,
            // txtVersion keeps whatever text the layout gave it.
            PackageInfo pkgInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = String.format(getString(R.string.version), pkgInfo.versionName);
            ((TextView) view.findViewById(R.id.txtVersion)).setText(version);
        } catch (PackageManager.NameNotFoundException e) {

        }

        return view;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onClick(View v) {
        String urlToLoad = null;
        String pageTitle = null;
        switch (v.getId()) {
            case R.id.tvEULA:
                urlToLoad = "file:///android_asset/android_eula.html";
                // toUpperCase here uses the default locale, which is what the DefaultLocale lint
                // suppression on this method covers.
                pageTitle = getString(R.string.eula).toUpperCase();
                break;
            case R.id.tvOpenSources:
                urlToLoad = "file:///android_asset/android_open_source_software_notices.html";
                pageTitle = getString(R.string.open_source).toUpperCase();
                break;
            case R.id.tvPrivacy:
                urlToLoad = "http://www.fitnessvendor.example/privacy-policy";
                pageTitle = getString(R.string.privacy_policy).toUpperCase();
                break;
            case R.id.imgAboutLogo:
                break;
            default:
                break;
        }
        startActivity(new Intent(getActivity(), ActivityAboutWebView.class).putExtra(ActivityAboutWebView.EXTRA_URL, urlToLoad).putExtra(ActivityAboutWebView.EXTRA_TITLE, pageTitle));
        // Runs right after startActivity so the slide animations apply to that transition instead
        // of the default one.
        getActivity().overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
    }

}
