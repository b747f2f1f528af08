/*
 * Shows a user profile. newInstance turns the given UserProfile into JSON with Gson and stores it
 * in the fragment arguments. setValues, called from onCreateView, parses it back and fills the
 * name, height, weight, gender, birth date and avatar views. The avatar is loaded through a Volley
 * queue that onCreateView creates and onDestroyView stops, using an image cache backed by
 * ProfileImageCache. setValues also stores the profile's unit in SessionStore, where the goals
 * screen reads it to choose miles or kilometres.
 */
package com.tallavik.android.fitness.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.daltanor.android.nabuopensdk.models.UserProfile;
import com.tallavik.android.fitness.R;
import com.tallavik.android.fitness.utils.ProfileImageCache;
import com.tallavik.android.fitness.utils.SessionStore;

import java.util.Calendar;

public class FragmentUserProfile extends Fragment {
	/**
	 * Argument key under which newInstance stores the profile JSON and setValues reads it.
	 */
	private final static String PROFILE_OBJ = "profile";
	NetworkImageView imgAvatar;
	ImageLoader mImageLoader;
	RequestQueue mQueue;
	TextView tvUserName;
	TextView tvBirthdate;
	TextView tvHeight;
	TextView tvWeight;
	TextView tvGender;
	
	
	public FragmentUserProfile() {}
	
	public static FragmentUserProfile newInstance(UserProfile p) {
		FragmentUserProfile fragment = new FragmentUserProfile();
		// If serialization throws, the error is printed and the fragment is returned without
		// arguments.
		try {
			Gson gson = new Gson();		
			String json = gson.toJson(p, UserProfile.class);
			Bundle bundle = new Bundle();		
			bundle.putString(PROFILE_OBJ, json);
			fragment.setArguments(bundle);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_user_profile, container, false);
		imgAvatar = (NetworkImageView) view.findViewById(R.id.imgAvatar);
		tvUserName = (TextView) view.findViewById(R.id.tvUserName);
		tvHeight = (TextView) view.findViewById(R.id.tvHeight);
		tvWeight = (TextView) view.findViewById(R.id.tvWeight);
		tvGender = (TextView) view.findViewById(R.id.tvGender);
		tvBirthdate = (TextView) view.findViewById(R.id.tvBirthdate);

		mQueue = Volley.newRequestQueue(getActivity());
		// The loader asks this cache before the network. When the fragment is detached, putBitmap
		// stores nothing and getBitmap returns null, which the loader treats as a miss.
		mImageLoader = new ImageLoader(mQueue, new ImageLoader.ImageCache() {
						
			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				if (getActivity() != null)
				ProfileImageCache.saveBitmap(url, bitmap, getActivity());
			}

			@Override
			public Bitmap getBitmap(String url) {
				Bitmap bmp = null;
				if (getActivity() != null) {
					// Cached avatars are read at the square size given by the avatar dimension
					// resource.
					int size = (int) getActivity().getResources().getDimension(R.dimen.usr_profile_avatar_size);
					bmp = ProfileImageCache.getBitmap(url, size, size, getActivity());
				}
				return bmp;
			}
		});
		
		setValues();
		
		return view;
	}
	
	private void setValues() {
		Gson gson = new Gson();
		// Depends on the JSON that newInstance put in the arguments. If parsing fails, profile
		// stays null and no view is filled.
		String jsonStr = getArguments().getString(PROFILE_OBJ);		
		UserProfile profile = null;
		
		try {
			profile = gson.fromJson(jsonStr, UserProfile.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (profile != null) {
			imgAvatar.setDefaultImageResId(R.drawable.ic_default_avatar);
			imgAvatar.setImageUrl(profile.avatarUrl, mImageLoader);

			String weight = profile.weight + " kg";
			String height = profile.height + " cm";
			
			// The goals screen reads this value through SessionStore.getFitnessUnit.
			SessionStore.saveFitnessUnit(getActivity(), profile.unit);
			
			// Any unit other than "metric", null included, shows pounds and feet. Only the weight
			// label changes; the number is shown as received.
			if (!"metric".equalsIgnoreCase(profile.unit)) {
				weight = profile.weight + " lb";
				// The height is read as inches and split into feet and inches, and the cast
				// applies before the division. For example 70.5 gives 70 / 12 = 5 ft and
				// (int)(70.5 % 12) = 10 in. Text that fails to parse gives "0 ft 0 in".
				double heightInches = getHeight(profile.height);
				height = ((int)heightInches/12) + " ft " + ((int)(heightInches%12)) + " in";
			}
			
			tvUserName.setText(profile.nickName);	
			tvHeight.setText(String.format(getString(R.string.usr_height), height));
			tvWeight.setText(String.format(getString(R.string.usr_weight), weight));
			// Any gender other than "male" (case ignored), null included, is shown as female.
			tvGender.setText(String.format(getString(R.string.usr_gender),  
					"male".equalsIgnoreCase(profile.gender) ? getString(R.string.male) : getString(R.string.female)));
			
			// Starts from the current date. Calendar.MONTH counts from zero, hence the minus one.
			// If a part fails to parse, it and the parts after it keep today's values: year "1990"
			// with month "x" shows 1990 with today's month and day.
			Calendar calendar = Calendar.getInstance();
			try {
				calendar.set(Calendar.YEAR, Integer.parseInt(profile.birthYear));
				calendar.set(Calendar.MONTH, Integer.parseInt(profile.birthMonth)-1);
				calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(profile.birthDay));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			
			tvBirthdate.setText(String.format(getString(R.string.usr_birthdate),
					DateFormat.getDateFormat(getActivity()).format(calendar.getTime())));
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// Stops the dispatcher threads of the queue that onCreateView started.
		mQueue.stop();
		super.onDestroyView();
	}
	
	/**
	 * Upper-cases the first character only when the string is longer than one character. "bob"
	 * becomes "Bob", while "b" and "" come back unchanged.
	 */
	private String capFirstLetter(String in) {
		StringBuilder sb = new StringBuilder();
		
		if (in.length() > 1) {
			sb.append(Character.toUpperCase(in.charAt(0)));
			sb.append(in.substring(1));			
		} else {
			sb.append(in);
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns 0 for any text that fails to parse, including null.
	 */
	private double getHeight(String text) {
		double height = 0;
		try {
			height = Double.parseDouble(text);
		} catch (Exception e) {
			
		}
		return height;
	}
}
