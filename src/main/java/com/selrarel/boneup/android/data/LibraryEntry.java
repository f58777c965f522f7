/*
 * Holds the fields shown for one library item, filled in through package-private setters by the
 * local and remote library loaders and read through public getters; it is Serializable so those
 * loaders can write whole lists of entries to app files.
 */
package com.selrarel.boneup.android.data;

import java.io.Serializable;
import java.util.Date;

public final class LibraryEntry implements Serializable
{
	private String id;
	private String description;
	private String source;
	private BundleType type;
	private Date timestamp;
	private String annotation;
	private int sectionCount;
	private int cardCount;
	private String file;
	/**
	 * Size as given in the remote index; entries built locally keep zero.
	 */
	private long size;
	/**
	 * Fixed at construction: true for entries built from installed packs, false for entries parsed
	 * from the remote index.
	 */
	private final boolean local;

	LibraryEntry( boolean local )
	{
		this.local = local;
	}

	public String getSource()
	{
		return source;
	}

	void setCardCount( int cardCount )
	{
		this.cardCount = cardCount;
	}

	void setSize( long size )
	{
		this.size = size;
	}

	void setType( BundleType type )
	{
		this.type = type;
	}

	void setSource( String source )
	{
		this.source = source;
	}

	void setTimestamp( Date timestamp )
	{
		this.timestamp = timestamp;
	}

	void markAdded( boolean added )
	{
	}

	public int getCardCount()
	{
		return cardCount;
	}

	void setSectionCount( int sectionCount )
	{
		this.sectionCount = sectionCount;
	}

	void setDescription( String description )
	{
		this.description = description;
	}

	public String getDescription()
	{
		return description;
	}

	void setId( String id )
	{
		this.id = id;
	}

	public long getSize()
	{
		return size;
	}

	void setFile( String file )
	{
		this.file = file;
	}

	public String getId()
	{
		return id;
	}

	void setAnnotation( String annotation )
	{
		this.annotation = annotation;
	}

	public String getFile()
	{
		return file;
	}

	public String getAnnotation()
	{
		return annotation;
	}

	public Date getTimestamp()
	{
		return timestamp;
	}

	public int getSectionCount()
	{
		return sectionCount;
	}

	public BundleType getType()
	{
		return type;
	}

	public boolean isLocal()
	{
		return local;
	}
}
