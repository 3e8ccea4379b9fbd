/*
 * Keeps a tile slideshow and a trip timeline in step while previewing a list of blogs. Positions
 * run from a start tile at 0, through the tiles built from every blog, to an end tile at blog-tile
 * count + 1, and timeline points use the same numbering. Blogs may arrive before or after the
 * slideshow view is ready, so two flags defer drawing until both exist. Scrolling or dragging
 * either widget goes through onDraggerMoved to update the other, and selections reach
 * navigationDelegate and the registered listeners. load() must run to attach the timeline
 * listener.
 */
package com.teldafen.ui.activities.blog;

import android.app.Activity;
import android.content.Context;

import com.teldafen.TKApp;
import com.teldafen.models.blog.TKBlogObject;
import com.teldafen.ui.blog.BlogTile;
import com.teldafen.ui.views.trip.TripTimeline;
import com.teldafen.ui.widgets.TileSlideshow;
import com.trekea.androidapp.R;

import java.util.ArrayList;
import java.util.Hashtable;

public class BlogPreviewInline extends BlogPreview
{
	private static final int EVENT__ON_START_SELECTED   = 1;
	private static final int EVENT__ON_END_SELECTED     = 2;
	private static final int EVENT__ON_BLOG_SELECTED    = 3;
	private ArrayList<TKBlogObject> mBlogs;
	private TileSlideshow mSlideshow;
	protected TripTimeline mTimeline;
	/**
	 * Maps each blog to the mBlogTiles index of its first tile, which is its slideshow position
	 * minus one.
	 */
	private Hashtable<TKBlogObject, Integer> mBlogToTilePosition = new Hashtable<>();
	/**
	 * Keyed by blog-tile index from 0, so one blog owning several tiles appears under several
	 * keys.
	 */
	protected Hashtable<Integer, TKBlogObject> mTilePositionToBlog = new Hashtable<>();
	ArrayList<BlogTile> mBlogTiles = new ArrayList<>();
	private ArrayList<Listener> mListeners = new ArrayList<>();
	private boolean slideshowInitialized = false;
	private boolean blogsDrawn = false;

	public interface Listener
	{
		void onStartSelected();
		void onEndSelected();
		void onBlogSelected();
	}

	public BlogPreviewInline(Context ctx, Activity activity, TileSlideshow slideshow,
	                         TripTimeline tripTimeline)
	{
		super(ctx, activity);
		setSlideshow(slideshow);
		setTimeline(tripTimeline);
	}

	public void setSlideshow(TileSlideshow slideshow)
	{
		mSlideshow = slideshow;
		slideshowInitialized = slideshow.isViewInitialized();
		slideshow.addListener(new TileSlideshow.Listener()
		{
			@Override public void onViewInitialized()
			{
				onSlideshowViewInitialized();
			}

			@Override public void onTileSelected(int index)
			{
				BlogPreviewInline.this.setDraggerPosition(index);
				BlogPreviewInline.this.onTileSelected(index);
			}

			@Override public void onSlideshowScroll(float position, int hoveredTileIndex)
			{
				// The fractional scroll position moves the dragger smoothly, while the text
				// follows the tile under the pointer.
				mTimeline.setDraggerAtIndex(position);
				mTimeline.setPaginationText(computePaginationText(hoveredTileIndex));
				mTimeline.hideComment();
			}
		});
	}

	public void setTimeline(TripTimeline timeline)
	{
		mTimeline = timeline;
	}

	@Override public void load()
	{
		initTimeline();
	}

	public void initTimeline()
	{
		mTimeline.setPaginationText(computePaginationText(0));
		mTimeline.addListener(new TripTimeline.Listener()
		{
			@Override public void indexChanged(int index)
			{
				onDraggerMoved(index);
			}

			@Override public void indexValidated(int index)
			{
				onDraggerMoved(index);
				onTileSelected(index);
			}
		});
	}

	@Override public void setBlogs(ArrayList<TKBlogObject> blogs)
	{
		// The list is copied, so changes to the caller's list after this call are not drawn.
		mBlogs = new ArrayList<>(blogs);
		int currentIndex = mSlideshow.getSelectedTileIndex();
		// Before the view is ready, drawing is deferred to onSlideshowViewInitialized, which draws
		// from position 0.
		if (slideshowInitialized)
			drawBlogTiles(currentIndex);
		else
			blogsDrawn = false;
	}

	@Override public void previewBlog(TKBlogObject blogSelected)
	{
		// Adds 1 to skip the start tile; with blogs A (3 tiles) and B (2 tiles), B maps to 3 and
		// selects slideshow tile 4.
		int index = mBlogToTilePosition.get(blogSelected) + 1;
		mSlideshow.selectTile(index);
		setDraggerPosition(index);
	}

	protected void onSlideshowViewInitialized()
	{
		slideshowInitialized = true;
		if (!blogsDrawn)
			drawBlogTiles(0);
		setDraggerPosition(0);
	}

