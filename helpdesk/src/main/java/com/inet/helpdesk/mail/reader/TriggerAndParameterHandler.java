/*
 * Runs configured mail triggers and reads parameter tags from a mail body, then copies what they
 * changed back into a ProcessingMailData. Each pass follows one pattern: write ticket, user,
 * header and read-only values into a string map, let a trigger's checkData work on that map, then
 * read the map back. Each reader removes the keys it consumes, so later readers no longer see
 * them. Ticket and user changes are collected in the model's changed-field maps, not on the ticket
 * or account. _runMail_NEW_IN_TRIGGER backs up the model and headers first, and
 * revertChangesDoneByMAIL_NEW_IN_Trigger restores that backup, so the revert needs a prior run
 * that found a trigger.
 */
package com.inet.helpdesk.mail.reader;

import com.inet.config.ConfigValue;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.mail.api.BaseEmail;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import srv.automatic.trigger.Trigger;
import srv.automatic.trigger.TriggerFieldsHelper;
import srv.automatic.trigger.TriggerHandler;
import srv.controller.ticket.timeline.ResourceTimelineManager;

/**
 * Handles the trigger data and the parameters in the mail text for the mail reader.
 */
public class TriggerAndParameterHandler
{
  /**
   * Configured delimiter that opens a parameter in the mail text. The end tag is searched only
   * after the start tag, so both tags may be the same string.
   */
  private static final ConfigValue<String>  PARAM_START_TAG      = new ConfigValue<>( HDConfigKeys.PARAM_START_TAG );

  /**
   * Configured delimiter that closes a parameter opened by PARAM_START_TAG.
   */
  private static final ConfigValue<String>  PARAM_END_TAG        = new ConfigValue<>( HDConfigKeys.PARAM_END_TAG );

  /**
   * Map key consumed by readSuppressFromMap. Its recognised values are errormails, all, actions
   * and automails, compared ignoring case.
   */
  private static final String               PARAM_SUPPRESS_ACTIONS = "suppressaction";

  /**
   * Copy of the raw header map taken by _runMail_NEW_IN_TRIGGER. It stays null until that method
   * finds a trigger, and each later run on the same instance overwrites it.
   */
  private Map<String, String>               headerbackup;

  /**
   * @return true, if trigger of type TRIGGER_MAIL_NEW_IN is configured
   */
  public boolean trigger_MAIL_NEW_IN_Exists()
  {
    // Returns true when TriggerHandler has a trigger for id 0, the same id that
    // _runMail_NEW_IN_TRIGGER looks up.
    return TriggerHandler.getTrigger( 0 ) != null;
  }

  /**
   * Runs the MAIL_IN trigger if one is configured.
   * 
   * @param mailData
   * @param ticketVo
   */
  public void _run_MAIL_IN_TRIGGER_if_exists( ProcessingMailData mailData, TicketVO ticketVo )
  {
    // Looks up the trigger for id 1. When none exists, the model and ticket are left untouched.
    Trigger trigger = TriggerHandler.getTrigger( 1 );
    if( trigger == null )
    {
      return;
    }

    // The map belongs to mailData, so any entries that the trigger and the readers below do not
    // remove stay in the model's map after this call.
    Map<String, String> customParameterMap = mailData.getCustomParameterMap();
    writeReadOnlyInfosIntoMap( customParameterMap, mailData.getResourceId() );
    writeLegacyTicketValuesIntoMap( customParameterMap, mailData, ticketVo );
    writeUserDataIntoMap( customParameterMap, mailData.getSenderUserAccount(), mailData );
    // Dynamic ticket and user fields are exported through providers that prefer pending changes in
    // the model over the stored ticket or account values.
    TriggerFieldsHelper.writeTicketFieldsIntoMap( customParameterMap, createTicketValueProvider( mailData, ticketVo ) );
    TriggerFieldsHelper.writeUserFieldsIntoMap( customParameterMap,
                                                createUserFieldProvider( mailData, mailData.getSenderUserAccount() ) );

    // checkData runs the trigger against the map. An error is only logged, and the map is still
    // read back, so whatever it holds at that point is applied.
    Exception exception = trigger.checkData( customParameterMap, true );
    if( exception != null )
    {
      BaseEmail.LOGGER.error( "Error in Mail-trigger MAIL_IN_TRIGGER" );
      BaseEmail.LOGGER.error( exception );
    }

    // Read-only keys are dropped before the readers run. The legacy readers come after the dynamic
    // ones, so where both set the same changed field, the legacy value is written last.
    removeReadOnlyValuesFromMap( customParameterMap );
    applyDynamicTicketFieldChanges( customParameterMap, mailData, ticketVo );
    applyDynamicUserFieldChanges( customParameterMap, mailData );
    readLegacyTicketValuesFromMap( customParameterMap, mailData, ticketVo );
    readLegacyUserDataFromMap( customParameterMap, mailData.getSenderUserAccount(), mailData );
    readSuppressFromMap( customParameterMap, mailData );
  }

