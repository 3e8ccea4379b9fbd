package com.teldafen.ui.activities.map.module;

import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.teldafen.activities.UIHelper;
import com.teldafen.models.TKLogger;
import com.teldafen.models.blog.TKBlogObject;
import com.teldafen.ui.activities.map.MapComponent;
import com.teldafen.ui.activities.map.MapHelper;
import com.teldafen.ui.activities.map.MyMarker;
import com.teldafen.ui.utils.formatters.DateFormatter;
import com.teldafen.utils.ImageHelper;
import com.teldafen.utils.UnitUtils;
import com.trekea.androidapp.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Shows one standard marker per visible blog, matched to blogs by exact abscissa, plus one
 * reusable highlighted marker per blog type that stands in for the docked blog's standard marker.
 */
public class BlogsViewModule extends BaseMapModule implements MapComponent.Listener {

	/**
	 * Returns a new module on each call. The constructor also replaces the static option caches,
	 * so the previously cached MarkerOptions are dropped.
	 */
	public static BlogsViewModule get() {
		return new BlogsViewModule();
	}

	public final static String TAG = BlogsViewModule.class.getSimpleName() + " MapModule";
	
	private List<MyMarker> markers = new ArrayList<MyMarker>();

	// Map abscissa to Marker - used to find the standard marker of a highlighted blog.
	private Hashtable<Double, MyMarker> absToMarker = new Hashtable<Double, MyMarker>();

	/** whether we're currently refreshing blogs on map */
	private boolean isRefreshingBlogs;

	/* Markers opts */
	/** standard marker opts */
	private static SparseArray<MarkerOptions> blogTypeToMarkerOpts;
	/** standard marker opts for the "highlighted" version, when a blog is docked on map */
	private static SparseArray<MarkerOptions> blogTypeToHighlightedMarkerOpts;
	/** the "highlighted" marker created for each blog type */
	private SparseArray<MyMarker> blogTypeToHighlightedMarker;
	/**
	 * -1 means not computed yet. They are static, so the dp to px conversion runs once per
	 * process.
	 */
	private static int ICON_WIDTH = -1, ICON_HEIGHT = -1,
			HL_ICON_WIDTH = -1, HL_ICON_HEIGHT = -1;
	private static final int ICON_WIDTH_DP = 25, ICON_HEIGHT_DP = 36,
			HL_ICON_WIDTH_DP = 37, HL_ICON_HEIGHT_DP = 54;

	/** last "highlighted" marker that was displayed - will be hidden when a new highlighted marker is shown */
	private MyMarker mLastShowedHLMarker;

	/** last "standard" marker that was hidden on the map because a highlighted version is displayed */
	private MyMarker mLastHiddenBlogMarker;

	private BlogsViewModule() {
		blogTypeToMarkerOpts = new SparseArray<MarkerOptions>();
		blogTypeToHighlightedMarkerOpts = new SparseArray<MarkerOptions>();
		blogTypeToHighlightedMarker = new SparseArray<MyMarker>();
	}

	@Override
	public String getModuleName() {
		return "BlogsViewModule";
	}

	@Override
	public void load() {
		super.load();
		map.addListener(this);
	}

	@Override
	public void unload() {
		map.removeListener(this);
		super.unload();
	}

	@Override
	public void newGPSPointsReceived() {
		// do nothing
	}

	@Override
	public void newBlogsReceived() {
		refreshBlogs();
	}

	@Override
	public void gpsPointsCleared() {
		refreshBlogs();
	}

	@Override
	public void userLocationChanged() {
		// do nothing
	}

	@Override
	public void mapRegionChanged() {
		refreshBlogs();
	}

	@Override
	public void mapTouched() {
		// do nothing
	}

	@Override
	public void mapDoubleTouch(MotionEvent ev) {
		// do nothing
	}

	
	/** runs "doRefreshBlog" on the MainThread */
	public void refreshBlogs() {
		// Callers may be on any thread. The refresh itself always runs on the main thread.
		UIHelper.runOnMainThread(new Runnable() {

			@Override
			public void run() {
				doRefreshBlog();
			}
		});
	}
	
