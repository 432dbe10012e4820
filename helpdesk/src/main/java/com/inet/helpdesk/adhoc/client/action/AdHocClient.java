package com.inet.helpdesk.adhoc.client.action;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.AHHelpProvider;
import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.model.ReportTypeVO;
import com.inet.adhoc.base.model.ReportTypesMapVO;
import com.inet.adhoc.base.page.AHConstants;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.client.AHClient;
import com.inet.adhoc.client.AHClientUtils;
import com.inet.adhoc.client.AHConfig;
import com.inet.adhoc.client.config.defaultconfig.DefaultMessageAdapter;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IRequestHandler;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.RequestFactory;
import com.inet.adhoc.io.Response;
import com.inet.adhoc.io.ResponseException;
import com.inet.error.HasErrorCode;
import com.inet.guilib.AsyncCallback;
import com.inet.helpdesk.adhoc.shared.AdHocConnector;
import com.inet.helpdesk.core.components.CustomizableTab;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.core.control.PluginDataUpdatable;
import com.inet.helpdesk.core.provider.HelpdeskComponentProvider;
import com.inet.helpdesk.plugin.extensionpoint.ReportTreeNodeExtension;
import com.inet.helpdesk.rpc.JsonRpcClient;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Central class for Ad hoc action management.
 */
public class AdHocClient
{

    /**
     * Constant array containing the error codes of critical errors, on appearance of these error codes, the ad hoc
     * feature will be disabled.
     */
    private static final int CRITICAL_ERRORS[] = {7011, 7100, 7104, 7201};

    /**
     * Singleton shared by all ad hoc actions. Only the first creation's chooser, dataUpdater, rpc
     * and provider are kept; later calls through createAdHocClientInstance only replace the
     * activator.
     */
    private static AdHocClient instance;

    private CustomizableTab chooser;

    /**
     * Integer.MIN_VALUE means the wizard was opened for a new report rather than an existing
     * layout.
     */
    private int recentLayout = Integer.MIN_VALUE;

    /**
     * Disabled when a critical error is shown, so the user cannot reopen the ad hoc gui after it
     * has been shut down.
     */
    private Action activator = null;

    private AHConfig config;

    /** Object to notify gui of changes */
    private final PluginDataUpdatable dataUpdater;

    private final HelpdeskComponentProvider provider;

    private int renderId = 0;

    /**
     * Private constructor for singleton creation. Use factory
     * {@link AdHocClient#createAdHocClientInstance(CustomizableTab, PluginDataUpdatable, JsonRpcClient, Action, HelpdeskComponentProvider)}
     * method to create or retrieve the instance.
     * 
     * @param chooser
     * @param dataUpdater
     * @param activator
     * @param provider
     */
    private AdHocClient( CustomizableTab chooser,
                         PluginDataUpdatable dataUpdater,
                         JsonRpcClient rpc,
                         Action activator,
                         HelpdeskComponentProvider provider )
    {
        this.dataUpdater = dataUpdater;
        this.activator = activator;
        this.chooser = chooser;
        this.provider = provider;
        AdHocConnector connector = rpc.createRPCProxy( AdHocConnector.class );
        // All requests go through this JsonRequestHandler, and createAHClient casts
        // getReqHandler() back to it. Replacing the handler type breaks that cast.
        config = new AHConfig( new JsonRequestHandler( connector ), new RequestFactory(), true );
    }

