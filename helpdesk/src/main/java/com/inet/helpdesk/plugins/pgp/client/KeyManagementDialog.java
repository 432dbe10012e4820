/*
 * Modal dialog with a public key tab and a private key tab, both served by one PGP remote service
 * proxy created from the RPC client. Each showing selects the public tab and reloads it, while
 * switching to the private tab reloads that one. MyWorker gives background calls, including those
 * from AddPublicKeyDialog, the same failure handling: log the error and show an error box. Close
 * only hides the dialog, and Help opens the plugin's help page.
 */
package com.inet.helpdesk.plugins.pgp.client;

import com.inet.guilib.AsyncWorker;
import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.provider.HelpdeskConfigurationProvider;
import com.inet.helpdesk.core.provider.HelpdeskProvider;
import com.inet.helpdesk.plugin.PluginManager;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugin.annotations.Singleton;
import com.inet.helpdesk.plugins.pgp.client.i18n.Msg;
import com.inet.helpdesk.plugins.pgp.shared.PGPRemoteService;
import com.inet.helpdesk.rpc.JsonRpcClient;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The key manager dialog used to manage public and private keys.
 */
@Singleton
public class KeyManagementDialog extends JDialog
{

    private Msg msg;

    /**
     * Created once in the constructor and passed to both panels, so they share one proxy.
     */
    private PGPRemoteService remoteService;

    private ClientLogger logger;

    private PublicKeyPanel publicKeyPanel;

    private PrivateKeyPanel privateKeyPanel;

    private JTabbedPane tabbedPane;

    private JButton closeButton;

    private JButton helpButton;

    private HelpdeskProvider provider;

    /** Worker that logs failures and shows an error message. */
    public abstract class MyWorker<T> extends AsyncWorker<T, T>
    {

        /**
         * Logs under the plugin's log category, then shows a generic translated error box over
         * this dialog; the exception text itself is not shown to the user.
         */
        @Override
        public void onFailure( Throwable caught )
        {
            logger.error(caught, PGPClientUtil.LOG_CAT);
            JOptionPane.showMessageDialog(KeyManagementDialog.this, msg.getMsg("errorText"), msg.getMsg("errorTitle"),
                                          JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Create a new dialog. 
     * 
     * @param pluginManager the plugin manager
     * @param jsonRpcClient for RPC calls
     * @param msg for translations
     * @param configurationProvider the configuration provider
     * @param logger A helpdesk client logger
     * @param provider the help desk provider of the client 
     */
    @Inject
    public KeyManagementDialog( PluginManager pluginManager,
                                JsonRpcClient jsonRpcClient,
                                Msg msg,
                                HelpdeskConfigurationProvider configurationProvider,
                                ClientLogger logger,
                                HelpdeskProvider provider )
    {
        this.msg = msg;
        this.logger = logger;
        this.provider = provider;
        this.remoteService = jsonRpcClient.createRPCProxy(PGPRemoteService.class);
        // JDialog forwards setLayout to its content pane, so the tab pane and the button row are
        // laid out by this BorderLayout.
        setLayout(new BorderLayout(10, 10));

        // Because the dialog is modal, setVisible(true) blocks the caller until the dialog is
        // hidden.
        setModal(true);

        setTitle(msg.getMsg("dialogTitle"));

        ((JComponent)getContentPane()).setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        tabbedPane = new JTabbedPane();
        publicKeyPanel = new PublicKeyPanel(this, remoteService, logger, configurationProvider, msg);
        publicKeyPanel.setName("publicKeyPanel");
        tabbedPane.addTab(msg.getMsg("tabPublicKeys"), publicKeyPanel);
        privateKeyPanel = new PrivateKeyPanel(this, remoteService, logger, configurationProvider, msg);
        // The private tab is added second, which is why the change listener checks index 1.
        tabbedPane.addTab(msg.getMsg("tabPrivateKeys"), privateKeyPanel);

        add(tabbedPane, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        add(buttonPanel, BorderLayout.SOUTH);
        closeButton = new JButton(msg.getMsg("close"));
        closeButton.setName("btnClose");
        buttonPanel.add(closeButton);
        buttonPanel.add(Box.createHorizontalStrut(10));
        helpButton = new JButton(msg.getMsg("help"));
        helpButton.setName("btnHelp");
        buttonPanel.add(helpButton);

        // Listeners are wired only after all components exist, because they reference tabbedPane
        // and both panels.
        wire();
    }

    private void wire()
    {
        tabbedPane.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged( ChangeEvent e )
            {
                // Only the private tab reloads on selection. The public tab reloads when the
                // dialog is shown and after AddPublicKeyDialog stores a key.
                if (tabbedPane.getSelectedIndex() == 1)
                {
                    privateKeyPanel.refresh();
                }
            }
        });

        addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentShown( ComponentEvent e )
            {
                // Runs on every showing, not just the first, so a reopened dialog starts on the
                // public tab with fresh data.
                tabbedPane.setSelectedIndex(0);
                publicKeyPanel.refresh();
            }
        });

        closeButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // The dialog is hidden, not disposed, so the same instance can be shown again.
                setVisible(false);
            }
        });

        helpButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Opens index.html of the help registered under "pgp", with this dialog as its
                // parent.
                provider.getComponentProvider().showPluginHelp("pgp", "index.html", KeyManagementDialog.this);
            }
        });
    }

    /**
     * Get the public key panel.
     * 
     * @return The public key panel.
     */
    public PublicKeyPanel getPublicKeyPanel()
    {
        // AddPublicKeyDialog uses this to reload the public key list after storing a key.
        return publicKeyPanel;
    }

}