  private void readSuppressFromMap( Map<String, String> customParameterMap, ProcessingMailData mailData )
  {
    // The key is removed so it is consumed only once. "errormails" suppresses error mails and
    // "actions" suppresses ticket actions. "all" suppresses both ticket actions and all mails,
    // "automails" suppresses only automatic mails, and any other value has no effect.
    String suppress = customParameterMap.remove( PARAM_SUPPRESS_ACTIONS );
    if( suppress != null )
    {
      if( suppress.equalsIgnoreCase( "errormails" ) )
      {
        mailData.getResponseType().suppressErrorMails();
        return;
      }
      else if( suppress.equalsIgnoreCase( "all" ) )
      {
        mailData.getResponseType().suppressTicketActions();
        mailData.getResponseType().suppressAllMails();
      }
      else if( suppress.equalsIgnoreCase( "actions" ) )
      {
        mailData.getResponseType().suppressTicketActions();
        return;
      }
      else if( suppress.equalsIgnoreCase( "automails" ) )
      {
        mailData.getResponseType().suppressAllAutoMails();
      }
    }
  }

  private void removeReadOnlyValuesFromMap( Map<String, String> customParameterMap )
  {
    // remove not changeable values
    customParameterMap.remove( "resanwesend" );
    customParameterMap.remove( "current_status" );
    customParameterMap.remove( "LetzterBearbeiterGUID" );
    customParameterMap.remove( "isdispatched" );
    customParameterMap.remove( "letzterbearbeiter" );
    customParameterMap.remove( "emaileingang" );
    customParameterMap.remove( "username" );
    customParameterMap.remove( "locale" );
  }

  private void writeReadOnlyInfosIntoMap( Map<String, String> data, GUID resourceId )
  {
    // Stays false when there is no resource or when the availability lookup throws.
    boolean accessible = false;

    try
    {
      if( resourceId != null )
      {
        // Resource anwesend ?
        int resourceIdInt = HDUsersAndGroups.getResourceId( resourceId );
        accessible = ResourceTimelineManager.getInstance().isResourceAccessibleNow( resourceIdInt );
      }
    }
    catch( Exception ex )
    {
      BaseEmail.LOGGER.error( ex );
    }
    // Always written as "true" or "false", so a trigger can rely on the key being present.
    data.put( "resanwesend", String.valueOf( accessible ) );
  }

