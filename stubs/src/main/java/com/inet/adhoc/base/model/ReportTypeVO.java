// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.base.model;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A report layout the wizard offers: an id (see AHConstants.LayoutType), the URL of its template and a name.
 */
public class ReportTypeVO extends VO {

    private int id;

    private String url;

    private String name;

    ReportTypeVO() {
    }

    /**
     * @param id the id
     * @param url the URL of the template
     * @param name the name
     */
    public ReportTypeVO( int id, String url, String name ) {
        this.id = id;
        this.url = url;
        this.name = name;
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @return the URL of the template
     */
    public String getURL() {
        return url;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param locale the locale of the user
     * @return the name to show
     */
    public String getDisplayName( Locale locale ) {
        return name;
    }

    @Override
    protected void write( Element el, Document doc, Locale locale ) {
        el.setAttribute( "id", Integer.toString( id ) );
        el.setAttribute( "url", url == null ? "" : url );
        el.setAttribute( "name", name == null ? "" : name );
    }

    @Override
    public void readXMLElement( Element element ) {
        id = Integer.parseInt( element.getAttribute( "id" ) );
        url = element.getAttribute( "url" );
        name = element.getAttribute( "name" );
    }
}
