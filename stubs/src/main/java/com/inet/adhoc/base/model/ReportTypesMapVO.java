// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.base.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The report layouts of the wizard, by group.
 */
public class ReportTypesMapVO extends VO {

    private LinkedHashMap<String, ArrayList<ReportTypeVO>> map = new LinkedHashMap<>();

    /**
     * @return the layouts by group
     */
    public LinkedHashMap<String, ArrayList<ReportTypeVO>> getReportTypesMap() {
        return map;
    }

    /**
     * @param map the layouts by group
     */
    public void setReportTypesMap( LinkedHashMap<String, ArrayList<ReportTypeVO>> map ) {
        this.map = map;
    }

    /**
     * @return true if there is no layout
     */
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    protected void write( Element el, Document doc, Locale locale ) {
        for( Map.Entry<String, ArrayList<ReportTypeVO>> entry : map.entrySet() ) {
            Element group = doc.createElement( "Group" );
            group.setAttribute( "name", entry.getKey() );
            for( ReportTypeVO type : entry.getValue() ) {
                group.appendChild( type.getXMLElement( doc, locale ) );
            }
            el.appendChild( group );
        }
    }

    @Override
    public void readXMLElement( Element element ) {
        map = new LinkedHashMap<>();
        NodeList groups = element.getChildNodes();
        for( int i = 0; i < groups.getLength(); i++ ) {
            Node g = groups.item( i );
            if( g instanceof Element ) {
                ArrayList<ReportTypeVO> list = new ArrayList<>();
                NodeList types = g.getChildNodes();
                for( int j = 0; j < types.getLength(); j++ ) {
                    if( types.item( j ) instanceof Element ) {
                        ReportTypeVO type = new ReportTypeVO();
                        type.readXMLElement( (Element)types.item( j ) );
                        list.add( type );
                    }
                }
                map.put( ( (Element)g ).getAttribute( "name" ), list );
            }
        }
    }
}