  /**
   * Inserts all Values which fe. used by Trigger into the given map.<BR>
   * 
   * @param data The Map to write the Data in (most probably used for Receivers on setters)
   * @param model the Model which has the Data
   */
  public void writeLegacyTicketValuesIntoMap( Map<String, String> data,
                                              ProcessingMailData model,
                                              @Nullable TicketVO ticketVo )
  {
    // Get mail in Account
    data.put( "emaileingang", model.getReadInAccount().getAccount() );

    // Without a ticket, only the values derived from the model are exported.
    if( ticketVo != null )
    {
      // put old values read from ticket (for trigger usage only)

      data.put( "current_status", String.valueOf( ticketVo.getStatusID() ) );

      GUID userId = ticketVo.getLastEditorID();
      if( userId != null )
      {
        data.put( "LetzterBearbeiterGUID", userId.toString() );
      }

      data.put( "isdispatched", String.valueOf( ticketVo.isDispatched() ) );

      // Reads the same last editor id as above; the display name is added only when the account
      // can still be found.
      GUID lastEditorID = ticketVo.getLastEditorID();
      if( lastEditorID != null )
      {
        UserAccount editor = UserManager.getInstance().getUserAccount( lastEditorID );
        if( editor != null )
        {
          data.put( "letzterbearbeiter", editor.getDisplayName() );
        }
      }
      // Written only when a ticket exists. readLegacyTicketValuesFromMap applies "aufid" only when
      // there is no ticket, so this exported value is never read back into the model.
      data.put( "aufid", String.valueOf( ticketVo.getID() ) );
    }

    // priority
    Integer prio = (Integer)fromModelOrTicket( model, ticketVo, Tickets.FIELD_PRIORITY_ID.getKey() );
    // The priority comes from a pending change if one exists, otherwise from the ticket. With
    // neither, the key is left out.
    if( prio != null )
    {
      data.put( "priid", prio.toString() );
    }

    // status
    Integer status = model.getTicketStatusChangedByTrigger() != null ? model.getTicketStatusChangedByTrigger() : ticketVo != null
                                                                                                                                  ? ticketVo.getStatusID()
                                                                                                                                  : 0;

    // The status is the one a trigger already set, else the ticket's status, else 0. For example,
    // ticket status 3 with no pending change writes "status"="3". An id unknown to StatusManager
    // is logged and not written, so readLegacyTicketValuesFromMap then finds no "status" key.
    StatusVO statusVO = StatusManager.getInstance().get( status.intValue() );
    if( statusVO != null )
    {
      data.put( "status", status.toString() );
    }
    else
    {
      BaseEmail.LOGGER.error( "Invalid status configured in parameter or trigger: " + status );
    }
    // Round-trips the flag: readLegacyTicketValuesFromMap reads "newuser" back, and a missing key
    // there yields false.
    data.put( "newuser", String.valueOf( model.isNewUserCanBeCreated() ) );

    // The subject is exported under two keys, but only "subject" is read back. The text under
    // "auftrag" is always written, and the reader sets the content text from it.
    data.put( "auftrag", model.getContentText().getText() );
    data.put( "subject", model.getSubject() );
    data.put( "derbetreff", model.getSubject() );
    data.put( "sender", model.getSenderMail() );
    data.put( "e-mail empfaenger", model.getRecipient() );
  }

  @SuppressWarnings("unchecked")
  private <T> T fromModelOrTicket( ProcessingMailData model, @Nullable TicketVO ticketVo, String field )
  {
    // Returns a pending value from the model's changed ticket fields first and falls back to the
    // ticket. It returns null when neither has the field, and the caller's unchecked cast decides
    // the type.
    T clasId = null;
    TicketField<?> ticketField = Tickets.getFieldByKey( field );
    if( model.getChangedTicketFields().containsKey( ticketField ) )
    {
      clasId = (T)model.getChangedTicketFields().get( ticketField );
    }
    else if( ticketVo != null )
    {
      clasId = (T)ticketVo.getFieldOrAttributeValue( ticketField );
    }
    return clasId;
  }

  private @Nonnull Function<String, Object> createTicketValueProvider( @Nonnull ProcessingMailData model,
                                                                       @Nullable TicketVO ticketVo )
  {
    // Provider used by TriggerFieldsHelper to read current ticket values. It returns null for keys
    // that are not ticket fields, and a pending change wins over the ticket's own value.
    return key ->
    {
      TicketField<?> field = Tickets.getFieldByKey( key );
      if( field == null )
      {
        return null;
      }
      if( model.getChangedTicketFields().containsKey( field ) )
      {
        return model.getChangedTicketFields().get( field );
      }
      else if( ticketVo != null )
      {
        return ticketVo.getFieldOrAttributeValue( field );
      }
      else
      {
        return null;
      }
    };
  }

  private @Nonnull Function<String, Object> createUserFieldProvider( @Nonnull ProcessingMailData model,
                                                                     @Nullable UserAccount userAccount )
  {
    // Same lookup order for user fields: a pending change in the model first, then the account,
    // and null when neither applies.
    return key ->
    {
      UserField<Object> field = UsersAndGroups.getFieldByKey( key );
      if( field == null )
      {
        return null;
      }
      if( model.getChangedUserFields().containsField( field ) )
      {
        return model.getChangedUserFields().get( field );
      }

      if( userAccount != null )
      {
        return userAccount.getValue( field );
      }
      else
      {
        return null;
      }
    };
  }

