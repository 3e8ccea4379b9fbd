/*
 * List of blog cells that forwards taps, swipes and scrolls to the BlogViewHolder stored as each
 * row's tag. It also acts as the navigation delegate for a lazily built preview overlay.
 * selectedBlogIndex tracks the row shown in the preview: selectBlog moves the highlight between
 * holders and scrolls ahead of the selection. The delegate callbacks step that index, where "next"
 * means the lower adapter position. Media and comment taps open the overlay for the cell's blog,
 * and most interactions end with a shouldHideDeleteButtons pass over the visible rows.
 */
package com.teldafen.ui.views.blog;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.teldafen.activities.BlogActivity;
import com.teldafen.activities.UIHelper;
import com.teldafen.models.blog.TKBlogObject;
import com.teldafen.ui.activities.SwipableListView;
import com.teldafen.ui.activities.blog.BlogCell;
import com.teldafen.ui.activities.blog.BlogPreview;
import com.teldafen.ui.activities.blog.BlogPreviewOverlay;
import com.teldafen.ui.activities.blog.BlogSimplePreview;
import com.teldafen.ui.activities.blog.BlogView;

public class BlogList extends SwipableListView implements BlogPreview.BlogNavigationDelegate
{
	private BlogPreviewOverlay preview;

	private BlogSimplePreview simplePreview;

	/**
	 * The adapter position of the selected blog, or -1 when none is selected.
	 */
	private int selectedBlogIndex; 
	
	private static final boolean USE_SIMPLE_PREVIEW = false;
	
	public BlogList(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		selectedBlogIndex = -1;
	}

	@Override
	protected void myOnItemClick(int pos, int where)
	{
		BlogView.BlogViewHolder bc = getBlogCellAtPosition(pos);
		if (bc != null)
		{
			bc.onCellClicked(where);
		}
		shouldHideDeleteButtons();
	}

	@Override
	protected void onLTRFling(int pos)
	{
		shouldHideDeleteButtons();
		BlogView.BlogViewHolder bc = getBlogCellAtPosition(pos);
		if (bc != null)
		{
			bc.onCellSwipedRight();
		}
	}

	@Override
	protected void onRTLFling(int pos)
	{
		shouldHideDeleteButtons();
		BlogView.BlogViewHolder bc = getBlogCellAtPosition(pos);
		if (bc != null)
		{
			bc.onCellSwipedLeft();
		}
	}

	@Override
	protected void myOnScroll()
	{
		shouldHideDeleteButtons();
	}

	/**
	 * Every visible row is asked, with no early exit; the result is true if any row's
	 * shouldHideDeleteButton returned true.
	 */
	public boolean shouldHideDeleteButtons()
	{
		boolean hidden = false;
		for (int i = getFirstVisiblePosition(); i <= getLastVisiblePosition(); i++)
		{
			BlogView.BlogViewHolder bc = getBlogCellAtPosition(i);
			if (bc.shouldHideDeleteButton())
			{
				hidden = true;
			}
		}
		return hidden;
	}

	private BlogView.BlogViewHolder getBlogCellAtPosition(int position)
	{
		BlogView.BlogViewHolder result = null;
		View v = getCellAtPosition(position);
		if(v != null) {
			// The holder is read from the row view's tag; a position with no row view gives null.
			result = (BlogView.BlogViewHolder) v.getTag();
		}
		return result;
	}

	public void initSimplePreview(ViewGroup view) {
		simplePreview = new BlogSimplePreview(view);
	}
	
	public void initPreview(Activity activity)
	{
		preview = new BlogPreviewOverlay(getContext(), activity);
		preview.setNavigationDelegate(this);
	}

	public BlogSimplePreview getSimplePreview() {
		if(simplePreview == null) {
			// If initSimplePreview was not called, the simple preview is built on this list
			// itself.
			simplePreview = new BlogSimplePreview(this);
		}
		return simplePreview;
	}
	
	public BlogPreviewOverlay getPreview()
	{
		if (preview == null)
		{
			// If initPreview was not called, the overlay is built with this list in place of an
			// activity and still delegates navigation here.
			preview = new BlogPreviewOverlay(getContext(), this);
			preview.setNavigationDelegate(this);
		}
		return preview;
	}
	
	/**
	 * Counts only fully visible rows. With positions 4 to 10 on screen, the first row's top at -20
	 * and the last row inside the height, start becomes 5 and the count is 6.
	 */
	private int getVisibleCells() {
		int start = getFirstVisiblePosition();
		if(getChildAt(0) == null || getChildAt(0).getTop() < 0) {
			start++;
		}
		int end = getLastVisiblePosition();
		if(getChildAt(getChildCount() - 1) == null || getChildAt(getChildCount() - 1).getBottom() > getHeight()) {
			end--;
		}
		return end - start + 1;
	}
	
