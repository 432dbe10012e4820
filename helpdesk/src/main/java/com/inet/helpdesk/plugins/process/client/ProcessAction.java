/*
 * Swing action that opens the process dialog, sized and placed relative to the main frame. Its
 * constructor also creates an RPC proxy for DBAccessor and stores it in a static field, which
 * getDbAccessor returns to code that holds no instance. The proxy is null until the first
 * ProcessAction is constructed, and each new instance replaces it.
 */
package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.core.provider.HelpdeskProvider;
import com.inet.helpdesk.plugin.InjectingFactory;
import com.inet.helpdesk.plugin.PluginManager;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugins.process.DBAccessor;
import com.inet.helpdesk.plugins.process.client.gui.ProcessDialog;
import com.inet.helpdesk.plugins.process.client.i18n.Msg;
import com.inet.helpdesk.rpc.JsonRpcClient;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.WindowConstants;

/**
 * Aktion um ins prozess dialog zu springen
 *
 */
public class ProcessAction extends AbstractAction
{
    private Msg msg;

    private HelpdeskProvider provider;
    
    private PluginManager manager; 
    
    private InjectingFactory factory;

    /**
     * Static and overwritten by every constructor call, so all callers of getDbAccessor share the
     * proxy of the most recently built instance.
     */
    private static DBAccessor dataHandler;
    private final ClientLogger logger;
    
    /**
     * Konstruktor der klasse
     * @param provider helpdesk provider
     * @param rpc rpc provider
     * @param msg die übersetzungen
     * @param manager der plugin manager
     * @param factory injecting factory
     * @param logger ClientLogger
     */
    @Inject
    public ProcessAction(HelpdeskProvider provider, JsonRpcClient rpc, Msg msg, PluginManager manager, InjectingFactory factory, ClientLogger logger)
    {
        this.provider = provider;
        this.msg = msg;
        this.manager = manager;
        this.factory = factory;
        this.logger = logger;
        // The rpc client is used only here to build the proxy and is not kept in a field.
        dataHandler = rpc.createRPCProxy(DBAccessor.class);
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // A new dialog is built on every invocation, so nothing carries over between openings.
        ProcessDialog d = new ProcessDialog(provider, msg, manager, factory, logger);
        // A close request from the title bar has no default effect on this dialog.
        d.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        SizesAndPositionFunctions.calcDialogSize(d);
        // Without a main frame, the dialog is centered on the screen instead.
        Frame frame = provider.getConfigurationProvider().getFrame();
        if (frame != null)
        {
            SizesAndPositionFunctions.setRelativeLocation(frame, d);
        }
        else
            d.setLocationRelativeTo(null);
        d.setVisible(true);
    }

    /**
     * @return the dataHandler
     */
    public static DBAccessor getDbAccessor()
    {
        return dataHandler;
    }

}
