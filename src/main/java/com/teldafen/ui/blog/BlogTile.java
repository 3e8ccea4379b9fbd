/*
 * Base for blog tiles shown in a TileSlideshow. It stores the context, the blog, the tile size and
 * the blog's comment, builds the inline view and any fullscreen widgets, and handles the wait
 * indicator and the fullscreen callback. blogToBlogTiles turns a blog into its tiles, one per
 * media kind, or a single comment tile.
 */
package com.teldafen.ui.blog;

import android.content.Context;
import android.view.View;

import com.teldafen.models.blog.TKBlogObject;
import com.teldafen.ui.widgets.FullscreenCallback;
import com.teldafen.ui.widgets.TileSlideshow;

import java.util.ArrayList;

public abstract class BlogTile implements TileSlideshow.TileDefinition {
	protected Context mCtx;
	protected TKBlogObject mBlog;
	protected int mWidth, mHeight;
	protected View mContainer;
	private boolean mHasComment;
	private String mComment;
	protected FullscreenCallback mFullscreenCallback;
	protected View mView;
	private View mVLoadingWheel;
	protected View[] mFullscreenWidgets;

	/* TileDefinition methods */
	public View getView () {
		return mView;
	}

	public boolean hasComment () {
		return mHasComment;
	}

	public String getComment () {
		return mComment;
	}
	
	public BlogTile(Context ctx, TKBlogObject blog, int width, int height) {
		mCtx = ctx;
		mBlog = blog;
		mWidth = width;
		mHeight = height;
		mHasComment = mBlog.hasText();
		if(mHasComment) 
			mComment = mBlog.getComment().text;
		
		// buildTile and buildFullscreenWidgets run here, before any subclass constructor body or
		// field initializer. Overrides can therefore rely only on the fields set above in this
		// class.
		mView = buildTile(mBlog);
		mFullscreenWidgets = buildFullscreenWidgets();
	}

	abstract public View buildTile(TKBlogObject mBlog);
	
	/**
	 * By default a tile has no fullscreen widgets, and getFullscreenWidgets then returns null.
	 */
	protected View[] buildFullscreenWidgets () {
		return null;
	}

	@Override
	public int getTileStyle() {
		return 1;
	}

	@Override
	public boolean isFullMediaReady() {
		return true;
	}
	
	@Override
	public void onFullscreenStarted() {
		// Do nothing
	}

	@Override
	public void onFullscreenEnded() {
		
	}

	public final View[] getFullscreenWidgets () {
		return mFullscreenWidgets;
	}

	public static ArrayList<BlogTile> blogsToBlogTiles(Context ctx, ArrayList<TKBlogObject> blogs, int width, int height) {
		ArrayList<BlogTile> result = new ArrayList<BlogTile>();
		for(TKBlogObject blog : blogs) {
			result.addAll(blogToBlogTiles(ctx, blog, width, height));
		}
		return result;
	}

	public static ArrayList<BlogTile> blogToBlogTiles(Context ctx, TKBlogObject blog, int width, int height) {
		ArrayList<BlogTile> result = new ArrayList<BlogTile>();
		// A blog with a picture and a video yields a picture tile followed by a video tile. Only a
		// blog with no media at all gets a comment tile, so the list always holds at least one
		// tile.
		boolean hasMedia = blog.hasPicture() || blog.hasSound() || blog.hasVideo();
		
		if(hasMedia) {
			if(blog.hasPicture())
				result.add(new BlogPictureTile(ctx, blog, width, height));
			if(blog.hasSound())
				result.add(new BlogAudioTile(ctx, blog, width, height));
			if(blog.hasVideo())
				result.add(new BlogVideoTile(ctx, blog, width, height));
		} else {
			result.add(new BlogCommentTile(ctx, blog, width, height));
		}
		
		return result;
	}
	
	public void setFullscreenCallback(FullscreenCallback cb) {
		mFullscreenCallback = cb;
	}

	@Override
	public void setWait(View waitView) {
		mVLoadingWheel = waitView;
	}
	
	@Override
	public void showWait() {
		// The wait view is optional: until setWait is called, showWait and hideWait do nothing.
		if(mVLoadingWheel != null)
			mVLoadingWheel.setVisibility(View.VISIBLE);
	}
	public void hideWait() {
		if(mVLoadingWheel != null)
			mVLoadingWheel.setVisibility(View.GONE);
	}

	public void dispose() {
		// Clearing the callback drops the reference to the fullscreen handler. Subclasses call
		// this after their own cleanup.
		setFullscreenCallback(null);
	}
}
