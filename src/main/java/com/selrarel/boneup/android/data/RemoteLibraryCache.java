/*
 * Caches the remote library index in the app file lib-remote.ser. load reads the cached copy or
 * starts empty, then refresh downloads index.xml from the repository URL resource when the cache
 * is empty or older than seven days, parses each item element into a non-local LibraryEntry and
 * saves the cache again. When downloading or parsing fails, the error is rethrown only if nothing
 * is cached; otherwise it is shown and the stale list is returned.
 */
package com.selrarel.boneup.android.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.selrarel.boneup.android.ruen.R;
import com.selrarel.boneup.android.util.AppUtils;
import com.selrarel.boneup.android.util.XmlUtils;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import lombok.SneakyThrows;

class RemoteLibraryCache implements Serializable
{
	private static final long cacheDuration = TimeUnit.DAYS.toMillis( 7 );

	private long lastUpdated;
	private final List< LibraryEntry > items = new ArrayList<>();

	static RemoteLibraryCache load( final Context context )
	{
		RemoteLibraryCache cache = null;

		try ( InputStream file = context.openFileInput( "lib-remote.ser" ); ObjectInputStream stream = new ObjectInputStream( file ) )
		{
			cache = (RemoteLibraryCache)stream.readObject();
		}
		catch ( Exception e )
		{
		}

		if ( cache == null )
		{
			cache = new RemoteLibraryCache();
		}
		try
		{
			cache.refresh( context );
		}
		catch ( final Exception e )
		{
			// a failed refresh is only fatal when there is nothing cached to show
			if ( cache.getItems().isEmpty() )
				throw e;

			// The error is posted to the main looper so it is shown on the UI thread whatever
			// thread load runs on.
			new Handler( Looper.getMainLooper() ).post( () -> AppUtils.showError( context, e ) );
		}

		return cache;
	}

	@SneakyThrows
	private void refresh( Context context )
	{
		// Skips the download while items exist and less than seven days have passed since
		// lastUpdated; an empty cache is always refetched.
		if ( !this.items.isEmpty() && System.currentTimeMillis() - this.lastUpdated < cacheDuration )
			return;

		Element doc;

		try ( InputStream stream = AppUtils.openStream( context.getString( R.string.app_repositoryUrl ) + "index.xml" ) )
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			// external entities are never fetched
			builder.setEntityResolver( ( publicId, systemId ) -> new InputSource( new StringReader( "" ) ) );
			doc = builder.parse( stream ).getDocumentElement();
		}

		DateFormat dateFormat = AppUtils.createIsoDateFormat();

		// Items are parsed into a separate list first, so any parse failure leaves the current
		// items and lastUpdated untouched.
		List< LibraryEntry > newItems = new ArrayList<>();

		for ( Element item : XmlUtils.selectElements( doc, "item" ) )
		{
			LibraryEntry entry = new LibraryEntry( false );

			entry.setId(XmlUtils.getValue( item, "id" ) );
			entry.setFile( XmlUtils.getValue( item, "file" ) );
			entry.setType( BundleType.fromKey( XmlUtils.getValue( item, "type" ) ) );
			entry.setSize( Long.parseLong( XmlUtils.getValue( item, "size" ) ) );
			entry.setTimestamp( dateFormat.parse( XmlUtils.getValue( item, "timestamp" ) ) );
			entry.setAnnotation( XmlUtils.getValue( item, "source" ) );
			entry.setDescription( XmlUtils.getValue( item, "description" ) );
			entry.setSource( XmlUtils.getValue( item, "annotation" ) );

			newItems.add( entry );
		}

		this.items.clear();
		this.items.addAll( newItems );
		this.lastUpdated = System.currentTimeMillis();

		// Saving happens only after a successful parse; the written object includes lastUpdated,
		// so a reload within seven days skips the network.
		try ( ObjectOutputStream objectStream = new ObjectOutputStream( context.openFileOutput( "lib-remote.ser", Context.MODE_PRIVATE ) ) )
		{
			objectStream.writeObject( this );
		}
	}

	List< LibraryEntry > getItems()
	{
		return this.items;
	}

}
