/*
 * Builds a unit from JSON: the id must be present though it is not kept, title and notes default
 * to null, and each object in the optional chapters array becomes a Chapter, with non-object
 * elements skipped.
 */
package com.selrarel.boneup.android.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Unit
{
	private final List< Chapter > chapters = new ArrayList<>();
	private String title;
	private String notes;

	Unit( JSONObject m ) throws JSONException
	{
		m.getString( "id" );
		this.title = m.optString( "title", null );
		this.notes = m.optString( "notes", null );

		JSONArray chapters = m.optJSONArray( "chapters" );
		if ( chapters != null )
		{
			for ( int i = 0; i < chapters.length(); i++ )
			{
				JSONObject node = chapters.optJSONObject( i );
				if ( node != null )
					this.chapters.add( new Chapter( node ) );
			}
		}
	}

	public List< Chapter > getChapters()
	{
		return this.chapters;
	}

	public String getNotes()
	{
		return this.notes;
	}

	public String getTitle()
	{
		return this.title;
	}
}
