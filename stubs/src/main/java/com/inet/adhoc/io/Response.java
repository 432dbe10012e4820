// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.io;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;

/**
 * An answer of the ad hoc server.
 */
public class Response implements IResponse {

    private boolean valid = true;

    private String message;

    private Page currentPage;

    private HashMap<String, XMLSerializable> properties = new HashMap<>();

    private List<PageType> availablePageTypes = new ArrayList<>();

    private List<PageType> enabledPageTypes = new ArrayList<>();

    /**
     * Creates a valid empty answer, or one to be read.
     */
    public Response() {
    }

    /**
     * @param currentPage the page to show
     */
    public Response( Page currentPage ) {
        this.currentPage = currentPage;
    }

    /**
     * Marks this answer as failed.
     * @param message what failed
     */
    protected void setError( String message ) {
        this.valid = false;
        this.message = message;
    }

    /**
     * @return the message of a failed answer, or null
     */
    public String getMessage() {
        return message;
    }

    @Override
    public boolean isValidResponse() {
        return valid;
    }

    @Override
    public Page getCurrentPage() {
        return currentPage;
    }

    @Override
    public HashMap<String, XMLSerializable> getProperties() {
        return properties;
    }

    @Override
    public List<PageType> getAvailablePageTypes() {
        return availablePageTypes;
    }

    @Override
    public List<PageType> getEnabledPageTypes() {
        return enabledPageTypes;
    }

    @Override
    public Element getXMLElement( Document doc, Locale locale ) {
        Element el = doc.createElement( "Response" );
        el.setAttribute( "valid", Boolean.toString( valid ) );
        if( message != null ) {
            el.setAttribute( "message", message );
        }
        el.setAttribute( "available", join( availablePageTypes ) );
        el.setAttribute( "enabled", join( enabledPageTypes ) );
        if( currentPage != null ) {
            el.appendChild( currentPage.getXMLElement( doc, locale ) );
        }
        Messages.writeProperties( el, properties, doc, locale );
        return el;
    }

    @Override
    public void readXMLElement( Element element ) {
        valid = !"false".equals( element.getAttribute( "valid" ) );
        message = element.hasAttribute( "message" ) ? element.getAttribute( "message" ) : null;
        availablePageTypes = split( element.getAttribute( "available" ) );
        enabledPageTypes = split( element.getAttribute( "enabled" ) );
        currentPage = Messages.readPage( element );
        properties = Messages.readProperties( element );
    }

    private static String join( List<PageType> types ) {
        StringBuilder sb = new StringBuilder();
        for( PageType type : types ) {
            sb.append( sb.length() > 0 ? "," : "" ).append( type.name() );
        }
        return sb.toString();
    }

    private static List<PageType> split( String types ) {
        List<PageType> list = new ArrayList<>();
        for( String type : types.split( "," ) ) {
            if( !type.isEmpty() ) {
                list.add( PageType.valueOf( type ) );
            }
        }
        return list;
    }
}
