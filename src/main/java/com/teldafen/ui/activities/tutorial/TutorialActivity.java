package com.teldafen.ui.activities.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teldafen.ui.activities.TKFragmentActivity;
import com.teldafen.ui.views.tutorial.BlogsTutorialFragment;
import com.teldafen.ui.views.tutorial.GPSAcquisitionTutorialFragment;
import com.teldafen.ui.views.tutorial.TeldafenTutorial;
import com.teldafen.ui.views.tutorial.RealTimeTutorialFragment;
import com.teldafen.ui.views.tutorial.SharingTutorialFragment;
import com.teldafen.ui.views.tutorial.TripTutorialFragment;
import com.trekea.androidapp.R;

/**
 * Tutorial of NUMBER_OF_PAGES swipeable pages, with an "n / total" counter and previous, next and
 * skip buttons.
 */
public class TutorialActivity extends TKFragmentActivity
{
	/**
	 * Number of different fragment.
	 */
	private static final int NUMBER_OF_PAGES = 6;
	
	/**
	 * Pager of this activity.
	 */
	private ViewPager viewPager;
	
	/**
	 * Adapter which manages each fragment of this activity.
	 */
    private MyFragmentPagerAdapter myFragmentPageAdapter;
    
    /**
     * Indicates current fragment of the view pager.
     */
    TextView currentPage;
    
    /**
     * Indicates the total number of fragments of the view pager.
     */
    TextView totalPages;
    
    /**
     * Button if we needs to change to the next fragment.
     */
    Button next;
    
    /**
     * Button if we need to change to the previous fragment.
     */
    Button previous;
    
    /**
     * Button to skip this tutorial.
     */
    Button skip;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activities_tutorial_tutorialactivity);
		
		myFragmentPageAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
		
		currentPage = (TextView) findViewById(R.id.tutorial_current_page);
		totalPages = (TextView) findViewById(R.id.tutorial_nb_page_total);
		// The total never changes, so it is written once. currentPage holds only the number, e.g.
		// "3" shown beside " / 6".
		totalPages.setText(" / "+NUMBER_OF_PAGES);
		
		next = (Button) findViewById(R.id.tutorial_button_next);
		next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeNextViewPager();					
			}
		});
		previous = (Button) findViewById(R.id.tutorial_button_previous);
		previous.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changePreviousViewPager();
			}
		});
		
		skip = (Button) findViewById(R.id.tutorial_button_skip);
		skip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		viewPager = (ViewPager) findViewById(R.id.tutorial_fragment_content);
        viewPager.setAdapter(myFragmentPageAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				updateNavigation(position);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
        
        // Clamps the requested start page into 0..NUMBER_OF_PAGES-1. For example, 9 becomes 5 and
        // -2 becomes 0.
        int page = getIntent().getExtras().getInt("Page");
        if (page < 0)
        	page = 0;
        if (page >= NUMBER_OF_PAGES)
        	page = NUMBER_OF_PAGES-1;
        viewPager.setCurrentItem(page);
        // The pager already sits on item 0, so setCurrentItem(0) selects no new page and
        // onPageSelected does not fire; the labels are set here instead.
        if(page == 0){
        	updateNavigation(page);
        }
	}
	
	/**
	 * Display the current page, allow you to display the previous and/or next page.
	 * @param pageNbr number of the current displayed page.
	 */
	private void updateNavigation(int pageNbr)
	{
		// pageNbr is zero-based and the label is one-based, e.g. index 5 shows "6".
		currentPage.setText(""+(pageNbr+1));
		previous.setVisibility((viewPager.getCurrentItem() > 0 ? View.VISIBLE : View.INVISIBLE));
		next.setVisibility(View.VISIBLE);
		// On the last page (index 5) the button reads "done", and pressing it closes the activity.
		next.setText((viewPager.getCurrentItem() < NUMBER_OF_PAGES - 1 ? R.string.next : R.string.done));
	}
	
	/**
	 * Change the current fragment by the next one. If it is the last displays, it finish the view.
	 */
	private void changeNextViewPager()
	{
		// The last index is NUMBER_OF_PAGES - 1; next on that page ends the tutorial instead of
		// moving.
		if (viewPager.getCurrentItem() < NUMBER_OF_PAGES - 1)
			viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
		else // Done !
		{
			finish();
		}
	}
	
	/**
	 * Change the current fragment by the previous one. If it is the first displayed, nothing happen.
	 */
	private void changePreviousViewPager()
	{
		if (viewPager.getCurrentItem() > 0)
			viewPager.setCurrentItem(viewPager.getCurrentItem()-1);
	}
	
	/**
	 * An adapter which allows us through a view pager "slide" fragments.
	 */
	private class MyFragmentPagerAdapter extends FragmentPagerAdapter
	{
		/**
		 * Base constructor.
		 * @param fm FragmentManager.
		 */
		public MyFragmentPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}
		
		@Override
		public Fragment getItem(int index)
		{
			// The pager only asks for indexes below getCount(), so the cases here must cover
			// 0..NUMBER_OF_PAGES-1 in display order.
			Fragment ret = null;
			switch(index)
			{
			case 0:
				ret = GPSAcquisitionTutorialFragment.newInstance("GPS acquistion");
				break;
			case 1:
				ret = BlogsTutorialFragment.newInstance("Blogs");
				break;
			case 2:
				ret = TripTutorialFragment.newInstance("Trips");
				break;
			case 3:
				ret = SharingTutorialFragment.newInstance("Sharing");
				break;
			case 4:
				ret = RealTimeTutorialFragment.newInstance("RealTime");
				break;
			case 5:
				ret = TeldafenTutorial.newInstance("Teldafen");
				break;
			}
			return ret;
		}
		
		@Override
		public int getCount()
		{
			// Must match the number of cases in getItem and the " / 6" label.
			return NUMBER_OF_PAGES;
		}
		
	}
}
