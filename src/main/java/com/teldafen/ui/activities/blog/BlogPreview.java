/*
 * Abstract base for a view that shows one blog object and moves between neighbouring ones.
 * Subclasses implement previewBlog, load and setBlogs, and reach next and previous items through a
 * BlogNavigationDelegate set after construction. PreviewGestureDetector turns horizontal flings
 * and confirmed single taps into overridable hooks, with thresholds scaled to screen density. Each
 * constructor sets either parentActivity or parentView and leaves the other null.
 */
package com.teldafen.ui.activities.blog;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.teldafen.models.blog.TKBlogObject;

import java.util.ArrayList;

public abstract class BlogPreview extends RelativeLayout {
	
	public interface BlogNavigationDelegate{
		public abstract TKBlogObject previewNextBlog();
		public abstract TKBlogObject previewPreviousBlog();
		public abstract boolean hasNextBlog();
		public abstract boolean hasPreviousBlog();
		public abstract void blogSelected(TKBlogObject blog);
		public abstract void previewClosed();
	}
	
	public static class PreviewGestureDetector extends GestureDetector.SimpleOnGestureListener{
		
		private int swipeMinDistance = 0;
		private int swipeVelocityThreshold = 0;
		
		public PreviewGestureDetector(Context ctx){
			
			DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
			
			// densityDpi over 160 gives the scale; at 320 dpi it is 2.0, so the minimum distance
			// is (int)160.5 = 160 px and the velocity threshold 240 px.
			float logicalDensity = dm.densityDpi / 160.0f;
			swipeMinDistance = (int) (80 * logicalDensity + 0.5);
			swipeVelocityThreshold = (int) (120 * logicalDensity + 0.5);
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return onSingleClick();
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Either event can arrive null, in which case the fling is not consumed.
			if(e1==null || e2==null)
				return false;
			// A right-to-left fling needs the start x to exceed the end x by more than the minimum
			// distance and enough horizontal speed; vertical movement is not checked.
			if(e1.getX()-e2.getX() > swipeMinDistance && Math.abs(velocityX)>swipeVelocityThreshold) {
				onSwipeRTL();
				return true;
			}
			else if(e2.getX()-e1.getX() > swipeMinDistance && Math.abs(velocityX)>swipeVelocityThreshold) {
				onSwipeLTR();
				return true;
			}
			return false;
		}
	
		/**
		 * The default hooks do nothing, and onSingleClick returns false so the tap is not
		 * consumed.
		 */
		public void onSwipeLTR(){
			
		}
		
		public void onSwipeRTL(){
			
		}
		
		public boolean onSingleClick(){
			return false;
		}
	}
	
	
	Activity parentActivity;
	ViewGroup parentView;
	BlogNavigationDelegate navigationDelegate;
	
	public void setNavigationDelegate(BlogNavigationDelegate navigationDelegate) {
		this.navigationDelegate = navigationDelegate;
	}
	
	public BlogPreview(Context context, Activity activity) {
		super(context);
		this.parentActivity = activity;
	}
	
	public BlogPreview(Context context, ViewGroup parentView) {
		super(context);
		this.parentView = parentView;
	}
	
	public abstract void previewBlog(TKBlogObject blog);
	public abstract void load();
	public abstract void setBlogs(ArrayList<TKBlogObject> blogs);
}
