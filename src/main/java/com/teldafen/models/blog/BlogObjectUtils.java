/*
 * Returns true only when the acquisition manager has a current blog that holds data.
 */
package com.teldafen.models.blog;

public class BlogObjectUtils {
    public static boolean isBlogWairingToBeSaved() {
        return BlogObjectAcqManager.getCurrentBlog() != null
                && BlogObjectAcqManager.getCurrentBlog().hasData();
    }
}
