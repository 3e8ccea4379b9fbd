/*
 * Shows the open-source license text supplied by Google Play services in a scrolling text view,
 * loaded when the fragment's view is built.
 */
package com.teldafen.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.teldafen.ui.activities.LTSubFragment;
import com.trekea.androidapp.R;

public class LegalNoticesActivity extends LTSubFragment {

	@Override
	protected View getMyView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView view = (ScrollView) inflater.inflate(R.layout.activity_legal_notices, container, false);
		
		TextView legal = (TextView) view.findViewById(R.id.legal);
		// The text is fetched with the host activity as context, so getActivity() must be attached
		// when getMyView runs.
		legal.setText(GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(getActivity()));
		
		return view;
	}
}
