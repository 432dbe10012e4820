/*
 * Polls the configured mail accounts in one background pass and turns their mails into ticket
 * work. run connects each account through MailConnectionCreator, passes the inbox messages in
 * batches to EmailReader, which fills a list of DataSheets, and closes folder and store for each
 * account. It saves the account list if any stored error changed, then applies deadlines, fee
 * updates, replies to users and bundle status for each DataSheet. startConnecting starts run on a
 * new thread unless the previous pass still holds currentAccount. In that case repeated calls look
 * for a stalled reader and force its connection closed.
 */
package srv.mail;

import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.mailtemplates.DefaultMailTemplates;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.sql.Connection;
import java.util.Vector;

import jakarta.mail.Folder;
import jakarta.mail.Message;

import srv.ServerUtilities;
import srv.WriteThreadDump;

/**
 * The EMailListener connects all configured mail accounts and checks the inbox folder
 * for new mails. The mails are passed to the {@link EmailReader}, which builds up the data sheets
 * that are processed afterwards.
 */
public class EmailListener implements Runnable
{
    private static final ConfigValue<String> MAIL_FORMAT = new ConfigValue<String>( HDConfigKeys.MAIL_FORMAT );
    private static final ConfigValue<Boolean> MAIL_ACCOUNTS_DISABLED = new ConfigValue<Boolean>( HDConfigKeys.MAIL_ACCOUNTS_DISABLED );

    /**
     * Storing a new account list through this value also calls ServerUtilities.realizeImapChange.
     */
    public static final ConfigValue<EmailAccountList> MAIL_ACCOUNTS = new ConfigValue<EmailAccountList>( HDConfigKeys.MAIL_ACCOUNTS )
    {
        @Override
        protected void setValue( String strValue ) throws IllegalArgumentException
        {
            super.setValue( strValue );
            ServerUtilities.realizeImapChange();
        }
    };

    private CombinationCheck mailCombiner = new CombinationCheck();

    /**
     * Non-null while a pass is running. startConnecting reads it from another thread to tell that
     * the last pass has not finished, which is why it is volatile.
     */
    private volatile EmailAccount currentAccount = null;

    /**
     * Set by the first startConnecting call that finds a pass still running; the next such call
     * then checks whether the reader has made progress.
     */
    private volatile EmailAccount possibleErrorAccount = null;

    /**
     * The reader's message ID taken at the last check; the same ID on the next check counts as no
     * progress.
     */
    private int readerMessageID = -1; // used to recognize if messages from the reader are arriving

    private final EmailReader reader;

    private Folder folder;

    private static final ConfigValue<Boolean> MAIL_ANFRAGEN_USER = new ConfigValue<Boolean>( HDConfigKeys.MAIL_ANFRAGEN_USER );

    /**
     * Shared with MailConnectionCreator across all accounts and passes. It holds the last
     * connected store, which both run and startConnecting close.
     */
    private MailConnectionCreator.SessionStoreStatus status = new MailConnectionCreator.SessionStoreStatus();

    /**
     * Never changed in this class, so connection errors are always written to each account's
     * stored error message.
     */
    private boolean accountTest = false;

    public EmailListener()
    {
        // Sets MIME handling JVM-wide: encoded filenames, unencoded parameters, UTF-8 as the
        // default charset, lenient text decoding and ignored base64 errors.
        System.setProperty( "mail.mime.encodefilename", "true" );
        System.setProperty( "mail.mime.encodeparameters", "false" );
        System.setProperty( "mail.mime.charset", "UTF-8" );
        System.setProperty( "mail.mime.decodetext.strict", "false" );
        System.setProperty( "mail.mime.base64.ignoreerrors", "true" );
        reader = new EmailReader();
    }

