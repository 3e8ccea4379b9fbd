/*
 * Builds one grid cell from an inflated layout holding an icon and a label, which the two setters
 * update directly, and measures itself so the cell stays square.
 */
package com.teldafen.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.trekea.androidapp.R;

public class ActionGridPanelButton extends LinearLayout {
	private ImageView mImg;
	private TextView  mText;
	
	public ActionGridPanelButton(Context context) {
		this(context, null);
	}

	public ActionGridPanelButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater =
			(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.widget__action_grid_panel_button, this);
		
		mImg  = (ImageView) findViewById(R.id.img);
		mText = (TextView)  findViewById(R.id.txt);
	}

	public void setRscIcon(int rscIcon) {
		mImg.setImageResource(rscIcon);
	}
	
	public void setText(String text) {
		mText.setText(text);
	}
	
	// Keeps the button square: the height is measured with the width spec
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With an exact 120 px wide cell, both dimensions are measured against EXACTLY 120 px,
		// giving a 120 by 120 button whatever height the grid offered.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
