/*
 * Reads a bundle directory's bundle.xml, picks a ContentPack implementation from the root
 * element's type attribute and lets it read the rest of the document. install then moves the
 * bundle's files into the packs directory and writes the content index there, in that order.
 * Checked exceptions from parsing or an unknown type escape the constructor undeclared through
 * @SneakyThrows.
 */
package com.selrarel.boneup.android.data;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.selrarel.boneup.android.util.XmlUtils;

import lombok.SneakyThrows;

public final class LanguagePack
{
	private final File bundleDir;
	private final ContentPack content;

	@SneakyThrows
	public LanguagePack( File bundleDir )
	{
		this.bundleDir = bundleDir;

		Element doc;
		try ( InputStream stream = new BufferedInputStream( new FileInputStream( new File( this.bundleDir, "bundle.xml" ) ) ) )
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			// external entities are never fetched
			builder.setEntityResolver( ( publicId, systemId ) -> new InputSource( new StringReader( "" ) ) );
			doc = builder.parse( stream ).getDocumentElement();
		}

		String type = XmlUtils.getValue( doc, "@type" );

		ContentPack item;

		// Any type other than vocabulary, conversations or book ends construction with an
		// exception.
		switch ( BundleType.fromKey( type ) )
		{
			case VOCABULARY:
				item = new VocabularyPack();
				break;

			case CONVERSATIONS:
				item = new ConversationPack();
				break;

			case BOOK:
				item = new BookContent();
				break;

			default:
				throw new Exception( "unsupported language pack type " + type );
		}

		this.content = item;
		this.content.readXml( doc );
	}

	public String getName()
	{
		// The pack name is the id that readXml read into the content.
		return this.content.id;
	}

	public void install( File packsDir )
	{
		this.content.moveFiles( this.bundleDir, packsDir );
		this.content.saveIndex( packsDir );
	}
}
