/*
 * Holds one set of recording settings, built by fromQuality. Bit rate is always 16000. Quality 2
 * gives 44100 Hz stereo and 240000 ms; quality 1 gives 16000 Hz stereo and 960000 ms; any other
 * value gives 8000 Hz mono and 1800000 ms. Only the encoder can be changed after creation.
 */
package com.teldafen.utils;

import android.media.AudioFormat;
import android.media.MediaRecorder;

public class AudioProfile {
	private int encoder;
	private int bitRate;
	private int samplingRate;
	private int audioChannels;
	/** Duration in milliseconds */
	private int maxDuration;
	
	public int getEncoder() {
		return encoder;
	}
	public void setEncoder(int encoder) {
		this.encoder = encoder;
	}
	public int getBitRate() {
		return bitRate;
	}
	public int getSamplingRate() {
		return samplingRate;
	}

	public int getAudioChannels() {
		return audioChannels;
	}

	public int getMaxDuration() {
		return maxDuration;
	}


	/**
	 * Any channel count other than 1 maps to stereo, so a value such as 3 is still tested as two
	 * channels.
	 */
	public int getChannelConfig() {
		return (audioChannels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO);
	}

	public static AudioProfile fromQuality(int q) {
		return fromQuality(q, MediaRecorder.AudioEncoder.AAC);
	}
	
	@Override
	public String toString() {
		return "["+ encoderString(encoder) +", bitrate="+ bitRate +", samplingRate="+ samplingRate +", audioChannels="+ audioChannels +", maxDuration="+ maxDuration +"]";
	}
	
	/**
	 * The case values follow the numbering of MediaRecorder.AudioEncoder; any other value is
	 * printed with its number.
	 */
	public static String encoderString(int encoder) {
		String encoderString;
		switch (encoder) {
			case 0: encoderString = "DEFAULT"; break;
			case 1: encoderString = "AMR_NB"; break;
			case 2: encoderString = "AMR_WB"; break;
			case 3: encoderString = "AAC"; break;
			case 4: encoderString = "HE_AAC"; break;
			case 5: encoderString = "AAC_ELD"; break;
			default: encoderString = "UNKNOWN_ENCODER: " + encoder; break;
		}
		return encoderString;
	}

	public static AudioProfile fromQuality(int q, int encoder) {
		AudioProfile profile = new AudioProfile();

        //Codec
        profile.encoder = encoder;
		
		//Quality
		if(q == 2) {
			profile.bitRate = 16000;
			profile.samplingRate = 44100;
			profile.audioChannels = 2;
			profile.maxDuration = 240000;
		}
		else if(q == 1) {
			profile.bitRate = 16000;
			profile.samplingRate = 16000;
			profile.audioChannels = 2;
			profile.maxDuration = 960000;
		}
		else { //Low quality, also in case of error
			profile.bitRate = 16000;
			profile.samplingRate = 8000;
			profile.audioChannels = 1;
			profile.maxDuration = 1800000;
		}
		
		return profile;
	}
	
}
