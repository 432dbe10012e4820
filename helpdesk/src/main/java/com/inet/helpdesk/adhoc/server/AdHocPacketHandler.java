/*
 * Serves the AdHocConnector remote interface to the helpdesk client through the proxy packet
 * handler. Every call is blocked until init supplies the user connector. handle stores the HTTP
 * session in a thread local and switches the context class loader while the superclass dispatches
 * the call. postRequest forwards ad-hoc requests to a handler cached per HTTP session, wraps it
 * with the user's display name, and retries once after an init request when the handler reports it
 * is uninitialised. The tree methods reload the report list, filter it and flatten its
 * "/"-separated group keys into leveled DataObjectDescription nodes.
 */
package com.inet.helpdesk.adhoc.server;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.model.ReportTypeVO;
import com.inet.adhoc.base.model.ReportTypesMapVO;
import com.inet.adhoc.base.page.AHConstants;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IRequestHandler;
import com.inet.adhoc.io.IRequestHandlerFactory;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Request;
import com.inet.adhoc.io.RequestFactory;
import com.inet.adhoc.io.ResponseException;
import com.inet.adhoc.server.AHRequestHandlerFactory;
import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.adhoc.server.store.HDDatabaseStore;
import com.inet.helpdesk.adhoc.shared.AdHocConnector;
import com.inet.helpdesk.core.data.UserDataConnector;
import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.shared.model.DataObjectDescription;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.management.ServiceNotFoundException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Implementation an interface that can be called by the server to create reports or report trees.
 */
public class AdHocPacketHandler extends ProxyPacketHandler implements AdHocConnector
{

    private static final Logger LOG = LogManager.getLogger( "Ad-Hoc Plugin" );

    /**
     * Session attribute key under which each user's ad-hoc request handler is cached.
     */
    private static final String AD_HOC_DATA = "adHocData";

    /**
     * One factory instance is shared by all calls; it builds the reload and init requests sent
     * below.
     */
    private RequestFactory requestFactory = new RequestFactory();

    /**
     * Stays null until init runs; ensureInitialization treats a non-null value as the ready
     * signal.
     */
    private UserDataConnector userConnector;

    /**
     * Holds the session only while handle is running, so getRequestHandler can reach it from the
     * dispatched method.
     */
    private ThreadLocal<HttpSession> currentSession = new ThreadLocal<HttpSession>();

    private I18nMessages msg = new I18nMessages( "com.inet.helpdesk.adhoc.server.i18n.LanguageResources", this );

    /**
     * Monitor used only for the wait in ensureInitialization and the notifyAll in init.
     */
    private Object initSync = new Object();

    @Override
    public Class<?> getRemoteInterface()
    {
        return AdHocConnector.class;
    }

    /**
     * Hands over the user connector; called by the plugin once the reporting factory is ready.
     *
     * @param userConnector the user connector
     */
    public void init( UserDataConnector userConnector )
    {
        // The connector is assigned before notifying, so a thread woken in ensureInitialization
        // finds it non-null.
        this.userConnector = userConnector;
        synchronized( initSync )
        {
            initSync.notifyAll();
        }
    }

