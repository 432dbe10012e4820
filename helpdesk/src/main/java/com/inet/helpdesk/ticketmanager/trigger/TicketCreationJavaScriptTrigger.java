/*
 * Runs trigger 4 for a ticket that does not exist yet. It builds a string map from the mutable
 * ticket data, the owner's user fields and the initial request text, and hands the map to the
 * trigger's checkData. It then reads the possibly edited map back into ticketData. Category,
 * classification, ITIL, priority and resource go out as display names and are turned back into ids
 * by name lookup, while identifier, custom fields, subject and dynamic fields are copied back as
 * text. Only SQLException is wrapped in ServerDataException; other exceptions propagate to the
 * caller.
 */
package com.inet.helpdesk.ticketmanager.trigger;

import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationVO;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

import srv.automatic.trigger.Trigger;
import srv.automatic.trigger.TriggerFieldsHelper;
import srv.automatic.trigger.TriggerHandler;

/**
 * Executes the JavaScript trigger for newly created tickets.
 */
public class TicketCreationJavaScriptTrigger
{
  // user data fields passed to the trigger
  private static final List<Field> FIELDS_USERDATA_TRIGGER = new ArrayList<Field>()
  {
    {
      // User fields copied from the owner's converted data; group and location are not sent under
      // their own keys but translated to display names under "benutzergruppe" and
      // "gebbezeichnung".
      add( Field.USERDATA_USERNAME );
      add( Field.USERDATA_LASTNAME );
      add( Field.USERDATA_FIRSTNAME );
      add( Field.USERDATA_COMPUTERNAME );
      add( Field.USERDATA_LANGUAGE );
      add( Field.USERDATA_EMAIL );
      add( Field.USERDATA_TELEPHONE );
      add( Field.USERDATA_ROOM );
      add( Field.USERDATA_DEPARTMENT );
      add( Field.USERDATA_COSTCENTRE );
      add( Field.USERDATA_LOCATION );
      add( Field.USERDATA_GROUP );
      add( Field.USERDATA_USERFIELD1 );
      add( Field.USERDATA_USERFIELD2 );
      add( Field.USERDATA_USERFIELD3 );
      add( Field.USERDATA_USERFIELD4 );
      add( Field.USERDATA_USERFIELD5 );
    }
  };

  private ConnectionFactory conFactory;

  /**
   * @param conFactory the {@link ConnectionFactory}
   */
  public TicketCreationJavaScriptTrigger( ConnectionFactory conFactory )
  {
    // Rejected here so a null factory fails at construction instead of later.
    if( conFactory == null )
    {
      throw new IllegalArgumentException( "conFactory must not be null" );
    }
    this.conFactory = conFactory;
  }

  /**
   * @return {@code true}, if this trigger is configured
   */
  public static boolean isConfigured()
  {
    // Checks the same trigger id 4 that apply executes, so a caller can skip building arguments
    // when nothing is configured.
    return TriggerHandler.getTrigger( 4 ) != null;
  }

