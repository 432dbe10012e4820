package srv;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;

import srv.mail.Mail;

/**
 * Registers the command that sends the mail of a step the client has already stored (named parameters BunID, ReaID,
 * MsgText, HtmlMsg, Betreff, Absender, AbsenderAlias, Empfaenger, CC, BCC, and Anlagen with Attachment<i>n</i> and
 * Filename<i>n</i> for its attachments).
 */
public class MailFactory extends JavaCommandFactory {

    @Override
    public JavaCommand prepareCommand( Connection con ) {
        return new AbstractJavaCommand( con ) {

            @Override
            public boolean execute() throws SQLException {
                Vector<Object> attachments = new Vector<>();
                Vector<Object> fileNames = new Vector<>();
                int count = getIntValueForKey( "Anlagen", 0 );
                for( int i = 0; i < count; i++ ) {
                    attachments.add( get( "Attachment" + i ) );
                    fileNames.add( get( "Filename" + i ) );
                }
                String cc = (String)get( "CC" );
                String bcc = (String)get( "BCC" );
                Mail.send( getIntValueForKey( "BunID", -1 ), getIntValueForKey( "ReaID", -1 ), (String)get( "MsgText" ), getIntValueForKey( "HtmlMsg", 0 ) != 0,
                           (String)get( "Betreff" ), (String)get( "Empfaenger" ), cc != null ? cc : "", bcc != null ? bcc : "", (String)get( "Absender" ),
                           (String)get( "AbsenderAlias" ), attachments, fileNames, null );
                return false;
            }
        };
    }
}
