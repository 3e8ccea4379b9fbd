/*
 * Shows a blog entry's comment text as a plain tile inflated from a layout; with no media to load,
 * its lifecycle callbacks do nothing and a tap is not handled.
 */
package com.teldafen.ui.blog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldafen.models.blog.TKBlogObject;
import com.trekea.androidapp.R;

public class BlogCommentTile extends BlogTile
{

	public BlogCommentTile(Context ctx, TKBlogObject mBlog, int width, int height)
	{
		super(ctx, mBlog, width, height);
		
	}

	@Override
	public View buildTile(TKBlogObject mBlog)
	{


		LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout l = (RelativeLayout) inflater.inflate(R.layout.view_blog_comment_tile, null);

		TextView txt = (TextView) l.findViewById(R.id.txt_comment);
		// The text comes from the comment object of the blog passed in, so that comment must be
		// non-null here.
		txt.setText(mBlog.getComment().text);
		
		return l;
	}

	public void prepare()
	{
		
	}

	public void onShow()
	{
		
	}

	public void onHide()
	{
	
	}

	public boolean onTap()
	{
		return false;
	}
	
	@Override
	public boolean hasComment()
	{
		return false;
	}

}
