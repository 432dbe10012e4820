// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.base;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import com.inet.adhoc.base.page.PageType;

/**
 * XML helpers of the ad hoc protocol.
 */
public final class AHBaseUtils {

    private AHBaseUtils() {
    }

    /**
     * @return a namespace-less factory that reads no external entities
     */
    public static DocumentBuilderFactory getDocumentBuilderFactory() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setFeature( XMLConstants.FEATURE_SECURE_PROCESSING, true );
            factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
        } catch( ParserConfigurationException e ) {
            // the defaults stay
        }
        factory.setExpandEntityReferences( false );
        return factory;
    }

    /**
     * @return an empty document
     */
    public static Document createBlankDocument() {
        try {
            return getDocumentBuilderFactory().newDocumentBuilder().newDocument();
        } catch( ParserConfigurationException e ) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Writes a document as UTF-8.
     * @param doc the document
     * @param result where to
     * @throws TransformerException if it can't be written
     */
    public static void transform( Document doc, StreamResult result ) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty( OutputKeys.ENCODING, "UTF-8" );
        transformer.transform( new DOMSource( doc ), result );
    }

    /**
     * @param type a page of the wizard
     * @return its help topic
     */
    public static AHHelpProvider.HelpType mapPageToHelpType( PageType type ) {
        if( type == PageType.Datasource ) {
            return AHHelpProvider.HelpType.DATASOURCE;
        }
        if( type == PageType.Report ) {
            return AHHelpProvider.HelpType.REPORT;
        }
        return AHHelpProvider.HelpType.GENERAL;
    }
}
