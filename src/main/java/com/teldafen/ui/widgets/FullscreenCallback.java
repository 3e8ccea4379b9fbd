/*
 * Declares a two-method callback: one method for entering fullscreen and one for leaving it.
 */
package com.teldafen.ui.widgets;

public interface FullscreenCallback {
    void onFullscreen();
    void onQuitFullscreen();
}
