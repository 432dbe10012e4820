// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.io;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.base.xml.XMLSerializableString;

/**
 * The XML of the parts that requests and responses share.
 */
final class Messages {

    private Messages() {
    }

    static void writeProperties( Element parent, Map<String, XMLSerializable> props, Document doc, Locale locale ) {
        if( props == null ) {
            return;
        }
        Element list = doc.createElement( "Properties" );
        for( Map.Entry<String, XMLSerializable> entry : props.entrySet() ) {
            if( entry.getValue() != null ) {
                Element prop = doc.createElement( "Property" );
                prop.setAttribute( "key", entry.getKey() );
                prop.appendChild( entry.getValue().getXMLElement( doc, locale ) );
                list.appendChild( prop );
            }
        }
        parent.appendChild( list );
    }

    static HashMap<String, XMLSerializable> readProperties( Element parent ) {
        HashMap<String, XMLSerializable> props = new HashMap<>();
        Element list = child( parent, "Properties" );
        if( list == null ) {
            return props;
        }
        NodeList nodes = list.getChildNodes();
        for( int i = 0; i < nodes.getLength(); i++ ) {
            if( nodes.item( i ) instanceof Element ) {
                Element prop = (Element)nodes.item( i );
                Element value = firstElement( prop );
                if( value == null ) {
                    continue;
                }
                XMLSerializable ser;
                switch( value.getNodeName() ) {
                    case "String":
                        ser = new XMLSerializableString();
                        ser.readXMLElement( value );
                        break;
                    case "Boolean":
                        ser = new XMLSerializableBoolean();
                        ser.readXMLElement( value );
                        break;
                    default:
                        ser = VO.create( value );
                }
                if( ser != null ) {
                    props.put( prop.getAttribute( "key" ), ser );
                }
            }
        }
        return props;
    }

    static Page readPage( Element parent ) {
        Element el = child( parent, "Page" );
        if( el == null ) {
            return null;
        }
        Page page = new Page();
        page.readXMLElement( el );
        return page;
    }

    static Element child( Element parent, String name ) {
        NodeList nodes = parent.getChildNodes();
        for( int i = 0; i < nodes.getLength(); i++ ) {
            Node n = nodes.item( i );
            if( n instanceof Element && name.equals( n.getNodeName() ) ) {
                return (Element)n;
            }
        }
        return null;
    }

    private static Element firstElement( Element parent ) {
        NodeList nodes = parent.getChildNodes();
        for( int i = 0; i < nodes.getLength(); i++ ) {
            if( nodes.item( i ) instanceof Element ) {
                return (Element)nodes.item( i );
            }
        }
        return null;
    }
}
