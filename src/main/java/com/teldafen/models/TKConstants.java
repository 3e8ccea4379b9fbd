/*
 * Holds the shared integer codes, string keys and limits used across the app. These cover blog
 * entry type codes and file extensions, upload state codes, message, unit and annotation codes,
 * channel names and indexes, recording and size limits, and tab identifiers. All fields are static
 * final. The folder paths are built once, when the class is initialized, from the external storage
 * directory. Several channel name strings are the names UserManager looks up on the server and
 * creates when missing.
 */
package com.teldafen.models;

import android.os.Environment;

/**
 * This utility class contains constants used throughout the application.
 */
public final class TKConstants {

    /****************************************/
    /* Value configuration values			*/

    public static final int UNDIFINED = -1;
    /**
     * These sentinels are -1, 0 and -2, so each can be told apart from the others by a plain int
     * comparison.
     */
    public static final int NOT_REALLY_USED = 0;

    /**
     * Kept distinct from UNDIFINED (-1), so code can tell the two cases apart.
     */
    public static final int UNKNOWN = -2;

    /****************************************/
    /* Blog viewer types 			*/

    public static final int BLOGTYPEUNKNOWN = -1;
    /**
     * Type codes run from 0 to 4, with -1 for an unknown type. They are plain ints, so any switch
     * over them needs its own default for other values.
     */
    public static final int BLOGTYPETEXT = 0;
    public static final int BLOGTYPEVOICE = 1;
    public static final int BLOGTYPEPICTURE = 2;
    public static final int BLOGTYPEVIDEO = 3;
    public static final int BLOGTYPEMULTI = 4;

    /**
     * Suffixes for the picture, video and voice types. The picture suffix has two dots, so
     * matching must use the full string rather than the last dot segment.
     */
    public static final String kBLOGTYPEPICTUREEXTENSION = ".jpg.data";
    public static final String kBLOGTYPEVIDEOEXTENSION = ".mp4";
    public static final String kBLOGTYPEVOICEEXTENSION = ".caf";

    /****************************************/
    /* Blog upload state		 			*/
    public static final int BLOGOBJECTUNKNOWNSTATE = -1;
    /**
     * Upload state codes run from 0 to 4, with -1 for an unknown state.
     */
    public static final int BLOGOBJECTNOGPSSTATE = 0;
    public static final int BLOGOBJECTWAITINGSTATE = 1;
    public static final int BLOGOBJECTSENDINGSTATE = 2;
    public static final int BLOGOBJECTSENTSTATE = 3;
    public static final int BLOGOBJECTFAILEDSTATE = 4;

    /****************************************/
    /* General values */

    public static final String APPLICATION_NAME = "TeldaFen";

    /**
     * Evaluated once, at class initialization; these strings are not recomputed if the storage
     * directory changes later.
     */
    public static final String DOCS_FOLDER =  Environment.getExternalStorageDirectory() + "/Documents";
    public static final String TMP_FOLDER =  Environment.getExternalStorageDirectory() + "/tmp";

    /* <Application constants> */
    public static final String TREKLIVE_APPNAME = "Air";

    public static final int MAP_TOOLBAR_VIEW_TAG = 0;
    public static final int MAP_VIEW_TAG = 1;
    public static final int MAP_DEMO_BUTTON_TAG = 2;

    /**
     * MIME types matching the video, picture and audio file suffixes above.
     */
    public static final String VIDEO_MIME = "video/mp4";
    public static final String PITCURE_MIME = "image/jpeg";
    public static final String AUDIO_MIME = "audio/x-caf";

    public static final int KSTARTPIN = 0;
    public static final int KENDPIN = 1;

    /**
     * Starts with a separator, so it can be appended directly to a folder path such as
     * DOCS_FOLDER.
     */
    public static final String kAUDIORECORDINGFILENAMEWITHSEP = "/Recording.caf";
    public static final String kCOMPANY_ERROR_DOMAIN =  "trekea";
    public static final int kMAXCHARBLOGENTRY = 2000;
    /**
     * The default language code equals kENGLISHLANGUAGE (1); the French code is 0.
     */
    public static final int kDEFAULTLANGUAGE = 1;
    public static final int kENGLISHLANGUAGE = 1;
    public static final int kFRENCHLANGUAGE = 0;
    public static final int kURLREQUESTTIMEOUT = 60; //seconds