  /**
   * @param ticketOwner the owner
   * @param extensionArgs the extensionArgs
   * @param ticketData the {@link MutableTicketData}
   * @param initialRequestText the initial request text
   * @return {@code true}, if the ticket data has a resource afterwards
   * @throws ServerDataException if something went wrong
   */
  public boolean apply( @Nullable UserAccount ticketOwner,
                        ExtensionArguments extensionArgs,
                        MutableTicketData ticketData,
                        String initialRequestText ) throws ServerDataException
  {
    try
    {
      // Without a configured trigger the method returns false at once and ticketData is left
      // untouched.
      final Trigger tr = TriggerHandler.getTrigger( 4 );
      if( tr == null )
      {
        return false;
      }

      Map<String, String> dataMap = new HashMap<>();

      // betreff
      String categoryPath = CategoryManager.getInstance().findCategoryPathOrThrow( ticketData.get( Tickets.FIELD_CATEGORY_ID ) );
      dataMap.put( "betreff", categoryPath );

      // klassifizierung
      if( ticketData.get( Tickets.FIELD_CLASSIFICATION_ID ) != null )
      {
        dataMap.put( "klassifizierung", ClassificationManager.getInstance().get( ticketData.get( Tickets.FIELD_CLASSIFICATION_ID ).intValue() ).getDisplayValue() );
      }

      // itilbezeichnung
      if( ticketData.get( Tickets.FIELD_ITIL_ID ) != null )
      {
        dataMap.put( "itilbezeichnung", ItilManager.getInstance().get( ticketData.get( Tickets.FIELD_ITIL_ID ).intValue() ).getDisplayValue() );
      }

      // resbezeichnung
      if( ticketData.get( Tickets.FIELD_RESOURCE_GUID ) != null )
      {
        // A resource id whose group cannot be found leaves "resbezeichnung" absent, while no
        // resource id puts an empty string; both cases skip resource matching later unless the
        // trigger sets a name.
        UserGroupInfo group = UserGroupManager.getInstance().getGroup( ticketData.get( Tickets.FIELD_RESOURCE_GUID ) );
        if( group != null )
        {
          dataMap.put( "resbezeichnung", group.getDisplayName() );
        }
      }
      else
      {
        dataMap.put( "resbezeichnung", "" );
      }

      // pribezeichnung
      if( ticketData.get( Tickets.FIELD_PRIORITY_ID ) != null )
      {
        dataMap.put( "pribezeichnung", PriorityManager.getInstance().get( ticketData.get( Tickets.FIELD_PRIORITY_ID ).intValue() ).getDisplayValue() );
      }

      // kennung
      dataMap.put( "kennung", ticketData.get( Tickets.FIELD_IDENTIFIER ) );

      // ticket fields
      dataMap.put( Field.TICKETDATA_TICKETFIELD1.getKey().toLowerCase(), (String)ticketData.get( "custom1" ) );
      dataMap.put( Field.TICKETDATA_TICKETFIELD2.getKey().toLowerCase(), (String)ticketData.get( "custom2" ) );
      dataMap.put( Field.TICKETDATA_TICKETFIELD3.getKey().toLowerCase(), (String)ticketData.get( "custom3" ) );
      dataMap.put( Field.TICKETDATA_TICKETFIELD4.getKey().toLowerCase(), (String)ticketData.get( "custom4" ) );

      // subject
      dataMap.put( Field.TICKETDATA_SUBJECT.getKey().toLowerCase(), ticketData.get( Tickets.FIELD_SUBJECT ) );
      // preview
      dataMap.put( Field.TICKETDATA_PREVIEW.getKey().toLowerCase(), initialRequestText );

      // default value, this field is a flag that can be enabled from JS to suppress automails.
      dataMap.put( "suppressaction", "" );

      // userdata
      if( ticketOwner != null )
      {
        // Each DataField whose field is in FIELDS_USERDATA_TRIGGER is added with its lowercased
        // key; all other fields are ignored.
        ArrayList<DataField> data = UserModelConverter.convertUserAccount( ticketOwner, true ).getData();
        for( DataField df : data )
        {
          Field field = df.getField();
          if( field != null && FIELDS_USERDATA_TRIGGER.contains( field ) )
          {
            Object value = df.getValue( field.getClassType() );
            // The group value is a numeric user class id that is mapped to its display name, and
            // continue skips the generic put below.
            if( field == Field.USERDATA_GROUP )
            {
              if( value != null )
              {
                dataMap.put( "benutzergruppe",
                    UserClassManager.getInstance().get( ((Number)value).intValue() ).getDisplayValue() );
              }
              continue;
            }
            else if( field == Field.USERDATA_LOCATION )
            {
              if( value != null )
              {
                dataMap.put( "gebbezeichnung",
                    LocationManager.getInstance().get( ((Number)value).intValue() ).getDisplayValue() );
              }
              continue;
            }
            // Multi-valued fields are joined with ";", so {"a","b"} becomes "a;b".
            if( value instanceof String[] )
            {
              value = String.join( ";", (String[])value);
            }
            // A null value leaves the key out of the map instead of storing an empty string.
            if( value != null )
            {
              dataMap.put( field.getKey().toLowerCase(), value.toString() );
            }
          }
        }
      }

      // write the additional ticket and user fields into dataMap
      TriggerFieldsHelper.writeTicketFieldsIntoMap( dataMap, (Function)null );
      // Casting null to Function selects that overload of writeTicketFieldsIntoMap, so no ticket
      // object is passed for the not yet created ticket.
      TriggerFieldsHelper.writeUserFieldsIntoMap( dataMap, ticketOwner );

      //execute the trigger with the collected data
      tr.checkData( dataMap, true );

      // If the trigger cleared "betreff" or left it empty, the category id written back is null;
      // otherwise the path is resolved through findOrCreateCategory.
      Integer catID = null;
      String kategorie = dataMap.get( "betreff" );
      if( kategorie != null && !kategorie.isEmpty() )
      {
        catID = CategoryManager.getInstance().findOrCreateCategory( kategorie );
      }
      // put cat id even though it might be null
      ticketData.put( Tickets.FIELD_CATEGORY_ID, catID );

      // Classification
      String classificationName = dataMap.get( "klassifizierung" );
      // A name with no match, where getByDisplayName returns null, keeps the classification id
      // already in ticketData.
      if( classificationName != null )
      {
        ClassificationVO c2 = ClassificationManager.getInstance().getByDisplayName( classificationName, true );
        if( c2 != null )
        {
          // get value and overwrite old value
          ticketData.put( Tickets.FIELD_CLASSIFICATION_ID, Integer.valueOf( c2.getId() ) );
        }
      }

      // ITIL
      String itilName = dataMap.get( "itilbezeichnung" );
      // As with classification, an unknown ITIL name leaves the previous ITIL id unchanged.
      if( itilName != null )
      {
        // get value and overwrite old value if one is found
        ItilVO itil = ItilManager.getInstance().getByDisplayName( itilName, true );
        if( itil != null )
        {
          Integer wert = itil.getId();
          ticketData.put( Tickets.FIELD_ITIL_ID, wert );
        }
      }

      // Resource (group)
      String resName = dataMap.get( "resbezeichnung" );
      // Resource matching runs only for a non-empty name, so an empty name keeps any resource
      // already set.
      if( resName != null && !resName.isEmpty() )
      {
        // null if no resource group is found
        UserGroupInfo matchedResource = HDUsersAndGroups.getFirstActiveResourceMatchedByName( resName );
        if( matchedResource != null )
        {
          ticketData.put( Tickets.FIELD_RESOURCE_GUID, matchedResource.getID() );
        }
        // optional start of a resource name, matched case-insensitively
        String str = dataMap.get( "resbezeichnungstart" );
        // "resbezeichnungstart" is never put into the map by this method, so only the trigger can
        // supply it. When present it overrides the exact match: the first resource group, in the
        // order getGroups returns them, whose display name starts with it case-insensitively wins.
        // For example, "sup" matches "Support".
        if( str != null )
        {
          UserGroupInfo wert = UserGroupManager.getInstance().getGroups( HDUsersAndGroups.RESOURCE ).stream().filter(
              r -> r.getDisplayName().toLowerCase().startsWith( str.toLowerCase() ) ).findFirst().orElse( null );
          if( wert != null )
          {
            ticketData.put( Tickets.FIELD_RESOURCE_GUID, wert.getID() );
          }
        }
      }

      // Priority
      String prioName = dataMap.get( "pribezeichnung" );
      // An unknown priority name keeps the old priority id.
      if( prioName != null )
      {
        PriorityVO prio = PriorityManager.getInstance().getByDisplayName( prioName, true );
        if( prio != null )
        {
          ticketData.put( Tickets.FIELD_PRIORITY_ID, Integer.valueOf( prio.getId() ) );
        }
      }

      // Identifier
      String spezFeld = dataMap.get( "kennung" );
      // Ticketfeld 1
      String bunFeld1 = dataMap.get( Field.TICKETDATA_TICKETFIELD1.getKey().toLowerCase() );
      // Ticketfeld 2
      String bunFeld2 = dataMap.get( Field.TICKETDATA_TICKETFIELD2.getKey().toLowerCase() );
      // Ticketfeld 3
      String bunFeld3 = dataMap.get( Field.TICKETDATA_TICKETFIELD3.getKey().toLowerCase() );
      // Ticketfeld 4
      String bunFeld4 = dataMap.get( Field.TICKETDATA_TICKETFIELD4.getKey().toLowerCase() );
      // Betreff
      String betreff = dataMap.get( Field.TICKETDATA_SUBJECT.getKey().toLowerCase() );
      // Suppressaction
      String suppressautomails = dataMap.get( "suppressaction" );
      // Only the exact value "automails" sets the suppress flag; any other value, including the
      // default "", leaves extensionArgs unchanged.
      if( "automails".equals( suppressautomails ) )
      {
        extensionArgs.put( ExtensionArguments.EXTARG_NEW_USER_TICKET_JS_SET_SUPPRESS_AUTOMAILS, Boolean.TRUE );
      }

      // write back into ticketData
      ticketData.put( Tickets.FIELD_IDENTIFIER, spezFeld );
      // Custom fields are written back as the map holds them, so a key the trigger removed is
      // written as null.
      ticketData.put( "custom1", bunFeld1 );
      ticketData.put( "custom2", bunFeld2 );
      ticketData.put( "custom3", bunFeld3 );
      ticketData.put( "custom4", bunFeld4 );

      // An empty or missing subject removes the field instead of storing an empty string.
      if( betreff != null && !betreff.isEmpty() )
      {
        ticketData.put( Tickets.FIELD_SUBJECT, betreff );
      }
      else
      {
        // the script has unset the value
        ticketData.remove( Tickets.FIELD_SUBJECT );
      }

      // dynamic fields for ticket
      Map<String, String> dynamicChanges = TriggerFieldsHelper.readTicketFieldChangesFromMap( dataMap, null );
      // Dynamic field changes read from the map are applied last, after all the fixed fields have
      // been written.
      for( Map.Entry<String,String> entry : dynamicChanges.entrySet())
      {
        TriggerFieldsHelper.applyTicketFieldStringValue( ticketData, entry.getKey(), entry.getValue() );
      }

      // The result reflects the resource after every change above, including one that was already
      // set before the trigger ran.
      return ticketData.hasValue( Tickets.FIELD_RESOURCE_GUID );
    }
    catch( SQLException e )
    {
      // Only SQL failures are converted here; runtime errors from lookups or the trigger propagate
      // unchanged.
      throw new ServerDataException( e );
    }
  }
}