    /**
     * Dont use this method for account connection test.
     */
    public void run()
    {
        // liefert fuer jede Bestellung, die editiert oder neu angelegt werden muss einen DataSheet zurueck
        Vector<DataSheet> vec = new Vector<DataSheet>();
        Logger logger = LogManager.getLogger( "Mail" );
        HDLogger.debug( "Start Mail Debug " + logger.isDebug() );
        // mail.debug follows the Mail logger's debug level and is set at the start of each pass,
        // so a log level change takes effect on the next pass.
        if( logger.isDebug() )
        {
            System.setProperty( "mail.debug", "true" );
        }
        else
        {
            System.setProperty( "mail.debug", "false" );
        }
        // Cleared for each pass so that only error changes from this pass cause the account list
        // to be saved.
        status.setErrorChanges( false );
        EmailAccountList accounts = MAIL_ACCOUNTS.get();
        reader.initKeyParams();
        for( int i = 0; i < accounts.size(); i++ )
        {
            EmailAccount account = accounts.get( i );
            currentAccount = account;
            try
            {
                // Null on failure, and the error has then already been stored on the account. The
                // store may still be connected, which the finally block below handles.
                folder = MailConnectionCreator.getConnectedFolder( currentAccount, status, accountTest );
                if( folder != null )
                {
                    try
                    {
                        int messageCount = folder.getMessageCount();
                        if( messageCount > 0 )
                        {
                            if( messageCount > 1 )
                            {
                                HDLogger.info( "EMail: " + messageCount + " neue E-Mails in " + currentAccount.getAccount() );
                            }
                            else
                            {
                                HDLogger.info( "EMail: eine neue E-Mail in " + currentAccount.getAccount() );
                            }
                            // Reads from the newest message backwards. With 120 messages the
                            // ranges are 70–120, 19–69 and then 1–18, after which last is 0 and
                            // the loop stops.
                            for( int last = messageCount; last > 0; )
                            {
                                int first = last > 50 ? last - 50 : 1;
                                Message[] msgs = folder.getMessages( first, last );
                                // The reader appends the DataSheets it builds for these messages
                                // to vec.
                                reader.readMails( msgs, folder, currentAccount, mailCombiner, vec, status.getSession() );
                                last = first - 1;
                            }
                        }
                    }
                    catch( Exception ex )
                    {
                        ServerUtilities.systemOut( "Oops, exception in EmailListener!", ex, null, logger );
                    }
                    finally
                    {
                        try
                        {
                            // Closing with true expunges any messages flagged as deleted. Failures
                            // here are ignored so that the store is still closed.
                            folder.close( true );
                        }
                        catch( Throwable t )
                        {
                            // do nothing
                        }
                    }
                }
            }
            catch( Exception e )
            {
                logger.debug( "EmailListener " + account.getAccount() );
                logger.error( e );
            }
            finally
            {
                try
                {
                    // Runs for each account even when connecting failed, because the status may
                    // still hold a connected store.
                    if( status.getStore() != null && status.getStore().isConnected() )
                    {
                        status.getStore().close();
                    }
                }
                catch( Throwable mex )
                {
                    HDLogger.error( mex );
                }
            }
        }

        // Writes the accounts, with their updated error messages, back into the current
        // configuration only when some account's stored error changed during this pass.
        if( status.isErrorChanges() )
        {
            ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.MAIL_ACCOUNTS.getKey(), accounts.toString() );
        }

        mailCombiner.cleanUp();