    /**
     * UserManager passes META_BLOG, COMMENTS, PICTURES, VIDEOS, AUDIOS, TH_PICTURES, TH_VIDEOS and
     * HEADINGS to ChannelManager and to the server channel lookup. Changing one of these strings
     * changes which server channel is checked and created.
     */
    public static final String TRIPS = "Trips";
    public static final String COMMENTS = "Comment";
    public static final String META_BLOG = "MetaBlog";
    public static final String PICTURES = "Picture";
    public static final String VIDEOS = "Video";
    public static final String AUDIOS = "Audio";
    public static final String EMAIL_METADATA = "Email";
    public static final String TH_PICTURES = "ThPicture";
    public static final String TH_VIDEOS = "ThVideo";
    public static final String HEADINGS = "Headings";
    public static final String GPS = "GPS";

    /**
     * Message type codes run from 0 to 5, with 0 for an unknown type.
     */
    public static final int kMESSAGEUNKNOWN = 0;
    public static final int kMESSAGEINFORMATION = 1;
    public static final int kMESSAGEWARNING = 2;
    public static final int kMESSAGEERROR = 3;
    public static final int kMESSAGESUCCESS = 4;
    public static final int kMESSAGERECOVERY = 5;

    /* Map rotate button values */
    public static final int kMAPROTATENONE = 0;
    /**
     * The rotate modes are 0 for none, 1 for heading and 2 for course.
     */
    public static final int kMAPROTATEWITHHEADING = 1;
    public static final int kMAPROTATEWITHCOURSE = 2;

    public static final int LOGGEDIN_WITH_DATA = 1;

    /**
     * Unit choice codes run from 0 to 2, with 0 for the automatic choice.
     */
    public static final int kUNITS_AUTO = 0;
    public static final int kUNITS_METRIC = 1;
    public static final int kUNITS_US = 2;

    public static final double kMSGAUTOCLOSE_MIN = 3.0; //SEC
    public static final double kMSGAUTOCLOSE_30CHARS = 2.0; //SEC

    /**
     * For audio, the HIGH variant has the shortest limit: 1800, 960 and 240 seconds for LOW,
     * MEDIUM and HIGH.
     */
    public static final int kMAXRECORDINGTIMEINSECLOW = 1800;
    public static final int kMAXRECORDINGTIMEINSECMEDIUM = 960;
    public static final int kMAXRECORDINGTIMEINSECHIGH = 240;

    /**
     * Video follows the same pattern but is declared in a different order: HIGH is 10, MEDIUM 300
     * and LOW 900 seconds.
     */
    public static final int kMAXVIDEORECORDINGINSECHIGH = 10;
    public static final int kMAXVIDEORECORDINGINSECLOW = 900;
    public static final int kMAXVIDEORECORDINGINSECMEDIUM = 300;

    public static final int kINFORMATION_HEIGHT = 20;

    public static final int kMAXBLOGHISTORYROWS = 20; // Maximum number of rows to display in the entry history

    public static final int kINVALID_CREDENTIALS_CODE = 101;

    public static final int kMAXTWEETCHARACTERS = 140;

    /* Free plan */
    public static final String FREE_PLAN = "Sub1";

    public static final int kTRIP_MAX_LENGHT_HOURS = 48;

    public static final String kUNKNOWN_REGION = "unknown";

    /* Web usage levels */
    public static final String WEB_USAGE_LEVEL = "WebUseLvl";

    /* <Constants for special channels> */
    public static final int  kBLOGANNOTATION = 1;
    /**
     * Map annotations use 0 and blog annotations use 1.
     */
    public static final int kMAPANNOTATION = 0;

    /* <Constants for map view> */
    public static final int INVALID_HEIGHT = -1000000;

	/* Channel indexes */
    public static final int LONGITUDE = 1;
    /**
     * Channel indexes start at 1 with LONGITUDE; index 0 is not assigned here.
     */
    public static final int LATITUDE = 2;
    public static final int ALTITUDE = 3;
    public static final int SPEED = 4;

    /* User help */
    public static final String SUPPORT_EMAIL = "support@mail.example";

    /* Video constraints */
    public static final double kMAX_VIDEO_SIZE_MB = 35.0; // Maximum video size in MB

    /* Disk space warning */
    public static final int DISK_SPACE_WARNING_MB = 50; // Less than 50 MB left, display warning

    /* Used for latest data API */
    public static final String API_LATEST = "latest";

    /* Main app tabs */
    public static final String KTAB_MAP = "MAP";
    /**
     * Tab identifiers are upper-case strings, and a comparison with String.equals must match that
     * case exactly.
     */
    public static final String KTAB_TRACE = "TRACE";
    public static final String KTAB_BLOG = "BLOG";
    public static final String KTAB_TRIP = "TRIP";
    public static final String KTAB_SETUP = "SETUP";


}