    /**
     * Make sure that init will be called before any postRequest call is executed.
     */
    private void ensureInitialization()
    {
        // Fast path after initialisation, taken without acquiring the lock.
        if( userConnector != null )
        {
            return;
        }
        synchronized( initSync )
        {
            // Checked again under the lock in case init ran between the first check and entering
            // the block. Without this check the thread would wait for a notifyAll that has already
            // happened.
            if( userConnector != null )
            {
                return;
            }
            try
            {
                // Blocks until init calls notifyAll. If the thread is interrupted, the method
                // returns without further checking.
                initSync.wait();
            }
            catch( InterruptedException e )
            {
                // do nothing
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handle( HttpServletRequest request, Reader jsonData, Writer output ) throws Throwable
    {
        ensureInitialization();
        // The session must be set before super.handle dispatches, because getRequestHandler reads
        // it from this thread local.
        currentSession.set( request.getSession() );
        // The caller's context class loader is saved so it can be restored in finally.
        ClassLoader ctxClassLoader = Thread.currentThread().getContextClassLoader();
        try
        {
            // Switches to the plugin's class loader, so code in the dispatched call that resolves
            // classes through the context loader finds this plugin's classes.
            Thread.currentThread().setContextClassLoader( getClass().getClassLoader() );

            super.handle( request, jsonData, output );
        }
        catch( Throwable t )
        {
            // Any failure during dispatch is logged here and not propagated to the caller.
            LOG.error( t );
        }
        finally
        {
            // Both the thread local and the class loader are reset even on failure, because the
            // servlet thread is reused for later requests.
            currentSession.remove();
            Thread.currentThread().setContextClassLoader( ctxClassLoader );
        }
    }

    /**
     * Gets the {@link IRequestHandler} for the current logged in user from the session.
     * 
     * @return IRequestHandler for the user
     */
    private IRequestHandler getRequestHandler()
    {
        // Relies on handle having set currentSession on this thread.
        HttpSession httpSession = currentSession.get();
        IRequestHandler ahReqHandler = (IRequestHandler)httpSession.getAttribute( AD_HOC_DATA );
        if( ahReqHandler == null )
        {
            // no request handler for user has been set in user session
            // create a new one and set it in the session
            IRequestHandlerFactory factory = AHRequestHandlerFactory.getInstance( false, true );
            try
            {
                ahReqHandler = factory.createRequestHandler( getUserLocale() );
                httpSession.setAttribute( AD_HOC_DATA, ahReqHandler );
            }
            catch( ServiceNotFoundException e )
            {
                LOG.error( e );
                // The checked ServiceNotFoundException is rethrown unchecked, since callers of
                // this method do not declare it.
                throw new IllegalStateException( e );
            }
        }
        return ahReqHandler;
    }

    /**
     * Sends an {@link IRequest} to the AdHoc Framework
     *
     * @param request
     *            request object
     * @return the IResponse from AdHoc
     */
    private IResponse postRequest( IRequest request )
    {
        ensureInitialization();
        UserManager instance = UserManager.getInstance();
        UserAccount userAccount = instance.getCurrentUserAccount();
        // The current account's display name is passed into the HelpDeskRequestHandler that wraps
        // the cached session handler.
        String userDisplayName = userAccount.getDisplayName();

        // A new wrapper is created for every request, but the wrapped handler is the same
        // per-session instance.
        IRequestHandler handler = new HelpDeskRequestHandler( getRequestHandler(), getUserLocale(), userDisplayName );
        try
        {
            return handler.handleRequest( request, false );
        }
        catch( ResponseException e )
        {
            // A message ending in "MissingInitException" triggers one recovery: an init request
            // built for the user's locale, then one retry of the original request.
            if( e.getMessage() != null && e.getMessage().endsWith( "MissingInitException" ) )
            {
                try
                {
                    handler.handleRequest( requestFactory.createInitRequest( getUserLocale() ), false );
                    return handler.handleRequest( request, false );
                }
                catch( ResponseException e1 )
                {
                    LOG.debug( e1 );
                    // If the retry also fails, its exception goes only to the debug log. The error
                    // response carries the original exception.
                    return new ErrorResponse( request, e, e.getMessage() );
                }
            }
            return new ErrorResponse( request, e, e.getMessage() );
        }

    }

    /**
     * Reads the locale that ClientLocale holds for the current thread.
     */
    private Locale getUserLocale()
    {
        return ClientLocale.getThreadLocale();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataObjectDescription[] getReportsTreeLayouts()
    {
        // Reloads the Report page; its page data is cast to ReportTypesMapVO.
        IResponse response = postRequest( requestFactory.createReloadRequest( PageType.Report ) );
        if( response.isValidResponse() )
        {
            ReportTypesMapVO reports = (ReportTypesMapVO)response.getCurrentPage().getPageData();
            // Keeps only groups of the LAYOUT type. An invalid response yields null rather than an
            // empty array.
            filterReportTypes( reports, AHConstants.LayoutType.LAYOUT );
            return convertReportsMap( getUserLocale(), reports );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataObjectDescription[] getReportsTreeStored()
    {
        try
        {
            // The flag stays set for the whole method and is cleared in finally, even when
            // postRequest throws.
            HDDatabaseStore.setSwingRequest( true );

            // The current user's ID as text; filterReportTypesStored compares it
            // case-insensitively with the owner part of each stored name.
            String currentUserID = UserManager.getInstance().getCurrentUserAccountID().toString();
            IResponse response = postRequest( requestFactory.createReloadRequest( PageType.Report ) );
            if( response.isValidResponse() )
            {
                ReportTypesMapVO reports = (ReportTypesMapVO)response.getCurrentPage().getPageData();
                filterReportTypesStored( reports, AHConstants.LayoutType.STORED, currentUserID );
                // When no stored layouts remain, an empty "Stored Layouts" group is added, so
                // convertReportsMap still returns one level-0 folder node.
                if( reports.isEmpty() )
                {
                    reports.getReportTypesMap().put( "Stored Layouts", new ArrayList<>() );
                }
                return convertReportsMap( getUserLocale(), reports );
            }
            return null;
        }
        finally
        {
            HDDatabaseStore.setSwingRequest( false );
        }
    }

    /**
     * Each group is judged by its first entry only. Groups whose list is null or empty are kept.
     */
    private void filterReportTypes( ReportTypesMapVO reports, AHConstants.LayoutType type )
    {
        Map<String, ArrayList<ReportTypeVO>> typesMap = reports.getReportTypesMap();
        // The keys are copied to an array first, so removing entries from the map inside the loop
        // does not disturb the iteration.
        Object[] keys = typesMap.keySet().toArray();
        for( Object key : keys )
        {
            ArrayList<ReportTypeVO> value = typesMap.get( key );
            if( value != null && value.size() > 0 )
            {
                ReportTypeVO report = value.get( 0 );
                if( AHConstants.LayoutType.getType( report.getId() ) != type )
                {
                    typesMap.remove( key );
                }
            }
        }
    }

    /**
     * Builds a new insertion-ordered map in place of the old one. Entries owned by other users are
     * moved into per-owner subgroups, and each stored name is reduced to its store part.
     */
    private void filterReportTypesStored( ReportTypesMapVO reports, AHConstants.LayoutType type, String currentUserID )
    {
        LinkedHashMap<String, ArrayList<ReportTypeVO>> newMap = new LinkedHashMap<>();
        Map<String, ArrayList<ReportTypeVO>> typesMap = reports.getReportTypesMap();
        Locale userLocale = getUserLocale();
        String[] arrayKeys = typesMap.keySet().toArray( new String[0] );
        for( String key : arrayKeys )
        {
            ArrayList<ReportTypeVO> value = typesMap.get( key );
            if( value != null && value.size() != 0 )
            {
                Iterator<ReportTypeVO> iterator = value.iterator();
                while( iterator.hasNext() )
                {
                    ReportTypeVO report = iterator.next();
                    // The first entry of another type ends the scan of this group, so it and every
                    // entry after it are dropped and earlier ones are kept.
                    if( AHConstants.LayoutType.getType( report.getId() ) != type )
                    {
                        break;
                    }
                    // When the split yields more than one part, resolved[0] is treated as the
                    // owner's account ID and resolved[1] as the name to show.
                    String[] resolved = HDDatabaseStore.getUserAndStoreName( report.getName() );
                    String subKey = key;
                    if( resolved.length > 1 )
                    {
                        // Other users' entries go to the key "group/" plus the localized
                        // "reportsof" text with the owner's name. For example, group "Stored"
                        // becomes "Stored/" followed by that text.
                        if( !currentUserID.equalsIgnoreCase( resolved[0] ) )
                        {
                            String userName = resolved[0];
                            try
                            {
                                // If the owner ID cannot be resolved to an account, the warning is
                                // logged and the raw ID string is used in the label.
                                UserAccount user = UserManager.getInstance().getUserAccount( GUID.valueOf( userName ) );
                                userName = user.getDisplayName();
                            }
                            catch( Exception e )
                            {
                                LOG.warn( e );
                            }
                            subKey += "/" + msg.getMsg( userLocale, "reportsof", userName );
                        }
                        // Replaces the entry with a copy that keeps its id and URL but takes
                        // resolved[1] as its name.
                        report = new ReportTypeVO( report.getId(), report.getURL(), resolved[1] );
                    }
                    if( !newMap.containsKey( subKey ) )
                    {
                        newMap.put( subKey, new ArrayList<ReportTypeVO>() );
                    }
                    ArrayList<ReportTypeVO> list = newMap.get( subKey );
                    if( list == null )
                    {
                        list = new ArrayList<ReportTypeVO>();
                        newMap.put( subKey, list );
                    }
                    list.add( report );
                }
            }
        }
        // The filtered map replaces the original one inside the reports object.
        reports.setReportTypesMap( newMap );
    }

    /**
     * Converts a ReportTypesMapVO to an array of tree node descriptions.
     * 
     * @param locale
     *            {@link Locale} to be used when showing the tree node name
     * @param reports
     *            ReportTypesMapVO to convert
     * @return an array of DataObjectDescription.
     */
    private DataObjectDescription[] convertReportsMap( Locale locale, ReportTypesMapVO reports )
    {
        // Produces a flat, depth-first list of nodes. Each group key split on "/" gives a folder
        // path, and only the folder levels that differ from the previous key are emitted.
        List<DataObjectDescription> treeList = new ArrayList<>();
        Map<String, ArrayList<ReportTypeVO>> map = reports.getReportTypesMap();
        String[] path = new String[0];
        String[] lastPath = null;
        for( Map.Entry<String, ArrayList<ReportTypeVO>> entry : map.entrySet() )
        {
            lastPath = path;
            path = entry.getKey().split( "/" );
            // Example: previous key "A/B" and current key "A/C" give a difference of 1, so only
            // "C" is added at level 1 and its reports at level 2. For the first key, lastPath is
            // empty, so every level is emitted.
            int diffLevels = getDiffLength( path, lastPath );
            if( diffLevels < path.length )
            {
                for( int i = diffLevels; i < path.length; i++ )
                {
                    treeList.add( new DataObjectDescription( i, path[i] ) );
                }
            }
            for( ReportTypeVO type : entry.getValue() )
            {
                String name = type.getDisplayName( locale );
                // Report leaves sit one level below their group's deepest folder, with the display
                // name used as both name and label and the id as an Integer.
                treeList.add( new DataObjectDescription( path.length, name, name, Integer.valueOf( type.getId() ), true ) );
            }
        }
        return treeList.toArray( new DataObjectDescription[treeList.size()] );
    }

    /**
     * Gets the level number until where String arrays are different.
     * 
     * @param path
     *            first array to compare
     * @param lastPath
     *            second array to compare
     * @return level at which the arrays are different.
     */
    private int getDiffLength( String[] path, String[] lastPath )
    {
        // Compares up to the shorter length and returns the first mismatching index.
        for( int i = 0; i < Math.min( path.length, lastPath.length ); i++ )
        {
            if( !path[i].equals( lastPath[i] ) )
            {
                return i;
            }
        }
        // With no mismatch, the shorter length is returned, so a key that is a prefix of the
        // previous one adds no folder nodes.
        return Math.min( path.length, lastPath.length );
    }

    /**
     * Sends an IRequest as a String to the AdHoc Framework and generates a response as a String
     *
     * @param requestData
     *            IRequest XML Element as a String
     * @return IResponse as a String
     */
    @Override
    public String postRequest( String requestData )
    {
        // Parses the XML request, dispatches it through the IRequest overload and serialises the
        // response back to XML.
        try
        {
            IRequest request = getRequestFromStream( requestData );
            IResponse response = postRequest( request );
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            writeRequestToStream( response, bout, getUserLocale() );
            // The written bytes are decoded as UTF-8.
            return new String( bout.toByteArray(), "UTF-8" );
        }
        catch( SAXException e )
        {
            e.printStackTrace( LogManager.getLogStream() );
        }
        catch( IOException e )
        {
            e.printStackTrace( LogManager.getLogStream() );
        }
        catch( ParserConfigurationException e )
        {
            e.printStackTrace( LogManager.getLogStream() );
        }
        catch( TransformerException e )
        {
            e.printStackTrace( LogManager.getLogStream() );
        }
        // Any parse, I/O, configuration or transform failure prints its stack trace to the log
        // stream, and the method returns null.
        return null;
    }

    /**
     * Generates an IRequest from XML as String.
     * 
     * @param content
     *            XML as string
     * @return Request object
     * @throws SAXException
     * @throws IOException
     * @throws ParserConfigurationException
     */
    public static IRequest getRequestFromStream( String content ) throws SAXException, IOException, ParserConfigurationException
    {
        // The factory comes from AHBaseUtils; the DOCTYPE feature is set on it before any parsing.
        DocumentBuilderFactory factory = AHBaseUtils.getDocumentBuilderFactory();
        // the XML comes from the client, so no DOCTYPE or external entities are allowed
        factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
        Document doc = factory.newDocumentBuilder().parse( new InputSource( new StringReader( content ) ) );
        Element elemRequest = doc.getDocumentElement();
        // The document's root element is read into a fresh Request.
        Request request = new Request();
        request.readXMLElement( elemRequest );
        return request;
    }

    /**
     * Writes an IRequest into an xml stream.
     * 
     * @param request
     *            Request object
     * @param os
     *            Outputstream to write to
     * @param clientLocale
     *            {@link Locale}
     * @throws TransformerException
     */
    public static void writeRequestToStream( IResponse request, OutputStream os, Locale clientLocale ) throws TransformerException
    {
        // Despite its name, this method serialises an IResponse. The response's XML element, built
        // for the given locale, becomes the root of a blank document and is transformed into the
        // stream.
        Document document = AHBaseUtils.createBlankDocument();
        document.appendChild( request.getXMLElement( document, clientLocale ) );
        AHBaseUtils.transform( document, new StreamResult( os ) );
    }

}
