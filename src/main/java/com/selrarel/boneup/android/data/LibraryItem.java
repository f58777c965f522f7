package com.selrarel.boneup.android.data;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.selrarel.boneup.android.util.AppUtils;

public abstract class LibraryItem
{
	private final BundleType type;
	private final String id;
	private final String description;
	private final String source;
	private final Date created;

	/**
	 * id is required; description, source and created are null when absent.
	 */
	LibraryItem( BundleType type, JSONObject manifest ) throws JSONException
	{
		this.type = type;

		this.id = manifest.getString( "id" );

		this.description = manifest.optString( "description", null );
		this.source = manifest.optString( "source", null );
		this.created = JsonUtils.optDate( manifest, "created" );
	}

	/**
	 * Returns null when the directory has no index.json and throws when its top level is not a
	 * JSON object. The manifest "type" picks the concrete class, so T must match it or the cast
	 * fails where the result is used.
	 */
	@SuppressWarnings( "unchecked" )
	static < T extends LibraryItem > T read( File entryDir ) throws Exception
	{
		File manifestFile = new File( entryDir, "index.json" );
		if ( !manifestFile.isFile() )
			return null;

		Object result = new JSONTokener( AppUtils.readFile( manifestFile ) ).nextValue();
		if ( !( result instanceof JSONObject ) )
			throw new Exception( "invalid file format [object type]" );

		JSONObject manifest = (JSONObject)result;
		BundleType bundleType = BundleType.fromKey( manifest.getString( "type" ) );
		return (T)bundleType.createBundle( manifest );
	}

	/**
	 * A null array gives an empty list; elements that are not objects are skipped.
	 */
	static List< Chapter > readChapters( JSONArray array ) throws JSONException
	{
		List< Chapter > chapters = new ArrayList<>();
		for ( int i = 0; array != null && i < array.length(); i++ )
		{
			JSONObject node = array.optJSONObject( i );
			if ( node != null )
				chapters.add( new Chapter( node ) );
		}
		return chapters;
	}

	public Date getCreated()
	{
		return this.created;
	}

	public String getDescription()
	{
		return this.description;
	}

	public String getId()
	{
		return this.id;
	}

	public String getSource()
	{
		return this.source;
	}

	public BundleType getType()
	{
		return this.type;
	}
}
