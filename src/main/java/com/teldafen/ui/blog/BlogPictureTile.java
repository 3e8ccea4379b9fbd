/*
 * Shows one blog picture as a tile: a scaled thumbnail in an ImageView inside a red-backed frame,
 * plus a zoomable WebView that loads the full picture file for fullscreen. The constructor picks
 * the file path and the thumbnail, and registers the tile as a download listener on the blog.
 * Download callbacks then refresh the thumbnail and, through prepare, reload the WebView. Both
 * views are built from the BlogTile constructor, so they exist before any callback can arrive.
 * Tapping the tile enters fullscreen, tapping the WebView leaves it, and dispose unregisters the
 * listener.
 */
package com.teldafen.ui.blog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teldafen.activities.UIHelper;
import com.teldafen.models.DB.FileManager;
import com.teldafen.models.blog.TKBlogObject;
import com.teldafen.models.roulette.PublishedBlogObject;
import com.teldafen.utils.ImageHelper;

import java.io.File;

public class BlogPictureTile extends BlogTile implements TKBlogObject.DownloadListener {
	private Bitmap mThumbnailPicture;
	private ImageView mImg;
	private WebView mFCImg;
	private String mPicturePath;
	
	@Override
	public void newBinary() {
		// Views may only be touched on the main thread, so the refresh and the hiding of the wait
		// indicator are posted there, whichever thread delivers the callback.
		UIHelper.runOnMainThread(new Runnable() {
			public void run() {
				prepare();
				hideWait();
			}
		});
	}
	
	public BlogPictureTile(Context ctx, TKBlogObject mBlog, int width, int height) {
		super(ctx, mBlog, width, height);
		// Published blogs keep their picture in their own file. Other blogs look it up by the
		// blog's abscissa under the "Picture" key.
		if(mBlog instanceof PublishedBlogObject) {
			File pictureFile = ((PublishedBlogObject)mBlog).getPictureFile();
			mPicturePath = pictureFile.getPath();
		} else {
			mPicturePath = FileManager.getFileNameForValueAt(mBlog.getAbscissa(), "Picture", false);
		}
		mThumbnailPicture = mBlog.getPicture().getThumbnail();
		mBlog.addDownloadListener(this);
	}

	@Override
	public View buildTile(TKBlogObject mBlog) {
		FrameLayout l = new FrameLayout(mCtx);
		FrameLayout.LayoutParams lp;
		lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		l.setLayoutParams(lp);

		// Build the ImageView
		ImageView img;
		img = new ImageView(mCtx);
		img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mImg = img;
		// If the delivered image doesn't fill the tile, put red around it
		l.setBackgroundColor(Color.RED);
		l.addView(img);
		return l;
	}
	
	@Override
	public boolean isFullMediaReady() {
		// Only published blogs can lack the full picture. They are ready once their picture file
		// exists, and every other blog counts as ready.
		return !(mBlog instanceof PublishedBlogObject) || ((PublishedBlogObject)mBlog).getPictureFile().exists();
	}

	@Override
	protected View[] buildFullscreenWidgets() {
		// Init a WebView to display the uncompressed picture
		mFCImg = new WebView(mCtx);
		mFCImg.setBackgroundColor(Color.TRANSPARENT);	
		WebSettings settings = mFCImg.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		mFCImg.loadUrl("file://"+mPicturePath);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		mFCImg.setLayoutParams(lp);

		// Quit fullscreen if we get tapped
		mFCImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				mFullscreenCallback.onQuitFullscreen();
			}
		});
		
		return new View[]{ mFCImg };
	}

	private int getScale(double picWidth){
		// Uses the picture's resolution.right as its width, not the picWidth argument.
		double d = mBlog.getPicture().resolution.right;
		 
		WindowManager wm = (WindowManager) mCtx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		int width = display.getWidth();
		
		Log.d("VBES", "picWidth="+d+", width="+width);
		// Gives the display width as a percentage of the picture width. For example, a 1080-pixel
		// display and a width of 540 give 1080/540*100 = 200, truncated by intValue.
		Double val = new Double(width)/new Double(d);
		val = val * 100d;
		Log.d("VBES", "scaled to "+val);
		return val.intValue(); 
	}
	
	@Override
	public void onShow() {
	}

	@Override
	public void prepare() {
		// Load the real picture
		mImg.setImageBitmap(ImageHelper.scalePictureToFill(mThumbnailPicture, mWidth, mHeight));
		mFCImg.loadUrl("file://"+mPicturePath);
		
	}

	@Override
	public void onHide() {
	}

	@Override
	public boolean onTap() {
		// Let the image to grow
		mFullscreenCallback.onFullscreen();
		return true;
	}
	

	@Override
	public void dispose() {
		// We're not visible anymore: stop listening to update
		mBlog.removeDownloadListener(this);
		super.dispose();
	}

	@Override
	public void newPictureThumbnail() {
		// Re-reads the thumbnail from the blog, because the one captured in the constructor may be
		// outdated, and rescales it to the tile size.
		mThumbnailPicture = mBlog.getPicture().getThumbnail();
		mImg.setImageBitmap(ImageHelper.scalePictureToFill(mThumbnailPicture, mWidth, mHeight));
	}

	@Override
	public void newVideoThumbnail() {
	}

}