  /**
   * read values from param-map and overwrite values in model. this takes values from Triggers as well as from tags in
   * mails
   * 
   * @param customParameterMap map containing parameters
   * @param model model storing data for step-through mail processing
   * @param ticketVo
   */
  private void readLegacyTicketValuesFromMap( Map<String, String> customParameterMap,
                                              ProcessingMailData model,
                                              @Nullable TicketVO ticketVo )
  {
    // Selects the first resource group whose display name starts with the given text, ignoring
    // case. When nothing matches, the resource is left unchanged.
    String value = customParameterMap.remove( "resbezeichnungstart" );
    if( value != null )
    {
      String resourcePrefix = value.toLowerCase();
      Optional<UserGroupInfo> resources = UserGroupManager.getInstance()
                                                          .getGroups( HDUsersAndGroups.RESOURCE )
                                                          .stream()
                                                          .filter( r -> r.getDisplayName()
                                                                         .toLowerCase()
                                                                         .startsWith( resourcePrefix ) )
                                                          .findFirst();
      if( resources.isPresent() )
      {
        model.getChangedTicketFields().put( Tickets.FIELD_RESOURCE_GUID, resources.get().getID() );
      }
    }

    // A status display name takes priority. The numeric "status" key is read only when
    // "statusbezeichnung" is absent, and it otherwise stays in the map.
    value = customParameterMap.remove( "statusbezeichnung" );
    Integer status = null;
    if( value != null )
    {
      StatusVO vo = StatusManager.getInstance().getByDisplayName( value, true );
      if( vo != null && vo.getId() > -1 )
      {
        status = vo.getId();
      }
    }
    else
    {
      value = customParameterMap.remove( "status" );
      if( value != null )
      {
        try
        {
          status = Integer.parseInt( value );
          if( StatusManager.getInstance().get( status ) == null )
          {
            status = null;
          }
        }
        catch( Throwable ex )
        {
          BaseEmail.LOGGER.error( ex );
        }
      }
    }
    // Compares against the same baseline that writeLegacyTicketValuesIntoMap exported. Ticket
    // status 3 read back as "3" gives equal values, so the pending change is cleared to null. A
    // trigger writing "5" stores 5. A missing or unknown status makes status null, which also ends
    // as null.
    Integer oldStatus = model.getTicketStatusChangedByTrigger() != null
                                                                        ? model.getTicketStatusChangedByTrigger()
                                                                        : ticketVo != null ? ticketVo.getStatusID() : 0;

    if( !Objects.equals( oldStatus, status ) )
    {
      model.setTicketStatusChangedByTrigger( status );
    }
    else
    {
      model.setTicketStatusChangedByTrigger( null );
    }

    // Boolean.valueOf turns a missing key or any value other than "true" (ignoring case) into
    // false.
    model.setNewUserCanBeCreated( Boolean.valueOf( customParameterMap.remove( "newuser" ) ) );
    // The date is applied only when getDateFromString accepts it, meaning it lies in the next 60
    // days. Any other value is dropped silently.
    if( customParameterMap.get( "wvzeit" ) != null )
    {
      Timestamp date = getDateFromString( customParameterMap.remove( "wvzeit" ) );
      if( date != null )
      {
        model.setWiedervorlageDateByTrigger( date.getTime() );
      }
    }
    // Relies on "auftrag" having been written by writeLegacyTicketValuesIntoMap or
    // lookForParametersInAuftragsText; the text is replaced by whatever the map holds.
    model.getContentText().setText( customParameterMap.remove( "auftrag" ) );
    String subject = customParameterMap.remove( "subject" );
    if( subject != null )
    {
      model.setSubject( subject );
    }
    String newSender = customParameterMap.remove( "sender" );
    // The address is parsed only when it differs from the current sender. The sender name becomes
    // the personal part if present, else the bare address. A parse failure is logged as a warning
    // and leaves the sender as it was.
    if( !Objects.equals( model.getSenderMail(), newSender ) )
    {
      try
      {
        InternetAddress address = new InternetAddress( newSender );
        model.setSenderMail( address.getAddress() );
        String alias = address.getPersonal();
        if( alias != null )
        {
          model.setSenderName( alias );
        }
        else
        {
          model.setSenderName( address.getAddress() );
        }
      }
      catch( AddressException ex )
      {
        BaseEmail.LOGGER.warn( ex );
      }
    }

    // only in Trigger, ignore if in mailtext
    String aufid = customParameterMap.remove( "aufid" );
    // Applied only without a ticket, and only when the value parses as an int. Non-numeric values
    // are logged at debug level and ignored.
    if( aufid != null && ticketVo == null )
    {
      // helps to ignore tags inside mail-text
      try
      {
        int ticketId = Integer.valueOf( aufid );
        model.setTicketId( ticketId );

      }
      catch( NumberFormatException nfe )
      {
        BaseEmail.LOGGER.debug( "EmailReader: invalid aufid from trigger:" + aufid );
      }
    }
  }

