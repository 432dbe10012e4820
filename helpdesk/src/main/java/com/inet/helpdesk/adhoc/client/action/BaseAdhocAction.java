package com.inet.helpdesk.adhoc.client.action;

import com.inet.adhoc.client.AHClient;
import com.inet.adhoc.client.AHConfig;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IRequestFactory;
import com.inet.adhoc.io.IRequestHandler;
import com.inet.adhoc.viewer.AdHocRenderData;
import com.inet.adhoc.viewer.AdHocRenderDataCommunicator;
import com.inet.adhoc.viewer.AdHocRenderDataCommunicatorImpl;
import com.inet.guilib.AsyncCallback;
import com.inet.helpdesk.adhoc.client.i18n.Msg;
import com.inet.helpdesk.core.components.CustomizableTab;
import com.inet.helpdesk.core.components.LazyNodeData;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.core.control.PluginDataUpdatable;
import com.inet.helpdesk.core.provider.HelpdeskComponentProvider;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugin.extensionpoint.ReportTreeNodeExtension;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.viewer.SwingReportViewer;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Base action for the adhoc Actions.
 */
public abstract class BaseAdhocAction extends AbstractAction
{

    private static final long serialVersionUID = 1L;

    /**
     * The chooser the preview tab for the adhoc panel.
     */
    private final CustomizableTab chooser;

    /**
     * The current report name.
     */
    private String reportName = null;

    /** The jsonrpc client to get access to the adhoc service. */
    private final JsonRpcClient rpc;

    /** Object to notify gui of changes */
    private final PluginDataUpdatable dataUpdater;

    private final HelpdeskComponentProvider provider;

    private final Locale userLocale;

    /**
     * Also serves as a marker. displayAdHocDialog compares reportName by reference to tell whether
     * a tree node supplied the name.
     */
    private String defaultName = null;

    /**
     * Creates a new BaseAdhocAction.
     *
     * @param chooser the preview tab for the adhoc panel
     * @param dataUpdater graphical updates for changed data
     * @param rpc to access the server.
     * @param provider provider used to display the plugin help.
     */
    @Inject
    public BaseAdhocAction( CustomizableTab chooser,
                            PluginDataUpdatable dataUpdater,
                            JsonRpcClient rpc,
                            HelpdeskComponentProvider provider,
                            Locale userLocale )
    {
        this.chooser = chooser;
        this.dataUpdater = dataUpdater;
        this.rpc = rpc;
        this.provider = provider;
        this.userLocale = userLocale;
        defaultName = Msg.getMsg( userLocale, "newreport" );
    }

    /**
     * Gets the value of the field chooser.
     * 
     * @return The field chooser.
     */
    public CustomizableTab getChooser()
    {
        return chooser;
    }

    /**
     * Gets the value of the field dataUpdater.
     * 
     * @return The field dataUpdater.
     */
    public PluginDataUpdatable getDataUpdater()
    {
        return dataUpdater;
    }

    /**
     * Creates a ad hoc gui client
     * 
     * @return ad hoc gui, already connected with {@link AHClient#connect()}
     */
    public AHClient createClient()
    {
        // create a public method for wizard creation
        return getCoreClient().createAHClient();
    }

    /**
     * Retrieve the ad hoc configuration
     * 
     * @return configuration
     */
    public AHConfig getAHConfig()
    {
        return getCoreClient().getConfig();
    }

    private AdHocClient getCoreClient()
    {
        // Every call registers this action as the activator, so a critical error disables the
        // action that was used last.
        return AdHocClient.createAdHocClientInstance( chooser, dataUpdater, rpc, this, provider );
    }

