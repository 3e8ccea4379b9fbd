/*
 * Decides per feature whether it is enabled: AnonymousUsage is always on, PauseAcquisition always
 * off, and every other listed feature is on only in debug mode.
 */
package com.teldafen.utils;

public class FeaturesHelper {
	/**
	 * A constant added here without a matching case in isSupported falls through to the debug-mode
	 * default.
	 */
	public enum FEATURE {
		AutoZoom, ShowHeading, MapRotation, PictureAutoSave, PictureCropping, GPSAcqInterval,
		CloudTransmissionInterval, RunInBackground, AnonymousUsage, Consumption, PauseAcquisition, CustomVideoRecorder
	};

	public static boolean isSupported(FEATURE feature) {
		switch (feature) {
		case AutoZoom:
			return ApplicationHelper.isDebugMode();
		case ShowHeading:
			return ApplicationHelper.isDebugMode();
		case MapRotation:
			return ApplicationHelper.isDebugMode();
		case PictureAutoSave:
			return ApplicationHelper.isDebugMode();
		case PictureCropping:
			return ApplicationHelper.isDebugMode();
		case GPSAcqInterval:
			return ApplicationHelper.isDebugMode();
		case CloudTransmissionInterval:
			return ApplicationHelper.isDebugMode();
		case CustomVideoRecorder:
			return ApplicationHelper.isDebugMode();
		case RunInBackground:
			return ApplicationHelper.isDebugMode();
		case AnonymousUsage:
			return true;
		case Consumption:
			return ApplicationHelper.isDebugMode();
		case PauseAcquisition:
			return false;
		}
		// Default for a constant that has no case above.
		return ApplicationHelper.isDebugMode();
	}
}
