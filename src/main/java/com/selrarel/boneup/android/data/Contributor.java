/*
 * Loads a list of cards that each carry an optional person name from a JSON array file in a bundle
 * directory; each object element of the array becomes one Contributor built against that same
 * directory.
 */
package com.selrarel.boneup.android.data;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.selrarel.boneup.android.util.AppUtils;

public class Contributor extends Card
{
	private final String personName;

	private Contributor( JSONObject info, File root ) throws JSONException
	{
		super( info, root );
		this.personName = info.optString( "person", null );
	}

	static List< Contributor > loadPeople( File bundleDir, String fileName ) throws Exception
	{
		// The file name is given without extension and ".json" is appended; a top-level value
		// other than an array throws.
		Object result = new JSONTokener( AppUtils.readFile( new File( bundleDir, fileName + ".json" ) ) ).nextValue();
		if ( result instanceof JSONArray )
		{
			JSONArray array = (JSONArray)result;
			List< Contributor > people = new ArrayList<>( array.length() );
			for ( int i = 0; i < array.length(); i++ )
			{
				JSONObject obj = array.optJSONObject( i );
				// Array elements that are not objects are skipped silently.
				if ( obj != null )
					people.add( new Contributor( obj, bundleDir ) );
			}
			return people;
		}
		else
		{
			throw new Exception( "invalid file format [object type]" );
		}
	}

	public String getPersonName()
	{
		return this.personName;
	}
}
