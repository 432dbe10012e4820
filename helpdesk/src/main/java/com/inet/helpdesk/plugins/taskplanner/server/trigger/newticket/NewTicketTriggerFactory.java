/*
 * Registers the ticket-created trigger type with the task planner: it describes the trigger's
 * configuration fields, validates and summarizes saved definitions, and builds NewTicketTrigger
 * instances from them. The dispatch filter constants are shared with NewTicketTrigger, which reads
 * DISPATCHED_FILTER from the definition properties, falls back to DISPATCHED_FILTER_ANY, and for
 * the other two values lets a new ticket through only if its dispatching step id is set (only
 * dispatched) or null (only inquiries). getInformation, validate and getSummary all work through
 * the shared fieldValues instance, which supplies the ticket filter fields and interprets them.
 */
package com.inet.helpdesk.plugins.taskplanner.server.trigger.newticket;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.plugins.taskplanner.server.FilterFieldValues;
import com.inet.helpdesk.plugins.taskplanner.server.FilterableFieldListGenerator;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholders;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.TriggerInfo;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The factory for a Trigger
 *
 */
public class NewTicketTriggerFactory extends TriggerFactory<Trigger>
{

  /** name of the extension */
  public static final String EXTENSION_NAME = "taskplanner.helpdesk";

  /** the name of the field that holds the dispatch filter for this trigger */
  public static final String DISPATCHED_FILTER = "dispatchedFilterKey";

  /** value if no filtering by dispatched is desired */
  public static final String DISPATCHED_FILTER_ANY = "dispatchedFilter.any";

  /** value if only "inquiries" i.e. tickets that are yet to be dispatched are desired */
  public static final String DISPATCHED_FILTER_ONLY_INQUIRIES = "dispatchedFilter.onlyinquiries";

  /** value if only dispatched tickets should trigger */
  public static final String DISPATCHED_FILTER_ONLY_DISPATCHED = "dispatchedFilter.onlydispatch";

  /**
   * Supplies the ticket filter fields shown in the configuration and performs validation and
   * summary building for the filter properties of a saved definition.
   */
  private FilterFieldValues fieldValues;

  /**
   * constructor
   */
  public NewTicketTriggerFactory()
  {
    super( EXTENSION_NAME );
  }

  @Override
  public TriggerInfo getInformation( @Nullable GUID uniqueKey )
  {
    // fieldValues is created here, and validate and getSummary use this instance. They create it
    // on first use if getInformation has not yet run on this factory.
    fieldValues = new FilterFieldValues( getFieldListGenerator() );

    // Resolved from the classpath; a missing resource gives a null URL, which is passed on to
    // TriggerInfo unchanged.
    URL iconURL = getClass().getResource( "/com/inet/helpdesk/plugins/taskplanner/structure/newticket_32.png" ); //$NON-NLS-1$
    // The dispatch select is inserted into this list, so the returned field list starts with it,
    // followed by the filter fields.
    ArrayList<Field> fields = fieldValues.getFilterFieldChooser();
    ArrayList<LocalizedKey> values = new ArrayList<>();
    values.add( new LocalizedKey( DISPATCHED_FILTER_ANY,
                                  HelpDeskTaskPlannerServerPlugin.MSG.getMsg( DISPATCHED_FILTER_ANY ) ) );
    values.add( new LocalizedKey( DISPATCHED_FILTER_ONLY_INQUIRIES,
                                  HelpDeskTaskPlannerServerPlugin.MSG.getMsg( DISPATCHED_FILTER_ONLY_INQUIRIES ) ) );
    values.add( new LocalizedKey( DISPATCHED_FILTER_ONLY_DISPATCHED,
                                  HelpDeskTaskPlannerServerPlugin.MSG.getMsg( DISPATCHED_FILTER_ONLY_DISPATCHED ) ) );
    SelectField dispatchedFilterSelectField = new SelectField( DISPATCHED_FILTER,
                                                               HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "NewTicketTrigger.dispatchedFilter" ), //$NON-NLS-1$
                                                               values );
    // The preset ANY matches the fallback that NewTicketTrigger and getSummary use when the
    // property is absent, so an untouched field and a missing value behave the same.
    dispatchedFilterSelectField.setValue( DISPATCHED_FILTER_ANY );
    fields.add( 0, dispatchedFilterSelectField );