    /**
     * Implementing AbstractAction to check which action was selected.
     */
    @Override
    public final void actionPerformed( ActionEvent e )
    {
        Object source = e.getSource();
        if( source instanceof JMenuItem )
        {
            JMenuItem item = (JMenuItem)source;
            // Menu items carry the tree node in this client property, so both menu and tree events
            // are handled as a node below.
            source = item.getClientProperty( "ActionCommandKey" );
        }
        int layoutID = Integer.MIN_VALUE;
        // Reset on every invocation so a name from an earlier selection is not reused.
        reportName = defaultName;
        if( source instanceof DefaultMutableTreeNode )
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)source;
            // Only nodes with a grandparent give their own name; nodes higher up keep the default
            // name.
            if( node.getParent() != null && node.getParent().getParent() != null )
            {
                reportName = node.toString();
            }
            if( node.getUserObject() instanceof LazyNodeData )
            {
                LazyNodeData data = (LazyNodeData)node.getUserObject();
                // A node without an Integer payload leaves layoutID at Integer.MIN_VALUE.
                Integer reportID = data.getData().getPayload( Integer.class );
                if( reportID != null )
                {
                    layoutID = reportID.intValue();
                }
            }
        }
        // An action that needs a layout does nothing when no layout id was found.
        if( layoutID != Integer.MIN_VALUE || !requiresLayoutID() )
        {
            getCoreClient().setActivator( this );
            actionPerformedOnReport( layoutID );
        }
    }

    /**
     * Get the id of the most recent layout for which the wizard was opened.
     *
     * @return layout id or {@link Integer#MIN_VALUE} for new wizard.
     */
    public int getRecentLayout()
    {
        return getCoreClient().getRecentLayout();
    }

    /**
     * set the recent layout for which a ad hoc gui was opened
     *
     * @param recentLayout layout id or {@link Integer#MIN_VALUE} for a new creation wizard
     */
    public void setRecentLayout( int recentLayout )
    {
        getCoreClient().setRecentLayout( recentLayout );
    }

    /**
     * Do the action on the report (defined by the layoutId in case of layout specified overview pages).
     *
     * @param layoutId The layout id of the report's layout
     */
    public abstract void actionPerformedOnReport( Integer layoutId );

    /**
     * Indicates if the action requires a layout id.
     *
     * @return true if required
     */
    abstract boolean requiresLayoutID();

    /**
     * Executes a request using a callback.
     *
     * @param request to send
     * @param al the listener to retrieve the response
     * @param command name for the event
     */
    public void executeRequest( final IRequest request, final ActionListener al, final String command )
    {
        getCoreClient().executeRequest( request, al, command );
    }

    /**
     * Shows the modal ad hoc dialog for the given client.
     *
     * @param client the ad hoc gui to display
     */
    public void displayAdHocDialog( final AHClient client )
    {
        AHDialog dialog = new AHDialog( client, SwingUtilities.getWindowAncestor( chooser.getCurrentComponent() ),
                                        userLocale );
        if( reportName != null )
        {
            // The reference comparison is true only when actionPerformed replaced reportName with
            // a node's name.
            dialog.setReportSaveName( reportName, reportName != defaultName );
        }
        SizesAndPositionFunctions.calcDialogSizeSmaller( dialog );
        Window parent = SizesAndPositionFunctions.getWindow( chooser.getCurrentComponent() );
        if( parent != null )
        {
            SizesAndPositionFunctions.setRelativeLocation( parent, dialog );
        }
        // Now that the dialog will be shown, we minimize the adHoc wizard to ensure that
        // the dialog is focused
        SwingUtilities.invokeLater( new Runnable()
        {
            @Override
            public void run()
            {
                client.getWizard().actionPerformed( new ActionEvent( this, 0, "ACTION_MINIMIZE" ) );
            }
        } );
        // Modal: the code below runs only after the dialog is closed.
        dialog.setModal( true );
        dialog.setVisible( true );

        if( dialog.isFinish() )
        {
            // The tree is refreshed only when the dialog was finished; a cancelled dialog leaves
            // it unchanged.
            dataUpdater.updatePluginData( ReportTreeNodeExtension.class, "adhoc.tree.stored" );
        }

        SwingReportViewer viewer = client.getViewer();
        if( viewer.getReportViewCount() > 0 )
        {
            // Deferred to the event thread so the caller does not wait for the cleanup and the
            // views are changed on the thread that owns them.
            SwingUtilities.invokeLater( new Runnable()
            {
                @Override
                public void run()
                {
                    closeAnyAdHocTabIn( getChooser().getCurrentComponent() );
                }
            } );
        }
    }

    /**
     * @return the userLocale
     */
    protected Locale getUserLocale()
    {
        return userLocale;
    }

    /**
     * Stops the running ad hoc render data and closes any open ad hoc report tab.
     *
     * @param client adhoc client with the renderData
     */
    protected void stopLastRenderData( final AHClient client )
    {
        // Stopping runs in the background so the caller is not blocked.
        new AsyncCallback<Void, Void>()
        {
            @Override
            public Void call() throws Exception
            {
                AHConfig config = client.getWizard().getConfig();
                IRequestHandler rHandler = config.getReqHandler();
                IRequestFactory rFactory = config.getReqFactory();
                AdHocRenderDataCommunicator com1 = new AdHocRenderDataCommunicatorImpl( rHandler, rFactory );
                AdHocRenderData adHocRenderData = new AdHocRenderData( com1 );
                adHocRenderData.stop();
                return null;
            }

            @Override
            public void onSuccess( Void result )
            {
                closeAnyAdHocTabIn( getChooser().getCurrentComponent() );
            }
        }.execute();
    }

    /**
     * Closes any open ad hoc report tab in the viewer.
     *
     * @param c The component which might be a {@link SwingReportViewer}.
     */
    private void closeAnyAdHocTabIn( Component c )
    {
        if( c == null || ! ( c instanceof SwingReportViewer ) )
        {
            return;
        }

        SwingReportViewer viewer = (SwingReportViewer)c;
        int count = viewer.getReportViewCount();
        // Only the first ad hoc view is stopped and closed. The break also avoids reading indices
        // that shift once a view is closed.
        for( int i = 0; i < count; i++ )
        {
            if( "adhoc".equals( viewer.getReportView( i ).getReportData().getReportLocation() ) )
            {
                viewer.getReportView( i ).getReportData().stop();
                viewer.closeReportView( i );
                break;
            }
        }
    }
}
