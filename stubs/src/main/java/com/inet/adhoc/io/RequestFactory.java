// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.io;

import java.util.HashMap;
import java.util.Locale;

import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.base.xml.XMLSerializableString;

/**
 * Creates the requests of the ad hoc client.
 */
public class RequestFactory implements IRequestFactory {

    @Override
    public IRequest createInitRequest( Locale locale ) {
        HashMap<String, XMLSerializable> props = new HashMap<>();
        props.put( "KEY_CLIENT_LOCALE", new XMLSerializableString( locale.toString() ) );
        return new Request( AHCommand.Init, null, props );
    }

    @Override
    public IRequest createPageRequest( PageType currentPage, PageType requestedPage, VO userChoices, boolean ignoreTimeout ) {
        HashMap<String, XMLSerializable> props = new HashMap<>();
        props.put( "KEY_REQUEST_PAGE_TYPE", new XMLSerializableString( requestedPage.name() ) );
        props.put( "KEY_IGNORE_TIMEOUT", new XMLSerializableBoolean( ignoreTimeout ) );
        return new Request( AHCommand.Page, new Page( currentPage, null, userChoices ), props );
    }

    @Override
    public IRequest createReloadRequest( PageType page ) {
        return new Request( AHCommand.Reload, new Page( page, null, null ), new HashMap<>() );
    }
}
