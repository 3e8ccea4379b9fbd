/*
 * Feeds a published trip incrementally: getGPSValues and getBlogs each drop every entry up to and
 * including the last abscissa they returned before, so repeated polling hands back only new data.
 * Each stream's mark lives in its own field, and zero means nothing has been returned yet. Before
 * filtering, getBlogs also rechecks the downloaded-file status of each blog.
 */
package com.teldafen.ui.activities.map.module;

import com.teldafen.models.DataBuffer;
import com.teldafen.models.DataPoint;
import com.teldafen.models.blog.TKBlogObject;
import com.teldafen.models.roulette.PublishedBlogObject;
import com.teldafen.models.roulette.PublishedTrip;
import com.teldafen.utils.BinarySearch;

import java.util.ArrayList;
import java.util.List;

public class RealTimeTripModule extends PublishedTripModule {
	/**
	 * Abscissa of the last GPS point and last blog returned. At 0, the next call returns
	 * everything.
	 */
	private double mLastGPSValueAbs = 0;
	private double mLastBlogAbs = 0;
	
	public RealTimeTripModule(PublishedTrip publishedTrip) {
		super(publishedTrip);
	}
	
	@Override
	protected DataBuffer getGPSValues() {
		DataBuffer gpsValues = super.getGPSValues();
		
		// Binary search assumes the points are sorted by ascending abscissa.
		if(mLastGPSValueAbs > 0)
			removeAlreadyAddedValues(gpsValues.getPoints(), mLastGPSValueAbs, 
					new BinarySearch.Extractor<DataPoint, Double>() {
						@Override
						public Double extractValue(DataPoint element) {
							return element.getAbscissa();
						}
					},
					new BinarySearch.Comparator<Double>() {
						@Override
						public int compare(Double lhs, Double rhs) {
							return Double.compare(lhs, rhs);
						}
					});
		
		// An empty result leaves the mark unchanged.
		if(gpsValues.getPointsCount() > 0)
			mLastGPSValueAbs = gpsValues.getPoint(gpsValues.getPointsCount() - 1).getAbscissa();
		return gpsValues;
	}
	
	@Override
	protected ArrayList<TKBlogObject> getBlogs(DataBuffer buf) {
		ArrayList<TKBlogObject> blogs = super.getBlogs(buf);

		for(TKBlogObject blog : blogs) {
			// Every blog returned by super is cast, so each must be a PublishedBlogObject.
			PublishedBlogObject publishedBlog = (PublishedBlogObject)blog;
			publishedBlog.checkDownloadedFilesStatus(true);
		}
		
		if(mLastBlogAbs > 0)
			removeAlreadyAddedValues(blogs, mLastBlogAbs, 
					new BinarySearch.Extractor<TKBlogObject, Double>() {
						@Override
						public Double extractValue(TKBlogObject element) {
							return element.getAbscissa();
						}
					},
					new BinarySearch.Comparator<Double>() {
						@Override
						public int compare(Double lhs, Double rhs) {
							return Double.compare(lhs, rhs);
						}
					});
		
		if(blogs.size() > 0)
			mLastBlogAbs = blogs.get(blogs.size() - 1).getAbscissa();
		return blogs;
	}
	
	private <E> void removeAlreadyAddedValues(List<E> values, double lastValueAbs,
			BinarySearch.Extractor<E, Double> extractor,
			BinarySearch.Comparator<Double> comparator) {
		// Removes indices 0 through the found index, including the marked entry. For abscissas
		// [10, 20, 30, 40] with mark 20, index 1 removes two entries and leaves [30, 40]. A
		// negative index removes nothing.
		int lastValueIndex = BinarySearch.search(values, lastValueAbs, extractor, comparator);
	
		for(int i = 0; i <= lastValueIndex; i++)
			values.remove(0);
	}

}
