/*
 * Orders Date values chronologically, earliest first, by delegating to Date.compareTo.
 */
package com.selrilor.application;

import java.util.Comparator;
import java.util.Date;

public class ComparatorData implements Comparator<Date> {

	public int compare(Date lhs, Date rhs) {				
		return  lhs.compareTo(rhs);
	}

}
