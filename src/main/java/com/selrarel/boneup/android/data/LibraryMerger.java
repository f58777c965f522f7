package com.selrarel.boneup.android.data;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LibraryMerger
{
	public static List< LibraryEntry > loadLibraries( Context context ) throws IOException
	{
		// Copied so the cached remote list itself is not changed.
		List< LibraryEntry > entries = new ArrayList<>( RemoteLibraryCache.load( context ).getItems() );
		// a local entry replaces the remote one with the same id, otherwise it is put on top
		nextLocal:
		for ( LibraryEntry localEntry : LocalLibraryStore.load( context ).getLibraries() )
		{
			for ( int i = 0; i < entries.size(); i++ )
			{
				LibraryEntry remoteEntry = entries.get( i );
				if ( remoteEntry.getId().equals( localEntry.getId() ) )
				{
					entries.set( i, localEntry );
					continue nextLocal;
				}
			}
			// Each unmatched local entry goes to index 0, so several of them end up in reverse
			// load order.
			localEntry.markAdded( true );
			entries.add( 0, localEntry );
		}

		return entries;
	}

}
