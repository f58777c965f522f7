/*
 * Static helpers for study sessions: display delays from text length or audio duration, distractor
 * texts ranked by similarity, an ordering that shuffles preferred cards ahead of the rest, and
 * lenient answer matching.
 */
package com.selrarel.boneup.android.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import com.selrarel.boneup.android.util.AppUtils;

public final class PackUtils
{
	public static long estimateDelay( long textLength )
	{
		// Texts up to 10 characters get a flat 4000; longer ones add 400 per character, so 20
		// characters give 4000 + 8000 = 12000.
		if ( textLength > 10 )
			return 4000l + 400l * textLength;
		else
			return 4000l;
	}

	public static long estimateDelayFor( Card item, long audioDuration )
	{
		if ( !item.hasAudio() )
			return 5000;

		// Three times the audio duration with a floor of 3000, plus 1500 with an image; 800 of
		// audio and an image give 3000 + 1500 = 4500.
		long delay = Math.max( 3000, Math.round( 3 * audioDuration ) );

		if ( item.hasImage() )
			delay += 1500;

		return delay;
	}

	/**
	 * Lowercases letters, drops digits and punctuation, collapses whitespace runs into one space
	 * and trims, so "  Hello,  World! " becomes "hello world".
	 */
	private static String normalize( String text )
	{
        StringBuilder out = new StringBuilder();

        boolean lastSpace = false;
        
        for ( char c : text.toCharArray() )
        {
        	if ( Character.isWhitespace( c ) )
        	{
        		if ( !lastSpace )
        		{
            		out.append( ' ' );
            		lastSpace = true;
        		}
        	}
        	else 
        	{
        		if ( Character.isLetter( c ) )
        		{
            		out.append( Character.toLowerCase( c ) );
        		}
        		lastSpace = false;
        	}
        }
        
		return out.toString().trim();
	}

	public static List< String > findSimilar( final Card entry, List< Card > collection, final boolean isForeign )
	{
		final String matchText = isForeign ? entry.getForeignText() : entry.getNativeText();

		List< String > similar = new ArrayList<>( collection.size() - 1 );

		for ( Card card : collection )
		{
			if ( entry == card )
				continue;

			String text = isForeign ? card.getForeignText() : card.getNativeText();
			
			if ( matchText.equals( text ) )
				continue;

			similar.add( text );
		}

		// most similar first
		Collections.sort( similar, ( s1, s2 ) -> Double.compare( AppUtils.similarity( matchText, s2 ), AppUtils.similarity( matchText, s1 ) ) );

		// At most three texts are returned: lists of four or more are cut to their first three.
		return similar.size() >= 4 ? similar.subList( 0, 3 ) : similar;
	}

	public static < C extends Card > List< C > prioritize( List< C > collection, Set< String > filterItems )
	{
		List< C > head = new ArrayList<>( collection.size() ); 
		List< C > tail = new ArrayList<>( collection.size() - filterItems.size() );
		
		for ( C item : collection )
		{
			if ( filterItems.contains( item.getId() ) )
				head.add( item );
			else
				tail.add( item );
		}

		Collections.shuffle( head );
		Collections.shuffle( tail );

		head.addAll( tail );

		return head;
	}

	/**
	 * Accepts input equal to any slash-separated alternative of the foreign text, or the whole
	 * text, after normalization; blank input never matches.
	 */
	public static boolean matchesName( final Card item, final String input )
	{
		if ( AppUtils.isBlank( input ) )
			return false;

		String normInput = normalize( input );

		String[] parts = item.getForeignText().split( "/" );
		for ( String part : parts )
		{
			if ( normInput.equals( normalize( part ) ) )
				return true;
		}

		if ( normInput.equals( normalize( item.getForeignText() ) ) )
			return true;

		return false;
	}

}
