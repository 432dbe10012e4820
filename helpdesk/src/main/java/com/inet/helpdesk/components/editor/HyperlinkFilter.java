/*
 * Handles hyperlink activations from the editor. A link with no URL whose description looks like
 * an absolute URI is opened in the desktop browser. A link to the helpdesk host whose query starts
 * with ticketid= opens that ticket in a tab. Any other URL is offered to the plugin handlers in
 * turn. The handlers are created once in the constructor from the plugin manager's extensions, and
 * enter and exit events are not handled.
 */
package com.inet.helpdesk.components.editor;

import com.inet.editor.handler.HyperlinkHandler;
import com.inet.helpdesk.core.components.FinalOperation;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.core.control.PluginHyperlinkHandler;
import com.inet.helpdesk.dialogs.Auftragsbearbeitung;
import com.inet.helpdesk.plugin.InjectingFactory;
import com.inet.helpdesk.plugin.PluginManager;
import com.inet.helpdesk.plugin.extensionpoint.HyperlinkHandlerExtension;
import com.inet.helpdesk.util.Logging;

import inet.HelpDeskClient;

import java.awt.Desktop;
import java.awt.Frame;
import java.awt.Window;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;

/**
 * hier werden die links vom Editor bearbeitet
 */
public class HyperlinkFilter implements HyperlinkHandler {

    private HelpDeskClient instance;
    private JComponent compo;
    /**
     * Filled only in the constructor, in the order getExtensionsByPoint returns the extensions.
     */
    private ArrayList<PluginHyperlinkHandler> plugins = new ArrayList<PluginHyperlinkHandler>();

    public HyperlinkFilter(HelpDeskClient instance, JComponent compo) {
        this.instance = instance;
        this.compo = compo;
        {
            PluginManager spm = instance.getPluginManager();
            InjectingFactory factory = instance.createInjectingFactory();
            List<HyperlinkHandlerExtension> extensions = spm.getExtensionsByPoint(HyperlinkHandlerExtension.class);
            // An extension that fails to load or has the wrong type is logged and skipped, so the
            // remaining extensions still load.
            for( HyperlinkHandlerExtension ext : extensions ) {
                try {
                    String className = ext.getExtensionClass();
                    Object object = factory.createAndInjectInstance( className );
                    if( object instanceof PluginHyperlinkHandler ) {
                        plugins.add( (PluginHyperlinkHandler)object );
                    } else {
                        throw new IllegalArgumentException( className + " is not a " + PluginHyperlinkHandler.class.getName() );
                    }
                } catch( Throwable th ) {
                    Logging.getStatic().error( th, "TimeProcess" );
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean processActivated(HyperlinkEvent event) {
        URL url = event.getURL();
        // Without a URL, the raw description is tried instead. Only strings containing :// and no
        // '|' are browsed, and false is returned even when the browser opened.
        if( url == null ) {
            String desc = event.getDescription();
            if( desc != null && desc.contains( "://" ) && !desc.contains( "|" ) ) {
                try {
                    Desktop.getDesktop().browse( new URI( desc ) );
                } catch( Throwable th ) {
                    Logging.getStatic().error( th, "HyperlinkHandler" );
                }
            }
            return false;
        }

        String query = url.getQuery();
        // The host is compared ignoring case, and so is the query prefix, so TicketID=42 also
        // matches.
        if( instance.getHelpdeskHostName().equalsIgnoreCase( url.getHost() ) && query != null
            && query.toLowerCase().startsWith( "ticketid=" ) ) {
            try {
                if( query.toLowerCase().startsWith( "ticketid=" ) ) {
                    // Skips the 9 characters of ticketid=, e.g. ticketid=42 gives 42. Trailing
                    // parameters such as ticketid=42&x=1 make parseInt throw, which the catch
                    // below reports.
                    final int value = Integer.parseInt( query.substring( 9 ) );
                    int[] status_res = instance.getBundleStatus( value );

                    // The ticket opens only when status_res[5] is not -1 and isEditable accepts
                    // status_res[1]; otherwise the message dialog below is shown.
                    if( status_res[5] != -1 && instance.isEditable( 100, status_res[1] ) ) {
                        if( status_res[0] == 100 || status_res[0] == 101 ) {
                            instance.setBuendelStatus( value, 103, 0, 0 );
                        }
                        // A new panel is built only when showWindow returns false for the key
                        // 101_<id>. The same key is then passed to openWindow.
                        if( !instance.getMainTabPanel().showWindow( "101_" + value ) ) {
                            final Auftragsbearbeitung auftragsPanel =
                                new Auftragsbearbeitung( null, instance, "101" );
                            Window wnd = compo != null ? SizesAndPositionFunctions.getWindow( compo.getParent() )
                                : instance.getFrame();
                            // The window is cast to Frame for openWindow. The main client frame is
                            // used when the editor has no window or sits in a non-Frame window.
                            if( !( wnd instanceof Frame ) ) {
                                wnd = instance.getFrame();
                            }
                            // Loading the ticket is deferred to everythingDone, and this callback
                            // is handed to openWindow.
                            FinalOperation after = new FinalOperation() {

                                @Override
                                public void everythingDone() {
                                    auftragsPanel.loadTicket( value, true );
                                }
                            };
                            instance.getMainTabPanel().openWindow( (Frame)wnd, "101_" + value, "#" + value,
                                                                   auftragsPanel, after );
                        }
                    } else {
                        JOptionPane.showMessageDialog( compo, "Auftrag kann nicht angezeigt werden!", "Information",
                                                       JOptionPane.INFORMATION_MESSAGE );
                    }
                }
            } catch( Exception ex ) {
                HelpDeskClient.stacktraceOut( ex, "HyperLinks", instance );
            }
            // Ticket links count as handled even when parsing or opening failed, so the plugins
            // never see them.
            return true;
        }
        // The first plugin that returns true ends the search. A plugin that throws is logged, and
        // the next one is tried.
        for( PluginHyperlinkHandler plugin : plugins ) {
            try {
                if( plugin.handleUrl( url, compo ) ) {
                    return true;
                }
            } catch( Throwable th ) {
                Logging.getStatic().error( th, "HyperlinkHandler" );
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean processExited(HyperlinkEvent e) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean processEntered(HyperlinkEvent e) {
        return false;
    }

}