	/** adds and removes blogs on map - keeps the highlighted blog's standard marker hidden */
	private void doRefreshBlog() {		
		synchronized (map) {
			// The map lock is reentrant, so this flag only stops a refresh that is re-entered on
			// the same thread while one is in progress.
			if(isRefreshingBlogs) {
				return;
			}
		
			/* indicates we're refreshing the map blogs */
			isRefreshingBlogs = true;
		
			TKLogger.logMsg("Map : RefreshMapBlogs", TKLogger.kTRACEMAP);

			int totalBlogsShown = 0;
			
			/* no need to process visible region - restrict ourself to knowing if blog markers are inside */
			
			// search blogs to add
			final ArrayList<TKBlogObject> visibleBlogs = new ArrayList<TKBlogObject>();

			// A null region matches no blog, so every existing marker is removed.
			final VisibleRegion region = map.getMapVisibleRegion();
			for (TKBlogObject blog : map.getBlogs()) {
				// can not add blog without location
				if (region != null && blog.hasLocation()
						&& region.latLngBounds.contains(MapHelper.locationToLatLng(
								blog.getLocation()))) {
					visibleBlogs.add(blog);
				}
			}

			// search blogs to remove
			final ArrayList<MyMarker> pinsToRemove = new ArrayList<MyMarker>();
			for (MyMarker marker : markers) {
				// Counts the existing markers, then subtracts the removed ones and adds the new
				// ones. With 5 markers, 2 removed and 3 added, the total is 6.
				totalBlogsShown++;
				boolean keepIt = false;
				double pabs = marker.getAbs();
				for (TKBlogObject blog : visibleBlogs) {
					double babs = blog.getAbscissa();
					if (babs == pabs) {
						keepIt = true;
						break;
					}
				}
				if (!keepIt) {
					pinsToRemove.add(marker);
				}
			}

			totalBlogsShown -= pinsToRemove.size();

			// remove old pins
			removePins(pinsToRemove);

			// search pins to add
			final ArrayList<TKBlogObject> pinsToAdd = new ArrayList<TKBlogObject>();

			for (TKBlogObject blog : visibleBlogs) {
				boolean addIt = true;
				double babs = blog.getAbscissa();
				for (MyMarker marker : markers) {
					double pabs = marker.getAbs();
					if (pabs == babs) {
						// A kept marker stays hidden only while the visible highlighted marker
						// sits on the same abscissa.
						marker.getMarker()
								.setVisible(mLastShowedHLMarker == null
										|| !mLastShowedHLMarker.getMarker().isVisible()
										|| mLastShowedHLMarker.getAbs() != pabs);
						
						addIt = false;
						break;
					}
				}
				if (addIt) {
					pinsToAdd.add(blog);
				}
			}

			totalBlogsShown += pinsToAdd.size();

			// add new pins
			addPins(pinsToAdd);
		
			String info = "Map : pin points " + pinsToAdd.size() + "+, " + pinsToRemove.size() + "- (blogs displayed " + totalBlogsShown + ", total blogs = " + map.getBlogs().size() + ") - total annotations displayed " + markers.size(); 
			TKLogger.logMsg(info, TKLogger.kTRACEMAP);
			Log.w("BlogViewModule", info);
			
			visibleBlogs.clear();
			pinsToAdd.clear();
			pinsToRemove.clear();

			/* indicates we're no longer refreshing blogs */
			isRefreshingBlogs = false;				
		}
	}

	/**
	 * Forgets a removed hidden marker, so blogsUnhighlighted never re-shows a marker that is off
	 * the map.
	 */
	private void removePins(ArrayList<MyMarker> pinsToRemove) {
		map.removeAllMarkers(pinsToRemove);
		markers.removeAll(pinsToRemove);
		for(MyMarker pinToRemove : pinsToRemove) {
			absToMarker.remove(pinToRemove.getAbs());
			if(pinToRemove == mLastHiddenBlogMarker) {
				mLastHiddenBlogMarker = null;
			}
		}
	}

	private void addPins(ArrayList<TKBlogObject> pinsToAdd) {
		for (TKBlogObject pin : pinsToAdd) {
			MyMarker toAdd = placeBlogMarkerOnMap(pin, false);
			markers.add(toAdd);
			absToMarker.put(toAdd.getAbs(), toAdd);
		}
	}

