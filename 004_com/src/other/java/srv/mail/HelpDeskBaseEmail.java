/*
 * Intercepts each outgoing message before it is sent. When exactly one out-mail processor plug-in
 * is registered, the messages it returns replace the original and are each flagged as an automatic
 * response. With no processor registered, or when the processor returns null, the base class
 * decides what is sent. Two or more registered processors make the send fail with an exception.
 */
package srv.mail;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.mail.OutMailProcessor;
import com.inet.mail.BaseEmail;
import com.inet.plugin.ServerPluginManager;

import java.util.Collection;
import java.util.List;

import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * Base email that lets a registered out mail processor plug-in replace the outgoing messages.
 */
public abstract class HelpDeskBaseEmail extends BaseEmail
{

    /**
     * {@inheritDoc}
     */
    @Override
    protected Collection<MimeMessage> willSend( MimeMessage m, Session session ) throws MessagingException
    {
        List<OutMailProcessor> processors = ServerPluginManager.getInstance().get( OutMailProcessor.class );
        if( !processors.isEmpty() )
        {
            // With more than one processor the send fails outright; none of them is picked.
            if( processors.size() != 1 )
            {
                throw new IllegalStateException( "Only one mail processor plug-in allowed" );
            }
            OutMailProcessor processor = processors.get( 0 );
            Collection<MimeMessage> procMsgList = processor.process( m, session );
            if( procMsgList != null )
            {
                procMsgList.forEach( (msg) -> {
                    try
                    {
                        // A failure to flag one message is only logged, so the other messages are
                        // still flagged and the whole list is still returned.
                        msg.setFlags( new Flags( "autoresponse" ), true );
                    }
                    catch( MessagingException e )
                    {
                        HDLogger.error( e );
                    }
                } );
                return procMsgList;
            }
        }
        return super.willSend( m, session );
    }
}
