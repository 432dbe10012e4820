package com.inet.helpdesk.adhoc.client.action;

import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.client.AHClient;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.RequestFactory;
import com.inet.helpdesk.core.components.CustomizableTab;
import com.inet.helpdesk.core.control.PluginDataUpdatable;
import com.inet.helpdesk.core.provider.HelpdeskComponentProvider;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.rpc.JsonRpcClient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

/**
 * An action to open a new adhoc report.
 */
public class NewReportAction extends BaseAdhocAction
{

    /**
     * Creates a new NewReportAction.
     *
     * @param chooser the preview tab for the adhoc panel
     * @param dataUpdater graphical updates for changed data
     * @param client to access the server.
     * @param provider provider used to display the plugin help.
     */
    @Inject
    public NewReportAction( CustomizableTab chooser,
                            PluginDataUpdatable dataUpdater,
                            JsonRpcClient client,
                            HelpdeskComponentProvider provider,
                            Locale userLocale )
    {
        super( chooser, dataUpdater, client, provider, userLocale );
    }

    @Override
    public void actionPerformedOnReport( Integer layoutId )
    {
        // createClient may block up to about five seconds while waiting for the first server
        // response.
        final AHClient client = createClient();
        // This action does not require a layout, so layoutId is Integer.MIN_VALUE unless a node
        // carried an id.
        setRecentLayout( layoutId );
        // simulate wizard action to create a new user report
        client.getWizard().startWizard();
        IRequest request = new RequestFactory().createInitRequest( Locale.getDefault() );
        // send simulated request and open dialog if the request is processed correctly
        client.getWizard().executeRequest( request, new ActionListener()
        {

            @Override
            public void actionPerformed( ActionEvent e )
            {
                // The page is updated before the dialog opens, so the dialog shows the page from
                // the response.
                client.getWizard().getUpdatePageListener().actionPerformed( e );
                displayAdHocDialog( client );
            }
        }, PageType.Report.name() );
        // Stops any earlier ad hoc render data and closes its viewer tab in the background.
        stopLastRenderData( client );
    }

    @Override
    boolean requiresLayoutID()
    {
        // Lets the wizard open without a selected layout.
        return false;
    }
}
