package com.teldafen.share;

import com.teldafen.TKApp;
import com.teldafen.activities.UIHelper;
import com.trekea.androidapp.R;

public class EmailHelper
    {
    /**
     * Whether some installed app accepts the intent Mail builds. If none does, the user is told
     * so here and the caller only has to stop.
     */
    public static boolean checkCanSendEmail()
        {
        boolean canSend = !TKApp.getCtx().getPackageManager()
                .queryIntentActivities(new Mail(null, null, null).buildIntent(), 0).isEmpty();
        if (!canSend)
            {
            UIHelper.showAlert(R.string.error, TKApp.getCtx().getString(R.string.error_no_email_app));
            }
        return canSend;
        }
    }