	public void selectBlog(int i) {
		if(i == selectedBlogIndex) { 
			return;
		}
		final boolean up;
		if(i > selectedBlogIndex) {
			up = true;
		}
		else {
			up = false;
		}
		// -1 means there is nothing to unhighlight; passing -1 clears the selection without
		// scrolling.
		if(selectedBlogIndex >= 0) {
			getBlogCellAtPosition(selectedBlogIndex).highlight(false);
		}
		selectedBlogIndex = i;
		if(selectedBlogIndex >= 0) {
			getBlogCellAtPosition(selectedBlogIndex).highlight(true);
			int visible = getVisibleCells();
			// Half the visible rows (integer division) are added in the direction of travel. With
			// 6 visible rows and a move from 4 to 5, the target is 8, so rows past the selection
			// come into view; the target is then clamped to 0..count-1.
			int scrollPos = (int)Math.floor(visible/2);
			int scrollTo = selectedBlogIndex;
			if(up) {
				scrollTo += scrollPos;
			}
			else {
				scrollTo -= scrollPos;
			}
			
			if(scrollTo < 0) {
				scrollTo = 0;
			}
			if(scrollTo > getAdapter().getCount() - 1) {
				scrollTo = getAdapter().getCount() - 1;
			}
			
			final int scrollToF = scrollTo;
			UIHelper.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					smoothScrollToPosition(scrollToF);
				}
			});
		}
	}

	@Override
	public TKBlogObject previewNextBlog() {
		TKBlogObject nextBlog = null;
		if(hasNextBlog() == false) {
			nextBlog = null;
		}
		else {
			// "Next" is the lower adapter position, so hasNextBlog needs an index above 0;
			// "previous" goes to the higher position, limited by count - 1.
			int newIndex = selectedBlogIndex - 1;
			nextBlog = getBlogAtPosition(newIndex);
			if(nextBlog == null) {
				nextBlog = null;
			}
			else {
				selectBlog(newIndex);
			}
		}
		return nextBlog;
	}

	@Override
	public TKBlogObject previewPreviousBlog() {
		TKBlogObject previousBlog = null;
		if(hasPreviousBlog() == false) {
			previousBlog = null;
		}
		else {
			int newIndex = selectedBlogIndex + 1;
			previousBlog = getBlogAtPosition(newIndex);
			if(previousBlog == null) {
				previousBlog = null;
			}
			else {
				selectBlog(newIndex);
			}
		}
		return previousBlog;
	}
	
	@Override
	public boolean hasPreviousBlog()
	{
		return selectedBlogIndex < getAdapter().getCount() - 1;
	}

	@Override
	public boolean hasNextBlog()
	{
		return selectedBlogIndex > 0;
	}

	@Override
	public void previewClosed()
	{
		selectBlog(-1);
	}
	
	@Override
	public void blogSelected(TKBlogObject blog) {
		if(blog != null) {
			// find blog and select it
			for(int i = 0; i < getAdapter().getCount(); i++) {
				TKBlogObject bo = getBlogAtPosition(i);
				// Matches by identity rather than equals, and stops at the first hit.
				if(bo != null && bo == blog) {
					selectBlog(i);
					break;
				}
			}
		}
	}

	private TKBlogObject getBlogAtPosition(int pos) {
		// The adapter must be a BlogActivity.BlogListAdapter; any other adapter makes this cast
		// fail.
		return ((BlogActivity.BlogListAdapter)getAdapter()).getBlogAt(pos);
	}

	public void onPictureClicked(BlogCell cell)
	{
		// The overlay opens only when the cell's shouldHideDeleteButton returns false. The second
		// argument differs per handler: comment 0, audio 1, picture 2, video 3.
		if(!cell.shouldHideDeleteButton()) {
			getPreview().previewBlog(cell.getBlog(), 2);
		}
		shouldHideDeleteButtons();
	}

	public void onVideoClicked(BlogCell cell)
	{
		if(!cell.shouldHideDeleteButton()) {
			getPreview().previewBlog(cell.getBlog(), 3);
		}
		shouldHideDeleteButtons();
	}

	public void onAudioClicked(BlogCell cell)
	{
		if(!cell.shouldHideDeleteButton()) {
			getPreview().previewBlog(cell.getBlog(), 1);
		}
		shouldHideDeleteButtons();
	}

	public void onCommentClicked(BlogCell cell)
	{
		if(!cell.shouldHideDeleteButton()) {
			getPreview().previewBlog(cell.getBlog(), 0);
		}
		shouldHideDeleteButtons();
	}
}
