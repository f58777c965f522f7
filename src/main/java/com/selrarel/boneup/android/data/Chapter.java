/*
 * Holds one chapter read from a JSON object: a missing id throws JSONException, while name, card
 * count and audio flag fall back to null, zero and false.
 */
package com.selrarel.boneup.android.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Chapter
{
	private final String id;
	private final String name;
	private final boolean hasAudio;
	private final int cardsCount;

	Chapter( JSONObject m ) throws JSONException
	{
		this.id = m.getString( "id" );
		this.name = m.optString( "name", null );
		this.cardsCount = m.optInt( "cardsCount" );
		this.hasAudio = m.optBoolean( "hasAudio" );
	}

	public int getCardsCount()
	{
		return this.cardsCount;
	}

	public String getId()
	{
		return this.id;
	}

	public String getName()
	{
		return this.name;
	}

	public boolean hasAudio()
	{
		return this.hasAudio;
	}
}