        if( vec.size() > 0 ) //uhh, wir haben was zu tun
        {
            // This first loop resets deadlines and notes whether any sheet needs new fees, so the
            // fee update is triggered at most once per pass.
            boolean newGeb = false;
            for( int i = 0; i < vec.size(); i++ )
            {
                DataSheet ds = vec.elementAt( i );
                if( ds.deadlineSetzen )
                {
                    try
                    {
                        ServerUtilities.resetDeadline( ds.aufid );
                    }
                    catch( Throwable er )
                    {
                        HDLogger.error( er );
                    }
                }
                if( ds.newGeb )
                {
                    newGeb = true;
                }
            }
            if( newGeb )
            {
                ServerUtilities.conti.setChanged( 2, false ); //gebuehren ueberarbeiten
            }
            Connection con = null;
            try
            {
                con = ServerUtilities.getJJServer().getConnection( "HDS" );
                for( int i = 0; i < vec.size(); i++ )
                {
                    int mailTyp = 0;
                    DataSheet ds = vec.elementAt( i );
                    // Chooses the mail type passed to setBundelStatus. Status 300 or more gives 4.
                    // A new bundle gives 6 below 100 and 15 from 100 to 299. An existing bundle
                    // gives 10 when valid and 0 otherwise. For example, a new bundle with status
                    // 150 gets 15.
                    if( ds.status < 300 )
                    {
                        if( ds.neuesBundle )
                        {
                            if( ds.status < 100 )
                            {
                                mailTyp = 6; //fehler bei anlegen einer neuen Bestellung
                            }
                            else
                            {
                                mailTyp = 15; //fehler bei anlegen neuer Bestellung ohne Add, d.h. Alle unrgelesen
                            }
                            String test = ds.template;
                            // A reply goes to the user only when the option is enabled, the sheet
                            // names a template, and the blacklist check did not ask to suppress
                            // answers.
                            if( MAIL_ANFRAGEN_USER.get() && test != null && test.length() > 0 && ds.validity != BlackListHandler.BlackListResponseType.SUPPRESS_ANSWER )
                            {
                                boolean htmlMail = "html".equals( MAIL_FORMAT.get() );
                                ds.data.put( "aufid", String.valueOf( ds.aufid ) ); //fuer URL
                                // The template file gets .html or .txt according to the configured
                                // mail format.
                                ds.data.put( "templatename", test + (htmlMail ? ".html" : ".txt") );
                                ds.data.remove( "e-mail empfaenger" );
                                ds.data.remove( "e-mail cc" );
                                Mail.send( ds.data, DefaultMailTemplates.ANFRAGE_USER, null );
                            }
                        }
                        else
                        {
                            if( ds.validity == BlackListHandler.BlackListResponseType.VALID )
                            {
                                mailTyp = 10; //Hinweis wenn Bestellung editiert wird
                            }
                            else if( ds.validity == BlackListHandler.BlackListResponseType.ERROR )
                            {
                                ds.data.put( "aufid", String.valueOf( ds.aufid ) ); //fuer URL
                                //email addressen waren auch in der mehrzeiligen message als Variable enthalten
                                ds.data.remove( "e-mail empfaenger" );
                                ds.data.remove( "e-mail cc" );
                                Mail.send( ds.data, DefaultMailTemplates.LOOP_ERROR, null ); //Warnung nicht senden bei ungeeignete edits
                            }
                            else
                            {
                                // Any other validity result is only logged.
                                logger.info( "Ticket #" + ds.bunid + " ResponseType: " + ds.validity );
                            }
                        }
                    }
                    else
                    {
                        mailTyp = 4; //Verarbeitungsfehler
                    }
                    // Type 15 passes no sender, while the other types pass the sheet's sender
                    // entry. Any throwable in this loop ends processing of the remaining sheets,
                    // because the catch is outside the loop.
                    ServerUtilities.getOpenOrderController().setBundelStatus( con, ds.bunid, ds.status, ds.controllerFlag, mailTyp, -1,
                            mailTyp == 15 ? null : ds.data.get( "sender" ).toString() );
                }
            }
            catch( Throwable er )
            {
                HDLogger.error( er );
            }
            finally
            {
                try
                {
                    if( con != null )
                        con.close();
                }
                catch( Throwable er )
                {
                    // do nothing
                }
            }
        }
        // Clearing both markers ends the pass, so the next startConnecting starts a new thread.
        currentAccount = null;
        possibleErrorAccount = null;
    }

    public void startConnecting()
    {
        if( MAIL_ACCOUNTS_DISABLED.get() )
        {
            return;
        }

        //if last process is waiting, because of heavy error, smooth shutdown must be prepared
        EmailAccount account = currentAccount;
        // A non-null currentAccount means the previous pass is still running. No new thread is
        // started then, and this call only counts toward detecting a hang.
        if( account != null )
        {
            if( possibleErrorAccount == null ) // first time an error occured for this account
            {
                possibleErrorAccount = account;
                readerMessageID = reader.getCurrentMessageID();
            }
            else
            {
                // only if currently reading messages clear folder
                int id = reader.getCurrentMessageID();
                // The same ID as at the last check means the reader has not moved on, so the
                // connection is treated as stuck. Error handling is run on the folder, folder and
                // store are closed, and the markers are cleared so the next call starts a fresh
                // pass. Otherwise the new ID is kept for the next check.
                if( id == readerMessageID )
                {
                    //did not try new messages until now, try recovery by force shutdown of connection
                    Folder stuckFolder = folder;
                    if( stuckFolder != null )
                    {
                        reader.doErrorHandling( stuckFolder, account.getProtocol() );
                    }
                    // the reader would not have closed the folder, as the stream would be locked and
                    // close would not have performed successfully
                    if( stuckFolder != null && stuckFolder.isOpen() )
                    {
                        try
                        {
                            stuckFolder.close( true );
                        }
                        catch( Throwable mex )
                        {
                            HDLogger.error( mex );
                        }
                    }
                    if( status.getStore() != null && status.getStore().isConnected() )
                    {
                        try
                        {
                            status.getStore().close(); // close the store, so it can be opened the next time
                        }
                        catch( Throwable mex )
                        {
                            HDLogger.error( mex );
                        }
                    }
                    currentAccount = null;
                    possibleErrorAccount = null;
                }
                else
                {
                    readerMessageID = id;
                }
                new WriteThreadDump(); //write out the current thread, might be a clue which call is blocking
            }
            // Logged on every call that finds the previous pass running, including the call that
            // forced the shutdown.
            LogManager.getLogger( "Mail" ).error( "EmailListener: Auslesen der Email-Accounts kann nicht erfolgen da letzter Prozess nicht beendet!" );
        }
        else
        {
            Thread th = new Thread( this, "EmailListener" );
            // Each pass runs on its own low-priority thread.
            th.setPriority( Thread.MIN_PRIORITY );
            th.start();
        }
    }

}
