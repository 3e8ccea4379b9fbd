/*
 * Turns the stored video quality level into recording settings: time and size limits, frame size
 * and rate, audio and video bit rates, channel count, and a ready-to-use CamcorderProfile. It also
 * turns MediaRecorder and MediaPlayer codes into readable text. Most settings come in pairs: a
 * no-argument method that reads SettingsUtils.getVideoQuality() on every call, and a ForQuality
 * method for any level passed in. Profiles go getVideoProfile, then getVideoProfileForQuality,
 * then _getVideoProfileForQuality, which picks a base profile by SDK level; the public step then
 * adjusts it. No state is kept between calls.
 */
package com.teldafen.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.teldafen.models.SettingsUtils;

public class VideoHelper {
	public static final int DEFAULT_VIDEO_FRAME_HEIGHT = 480;
	public static final int DEFAULT_VIDEO_FRAME_WIDTH = 640;
	public static final int DEFAULT_VIDEO_BIT_RATE = 500000;
	
    /**
     * Size limit in bytes: 30 * 1024 * 1024 = 31,457,280, which fits in an int.
     */
    public static int getMaximumSize () {
    	return 30 * 1024 * 1024; // 30M
    }

    public static int getMaxRecordingTime () {
        return getMaxRecordingTimeForQuality(SettingsUtils.getVideoQuality());
    }

    /**
     * Level 0 gets 900 s and level 2 gets 10 s; every other value, including 1, gets 300 s.
     */
    public static int getMaxRecordingTimeForQuality (int quality) {
    	int res;
    	switch (quality) {
    	case 0:
    		res = 60 * 15; // 15 minutes in seconds
    		break;
    	case 2:
    		res = 10; // 10 seconds
    		break;
    	default:
    		res = 60 * 5; // 5 minutes in seconds
    		break;
    	}
    	return res;
    }

	public static int getVideoIntegerQuality () {
	    return getVideoIntegerQualityForQuality(SettingsUtils.getVideoQuality());
	}

	/**
	 * Only level 0 maps to QUALITY_LOW; levels 1 and 2 and any other value map to QUALITY_HIGH.
	 */
	public static int getVideoIntegerQualityForQuality(int quality) {
	    int res;
	    switch (quality) {
	    case 0:
	        res = CamcorderProfile.QUALITY_LOW;
	        break;
	    default:
	        res = CamcorderProfile.QUALITY_HIGH;
	        break;
	    }
	    return res;
	}

    public static Rect getVideoQuality () {
        return getVideoQualityForQuality(SettingsUtils.getVideoQuality());
    }

	/**
	 * Each Rect starts at the origin, so width() and height() are the frame size; for example
	 * level 2 gives 1280x720 and any other non-zero level gives 480x360.
	 */
	public static Rect getVideoQualityForQuality(int quality) {
		Rect bounds;
		switch (quality) {
		case 0:
			bounds = new Rect(0, 0, 320, 240);
			break;
		case 2:
			bounds = new Rect(0, 0, 1280, 720);
			break;
		default:
			bounds = new Rect(0, 0, 480, 360);
			break;
		}
		return bounds;
	}

	public static int getFrameRate () {
	    return getFrameRateForQuality(SettingsUtils.getVideoQuality());
	}

	/**
	 * Only level 0 drops to 12 frames per second; all other levels use 30.
	 */
	public static int getFrameRateForQuality(int quality) {
		int res;
		switch (quality) {
		case 0:
			res = 12;
			break;
		default:
			res = 30;
			break;
		}
		return res;
	}

	public static int getVideoBitRate () {
	    return getVideoBitRateeForQuality(SettingsUtils.getVideoQuality());
	}

	public static int getVideoBitRateeForQuality(int quality) {
		int res;
		switch (quality) {
		case 0:
			res = 56000; // 56 kbps
			break;
		case 2:
			// Shifting left by 2 multiplies by 4, so 500000 becomes 2,000,000 bits per second.
			res = DEFAULT_VIDEO_BIT_RATE << 2; // 2 mbps
			break;
		default:
			res = DEFAULT_VIDEO_BIT_RATE;
			break;
		}
		return res;
	}

	public static int getAudioChannels() {
	    return getAudioChannelsForQuality(SettingsUtils.getVideoQuality());
	}

	/**
	 * Mono for level 0, stereo for every other level.
	 */
	public static int getAudioChannelsForQuality(int quality) {
	    int res;
	    switch (quality) {
	    case 0:
	        res = 1;
	        break;
	    default:
	        res = 2;
	        break;
	    }
	    return res;
	}

	public static int getAudioBitRate () {
	    return getAudioBitRateForQuality(SettingsUtils.getVideoQuality());
	}