	/**
	 * The options object is the cached instance shared by every blog of this type and version.
	 * Position, visibility and snippet are overwritten on each call, so addMarker has to consume
	 * it before the next call.
	 */
	private MyMarker placeBlogMarkerOnMap(TKBlogObject blogObject, boolean highlightedVersion) {
		MarkerOptions markerOptions = getMarkerOptionsForBlog(blogObject, highlightedVersion);
		markerOptions.position(MapHelper.locationToLatLng(blogObject.getLocation()));
		markerOptions.draggable(false);

		/* a standard marker starts hidden while the highlighted marker shows the same blog */
		markerOptions.visible(highlightedVersion || (mLastShowedHLMarker == null || 
				mLastShowedHLMarker.getAbs() != blogObject.getAbscissa()));

		Log.d(TAG, "Will pin a blog at location " + blogObject.getLocation());

		markerOptions.snippet(buildBlogSnippet(blogObject, markerOptions.getSnippet()));

		// Bottom-centre anchor, so the tip of the pin sits on the blog's location.
		markerOptions.anchor(0.5f, 1.0f);

		return map.addMarker(markerOptions, blogObject
				.getAbscissa());
	}

	/** Builds the info window text of a blog, starting with the given prefix when it is not null. */
	private String buildBlogSnippet(TKBlogObject blogObject, String prefix) {
		StringBuilder sb = new StringBuilder();

		// For type 0 this is the quoted comment. For other types it was reset to null, so the
		// details start directly.
		if (prefix != null) {
			sb.append(prefix).append("\n");
		}

		sb.append(map.getString(R.string.date)).append(" = ").append(
				DateFormatter.formatAutoDate(blogObject.getAbscissa())).append(
				"\n");

		sb.append(map.getString(R.string.altitude)).append(" = ")
				.append(UnitUtils.formatAltitudeFromLocation(blogObject
						.getLocation())).append("\n");

		sb.append(map.getString(R.string.speed)).append(" = ").append(
				UnitUtils.formatSpeedFromLocation(blogObject.getLocation()));
		return sb.toString();
	}

	private MarkerOptions getMarkerOptionsForBlog(TKBlogObject blog, boolean highlightedVersion) {
		int blogType = blog.getType();

		MarkerOptions options = getMarkerOptionsForBlogType(blogType, highlightedVersion);

		// add some infos
		switch (blogType) {
		// Type 0 requires getComment() to be non-null.
		case TKBlogObject.BLOG_TYPE_TEXT:
			// display blog comment as snippet
			String snippet = "\"" + blog.getComment().text + "\"";
			options.snippet(snippet);
			break;
		default:
			// cached options are shared - drop the snippet of a previous blog
			options.snippet(null);
			break;
		}

		return options;
	}