  /**
   * Run Trigger NEW_IN configured in HelpDesk Administration
   * 
   * @param mailData model with all Data for the step-through
   * @param rawData
   * @return true = Trigger was configured and run
   */
  public boolean _runMail_NEW_IN_TRIGGER( ProcessingMailData mailData, RawReadMailData rawData )
  {
    Trigger trigger = TriggerHandler.getTrigger( 0 );
    if( trigger != null )
    {
      // The backup must be taken before anything is written back, because
      // revertChangesDoneByMAIL_NEW_IN_Trigger restores this state.
      mailData.backup();
      // A copy is needed because readHeaderValuesFromMap edits the raw header map in place.
      headerbackup = new HashMap<>( rawData.getHeaderValues() );

      Map<String, String> customParameterMap = mailData.getCustomParameterMap();
      writeReadOnlyInfosIntoMap( customParameterMap, mailData.getResourceId() );
      // No ticket is known for a new mail, so only model-derived ticket values are exported.
      writeLegacyTicketValuesIntoMap( customParameterMap, mailData, null );

      // Header values are exported here and are read back by readHeaderValuesFromMap further down.
      writeHeaderValuesIntoMap( customParameterMap, rawData.getHeaderValues() );
      writeUserDataIntoMap( customParameterMap, mailData.getSenderUserAccount(), mailData );
      TriggerFieldsHelper.writeTicketFieldsIntoMap( customParameterMap, createTicketValueProvider( mailData, null ) );
      TriggerFieldsHelper.writeUserFieldsIntoMap( customParameterMap,
                                                  createUserFieldProvider( mailData, mailData.getSenderUserAccount() ) );

      Exception error = trigger.checkData( customParameterMap, true );
      if( error != null )
      {
        BaseEmail.LOGGER.error( "Error in Mail-trigger MAIL_NEW_IN_TRIGGER" );
        BaseEmail.LOGGER.error( error );
      }
      removeReadOnlyValuesFromMap( customParameterMap );
      applyDynamicTicketFieldChanges( customParameterMap, mailData, null );
      applyDynamicUserFieldChanges( customParameterMap, mailData );
      readLegacyTicketValuesFromMap( customParameterMap, mailData, null );
      // Writes the known headers back into rawData, removing any header whose key the trigger
      // deleted.
      readHeaderValuesFromMap( customParameterMap, rawData.getHeaderValues() );
      readLegacyUserDataFromMap( customParameterMap, mailData.getSenderUserAccount(), mailData );
      readSuppressFromMap( customParameterMap, mailData );

      // Discards any e-mail address change the dynamic or legacy readers collected, so the
      // sender's address field is never changed by this trigger.
      mailData.getChangedUserFields().remove( UsersAndGroups.FIELD_EMAIL ); // must not be changed by trigger

      return true;
    }
    return false;
  }

  private void writeHeaderValuesIntoMap( Map<String, String> customParameterMap, Map<String, String> headerValues )
  {
    // put selected header-values into map
    List<String> knownHeaders = Arrays.asList( "foreign key", "X-Mailer", "local key" );
    // For example, "X-Mailer" is copied as is, while "Received" becomes "#Received". Only the
    // unprefixed known headers are read back.
    for( String key : headerValues.keySet() )
    {
      String val = headerValues.get( key );
      if( knownHeaders.contains( key ) )
      {
        customParameterMap.put( key, val );
      }
      else
      {
        customParameterMap.put( "#" + key, val );
      }
    }
  }

