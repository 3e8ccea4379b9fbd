/*
 * Configures a MediaRecorder from the audio quality setting, where 0 is low, 1 medium and 2 high.
 * The first configuration triggers a probe of the device that fills the three static profile
 * fields together. The probe tries AAC, then AMR_NB, then AMR_WB at low quality and keeps the
 * first one that passes. It then tries medium and high with that encoder, and each one that fails
 * falls back to the best profile already found. The support check looks only at the sampling rate
 * and channel layout, so the encoder plays no part in whether a profile passes.
 */
package com.teldafen.utils;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.teldafen.models.SettingsUtils;

import org.acra.ACRA;

/**
 * Helper for recording and playing audio, checks which profiles are supported by the device and can optimize the files size based on the detected media supports.
 *
 */
public class AudioHelper {

	public static int getMaximumSize() {
		// 30 * 1024 * 1024 = 31,457,280 bytes.
		return 30 * 1024 * 1024;
	}
	
	public static void prepareRecorder(MediaRecorder recorder) {
		int quality = SettingsUtils.getAudioQuality();
		prepareRecorderForQuality(recorder, quality);
	}



	public static void prepareRecorderWithProfile(MediaRecorder recorder, AudioProfile profile) {
		Log.d("MEDIA", "Will prepare audio recorder with profile " + profile);
		recorder.setAudioEncoder(profile.getEncoder());
		recorder.setAudioEncodingBitRate(profile.getBitRate());
		recorder.setAudioSamplingRate(profile.getSamplingRate());
		recorder.setAudioChannels(profile.getAudioChannels());
		recorder.setMaxDuration(profile.getMaxDuration());
	}
	
	public static void prepareRecorderForQuality(MediaRecorder recorder, int q) {
		
		// A null low profile means the probe has not run yet; initSupportedProfiles always sets
		// all three fields, so checking one is enough.
		if(supportedLowProfile == null) {
			initSupportedProfiles();
		}

		AudioProfile profile;
		// Any value other than 0, 1 or 2 (for example 5) falls through to the medium profile.
		if(q == 2)
			profile = supportedHighProfile;
		else if(q == 0)
			profile = supportedLowProfile;
		else if(q == 1)
			profile = supportedMediumProfile;
		else //In case of error
			profile = supportedMediumProfile;
			
		prepareRecorderWithProfile(recorder, profile);
	}
	
	private static void initSupportedProfiles() {
		boolean foundSupportedLow = false;
		int currentEncoderIndex = 0;
		int currentEncoder = 0;
		int[] encodersToTest = new int[]{MediaRecorder.AudioEncoder.AAC, MediaRecorder.AudioEncoder.AMR_NB, MediaRecorder.AudioEncoder.AMR_WB};
		
		// The loop stops at the first success, so currentEncoder still holds the encoder that
		// passed when medium and high are built from it.
		do {
			currentEncoder = encodersToTest[currentEncoderIndex];
			supportedLowProfile = AudioProfile.fromQuality(0, currentEncoder);
            Log.d("MEDIA", "Testing low profile: " + supportedLowProfile);
			foundSupportedLow = isProfileSupported(supportedLowProfile);
			currentEncoderIndex++;
		}
		while(!foundSupportedLow && currentEncoderIndex < encodersToTest.length);
		
		if(foundSupportedLow) {
			AudioProfile highestProfile = supportedLowProfile;
			
			supportedMediumProfile = AudioProfile.fromQuality(1, currentEncoder);
			if(isProfileSupported(supportedMediumProfile)) {
				highestProfile = supportedMediumProfile;
			}
			else {
				supportedMediumProfile = highestProfile;  //must set AudioHelper medium profile to not null
			}
			
			supportedHighProfile = AudioProfile.fromQuality(2, currentEncoder);
			// High falls back to medium if medium passed, otherwise to low, so it is never null.
			if(!isProfileSupported(supportedHighProfile)) {
				supportedHighProfile = highestProfile;
			}
		}
		else {
			// If no encoder passes, the failure is reported through ACRA without ending the app,
			// and the AAC defaults are used unchecked.
			String msg = "The lowest quality audio profile is not supported.";
			Log.e("MEDIA",msg);
			ACRA.getErrorReporter().handleException(new Exception("[LT] " + msg), false);
			
			//Falling back to the default profiles
			supportedLowProfile = AudioProfile.fromQuality(0);
			supportedMediumProfile = AudioProfile.fromQuality(1);
			supportedHighProfile = AudioProfile.fromQuality(2);
		}
	}

	private static AudioProfile supportedLowProfile;
	private static AudioProfile supportedMediumProfile;
	private static AudioProfile supportedHighProfile;

	
	public static int getMaxRecordingTime() {
		return getMaxRecordingTimeForQuality(SettingsUtils.getAudioQuality());
	}
	
	/**
	 * These seconds match the maxDuration set by AudioProfile.fromQuality in milliseconds, for
	 * example 240000 ms gives 240 s for high quality.
	 */
	public static int getMaxRecordingTimeForQuality(int q) {
		if(q == 2)
			return 240; //4 minutes
		else if(q == 0)
			return 1800;  //30 minutes
		else if(q == 1)
			return 960;  //16 minutes
		else //In case of error
			return 960;  //16 minutes
	}
	
	public static boolean isProfileSupported(AudioProfile profile) {
		// AudioTrack.getMinBufferSize returns a negative error code when the rate or channel
		// layout cannot be used, so any size of zero or more counts as supported.
		int buffSize = AudioTrack.getMinBufferSize(profile.getSamplingRate(), profile.getChannelConfig(), AudioFormat.ENCODING_PCM_16BIT);
        Log.d("MEDIA","Buffer size: " + buffSize);
		return buffSize >= 0;
	}

}
