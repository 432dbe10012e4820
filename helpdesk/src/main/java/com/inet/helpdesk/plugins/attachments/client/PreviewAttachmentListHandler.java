/*
 * Shows the attachment list as a preview that is opened through an activation button, and supplies
 * that button's icon, key and tooltip. Construction is delegated to the parent list handler;
 * afterwards its table model is switched to show buttons and removeNotify is called.
 */
package com.inet.helpdesk.plugins.attachments.client;

import inet.HelpDeskClient;
import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.components.DialogBase;
import com.inet.helpdesk.core.control.ActivationButtonSupport;
import com.inet.helpdesk.core.provider.ContextBinding;
import com.inet.helpdesk.core.provider.DirectoryDataProvider;
import com.inet.helpdesk.core.provider.HelpdeskComponentProvider;
import com.inet.helpdesk.core.provider.SessionDataProvider;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugins.attachments.client.gui.AttachmentFilter;
import com.inet.helpdesk.plugins.attachments.client.gui.model.SimpleDisplayAttachmentDataModel;
import com.inet.helpdesk.plugins.attachments.client.i18n.Msg;
import com.inet.helpdesk.plugins.attachments.client.util.AttachmentUtils;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.model.general.ContextType;

import javax.swing.ImageIcon;

/**
 * Shows the attachments as a preview list that is activated by a button.
 *
 * @see AttachmentListHandler
 */
public class PreviewAttachmentListHandler extends AttachmentListHandler implements ActivationButtonSupport
{
    /**
     * Returned by getKey to identify this activation button.
     */
    protected static final String ATTACHMENT_PREVIEW_KEY = "a";

    @Inject
    public PreviewAttachmentListHandler( JsonRpcClient rpcClient, Msg msg, ClientLogger logger, SessionDataProvider sessionDataProvider,
                                         HelpdeskComponentProvider componentProvider, DirectoryDataProvider directoryData,
                                         DialogBase parent, ContextBinding eUrlGenerator, OpenEditsSupervisor supervisor, AttachmentFilter filter,
                                         HelpDeskClient helpdeskClient )
    {
        super( rpcClient, msg, logger, sessionDataProvider, componentProvider, directoryData, parent, eUrlGenerator, supervisor, filter, helpdeskClient );
        // The cast requires the parent to have created a SimpleDisplayAttachmentDataModel; any
        // other model throws ClassCastException here.
        SimpleDisplayAttachmentDataModel tableDef = (SimpleDisplayAttachmentDataModel) getTableDefinition();
        tableDef.setShowButtons();
        // Runs last in the constructor, after the table model has been set to show buttons.
        removeNotify();
    }

    /**
     * {@inheritDoc}
     */
    public ImageIcon getImage()
    {
        // The icon is loaded by file name through AttachmentUtils.
        return AttachmentUtils.getImageIcon( "bueroklammer.gif" );
    }

    /**
     * {@inheritDoc}
     */
    public String getKey()
    {
        return ATTACHMENT_PREVIEW_KEY;
    }

    /**
     * {@inheritDoc}
     */
    public String getTooltip()
    {
        // The tooltip is the "Titel" entry of the plugin's message resources.
        return getLanguageResources().getMsg( "Titel" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ContextType getContextType()
    {
        // The preview is bound to the end user context.
        return ContextType.enduser;
    }

}
