/*
 * Builds a per-user layout description from a TicketPageLayout and its optional saved settings.
 * Missing header columns and extension lists get defaults. Every registered TicketPageExtension
 * not yet listed or hidden is then either appended, when visible by default, or added to the
 * hidden set. The result keeps only listed names that match a registered extension available to
 * the current user, in list order.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketPageExtension;
import com.inet.helpdesk.plugins.ticketlist.api.TicketPageLayout;
import com.inet.helpdesk.plugins.ticketlist.server.ticketpagelayout.TicketPageLayoutSpecificSettingsModel;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Server description of a layout
 */
@JsonData
public class TicketPageLayoutDescription
{

  private String layoutKey;

  private String description;

  private String displayName;

  /**
   * Ordered extensions to show, each matched to a registered extension that is available to the
   * current user.
   */
  private ArrayList<TicketPageExtensionDescription> extensions;

  /**
   * Extension names from the saved settings plus registered extensions that are not visible by
   * default and not already listed.
   */
  private Set<String> hiddenExtensions;

  private String headerIconColumKey;

  private String headerTextColumKey;


  /**
   * Instances come from fromTicketPageLayout, which sets every field.
   */
  private TicketPageLayoutDescription()
  {
  }

  /**
   * @return the layoutKey
   */
  public String getLayoutKey()
  {
    return layoutKey;
  }

  /**
   * @return the headerIconColumKey
   */
  public String getHeaderIconColumKey()
  {
    return headerIconColumKey;
  }

  /**
   * @return the headerTextColumKey
   */
  public String getHeaderTextColumKey()
  {
    return headerTextColumKey;
  }

  /**
   * @return the extensions
   */
  public ArrayList<TicketPageExtensionDescription> getExtensions()
  {
    return extensions;
  }

  /**
   * @return the hiddenExtensions
   */
  public Set<String> getHiddenExtensions()
  {
    return hiddenExtensions;
  }

  /**
   * @param hiddenExtensions the hiddenExtensions to set
   */
  public void setHiddenExtensions( Set<String> hiddenExtensions )
  {
    this.hiddenExtensions = hiddenExtensions;
  }

  /**
   * Converts a {@link TicketPageLayout} into this {@link TicketPageLayoutDescription}
   * 
   * @param ticketPageLayout the {@link TicketPageLayout}
   * @param layoutSpecificSettings the options of the layout as {@link TicketPageLayoutSpecificSettingsModel}
   * @return a {@link TicketPageLayoutDescription} for the given data
   */
  @SuppressWarnings("unchecked")
  public static TicketPageLayoutDescription fromTicketPageLayout( TicketPageLayout ticketPageLayout,
                                                                  TicketPageLayoutSpecificSettingsModel layoutSpecificSettings )
  {
    UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
    List<TicketPageExtension> ticketPageExtensions = ServerPluginManager.getInstance()
                                                                        .get( TicketPageExtension.class );
    TicketPageLayoutDescription descr = new TicketPageLayoutDescription();
    descr.layoutKey = ticketPageLayout.getKey();
    descr.description = ticketPageLayout.getDescription();
    descr.displayName = ticketPageLayout.getDisplayName();
    descr.hiddenExtensions = new HashSet<>();
    List<String> extensionKeys = null;
    // With null settings, both header keys and the extension list fall through to the defaults
    // below.
    if( layoutSpecificSettings != null )
    {
      descr.headerIconColumKey = layoutSpecificSettings.getHeaderIconColumKey();
      descr.headerTextColumKey = layoutSpecificSettings.getHeaderTextColumKey();
      extensionKeys = layoutSpecificSettings.getExtensions();
      if( layoutSpecificSettings.getHiddenExtensions() != null )
      {
        descr.hiddenExtensions.addAll( layoutSpecificSettings.getHiddenExtensions() );
      }
    }
    // Also taken when the settings exist but return null for this key.
    if( descr.headerIconColumKey == null )
    {
      descr.headerIconColumKey = Tickets.ATTRIBUTE_STATUS_ID.getKey();
    }
    if( descr.headerTextColumKey == null )
    {
      descr.headerTextColumKey = Tickets.FIELD_SUBJECT.getKey();
    }
    descr.extensions = new ArrayList<>();
    // Only a null list gets the four default keys; an empty list from the settings stays empty,
    // though default-visible plugin extensions are still appended below.
    if( extensionKeys == null )
    {
      extensionKeys = new ArrayList<>();
      extensionKeys.add( "ticketdetails" );
      extensionKeys.add( "ticketowner" );
      extensionKeys.add( "timeline" );
      extensionKeys.add( "attachments" );
    }
    // Copied so that appending plugin extensions does not change the list owned by the settings or
    // the defaults.
    ArrayList<String> alreadyAddedExtensions = new ArrayList<>( extensionKeys );
    // Example: keys [ticketdetails, timeline], plugin extension "x" visible by default and "y"
    // not, neither hidden: "x" is appended after timeline and "y" goes into hiddenExtensions.
    ticketPageExtensions.forEach( e -> {
      if( !alreadyAddedExtensions.contains( e.getExtensionName() )
          && !descr.hiddenExtensions.contains( e.getExtensionName() ) )
      {
        if( e.isDefaultVisible() )
        {
          alreadyAddedExtensions.add( e.getExtensionName() );
        }
        else
        {
          descr.hiddenExtensions.add( e.getExtensionName() );
        }
      }
    } );
    for( String extensionKey : alreadyAddedExtensions )
    {
      // Keys with no registered extension yield null and are dropped; with duplicate extension
      // names the first registered one wins.
      TicketPageExtension ticketPageExtension = ticketPageExtensions.stream()
                                                                     .filter( tpe -> extensionKey.equals( tpe.getExtensionName() ) )
                                                                     .findFirst()
                                                                     .orElse( null );
      // Availability is checked for the current user, so two users can get different extension
      // lists for the same layout.
      if( ticketPageExtension != null && ticketPageExtension.isAvailable( currentUserAccount ) )
      {
        descr.extensions.add( new TicketPageExtensionDescription( ticketPageExtension.getExtensionName(),
                                                                  ticketPageExtension.getDisplayName(),
                                                                  ticketPageExtension.getDescription() ) );
      }
    }
    return descr;
  }

}
