/*
 * Keeps one process-wide cache of blog objects, sorted by abscissa and covering the interval from
 * startLoaded to endLoaded, filled from BlogObjectHelper and widened on demand. Each static entry
 * point goes through get(), which creates the single instance on first use, and hands off to an
 * underscored instance method that guards the list and bounds with the instance lock. Loading,
 * adding, deleting and pruning call fireEvent(0) once their locked block ends, and marking for
 * delete also fires it. Deletes and single-object lookups also go to MetaDataBlogManager, so they
 * reach abscissas outside the cached range.
 */
package com.teldafen.models.blog;

import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.teldafen.models.DB.MetaDataBlogManager;
import com.teldafen.models.TKLogger;
import com.zaldedor.library.ZaldeDor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BlogObjectManager {
    /**
     * Created on first use by get().
     */
    private static BlogObjectManager instance;

    /**
     * Called on the thread that changed the cache, while the listener list is locked.
     */
    public static interface Listener {
        public void blogsModified();
    }

    // members
    private ArrayList<TKBlogObject> loadedBlogs = null;
    /**
     * Bounds of the abscissa interval already fetched. Both at 0 means nothing is loaded yet, and
     * _loadBlogsFromTo tests this to choose between fetching the whole range and fetching only the
     * missing edges.
     */
    private double startLoaded = 0;
    private double endLoaded = 0;

    /**
     * Guarded by its own monitor, separate from the instance lock, so registering a listener does
     * not wait for a load to finish.
     */
    private ArrayList<Listener> listeners = new ArrayList<Listener>();

    /* * * * * * * * * * * * * * * * *
     * PUBLIC METHODS
     */

    public static void addListener(Listener l) {
        get()._addListener(l);
    }

    public static void removeListener(Listener l) {
        get()._removeListener(l);
    }

    public static void addNewBlogObject(TKBlogObject b, boolean deleteTemp) {
        get()._addNewBlog(b, deleteTemp);
    }

    public static void deleteBlogObject(double abs) {
        get()._deleteBlog(abs);
    }

    public static void markBlogObjectForDelete(TKBlogObject b) {
        get()._markForDelete(b);
    }

    /**
     * Empties the cache, then reloads the default recent interval so the bounds are set again
     * right after the reset.
     */
    public static void resetCache() {
        get()._resetCache();
        loadInitialInterval();
    }

    /**
     * Loads the last 5.0 abscissa units up to now; for example, with now = 100 the window is [95,
     * 100].
     */
    public static void loadInitialInterval() {
        double now = ZaldeDor.currentAbscissa();
        double diff = 5.0;
        if (diff <= 0) {
            diff = 1;
        }
        double oldest = now - diff;
        loadBlogObjectFromTo(oldest, now);
    }

    public static void loadBlogObjectFromTo(double start, double end) {
        get()._loadBlogsFromTo(start, end);
    }

    /**
     * The (0,0) point turns off the location test in the shared filter, and true keeps blogs that
     * are marked for delete.
     */
    public static ArrayList<TKBlogObject> getBlogObjectsFromTo(double start, double end) {
        return get()._getLoadedBlogsFromTo(start, end, new GeoPoint(0, 0), true);
    }

    /**
     * When onlyMarked is false, blogs marked for delete are left out of the result.
     */
    public static ArrayList<TKBlogObject> getBlogObjectsFromToLocatedIn(double start, double end, GeoPoint location, boolean onlyMarked) {
        return get()._getLoadedBlogsFromToLocatedIn(start, end, location, onlyMarked);
    }

    /**
     * A start and end of 0 turn off the time filter, so only the location test decides.
     */
    public static ArrayList<TKBlogObject> getBlogObjectsLocatedIn(GeoPoint mapRect) {
        return get()._getLoadedBlogsFromToLocatedIn(0, 0, mapRect, true);
    }

    public static ArrayList<TKBlogObject> getAllLoadedBlogObject() {
        return get()._getAllLoadedBlogs();
    }

    /**
     * Returns the cached object, or a new one filled from MetaDataBlogManager when nothing is
     * cached at that abscissa.
     */
    public static TKBlogObject getBlogObjectAt(double abs) {
        return get()._getBlogAt(abs);
    }

    public static double[] blogsToDelete() {
        return MetaDataBlogManager.blogsToDelete();
    }

    /**
     * Creation is synchronized on the class.
     */
    private static synchronized BlogObjectManager get() {
        // The synchronized modifier on get() keeps two threads from each building their own
        // instance.
        if (instance == null) {
            instance = new BlogObjectManager();
        }
        return instance;
    }

    public static void removeAllBlogsBefore(double abs) {
        get()._removeAllBlogsBefore(abs);
    }

    /**
     * Return the most recent blog loaded
     *
     * @return abscissa of the most recent blog currently loaded
     */
    public static double getMostRecentBlogLoadedAbscissa() {
        // This is the upper bound of the loaded interval, which after a range load is the
        // requested end rather than the abscissa of an actual blog.
        return get().endLoaded;
    }

    /**
     * Return the oldest blog loaded
     *
     * @return abscissa of the oldest blog currently loaded
     */
    public static double getOldesBlogLoadedAbscissa() {
        // Lower bound of the loaded interval, set from the requested start or from the first blog
        // added to an empty cache.
        return get().startLoaded;
    }

    /* * * * * * * * * * * * * * * * *
     * PRIVATE METHODS
     */

    private void _resetCache() {
        // Zero bounds and a null list put the cache back into the never-loaded state that
        // _loadBlogsFromTo checks for.
        synchronized (this) {
            startLoaded = 0;
            endLoaded = 0;
            loadedBlogs = null;
        }
    }

    private void _addListener(Listener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    private void _removeListener(Listener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    private void fireEvent(int what) {
        Log.i("BlogObjectManager", "Fire event : " + what);
        // Listeners are called while this lock is held, so add and remove calls from other threads
        // wait until dispatch ends.
        synchronized (listeners) {
            for (Listener l : listeners) {
                // Only code 0 reaches the listeners; any other code is logged and dropped.
                switch (what) {
                    case 0:
                        l.blogsModified();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private void _addNewBlog(TKBlogObject b, boolean deleteTemporary) {
        // If the new blog lies past the loaded end, the gap is fetched first so the cached
        // interval stays continuous. For example, with endLoaded 50 and a blog at 60, the range
        // [50.0001, 60] is loaded and endLoaded becomes 60.
        if (endLoaded > 0 && endLoaded < b.getAbscissa()) {
            _loadBlogsFromTo(endLoaded + 0.0001, b.getAbscissa());
        }
        synchronized (this) {
            if (loadedBlogs == null) {
                loadedBlogs = new ArrayList<TKBlogObject>();
            }
            loadedBlogs.add(b);
            // A failed write is only logged; the blog stays in the cache anyway.
            try {
                BlogObjectHelper.recordBlogObject(b, deleteTemporary);
            } catch (IOException e) {
                Log.e("BlogObjectManager", "Error recording the blog");
            }
            // The first blog added to an empty cache sets the lower bound; after that only the
            // upper bound can grow.
            if (startLoaded == 0) {
                startLoaded = b.getAbscissa();
            }
            endLoaded = Math.max(endLoaded, b.getAbscissa());

            // Appending breaks the abscissa order, so the list is sorted again.
            sortLoadedBlogs();
        }
        fireEvent(0);
    }

    private void _markForDelete(TKBlogObject b) {
        // Only flags the object; it stays in the list, and the getters skip it unless the caller
        // asks to keep marked blogs.
        b.doMarkForDelete();
        fireEvent(0);
    }

    private void _deleteBlog(double abs) {
        synchronized (this) {
            // The list is scanned only when abs lies inside the loaded range, and exact double
            // equality picks the first match.
            if (loadedBlogs != null && abs >= startLoaded && abs <= endLoaded) {
                TKBlogObject toRemove = null;
                for (TKBlogObject b : loadedBlogs) {
                    if (b.getAbscissa() == abs) {
                        toRemove = b;
                        break;
                    }
                }
                if (toRemove != null) {
                    loadedBlogs.remove(toRemove);
                }
            }
            // The metadata store is told to delete whether or not the blog was in the cache.
            MetaDataBlogManager.deleteObject(abs);
        }
        fireEvent(0);
    }

    private void _loadBlogsFromTo(double start, double end) {
        boolean newBlogsLoaded = false;
        synchronized (this) {
            TKLogger.logMsg("Load blogs from" + ZaldeDor.abscissaToDate(start) + " to "
                    + ZaldeDor.abscissaToDate(end) + " (already loaded from " + (startLoaded > 0 ? ZaldeDor.abscissaToDate(startLoaded) : "==")
                    + " to " + (endLoaded > 0 ? ZaldeDor.abscissaToDate(endLoaded) : "--"), TKLogger.kTRACEBLOGS);
            Log.e("BlogObjectManager", "Load blogs from "
                    + ZaldeDor.abscissaToDate(start) + " to "
                    + ZaldeDor.abscissaToDate(end) + " (already loaded from " + (startLoaded > 0 ? ZaldeDor.abscissaToDate(startLoaded) : "==")
                    + " to " + (endLoaded > 0 ? ZaldeDor.abscissaToDate(endLoaded) : "--"));

            if (loadedBlogs == null) {
                loadedBlogs = new ArrayList<TKBlogObject>();
            }

            // With an empty cache, the whole requested range is fetched and becomes the new
            // bounds.
            if (startLoaded == 0 && endLoaded == 0) {
                ArrayList<TKBlogObject> tmp = BlogObjectHelper.loadBlogObjectsFromTo(start, end);
                if (tmp != null && tmp.size() > 0) {
                    loadedBlogs.addAll(tmp);
                    newBlogsLoaded = true;
                }

                startLoaded = start;
                endLoaded = end;
            } else {
                boolean toSort = false;
                // Otherwise only the parts outside the loaded interval are fetched. For example,
                // with [10, 20] loaded, a request for [5, 25] fetches [5, 9.9999] and [20.0001,
                // 25] and sets the bounds to [5, 25], while a request inside [10, 20] fetches
                // nothing. The 0.0001 offsets keep blogs on a boundary from being loaded twice.
                if (start < startLoaded) {
                    ArrayList<TKBlogObject> tmp = BlogObjectHelper.loadBlogObjectsFromTo(start, startLoaded - 0.0001);
                    if (tmp != null && tmp.size() > 0) {
                        loadedBlogs.addAll(tmp);
                        newBlogsLoaded = true;
                        toSort = true;
                    }
                    // The bound moves even when nothing was found, so the same range is not
                    // queried again.
                    startLoaded = start;
                }
                if (end > endLoaded) {
                    ArrayList<TKBlogObject> tmp = BlogObjectHelper.loadBlogObjectsFromTo(endLoaded + 0.0001, end);
                    if (tmp != null && tmp.size() > 0) {
                        loadedBlogs.addAll(tmp);
                        newBlogsLoaded = true;
                        toSort = true;
                    }
                    endLoaded = end;
                }
                // Sorting is skipped when nothing was added, because the list was already in
                // order.
                if (toSort) {
                    sortLoadedBlogs();
                }
            }
        }

        // Listeners are told only when the fetch returned objects, and only once the lock has been
        // released.
        if (newBlogsLoaded) {
            fireEvent(0);
        }
    }

    /**
     * Sorts by ascending abscissa; every caller holds the instance lock.
     */
    private void sortLoadedBlogs() {
        Collections.sort(loadedBlogs, new Comparator<TKBlogObject>() {
            public int compare(TKBlogObject object1, TKBlogObject object2) {
                return Double.compare(object1.getAbscissa(), object2.getAbscissa());
            }
        });
    }

    /**
     * Filters cached blogs by marked state, by time when start > 0 and end >= start, and by
     * location when both coordinates of mapCorner are non-zero, in which case blogs without a
     * location are dropped.
     */
    private ArrayList<TKBlogObject> _getLoadedBlogsFromToLocatedIn(double start, double end, GeoPoint mapCorner,
                                                                   boolean onlyMarkedForDelete) {
        ArrayList<TKBlogObject> res = new ArrayList<TKBlogObject>();

        synchronized (this) {
            if (loadedBlogs == null) {
                return res;
            }
            for (TKBlogObject b : loadedBlogs) {
                boolean toAdd = true;
                if (!onlyMarkedForDelete && b.isMarkedForDelete()) {
                    toAdd = false;
                }

                // A start of 0 or a reversed range turns the time filter off, so every abscissa
                // passes.
                if (toAdd && start > 0 && end >= start) {
                    if (b.getAbscissa() < start || b.getAbscissa() > end) {
                        toAdd = false;
                    }
                }

                if (toAdd && mapCorner.getLatitudeE6() != 0 && mapCorner.getLongitudeE6() != 0) {
                    if (!b.hasLocation()) {
                        toAdd = false;
                    } else if (mapCorner.getLatitudeE6() == 0 && mapCorner.getLongitudeE6() == 0) {
                        toAdd = false;
                    }
                }

                if (toAdd) {
                    res.add(b);
                }
            }
        }

        return res;
    }

    /**
     * mapCorner is not read. A negative start or start > end gives an empty list, and both bounds
     * are inclusive, so [10, 20] keeps blogs at 10 and at 20.
     */
    private ArrayList<TKBlogObject> _getLoadedBlogsFromTo(double start, double end, Object mapCorner,
                                                          boolean onlyMarkedForDelete) {
        ArrayList<TKBlogObject> res = new ArrayList<TKBlogObject>();
        if (start < 0) {
            return res;
        }

        if (start > end) {
            return res;
        }
        synchronized (this) {
            if (loadedBlogs == null) {
                return res;
            }
            for (TKBlogObject b : loadedBlogs) {
                if (!onlyMarkedForDelete && b.isMarkedForDelete()) {
                    continue;
                }

                if (b.getAbscissa() >= start && b.getAbscissa() <= end) {
                    res.add(b);
                }
            }
        }

        return res;
    }

    private ArrayList<TKBlogObject> _getAllLoadedBlogs() {
        // Uses the loaded bounds and keeps marked blogs, so it returns the whole cache.
        return _getLoadedBlogsFromTo(startLoaded, endLoaded, null, true);
    }

    /**
     * A hit needs abs inside the loaded range and an exact double match. Otherwise a new object
     * with that abscissa is filled by MetaDataBlogManager and returned without being added to the
     * cache.
     */
    private TKBlogObject _getBlogAt(double abs) {
        synchronized (this) {
            if(abs >= startLoaded && abs <= endLoaded) {
                Log.w("BOH", "loadedBlog = " + loadedBlogs.size() );
                for(TKBlogObject b : loadedBlogs) {
                    if(b.getAbscissa() == abs) {
                        return b;
                    }
                }
            }
            // Need to load just this abscissa
            TKBlogObject b = new TKBlogObject();
            b.setAbs(abs);
            MetaDataBlogManager.loadObject(b);
            return b;
        }
    }

    /**
     * Removes every cached blog with an abscissa at or below abs, leaves the bounds unchanged, and
     * logs how long the scan took in currentAbscissa units. Listeners are told only when something
     * was removed.
     */
    private void _removeAllBlogsBefore(double abs) {
        ArrayList<TKBlogObject> toRemove = new ArrayList<TKBlogObject>();
        double begin = ZaldeDor.currentAbscissa();
        synchronized (this) {
            if (loadedBlogs == null) {
                return;
            }
            for (TKBlogObject b : loadedBlogs) {
                if (b.getAbscissa() <= abs) {
                    toRemove.add(b);
                }
            }
            if (toRemove.size() > 0) {
                loadedBlogs.removeAll(toRemove);
            }
        }
        double end = ZaldeDor.currentAbscissa();
        TKLogger.logMsg("RemoveAllBlogsBefore " + abs + " time: " + (end - begin), TKLogger.kTRACESYNCER);
        if (toRemove.size() > 0) {
            fireEvent(0);
        }
    }

    /**
     * Drops the list only; the bounds keep their values.
     */
    public void dispose()
    {
        loadedBlogs = null;
    }
}
