package com.inet.helpdesk.plugins.pgp.client;

import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.core.provider.HelpdeskProvider;
import com.inet.helpdesk.plugin.InjectException;
import com.inet.helpdesk.plugin.InjectingFactory;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugin.annotations.Singleton;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Injectable class to open the key management dialog.
 */
@Singleton
public class OpenDialogAction extends AbstractAction
{

    /** Unique id */
    private static final long serialVersionUID = 1L;

    private final HelpdeskProvider provider;

    private InjectingFactory injectingFactory;

    private ClientLogger logger;

    /**
     * Create an action to open the key management dialog. 
     * 
     * @param injectingFactory The factory used to create the dialog
     * @param provider the help desk provider of the client 
     * @param logger A helpdesk client logger
     */
    @Inject
    public OpenDialogAction( InjectingFactory injectingFactory, HelpdeskProvider provider, ClientLogger logger )
    {
        this.injectingFactory = injectingFactory;
        this.provider = provider;
        this.logger = logger;
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        try
        {
            // The factory is used so the @Inject constructor receives its dependencies.
            KeyManagementDialog dialog = (KeyManagementDialog)injectingFactory.createAndInjectInstance(KeyManagementDialog.class.getName());
            dialog.pack();
            Dimension screenSizeWithoutInsets = SizesAndPositionFunctions.getScreenSizeWithoutInsets(dialog);
            // Keeps the packed width and raises the height to at least half the usable screen
            // height, e.g. 1040 usable pixels gives at least 520.
            dialog.setSize(dialog.getWidth(), Math.max((int)screenSizeWithoutInsets.getHeight() / 2, dialog.getHeight()));
            SizesAndPositionFunctions.setRelativeLocation(provider.getConfigurationProvider().getFrame(), dialog);
            // Blocks here until the modal dialog is closed.
            dialog.setVisible(true);
        }
        catch (InjectException ex)
        {
            // If creation fails the error is only logged and no dialog appears.
            logger.error(ex, PGPClientUtil.LOG_CAT);
        }
    }

}
