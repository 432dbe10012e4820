package com.inet.helpdesk.plugins.attachments;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.api.TicketAttachmentProvider;
import com.inet.helpdesk.plugins.attachments.server.extensions.AddAttachmentsExtensionData;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.http.upload.AttachmentType;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * A supporter adds a file to a ticket: the plugin's ticket extension stores it with the new ticket, and the ticket
 * lists it and hands out its content.
 */
public class AttachmentsTest {

    private static UserAccount supporter;

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        supporter = UserManager.getInstance().createUserAccount( UserAccountType.Administrator, new MutableUserData(), new LoginSettings( "product", "attacher", "pw" ) );
    }

    private static LargeContent file( String name, String text ) {
        LargeContent content = new LargeContent( text.getBytes( StandardCharsets.UTF_8 ) );
        content.setName( name );
        content.setContentType( AttachmentType.Attachment );
        return content;
    }

    @Test
    public void aFileAddedToANewTicketIsListedAndRead() throws Exception {
        try( UserAccountScope scope = UserAccountScope.create( supporter.getID() ) ) {
            ExtensionArguments args = ExtensionArguments.create();
            args.put( AttachmentsServerPlugin.EXTARG_ATTACHMENTS, new AddAttachmentsExtensionData( List.of( file( "log.txt", "disk full" ) ) ) );
            int id = TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "The backup fails", false ), new MutableTicketData(), null, args ).getID();
            checkAttachments( id );
        }
    }

    private static void checkAttachments( int id ) throws Exception {
        TicketAttachmentProvider provider = ServerPluginManager.getInstance().getSingleInstance( TicketAttachmentProvider.class );
        List<AttachmentDescription> attachments = provider.getAttachmentsForTicket( id, ContextType.supporter ).getAttachments().getAll();
        assertEquals( 1, attachments.size(), attachments.toString() );
        AttachmentDescription log = attachments.get( 0 );
        assertEquals( "log.txt", log.getFileName() );
        assertEquals( 9, log.getFilesize() );
        try( InputStream in = new URL( "attachment:" + log.getFilePath() ).openStream() ) {
            assertEquals( "disk full", new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
        }
    }
}