	/**
	 * Builds and caches one options object per blog type and version, so each icon bitmap is
	 * loaded and scaled only once. A type outside -1..4 gets no title and an icon resource of -1,
	 * and is cached like that.
	 */
	private MarkerOptions getMarkerOptionsForBlogType(int blogType, boolean highlightedVersion) {
		MarkerOptions options = highlightedVersion ? blogTypeToHighlightedMarkerOpts.get(blogType) : blogTypeToMarkerOpts.get(blogType);
		if (options != null) {
			return options;
		} else {
			options = new MarkerOptions();

			// define the icon
			if (ICON_WIDTH == -1) {
				// At a density of 2.0, the standard icon is 50x72 px and the highlighted icon is
				// 74x108 px.
				ICON_WIDTH = (int) Math.round(ImageHelper.dpToPx(ICON_WIDTH_DP));
				ICON_HEIGHT = (int) Math.round(ImageHelper.dpToPx(ICON_HEIGHT_DP));
				HL_ICON_WIDTH = (int) Math.round(ImageHelper.dpToPx(HL_ICON_WIDTH_DP));
				HL_ICON_HEIGHT = (int) Math.round(ImageHelper.dpToPx(HL_ICON_HEIGHT_DP));
			}

			int markerIconRsc = -1;

			switch (blogType) {
			case TKBlogObject.BLOG_TYPE_UNKNOWN:// type unknown
				options.title(map.getString(R.string.blog_unknown));
				markerIconRsc = R.drawable.marker_unknown;
				break;
			case TKBlogObject.BLOG_TYPE_TEXT:
				options.title(map.getString(R.string.blog_comment));
				markerIconRsc = R.drawable.marker_comment;
				break;
			case TKBlogObject.BLOG_TYPE_PICTURE:
				options.title(map.getString(R.string.blog_picture));
				markerIconRsc = R.drawable.marker_picture;
				break;
			case TKBlogObject.BLOG_TYPE_VIDEO:
				options.title(map.getString(R.string.blog_video));
				markerIconRsc = R.drawable.marker_video;
				break;
			case TKBlogObject.BLOG_TYPE_AUDIO:
				options.title(map.getString(R.string.blog_audio));
				markerIconRsc = R.drawable.marker_sound;
				break;
			case TKBlogObject.BLOG_TYPE_MULTI:
				options.title(map.getString(R.string.blog_multi));
				markerIconRsc = R.drawable.marker_multi;
				break;
			default:
				break;
			}
			
			// import and scale if necessary
			int markerWidth, markerHeight;
			
			if(highlightedVersion) {
				markerWidth = HL_ICON_WIDTH;
				markerHeight = HL_ICON_HEIGHT;
				
				// The object is cached before its icon is set. The icon is set on the same
				// instance afterwards, so the cached entry gets it too.
				blogTypeToHighlightedMarkerOpts.put(blogType, options);
			}else{
				markerWidth = ICON_WIDTH;
				markerHeight = ICON_HEIGHT;
				
				blogTypeToMarkerOpts.put(blogType, options);
			}		

			BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(
					ImageHelper.loadAndScalePictureToFill(markerIconRsc, markerWidth, markerHeight));

			options.icon(des);
		}

		return options;
	}

	/**
	 * Hides the blog's standard marker and re-shows the one hidden before, unless it is the same
	 * marker. The highlighted marker for the type is then moved onto this blog.
	 */
	@Override
	public void blogHighlighted(TKBlogObject blog) {
		/* hide the standard marker */
		MyMarker standardMarker = absToMarker.get(blog.getAbscissa());

		if(standardMarker != null) {
			standardMarker.getMarker().setVisible(false);
		}
		
		if(mLastHiddenBlogMarker != null && mLastHiddenBlogMarker != standardMarker) {
			mLastHiddenBlogMarker.getMarker().setVisible(true);
		}
		
		mLastHiddenBlogMarker = standardMarker;
		
		/* show the highlighted marker */
		MyMarker hlMarker = blogTypeToHighlightedMarker.get(blog.getType());
		
		if(hlMarker == null) {
			// Created with highlightedVersion true, so it is visible from the start regardless of
			// mLastShowedHLMarker.
			hlMarker = placeBlogMarkerOnMap(blog, true);
			blogTypeToHighlightedMarker.put(blog.getType(), hlMarker);
		} else {
			// the reused marker must describe this blog
			MarkerOptions hlOpts = getMarkerOptionsForBlog(blog, true);
			hlMarker.getMarker().setSnippet(buildBlogSnippet(blog, hlOpts.getSnippet()));
		}
			
		if(mLastShowedHLMarker != null && mLastShowedHLMarker != hlMarker) {
			mLastShowedHLMarker.getMarker().setVisible(false);
		}

		mLastShowedHLMarker = hlMarker;
		
		// Re-tagged so that refreshes and new standard markers hide the marker at this blog's
		// abscissa.
		hlMarker.setAbs(blog.getAbscissa());
		hlMarker.getMarker().setPosition(MapHelper.locationToLatLng(blog.getLocation()));
		hlMarker.getMarker().setVisible(true);		
	}

	/**
	 * Restores the standard marker and hides the highlighted one. Both references are cleared, so
	 * later refreshes show every standard marker.
	 */
	@Override
	public void blogsUnhighlighted() {
		if(mLastHiddenBlogMarker != null) {
			mLastHiddenBlogMarker.getMarker().setVisible(true);
			mLastHiddenBlogMarker = null;
		}
		
		if(mLastShowedHLMarker != null) {
			mLastShowedHLMarker.getMarker().setVisible(false);
			mLastShowedHLMarker = null;
		}
	}
}
