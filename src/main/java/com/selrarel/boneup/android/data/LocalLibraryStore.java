/*
 * Keeps a serialized list of LibraryEntry records for installed packs in the app file
 * lib-local.ser. load reads that list, starting empty when it cannot be read, then refresh rescans
 * the packs directory: a subdirectory with an index.json is rebuilt only when the manifest's
 * modification time differs from the cached one, entries for vanished directories are dropped, and
 * the file is rewritten only when something changed.
 */
package com.selrarel.boneup.android.data;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class LocalLibraryStore implements Serializable
{
	/**
	 * Pairs an entry with the index.json modification time it was built from.
	 */
	private static class CachedEntry implements Serializable
	{
		LibraryEntry item;
		long lastModified;
	}

	private final List< CachedEntry > entries = new ArrayList<>();

	/**
	 * Books and conversations count chapters as sections; story bundles count stories and sum
	 * cards over every chapter of every story; other kinds get zero. A book with chapters of 10
	 * and 15 cards gives 2 sections and 25 cards.
	 */
	private LibraryEntry buildEntry( File entryDir ) throws Exception
	{
		LibraryItem item = LibraryItem.read( entryDir );
		LibraryEntry entry = new LibraryEntry( true );
		entry.setId( item.getId() );
		entry.setDescription( item.getDescription() );
		entry.setType( item.getType() );
		entry.setTimestamp( item.getCreated() );
		entry.setAnnotation( item.getSource() );

		int sectionCount;
		int cardCount;

		if ( item instanceof BookItem )
		{
			BookItem book = (BookItem)item;

			sectionCount = book.getChapters().size();

			cardCount = 0;
			for ( Chapter chapter : book.getChapters() )
			{
				cardCount += chapter.getCardsCount();
			}
		}
		else if ( item instanceof ConversationBundle )
		{
			ConversationBundle conv = (ConversationBundle)item;

			sectionCount = conv.getChapters().size();

			cardCount = 0;
			for ( Chapter chapter : conv.getChapters() )
			{
				cardCount += chapter.getCardsCount();
			}
		}
		else if ( item instanceof BookBundle )
		{
			BookBundle bundle = (BookBundle)item;

			sectionCount = bundle.getStories().size();

			cardCount = 0;
			for ( Unit story : bundle.getStories() )
			{
				for ( Chapter chapter : story.getChapters() )
				{
					cardCount += chapter.getCardsCount();
				}
			}
		}
		else
		{
			sectionCount = 0;
			cardCount = 0;
		}

		entry.setSectionCount( sectionCount );
		entry.setCardCount( cardCount );

		return entry;
	}

	private CachedEntry findEntry( String id )
	{
		for ( CachedEntry entry: this.entries )
		{
			if ( entry.item.getId().equals( id ) )
				return entry;
		}
		return null;
	}

	static LocalLibraryStore load( Context context ) throws IOException
	{
		LocalLibraryStore cache = null;

		try ( InputStream file = context.openFileInput( "lib-local.ser" ); ObjectInputStream stream = new ObjectInputStream( file ) )
		{
			cache = (LocalLibraryStore)stream.readObject();
		}
		catch ( Exception e )
		{
		}

		// Any read failure, such as a missing file or an incompatible serialized form, falls back
		// to a new empty store.
		if ( cache == null )
		{
			cache = new LocalLibraryStore();
		}
		cache.refresh( context );

		return cache;
	}

	private void refresh( Context context ) throws IOException
	{
		File packsDir = Storage.getPacksDir( context );
		if ( !packsDir.isDirectory() )
		{
			// With no packs directory, an already empty store skips the write; otherwise it is
			// cleared and saved empty.
			if ( entries.isEmpty() )
				return;

			entries.clear();
		}
		else
		{
			Set< String > existingEntryIds = new HashSet<>();

			boolean needsSaving = false;

			for ( File entryDir : packsDir.listFiles() )
			{
				if ( !entryDir.isDirectory() )
					continue;

				File manifestFile = new File( entryDir, "index.json" );
				if ( !manifestFile.isFile() )
					continue;

				String entryId = entryDir.getName();
				existingEntryIds.add( entryId );

				CachedEntry oldEntry = findEntry( entryId );
				if ( oldEntry != null )
				{
					if ( oldEntry.lastModified == manifestFile.lastModified() )
						continue;
				}
				else
				{
					// A new pack's placeholder is added before building so the failure path below
					// can remove it like a stale entry.
					oldEntry = new CachedEntry();
					entries.add( oldEntry );
				}

				try
				{
					oldEntry.item = buildEntry( entryDir );
					oldEntry.lastModified = manifestFile.lastModified();
				}
				catch ( Exception e )
				{
					Log.e( context.toString(), "failed creating local item", e );
					// A pack that fails to build is dropped, and the removal is still saved.
					entries.remove( oldEntry );
				}
				needsSaving = true;
			}

			// Entries are kept by matching item ids against scanned directory names, which assumes
			// each pack's id equals its directory name.
			for ( Iterator< CachedEntry > iterator = entries.iterator(); iterator.hasNext(); )
			{
				CachedEntry entry = iterator.next();

				if ( !existingEntryIds.contains( entry.item.getId() ) )
				{
					iterator.remove();
					needsSaving = true;
				}
			}

			if ( !needsSaving )
				return;
		}

		try ( ObjectOutputStream stream = new ObjectOutputStream( context.openFileOutput( "lib-local.ser", Context.MODE_PRIVATE ) ) )
		{
			stream.writeObject( this );
		}
	}

	List< LibraryEntry > getLibraries()
	{
		List< LibraryEntry > list = new ArrayList<>( entries.size() );
		for ( CachedEntry entry: this.entries )
		{
			list.add( entry.item );
		}
		return list;
	}
}
