/*
 * Adds one live-sign widget with its background shown to the module host while loading, placed
 * top-left with a 20 px top margin and an 8 px left margin.
 */
package com.teldafen.ui.activities.map.module;

import android.content.Context;
import android.widget.RelativeLayout;

import com.teldafen.ui.widgets.LiveSign;

public class LiveSignModule extends BaseMapModule {
	LiveSign mLiveSign;
	
	@Override
	public void load()
    {
        super.load();
        Context ctx = map.getContext();
        mLiveSign = new LiveSign(ctx);
        mLiveSign.setShowBackground(true);
        // These are RelativeLayout params, so the ALIGN_PARENT_LEFT rule works only if the host is
        // a RelativeLayout.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = 20;
        lp.leftMargin = 8;
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mLiveSign.setLayoutParams(lp);
        this.getModuleHost().addView(mLiveSign);
        
    }
}
