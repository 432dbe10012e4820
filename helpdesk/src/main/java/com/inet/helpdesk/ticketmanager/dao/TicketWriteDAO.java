package com.inet.helpdesk.ticketmanager.dao;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.TicketDeletionMaintenanceListener;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPersistenceUnit;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.DuplicateRange;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.StorageLocationInfo;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeHasAttachments;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;
import com.inet.helpdesk.ticketmanager.TicketManipulatorSync;
import com.inet.helpdesk.ticketmanager.internal.DefaultValueManagerImpl;
import com.inet.helpdesk.ticketmanager.model.RegisteredTicketFieldsContainer;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.ServerLock;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * The DAO for ticket data operations in database.
 */
public class TicketWriteDAO
{

  /**
   * Maps the ticket field keys custom1 to custom7 to their tblBuendel columns. writeTblBuendel
   * only writes fields whose key is in this map.
   */
  private static final Map<String, String> CUSTOM_FIELD_TO_COLUMN_NAME = Collections.unmodifiableMap( new HashMap<String, String>()
  {
    {
      put( "custom1", "BunFeld1" );
      put( "custom2", "BunFeld2" );
      put( "custom3", "BunFeld3" );
      put( "custom4", "BunFeld4" );
      put( "custom5", "BunFeld5" );
      put( "custom6", "BunFeld6" );
      put( "custom7", "BunFeld7" );
    }
  } );

  private final ConnectionFactory connectionFactory;

  private final TicketReadDAOCacheCleaner cacheCleaner;

  /**
   * Create an instance of DAO.
   * 
   * @param connectionFactory the connection factory to database
   * @param cacheCleaner the methods to clear cache in read dao
   */
  public TicketWriteDAO( ConnectionFactory connectionFactory, TicketReadDAOCacheCleaner cacheCleaner )
  {
    // Both dependencies are used without further null checks, so they are rejected here.
    if( connectionFactory == null )
    {
      throw new IllegalArgumentException( "connection factory must not be null" );
    }
    if( cacheCleaner == null )
    {
      throw new IllegalArgumentException( "cache cleaner must not be null" );
    }

    this.connectionFactory = connectionFactory;
    this.cacheCleaner = cacheCleaner;
  }


  public void init( @Nonnull List<TicketField> ticketFields,
                    List<ReaStepField> reaStepFields )
  {
    // nothing here right now
  }


