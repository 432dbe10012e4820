package com.inet.helpdesk.dialogs.orderdata.ticketlist;

import com.inet.helpdesk.core.control.AdditionalTicketTableColumn;
import com.inet.helpdesk.plugin.InjectableInstance;
import com.inet.helpdesk.plugin.InjectingFactory;
import com.inet.helpdesk.plugin.PluginManager;
import com.inet.plugin.extensionpoint.abstracts.TableColumnExtension;

import inet.HelpDeskClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@link PluginTicketListColumns} contains methods to fetch the registered plugins columns for the ticket list.
 */
public class PluginTicketListColumns {

    /**
     * Returns a list of instances and sets their names and images.
     * @param hdClientInstance HelpDeskClient instance
     * @param clazz class 
     * @return list
     * @throws Exception error
     */
    public static ArrayList<AdditionalTicketTableColumn> getAdditionalColumns( HelpDeskClient hdClientInstance, Class<? extends TableColumnExtension> clazz ) throws Exception {
        // Creates one column per extension registered for clazz, in the order the plugin manager
        // returns them, and an empty list if there are none. Each class is created by an injecting
        // factory with no extra injectables and must be an AdditionalTicketTableColumn; otherwise
        // the ClassCastException propagates.
        ArrayList<AdditionalTicketTableColumn> list = new ArrayList<AdditionalTicketTableColumn>();

        PluginManager pluginManager = hdClientInstance.getPluginManager();
        InjectingFactory factory = hdClientInstance.createInjectingFactory( new InjectableInstance[0] );

        List<TableColumnExtension> exts = pluginManager.getExtensionsByPoint( clazz );
        for( TableColumnExtension ext: exts ) {
            String className = ext.getExtensionClass();
            AdditionalTicketTableColumn columnInstance = (AdditionalTicketTableColumn) factory.createAndInjectInstance( className );
            columnInstance.setHeaderName( ext.getHeaderDisplayString() );
            columnInstance.setHeaderImage( ext.getHeaderImageName() );
            list.add( columnInstance );
        }

        return list;
    }

}
