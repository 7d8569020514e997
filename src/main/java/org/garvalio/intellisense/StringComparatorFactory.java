/*
 * Hands out one shared comparator, created on first use, that orders strings with
 * String.compareToIgnoreCase.
 */
package org.garvalio.intellisense;

import java.util.Comparator;

/** Comparator factory */
public class StringComparatorFactory {

	public static Comparator getComparator(){
		return getIgnoreCaseComparator();
	}

	static private Comparator COMPARATOR_IGNORE_CASE;


	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	static final synchronized Comparator getIgnoreCaseComparator(){
		if( COMPARATOR_IGNORE_CASE == null ){
			COMPARATOR_IGNORE_CASE = 		 new Comparator(){
							public int compare( Object key, Object element ){
								return ((String)key).compareToIgnoreCase( (String)element );
							}
						};
		}
		return COMPARATOR_IGNORE_CASE;
	}

}
