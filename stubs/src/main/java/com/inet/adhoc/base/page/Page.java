// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.base.page;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.xml.XMLSerializable;

/**
 * A page of the ad hoc wizard: its type, the data it offers and the user's choices.
 */
public class Page implements XMLSerializable {

    private PageType pageType;

    private VO pageData;

    private VO userChoices;

    /**
     * Creates an empty page, to be read.
     */
    public Page() {
    }

    /**
     * @param pageType the type
     * @param pageData the data the page offers
     * @param userChoices the user's choices
     */
    public Page( PageType pageType, VO pageData, VO userChoices ) {
        this.pageType = pageType;
        this.pageData = pageData;
        this.userChoices = userChoices;
    }

    /**
     * @return a copy that shares the values
     */
    public Page copy() {
        return new Page( pageType, pageData, userChoices );
    }

    /**
     * @return the type
     */
    public PageType getPageType() {
        return pageType;
    }

    /**
     * @return the data the page offers
     */
    public VO getPageData() {
        return pageData;
    }

    /**
     * @param pageData the data the page offers
     */
    public void setPageData( VO pageData ) {
        this.pageData = pageData;
    }

    /**
     * @return the user's choices
     */
    public VO getUserChoices() {
        return userChoices;
    }

    /**
     * @param userChoices the user's choices
     */
    public void setUserChoices( VO userChoices ) {
        this.userChoices = userChoices;
    }

    @Override
    public Element getXMLElement( Document doc, Locale locale ) {
        Element el = doc.createElement( "Page" );
        if( pageType != null ) {
            el.setAttribute( "type", pageType.name() );
        }
        if( pageData != null ) {
            Element data = doc.createElement( "Data" );
            data.appendChild( pageData.getXMLElement( doc, locale ) );
            el.appendChild( data );
        }
        if( userChoices != null ) {
            Element choices = doc.createElement( "Choices" );
            choices.appendChild( userChoices.getXMLElement( doc, locale ) );
            el.appendChild( choices );
        }
        return el;
    }

    @Override
    public void readXMLElement( Element element ) {
        String type = element.getAttribute( "type" );
        pageType = type.isEmpty() ? null : PageType.valueOf( type );
        pageData = null;
        userChoices = null;
        NodeList nodes = element.getChildNodes();
        for( int i = 0; i < nodes.getLength(); i++ ) {
            Node n = nodes.item( i );
            if( n instanceof Element ) {
                VO vo = null;
                NodeList inner = n.getChildNodes();
                for( int j = 0; j < inner.getLength() && vo == null; j++ ) {
                    if( inner.item( j ) instanceof Element ) {
                        vo = VO.create( (Element)inner.item( j ) );
                    }
                }
                if( "Data".equals( n.getNodeName() ) ) {
                    pageData = vo;
                } else if( "Choices".equals( n.getNodeName() ) ) {
                    userChoices = vo;
                }
            }
        }
    }
}
