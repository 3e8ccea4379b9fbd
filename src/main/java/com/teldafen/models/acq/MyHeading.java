package com.teldafen.models.acq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyHeading
{
    private double direction;
    private double tmp_direction;
    private final String UPDATE_HEADING = "com.teldafen.activities.UPDTAE_HEADING";
    /**
     * Static, so it is shared by every MyHeading instance.
     */
    private static boolean available;
    /**
     * A missing "available" extra counts as true. A direction is taken only when it is above -1,
     * and receiving one sets available to true.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            available = intent.getBooleanExtra("available", true);
            if(intent.getDoubleExtra("direction",-1) > -1)
            {
                tmp_direction = intent.getDoubleExtra("direction", -1);
                available = true;
            }
        }
    };

    public static boolean headingAvailable()
    {
        return available;
    }

    /**
     * A received direction reaches getDirection only after this copies it.
     */
    public void updateDirection()
    {
        direction = tmp_direction;
    }

    public double getDirection()
    {
        return direction;
    }
}