  private void readHeaderValuesFromMap( Map<String, String> customParameterMap, Map<String, String> headerValues )
  {
    String[] knownHeaders = new String[]{ "foreign key", "X-Mailer", "local key" };
    // Only the three known headers round-trip. A key missing from the map removes that header, and
    // "#"-prefixed entries stay in the parameter map.
    for( String headerKey : knownHeaders )
    {
      String foreignKey = customParameterMap.remove( headerKey );
      if( foreignKey != null )
      {
        headerValues.put( headerKey, foreignKey );
      }
      else
      {
        headerValues.remove( headerKey );
      }
    }
  }

  /**
   * Restores the mail data and the header values saved before the NEW_IN trigger ran, keeping the current ticket id.
   * 
   * @param mailData model with all Data for the step-through
   * @param headerMap header values to restore
   */
  public void revertChangesDoneByMAIL_NEW_IN_Trigger( ProcessingMailData mailData, Map<String, String> headerMap )
  {
    // The ticket id assigned after the trigger ran is kept across the restore, which would
    // otherwise reset it.
    Integer ticketId = mailData.getTicketId();
    mailData.restoreFromBackup();
    mailData.setTicketId( ticketId );
    headerMap.clear();
    headerMap.putAll( headerbackup );
  }

  /**
   * read user data from parameter-map to model. this takes values from Triggers as well as from tags in mails
   * 
   * @param customParameterMap map containing parameters
   * @param userAccount user-data to check if read value is a change or the default value
   * @param model model storing data for step-through mail processing
   */
  private void readLegacyUserDataFromMap( Map<String, String> customParameterMap,
                                          @Nullable UserAccount userAccount,
                                          ProcessingMailData model )
  {
    // "benutzerklasse" wins unless it is empty. writeUserDataIntoMap fills both keys with the same
    // name, so a trigger that changes only "benutzergruppe" has no effect while "benutzerklasse"
    // is still non-empty.
    String className = customParameterMap.remove( "benutzerklasse" );
    if( StringFunctions.isEmpty( className ) )
    {
      className = customParameterMap.remove( "benutzergruppe" );
    }
    if( className != null )
    {
      UserClassVO userClass = UserClassManager.getInstance().getByDisplayName( className, true );
      if( userClass != null )
      {
        model.getChangedUserFields().put( HDUsersAndGroups.FIELD_CLASS_ID, userClass.getId() );
      }
      else
      {
        model.getChangedUserFields().remove( HDUsersAndGroups.FIELD_CLASS_ID );
      }
    }
    else
    {
      model.getChangedUserFields().remove( HDUsersAndGroups.FIELD_CLASS_ID );
    }
    String locationName = customParameterMap.remove( "gebbezeichnung" );
    if( locationName != null && !locationName.isEmpty() )
    {
      LocationVO locVo = LocationManager.getInstance().getByDisplayName( locationName, true );
      int locationId;
      // An unknown location name creates a new location, and its returned id is used. A database
      // failure is rethrown unchecked and aborts the caller.
      if( locVo == null )
      {
        try
        {
          locationId = LocationManager.getInstance()
                                      .add( new LocationVO( -1, locationName, null, null, null, 0, false ) );
        }
        catch( SQLException ex )
        {
          throw new RuntimeException( ex );
        }
      }
      else
      {
        locationId = locVo.getId();
      }
      // Avoids recording a no-op change. If the account already has location 7 and the name
      // resolves to 7, any pending location change is removed instead of stored.
      if( userAccount != null
          && Objects.equals( Integer.valueOf( locationId ),
                             userAccount.getValue( HDUsersAndGroups.FIELD_LOCATION_ID ) ) )
      {
        model.getChangedUserFields().remove( HDUsersAndGroups.FIELD_LOCATION_ID );
      }
      else
      {
        model.getChangedUserFields().put( HDUsersAndGroups.FIELD_LOCATION_ID, locationId );
      }
    }
    else
    {
      model.getChangedUserFields().remove( HDUsersAndGroups.FIELD_LOCATION_ID );
    }
  }

