/*
 * Turns a trip category into a display label through a lazily created singleton that caches labels
 * by lower-cased code. It looks for a string resource named "category_" plus the code and falls
 * back to the category's own label.
 */
package com.teldafen.utils;

import com.teldafen.TKApp;
import com.zaldedor.library.data.roulette.LTTripCategory;

import java.util.HashMap;
import java.util.Map;

public class CategoryHelper {

    private static CategoryHelper instance;
    private static CategoryHelper get() {
        if(instance == null) {
            instance = new CategoryHelper();
        }
        return instance;
    }

    /**
     * Computes, with caching, the translation of some category
     */
    public static String getCategoryName(LTTripCategory category) {
        return get()._getCategoryName(category);
    }

    //Dictionary category code <--> label
    private Map<String,String> categoriesCache = new HashMap<String,String>();

    private String _getCategoryName(LTTripCategory category) {
        if(category == null) {
            return null;
        }
        // Lower-casing makes codes that differ only in case, such as "HIKING" and "hiking", share
        // one cache entry and the resource name "category_hiking".
        String catCode = category.getCode().toLowerCase();
        String label = categoriesCache.get(catCode);
        if(label == null) {
            int catNameRes = TKApp.getCtx().getResources().getIdentifier("category_"+catCode, "string", TKApp.getCtx().getPackageName());
            // getIdentifier returns 0 when no such resource exists, which leaves label null here.
            if(catNameRes > 0) {
                label = TKApp.getStr(catNameRes);
            }
            if(label == null) {
                label = category.getLabel();
            }
            // The fallback label is cached too; a null one is stored as null, so the lookup runs
            // again on the next call.
            categoriesCache.put(catCode, label);
        }
        return label;
    }

    private CategoryHelper() {

    }
}
