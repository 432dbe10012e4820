// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.io;

import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.xml.XMLSerializable;

/**
 * A request of the ad hoc client.
 */
public class Request implements IRequest {

    private AHCommand command;

    private Page currentPage;

    private HashMap<String, XMLSerializable> properties;

    /**
     * Creates an empty request, to be read.
     */
    public Request() {
        this( null, null, new HashMap<>() );
    }

    /**
     * @param command the command
     * @param currentPage the page the request is about, or null
     * @param properties the properties
     */
    public Request( AHCommand command, Page currentPage, HashMap<String, XMLSerializable> properties ) {
        this.command = command;
        this.currentPage = currentPage;
        this.properties = properties == null ? new HashMap<>() : properties;
    }

    @Override
    public AHCommand getCommand() {
        return command;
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
    public Element getXMLElement( Document doc, Locale locale ) {
        Element el = doc.createElement( "Request" );
        if( command != null ) {
            el.setAttribute( "command", command.name() );
        }
        if( currentPage != null ) {
            el.appendChild( currentPage.getXMLElement( doc, locale ) );
        }
        Messages.writeProperties( el, properties, doc, locale );
        return el;
    }

    @Override
    public void readXMLElement( Element element ) {
        String cmd = element.getAttribute( "command" );
        command = cmd.isEmpty() ? null : AHCommand.valueOf( cmd );
        currentPage = Messages.readPage( element );
        properties = Messages.readProperties( element );
    }
}
