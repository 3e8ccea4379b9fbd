/*
 * Loads the chat notification sound into a SoundPool and plays it by an app-level id that
 * soundToID maps to the pool's sample id. init must run before playSound, because playSound uses
 * the static pool.
 */
package com.teldafen.utils;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;
import android.util.SparseIntArray;

import com.trekea.androidapp.R;

public class SoundManager {

	private static final String TAG = SoundManager.class.getSimpleName();
	
	private static SoundPool soundPool;
	private static SparseIntArray soundToID = new SparseIntArray();
	public static final int NEW_CHAT_MSG = 1;
	
	public static void init(Activity ac){
		soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
		soundToID.put(NEW_CHAT_MSG, soundPool.load(ac, R.raw.sound__chat_new_msg,1));
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener(){
			@Override
			public void onLoadComplete(SoundPool s, int id, int status) {
				Log.i(TAG,"sound("+id+") loaded status="+status);
			}
		});
	}
	
	public static void playSound(int i){
		 // An id that was never registered looks up as 0 in the SparseIntArray.
		 soundPool.play(soundToID.get(i), 1, 1, 0, 0, 1);
	}
	
}
