/*
 * Provides the ticket list column for attachments. The cell text is a count of the attachments of
 * a ticket and its bundle steps, leaving out duplicate and embedded ones. The icon value and the
 * sort group key both come from hasAttachments, so the string "true" selects the paperclip icon
 * and the "has attachments" group. The column header icon is picked by size from three image
 * resolutions.
 */
package com.inet.helpdesk.plugins.attachments.server;

import com.inet.classloader.translations.TranslationKey;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettings;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByIDSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroup;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.attachments.server.ticketlist.AttachmentData;
import com.inet.helpdesk.plugins.attachments.server.ticketlist.TicketAttachmentsContextDependentLoader;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This field definition displays the attachments of tickets, as a count and via icons,<br>
 * and groups tickets by whether they have attachments.
 *
 */
public class TicketFieldDefinitionAttachments extends TicketFieldDefinition {

  /**
   * Constructor
   *
   * @param prio
   *          the priority of this field definition.
   */
  public TicketFieldDefinitionAttachments( int prio ) {
    super( Tickets.ATTRIBUTE_ATTACHMENTS, true, true, prio );
    setVisibility( FIELD_VISIBILITY.ENDUSER );
  }

  public String getLabel()
  {
    return AttachmentsServerPlugin.MSG.getMsg( "field.attachments" );
  }

  public String getDisplayValue(@Nonnull TicketVO ticket)
  {
    // The step loading below runs only when this attribute is true; if it is null or false the
    // method returns null, so no count is shown.
    Boolean attribute = ticket.getAttribute( Tickets.ATTRIBUTE_ATTACHMENTS );
    if( attribute != null && attribute.booleanValue() ) {
      // Bundle steps are included, so the step ids given to the loader also cover steps that
      // belong to the ticket's bundle.
      List<ReaStepVO> reaStepsForTicket = TicketManager.getReader().getReaStepsForTicket( ticket.getID(), BundleStepsFilter.WITH_BUNDLE_STEPS );
      Collection<Integer> availableStepsIds = reaStepsForTicket.stream().map( ReaStepVO::getID ).collect( Collectors.toSet() );
      TicketAttachmentsContextDependentLoader.TicketAttachmentsContextDependentLoaderResult result =
          new TicketAttachmentsContextDependentLoader().load( ticket, availableStepsIds );
      ArrayList<AttachmentData> attachments = result.getAttachments();
      // Only attachments that are neither duplicate nor embedded are counted. For example, three
      // loaded attachments, one an embedded image and one a duplicate, give "1".
      long attCount = attachments.stream().filter( ad -> !ad.isDuplicate() && !ad.isEmbedded() ).count();
      return String.valueOf( attCount );
    }
    return null;
  }

  public String getValueAsStringForIcon(@Nonnull TicketVO ticket)
  {
    // Returning null here means this method only ever produces "true", which is the one value
    // getIconForValue maps to an icon.
    if( !ticket.hasAttachments() )
    {
      return null;
    }
    return String.valueOf( ticket.hasAttachments() );
  }

  public URL getIconForValue(String valueAsString, int size)
  {
    if( "true".equalsIgnoreCase( valueAsString ) )
    {
      return getClass().getResource( "/com/inet/helpdesk/plugins/attachments/server/images/bueroklammer_16.png" );
    }
    return null;
  }

  public URL getColumnIcon(Integer iconSize)
  {
    // The thresholds are inclusive: a size of 16 or less uses the base image, 17 to 32 uses @2x,
    // and anything larger uses @3x. For example, 24 gives @2x.
    if( iconSize <= 16 )
    {
      return getClass().getResource( "/com/inet/helpdesk/plugins/attachments/server/images/bueroklammer_16.png" );
    }
    else if( iconSize <= 32 )
    {
      return getClass().getResource( "/com/inet/helpdesk/plugins/attachments/server/images/bueroklammer_16@2x.png" );
    }
    return getClass().getResource( "/com/inet/helpdesk/plugins/attachments/server/images/bueroklammer_16@3x.png" );
  }

  public SortGroupInformation getSortGroupInformation() {
    // The group keys come from String.valueOf(hasAttachments), so they are "true" or "false". Any
    // key other than "true", in any case, gets the "has no attachments" label, and the key itself
    // is reused as the icon key.
    return new ByIDSortGroupInformation( Tickets.ATTRIBUTE_ATTACHMENTS.getKey(), ( sortGroupKey ) -> {
      String displayName = AttachmentsServerPlugin.MSG.getMsg( "field.attachments.hasnoattachments" );
      if( "true".equalsIgnoreCase( sortGroupKey ) )
      {
        displayName = AttachmentsServerPlugin.MSG.getMsg( "field.attachments.hasattachments" );
      }

      String iconKey = sortGroupKey;
      return new SortGroup( displayName, "true".equalsIgnoreCase( sortGroupKey ), iconKey );
    } )
    {
      public String getSortGroupKey(TicketVO ticket) {
        return String.valueOf( ticket.hasAttachments() );
      }
    };
  }

  public @Nullable FieldSettingsType getDisplayType()
  {
    return TicketFieldSettings.TYPE_OTHER;
  }

  public String getDescription() {
    return AttachmentsServerPlugin.MSG.getMsgAllowMissing( "field.attachments.description" );
  }

  public TranslationKey getLabelTranslationKey() {
    // This key uses the same "field.attachments" entry that getLabel reads, from the plugin's
    // message bundle.
    return new TranslationKey( "attachments", AttachmentsServerPlugin.MSG.getBundle().getBaseBundleName(), "de", "field.attachments" );
  }
}
