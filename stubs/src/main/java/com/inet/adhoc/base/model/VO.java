// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.base.model;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.inet.adhoc.base.xml.XMLSerializable;

/**
 * A value of an ad hoc page. Subclasses write their fields as attributes of their element.
 */
public abstract class VO implements XMLSerializable {

    @Override
    public Element getXMLElement( Document doc, Locale locale ) {
        Element el = doc.createElement( "VO" );
        el.setAttribute( "type", getClass().getSimpleName() );
        write( el, doc, locale );
        return el;
    }

    /**
     * @param el the element of this value
     * @param doc the document
     * @param locale the client's locale
     */
    protected abstract void write( Element el, Document doc, Locale locale );

    /**
     * @param el an element written by {@link #getXMLElement(Document, Locale)}
     * @return the value it holds, or null for an unknown type
     */
    public static VO create( Element el ) {
        VO vo;
        switch( el.getAttribute( "type" ) ) {
            case "NumberVO":
                vo = new NumberVO();
                break;
            case "DatasourceVO":
                vo = new DatasourceVO();
                break;
            case "ReportTypeVO":
                vo = new ReportTypeVO();
                break;
            case "ReportTypesMapVO":
                vo = new ReportTypesMapVO();
                break;
            case "VOList":
                vo = new VOList<VO>();
                break;
            default:
                return null;
        }
        vo.readXMLElement( el );
        return vo;
    }
}
