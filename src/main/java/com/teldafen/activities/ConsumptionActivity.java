/*
 * Shows a consumption screen with three labels: allowed size, current size and billing date.
 * getMyView inflates the layout and keeps the three TextViews. Each onResume refills them, so the
 * view must exist before the first resume.
 */
package com.teldafen.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldafen.ui.activities.LTSubFragment;
import com.teldafen.ui.utils.formatters.DateFormatter;
import com.teldafen.utils.FileHelper;
import com.trekea.androidapp.R;

import java.util.Calendar;

public class ConsumptionActivity extends LTSubFragment {

    private TextView allowed = null, current = null, billing = null;

    @Override
    protected View getMyView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = (RelativeLayout) inflater.inflate(R.layout.activity_consumption, container, false);

        allowed =  (TextView) v.findViewById(R.id.allowedRes);
        current =  (TextView) v.findViewById(R.id.currentRes);
        billing =  (TextView) v.findViewById(R.id.billingRes);

        return v;
    }
    
    @Override
    public void onResume() {
    	super.onResume();

    	updateConsumption();
    }

    private void updateConsumption() {
    	// The allowed amount is 1024*1024*1024 = 1073741824 bytes, formatted by FileHelper.
    	allowed.setText(FileHelper.getFormattedSize(1024L*1024L*1024L));

    	long currentSize = 1234567L;
    	current.setText(FileHelper.getFormattedSize(currentSize));

    	Calendar cal = Calendar.getInstance();
    	cal.add(Calendar.MONTH , 1);
    	// The billing date is today plus one month, and milliseconds are divided by 1000 so the
    	// formatter receives seconds.
    	billing.setText(DateFormatter.formatDayOnly(cal.getTimeInMillis()/1000));
    }
}
