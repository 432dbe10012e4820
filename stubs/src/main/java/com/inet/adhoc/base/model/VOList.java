// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.base.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A list of values.
 * @param <T> the type of the values
 */
public class VOList<T extends VO> extends VO {

    private final List<T> list = new ArrayList<>();

    /**
     * @return the values
     */
    public List<T> getVOList() {
        return list;
    }

    /**
     * @return the count of values
     */
    public int getSize() {
        return list.size();
    }

    @Override
    protected void write( Element el, Document doc, Locale locale ) {
        for( T vo : list ) {
            el.appendChild( vo.getXMLElement( doc, locale ) );
        }
    }

    @Override
    @SuppressWarnings( "unchecked" )
    public void readXMLElement( Element element ) {
        list.clear();
        NodeList nodes = element.getChildNodes();
        for( int i = 0; i < nodes.getLength(); i++ ) {
            if( nodes.item( i ) instanceof Element ) {
                VO vo = VO.create( (Element)nodes.item( i ) );
                if( vo != null ) {
                    list.add( (T)vo );
                }
            }
        }
    }
}