    /**
     * Create a ad hoc gui
     * 
     * @return the ad hoc gui
     */
    public AHClient createAHClient()
    {
        // AHClient is built with a throwaway help provider, because PluginHelpProvider needs the
        // client instance. The real provider is set once the client exists.
        config.setHelpProvider( new DummyHelp() );
        AHClientUtils.getIcon( 6 );
        final AHClient client = new AHClient( config );
        // Set by the first response of any kind, including failures, because listeners are also
        // notified with a null response.
        final AtomicBoolean started = new AtomicBoolean();
        ResponseListener listener = new ResponseListener()
        {
            @Override
            public void notifyResponse( IResponse response )
            {
                started.set( true );
            }
        };
        JsonRequestHandler jsonRequestHandler = (JsonRequestHandler)config.getReqHandler();
        try
        {
            // Registered before connect() so the first response cannot be missed. The finally
            // block removes it on every return path, so no listener stays on the shared handler.
            jsonRequestHandler.responseListeners.add( listener );
            final AHClient c2 = client;
            // The config is shared by all clients. Each call replaces the help provider and
            // message adapter, so the most recently created client owns them.
            config.setHelpProvider( new PluginHelpProvider( c2, provider ) );
            config.setMessageAdapter( new DefaultMessageAdapter()
            {
                // Per adapter, so once a critical error has been shown, every later message from
                // this client is suppressed.
                private boolean showMessage = true;

                @Override
                public void showMessage( Component parent, String title, String message, Throwable stacktrace,
                        int type )
                {
                    // only the first error messages will be displayed
                    if( !showMessage )
                    {
                        return;
                    }
                    //since each error should only be displayed once, no other messages will be displayed
                    //if at least one of these critical errors is displayed
                    // The ad hoc sides doesn't bother anymore. Let's end this right here.
                    if( stacktrace instanceof HasErrorCode )
                    {
                        int code = ( (HasErrorCode)stacktrace ).getErrorCode();
                        // binarySearch needs CRITICAL_ERRORS sorted ascending. New codes must be
                        // inserted in order or they may not be found.
                        if( Arrays.binarySearch( CRITICAL_ERRORS, code ) >= 0 )
                        {
                            showMessage = false;
                            if( activator != null )
                            {
                                activator.setEnabled( false );
                            }
                        }
                    }

                    // The critical message itself is still shown. Only afterwards is the
                    // surrounding dialog, or the client if there is no dialog, hidden.
                    super.showMessage( parent, title, message, stacktrace, type );
                    if( !showMessage )
                    {
                        JDialog dialog = SizesAndPositionFunctions.getDialog( c2 );
                        if( dialog != null )
                        {
                            dialog.setVisible( false );
                        }
                        else
                        {
                            c2.setVisible( false );
                        }
                    }
                }
            } );
            client.connect();
            // we don't know how much time is needed to start the ad hoc feature so we wait a short time
            for( int i = 0; i < 100; i++ )
            {
                try
                {
                    Thread.sleep( 50 );
                }
                catch( InterruptedException e )
                {
                    //well interrupt means, thread should end, and this does not impact the gui anyway, so this is ok
                    return client;
                }
                // if the ad hoc feature was started we can return the client now
                if( started.get() )
                {
                    return client;
                }
            }
            return client;
        }
        finally
        {
            jsonRequestHandler.responseListeners.remove( listener );
        }
    }

    /**
     * Creates the singleton ad hoc instance.
     * 
     * @param chooser the preview tab for the adhoc panel and the
     * @param dataUpdater graphical updates for changed data
     * @param rpc to access the server.
     * @param activator
     * @param provider to read content for /help/ plugins.
     * @return the client instance created
     */
    public static AdHocClient createAdHocClientInstance( CustomizableTab chooser,
                                                         PluginDataUpdatable dataUpdater,
                                                         JsonRpcClient rpc,
                                                         Action activator,
                                                         HelpdeskComponentProvider provider )
    {
        // The instance is created only once; the later arguments except activator are ignored.
        if( instance == null )
        {
            instance = new AdHocClient( chooser, dataUpdater, rpc, activator, provider );
        }
        else
        {
            // provide the changed state if selected type changes
            instance.setActivator( activator );
        }
        return instance;
    }

    /**
     * Get the {@link AHConfig} to spawn a new wizard
     * 
     * @return configuration for a ad hoc gui
     */
    public AHConfig getConfig()
    {
        return config;
    }

    /**
     * Get the id of the most recent layout for which the wizard was opened.
     * 
     * @return layout id or {@link Integer#MIN_VALUE} for new wizard.
     */
    public int getRecentLayout()
    {
        return recentLayout;
    }

