/*
 * A JSON data object for preview options: two flags (lasttext, laststeps), a preview width and
 * height, and a list of per-field visibility entries keyed by ticket field keys. A fresh instance
 * starts with a fixed default field list. merge takes over another instance's values: it adopts
 * that instance's field list and appends any previous entries the list does not yet contain.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.UsersAndGroups;

import java.util.ArrayList;

@JsonData
public class PreviewSettings
{
  /**
   * Defaults to false; read through isLasttext and replaced only by merge or a new instance.
   */
  private boolean lasttext = false;

  private boolean laststeps = false;

  /**
   * Width and height both default to 60 and are changed here only by merge, which copies them from
   * the other settings.
   */
  private int previewWidth = 60;

  private int previewHeight = 60;

  /**
   * The double-brace initializer builds an anonymous ArrayList subclass, so each new instance gets
   * its own list with this fixed order of entries.
   */
  private ArrayList<TicketFieldVisibility> hiddenTicketFields = new ArrayList<TicketFieldVisibility>()
  {
    {
      // The first six entries (status, owner, category, priority, inquiry date, resource) are
      // created with false; every later entry uses true.
      add( new TicketFieldVisibility( Tickets.ATTRIBUTE_STATUS_ID.getKey(), false ) );
      add( new TicketFieldVisibility( Tickets.FIELD_OWNER_GUID.getKey(), false ) );
      add( new TicketFieldVisibility( Tickets.FIELD_CATEGORY_ID.getKey(), false ) );
      add( new TicketFieldVisibility( Tickets.FIELD_PRIORITY_ID.getKey(), false ) );
      add( new TicketFieldVisibility( Tickets.ATTRIBUTE_INQUIRY_DATE.getKey(), false ) );
      add( new TicketFieldVisibility( Tickets.FIELD_RESOURCE_GUID.getKey(), false ) );
      add( new TicketFieldVisibility( Tickets.FIELD_SUBJECT.getKey(), true ) );
      add( new TicketFieldVisibility( Tickets.FIELD_ITIL_ID.getKey(), true ) );
      add( new TicketFieldVisibility( Tickets.FIELD_IDENTIFIER.getKey(), true ) );
      add( new TicketFieldVisibility( Tickets.FIELD_CLASSIFICATION_ID.getKey(), true ) );
      add( new TicketFieldVisibility( Tickets.FIELD_TARGET_TIME.getKey(), true ) );
      // Plain string keys such as "custom1" to "custom7" are added next to the keys taken from
      // Tickets constants.
      add( new TicketFieldVisibility( "custom1", true ) );
      add( new TicketFieldVisibility( "custom2", true ) );
      add( new TicketFieldVisibility( "custom3", true ) );
      add( new TicketFieldVisibility( "custom4", true ) );
      add( new TicketFieldVisibility( "custom5", true ) );
      add( new TicketFieldVisibility( "custom6", true ) );
      add( new TicketFieldVisibility( "custom7", true ) );
      add( new TicketFieldVisibility( Tickets.FIELD_DEADLINE.getKey(), true ) );
      add( new TicketFieldVisibility( Tickets.ATTRIBUTE_WIEDERVORLAGEDATE.getKey(), true ) );
      add( new TicketFieldVisibility( Tickets.ATTRIBUTE_TERMINVEREINBARUNG.getKey(), true ) );
      add( new TicketFieldVisibility( Tickets.ATTRIBUTE_ATTACHMENTS.getKey(), true ) );
      add( new TicketFieldVisibility( Tickets.ATTRIBUTE_LAST_CHANGED_BY_GUID.getKey(), true ) );
      add( new TicketFieldVisibility( Tickets.ATTRIBUTE_LAST_CHANGED.getKey(), true ) );
      add( new TicketFieldVisibility( Tickets.ATTRIBUTE_LAST_EDITOR_GUID.getKey(), true ) );
      add( new TicketFieldVisibility( Tickets.ATTRIBUTE_SUM_TIME.getKey(), true ) );
      add( new TicketFieldVisibility( "ticketid", true ) );

      add( new TicketFieldVisibility( "processid", true ) );
      add( new TicketFieldVisibility( "processtask", true ) );
      add( new TicketFieldVisibility( "itillinkcount", true ) );

      add( new TicketFieldVisibility( "preview", true ) );
      // Owner attributes use the "ticketowner." prefix plus a users-and-groups field key, for
      // example "ticketowner." + the first-name key.
      add( new TicketFieldVisibility( "ticketowner." + UsersAndGroups.FIELD_FIRSTNAME.getKey(), true ) );
      add( new TicketFieldVisibility( "ticketowner." + UsersAndGroups.FIELD_LASTNAME.getKey(), true ) );
      add( new TicketFieldVisibility( "ticketowner.department", true ) );

      add( new TicketFieldVisibility( "ticketowner." + HDUsersAndGroups.FIELD_CLASS_ID.getKey(), true ) );
      add( new TicketFieldVisibility( "ticketowner." + UsersAndGroups.FIELD_TELEPHONE.getKey(), true ) );

      add( new TicketFieldVisibility( "ticketowner." + HDUsersAndGroups.FIELD_LOCATION_ID.getKey(), true ) );
      // Same location key with ".info" appended, giving a separate entry for the location info.
      add( new TicketFieldVisibility( "ticketowner." + HDUsersAndGroups.FIELD_LOCATION_ID.getKey() + ".info",
                                      true ) );
      add( new TicketFieldVisibility( "ticketowner." + HDUsersAndGroups.FIELD_COMPUTER_NAME.getKey(), true ) );
      add( new TicketFieldVisibility( "ticketowner." + HDUsersAndGroups.FIELD_COST_CENTRE.getKey(), true ) );


      add( new TicketFieldVisibility( "ticketowner.custom1", true ) );
      add( new TicketFieldVisibility( "ticketowner.custom2", true ) );
      add( new TicketFieldVisibility( "ticketowner.custom3", true ) );
      add( new TicketFieldVisibility( "ticketowner.custom4", true ) );
      add( new TicketFieldVisibility( "ticketowner.custom5", true ) );
      add( new TicketFieldVisibility( "ticketowner.custom6", true ) );

    }
  };

  /**
   * @return the lasttext
   */
  public boolean isLasttext()
  {
    return lasttext;
  }

  /**
   * @return the laststeps
   */
  public boolean isLaststeps()
  {
    return laststeps;
  }

  /**
   * @return the values in which no preview should be shown
   */
  public ArrayList<TicketFieldVisibility> getHiddenTicketFields()
  {
    // Returns the stored list itself, not a copy, so changes by the caller alter this instance.
    return hiddenTicketFields;
  }

  /**
   * @param hiddenTicketFields the new values
   */
  public void setHiddenTicketFields( ArrayList<TicketFieldVisibility> hiddenTicketFields )
  {
    // Stores the reference as given; if it is null, a later merge adopts the other list without
    // combining.
    this.hiddenTicketFields = hiddenTicketFields;
  }

  /**
   * Take over the values of the given settings; previously hidden fields missing there are kept.
   * @param p the settings to merge in, may be null
   */
  public void merge( PreviewSettings p )
  {
    // Null input leaves every value unchanged.
    if( p == null )
    {
      return;
    }

    // Keep the current list, because the next line points the field at p's list.
    ArrayList<TicketFieldVisibility> oldHiddenField = this.hiddenTicketFields;
    this.hiddenTicketFields = p.hiddenTicketFields;
    // If either list is null, nothing is combined and the result is p's list as it is.
    if( oldHiddenField != null && this.hiddenTicketFields != null )
    {
      for( TicketFieldVisibility tfv : oldHiddenField )
      {
        // contains relies on TicketFieldVisibility equality: with old entries A and B and p
        // holding B, the result is B followed by A.
        if( !this.hiddenTicketFields.contains( tfv ) )
        {
          // Adds into p's own list object, so p and this instance share the combined list
          // afterwards.
          this.hiddenTicketFields.add( tfv );
        }
      }
    }
    // Flags and sizes are copied from p unconditionally.
    this.lasttext = p.lasttext;
    this.laststeps = p.laststeps;
    this.previewHeight = p.previewHeight;
    this.previewWidth = p.previewWidth;
  }
}
