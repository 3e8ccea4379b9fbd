package com.teldafen.utils;

import java.util.List;

/**
 * Can be used to a search operation on a list of values that are sorted (the list must be sorted).
 * 
 *
 */
public class BinarySearch {

	public static <E,V> int search(List<E> where, V searchedValue, Extractor<E,V> extractor, Comparator<V> comparator) {
		
		int lIndex = 0;
		int hIndex = where.size() - 1;
		if(hIndex < 0) {
			return -1;
		}

		if(extractor.extractValue(where.get(lIndex)).equals(searchedValue)) {
			return lIndex;
		}
		else if(extractor.extractValue(where.get(hIndex)).equals(searchedValue)) {
			return hIndex;
		}

		int cIndex;
		while(true) {
			cIndex = (hIndex + lIndex) / 2;
			V currentVoucherDate = extractor.extractValue(where.get(cIndex));
			if(currentVoucherDate.equals(searchedValue)) {
				return cIndex;
			}
			else {
				
				if(comparator.compare(currentVoucherDate, searchedValue) > 0) {
					if(hIndex == cIndex) {
						return -1;
					}
					hIndex = cIndex;
				}
				else {
					if(lIndex == cIndex) {
						return -1;
					}
					lIndex = cIndex;
				}
			}
		}

	}
	

	public interface Extractor<E,V> {
		V extractValue(E element);
	}

	
	public interface Comparator<V> {
		/**
		 * @return > 0 if v1 > v2, 0 if v1 = v2, < 0 of v2 > v1
		 */
		int compare(V value1, V value2);
	}

}