    /**
     * set the recent layout for which a ad hoc gui was opened
     * 
     * @param recentLayout layout id or {@link Integer#MIN_VALUE} for a new creation wizard
     */
    public void setRecentLayout( int recentLayout )
    {
        this.recentLayout = recentLayout;
    }

    /**
     * register another activator for the ad hoc feature which enables/disables the {@link Action} to start a ad hoc gui
     * 
     * @param activator the {@link Action} which can spawn a ad hoc dialog window.
     */
    public void setActivator( Action activator )
    {
        this.activator = activator;
    }

    /**
     * Handles a ad hoc request.
     */
    public class JsonRequestHandler implements IRequestHandler
    {
        private final AdHocConnector connector;

        /**
         * Listeners are notified while iterating a snapshot of this copy-on-write set, so a listener
         * can remove itself from inside notifyResponse.
         */
        private Set<ResponseListener> responseListeners = new CopyOnWriteArraySet<>();

        public JsonRequestHandler( AdHocConnector connector )
        {
            this.connector = connector;
        }

        public String getName()
        {
            return "HelpDesk";
        }

        public Locale getUserLocale()
        {
            return Locale.getDefault();
        }

        @Override
        public IResponse handleRequest( final IRequest requestData, boolean ignoreTimeout ) throws ResponseException
        {
            HashMap<String, XMLSerializable> props = requestData.getProperties();
            // Recursion is bounded: the SwingWorker calls handleRequest again off the event
            // dispatch thread, so that call skips this branch and takes the direct path below.
            if( requestData.getCommand() == AHCommand.Preview //
                && props != null //
                && SwingUtilities.isEventDispatchThread() )
            {
                // run preview in a worker thread when called on the event dispatch thread
                SwingWorker<IResponse, Object> worker = new SwingWorker<IResponse, Object>()
                {
                    @Override
                    protected IResponse doInBackground() throws Exception
                    {
                        return handleRequest( requestData, ignoreTimeout );
                    }
                };
                worker.execute();
                try
                {
                    return worker.get();
                }
                catch( InterruptedException e )
                {
                    throw ResponseException.create( new ErrorResponse( requestData, e.getMessage() ) );
                }
                catch( ExecutionException e )
                {
                    // Unwraps the worker's ResponseException so callers see the same exception
                    // type as on the direct path.
                    if( e.getCause() instanceof ResponseException )
                    {
                        throw (ResponseException)e.getCause();
                    }
                    throw ResponseException.create( new ErrorResponse( requestData, e.getMessage() ) );
                }
            }
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            IResponse response = null;
            try
            {
                writeRequestToStream( requestData, bout, Locale.getDefault() );
                // The request XML is written with the default locale and sent as a UTF-8 string.
                String responseData = connector.postRequest( new String( bout.toByteArray(), "UTF-8" ) );
                bout.close();
                response = getResponseFromStream( responseData );
                // An invalid response is thrown, but it is already assigned, so listeners still
                // receive it in the finally block.
                if( !response.isValidResponse() )
                {
                    throw ResponseException.create( response );
                }
                if( requestData.getCommand() == AHCommand.StoreSettings //
                    || requestData.getCommand() == AHCommand.RemoveSettings )
                {
                    // Storing or removing settings changes the report tree, so the tree is told to
                    // refresh.
                    dataUpdater.updatePluginData( ReportTreeNodeExtension.class, "adhoc.tree.stored" );
                }
                Page currentPage = response.getCurrentPage();
                // Removes the first stored layout type from the response list
                if( currentPage != null && currentPage.getPageType() == PageType.Report
                    && currentPage.getPageData() instanceof ReportTypesMapVO )
                {
                    Map<String, ArrayList<ReportTypeVO>> map = ( (ReportTypesMapVO)currentPage.getPageData() )
                            .getReportTypesMap();
                    if( map.size() > 0 )
                    {
                        for( Map.Entry<String, ArrayList<ReportTypeVO>> entry : map.entrySet() )
                        {
                            if( entry.getValue().size() > 0
                                && AHConstants.LayoutType.getType( entry.getValue().get( 0 ).getId() ) == AHConstants.LayoutType.STORED )
                            {
                                map.remove( entry.getKey() );
                                // Ends the loop right after map.remove, so the entrySet iterator
                                // is not advanced over a modified map.
                                break;
                            }
                        }
                    }
                }

                return response;
            }
            catch( ResponseException e )
            {
                // Rethrown unchanged so the generic catch below does not wrap it a second time.
                throw e;
            }
            catch( Exception e )
            {
                // Any other failure is wrapped. Here response may still be null if the failure
                // happened before parsing.
                throw ResponseException.create( new ErrorResponse( requestData, e ) );
            }
            finally
            {
                // Runs on success and on every failure. Listeners get null when no response could
                // be parsed.
                for( ResponseListener l : responseListeners )
                {
                    l.notifyResponse( response );
                }
            }
        }