  /**
   * write user data into parameter-map.
   * 
   * @param customParameterMap map containing parameters
   * @param userAccount user-data from which to take infos
   * @param model model containing the possibly changed values
   */
  private void writeUserDataIntoMap( Map<String, String> customParameterMap,
                                     @Nullable UserAccount userAccount,
                                     ProcessingMailData model )
  {
    if( userAccount != null )
    {
      // fill in user data
      customParameterMap.put( "username", userAccount.getDisplayName() );

      String language = userAccount.getValue( HDUsersAndGroups.FIELD_LANGUAGE );
      // The language value "xx" is replaced by the "LOKALE" message text, and a missing language
      // is exported as an empty string.
      if( "xx".equals( language ) )
      {
        language = EmailReader_HDProcessing.EMAIL_MESSAGES.getMsg( "LOKALE" );
      }
      if( language == null )
      {
        language = "";
      }
      customParameterMap.put( "locale", language );

      // A pending location change takes priority over the account's stored location, so the
      // exported name reflects earlier changes.
      Integer locationId = (Integer)model.getChangedUserFields().get( HDUsersAndGroups.FIELD_LOCATION_ID );
      if( locationId == null )
      {
        locationId = userAccount.getValue( HDUsersAndGroups.FIELD_LOCATION_ID );
      }
      LocationVO locationVO = LocationManager.getInstance().get( locationId );
      customParameterMap.put( "gebbezeichnung", locationVO != null ? locationVO.getDisplayValue() : "" );

      Integer classId = (Integer)model.getChangedUserFields().get( HDUsersAndGroups.FIELD_CLASS_ID );
      if( classId == null )
      {
        classId = userAccount.getValue( HDUsersAndGroups.FIELD_CLASS_ID );
      }
      UserClassVO userGroupVO = UserClassManager.getInstance().get( classId );
      // Both keys get the same user class name, which readLegacyUserDataFromMap reads back with
      // "benutzerklasse" first.
      customParameterMap.put( "benutzergruppe", userGroupVO != null ? userGroupVO.getDisplayValue() : "" );
      customParameterMap.put( "benutzerklasse", userGroupVO != null ? userGroupVO.getDisplayValue() : "" );

    }
  }

  private void applyDynamicTicketFieldChanges( Map<String, String> customParameterMap,
                                               ProcessingMailData model,
                                               @Nullable TicketVO ticketVo )
  {
    // The helper compares the map against the provider's current values, and only the returned
    // changes are parsed and stored in the model's changed ticket fields.
    Map<String, String> changes = TriggerFieldsHelper.readTicketFieldChangesFromMap( customParameterMap,
                                                                                     createTicketValueProvider( model,
                                                                                                                ticketVo ) );
    for( Map.Entry<String, String> entry : changes.entrySet() )
    {
      TriggerFieldsHelper.applyTicketFieldStringValue( model.getChangedTicketFields(), entry.getKey(), entry.getValue() );
    }
  }

  private void applyDynamicUserFieldChanges( Map<String, String> customParameterMap, ProcessingMailData model )
  {
    // Same as for ticket fields, but with the sender account as the fallback source for current
    // values.
    Map<String, String> changes = TriggerFieldsHelper.readUserFieldChangesFromMap( customParameterMap,
                                                                                   createUserFieldProvider( model,
                                                                                                            model.getSenderUserAccount() ) );
    for( Map.Entry<String, String> entry : changes.entrySet() )
    {
      TriggerFieldsHelper.applyUserFieldStringValue( model.getChangedUserFields(), entry.getKey(), entry.getValue() );
    }
  }

