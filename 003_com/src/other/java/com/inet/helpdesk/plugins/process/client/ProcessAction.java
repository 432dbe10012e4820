/*
 * Swing action that opens the process dialog. The constructor stores the injected provider,
 * messages, plugin manager, factory and logger, and builds a DBAccessor proxy over the JSON-RPC
 * client. Each actionPerformed creates a new ProcessDialog from those values, sizes it and places
 * it next to the configured frame, or centres it on screen when there is no frame. The proxy is
 * kept in a static field so that getDbAccessor can hand it to code that holds no instance.
 */
package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.core.provider.HelpdeskProvider;
import com.inet.helpdesk.plugin.InjectingFactory;
import com.inet.helpdesk.plugin.PluginManager;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugins.process.client.gui.ProcessDialog;
import com.inet.helpdesk.plugins.process.client.i18n.Msg;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.process.DBAccessor;
import com.inet.helpdesk.rpc.JsonRpcClient;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

public class ProcessAction extends AbstractAction
{

    private Msg msg;

    private HelpdeskProvider provider;

    private PluginManager manager;

    private InjectingFactory factory;

    /**
     * Shared by all instances and replaced by every constructor call, so getDbAccessor returns
     * null until at least one ProcessAction has been built.
     */
    private static DBAccessor dataHandler;

    private final ClientLogger logger;

    @Inject
    public ProcessAction( HelpdeskProvider provider, JsonRpcClient rpc, Msg msg, PluginManager manager, InjectingFactory factory,
                          ClientLogger logger )
    {
        this.provider = provider;
        this.msg = msg;
        this.manager = manager;
        this.factory = factory;
        this.logger = logger;
        dataHandler = rpc.createRPCProxy( DBAccessor.class );
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        ProcessDialog d = new ProcessDialog( provider, msg, manager, factory, logger );
        // The window's close button does nothing, so the dialog has to close itself from its own
        // controls.
        d.setDefaultCloseOperation( JFrame.DO_NOTHING_ON_CLOSE );
        SizesAndPositionFunctions.calcDialogSize( d );
        Frame frame = provider.getConfigurationProvider().getFrame();
        if( frame != null )
        {
            SizesAndPositionFunctions.setRelativeLocation( frame, d );
        }
        else
        {
            d.setLocationRelativeTo( null );
        }
        d.setVisible( true );
    }

    public static DBAccessor getDbAccessor()
    {
        return dataHandler;
    }
}