  /**
   * Runs the operation inside a transaction on a connection from the factory, without passing that
   * connection to it. Runtime exceptions pass through unchanged. Checked exceptions and SQL errors
   * become PersistenceException with SQL_EXECUTION_ERROR.
   */
  public <R> R inTransaction( Callable<R> operation )
  {
    try
    {
      return DatabaseTransactionUtils.executeAsTransaction( connectionFactory, con ->
      {
        try
        {
          return operation.call();
        }
        catch( RuntimeException e )
        {
          throw e;
        }
        catch( Exception e )
        {
          throw PersistenceException.createWithCode( e, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
        }
      } );
    }
    catch( SQLException e )
    {
      throw PersistenceException.createWithCode( e, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
    }
  }

  /**
   * Update only the last changed ticket attribute.
   *
   * @param ticketID ID of ticket
   * @param lastChanged new time in milliseconds since January 1, 1970
   */
  public void updateLastChanged( int ticketID, long lastChanged )
  {
    try( Connection con = connectionFactory.getConnection() )
    {
      updateLastChanged( con, ticketID, lastChanged );
    }
    catch( SQLException ex )
    {
      throw PersistenceException.createWithCode( ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
    }
  }

  /**
   * Update only the last changed ticket attribute.
   *
   * The db indexed flag will also be set to 0 to trigger a reindex of this ticket
   *
   * @param con the open sql connection to use
   * @param ticketID id of ticket
   * @param lastChanged new time in milliseconds since January 1, 1970
   * @throws SQLException if something goes wrong while executing statement
   */
  private void updateLastChanged( Connection con, int ticketID, long lastChanged )
    throws SQLException
  {
    // Resetting Indiziert to 0 marks the ticket for reindexing along with the date change.
    String sql = "UPDATE tblBuendel SET BearbeitungsDatum=?, "
                 + "Indiziert=0 WHERE BunID=?";
    try( PreparedStatement pstm = con.prepareStatement( sql ) )
    {
      pstm.setTimestamp( 1, new Timestamp( lastChanged ) );
      pstm.setInt( 2, ticketID );
      pstm.executeUpdate();
    }
  }

  /**
   * Returns null for a missing user and for an empty name or one longer than 50 characters. For
   * example, a 51-character name yields null, not a truncated name.
   */
  private String get50CharacterDisplayName( UserAccount user )
  {
    if( user == null )
    {
      return null;
    }
    String displayName = user.getDisplayName();
    if( displayName.length() > 0 && displayName.length() <= 50 )
    {
      return displayName;
    }
    return null;
  }

  /**
   * Update the database for the text of a specific step.
   * 
   * @param reaStepID the ID of the step
   * @param text the text which should be stored
   * @param initialStep if true also the ticket content will be update, if false only the step content
   * @param ticketID the ID of the related ticket
   * @return if the step text could be updated
   */
  public boolean updateReaStepText( int reaStepID, ReaStepTextVO text, boolean initialStep, int ticketID )
  {
    try
    {
      return DatabaseTransactionUtils.executeAsTransaction( connectionFactory,
                                                            con -> updateReaStepText( con, reaStepID, text, initialStep,
                                                                                      ticketID ) );
    }
    catch( SQLException ex )
    {
      throw PersistenceException.createWithCode( ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
    }
  }


  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "All SQL statements are constant and variable values are bound through PreparedStatement parameters.")
  private boolean updateReaStepText( @Nonnull Connection connection, int reaStepID, ReaStepTextVO text,
                                     boolean initialStep, int ticketID )
    throws SQLException
  {
    // For the initial step, the ticket content in tblAuftraege gets the same text and HTML flag in
    // the same transaction.
    if( initialStep )
    {
      String auftragSql = "UPDATE tblAuftraege SET Auftrag = ?, ishtml = ? WHERE AufID = ?";
      try( PreparedStatement statement = connection.prepareStatement( auftragSql ) )
      {
        statement.setString( 1, text.getText() );
        statement.setInt( 2, text.hasHtmlContent() ? 1 : 0 );
        statement.setInt( 3, ticketID );
        statement.executeUpdate();
      }
    }
    String sql = "UPDATE tblRealisierung SET was = ?, ishtml = ?, ReaStepDuplicatedContent = ? WHERE ReaID = ?";

    try( PreparedStatement statement = connection.prepareStatement( sql ) )
    {
      statement.setString( 1, text.getText() );
      statement.setInt( 2, text.hasHtmlContent() ? 1 : 0 );
      statement.setString( 3, serializeDuplicatedContent( text ) );
      statement.setInt( 4, reaStepID );

      // Translations are deleted only when a step row was actually updated, so no translation of
      // the replaced text remains.
      boolean updated = statement.executeUpdate() > 0;
      if( updated )
      {
        deleteReaStepTranslations( connection, reaStepID );
      }
      return updated;
    }
  }


  private void deleteReaStepTranslations( @Nonnull Connection connection, int reaStepID )
    throws SQLException
  {
    try( PreparedStatement statement = connection.prepareStatement( "DELETE FROM tblReaStepTranslation WHERE ReaID = ?" ) )
    {
      statement.setInt( 1, reaStepID );
      statement.executeUpdate();
    }
  }

  /**
   * The duplicate ranges are stored as JSON in the ReaStepDuplicatedContent column.
   */
  private @Nonnull String serializeDuplicatedContent( @Nonnull ReaStepTextVO text )
  {
    List<DuplicateRange> duplicatedContent = text.getDuplicatedContent();
    return new Json().toJson( duplicatedContent );
  }

  /**
   * Writes updated ticket fields to the database (tblAuftraege, tblBuendel, tblTicketBinary).
   *
   * @param ticketID the ID of the ticket we are working with
   * @param ticketAttributes fields of {@link MutableTicketAttributes} to be updated.
   *          If a certain field is not specified, it will remain unchanged.
   * @param ticketData data fields of {@link MutableTicketData} to be updated.
   *          If a certain field is not specified, it will remain unchanged.
   */
  public void updateTicketData( int ticketID, @Nonnull MutableTicketAttributes ticketAttributes,
                                @Nonnull MutableTicketData ticketData )
  {
    try
    {
      DatabaseTransactionUtils.executeAsTransaction( connectionFactory, connection ->
      {
        // This check must run before writeTblAuftraege below, because it compares the new deadline
        // with the DeadlineZeit still stored. Once that column is rewritten, the two values are
        // equal and the DeadLine flag would never be reset.
        if( ticketData.containsKey( Tickets.FIELD_DEADLINE ) )
        {
          updateDeadlineExFlagIfDeadlineIsGoingToBeUpdated( connection, ticketID,
                                                            ticketData.get( Tickets.FIELD_DEADLINE ) );
        }

        // tblBuendel is written first. Any exception from these writes ends the transaction call
        // before the remaining tables are touched.
        writeTblBuendel( connection, ticketID, ticketAttributes, ticketData );
        writeTblAuftraege( connection, ticketID, ticketData, ticketAttributes );
        updateTblTicketBinary( connection, ticketID, ticketData, ticketAttributes );
        writeTblFreeLinks( connection, ticketID, ticketData );

        return null;
      } );
    }
    catch( SQLException ex )
    {
      throw PersistenceException.createWithCode( ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
    }
  }


  /**
   * Set DeadLine flag (tblBuendel) to 0 (false) if deadline will be changed.
   *
   * @param connection connection to db
   * @param ticketID id of ticket
   * @param newDeadline new deadline value
   * @throws SQLException if something goes wrong while executing statement
   */
  private void updateDeadlineExFlagIfDeadlineIsGoingToBeUpdated( Connection connection, int ticketID,
                                                                 @Nullable Long newDeadline )
    throws SQLException
  {
    // stm runs both the SELECT and the UPDATE. Re-executing a JDBC Statement closes its open
    // result set, so rs must not be read after the update; only the single row is read before it.
    try( Statement stm = connection.createStatement();
      ResultSet rs = stm.executeQuery( String.format( "SELECT DeadlineZeit FROM tblAuftraege WHERE AufID = %d", ticketID ) ) )
    {
      if( rs.next() )
      {
        Timestamp timestamp = rs.getTimestamp( 1 );
        // A NULL column and a null new deadline compare equal through Objects.equals, so clearing
        // an already empty deadline leaves the flag as it is.
        Long deadline = timestamp == null ? null : timestamp.getTime();
        if( !Objects.equals( deadline, newDeadline ) )
        {
          stm.executeUpdate( String.format( "UPDATE tblBuendel SET DeadLine = 0 WHERE BunID = %d", ticketID ) );
        }
      }
    }
  }

  /**
   * Update tblBuendel.DeadLine.
   *
   * @param ticketID ID of the ticket
   * @param value new value
   */
  public void updateDeadlineExFlag( int ticketID, boolean value )
  {

    // The DeadLine column stores the flag as 1 or 0.
    final int intValue = value ? 1 : 0;

    final String sql = String.format( "UPDATE tblBuendel SET DeadLine = %d WHERE BunID = %d", intValue, ticketID );
    try( Connection con = connectionFactory.getConnection();
      Statement stm = con.createStatement() )
    {
      stm.executeUpdate( sql );
    }
    catch( SQLException ex )
    {
      throw PersistenceException.createWithCode( ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
    }
  }

  /**
   * Write any non-standard or additional field into the database (tblTicketBinary table).
   */
  private void updateTblTicketBinary( Connection connection, int ticketID,
                                      MutableTicketData ticketData,
                                      MutableTicketAttributes ticketAttributes )
    throws SQLException
  {
    // Only fields that are not base fields, and attributes registered as additional, go into
    // tblTicketBinary. When neither is present, nothing is read or written.
    RegisteredTicketFieldsContainer registeredFields = RegisteredTicketFieldsContainer.get();

    Set<TicketField<Object>> fieldsToInclude = getIncludedAdditionalFields( ticketData, registeredFields );
    Set<TicketAttribute<Object>> attributesToInclude = getIncludedAdditionalAttributes( ticketAttributes,
                                                                                               registeredFields );

    if( fieldsToInclude.isEmpty() && attributesToInclude.isEmpty() )
    {
      return;
    }

    // load the current details, merge the new values and write them back only if something changed
    final TicketPersistenceUnit currentDetails = loadTicketDetails( connection, ticketID );

    final TicketPersistenceUnit updatedDetails = updateTicketPersistenceUnit( currentDetails,
                                                                             ticketData,
                                                                             fieldsToInclude,
                                                                             ticketAttributes,
                                                                             attributesToInclude );

    // Null mappings are removed before the comparison, so a field set to null counts the same as
    // one that was never stored. A write that changes nothing then leaves the row untouched.
    updatedDetails.dropNullMappings();

    if( currentDetails.equals( updatedDetails ) )
    {
      return;
    }

    // The details row is replaced by delete plus insert rather than updated in place. Both
    // statements run on the caller's connection inside its transaction.
    deleteTicketDetails( connection, ticketID );
    insertTicketDetails( connection, ticketID, updatedDetails );
  }

  /**
   * Increment the current full details of the ticket with newly set values.
   *
   * @param currentDetails current details of the ticket
   * @param ticketData fields of {@link MutableTicketData} to be updated.
   * @param fieldsToInclude list of fields to be updated
   * @param ticketAttributes attributes of {@link MutableTicketAttributes} to be updated.
   * @param attributesToInclude list of attributes to be updated.
   * @return increment the current full details of the ticket with newly set values.
   */
  private TicketPersistenceUnit updateTicketPersistenceUnit( TicketPersistenceUnit currentDetails,
                                                             MutableTicketData ticketData,
                                                             Set<TicketField<Object>> fieldsToInclude,
                                                             MutableTicketAttributes ticketAttributes,
                                                             Set<TicketAttribute<Object>> attributesToInclude )
  {
    // Starts from a copy of the stored fields, so keys not included in this update keep their
    // current JSON values. Included fields and attributes overwrite keys of the same name.
    final HashMap<String, String> jsonizedValues = new HashMap<>( currentDetails.getFields() );

    for( TicketField<Object> field : fieldsToInclude )
    {
      Object value = ticketData.get( field );
      jsonizedValues.put( field.getKey(), IOFunctions.toJsonNullable( value ) );
    }
    for( TicketAttribute<Object> attribute : attributesToInclude )
    {
      Object value = ticketAttributes.get( attribute );
      jsonizedValues.put( attribute.getKey(), IOFunctions.toJsonNullable( value ) );
    }


    return new TicketPersistenceUnit( currentDetails.getProperties(), jsonizedValues );
  }

  /**
   * Base fields are removed by key comparison. What remains is stored in the JSON details.
   */
  private Set<TicketField<Object>> getIncludedAdditionalFields( MutableTicketData ticketData,
                                                                RegisteredTicketFieldsContainer registeredFields )
  {
    Set<TicketField<Object>> includedAdditionalFields = ticketData.getIncludedFields();
    List<String>baseFields = registeredFields.getBaseFields().stream().map( f -> f.getKey() ).toList();
    includedAdditionalFields.removeIf( f -> baseFields.contains( f.getKey() ) );
    return includedAdditionalFields;
  }

  /**
   * Keeps only attributes contained in the registered additional attributes.
   */
  private Set<TicketAttribute<Object>> getIncludedAdditionalAttributes( MutableTicketAttributes ticketAttributes,
                                                                              RegisteredTicketFieldsContainer registeredFields )
  {
    Set<TicketAttribute<Object>> includedAdditionalFields = ticketAttributes.getIncludedAttributes();
    includedAdditionalFields.retainAll( registeredFields.getAdditionalAttributes() );
    return includedAdditionalFields;
  }

  /**
   * Load full details of the ticket.
   *
   * @param connection Opened connection to database
   * @param ticketID the ID of ticket being updated
   * @throws SQLException thrown on db errors
   * @return the loaded persisted details of the ticket, or an empty persisted object.
   */
  private TicketPersistenceUnit loadTicketDetails( Connection connection, int ticketID )
    throws SQLException
  {
    String sql = "SELECT Data FROM tblTicketBinary WHERE TicketID = ? AND DataKey = ?";

    try( PreparedStatement pstm = connection.prepareStatement( sql ) )
    {
      pstm.setInt( 1, ticketID );
      pstm.setString( 2, "ticketdetails" );

      TicketPersistenceUnit unit;
      try
      {
        try( ResultSet rs = pstm.executeQuery() )
        {
          // A missing row and unreadable JSON both yield an empty replacement unit. The caller
          // then merges only the new values into it. As a result, whatever an unreadable row held
          // is dropped on the next write.
          if( !rs.next() )
          {
            // there is no details for this ticket in the database yet, but we
            // still want to write it back. Let's make it empty
            HDLogger.debug( "[TicketWriteDAO] Add new details for ticket with ID: " + ticketID );
            return TicketPersistenceUnit.createReplacementForCorruptedData();
          }
          InputStream inputStream = rs.getBinaryStream( 1 );
          unit = (TicketPersistenceUnit)new Json().fromJson( inputStream, TicketPersistenceUnit.class );
        }
      }
      catch( JsonException | IOException ex )
      {
        HDLogger.error( "[TicketWriteDAO] Could not read details of ticket with ID: " + ticketID );
        HDLogger.error( ex );
        unit = TicketPersistenceUnit.createReplacementForCorruptedData();
      }

      return unit;
    }
  }

  /**
   * Check whether a record for ticket details exists for ticket with the given internal ID in the database.
   * If not, an empty not-based-on-data record will be added to the database. This record then will be filled
   * by some custom field with actual values.
   * The record will be added only if the check passes successfully.
   * <br>
   * After that the cache for the ticket will be cleared for any case.
   *
   * @param ticketID the ID of the ticket we want to check in database
   */
  public void insertEmptyTicketDetailsIfMissingAndClearInCache( int ticketID )
  {
    // Runs outside a transaction. The ticket is cleared from the cache in every case, even when
    // the check or the insert fails.
    try( Connection con = connectionFactory.getConnection() )
    {
      boolean detailsAreMissing = false;
      String sql = "SELECT 1 FROM tblTicketBinary WHERE TicketID = ? AND DataKey = ?";
      try( PreparedStatement pstm = con.prepareStatement( sql ) )
      {
        pstm.setInt( 1, ticketID );
        pstm.setString( 2, "ticketdetails" );
        try( ResultSet rs = pstm.executeQuery() )
        {
          detailsAreMissing = !rs.next();
        }
      }

      if( detailsAreMissing )
      {
        insertTicketDetails( con, ticketID, TicketPersistenceUnit.createReplacementForCorruptedData() );
      }
    }
    catch( SQLException ex )
    {
      throw PersistenceException.createWithCode( ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
    }
    finally
    {
      cacheCleaner.clearTicket( ticketID );
    }
  }

  /**
   * Delete the full details from database
   *
   * @param connection the opened connection to database
   * @param ticketID the ID of the ticket which must be updated
   * @throws SQLException caused by db
   */
  private void deleteTicketDetails( Connection connection, int ticketID )
    throws SQLException
  {
    String sqlDelete = "DELETE FROM tblTicketBinary WHERE TicketID = ? AND DataKey = ?";
    try( PreparedStatement pstm = connection.prepareStatement( sqlDelete ) )
    {
      pstm.setInt( 1, ticketID );
      pstm.setString( 2, "ticketdetails" );
      pstm.executeUpdate();
    }
  }

  /**
   * The details are stored as UTF-8 encoded JSON in the binary Data column.
   */
  private void insertTicketDetails( Connection connection, int ticketID, TicketPersistenceUnit details )
    throws SQLException
  {
    String jsonData = new Json().toJson( details );
    InputStream inputStream = new ByteArrayInputStream( jsonData.getBytes( StandardCharsets.UTF_8 ) );
    String sql = "INSERT INTO tblTicketBinary (TicketID, DataKey, Data) VALUES (?, ?, ?)";
    try( PreparedStatement pstm = connection.prepareStatement( sql ) )
    {
      pstm.setInt( 1, ticketID );
      pstm.setString( 2, "ticketdetails" );
      pstm.setBinaryStream( 3, inputStream );
      pstm.executeUpdate();
    }
  }

  /**
   * Update ticket values in tblBuendel.
   */
  private void writeTblBuendel( Connection connection, int ticketID,
                                MutableTicketAttributes attributes,
                                MutableTicketData data )
    throws SQLException
  {
    // The order in which entries are added decides the placeholder indices in the generated
    // UPDATE. Each value function is called only once the statement is prepared.
    List<SqlColumnValue> values = new ArrayList<>();

    if( attributes.containsAttribute( Tickets.ATTRIBUTE_LAST_CHANGED ) )
    {
      final long value = attributes.get( Tickets.ATTRIBUTE_LAST_CHANGED ).longValue();
      values.add( new SqlColumnValue( "BearbeitungsDatum", ( statement, index ) ->
      {
        statement.setTimestamp( index, new Timestamp( value ) );
      } ) );
    }

    if( attributes.containsAttribute( Tickets.ATTRIBUTE_LAST_EDITOR_GUID ) )
    {
      var editorID = attributes.get( Tickets.ATTRIBUTE_LAST_EDITOR_GUID );
      // An editor GUID without an account is only logged. The rest of the update still goes
      // through, without LastEditorID and Bearbeiter.
      if( !updateLastEditorDisplayNameAndID( values, editorID ) )
      {
        HDLogger.error( "Cannot update last_Editor because account cannot be found: " + editorID );
      }
    }

    if( attributes.containsAttribute( Tickets.ATTRIBUTE_ATTACHMENTS ) )
    {
      values.add( new SqlColumnValue( "Anlagen", ( statement, index ) ->
      {
        statement.setBoolean( index, attributes.get( Tickets.ATTRIBUTE_ATTACHMENTS ).booleanValue() );
      } ) );
    }

    if( attributes.containsAttribute( Tickets.ATTRIBUTE_INQUIRY_DATE ) )
    {
      Long value = attributes.get( Tickets.ATTRIBUTE_INQUIRY_DATE );
      values.add( new SqlColumnValue( "AnfrageDatum", ( statement, index ) ->
      {
        if( value == null )
        {
          statement.setTimestamp( index, null );
        }
        else
        {
          statement.setTimestamp( index, new Timestamp( value.longValue() ) );
        }
      } ) );
    }

    if( attributes.containsAttribute( Tickets.ATTRIBUTE_CLOSE_DATE ) )
    {
      values.add( new SqlColumnValue( "CloseDate", ( statement, index ) ->
      {
        Long date = attributes.get( Tickets.ATTRIBUTE_CLOSE_DATE );
        if( date == null )
        {
          statement.setTimestamp( index, null );
        }
        else
        {
          statement.setTimestamp( index, new Timestamp( date.longValue() ) );
        }
      } ) );
    }

    if( data.containsKey( Tickets.FIELD_TARGET_TIME ) )
    {
      updateTargetTime( values, data.get( Tickets.FIELD_TARGET_TIME ) );
    }

    if( attributes.containsAttribute( Tickets.ATTRIBUTE_WIEDERVORLAGEDATE ) )
    {
      updateWiedervorlageDate( values, attributes.get( Tickets.ATTRIBUTE_WIEDERVORLAGEDATE ) );
    }

    if( attributes.containsAttribute( Tickets.ATTRIBUTE_TERMINVEREINBARUNG ) )
    {
      updateTerminvereinbarung( values, attributes.get( Tickets.ATTRIBUTE_TERMINVEREINBARUNG ) );
    }

    Set<TicketField<Object>> includedFields = data.getIncludedFields();
    // Only the keys custom1 to custom7 are written to tblBuendel columns. Fields are matched by
    // key string, not by field identity.
    for( String customField : CUSTOM_FIELD_TO_COLUMN_NAME.keySet() )
    {
      final TicketField<Object> field = includedFields.stream().filter( f -> f.getKey().equals( customField ) )
                                                      .findFirst().orElse( null );
      if( field == null )
      {
        continue;
      }
      updateOpenField( values, customField, data.get( field ) );
    }

    if( data.containsKey( Tickets.FIELD_ANNOTATION ) )
    {
      values.add( new SqlColumnValue( "Anmerkung", ( statement, index ) ->
      {
        statement.setString( index, data.get( Tickets.FIELD_ANNOTATION ) );
      } ) );
    }

    if( attributes.containsAttribute( Tickets.ATTRIBUTE_BUNDLE_ID ) )
    {
      updateBundle_tblBundle( values, attributes.get( Tickets.ATTRIBUTE_BUNDLE_ID ), ticketID );
    }

    if( attributes.containsAttribute( Tickets.ATTRIBUTE_STATUS_ID ) )
    {
      values.add( new SqlColumnValue( "Status", ( statement, index ) ->
      {
        statement.setInt( index, attributes.get( Tickets.ATTRIBUTE_STATUS_ID ).intValue() );
      } ) );
    }

    if( attributes.containsAttribute( Tickets.ATTRIBUTE_SUM_TIME ) )
    {
      values.add( new SqlColumnValue( "SummeZeit", ( statement, index ) ->
      {
        statement.setInt( index, attributes.get( Tickets.ATTRIBUTE_SUM_TIME ).intValue() );
      } ) );
    }

    // Plugin-registered fields and attributes whose storage location is tblBuendel are appended
    // after the built-in columns.
    updateFieldsAndAttributesFromPluginsHavingValuesInTblBuendel( values, data, attributes );

    if( !values.isEmpty() )
    {
      try( PreparedStatement pst = constructUpdateStatement( connection, values, "tblBuendel", "BunID = " + ticketID ) )
      {
        int updated = pst.executeUpdate();
        // No matching row means the ticket does not exist. The exception aborts the surrounding
        // transaction call.
        if( updated == 0 )
        {
          throw new PersistenceException( Tickets.MSG.getMsg( "error.ticketDoesNotExist", ticketID ) );
        }
      }
    }
  }

  private void writeTblFreeLinks( Connection connection, int ticketID,
                                  MutableTicketData data )
    throws SQLException
  {
    // A null link set means links are not being changed. An empty set removes all outgoing links
    // and inserts none.
    Set<Integer> links = data.get( Tickets.FIELD_LINKS );
    if( links != null )
    {
      // delete all links
      try( PreparedStatement stm = connection.prepareStatement( "DELETE FROM tblFreeLinks WHERE FromAufID = ?" ) )
      {
        stm.setInt( 1, ticketID );
        stm.execute();
      }
      // add all links again
      if( !links.isEmpty() )
      {
        try( PreparedStatement stm = connection.prepareStatement( "INSERT INTO tblFreeLinks (FromAufID, ToAufID) VALUES (?,?)" ) )
        {
          for( Integer targetLink : links )
          {
            stm.setInt( 1, ticketID );
            stm.setInt( 2, targetLink );
            stm.execute();
          }
        }
      }
    }
  }


  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internally created statement")
  private PreparedStatement constructUpdateStatement( Connection con, List<SqlColumnValue> values,
                                                      String tableName, String whereBlock )
    throws SQLException
  {
    // Builds, for example with columns A and B, "UPDATE tblBuendel SET A = ?,B = ?  WHERE BunID =
    // 5". The trailing comma becomes a space. Callers must pass a non-empty list: with no columns
    // the space after SET would be overwritten instead.
    StringBuilder insert = new StringBuilder( "UPDATE " );
    insert.append( tableName ).append( " SET " );
    for( SqlColumnValue column : values )
    {
      insert.append( column.columnName );
      insert.append( " = ?," );
    }
    insert.setCharAt( insert.length() - 1, ' ' );
    insert.append( " WHERE " ).append( whereBlock );
    PreparedStatement pst = con.prepareStatement( insert.toString() );
    int index = 1;
    // Placeholders are bound in list order, matching the order in which the columns were appended
    // above.
    for( SqlColumnValue column : values )
    {
      column.valueFunction.run( pst, index++ );
    }
    return pst;
  }

  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internally created statement")
  private PreparedStatement constructInsertStatement( Connection con, List<SqlColumnValue> values,
                                                      String tableName )
    throws SQLException
  {
    // For a single column BunID this yields "INSERT INTO tblBuendel(BunID) VALUES (?)". The list
    // must not be empty, because the closing parentheses overwrite the last appended character.
    StringBuilder insert = new StringBuilder( "INSERT INTO " );
    insert.append( tableName ).append( "(" );
    for( SqlColumnValue column : values )
    {
      insert.append( column.columnName );
      insert.append( "," );
    }
    insert.setCharAt( insert.length() - 1, ')' );
    insert.append( " VALUES (" );
    for( SqlColumnValue column : values )
    {
      insert.append( "?," );
    }
    insert.setCharAt( insert.length() - 1, ')' );
    PreparedStatement pst = con.prepareStatement( insert.toString() );
    int index = 1;
    for( SqlColumnValue column : values )
    {
      column.valueFunction.run( pst, index++ );
    }
    return pst;
  }

  private void updateFieldsAndAttributesFromPluginsHavingValuesInTblBuendel( List<SqlColumnValue> values,
                                                                             MutableTicketData data,
                                                                             MutableTicketAttributes attributes )
    throws SQLException
  {
    // Values are converted when the list is built. They are bound later through setObject.
    for( TicketField<Object> field : data.getIncludedFields() )
    {
      StorageLocationInfo<Object> info = field.getStorageLocationInfo();
      if( info != null && StorageLocationInfo.DbTable.TBLBUENDEL.equals( info.getTable() ) )
      {
        String columnName = info.getColumnName();
        final Object value = info.convertToValueToStore( data.get( field ) );
        values.add( new SqlColumnValue( columnName, ( pst, index ) -> pst.setObject( index, value ) ) );
      }
    }
    for( TicketAttribute<Object> att : attributes.getIncludedAttributes() )
    {
      StorageLocationInfo<Object> info = att.getStorageLocationInfo();
      if( info != null && StorageLocationInfo.DbTable.TBLBUENDEL.equals( info.getTable() ) )
      {
        String columnName = info.getColumnName();
        final Object value = info.convertToValueToStore( attributes.get( att ) );
        values.add( new SqlColumnValue( columnName, ( pst, index ) -> pst.setObject( index, value ) ) );
      }
    }
  }


  private boolean updateLastEditorDisplayNameAndID( List<SqlColumnValue> values,
                                                 @Nullable GUID editorID )
    throws SQLException
  {
    // No editor or the privileged account changes nothing and counts as success.
    if( editorID == null || editorID.equals( UserManager.PRIVILEGED_ACCOUNT_ID ) )
    {
      // nothing to update
      return true;
    }

    UserAccount editorAccount = UserManager.getInstance().getUserAccount( editorID );
    if( editorAccount != null )
    {
      int lastEditorID = HDUsersAndGroups.getUserID( editorAccount );
      values.add( new SqlColumnValue( "LastEditorID", ( pst, index ) ->
      {
        pst.setInt( index, lastEditorID );
      } ) );
      values.add( new SqlColumnValue( "Bearbeiter", ( pst, index ) ->
      {
        // Bearbeiter is set to NULL when the display name is empty or longer than 50 characters.
        pst.setString( index, get50CharacterDisplayName( editorAccount ) );
      } ) );
      return true;
    }

    return false;
  }

  private void updateOpenField( List<SqlColumnValue> values, String customFieldKey,
                                @Nullable Object value )
    throws SQLException
  {
    // The key must be one of the CUSTOM_FIELD_TO_COLUMN_NAME keys, otherwise the column name is
    // null.
    String column = CUSTOM_FIELD_TO_COLUMN_NAME.get( customFieldKey );

    values.add( new SqlColumnValue( column, ( pst, index ) ->
    {
      // a string must be stored in the database. Just unwrap the string.
      String json;
      if( value == null )
      {
        json = null;
      }
      else if( value instanceof String )
      {
        json = (String)value;
      }
      else
      {
        json = IOFunctions.toJsonNullable( value );
      }
      pst.setString( index, json );
    } ) );
  }

  private void updateTargetTime( List<SqlColumnValue> values,
                                 @Nullable Integer targetTime )
    throws SQLException
  {
    values.add( new SqlColumnValue( "SollZeit", ( pst, index ) ->
    {
      if( targetTime == null )
      {
        pst.setNull( index, Types.INTEGER );
      }
      else
      {
        pst.setInt( index, targetTime );
      }
    } ) );
  }

  private void updateWiedervorlageDate( List<SqlColumnValue> values,
                                        @Nullable Long wiedervorlageDate )
    throws SQLException
  {
    values.add( new SqlColumnValue( "WiedervorlageDatum", ( pst, index ) ->
    {
      pst.setTimestamp( index, wiedervorlageDate == null ? null : new Timestamp( wiedervorlageDate.longValue() ) );
    } ) );
  }

  private void updateTerminvereinbarung( List<SqlColumnValue> values,
                                         @Nullable Long terminVereinbarungEin )
    throws SQLException
  {
    values.add( new SqlColumnValue( "TerminVereinbarung", ( pst, index ) ->
    {
      pst.setTimestamp( index, terminVereinbarungEin == null ? null : new Timestamp( terminVereinbarungEin.longValue() ) );
    } ) );
  }

  /**
   * Update ticket values in AUFTRAEGE.
   */
  private void writeTblAuftraege( Connection connection, int ticketID,
                                  MutableTicketData data, MutableTicketAttributes attributes )
    throws SQLException
  {

    List<SqlColumnValue> values = new ArrayList<>();


    if( data.containsKey( Tickets.FIELD_RESOURCE_GUID ) )
    {
      updateResourceID( values, data.get( Tickets.FIELD_RESOURCE_GUID ) );
    }

    if( data.containsKey( Tickets.FIELD_PRIORITY_ID ) )
    {
      values.add( new SqlColumnValue( "PriID", ( statement, index ) ->
      {
        statement.setInt( index, data.get( Tickets.FIELD_PRIORITY_ID ).intValue() );
      } ) );
    }

    if( data.containsKey( Tickets.FIELD_SUBJECT ) )
    {
      updateSubject( values, data.get( Tickets.FIELD_SUBJECT ) );
    }

    if( data.containsKey( Tickets.FIELD_OWNER_GUID ) )
    {
      if( !updateTicketOwner( values, data.get( Tickets.FIELD_OWNER_GUID ) ) )
      {
        throw new SQLException( "User " + data.get( Tickets.FIELD_OWNER_GUID ) + " does not exist." );
      }
    }

    if( data.containsKey( Tickets.FIELD_DEADLINE ) )
    {
      updateDeadline( values, data.get( Tickets.FIELD_DEADLINE ) );
    }

    if( data.containsKey( Tickets.FIELD_IDENTIFIER ) )
    {
      updateIdentifier( values, data.get( Tickets.FIELD_IDENTIFIER ) );
    }

    if( data.containsKey( Tickets.FIELD_ITIL_ID ) )
    {
      values.add( new SqlColumnValue( "ItiID", ( statement, index ) ->
      {
        statement.setInt( index, data.get( Tickets.FIELD_ITIL_ID ).intValue() );
      } ) );
    }

    if( data.containsKey( Tickets.FIELD_CLASSIFICATION_ID ) )
    {
      values.add( new SqlColumnValue( "KlaID", ( statement, index ) ->
      {
        statement.setInt( index, data.get( Tickets.FIELD_CLASSIFICATION_ID ).intValue() );
      } ) );
    }

    if( data.containsKey( Tickets.FIELD_CATEGORY_ID ) )
    {
      updateCategoryID( values, data.get( Tickets.FIELD_CATEGORY_ID ) );
    }


    if( attributes.containsAttribute( Tickets.ATTRIBUTE_BUNDLE_ID ) )
    {
      updateBundle_tblAuftraege( values,
                                 attributes.get( Tickets.ATTRIBUTE_BUNDLE_ID ),
                                 ticketID );
    }

    if( attributes.containsAttribute( Tickets.ATTRIBUTE_INITIAL_REA_STEP_ID ) )
    {
      values.add( new SqlColumnValue( "AnfReaID", ( statement, index ) ->
      {
        statement.setInt( index, attributes.get( Tickets.ATTRIBUTE_INITIAL_REA_STEP_ID ).intValue() );
      } ) );
    }

    if( attributes.containsAttribute( Tickets.ATTRIBUTE_DISPATCHING_REA_STEP_ID ) )
    {
      values.add( new SqlColumnValue( "AutorisierenReaID", ( statement, index ) ->
      {
        statement.setInt( index, attributes.get( Tickets.ATTRIBUTE_DISPATCHING_REA_STEP_ID ).intValue() );
      } ) );
    }

    if( attributes.containsAttribute( Tickets.ATTRIBUTE_AUTOESCALATED ) )
    {
      values.add( new SqlColumnValue( "AutoEscalated", ( statement, index ) ->
      {
        statement.setBoolean( index, attributes.get( Tickets.ATTRIBUTE_AUTOESCALATED ).booleanValue() );
      } ) );
    }

    if( attributes.containsAttribute( Tickets.ATTRIBUTE_EMAIL_EINGANG ) )
    {
      values.add( new SqlColumnValue( "EmailEingang", ( statement, index ) ->
      {
        statement.setString( index, attributes.get( Tickets.ATTRIBUTE_EMAIL_EINGANG ) );
      } ) );
    }

    if( !values.isEmpty() )
    {
      try( PreparedStatement pst = constructUpdateStatement( connection, values, "tblAuftraege", "AufID = " + ticketID ) )
      {
        int updated = pst.executeUpdate();
        if( updated == 0 )
        {
          throw new PersistenceException( Tickets.MSG.getMsg( "error.ticketDoesNotExist", ticketID ) );
        }
      }
    }
  }

  /**
   * Add value for the subAuftraege column to the values list.
   */
  private void updateBundle_tblBundle( List<SqlColumnValue> values, Integer bunId, int ticketID )
    throws SQLException
  {
    int value;
    // subAuftraege is 1 only when the bundle ID equals the ticket's own ID. A null bundle ID and a
    // child ticket both give 0.
    if( bunId != null && bunId.intValue() == ticketID )
    {
      value = 1;
    }
    else
    {
      value = 0;
    }

    values.add( new SqlColumnValue( "subAuftraege", ( pst, index ) ->
    {
      pst.setInt( index, value );
    } ) );
  }

  /**
   * Add values for the Master and BunID column to the values list.
   *
   * @param values list add values
   * @param bundleId id of ticket we belong to
   * @param ticketID id of ticket to check against
   * @throws SQLException if error occurs
   */
  private void updateBundle_tblAuftraege( List<SqlColumnValue> values, Integer bundleId, int ticketID )
    throws SQLException
  {
    // No bundle and bundle ticket both store Master=1 and BunID equal to the ticket ID. Only a
    // child stores Master=0 and the bundle's ID. For example, ticket 7 in bundle 3 gets Master=0,
    // BunID=3.
    int master;
    int columnBunID;

    if( bundleId == null )
    {
      // no bundle: the ticket is its own master
      master = 1;
      columnBunID = ticketID;
    }
    else if( bundleId.intValue() == ticketID )
    {
      // bundle ticket
      master = 1;
      columnBunID = ticketID;
    }
    else
    {
      // child ticket
      master = 0;
      columnBunID = bundleId;
    }

    values.add( new SqlColumnValue( "Master", ( pst, index ) ->
    {
      pst.setInt( index, master );
    } ) );

    values.add( new SqlColumnValue( "BunID", ( pst, index ) ->
    {
      pst.setInt( index, columnBunID );
    } ) );
  }

  /**
   * Add value for the UsrID column to the values list.
   *
   * @param values list add values
   * @param ownerID GUID of owner
   * @return if the ticket owner could be updated
   * @throws SQLException on database errors
   */
  private boolean updateTicketOwner( List<SqlColumnValue> values, @Nullable GUID ownerID )
    throws SQLException
  {
    // A null owner clears UsrID. An owner GUID without an account returns false, and
    // writeTblAuftraege turns that into an SQLException.
    if( ownerID == null )
    {
      values.add( new SqlColumnValue( "UsrID", ( pst, index ) ->
        {
          pst.setNull( index, Types.INTEGER );
        } ) );

    }
    else
    {

      UserAccount ownerAccount = UserManager.getInstance().getUserAccount( ownerID );
      if( ownerAccount == null )
      {
        return false;
      }

      int userID = HDUsersAndGroups.getUserID( ownerAccount );
      HDLogger.debug( "WRITE TICKET OWNER: " + ownerAccount.getDisplayName() + " -> " + userID + " " + ownerID );
      values.add( new SqlColumnValue( "UsrID", ( pst, index ) ->
        {
          pst.setInt( index, userID );
        } ) );
    }
    return true;
  }

  /**
   * Add value for the ResID column to the values list.
   *
   * @param values list add values
   * @param resourceID resource ID to use
   * @throws SQLException on database errors
   */
  private void updateResourceID( List<SqlColumnValue> values, @Nullable GUID resourceID )
    throws SQLException
  {
    // A null resource is stored as 0, not as NULL. An unknown resource GUID raises an
    // SQLException, which aborts the whole ticket update.
    if( resourceID == null )
    {
      values.add( new SqlColumnValue( "ResID", ( pst, index ) ->
      {
        pst.setInt( index, 0 );
      } ) );
    }
    else
    {
      UserGroupInfo resource = UserGroupManager.getInstance().getGroup( resourceID );
      if( resource == null )
      {
        throw new SQLException( "Resource with ID \"" + resourceID + "\" does not exist." );
      }
      // The resource's integer ID is read from its RES_FIELD_ID value and must be an Integer.
      int resIntID = (Integer)resource.getValue( HDUsersAndGroups.RES_FIELD_ID );
      values.add( new SqlColumnValue( "ResID", ( pst, index ) ->
      {
        pst.setInt( index, resIntID );
      } ) );
    }
  }

  /**
   * Add value for the BetID column to the values list.
   */
  private void updateCategoryID( List<SqlColumnValue> values, @Nullable Integer categoryID )
    throws SQLException
  {

    if( categoryID == null )
    {
      values.add( new SqlColumnValue( "BetID", ( pst, index ) ->
      {
        pst.setNull( index, Types.INTEGER );
      } ) );
    }
    else
    {
      values.add( new SqlColumnValue( "BetID", ( pst, index ) ->
      {
        pst.setInt( index, categoryID );
      } ) );
    }
  }

  /**
   * Add value for the DeadlineZeit column to the values list.
   */
  private void updateDeadline( List<SqlColumnValue> values, @Nullable Long deadline )
    throws SQLException
  {
    values.add( new SqlColumnValue( "DeadlineZeit", ( pst, index ) ->
    {
      pst.setTimestamp( index, deadline == null ? null : new Timestamp( deadline.longValue() ) );
    } ) );
  }

  /**
   * Add value for the spezFeld column to the values list.
   */
  private void updateIdentifier( List<SqlColumnValue> values, @Nullable String identifier )
    throws SQLException
  {
    values.add( new SqlColumnValue( "spezFeld", ( pst, index ) ->
    {
      // An empty identifier is stored as NULL, the same as a null one.
      pst.setString( index, identifier == null || identifier.isEmpty() ? null : identifier );
    } ) );
  }

  /**
   * Add value for the DerBetreff column to the values list.
   */
  private void updateSubject( List<SqlColumnValue> values, @Nonnull String subject )
    throws SQLException
  {
    values.add( new SqlColumnValue( "DerBetreff", ( pst, index ) ->
    {
      // An empty subject is stored as NULL. A null subject is not accepted here.
      pst.setString( index, subject.isEmpty() ? null : subject );
    } ) );
  }

  /**
   * Add new rea step to the database.
   *
   * @param reaId the ID which should be used for the new rea step
   * @param attributes containing required fields
   * @param stepData containing required fields
   * @param stepText the text of the step, may be null
   * @param initialReaStep if true the text is also written as the ticket content
   */
  public void addReaStep( int reaId, MutableReaStepAttributes attributes, MutableReaStepData stepData,
                          @Nullable ReaStepTextVO stepText, boolean initialReaStep )
  {
    try( Connection con = connectionFactory.getConnection() )
    {
      addReaStep( con, reaId, attributes, stepData, stepText, initialReaStep );
    }
    catch( SQLException ex )
    {
      throw PersistenceException.createWithCode( ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
    }
  }


  private void addReaStep( Connection con, int reaId, MutableReaStepAttributes attributes,
                           MutableReaStepData stepData, @Nullable ReaStepTextVO stepText,
                           boolean initialStep )
    throws SQLException
  {
    int ticketId = checkRequiredFieldsForNewReaStep( attributes, stepData );

    // "WHERE 1=0" returns no rows but gives an updatable result set with the table's columns. A
    // new row can then be built through its insert row.
    try( Statement st = con.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
      ResultSet rs = st.executeQuery( "SELECT * FROM tblRealisierung WHERE 1=0" ) )
    {
      rs.moveToInsertRow();
      rs.updateInt( "ReaID", reaId );
      rs.updateInt( "BunID", attributes.get( ReaStepVO.ATTRIBUTE_BUN_ID ).intValue() );
      rs.updateInt( "OrgBunID", attributes.get( ReaStepVO.ATTRIBUTE_ORG_BUN_ID ).intValue() );
      rs.updateInt( "AktID", attributes.get( ReaStepVO.ATTRIBUTE_ACTION_ID ).intValue() );
      rs.updateBoolean( "bundleVisible", attributes.getOrDefault( ReaStepVO.ATTRIBUTE_BUNDLE_VISIBLE ).booleanValue() );

      GUID userAccountID = attributes.get( ReaStepVO.ATTRIBUTE_USER_ID );
      if( userAccountID == null )
      {
        rs.updateNull( "UserID" );
      }
      else
      {
        UserAccount userAccount = UserManager.getInstance().getUserAccount( userAccountID );
        if( userAccount != null )
        {
          int userID = HDUsersAndGroups.getUserID( userAccount );
          rs.updateInt( "UserID", userID );

          // The account's display name is taken only when the step data has no display name field.
          // Otherwise updateReaStepFieldsInTblRealisierung sets DisplayName further down.
          if( !stepData.containsField( ReaStepVO.FIELD_USER_DISPLAY_NAME ) )
          {
            rs.updateString( "DisplayName", userAccount.getDisplayName() );
          }
        }
        else
        {
          HDLogger.error( "[TicketWriteDAO] No User account exists for ID: " + userAccountID + ". Step will have no user." );
        }
      }

      // LastChangedByID of the ticket is written on this connection before the step row is
      // inserted. The two writes are not joined in one transaction here.
      updateLastChangedBy( attributes.get( ReaStepVO.ATTRIBUTE_ORG_BUN_ID ), userAccountID, con );

      rs.updateDouble( "Stundensatz", attributes.getOrDefault( ReaStepVO.ATTRIBUTE_HOURLY_RATE ).doubleValue() );
      rs.updateDouble( "Pauschale", attributes.getOrDefault( ReaStepVO.ATTRIBUTE_LUMP_SUM ).doubleValue() );

      String text = stepText == null ? "" : stepText.getText();
      // An empty or missing step text is stored as NULL in tblRealisierung. The initial-step
      // update below writes the text to tblAuftraege as given.
      rs.updateString( "was", text.isEmpty() ? null : text );
      boolean hasHtmlContent = stepText == null ? false : stepText.hasHtmlContent();
      rs.updateInt( "ishtml", hasHtmlContent ? 1:0 );
      String duplicatedContentJson = stepText == null ? null : serializeDuplicatedContent( stepText );
      if( duplicatedContentJson == null )
      {
        rs.updateNull( "ReaStepDuplicatedContent" );
      }
      else
      {
        rs.updateString( "ReaStepDuplicatedContent", duplicatedContentJson );
      }

      if( initialStep )
      {
        String auftragSql = "UPDATE tblAuftraege SET Auftrag = ?, ishtml = ? WHERE AufID = ?";
        try( PreparedStatement pstm = con.prepareStatement( auftragSql ) )
        {
          pstm.setString( 1, stepText == null ? null : stepText.getText() );
          pstm.setInt( 2, stepText == null ? 0 : stepText.hasHtmlContent() ? 1 : 0 );
          pstm.setInt( 3, ticketId );
          pstm.executeUpdate();
        }
      }

      Integer resID = attributes.get( ReaStepVO.ATTRIBUTE_RES_ID );
      // A missing resource ID is stored as 0, not NULL.
      rs.updateInt( "RessID", resID == null ? 0 : resID.intValue() );

      updateReaStepFieldsInTblRealisierung( rs, stepData );

      rs.insertRow();
    }

    // The additional fields go to tblReaStepBinary only after the step row has been inserted.
    writeBinaryReaStepData( stepData, reaId, con );
  }

  /**
   * Update the given single columns in tblRealisierung.
   */
  private void updateReaStepFieldsInTblRealisierung( ResultSet rs, MutableReaStepData stepData )
    throws SQLException
  {
    ProcessingTime processingTime = stepData.get( ReaStepVO.FIELD_PROCESSING_TIME );
    // A null processing time leaves StartZeit and EndZeit unset.
    if( processingTime != null )
    {
      rs.updateTimestamp( "StartZeit", processingTime.getStartTimestamp() );
      rs.updateTimestamp( "EndZeit", processingTime.getEndTimestamp() );
    }

    String displayname = stepData.get( ReaStepVO.FIELD_USER_DISPLAY_NAME );
    if( displayname != null )
    {
      rs.updateString( "DisplayName", displayname );
    }

    // Present string fields that are empty are stored as NULL.
    if( stepData.containsField( ReaStepVO.FIELD_DESC ) )
    {
      String desc = stepData.get( ReaStepVO.FIELD_DESC );
      rs.updateString( "Description", desc.isEmpty() ? null : desc );
    }

    if( stepData.containsField( ReaStepVO.FIELD_EMAIL_IN ) )
    {
      String emailIn = stepData.get( ReaStepVO.FIELD_EMAIL_IN );
      rs.updateString( "EmailIn", emailIn.isEmpty() ? null : emailIn );
    }

    if( stepData.containsField( ReaStepVO.FIELD_EMAIL_AN ) )
    {
      String emailAn = stepData.get( ReaStepVO.FIELD_EMAIL_AN );
      rs.updateString( "EmailAn", emailAn.isEmpty() ? null : emailAn );
    }

    if( stepData.containsField( ReaStepVO.FIELD_EMAIL_CC ) )
    {
      String emailCC = stepData.get( ReaStepVO.FIELD_EMAIL_CC );
      rs.updateString( "EmailCC", emailCC.isEmpty() ? null : emailCC );
    }

    if( stepData.containsField( ReaStepVO.FIELD_EMAIL_BCC ) )
    {
      String emailBCC = stepData.get( ReaStepVO.FIELD_EMAIL_BCC );
      rs.updateString( "EmailBCC", emailBCC.isEmpty() ? null : emailBCC );
    }
  }

  /**
   * Update all non-standard fields.
   */
  private void writeBinaryReaStepData( MutableReaStepData stepData, int reaId, Connection connection )
    throws SQLException
  {

    // Only fields registered as additional rea step fields are written. With none of them
    // included, nothing is written.
    Set<ReaStepField<Object>> includedAdditionalFields = stepData.getIncludedFields();
    includedAdditionalFields.retainAll( RegisteredTicketFieldsContainer.get().getReaStepAdditionalFields() );

    if( includedAdditionalFields.isEmpty() )
    {
      return;
    }

    final HashMap<String, String> jsonizedValues = new HashMap<>();

    for( ReaStepField<Object> field : includedAdditionalFields )
    {
      Object value = stepData.get( field );
      jsonizedValues.put( field.getKey(), IOFunctions.toJsonNullable( value ) );
    }

    ReaStepPersistenceUnit details = new ReaStepPersistenceUnit( jsonizedValues );

    // When a details row already exists, its fields are merged with the new ones, new keys
    // winning. The old row is deleted before the merged row is inserted.
    final ReaStepPersistenceUnit oldDetails = loadBinaryReaStepData( reaId, connection );
    if( oldDetails != null )
    {
      final HashMap<String, String> merged = oldDetails.getFields();
      merged.putAll( details.getFields() );
      details = new ReaStepPersistenceUnit( merged );
      String sql = "DELETE FROM tblReaStepBinary WHERE ReaID=? AND DataKey=?";
      try( PreparedStatement pstm = connection.prepareStatement( sql ) )
      {
        pstm.setInt( 1, reaId );
        pstm.setString( 2, "reastepdetails" );
        pstm.executeUpdate();
      }
    }

    String jsonData = new Json().toJson( details );
    InputStream inputStream = new ByteArrayInputStream( jsonData.getBytes( StandardCharsets.UTF_8 ) );
    String sql = "INSERT INTO tblReaStepBinary (ReaID, DataKey, Data) VALUES (?, ?, ?)";
    try( PreparedStatement pstm = connection.prepareStatement( sql ) )
    {
      pstm.setInt( 1, reaId );
      pstm.setString( 2, "reastepdetails" );
      pstm.setBinaryStream( 3, inputStream );
      pstm.executeUpdate();
    }
  }

  /**
   * Read the rea step binary data from database.
   *
   * @param reaId da ID of the rea step to read
   * @param connection db connection
   * @return the binary data from database for the given rea step, or <code>null</code>
   *        if no such data exists
   * @throws SQLException on database error
   */
  private ReaStepPersistenceUnit loadBinaryReaStepData( int reaId, Connection connection )
    throws SQLException
  {
    String sql = "SELECT Data FROM tblReaStepBinary WHERE ReaID = ? AND DataKey = ?";
    try( PreparedStatement pstm = connection.prepareStatement( sql ) )
    {
      pstm.setInt( 1, reaId );
      pstm.setString( 2, "reastepdetails" );

      // This result set is not closed on its own; it is closed together with pstm.
      ResultSet rs = pstm.executeQuery();
      if( !rs.next() )
      {
        // no data in the database yet
        return null;
      }
      try( InputStream binaryStream = rs.getBinaryStream( "Data" ) )
      {
        return (ReaStepPersistenceUnit)new Json().fromJson( binaryStream, ReaStepPersistenceUnit.class );
      }
      catch( IOException e )
      {
        // A read failure is raised as SQLException. Unparsable JSON yields an empty unit, so the
        // existing row is still replaced.
        throw new SQLException( e );
      }
      catch( JsonException ex )
      {
        return new ReaStepPersistenceUnit( new HashMap<>() );
      }
    }
  }


  private void updateLastChangedBy( Integer ticketId, GUID userAccountID, Connection con )
    throws SQLException
  {
    try( PreparedStatement stm = con.prepareStatement( "Update tblBuendel SET LastChangedByID = ? WHERE BunID = ?" ) )
    {
      HDLogger.debug( "updateLastChangedBy: " + userAccountID );
      if( userAccountID == null )
      {
        stm.setNull( 1, Types.INTEGER );
      }
      else
      {
        stm.setInt( 1, HDUsersAndGroups.getUserID( userAccountID ) );
      }
      stm.setInt( 2, ticketId );
      stm.executeUpdate();
    }
  }

  /**
   * Returns the owning ticket ID from the set ORG_BUN_ID attribute.
   * Throws exceptions if fields are invalid.
   *
   * @param attributes to use
   * @param stepData to use
   * @return the ticket
   */
  private int checkRequiredFieldsForNewReaStep( MutableReaStepAttributes attributes,
                                                MutableReaStepData stepData )
  {
    // ORG_BUN_ID is returned as the owning ticket ID. The initial-step content update and the
    // LastChangedByID update both use it.
    if( !stepData.containsField( ReaStepVO.FIELD_PROCESSING_TIME ) )
    {
      throw new IllegalArgumentException( "Field PROCESSING_TIME must be set" );
    }

    if( !attributes.containsAttribute( ReaStepVO.ATTRIBUTE_ACTION_ID ) )
    {
      throw new IllegalArgumentException( "Attribute ACTION_ID must be set" );
    }

    if( !attributes.containsAttribute( ReaStepVO.ATTRIBUTE_BUN_ID ) )
    {
      throw new IllegalArgumentException( "Attribute BUN_ID must be set" );
    }

    if( !attributes.containsAttribute( ReaStepVO.ATTRIBUTE_ORG_BUN_ID ) )
    {
      throw new IllegalArgumentException( "Attribute ORG_BUN_ID must be set" );
    }

    return attributes.get( ReaStepVO.ATTRIBUTE_ORG_BUN_ID ).intValue();
  }

  public void updateTicketSumTime( int ticketID )
  {
    int summe = 0;

    String sqlSelect = String.format( "SELECT StartZeit, EndZeit FROM tblRealisierung WHERE BunID = %d", ticketID );

    try( Connection con = connectionFactory.getConnection();
      Statement st = con.createStatement(); ResultSet rs = st.executeQuery( sqlSelect ) )
    {
      while( rs.next() )
      {
        Timestamp start = rs.getTimestamp( "StartZeit" );
        Timestamp ende = rs.getTimestamp( "EndZeit" );
        if( start != null && ende != null )
        {
          // Each step counts in whole minutes, truncated. For example, a step from 10:00:00 to
          // 10:01:59 is 119999 ms, which counts as 1 minute. Steps missing either time add
          // nothing, and a ticket without steps gets 0.
          summe += (int)( ( ende.getTime() - start.getTime() ) / 60000 );
        }
      }

      String sqlUpdate = "UPDATE tblBuendel Set SummeZeit = ? WHERE BunID = ?";
      try( PreparedStatement pstm = con.prepareStatement( sqlUpdate ) )
      {
        pstm.setInt( 1, summe );
        pstm.setInt( 2, ticketID );
        pstm.execute();
      }
    }
    catch( SQLException ex )
    {
      throw PersistenceException.createWithCode( ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
    }
  }

  /**
   * Not run as a transaction. The tblBuendel row is inserted first, then the tblAuftraege row. A
   * failure between the two leaves only the tblBuendel row.
   */
  public int createTicket( int id )
  {
    try( Connection con = connectionFactory.getConnection() )
    {

      List<SqlColumnValue> values = new ArrayList<>();
      values.add( new SqlColumnValue( "BunID", ( statement, index ) ->
      {
        statement.setInt( index, id );
      } ) );

      try( PreparedStatement pst = constructInsertStatement( con, values, "tblBuendel" ) )
      {
        pst.executeUpdate();
      }


      // now add single data
      values = new ArrayList<>();
      values.add( new SqlColumnValue( "AufID", ( statement, index ) ->
      {
        statement.setInt( index, id );
      } ) );
      // A new ticket starts with the configured default priority and as its own master, with BunID
      // equal to its ID.
      values.add( new SqlColumnValue( "PriID", ( statement, index ) ->
      {
        statement.setInt( index, DefaultValueManagerImpl.getInstance().getPriorityDefault() );
      } ) );
      // Passing null selects the "no bundle" case: Master=1 and BunID equal to the new ID.
      updateBundle_tblAuftraege( values, null, id );

      try( PreparedStatement pst = constructInsertStatement( con, values, "tblAuftraege" ) )
      {
        pst.executeUpdate();
      }
    }
    catch( SQLException ex )
    {
      throw PersistenceException.createWithCode( ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
    }

    return id;
  }

  /**
   * Pairs a column name with a function that binds its value. The index is assigned by the
   * column's position in the list.
   */
  private class SqlColumnValue
  {
    private String columnName;

    private ValueFunction valueFunction;

    /**
     * @param columnName name of column to use
     * @param valueFunction the method called to set the value
     */
    public SqlColumnValue( String columnName, ValueFunction valueFunction )
    {
      this.columnName = columnName;
      this.valueFunction = valueFunction;
    }

  }

  @FunctionalInterface
  private static interface ValueFunction
  {
    void run( PreparedStatement statement, int index )
      throws SQLException;
  }

  /**
   * Step IDs are collected before bundleVisible is cleared, so the cache is cleared for exactly
   * the steps that were updated. The finally block runs even on failure, using whatever IDs were
   * read by then.
   */
  public void onUnbundleClearBundleVisibleForTicket( int ticket )
  {
    List<Integer> updatedReaStepIDs = new ArrayList<>();
    try( Connection con = connectionFactory.getConnection();
      Statement stm = con.createStatement() )
    {
      try( ResultSet rsUpdatedSteps = stm.executeQuery( String.format( "SELECT ReaID FROM tblRealisierung WHERE BunID = %d", ticket ) ) )
      {
        while( rsUpdatedSteps.next() )
        {
          updatedReaStepIDs.add( rsUpdatedSteps.getInt( 1 ) );
        }
      }
      stm.execute( String.format( "UPDATE tblRealisierung SET bundleVisible = 0 WHERE BunID = %d", ticket ) );
    }
    catch( Exception ex )
    {
      throw PersistenceException.createWithCode( ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
    }
    finally
    {
      cacheCleaner.clearListOfReaSteps( ticket );
      for( Integer reaId : updatedReaStepIDs )
      {
        cacheCleaner.clearReaStep( reaId.intValue() );
      }
    }
  }

  /**
   * Delete a bundle and all tickets that are part of it permanently from the
   * database.
   *
   * This action will remove all entries in tblBuendel, tblAuftraege, tblRealisierung (rea steps), tblFreeLinks
   * and tblItilLinks
   *
   * @param bundleID ID of bundle
   * @return whether at least one ticket was deleted
   */
  public boolean deleteTicketsOfSingleBundleForeverAndClearInCache( int bundleID )
  {
    // Holds every ticket ID handled inside the transaction. It is also the list handed to the
    // deletion listeners afterwards.
    List<Integer> idsOfTicketsToDelete = new ArrayList<>();

    try
    {
      boolean hasDeletedTicketData = DatabaseTransactionUtils.executeAsTransaction( connectionFactory, con ->
      {
        // get ticket ids
        try( PreparedStatement pstm = con.prepareStatement( "SELECT AufID FROM tblAuftraege WHERE BunID = ? AND AufID <> ?" ) )
        {
          pstm.setInt( 1, bundleID );
          pstm.setInt( 2, bundleID );
          try( ResultSet rs = pstm.executeQuery() )
          {
            while( rs.next() )
            {
              final int aufID = rs.getInt( 1 );
              idsOfTicketsToDelete.add( aufID );
            }
          }
        }

        // the bundle ticket itself
        idsOfTicketsToDelete.add( bundleID );

        boolean hasDeletedTicket = false;
        try( PreparedStatement pstmRemoveFromFreeLinks = con.prepareStatement( "DELETE FROM tblFreeLinks WHERE FromAufID = ? OR ToAufID = ?" );
          PreparedStatement pstmRemoveFromItilLinks = con.prepareStatement( "DELETE FROM tblItilLinks WHERE MasterAufID = ? OR SlaveAufID = ?" );
          PreparedStatement pstmSelectReaStepIDs = con.prepareStatement( "SELECT ReaID FROM tblRealisierung WHERE BunID = ?" );
          PreparedStatement pstmRemoveReaSteps = con.prepareStatement( "DELETE FROM tblRealisierung WHERE BunID = ?" );
          PreparedStatement pstmRemoveTicketBundle = con.prepareStatement( "DELETE FROM tblBuendel WHERE BunID = ?" );
          PreparedStatement pstmRemoveTicket = con.prepareStatement( "DELETE FROM tblAuftraege WHERE BunID = ?" ) )
        {
          // tblRealisierung, tblAuftraege and tblBuendel are matched by BunID. The pass for the
          // bundle ID therefore removes every row that carries it as BunID. The free and ITIL link
          // deletes match each ticket ID on either side.
          for( int ticketID : idsOfTicketsToDelete )
          {
            // The ticket lock is held only while this one ticket's rows are deleted and its cache
            // entries cleared. It is released before the next ID is processed.
            try( ServerLock l = TicketManipulatorSync.tryTicketLock( ticketID ) )
            {
              List<Integer> deletedReaStepIDs = new ArrayList<>();

              // remove from free links
              pstmRemoveFromFreeLinks.setInt( 1, ticketID );
              pstmRemoveFromFreeLinks.setInt( 2, ticketID );
              pstmRemoveFromFreeLinks.execute();

              // remove from itil links
              pstmRemoveFromItilLinks.setInt( 1, ticketID );
              pstmRemoveFromItilLinks.setInt( 2, ticketID );
              pstmRemoveFromItilLinks.execute();

              // get rea step ids
              pstmSelectReaStepIDs.setInt( 1, ticketID );
              try( ResultSet rs = pstmSelectReaStepIDs.executeQuery() )
              {
                while( rs.next() )
                {
                  deletedReaStepIDs.add( rs.getInt( 1 ) );
                }
              }
              // remove sub steps
              pstmRemoveReaSteps.setInt( 1, ticketID );
              pstmRemoveReaSteps.execute();

              // remove ticket
              pstmRemoveTicket.setInt( 1, ticketID );
              if( pstmRemoveTicket.executeUpdate() > 0 )
              {
                hasDeletedTicket = true;
              }
              // remove bundle data
              pstmRemoveTicketBundle.setInt( 1, ticketID );
              pstmRemoveTicketBundle.execute();

              // call cache
              cacheCleaner.clearTicket( ticketID );
              cacheCleaner.clearListOfReaSteps( ticketID );
              cacheCleaner.clearListOfTicketsInBundle( ticketID );

              for( int stepID : deletedReaStepIDs )
              {
                cacheCleaner.clearReaStep( stepID );
                cacheCleaner.clearReaStepText( stepID );
              }
            }
          }
        }

        HDLogger.info( "Deleted ticket bundle #" + bundleID + " from database" );
        return hasDeletedTicket;
      } );

      // maintenance job
      for( TicketDeletionMaintenanceListener listener : ServerPluginManager.getInstance()
                                                                           .get( TicketDeletionMaintenanceListener.class ) )
      {
        // A failing listener is logged and swallowed, so the remaining listeners still run and the
        // result is still returned.
        try
        {
          listener.ticketsDeleted( idsOfTicketsToDelete );
        }
        catch( Throwable e )
        {
          HDLogger.error( "Error while sending event" );
          HDLogger.error( e );
        }
      }

      return hasDeletedTicketData;
    }
    catch( SQLException ex )
    {
      // The per-ticket clears that already ran cannot be mapped to what was rolled back, so every
      // ticket is dropped from the cache.
      cacheCleaner.clearAllTicketsInCache();
      throw PersistenceException.createWithCode( ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
    }
    catch( RuntimeException ex )
    {
      cacheCleaner.clearAllTicketsInCache();
      throw ex;
    }
  }

  /**
   * Update processing time of a rea step.
   *
   * @param stepID ID of rea step to update
   * @param processingTime the new processing time to use
   */
  public void updateReaStepProcessingTime( int stepID, ProcessingTime processingTime )
  {
    final String sql = "UPDATE tblRealisierung SET StartZeit = ?, EndZeit = ? WHERE ReaID = ?";
    try( Connection con = connectionFactory.getConnection();
      PreparedStatement pstm = con.prepareStatement( sql ) )
    {
      pstm.setTimestamp( 1, processingTime.getStartTimestamp() );
      pstm.setTimestamp( 2, processingTime.getEndTimestamp() );
      pstm.setInt( 3, stepID );
      pstm.executeUpdate();
    }
    catch( SQLException ex )
    {
      throw PersistenceException.createWithCode( ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
    }
  }

  public void removeReferencesToUserFromTicketAndClearCache( int ticketID, int userID )
  {
    try( Connection con = connectionFactory.getConnection();
      Statement stm = con.createStatement() )
    {
      // Each reset applies only where the column still holds this user ID, so references to other
      // users stay as they are.
      String sqlResetLastEditorID = String.format( "UPDATE tblBuendel SET LastEditorID = NULL WHERE BunID = %d AND LastEditorID = %d", ticketID, userID );
      stm.executeUpdate( sqlResetLastEditorID );

      String sqlResetLastChangedBy = String.format( "UPDATE tblBuendel SET LastChangedByID = NULL WHERE BunID = %d AND LastChangedByID = %d", ticketID, userID );
      stm.executeUpdate( sqlResetLastChangedBy );

      String sqlResetUsrID = String.format( "UPDATE tblAuftraege SET UsrID = NULL WHERE AufID = %d AND UsrID = %d", ticketID, userID );
      stm.executeUpdate( sqlResetUsrID );

    }
    catch( SQLException ex )
    {
      throw PersistenceException.createWithCode( ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
    }
    finally
    {
      cacheCleaner.clearTicket( ticketID );
    }
  }

  /**
   * Remove the references to a user from all rea steps and clear the affected steps in cache.
   * @param userID the id of the deleted user
   */
  public void removeReferencesToUserFromAllReaStepsAndClearCache( int userID )
  {
    List<Integer> reaStepIDs = new ArrayList<>();

    try( Connection con = connectionFactory.getConnection();
      Statement stm = con.createStatement() )
    {
      // get affected rows
      String sqlSelectStepIDs = String.format( "SELECT ReaID FROM tblRealisierung WHERE UserID = %d", userID );
      try( ResultSet rs = stm.executeQuery( sqlSelectStepIDs ) )
      {
        while( rs.next() )
        {
          reaStepIDs.add( rs.getInt( 1 ) );
        }
      }

      // The step IDs are read first so that only the affected steps are cleared from the cache
      // afterwards.
      stm.executeUpdate( String.format( "UPDATE tblRealisierung SET UserID = NULL WHERE UserID = %d", userID ) );

    }
    catch( SQLException ex )
    {
      throw PersistenceException.createWithCode( ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
    }
    finally
    {
      // cache cleanup
      for( int stepID : reaStepIDs )
      {
        cacheCleaner.clearReaStep( stepID );
      }
    }
  }

  private boolean computeAttachmentFlagForTicket( Connection con, int ticketID )
    throws SQLException
  {
    // This only tests whether any row exists. It looks at non-embedded attachments of type 1 owned
    // by the ticket itself or by any ticket whose BunID is this ID.
    String sql = String.format( "SELECT DISTINCT type FROM tblAttachments WHERE type = 1 AND isEmbedded = 0 "
                                + "AND ownerId IN (SELECT AufID FROM tblAuftraege WHERE AufID = %d OR BunID = %d)",
                                ticketID, ticketID );
    try( Statement stm = con.createStatement();
      ResultSet rs = stm.executeQuery( sql ) )
    {
      return rs.next();
    }
  }

  /**
   * Recompute the attachment flag of the ticket from the non-embedded attachments of the ticket and the
   * tickets of its bundle in the tblAttachments table, and clear the ticket in cache.
   * @param ticketID the ID of the ticket to update
   */
  public void updateAttachmentFlagForTicketAndClearCache( int ticketID )
  {
    try( Connection con = connectionFactory.getConnection() )
    {
      boolean attFlag = computeAttachmentFlagForTicket( con, ticketID );

      final String sql = String.format( "UPDATE tblBuendel SET Anlagen = %d, Indiziert = 0 WHERE BunID = %d",
                                        TicketAttributeHasAttachments.valueAsInt( attFlag ), ticketID );
      // A failed flag update is logged, not thrown. The ticket is still cleared from the cache in
      // the finally block.
      try( Statement pstm = con.createStatement() )
      {
        pstm.executeUpdate( sql );
      }
      catch( SQLException ex )
      {
        HDLogger.error( String.format( "Could not update attachment flag of ticket with ID \"%d\".", ticketID ) );
        HDLogger.error( ex );
      }
      finally
      {
        cacheCleaner.clearTicket( ticketID );
      }
    }
    catch( SQLException e )
    {
      throw PersistenceException.createWithCode( e, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
    }
  }

  /**
   * Update the separatly stored fields of a rea step. All content stored fields
   * of the rea step will be overwritten with given data! Text and attributes
   * will be ignored.
   *
   * @param reaStepId id of the rea step to update
   * @param fields fields with data that should be stored
   */
  public void updateReaStepFields( int reaStepId, @Nonnull MutableReaStepData fields )
  {
    // The result set is updatable, so only the columns set in updateReaStepFieldsInTblRealisierung
    // change on updateRow. Other columns of the step keep their values.
    try( Connection con = connectionFactory.getConnection();
      Statement st = con.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
      ResultSet rs = st.executeQuery( String.format( "SELECT * FROM tblRealisierung WHERE ReaID = %d", reaStepId ) ) )
    {
      if( rs.next() )
      {
        updateReaStepFieldsInTblRealisierung( rs, fields );
        rs.updateRow();

        // also update binary data
        writeBinaryReaStepData( fields, reaStepId, con );
      }
      else
      {
        // A missing step is only logged, and no binary data is written for it.
        HDLogger.warn( "Tried to update not existing row in tblRealisierung: " + reaStepId );
      }
    }
    catch( SQLException e )
    {
      throw PersistenceException.createWithCode( e, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
    }
  }

  /**
   * Update the bundle ID of a rea step. The original bundle ID of the rea step
   * stays the same. If the new bundle ID is the ticket ID, the step is also
   * marked as not visible in the bundle.
   *
   * @param reaStepId the ID of the rea step to change
   * @param bunId the ID of the new bundle the rea step should be moved to
   * @param ticketID the ticket id
   */
  public void updateReaStepBunId( int reaStepId, int bunId, int ticketID )
  {
    try( Connection con = connectionFactory.getConnection() )
    {
      String sql = String.format( "UPDATE tblRealisierung SET BunID = %d WHERE ReaID = %d", bunId, reaStepId );
      // Moving a step onto its own ticket also hides it in the bundle view. A failing update is
      // logged and raised.
      if( bunId == ticketID )
      {
        // the step is moved to its own ticket
        sql = String.format( "UPDATE tblRealisierung SET BunID = %d, bundleVisible = 0 WHERE ReaID = %d", bunId, reaStepId );
      }
      try( Statement pstm = con.createStatement() )
      {
        pstm.executeUpdate( sql );
      }
      catch( SQLException ex )
      {
        HDLogger.error( ex );
        throw PersistenceException.createWithCode( ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
      }
    }
    catch( SQLException e )
    {
      throw PersistenceException.createWithCode( e, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
    }
  }

  /**
   * Update only the close date ticket attribute.
   *
   * @param ticketID ID of ticket
   * @param closeDate new time in milliseconds since January 1, 1970, or null to clear it
   */
  public void updateCloseDate( int ticketID, Long closeDate )
  {
    final String sql = "UPDATE tblBuendel SET CloseDate=? WHERE BunID=?";

    try( Connection con = connectionFactory.getConnection();
      PreparedStatement pstm = con.prepareStatement( sql ) )
    {
      // A null close date clears CloseDate.
      if( closeDate == null )
      {
        pstm.setTimestamp( 1, null );
      }
      else
      {
        pstm.setTimestamp( 1, new Timestamp( closeDate.longValue() ) );
      }

      pstm.setInt( 2, ticketID );
      pstm.executeUpdate();
    }
    catch( SQLException ex )
    {
      throw PersistenceException.createWithCode( ex, HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
    }
  }


  /**
   * Get the cache cleaner.
   *
   * @return the cache cleaner of this dao.
   */
  public TicketReadDAOCacheCleaner getCacheCleaner()
  {
    return cacheCleaner;
  }


}
