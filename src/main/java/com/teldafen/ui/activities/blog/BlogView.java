/*
 * Maps a blog post to a list-row type and builds rows for it. getItemViewType counts how many of
 * picture, video and sound the post has and picks one of four types, or -1. getViewHolder inflates
 * the blog_view layout and keeps a BlogViewHolder in the view's tag. The holder wraps the row's
 * BlogCell, marks it deletable and registers itself as its listener, passing media and comment
 * clicks to the BlogList, while callers drive it through bind, click, swipe and highlight calls.
 */
package com.teldafen.ui.activities.blog;

import android.view.LayoutInflater;
import android.view.View;

import com.teldafen.activities.UIHelper;
import com.teldafen.models.blog.TKBlogObject;
import com.teldafen.ui.views.blog.BlogList;
import com.trekea.androidapp.R;

public class BlogView
{
	public static final int TYPE_UNKNOWN = -1;
	public static final int TYPE_COMMENT = 0;
	public static final int TYPE_ONE_PICTURE = 1;
	public static final int TYPE_TWO_PICTURE = 2;
	public static final int TYPE_THREE_PICTURE = 3;
	private final static int TYPE_MAX_COUNT = 4;

	static public int getItemViewType(TKBlogObject blog)
	{
		int type = TYPE_UNKNOWN;
		// Counts kinds of media, not pictures: a post with a picture and a sound gets 2 and so
		// TYPE_TWO_PICTURE.
		int countTrue = 0;
		if (blog.hasPicture())
		{
			countTrue++;
		}
		if (blog.hasVideo())
		{
			countTrue++;
		}
		if (blog.hasSound())
		{
			countTrue++;
		}
		switch (countTrue)
		{
		case 0:
		{
			// With no media, only a post with text becomes TYPE_COMMENT; a post with neither stays
			// TYPE_UNKNOWN (-1).
			if (blog.hasText())
			{
				type = BlogView.TYPE_COMMENT;
			}
			break;
		}

		case 1:
		{
			type = BlogView.TYPE_ONE_PICTURE;
			break;
		}

		case 2:
		{
			type = BlogView.TYPE_TWO_PICTURE;
			break;
		}

		case 3:
		{
			type = BlogView.TYPE_THREE_PICTURE;
			break;
		}

		default:
		{
			break;
		}
		}
		return type;
	}

	/**
	 * Covers the types 0 to 3; TYPE_UNKNOWN lies outside this range.
	 */
	public static int getTypeMaxCount()
	{
		return TYPE_MAX_COUNT;
	}

	public static View getViewHolder(LayoutInflater inflater, TKBlogObject blog, BlogList blogsList)
	{
		View blogView = inflater.inflate(R.layout.blog_view, null);
		BlogViewHolder blogViewHolder = new BlogViewHolder(blogView, blogsList);
		// The tag carries the holder, so a reused row gets it back with getTag instead of looking
		// up the cell again.
		blogView.setTag(blogViewHolder);
		return blogView;
	}

	static public class BlogViewHolder implements BlogCell.Listener
	{
		private BlogCell blogCell;
		private BlogList blogsList;

		public BlogViewHolder(View convertView, BlogList blogsList)
		{
			this.blogView = convertView;
			this.blogsList = blogsList;
			// The layout must contain a BlogCell with id blog_cell, or this cast or the calls
			// after it fail.
			this.blogCell = (BlogCell) convertView.findViewById(R.id.blog_cell);
			this.blogCell.setDeletable(true);
			this.blogCell.addListener(this);
		}

		View blogView;

		public TKBlogObject getBlog()
		{
			return this.blogCell.getBlog();
		}

		@Override
		public void pictureClicked()
		{
			blogsList.onPictureClicked(blogCell);
		}

		@Override
		public void videoClicked()
		{
			blogsList.onVideoClicked(blogCell);
		}

		@Override
		public void audioClicked()
		{
			blogsList.onAudioClicked(blogCell);
		}

		@Override
		public void commentClicked()
		{
			blogsList.onCommentClicked(blogCell);
		}

		public void updateView(TKBlogObject blog)
		{
			blogCell.bind(blog);
		}

		public void onCellClicked(int position)
		{
			blogCell.onCellClicked(position);
		}

		public void onCellSwipedLeft()
		{
			blogCell.onCellSwipedLeft();
		}

		public void onCellSwipedRight()
		{
			blogCell.onCellSwipedRight();
		}

		public boolean shouldHideDeleteButton()
		{
			return blogCell.shouldHideDeleteButton();
		}

		public void highlight(final boolean highlight)
		{
			// Posted to the main thread, so any thread may call this; the selected state changes
			// when the runnable runs, not on return.
			UIHelper.runOnMainThread(new Runnable() {
				@Override
				public void run(){
					blogView.setSelected(highlight);
					blogView.invalidate();
				}
			});
		}
	}
}
