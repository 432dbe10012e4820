/*
 * Deletes one autotext for the client. Its stored attachments are removed first, then its record
 * through the autotext manager. Any failure on the way is reported back as a client message.
 */
package com.inet.helpdesk.config.autotext.handler;

import com.inet.helpdesk.config.autotext.data.DeleteAutoTextRequest;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * delete a single autotext
 * 
 */
public class DeleteAutoText extends ServiceMethod<DeleteAutoTextRequest, Void>
{

    @Override
    public String getMethodName()
    {
        // Name under which clients call this service.
        return "autotext.deleteautotext";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public Void invoke( @Nonnull HttpServletRequest req,
                        @Nonnull HttpServletResponse resp,
                        DeleteAutoTextRequest payload )
        throws IOException
    {
        AutoTextManager man = (AutoTextManager)ServerPluginManager.getInstance().getSingleInstance( AutoTextManager.class );
        try
        {
            int autoTextId = payload.getId();

            // remove inline attachments
            AutoTextAttachmentHelper.deleteAllAutoTextAttachments( autoTextId );

            // remove the setting record
            man.remove( autoTextId );
        }
        catch( Throwable e )
        {
            // Every Throwable, errors included, is rethrown as a ClientMessageException carrying
            // only its localized message.
            throw new ClientMessageException( e.getLocalizedMessage() );
        }
        // Void result: a successful deletion returns nothing to the client.
        return null;
    }

}
