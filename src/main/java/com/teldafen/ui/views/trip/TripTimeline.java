/*
 * A slider view built from an inflated layout: a bar, a dragger, pagination text and a comment box
 * whose arrow follows the dragger. Touches on the bar turn an x coordinate into one of
 * mPointsCount evenly spaced indices. Down and move let the dragger follow the finger and report
 * index changes, and up snaps it to the index centre and reports a validated index. Widths are
 * read in onWindowFocusChanged, and until then mTotalWidth is 0 and touches are ignored. The
 * dragger and arrow are anchored to the left edge in the first half and to the right edge in the
 * second half, with the pagination text on the far side.
 */
package com.teldafen.ui.views.trip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldafen.ui.widgets.EllipsizingTextView;
import com.trekea.androidapp.R;

import java.util.ArrayList;

public class TripTimeline extends RelativeLayout {
	public static final int DRAGGER_STYLE__PLAY=1;
	public static final int DRAGGER_STYLE__BLACK_TREKKER=2;
	public static final int DRAGGER_STYLE__BLUE_TREKKER=3;
	public static final int DRAGGER_STYLE__GRAY=4;
	
	public static final int EVENT_ID__INDEX_CHANGED=1;
	public static final int EVENT_ID__INDEX_VALIDATED=2;
	
	private View mVBar;
	private TextView mDragger;
	private TextView mTxtPagination;
	private int mDraggerWidth;
	private int mTotalWidth;
	/**
	 * Starts at 2, so the span formula's divisor (count - 1) is not zero before setPointsCount is
	 * called.
	 */
	private int mPointsCount=2;
	/**
	 * Pixel distance between the centres of neighbouring indices: a 500 px view with a 50 px
	 * dragger and 10 points gives 450 / 9 = 50.
	 */
	private float mDraggerSpan;
	/**
	 * Last index sent to listeners, updated only by touches and never by setDraggerAtIndex.
	 */
	private int mDraggerPosition;
	private boolean mExpanded=false;
	/**
	 * Chooses whether leftMargin or rightMargin sets the dragger and arrow positions.
	 */
	private boolean mDraggerInFirstHalf=true;
	private ImageView mImgArrow;
	private View mCommentBox;
	private EllipsizingTextView mTxtComment;
	private TextView mTxtWholeComment;
	private ImageView mImgExpand;
	/**
	 * The arrow's offset from the dragger, read once from the layout; it is used as the right
	 * margin offset too when anchored right.
	 */
	private int mDefaultArrowLeftMargin;
	private GestureDetector mDetectorBar;
	private ArrayList<Listener> listeners=new ArrayList<Listener>();
	class SliderBarGesture implements GestureDetector.OnGestureListener{
		@Override
		public boolean onDown(MotionEvent e) {
			moveOnBar(e.getX());
			return true;
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,	float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	}
	public  interface Listener {
		void indexChanged(int index);
		void indexValidated(int index);
	}
	public TripTimeline(Context context) {
		this(context,null);
	}

