// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.base.model;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A data source of the wizard.
 */
public class DatasourceVO extends VO {

    private String name;

    DatasourceVO() {
    }

    /**
     * @param name the name of the data source
     */
    public DatasourceVO( String name ) {
        this.name = name;
    }

    /**
     * @return the name of the data source
     */
    public String getName() {
        return name;
    }

    @Override
    protected void write( Element el, Document doc, Locale locale ) {
        el.setAttribute( "name", name == null ? "" : name );
    }

    @Override
    public void readXMLElement( Element element ) {
        name = element.getAttribute( "name" );
    }
}