	/**
	 * Values are in bits per second: 24000 for level 0, 192000 for level 2, 128000 otherwise.
	 */
	public static int getAudioBitRateForQuality(int quality) {
		int res;
		switch (quality) {
		case 0:
			res = 24000;
			break;
		case 2:
			res = 192000;
			break;
		default:
			res = 128000;
			break;
		}
		return res;
	}

	public static int getAudioSamplingRate () {
	    return getAudioSamplingRateForQuality(SettingsUtils.getVideoQuality());
	}

	public static int getAudioSamplingRateForQuality(int quality) {
		int res;
		switch (quality) {
		// With only a default branch, every level returns 44100 Hz.
		default:
			res = 44100; // should be the same in low or high quality but just in case
			break;
		}
		return res;
	}

	/**
	 * The camera id is passed on unchanged and is only used on SDK levels above 8.
	 */
	public static CamcorderProfile getVideoProfile(int cameraId) {
	    return getVideoProfileForQuality(SettingsUtils.getVideoQuality(), cameraId);
	}

	/**
	 * CamcorderProfile.get(int) takes no camera id, so this path cannot pick a camera; only the
	 * default branch overrides frame size and bit rate to the class defaults.
	 */
	private static CamcorderProfile getVideoProfileForQualityApi8(int quality) {
        CamcorderProfile res;
        switch (quality) {
        case 0:
            res = CamcorderProfile.get(0);
            break;
        case 2:
            res = CamcorderProfile.get(1);
            break;
        default:
            res = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            // Strange that we have to change frame size / bit rate manually on api 8...
            res.videoFrameWidth = DEFAULT_VIDEO_FRAME_WIDTH;
            res.videoFrameHeight = DEFAULT_VIDEO_FRAME_HEIGHT;
            res.videoBitRate = DEFAULT_VIDEO_BIT_RATE;
            break;
        }
        return res;
	}
	/**
	 * The profile comes back already chosen for SDK level and camera; its fields are then
	 * overwritten on that same object before it is returned.
	 */
	public static CamcorderProfile getVideoProfileForQuality(int quality, int cameraId) {
	    CamcorderProfile res = _getVideoProfileForQuality(quality, cameraId);
	    // Only the exact value 1 is resized here; another value that fell into the default branch
	    // below, such as 3, keeps the size that branch chose.
	    if (quality == 1) {
    	    // Strange that we have to change frame size / bit rate manually
    	    res.videoFrameHeight = DEFAULT_VIDEO_FRAME_HEIGHT;
            res.videoFrameWidth = DEFAULT_VIDEO_FRAME_WIDTH;
    	    res.videoBitRate = DEFAULT_VIDEO_BIT_RATE;
	    }
	    // Select best format (mp4)
	    res.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
	    // Select better audio encoder (aac)
	    res.audioCodec = MediaRecorder.AudioEncoder.AAC;
	    // Select better video model (h264)
	    res.videoCodec = MediaRecorder.VideoEncoder.H264;
	    // The format, audio codec and video codec set above apply to every level, so callers
	    // always get MPEG-4 with AAC and H.264 whatever the platform profile held.
	    return res;
	}

