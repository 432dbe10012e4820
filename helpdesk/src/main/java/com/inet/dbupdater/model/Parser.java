package com.inet.dbupdater.model;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.inet.dbupdater.databases.DatabaseInfoFactory;
import com.inet.dbupdater.databases.IDatabaseInfos;

/**
 * Reads the structure XML (see {@link NodeFactory}) into a model tree. With a target database type, the database
 * elements of other products are skipped.
 */
public class Parser {

    private final String targetDBMS;

    /**
     * @param targetDBMS the product name of the target database, or null to keep every database element
     */
    public Parser( String targetDBMS ) {
        this.targetDBMS = targetDBMS;
    }

    /**
     * @param in the XML
     * @return the root of the model
     * @throws IOException if reading fails
     * @throws SAXException if the XML is not valid or holds unknown elements
     */
    public Node parse( InputStream in ) throws IOException, SAXException {
        final Constructor constructor = new Constructor( new NodeFactory() );
        final int targetType = targetDBMS == null ? -1 : DatabaseInfoFactory.getDatabaseType( targetDBMS );
        SAXParser parser;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
            parser = factory.newSAXParser();
        } catch( ParserConfigurationException e ) {
            throw new SAXException( e );
        }
        parser.parse( in, new DefaultHandler() {

            private int skipDepth;

            @Override
            public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException {
                if( skipDepth > 0 ) {
                    skipDepth++;
                    return;
                }
                if( targetType >= 0 && NodeFactory.TAG.database.name().equalsIgnoreCase( qName ) ) {
                    String product = attributes.getValue( IDatabaseInfos.DATABASE_PARAM.productname.name() );
                    if( product != null && DatabaseInfoFactory.getDatabaseType( product ) != targetType ) {
                        skipDepth = 1;
                        return;
                    }
                }
                try {
                    constructor.startElement( qName );
                    for( int i = 0; i < attributes.getLength(); i++ ) {
                        constructor.setParameterToCurrentElement( attributes.getQName( i ), attributes.getValue( i ) );
                    }
                } catch( IllegalArgumentException e ) {
                    throw new SAXException( e.getMessage(), e );
                }
            }

            @Override
            public void endElement( String uri, String localName, String qName ) throws SAXException {
                if( skipDepth > 0 ) {
                    skipDepth--;
                    return;
                }
                try {
                    constructor.endCurrentElement( qName );
                } catch( IllegalArgumentException e ) {
                    throw new SAXException( e.getMessage(), e );
                }
            }

            @Override
            public void characters( char[] ch, int start, int length ) {
                if( skipDepth == 0 ) {
                    constructor.addContentToCurrentElement( new String( ch, start, length ) );
                }
            }
        } );
        return constructor.getRoot();
    }
}
