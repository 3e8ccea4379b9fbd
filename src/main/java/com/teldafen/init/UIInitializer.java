/*
 * Sends the launching activity on to its first screen and caches device metrics. initUI records
 * that activity, then showNextActivity opens either the agreement web view or the main screen
 * followed by version checks. Screen size is read lazily from display metrics, and the largest
 * OpenGL texture size is read once a renderer installed by setGLSurfaceView gets a surface, with a
 * fixed fallback until then.
 */
package com.teldafen.init;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.util.Log;

import com.teldafen.TKApp;
import com.teldafen.activities.MainActivity;
import com.teldafen.activities.UIHelper;
import com.teldafen.activities.WebviewHandlerActivity;
import com.teldafen.models.SettingsUtils;
import com.teldafen.ui.activities.TKMainActivity;
import com.teldafen.ui.activities.setupwizard.SetupWizardActivity;
import com.teldafen.ui.activities.tutorial.TutorialActivity;
import com.trekea.androidapp.R;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class UIInitializer {

    private static boolean initialized = false;
    /**
     * Set by initUI or setMainActivity; showNextActivity and checkNewVersion use it, so it must be
     * set before they run.
     */
    private static Activity activity = null;

    /**
     * -1 marks a size not yet read; the getters and initScreenSize test for a negative value to
     * trigger the lookup.
     */
    private static int screenWidth = -1;
    private static int screenHeight = -1;

    /**
     * Written on the GL thread by onSurfaceCreated; while it is -1, getMaxTextureSize answers
     * 2048.
     */
    private static int maxTextureSize = -1;
    private static final int MAX_TEXTURE_SIZE_DEFAULT = 2048;

    public static Activity getMainActivity() {
        return activity;
    }

    public static void setMainActivity(Activity mainActivity) {
        activity = mainActivity;
    }

    /**
     * initialized becomes true only after the next screen has been started and is never reset
     * here.
     */
    public static void initUI(MainActivity mainActivity){
        setMainActivity(mainActivity);
        showNextActivity();
        initialized = true;
    }

    public static void finish(){
        if (activity != null){
            activity.finish();
        }
    }

    public static boolean isInitialized(){
        return initialized;
    }

    /**
     * Uses the application context when initMetrics has not run yet; both sizes are read together,
     * so either getter fills both.
     */
    public static int getScreenWidth() {
        if (screenWidth < 0){
            initScreenSize(TKApp.getCtx());
        }
        return screenWidth;
    }

    public static int getScreenHeight() {
        if (screenHeight < 0){
            initScreenSize(TKApp.getCtx());
        }
        return screenHeight;
    }

    public static void initMetrics(Activity activity){
        initScreenSize(activity.getBaseContext());
    }

    public static void initScreenSize(Context ctx){
        // Reads once: after both values are set, later calls keep the first reading even with
        // another context.
        if (screenHeight < 0 || screenWidth < 0){
            DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;

            Log.i("METRICS", "Screen size is "+screenWidth+"x"+screenHeight);
        }
    }

    public static void setGLSurfaceView(GLSurfaceView sView){
        // Set the Renderer for drawing on the GLSurfaceView
        sView.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                // Queried only for the first surface created; later surfaces reuse the stored
                // value.
                if (maxTextureSize < 0){
                    int[] arGlMaxTextureSize = new int[1];
                    gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE,  arGlMaxTextureSize, 0);
                    maxTextureSize = arGlMaxTextureSize[0];

                    Log.i("METRICS", "Max OpenGL texture size is "+maxTextureSize);
                }
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                gl.glViewport(0, 0, width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                // Only clear the buffers
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
            }
        });
    }

    public static int getMaxTextureSize(){
        return (maxTextureSize < 0) ? MAX_TEXTURE_SIZE_DEFAULT : maxTextureSize;
    }

    /**
     * Example: agreement accepted and not showing opens the main screen, compares versions and
     * starts the update check with a 3000 ms argument; accepted but still showing, or not
     * accepted, opens the agreement instead.
     */
    public static void showNextActivity() {
        if (!SettingsUtils.isEulaShowing() && SettingsUtils.isEulaAccepted()) {
            //If Eula has been accepted, open the main activity
            buildMainView(activity);

            checkNewVersion(activity);
            checkForNewVersion(activity);
        } else {
            //Else show Eula
            buildEulaView(activity);
        }
    }

    private static void checkForNewVersion(final Activity act) {
        TKApp.checkForNewVersion(act, 3000);
    }

    private static void checkNewVersion(final Activity mainActivity) {
        try {
            int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(),0).versionCode;
            int storedVersionCode = SettingsUtils.getAppVersionCode();
            Log.d("UIInitializer","The version code is " + versionCode + ", and the stored version code is " + storedVersionCode);

            // Example: stored 41 and installed 42 is an upgrade, turning off the native video
            // recorder and announcing it; a stored -1 skips this branch.
            if (storedVersionCode != -1 && versionCode > storedVersionCode) {
                if (SettingsUtils.useNativeVideoRecorder()) {
                    SettingsUtils.setUseNativeVideoRecorder(false);

                    final String msg = mainActivity.getString(R.string.new_version_message)
                            + "\n\n" + mainActivity.getString(R.string.new_version_camera_switch)
                            + "\n\n" + mainActivity.getString(R.string.new_version_signature);

                    // The alert appears 3 seconds later from the timer thread; run cancels the
                    // timer so its thread ends after this one task.
                    final Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        public void run() {
                            t.cancel();
                            UIHelper.showAlert(mainActivity.getString(R.string.new_version_title), msg);
                        }
                    }, 3000);
                }
            }
            // Any difference overwrites the stored code, so the same upgrade is not announced on
            // the next launch.
            if (versionCode != storedVersionCode) {
                SettingsUtils.setAppVersionCode(versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("UIInitializer","could not get the application version code",e);
        }
    }

    public static void buildMainView(final Activity mainActivity) {
        Intent myIntent = new Intent( mainActivity, TKMainActivity.class);
        mainActivity.startActivity(myIntent);
    }

    public static void buildAccountCreationWizard(final Activity mainActivity) {
        Intent myIntent = new Intent( mainActivity, SetupWizardActivity.class);
        myIntent.putExtra("skip",true);
        mainActivity.startActivity(myIntent);
    }

    public static void buildEulaView(Activity mainActivity) {
        Intent myIntent = new Intent( mainActivity, WebviewHandlerActivity.class);
        myIntent.putExtra("ressource","agreement");
        mainActivity.startActivity(myIntent);
    }

    public static void buildTutorial(Activity mainActivity) {
        Intent myIntent = new Intent( mainActivity, TutorialActivity.class);
        myIntent.putExtra("page",0);
        mainActivity.startActivity(myIntent);
    }
}
