/*
 * Records an outgoing mail as a step in tblRealisierung and then sends it. executeQuery reads the
 * command parameters into properties and an extension context. It inserts the step, lets every
 * registered MailSendCommandExtension adjust the content and attachment reference, writes those
 * changes back into the same row, and can add a second step for an extra action. sendMail then
 * updates the bundle and ticket status, sends the mail and returns a one-row result. executeQuery
 * sets reaStepId and producer before sendMail reads them, so sendMail must only run after
 * executeQuery.
 */
package srv;

import com.inet.helpdesk.core.data.TicketDataChangeListener;
import com.inet.helpdesk.core.mail.MailSendCommandExtension;
import com.inet.helpdesk.core.mail.MailSendCommandExtensionContext;
import com.inet.helpdesk.core.mail.MailSendCommandPropertiesCreator;
import com.inet.helpdesk.core.mail.MailSendCommandPropertiesCreator.MailSendCommandProperties;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.ServerPluginManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import srv.controller.ticket.Auftrag;
import srv.controller.ticket.attributes.User;
import srv.mail.Mail;

/**
 * JavaCommand that stores a mail step for a ticket and sends the mail.
 */
public class MailSendCommand extends AbstractJavaCommand
{

  /** Action id of the step "send email". */
  public static final int AKTION_EMAIL_SENDEN = -7;

  /**
   * Column types of the one-row answer, in the same order as COLUMNS_ANSWER: step id, version and
   * mail content.
   */
  private static final int[] TYPEN_ANSWER  = new int[]{Types.INTEGER, Types.INTEGER, Types.VARCHAR};

  /**
   * Column names of the answer; entry i pairs with TYPEN_ANSWER[i] and with result[i] in sendMail.
   */
  private static final String[] COLUMNS_ANSWER = new String[]{"ReaID", "Version", "Text"};

  /**
   * Id of the step inserted by executeQuery; sendMail reports it as ReaID and passes it to
   * Mail.send, so it only holds a real id once executeQuery has inserted the step.
   */
  private int reaStepId;

  /**
   * Start of the step's time span: ts1 minus the booked minutes.
   */
  private Timestamp ts0;

  /**
   * End of the step's time span, also used as the time of the optional additional action step.
   */
  private Timestamp ts1;

  /**
   * Account named by the UsrID parameter; its id and display name are written as the author of the
   * steps and as the sender in the status update.
   */
  private User producer;