    @SuppressLint("NewApi")
    private static CamcorderProfile _getVideoProfileForQuality(int quality, int cameraId) {
        CamcorderProfile res;
		// API 8 workaround
		if (ApplicationHelper.getSDKVersion() == 8) {
			res = getVideoProfileForQualityApi8(quality);
		} else {
			// API 9+
			switch (quality) {
		    case 0:
		        res = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW);
		        break;
		    case 2:
		        res = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
		        break;
		    default:
		        // On SDK 11 and later the first profile the camera supports wins; for example, a
		        // camera with no 480P profile but a CIF one gets CIF. For level 1 that size is
		        // then replaced with 640x480 at 500000 bps by getVideoProfileForQuality.
		        if (ApplicationHelper.getSDKVersion() >= 11) { // Android 3.0
    		        // Try 480P first, then CIF, then QVGA, falling back to the lowest quality
    		        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)) {
    		            res = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P);
    		        } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_CIF)) {
    		            res = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_CIF);
    		        } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QVGA)) {
    		            res = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_QVGA);
    		        } else {
    		            res = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW);
    		        }
		        } else {
		            // Below SDK 11 the hasProfile checks are not used; the high profile is taken
		            // and reduced to the class's default size and bit rate.
		            res = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
		            // Strange that we have to change frame size / bit rate manually
		            res.videoFrameWidth = DEFAULT_VIDEO_FRAME_WIDTH;
		            res.videoFrameHeight = DEFAULT_VIDEO_FRAME_HEIGHT;
		            res.videoBitRate = DEFAULT_VIDEO_BIT_RATE;
		        }
		        break;
		    }
		}
		
		return res;
	}

	/**
	 * Only four MediaRecorder.VideoEncoder constants are named; any other id, including later
	 * encoders, returns "unknown".
	 */
	public static String getEncoderName(int encoderId) {
	    String name;
	    switch (encoderId) {
	    case MediaRecorder.VideoEncoder.DEFAULT:
	        name = "default";
	        break;
	    case MediaRecorder.VideoEncoder.H263:
	        name = "H263";
	        break;
	    case MediaRecorder.VideoEncoder.H264:
	        name = "H264";
	        break;
	    case MediaRecorder.VideoEncoder.MPEG_4_SP:
	        name = "MPEG_4_SP";
	        break;
	    default:
	        name = "unknown";
	        break;
	    }
	    return name;
	}

	/**
	 * The result is always one of the String labels below, returned as Object; RAW_AMR is reported
	 * under the label AMR_NB.
	 */
	public static Object getFileFormat(int fileFormatId) {
	    String name;
	    switch (fileFormatId) {
	      case MediaRecorder.OutputFormat.DEFAULT:
	        name = "DEFAULT";
	        break;
	      case MediaRecorder.OutputFormat.THREE_GPP:
	        name = "THREE_GPP";
	        break;
	      case MediaRecorder.OutputFormat.MPEG_4:
	        name = "MPEG_4";
	        break;
	      case MediaRecorder.OutputFormat.RAW_AMR:
	        name = "AMR_NB";
	        break;
            case MediaRecorder.OutputFormat.AMR_WB:
                name = "AMR_WB";
                break;
            case MediaRecorder.OutputFormat.AAC_ADTS:
                name = "AAC_ADTS";
                break;
	        default:
	        name = "unknown";
	        break;
	    }
	    return name;
	}

	/**
	 * The text is the prefix, then a part for what ending in " - ", then a part for extra. For
	 * example, MEDIA_ERROR_SERVER_DIED with MEDIA_ERROR_IO gives "MediaPlayer error message:
	 * [MEDIA_ERROR_SERVER_DIED] Media server died - [MEDIA_ERROR_IO] File or network related
	 * operation errors."
	 */
	public static String getReadablePlayerErrorMessage(int what, int extra) {
		String error = "MediaPlayer error message: ";

		switch ( what ) {
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			error += "[MEDIA_ERROR_SERVER_DIED] Media server died - ";
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			error += "[MEDIA_ERROR_UNKNOWN] Unspecified media player error - ";
			break;
		default:
			error += "UNKNOWN TYPE: " + what + " - ";
			break;
		}

		// extra is checked against the detail codes; any other value is added as its raw number.
		switch ( extra ) {
		case MediaPlayer.MEDIA_ERROR_IO:
			error += "[MEDIA_ERROR_IO] File or network related operation errors.";
			break;
		case MediaPlayer.MEDIA_ERROR_MALFORMED:
			error += "[MEDIA_ERROR_MALFORMED] Bitstream is not conforming to the related coding standard or file spec.";
			break;
		case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
			error += "[MEDIA_ERROR_TIMED_OUT] Timed out.";
			break;
		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			error += "[MEDIA_ERROR_UNSUPPORTED] Bitstream is conforming to the related coding standard or file spec, but the media framework does not support the feature.";
			break;
		default:
			error += "UNKNOWN CAUSE: " + extra;
			break;
		}
		return error;
	}

	/**
	 * Only what is decoded here; extra is never looked up.
	 */
	public static String getReadablePlayerInfoMessage(int what, int extra) {
		String info = "MediaPlayer info message: ";
		switch ( what ) {
		case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
			// 801
			info += "[MEDIA_INFO_NOT_SEEKABLE] The media cannot be seeked - ";
			break;
		case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
			// 800
			info += "[MEDIA_INFO_BAD_INTERLEAVING] Video is playing but a lot of disk seeks may be happening - ";
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			// 701
			info += "[MEDIA_INFO_BUFFERING_START] MediaPlayer is temporarily pausing playback internally in order to buffer more data - ";
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			// 702
			info += "[MEDIA_INFO_BUFFERING_END] MediaPlayer is resuming playback after filling buffers - ";
			break;
		case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
			// 3
			info += "[MEDIA_INFO_VIDEO_RENDERING_START] The player just pushed the very first video frame for rendering - ";
			break;
		case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
			// 700
			info += "[MEDIA_INFO_VIDEO_TRACK_LAGGING] The video is too complex for the decoder: it can't decode frames fast enough - ";
			break;
		case MediaPlayer.MEDIA_INFO_UNKNOWN:
			info += "[MEDIA_INFO_UNKNOWN] Unspecified media player info - ";
			break;
		// This code is matched as a literal rather than a MediaPlayer constant.
		case 802:
			info += "[MEDIA_INFO_METADATA_UPDATE] A new set of metadata is available - ";
			break;
		default:
			info += "UNKNOWN TYPE: " + what + " - ";
			break;
		}
		// extra is always added as its raw value with the same UNKNOWN CAUSE label, even when what
		// was recognised.
		info += "UNKNOWN CAUSE: " + extra;
		return info;
	}
}