	private void setDraggerPosition(int index)
	{
		mTimeline.setDraggerAtIndex(index);
		onDraggerMoved(index);
	}

	protected void onDraggerMoved(int index)
	{
		mSlideshow.selectTile(index);
		mTimeline.setPaginationText(computePaginationText(index));
		int blogTileIndex = index - 1;
		// The start and end tiles have no blog tile behind them, so their indexes fall outside
		// this range and hide the comment.
		if (blogTileIndex >= 0 && blogTileIndex < mBlogTiles.size() && mBlogTiles.get(blogTileIndex).hasComment())
			mTimeline.displayComment(mBlogTiles.get(blogTileIndex).getComment());
		else
			mTimeline.hideComment();
	}

	protected void onTileSelected(int index)
	{
		// Tile 0 is the start tile, blog tiles follow, and the last one is the end tile
		if (index == 0)
		{
			fireEvent(EVENT__ON_START_SELECTED);
			navigationDelegate.previewClosed();
		}
		else if (index == mBlogTiles.size()+1)
		{
			fireEvent(EVENT__ON_END_SELECTED);
			navigationDelegate.previewClosed();
		}
		else
		{
			int blogTileIndex = index - 1;
			navigationDelegate.blogSelected(mTilePositionToBlog.get(blogTileIndex));
			fireEvent(EVENT__ON_BLOG_SELECTED);
		}
	}

	/**
	 * Rebuilds the blog tiles between the start and end tiles, then moves to posAfterDrawing and
	 * treats it as selected.
	 */
	private void drawBlogTiles(int posAfterDrawing)
	{
		if (mBlogs == null)
			return;

		if (mBlogTiles != null && mBlogTiles.size() > 0)
		{
			// Removing position 1 once per old blog tile strips them all while the start and end
			// tiles stay.
			for (int i=1; i<mBlogTiles.size()+1; i++)
				mSlideshow.removeTile(1);
		}
		blogsDrawn = true;

		mBlogToTilePosition = new Hashtable<>();
		mTilePositionToBlog = new Hashtable<>();
		mBlogTiles = new ArrayList<>();
		ArrayList<BlogTile> blogTiles;
		int count = 0;
		for (TKBlogObject blog : mBlogs)
		{
			mBlogToTilePosition.put(blog, mBlogTiles.size());
			blogTiles = BlogTile.blogToBlogTiles(mSlideshow.getContext(), blog, mSlideshow.getWidth(),
					mSlideshow.getHeight());
			for (int i=0; i<blogTiles.size(); i++)
			{
				// With A giving 3 tiles and B 2, this yields keys 0–2 for A and 3–4 for B.
				mTilePositionToBlog.put(count, blog);
				count++;
			}
			mBlogTiles.addAll(blogTiles);
		}

		for (BlogTile tile : mBlogTiles)
		{
			mSlideshow.addTile(tile, -2);
			tile.prepare();
		}
		// Two extra points are for the start and end tiles.
		mTimeline.setPointsCount(mBlogTiles.size()+2);
		// Clamps to the end tile when the new list has fewer tiles than the old position.
		posAfterDrawing = Math.min(posAfterDrawing, mBlogTiles.size()+1);
		setDraggerPosition(posAfterDrawing);
		onTileSelected(posAfterDrawing);
	}

	protected void updatePaginationText()
	{
		mTimeline.setPaginationText(computePaginationText(mSlideshow.getSelectedTileIndex()));
	}

	protected String computePaginationText(int index)
	{
		int total = mBlogTiles.size();
		// With 5 blog tiles, index 0 gives the start text, 6 the end text, and 3 the pagination
		// text with __COUNT__ 3 and __TOTAL__ 5.
		return index == 0? TKApp.getCtx().getString(R.string.AtTheStart) :
				index == total+1? TKApp.getCtx().getString(R.string.EndOfTrip) :
						TKApp.getCtx().getString(R.string.tripViewer_pagination)
								.replace("__COUNT__", String.valueOf(index))
								.replace("__TOTAL__", String.valueOf(total));
	}

	public void addListener(Listener l)
	{
		synchronized(mListeners)
		{
			mListeners.add(l);
		}
	}

	public void removeListener(Listener l)
	{
		synchronized(mListeners)
		{
			mListeners.remove(l);
		}
	}

	/**
	 * Calls the matching method on each registered listener; unknown event codes do nothing.
	 */
	public void fireEvent(int event)
	{
		switch(event)
		{
			case EVENT__ON_START_SELECTED:
				for (Listener l: mListeners)
					l.onStartSelected();
				break;
			case EVENT__ON_END_SELECTED:
				for (Listener l: mListeners)
					l.onEndSelected();
				break;
			case EVENT__ON_BLOG_SELECTED:
				for (Listener l: mListeners)
					l.onBlogSelected();
				break;
		}
	}
}