        /**
         * Allows to get notification about responses.
         * 
         * @param l listener to add
         */
        public void addResponseListener( ResponseListener l )
        {
            responseListeners.add( l );
        }

        /**
         * Removes a listener installed with {@link #addResponseListener(ResponseListener)}
         * 
         * @param l listener to remove
         */
        public void removeResponseListener( ResponseListener l )
        {
            responseListeners.remove( l );
        }

        public boolean isRemote()
        {
            return true;
        }
    }

    /**
     * Parses the xml document string.
     * 
     * @param r String with xml content.
     * @return parsed xml document
     * @throws SAXException if the document was malformed.
     * @throws IOException if an io problem occured
     * @throws ParserConfigurationException if the configuration for the is wrong.
     */
    public static IResponse getResponseFromStream( String r ) throws SAXException,
                                                          IOException,
                                                          ParserConfigurationException
    {
        IResponse response = new Response();
        response.readXMLElement( AHBaseUtils.getDocumentBuilderFactory().newDocumentBuilder()
                .parse( new InputSource( new StringReader( r ) ) ).getDocumentElement() );
        return response;
    }

    /**
     * Writes the request to the output stream.
     * 
     * @param requestData ad hoc request data
     * @param os output os for writing the data
     * @throws TransformerException if the xml data could not be written
     * @param clientLocale locale, this locale is used for all usffs regarding the ad hoc client!
     */
    public static void writeRequestToStream( IRequest requestData, OutputStream os, Locale clientLocale )
            throws TransformerException
    {
        Document document = AHBaseUtils.createBlankDocument();
        // Page data is removed from the caller's current page before serialization. This changes
        // the request object itself, and the data is lost for the caller afterwards. LoadDump
        // requests always keep their data.
        if( requestData.getCommand() != AHCommand.LoadDump
            && requestData.getCommand().canRemovePageData()
            && requestData.getCurrentPage() != null )
        {
            // removing data
            requestData.getCurrentPage().setPageData( null );
        }
        document.appendChild( requestData.getXMLElement( document, clientLocale ) );
        AHBaseUtils.transform( document, new StreamResult( os ) );
    }

    /**
     * Executes a adhoc request using a callback.
     *
     * @param request to send
     * @param al the listener to retrieve the response
     * @param command name for the event
     */
    public void executeRequest( final IRequest request, final ActionListener al, final String command )
    {
        // Runs asynchronously. al is called only on success; failures are shown through the
        // message adapter in onFailure.
        AsyncCallback<IResponse, Void> asyncCallback = new RequestCallBack( al, request, command );
        asyncCallback.execute();

    }

    /**
     * Inner class to execute the request asynchon. Throws an pop-up message if an exception occurs while executing the
     * request.
     */
    private final class RequestCallBack extends AsyncCallback<IResponse, Void>
    {
        private final ActionListener al;

        private final IRequest request;

        private final String command;