  /**
   * Look into the mail-text for Parameters in <PARAMETER>-tags. like
   * 
   * {code}
   * <SUPERWRICHTIG>key1=value1<SUPERWRICHTIG>
   * <EXTRAWICHTIG>key2=value2<EXTRAWICHTIG>
   * <but also like that>key3=value3<but also like that>
   * {code} parameters are read into the model, set in earlier steps.<br>
   * also strips the found parameters from mailtext
   * 
   * @param mailData
   */
  public void lookForParametersInAuftragsText( ProcessingMailData mailData )
  {
    // The map is prefilled with the current values so that readLegacyTicketValuesFromMap keeps
    // everything no tag overrides. No user data is written here, and user keys in the text are not
    // read back.
    Map<String, String> parameters = new HashMap<>();
    writeLegacyTicketValuesIntoMap( parameters, mailData, null );
    TriggerFieldsHelper.writeTicketFieldsIntoMap( parameters, createTicketValueProvider( mailData, null ) );

    String paramStartTag = PARAM_START_TAG.get();
    String paramEndTag = PARAM_END_TAG.get();
    String content = mailData.getContentText().getText();
    int begin = 0;
    char[] replaceBuf = null;
    while( true )
    {
      int startPos = content.indexOf( paramStartTag, begin );
      // The end tag is searched only after the start tag, so a start tag with no end tag ends the
      // scan.
      int endPos = startPos < 0 ? -1 : content.indexOf( paramEndTag, startPos + paramStartTag.length() );
      // Exits when no start tag remains (both positions are -1) or no end tag follows it.
      if( endPos <= startPos )
      {
        break;
      }
      if( startPos > -1 )
      {
        if( replaceBuf == null )
        {
          // The text is copied only when the first tag pair is found. Without any pair, replaceBuf
          // stays null and nothing is applied.
          replaceBuf = content.toCharArray();
        }
        for( int i = startPos; i < startPos + paramStartTag.length(); i++ )
        {
          replaceBuf[i] = ' ';
        }
        for( int i = startPos + paramStartTag.length(); i < endPos; i++ )
        {
          // Control characters such as line breaks inside a parameter become spaces, so a value
          // split across lines reads as one line.
          if( replaceBuf[i] < ' ' )
          {
            replaceBuf[i] = ' ';
          }
        }
        for( int i = endPos; i < endPos + paramEndTag.length(); i++ )
        {
          replaceBuf[i] = ' ';
        }

        // With tags "[[" and "]]" and text "Hi [[prio=2]] x": startPos is 3, endPos is 11,
        // positions 3, 4, 11 and 12 are blanked, testStr is "prio=2", and the scan resumes at 13.
        // The key=value text itself stays in the buffer.
        String testStr = new String( replaceBuf, startPos + paramStartTag.length(), endPos
                                                                                    - ( startPos + paramStartTag.length() ) );
        if( mailData.getContentText().hasHtmlContent() )
        {
          // HTML bodies are converted to plain text first, so markup inside the tags does not end
          // up in the key or value.
          testStr = HtmlConverter.html2text( testStr );
        }

        int equalsPos = testStr.indexOf( '=' );
        if( equalsPos > -1 )
        {
          // The key is lowercased and trimmed, and a repeated key keeps its last value. A
          // parameter without '=' is skipped, but its tags are still blanked.
          parameters.put( testStr.substring( 0, equalsPos ).toLowerCase().trim(), testStr.substring( equalsPos + 1 )
                                                                                         .trim() );
        }
        begin = endPos + paramEndTag.length();
      }
      else
        break;
    }

    if( replaceBuf != null )
    {
      // The text with blanked tags replaces "auftrag", so readLegacyTicketValuesFromMap stores it
      // as the new content text.
      parameters.put( "auftrag", new String( replaceBuf ) );
      applyDynamicTicketFieldChanges( parameters, mailData, null );
      readLegacyTicketValuesFromMap( parameters, mailData, null );
      readSuppressFromMap( parameters, mailData );
    }
  }

  @SuppressWarnings("deprecation")
  private static Timestamp getDateFromString( String str )
  {
    Object parsed = null;
    try
    {
      // Tries short date-time formats for German, then US, then UK, then the default format. Each
      // failure falls through to the next attempt.
      parsed = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, Locale.GERMAN ).parseObject( str );
    }
    catch( Throwable ex )
    {
      try
      {
        parsed = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, Locale.US ).parseObject( str );
      }
      catch( Throwable ex1 )
      {
        try
        {
          parsed = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, Locale.UK ).parseObject( str );
        }
        catch( Throwable ex2 )
        {
          try
          {
            parsed = DateFormat.getDateTimeInstance().parse( str );
          }
          catch( Throwable ex3 )
          {
            // ignore
          }
        }
      }
    }
    try
    {
      if( parsed == null && !StringFunctions.isEmpty( str ) )
      {
        // As a last resort, the deprecated Date(String) parser is tried; a failure is logged and
        // leaves parsed null.
        parsed = new Date( str );
      }
    }
    catch( Throwable ex )
    {
      HDLogger.error( ex );
    }
    if( parsed instanceof Date date )
    {
      // day is 86,400,000 ms, so the window is 5,184,000,000 ms (60 days). A date in the past or
      // beyond that window returns null.
      final long day = 1000 * 60 * 60 * 24;
      if( date.getTime() > System.currentTimeMillis()
          && date.getTime() < System.currentTimeMillis() + day * 60 )
      {
        // use a date that is in range of 60 days in the future
        return new Timestamp( date.getTime() );
      }
    }
    return null;
  }
}