	public TripTimeline(Context context, AttributeSet attrs) {
		super(context,attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_trip_time_line,this,true);
		mVBar=findViewById(R.id.bar);
		mDragger=(TextView)findViewById(R.id.dragger);
		mTxtPagination=(TextView)findViewById(R.id.pagination);
		mImgArrow=(ImageView)findViewById(R.id.img_comment_box_arrow);
		mCommentBox=findViewById(R.id.comment_box);
		mTxtComment=(EllipsizingTextView)findViewById(R.id.txt_comment);
		mTxtComment.setMaxLines(1);
		// The expand button is shown only while the one-line comment is cut short.
		mTxtComment.addEllipsizeListener(new EllipsizingTextView.EllipsizeListener() {
			@Override
			public void ellipsizeStateChanged(boolean ellipsized) {
				mImgExpand.setVisibility(ellipsized?View.VISIBLE:View.GONE);
			}
		});
		mTxtWholeComment=(TextView)findViewById(R.id.txt_whole_comment);
		mImgExpand=(ImageView)findViewById(R.id.btn_comment_expand);
		mDefaultArrowLeftMargin=((LayoutParams) mImgArrow.getLayoutParams()).leftMargin;
		mImgExpand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expandOrCollapseComment();
			}
		});
		mDetectorBar=new GestureDetector(getContext(), new SliderBarGesture());
		mVBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Down and move drag freely, and up snaps. Other actions such as cancel return
				// false and leave the dragger where it is.
				switch(event.getActionMasked()){
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					moveOnBar(event.getX());
					break;
				case MotionEvent.ACTION_UP:
					upOnBar(event.getX());
					break;
				default:
					return false;
				}
				return true;
			}
		});
	}

	public void setPointsCount(int count) {
		this.mPointsCount = count;
		// If the view has not been measured yet, widths are 0 and the span stays wrong until
		// onWindowFocusChanged recomputes it.
		mDraggerSpan=(float)(mTotalWidth-mDraggerWidth)/(mPointsCount-1);
	}
	public void setDragger(int draggerStyle) {
		setDragger(draggerStyle,null);
	}
	public void setDragger(int draggerStyle,String txt) {
		// An unknown style keeps the current background, but the text below is still set.
		switch (draggerStyle) {
		case DRAGGER_STYLE__PLAY:
			mDragger.setBackgroundResource(R.drawable.trip_timeline_dragger_play);
			break;
		case DRAGGER_STYLE__BLACK_TREKKER:
			mDragger.setBackgroundResource(R.drawable.trip_timeline_dragger);
			break;
		case DRAGGER_STYLE__BLUE_TREKKER:
			mDragger.setBackgroundResource(R.drawable.trip_timeline_dragger_blue);
			break;
		case DRAGGER_STYLE__GRAY:
			mDragger.setBackgroundResource(R.drawable.trip_timeline_dragger_gray);
			break;
		default:
		}
		mDragger.setText((txt==null)?"":txt);
	}
	/**
	 * handling when press on comment's expand button
	 */
	protected void expandOrCollapseComment() {
		// Swaps between the one-line ellipsized view and the full text view, and the icon shows
		// the next action.
		if(mExpanded){
			mTxtComment.setVisibility(View.VISIBLE);
			mTxtWholeComment.setVisibility(View.GONE);
			mImgExpand.setImageResource(R.drawable.btn_comment_expand);
		}else {
			mTxtComment.setVisibility(View.GONE);
			mTxtWholeComment.setVisibility(View.VISIBLE);
			mImgExpand.setImageResource(R.drawable.btn_comment_close);
		}
		mExpanded=!mExpanded;
	}
	/**
	 * @return the x coordinate of the center point of dragger
	 */
	private int getDraggerCenterCoordinateFromPosition(int index) {
		// With fewer than two points every index sits at the left end.
		if(mPointsCount<2)
			return mDraggerWidth/2;
		// With span 50 and width 50, index 3 gives 3 * 50 + 25 = 175.
		return (int)(index*mDraggerSpan+mDraggerWidth/2D);
	}
	private int indexFromCoordinate(float coord_x) {
		int index;
		// With one or two points, the left or right half of the view picks the first or last
		// index.
		if(mPointsCount<3){
			index=(coord_x>mTotalWidth/2)?mPointsCount-1:0;
		}else if(coord_x<mDraggerWidth/2){
			index=0;
		}else if(coord_x>mTotalWidth-mDraggerWidth/2){
			index=mPointsCount-1;
		}else{
			int pos0=getDraggerCenterCoordinateFromPosition(0);
			// Rounds to the nearest centre. With pos0 25 and span 50, x 80 gives 1 + 30 / 50 =
			// 1.6, so index 1, and x 100 (the midpoint of 75 and 125) gives index 2. For x between
			// 25 and 50 the fraction is negative and truncates to 0.
			index=(int)(1+(coord_x-(pos0+mDraggerSpan/2))/mDraggerSpan);
		}
		return index;
	}
	public void setDraggerAtIndex(int index){
		// Programmatic placement sends no event and leaves mDraggerPosition unchanged.
		positionDragger(getDraggerCenterCoordinateFromPosition(index), index, false);
	}
	/**
	 * A fractional index such as 2.5 with span 50 puts the dragger 25 px past index 2's centre.
	 * The half side is chosen from the whole part only.
	 */
	public void setDraggerAtIndex(float index_float){
		int index=(int)index_float;
		float span=index_float-index;
		if(span==0){
			setDraggerAtIndex(index);
			return;
		}
		positionDragger((int)(getDraggerCenterCoordinateFromPosition(index)+span*mDraggerSpan), index, false);
	}
	private void positionDragger(int dragger_x,int index,boolean notifyEvent) {
		// With 10 points, indices 0 to 5 count as the first half, since 10 / 2 = 5.
		boolean firstHalf=(index<=mPointsCount/2);
		// Anchoring rules are swapped only when the dragger crosses halves.
		if(mDraggerInFirstHalf!=firstHalf){
			mDraggerInFirstHalf=firstHalf;
			updatePaginationPosition();
		}
		LayoutParams lp = (LayoutParams)mDragger.getLayoutParams();
		LayoutParams alp = (LayoutParams)mImgArrow.getLayoutParams();
		int margin;
		if(mDraggerInFirstHalf){
			margin=dragger_x-mDraggerWidth/2;
			lp.leftMargin = margin;
			alp.leftMargin = margin+mDefaultArrowLeftMargin;
		}else{
			// Distance from the dragger's right edge to the parent's right edge, total - (x +
			// width / 2).
			margin=mTotalWidth-(mDraggerWidth/2+dragger_x);
			lp.rightMargin = margin;
			alp.rightMargin=margin+mDefaultArrowLeftMargin;
		}
		mDragger.setLayoutParams(lp);
		mImgArrow.setLayoutParams(alp);
		// Moving within the same slot sends no repeated change events.
		if(notifyEvent && mDraggerPosition!=index){
			mDraggerPosition=index;
			fireEvent(EVENT_ID__INDEX_CHANGED);
		}
	}
	private void updatePaginationPosition() {
		LayoutParams txtLP=(LayoutParams)mTxtPagination.getLayoutParams();
		LayoutParams draggerLP=(LayoutParams)mDragger.getLayoutParams();
		LayoutParams arrowLP=(LayoutParams)mImgArrow.getLayoutParams();
		if(mDraggerInFirstHalf){
			// addRule with 0 removes a rule. The opposite anchor and margin are cleared so
			// leftover values from the other side do not pull the views.
			txtLP.addRule(LEFT_OF,0);
			txtLP.addRule(RIGHT_OF,R.id.dragger);
			draggerLP.addRule(ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
			draggerLP.addRule(ALIGN_PARENT_RIGHT,0);
			draggerLP.rightMargin=0;
			arrowLP.addRule(ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
			arrowLP.addRule(ALIGN_PARENT_RIGHT,0);
			arrowLP.rightMargin=0;
		}else{
			txtLP.addRule(LEFT_OF,R.id.dragger);
			txtLP.addRule(RIGHT_OF,0);
			draggerLP.addRule(ALIGN_PARENT_LEFT,0);
			draggerLP.addRule(ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
			draggerLP.leftMargin=0;
			arrowLP.addRule(ALIGN_PARENT_LEFT,0);
			arrowLP.addRule(ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
			arrowLP.leftMargin=0;
		}
		mDragger.setLayoutParams(draggerLP);
		mImgArrow.setLayoutParams(arrowLP);
		mTxtPagination.setLayoutParams(txtLP);
	}
	public void setPaginationText(String txt) {
		mTxtPagination.setText(txt);
	}
	public void displayComment(String comment) {
		mCommentBox.setVisibility(View.VISIBLE);
		mImgArrow.setVisibility(View.VISIBLE);
		mTxtComment.setText(comment);
		mTxtWholeComment.setText(comment);
		mTxtComment.setVisibility(View.VISIBLE);
		mTxtWholeComment.setVisibility(View.GONE);
		// The starting button state comes from the current ellipsize state, and the constructor's
		// listener updates it if that changes.
		mImgExpand.setVisibility(mTxtComment.isEllipsized()?View.VISIBLE:View.GONE);
		mImgExpand.setImageResource(R.drawable.btn_comment_expand);
		mExpanded=false;
	}
	public void hideComment() {
		// INVISIBLE keeps the views' space, so the rest of the layout does not shift.
		mCommentBox.setVisibility(View.INVISIBLE);
		mImgArrow.setVisibility(View.INVISIBLE);
	}
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// Sizes are known only after layout. Taking them here sets the nonzero mTotalWidth that
		// the touch handlers need.
		this.mDraggerWidth=mDragger.getWidth();
		this.mTotalWidth=getWidth();
		mDraggerSpan=(float)(mTotalWidth-mDraggerWidth)/(mPointsCount-1);
	}

	private void upOnBar(float coord_x) {
		if(mTotalWidth==0)
			return;
		int index = indexFromCoordinate(coord_x);
		// Snaps to the index centre, then the validated event fires even if the index did not
		// change.
		positionDragger(getDraggerCenterCoordinateFromPosition(index),index,true);
		fireEvent(EVENT_ID__INDEX_VALIDATED);
	}
	private void moveOnBar(float coord_x) {
		if(mTotalWidth==0)
			return;
		// The raw finger x moves the dragger smoothly, while the index is worked out separately.
		positionDragger((int)coord_x,indexFromCoordinate(coord_x),true);
	}

	public void addListener(Listener l){
		listeners.add(l);
	}
	/**
	 * Both events report mDraggerPosition.
	 */
	private void fireEvent(int eventId){
		for(Listener l:listeners){
			switch(eventId){
			case EVENT_ID__INDEX_CHANGED:
				l.indexChanged(mDraggerPosition);
				break;
			case EVENT_ID__INDEX_VALIDATED:
				l.indexValidated(mDraggerPosition);
				break;
			}
		}
	}
	
}
