/*
 * Links map markers to a BlogPreview panel: a marker tap is resolved to a blog through the
 * marker's abscissa, the map centres on that blog and the preview shows it. The preview then moves
 * through the map's blog list using selectedBlogIndex, where -1 means nothing is selected. setMap
 * must come before load, which registers the listeners, and each new blog list from the map is
 * forwarded to the preview.
 */
package com.teldafen.ui.activities.map.module;

import android.util.Log;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.teldafen.models.blog.TKBlogObject;
import com.teldafen.ui.activities.blog.BlogPreview;
import com.teldafen.ui.activities.map.MapComponent;
import com.teldafen.ui.activities.map.MyMarker;

public class BlogPreviewModule extends BaseMapModule implements
		GoogleMap.OnMarkerClickListener, BlogPreview.BlogNavigationDelegate,
		GoogleMap.OnInfoWindowClickListener, MapComponent.Listener {

	@Override
	public String getModuleName() {
		return "BlogPreviewModule";
	}

	protected BlogPreview preview;
	/**
	 * Position of the selected blog in map.getBlogs(), or -1 when nothing is selected or the blog
	 * is not in the list.
	 */
	private int selectedBlogIndex;

	public BlogPreviewModule(BlogPreview _preview) {
		super();
		preview = _preview;
		preview.setNavigationDelegate(this);
	}

	@Override
	public void load() {
		super.load();
		map.addListener(this);

		GoogleMap gMap = map.getMap();
		if (gMap != null) {
			gMap.setOnMarkerClickListener(this);
			selectedBlogIndex = -1;
			gMap.setOnInfoWindowClickListener(this);

			preview.load();
		}
	}

	@Override
	public void unload() {
		// Runs before super.unload, which sets map to null.
		GoogleMap gMap = map.getMap();
		if (gMap != null) {
			gMap.setOnMarkerClickListener(null);
		}
		super.unload();
		preview = null;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning true consumes the tap, so an inactive module also blocks the map's default
		// marker handling; false, when no blog matches, lets that handling proceed.
		if (!isActive) {
			return true;
		}
		return blogSelected(marker);
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		marker.hideInfoWindow();
	}

	private boolean blogSelected(Marker marker) {
		boolean found = false;
		if (marker != null) {
			double abs = MyMarker.getAbs(marker);

			TKBlogObject blog = map.getBlogObjectAt(abs);
			if (blog != null) {
				Log.w("BlogPreviewModule", "Blog of type " + blog.getType()
						+ " found for preview at abscissa " + abs);
				blogSelected(blog);
				preview.previewBlog(blog);
				found = true;
			} else {
				Log.w("BlogPreviewModule", "No blog found for preview at abs "
						+ abs);
			}
		}
		return found;
	}

	@Override
	public TKBlogObject previewNextBlog() {
		TKBlogObject next = null;
		if (!hasNextBlog()) {
			next = null;
		} else {
			next = (TKBlogObject) map.getBlogs().get(selectedBlogIndex + 1);
			blogSelected(next);
		}

		return next;
	}

	@Override
	public TKBlogObject previewPreviousBlog() {
		TKBlogObject next = null;
		if (!hasPreviousBlog()) {
			next = null;
		} else {
			next = (TKBlogObject) map.getBlogs().get(selectedBlogIndex - 1);
			blogSelected(next);
		}

		return next;
	}

	@Override
	public boolean hasNextBlog() {
		// With 5 blogs, index 3 gives 3 < 4, so true, and index 4 gives false; from -1, the next
		// blog is at index 0.
		return selectedBlogIndex < map.getBlogs().size() - 1;
	}

	@Override
	public boolean hasPreviousBlog() {
		return selectedBlogIndex > 0;
	}

	@Override
	public void previewClosed() {
		blogSelected((TKBlogObject) null);
	}

	@Override
	public void blogSelected(TKBlogObject blog) {
		if (map != null) {
			if (blog == null) {
				map.unhighlightBlogs();
				this.selectedBlogIndex = -1;
			} else {
				int index = map.getBlogs().indexOf(blog);
				// The map re-centres only when the selection changes, so choosing the same blog
				// twice moves it once.
				if (index != selectedBlogIndex) {
					selectedBlogIndex = index;
					map.centerOnBlogAndShow(blog, true, true);
				}
			}
		}
	}

	@Override
	public void newBlogsReceived() {
		preview.setBlogs(map.getBlogs());
	}

	/**
	 * The remaining MapComponent.Listener callbacks are not used by this module.
	 */
	@Override
	public void newGPSPointsReceived() {
	}

	@Override
	public void gpsPointsCleared() {
	}

	@Override
	public void userLocationChanged() {
	}

	@Override
	public void mapRegionChanged() {
	}

	@Override
	public void mapTouched() {
	}

	@Override
	public void mapDoubleTouch(MotionEvent ev) {
	}

	@Override
	public void blogsUnhighlighted() {
	}

	@Override
	public void blogHighlighted(TKBlogObject blog) {
	}

}