        /**
         * Creates a new RequestCallBack.
         *
         * @param al The actionListener for the AsyncCallback
         * @param request The request to send
         * @param command Name for the event
         */
        private RequestCallBack( ActionListener al, IRequest request, final String command )
        {
            this.al = al;
            this.request = request;
            this.command = command;
        }

        @Override
        public IResponse call() throws Exception
        {
            // Uses the shared handler, so Preview requests get the same off-event-thread handling.
            return getConfig().getReqHandler().handleRequest( request, false );
        }

        @Override
        public void onSuccess( IResponse response )
        {
            // The response is passed as the event source, and command as the action command.
            al.actionPerformed( new ActionEvent( response, 0, command ) );
        }

        public void onFailure( Throwable th )
        {
            // ResponseExceptions of type 0 are shown with an empty title and without a stack
            // trace. All other failures pass the throwable along.
            if( th instanceof ResponseException && ( (ResponseException)th ).getType() == 0 )
            {
                // Nicer gui for plugin errors
                getConfig().getMessageAdapter().showMessage( chooser.getCurrentComponent(), "", th.getMessage(),
                                                             (Throwable)null, 1 );
            }
            else
            {
                getConfig().getMessageAdapter().showMessage( chooser.getCurrentComponent(), null, th.getMessage(), th,
                                                             0 );
            }
        }
    }

    /**
     * help provider that does nothing, because the client will not be used anyway
     */
    private static class DummyHelp implements AHHelpProvider
    {

        @Override
        public URL getURL( HelpType helpType )
        {
            return null;
        }

        public void hideHelp()
        {
            // not necessary to implement
        }

        @Override
        public void setContent( URL contentURL )
        {
            // not necessary to implement
        }

        public void showHelp( URL contentURL )
        {
            // not necessary to implement
        }
    }

    /**
     * This is a help provider for the ad hoc panel which delegates all help requests to the given
     * {@link HelpdeskComponentProvider}.
     */
    private static class PluginHelpProvider implements AHHelpProvider
    {

        /**
         * Weak so that the help provider, held by the shared config, does not keep a closed client
         * alive. Help calls are ignored once the client has been collected.
         */
        private WeakReference<AHClient> clientRef;

        private final HelpdeskComponentProvider provider;

        private URL recentPage;

        /**
         * Constructor.
         *
         * @param provider Plugin help provider
         * @param client ad hoc client
         */
        public PluginHelpProvider( AHClient client, HelpdeskComponentProvider provider )
        {
            this.provider = provider;
            this.clientRef = new WeakReference<>( client );
        }

        @Override
        public URL getURL( HelpType helpType )
        {
            try
            {
                return new URL( "http://localhost/" + helpType.getPage() );
            }
            catch( MalformedURLException e )
            {
                return null;
            }
        }

        /**
         * Shows again the page last passed to setContent.
         */
        public void hideHelp()
        {
            AHClient client = clientRef.get();
            if( client != null )
            {
                displayHelp( recentPage, client );
            }

        }

        @Override
        public void setContent( URL contentURL )
        {
            recentPage = contentURL;
        }

        public void showHelp( URL contentURL )
        {
            AHClient client = clientRef.get();
            if( client != null )
            {
                displayHelp( contentURL, client );
            }
        }

        private void displayHelp( URL contentURL, AHClient client )
        {
            // the help page is the url path without the leading slash
            String path = contentURL.getPath();
            // Only one leading slash is removed: "/a/b" becomes "a/b", and "a/b" stays unchanged.
            if( path.startsWith( "/" ) )
            {
                path = path.substring( 1 );
            }

            provider.showPluginHelp( "adhocreporting", path, client );

        }
    }

    /**
     * A interface to get notified if a reponse is received. The listener is called after every request, also if the
     * response is invalid or could not be received.
     */
    public interface ResponseListener
    {
        /**
         * Called when a new reponse or response error was received.
         * 
         * @param response {@link IResponse}, or null if no response could be read
         */
        void notifyResponse( IResponse response );
    }

}