    // The literal equals EXTENSION_NAME; the HD placeholder keys are declared here because the
    // trigger fills these names for each ticket before running its action.
    return new TriggerInfo( "taskplanner.helpdesk", //$NON-NLS-1$
                            HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "NewTicketTrigger.name" ), //$NON-NLS-1$
                            HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "NewTicketTrigger.desc" ), //$NON-NLS-1$
                            iconURL,
                            "taskplanner.trigger.ticket-created", //$NON-NLS-1$
                            fields,
                            HDPlaceholders.getHDPlaceholderKeys() );

  }

  public FilterableFieldListGenerator getFieldListGenerator()
  {
    return FilterableFieldListGenerator.getInstance();
  }

  @Override
  public void validate( @Nonnull TriggerDefinition readField, GUID currentUserID ) throws ValidationException
  {
    // Lets validation work even if getInformation has never run on this factory.
    if( fieldValues == null ) { fieldValues = new FilterFieldValues( getFieldListGenerator() ); }
    fieldValues.validate( readField, currentUserID );
  }

  @Override
  public SummaryInfo getSummary( @Nonnull TriggerDefinition definition )
  {
    String key = "NewTicketTrigger.foreachticket";
    // getOrDefault only substitutes ANY when the key is absent; a key mapped to null still yields
    // null, which is why the checks below test for null.
    String dispatchedFilter = definition.getProperties()
                                                 .getOrDefault( NewTicketTriggerFactory.DISPATCHED_FILTER,
                                                                NewTicketTriggerFactory.DISPATCHED_FILTER_ANY );
    // Example: ONLY_DISPATCHED gives the message key
    // "NewTicketTrigger.foreachticket.onlydispatch"; ANY or any unrecognized value keeps the base
    // key "NewTicketTrigger.foreachticket".
    if( dispatchedFilter != null && dispatchedFilter.equals( NewTicketTriggerFactory.DISPATCHED_FILTER_ONLY_DISPATCHED ) )
    {
      key += ".onlydispatch";
    }
    else if( dispatchedFilter != null && dispatchedFilter.equals( NewTicketTriggerFactory.DISPATCHED_FILTER_ONLY_INQUIRIES ) )
    {
      key += ".onlyinquiries";
    }
    String ticketCreatedSeriesSummaryInfoLabel = "TicketCreatedSeriesSummaryInfoLabel";
    if( fieldValues == null ) { fieldValues = new FilterFieldValues( getFieldListGenerator() ); }
    // The dispatch text becomes the summary's leading message, while fieldValues adds the filter
    // details in the current thread's language.
    return fieldValues.getSummary( definition, currentLanguage(),
                                   HelpDeskTaskPlannerServerPlugin.MSG.getMsg( key ),
                                   "NewTicketTrigger.summary.label",
                                   ticketCreatedSeriesSummaryInfoLabel );
  }

  /**
   * Get the current language from the thread locale
   * 
   * @return the language tag for the current thread locale
   */
  private String currentLanguage()
  {
    // For example, a thread locale of English (United States) yields "en-US".
    return ClientLocale.getThreadLocale().toLanguageTag();
  }

  @Override
  public List<ZonedDateTime> getNextExecutionTimes( TriggerDefinition readField )
  {
    // Defers to the base factory unchanged; the trigger itself fires from ticket events rather
    // than from times computed here.
    return super.getNextExecutionTimes( readField );
  }

  @Override
  protected Trigger createInstanceFrom( @Nonnull TriggerDefinition readField, @Nullable GUID taskID )
  {
    // The trigger reads the dispatch filter and the ticket filter from the definition once, in its
    // constructor, so a changed definition needs a new instance.
    return new NewTicketTrigger( readField, taskID );
  }

  public boolean isAvailable()
  {
    UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
    // With no current user this is false instead of failing; otherwise only supporters may use
    // this trigger.
    return currentUserAccount != null && HDUsersAndGroups.isSupporter( currentUserAccount );
  }

  @Override
  public Map<String, String> updateValues( @Nonnull TriggerDefinition savedTriggerDefinition, GUID guid )
  {
    // Runs before the base class builds its value map, so that map reflects any refreshed resource
    // display value.
    FilterableFieldListGenerator.updateResourceDisplayValueIfNecessary( savedTriggerDefinition );
    return super.updateValues( savedTriggerDefinition, guid );
  }
}
