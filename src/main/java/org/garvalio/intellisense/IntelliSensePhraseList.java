/*
 * Keeps a case-insensitively sorted set of phrases and exposes, as a Swing list model, only those
 * that start with the current prefix and are no longer than a column limit. Adding phrases, adding
 * a filter, removing a phrase, or changing the prefix or the limit rebuilds the cached working
 * array through updateWorkingSet and fires a contents-changed event, so getElementAt and getSize
 * read that snapshot. Reject filters are remembered, so they drop matching phrases already stored
 * and any added later.
 */
package org.garvalio.intellisense;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.swing.AbstractListModel;

public class IntelliSensePhraseList extends AbstractListModel {

	private SortedSet backingPhrases;

	private Object[] workingSet;

	private String workingPrefix;

	private int maxColumns;

	public IntelliSensePhraseList() {
		super();
		// The comparator ignores case, so "Foo" and "foo" are one entry and the one added first is
		// kept.
		backingPhrases = new TreeSet( StringComparatorFactory.getComparator() );
		// setPrefix runs while maxColumns is still 0, so this first working set is empty;
		// setMaxWordLength(0) then lifts the limit and rebuilds.
		setPrefix( "" );
		setMaxWordLength( 0 );
	}

	public int getBackingPhraseCount() {
		return backingPhrases.size();
	}

	public void clearAll() {
		backingPhrases.clear();
		setPrefix( "" );
	}

	private List filterPatternSet = new ArrayList();

	/**
	 * Uses matches(), so the pattern must cover the whole phrase, not just part of it.
	 */
	public void addRejectFilter( Pattern expression ){
		filterPatternSet.add( expression );
		for( Iterator i = backingPhrases.iterator(); i.hasNext(); ){
			if( expression.matcher( (String)i.next() ).matches() ){
				i.remove();
			}
		}
		updateWorkingSet();
	}

	public void addPhrase( String s ){
		addPhrases( new String[]{ s });
	}

	public void addPhrases( String[] s ){
		nextPhrase: for( int i=0; i<s.length; i++ ){
			// Null entries and phrases shorter than two characters, such as "a", are dropped
			// silently.
			if( s[i] == null || s[i].length() < 2 ){
				continue;
			}
			for( Iterator f = filterPatternSet.iterator(); f.hasNext(); ){
				if( ((Pattern)f.next()).matcher( s[i] ).matches() ){
					continue nextPhrase;
				}
			}
			backingPhrases.add( s[i] );
		}
		updateWorkingSet();
	}

	public SortedSet getBackingPhrasesStartingWith( String prefix ){
		// The upper bound is exclusive and the comparator ignores case, so prefix "ab" returns
		// "abc" and "ABx" but not "ac"; the result is a live view of the backing set.
		return backingPhrases.subSet( prefix, prefix + Character.MAX_VALUE );
	}

	public void setPrefix( String newPrefix ) {
		if( newPrefix == null ){
			newPrefix = "";
		}
		workingPrefix = newPrefix;
		updateWorkingSet();
	}

	private void updateWorkingSet(){
		workingSet = getBackingPhrasesStartingWith( workingPrefix ).toArray();
		ArrayList f = new ArrayList( workingSet.length );
		for( int i=0; i<workingSet.length; i++ ){
			String  currentString = (String)workingSet[i];
			// Phrases longer than the column limit stay stored but are hidden from the list.
			if( currentString.length() <= maxColumns ){
				f.add( currentString );
			}
		}
		workingSet = f.toArray();
		fireContentsChanged( this, 0, workingSet.length -1 );
	}

	public Object getElementAt(int index) {
		return workingSet[ index ];
	}

	public int getSize() {
		return workingSet.length;
	}

	public void removeActive( int viewIndex ){
		// viewIndex indexes the filtered working set, not the backing set.
		backingPhrases.remove( workingSet[ viewIndex ] );
		updateWorkingSet();
	}

	public void setMaxWordLength( int maxPossible ){
		// Zero or a negative value means no limit; an unchanged limit returns early and fires no
		// event.
		if( maxPossible  <= 0 ){
   			maxPossible = Integer.MAX_VALUE;
      }
		if( maxColumns == maxPossible ){
			return;
		}
		maxColumns = maxPossible;
		updateWorkingSet();
	}

}