  /**
   * Create a new instance of this command.
   * 
   * @param con JDBC connection
   */
  public MailSendCommand( Connection con )
  {
    super(con);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ResultSet executeQuery() throws SQLException
  {

    // Properties are read first because the timestamps, the producer and all step values below
    // depend on them.
    final MailSendCommandProperties properties = getProperties();
    // set timestamps for realisation and bundle slaves
    ts1 = new Timestamp( System.currentTimeMillis() );
    // The span is worked back from now by the booked minutes; for example Zeit=15 puts ts0 900000
    // ms before ts1, and Zeit=0 makes both equal.
    ts0 = new Timestamp( ts1.getTime() - properties.getMinuten() * 60000 );

    producer = new User( HDUsersAndGroups.getUserAccount( properties.getUser() ) );

    //create Extension context to provide data
    MailSendCommandExtensionContext extensionContext = createExtensionContext();

    // When no AufID was given, getProperties sets auftrag to the same value as buendel.
    int buendel = properties.getBuendel();
    int auftrag = properties.getAuftrag();
    final String von = properties.getVon();
    final String an = properties.getAn();
    final String cc = properties.getCc();
    final String bcc = properties.getBcc();
    final int html = properties.getHtml();
    final String subject = properties.getSubject();
    final int aktionAdditional = properties.getAdditionalAction();

    
    // A query that matches no rows yields an empty, scrollable, updatable result set on
    // tblRealisierung. It is handed to addRealisierung for the new step, and
    // updateReaStepIfDataChangedByExtension later rewrites its row, so it must stay open until the
    // additional step is added.
    try (Statement st = getConnection().createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
        ResultSet rs = st.executeQuery( "SELECT * FROM tblRealisierung WHERE 1=0" );
        ){

      // The values from before the extensions run are kept so that only real changes are written
      // back afterwards.
      String content = extensionContext.getContent();
      int attAufID = extensionContext.getAttAufID();
      // The step is inserted before the extensions run so that each extension receives its id.
      reaStepId = ServerUtilities.addRealisierung( null, rs, buendel, auftrag, AKTION_EMAIL_SENDEN, //
          getIntValueForKey( "ResID", 0 ), ts0, ts1, get( "Stundensatz" ), //
          Integer.valueOf( producer.getUsrID() ), producer.getDisplayName(), von, an, cc, bcc, attAufID, //
          content, html, subject, null );
      
      //execute extension and update extension data to rs for insert if they changes 
      for( MailSendCommandExtension extension : ServerPluginManager.getInstance()
          .get( MailSendCommandExtension.class ) )
      {
        // All extensions share one context, so each later extension sees the content and
        // attachment reference left by the earlier ones.
        extension.extend( extensionContext, reaStepId, properties, ServerUtilities.serverLocale );
      }

      //get data from extension context for insert to rs
      String updatedContent = extensionContext.getContent();
      int updatedAttAufID = extensionContext.getAttAufID();

      // The inserted row is rewritten only when an extension changed something.
      updateReaStepIfDataChangedByExtension( rs, content, attAufID, updatedContent, updatedAttAufID );

      // AktID 0 means no additional action; any other value adds a second step with that action at
      // ts1 and no mail fields.
      if( aktionAdditional != 0 )
      {
        ServerUtilities.addRealisierung( null, rs, buendel, auftrag, aktionAdditional, ts1, //
            Integer.valueOf( producer.getUsrID() ), producer.getDisplayName(), null, null, null, //
            null, 0, null, 0, null );
      }
    }

    // The mail is sent only after the statement and result set above are closed, that is, after
    // the step rows are written.
    return sendMail( extensionContext, properties );
  }

  /**
   * Update {@link Realisierung} if extension changes the data
   * 
   * @param rs {@link Realisierung}
   * @param content old content Realisierung
   * @param attAufID old attachment aufID Realisierung
   * @param updatedContent newContent after Extension
   * @param updatedAttAufID new attachment ref Realisierung after Extension
   * @throws SQLException
   */
  private void updateReaStepIfDataChangedByExtension( final ResultSet rs,
                                                      String content,
                                                      int attAufID,
                                                      String updatedContent,
                                                      int updatedAttAufID ) throws SQLException
  {
    // content comes from the MsgText parameter, so a missing MsgText makes this call throw a
    // NullPointerException.
    boolean hasContentChanged = !content.equals( updatedContent );
    boolean hasAttAufIdChanged = attAufID != updatedAttAufID;
    if( hasContentChanged || hasAttAufIdChanged )
    {
      if( hasContentChanged )
      {
        // Column "was" holds the step text and "AttAufID" the attachment reference.
        rs.updateString( "was", updatedContent );
      }
      if( hasAttAufIdChanged )
      {
        rs.updateInt( "AttAufID", updatedAttAufID );
      }
      // A single updateRow writes both changed columns together.
      rs.updateRow();
    }
  }

  /**
   * Send Mail after data are complete. 
   * 
   * @param extensionContext data from {@link MailSendCommandExtension}
   * @param properties data from {@link MailSendCommand#getProperties()}
   * @return ResultSet
   * @throws SQLException
   */
  private ListResultSet sendMail( MailSendCommandExtensionContext extensionContext, MailSendCommandProperties properties ) throws SQLException
  {

    final int buendel = properties.getBuendel();
    final int masterStatus = properties.getMasterStatus();
    final boolean bundleSlave = properties.isBundleSlave();
    final int resultingStatus = properties.getResultingStatus();
    final int auftrag = properties.getAuftrag();
    final String von = properties.getVon();
    final String an = properties.getAn();
    final String cc = properties.getCc();
    final String bcc = properties.getBcc();
    final int html = properties.getHtml();
    final String subject = properties.getSubject();
    final int user = properties.getUser();
    final String alias = properties.getAlias();
    final int minuten = properties.getMinuten();

    // The sender name in the status update is the producer set in executeQuery.
    String absender = producer.getDisplayName();

    // set new status at bundeling master
    // and insert new role motiv
    final String content = extensionContext.getContent();
    // The mail body uses the variant with replaced image references, while the plain content is
    // returned to the caller.
    final String contentWithReplacedImageReferences = extensionContext.getContentWithReplacedImageReferences();
    // Copied into new Vectors, the type passed to Mail.send.
    final Vector<Object> attachmentPaths = new Vector<>( extensionContext.getAttachmentPaths() );
    final Vector<Object> attachmentFileNames = new Vector<>( extensionContext.getAttachmentFileNames() );

    PreparedStatement pst = null;
    try
    {
      // The SQL text comes from the server's named command NewStepAdded; its four parameters are
      // set below as sender, a 0/1 flag, status and ticket id.
      pst = getConnection().prepareStatement(
                                              ServerUtilities.getJJServer().getCommand( "NewStepAdded" ).toString() );
      pst.setString( 1, absender );
      // Flag 0 goes with the update for the bundle master; the slave update below uses 1.
      pst.setInt( 2, 0 );
      pst.setInt( 3, masterStatus );
      pst.setInt( 4, buendel );
      pst.execute();

      // A cached open ticket gets its last-changed time; a ticket not held by the open order
      // controller is skipped.
      final Auftrag auf = ServerUtilities.getOpenOrderController().getAuftrag( buendel );
      if( auf != null )
      {
        auf.setLastChanged( ServerUtilities.now() );
      }

      // set new status at bundeling slave
      // and insert new role motiv
      if( bundleSlave )
      {
        // The same prepared statement is reused with new values for the slave ticket; bundleSlave
        // is true exactly when AufID was non-zero in getProperties.
        pst.setString( 1, absender );
        pst.setInt( 2, 1 );
        pst.setInt( 3, resultingStatus );
        pst.setInt( 4, auftrag );
        pst.execute();
      }
    }
    finally
    {
      try
      {
        // pst is still null if prepareStatement threw; the resulting NullPointerException and any
        // close failure are both swallowed here.
        pst.close();
      }
      catch( Throwable ex )
      {
        // ignore
      }
    }

    // Row layout follows COLUMNS_ANSWER: ReaID, Version, Text.
    Object[] result = new Object[3];
    result[0] = new Integer( reaStepId );
    // The bundle gets masterStatus, and the value returned by setBundelStatus is reported as
    // Version.
    result[1] = new Integer( ServerUtilities.getOpenOrderController().setBundelStatus( getConnection(), buendel,
                                                                                       masterStatus, 3,
                                                                                       0, user, null ) );
    result[2] = content;

    // Null cc and bcc are sent as empty strings, and any non-zero html value means an HTML mail.
    Mail.send( auftrag, reaStepId, contentWithReplacedImageReferences, (html != 0), subject, an, //
               (cc != null ? cc : ""), (bcc != null ? bcc : ""), von, alias, attachmentPaths, attachmentFileNames, null );

    // When time was booked, the ticket's processing time is recomputed, which gives it a new
    // version that replaces result[1].
    if( minuten != 0 )
    {
      ServerUtilities.calculateProcessingTime( getConnection(), auftrag );
      // changed version is new
      final Auftrag ticket = ServerUtilities.getOpenOrderController().getAuftrag( auftrag );
      if( ticket != null )
      {
        result[1] = ticket.getVersion();
      }
    }

    // The search index and the ticket listeners are notified only after the mail is sent, and only
    // for ticket auftrag.
    ServerUtilities.indexer.notifyChanges();
    TicketDataChangeListener.sendTicketsChanged( Arrays.asList( new Integer[]{ auftrag } ) );

    ListResultSet theRS = new ListResultSet();
    ArrayList<Object[]> daten = new ArrayList<>();
    daten.add( result );
    theRS.setColumns( COLUMNS_ANSWER );
    theRS.setColumnTypes( TYPEN_ANSWER );
    theRS.setValues( daten );

    return theRS;
  }

  /**
   * Reads the command parameters into MailSendCommandProperties, with two cases. If AufID is 0,
   * the ticket is the bundle BunID itself and its status is targetStatus; for example, BunID=42
   * gives auftrag=buendel=42 and no slave update. If AufID is non-zero, that ticket is a slave of
   * bundle BunID: the bundle gets masterStatus and the slave gets targetStatus.
   */
  private MailSendCommandProperties getProperties() throws SQLException
  {

    final MailSendCommandPropertiesCreator creator = new MailSendCommandPropertiesCreator();
    creator.setBundleSlave( false );
    // -1 is used when targetStatus is absent.
    final int resultingStatus = getIntValueForKey( "targetStatus", -1 );
    creator.setResultingStatus( resultingStatus );

    int auftrag = getIntValueForKey( "AufID", 0 );
    creator.setAuftrag( auftrag );
    int buendel = getIntValueForKey( "BunID", -1 );
    creator.setBuendel( buendel );

    if( auftrag == 0 )
    {
      creator.setAuftrag( buendel );
      // nur ein Auftrag
      creator.setMasterStatus( resultingStatus );
    }
    else
    {
      // Bundel mit mehreren Aufträgen
      creator.setBundleSlave( true );
      creator.setMasterStatus( getIntValueForKey( "masterStatus", -1 ) );
    }

    creator.setUser( getIntValueForKey( "UsrID", -1 ) );
    creator.setSession( getIntValueForKey( "hdsession", -1 ) );
    creator.setVon( (String)get( "Absender" ) );
    creator.setAlias( (String)get( "AbsenderAlias" ) );
    creator.setAn( (String)get( "Empfaenger" ) );
    creator.setCc( (String)get( "CC" ) );
    creator.setBcc( (String)get( "BCC" ) );
    creator.setSubject( (String)get( "Betreff" ) );
    creator.setHtml( getIntValueForKey( "HtmlMsg", 0 ) );

    // Anlagen is read again in createExtensionContext, which pulls the indexed attachment
    // parameters.
    int attachmentCount = getIntValueForKey( "Anlagen", 0 );
    creator.setAttachmentCount( attachmentCount );
    creator.setMinuten( getIntValueForKey( "Zeit", 0 ) );

    // Aktion
    creator.setAdditionalAction( getIntValueForKey( "AktID", 0 ) );
    return creator.getProperties();
  }

  /**
   * Creates a {@link MailSendCommandExtensionContext}.
   * 
   * @return {@link MailSendCommandExtensionContext}
   * @throws SQLException sql exception while reading the command parameters
   */
  private MailSendCommandExtensionContext createExtensionContext() throws SQLException
  {
    // Anlagen gives how many indexed Filename, Attachment and AttachmentLastModified parameters to
    // read, starting at index 0.
    int attachmentCount = getIntValueForKey( "Anlagen", 0 );
    MailSendCommandExtensionContext extensionContext = new MailSendCommandExtensionContext();
    extensionContext.setContent( (String)get( "MsgText" ) );
    // Both content variants start as the same MsgText; sendMail mails the second and returns the
    // first.
    extensionContext.setContentWithReplacedImageReferences( (String)get( "MsgText" ) );
    List<String> attachmentPaths = new ArrayList<>();
    List<String> attachmentFileNames = new ArrayList<>();
    List<Date> attachmentLastmodifies = new ArrayList<>();

    for( int index = 0; index < attachmentCount; index++ )
    {
      String fileDisplayName = (String)get( "Filename" + index );
      // A repeated display name is replaced by a name from AttachmentFilePathBuilder that is
      // checked against the names collected so far.
      if( attachmentFileNames.contains( fileDisplayName ) )
      {
        attachmentFileNames.add( AttachmentFilePathBuilder.getUniqueFileName( fileDisplayName, attachmentFileNames ) );
      }
      else
      {
        attachmentFileNames.add( fileDisplayName );
      }

      attachmentPaths.add( (String)get( "Attachment" + index ) );
      // The last-modified parameter must be a Long in epoch milliseconds; a missing value fails on
      // unboxing.
      attachmentLastmodifies.add( new Date( (long)get( "AttachmentLastModified" + index ) ) );
    }
    extensionContext.setAttachmentPaths( attachmentPaths );
    extensionContext.setAttachmentFileNames( attachmentFileNames );
    extensionContext.setAttachmentLastmodifies( attachmentLastmodifies );

    return extensionContext;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean execute() throws SQLException
  {
    // Only executeQuery is supported by this command.
    throw new SQLException( "not supported" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int executeUpdate() throws SQLException
  {
    throw new SQLException( "not supported" );
  }
}
