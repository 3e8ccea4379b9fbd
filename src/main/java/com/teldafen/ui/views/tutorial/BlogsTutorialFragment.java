/*
 * A tutorial page fragment that shows a fixed blog tutorial layout.
 */
package com.teldafen.ui.views.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.trekea.androidapp.R;

public class BlogsTutorialFragment extends Fragment {

	/**
	 * The title is stored under "title" in the arguments bundle, which the fragment keeps when it
	 * is recreated.
	 */
	public static BlogsTutorialFragment newInstance(String title) {
		BlogsTutorialFragment blogsTutorialFragment = new BlogsTutorialFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		blogsTutorialFragment.setArguments(args);
		return blogsTutorialFragment;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tutorial_fragment_blogtutorial, container, false);
	}

}
