/*
 * Returns one page of possible email senders for applying an action to a ticket, optionally
 * filtered by a search term. When a search term and a custom value are both given, the custom
 * value is parsed into alias and address and placed first in the list. The remaining entries come
 * from TicketEmailSenderInformationCreator for the ticket's resource, category and incoming email;
 * all three are null without a ticket. They are filtered by the term and mapped to Sender objects
 * with icons. The page is the slice starting at currentSize with length targetSize, clipped to the
 * total count.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.TicketEmailSenderInformation;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.ticketlist.api.data.Sender;
import com.inet.helpdesk.plugins.ticketlist.server.data.GetSenderRequestData;
import com.inet.helpdesk.plugins.ticketlist.server.data.GetSenderResponseData;
import com.inet.helpdesk.shared.TicketEmailSenderInformationCreator;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Returns the possible email senders for a ticket action.
 */
public class GetSender extends AbstractTicketListHandler<GetSenderRequestData, GetSenderResponseData> {

  /** {@inheritDoc} */
  @Override
  public String getMethodName() {
    return "applyaction_getsender";
  }

  /** {@inheritDoc} */
  @Override
  protected GetSenderResponseData handleRequest( HttpServletRequest request,
                                                 HttpServletResponse response,
                                                 GetSenderRequestData input,
                                                 UserAccount currentUser ) throws ClientMessageException,
          ServerDataException {

    // Offset of the first entry to return, that is, how many entries the client already has.
    int currentSize = input.getCurrentSize();

    ArrayList<Sender> senderEntries = new ArrayList<>();

    boolean filter = !StringFunctions.isEmpty( input.getSearchTerm() );
    // The custom entry is offered only while filtering; without a search term it is not added at
    // all.
    if( filter && !StringFunctions.isEmpty( input.getCustomvalue() ) ) {
      String displayName = EmailAddressHelper.get().extractAlias( input.getCustomvalue() );
      String email = EmailAddressHelper.get().extractEmailAddress( input.getCustomvalue() );
      // If no address can be extracted, the whole custom value is used as the address.
      if( StringFunctions.isEmpty( email ) ) {
        email = input.getCustomvalue();
      }
      if( StringFunctions.isEmpty( displayName ) || displayName.equals( email ) ) {
        displayName = "";
      }
      // The custom entry has an empty icon value and no icon type.
      senderEntries.add( new Sender( displayName, email, "", null ) );
    }

    TicketVO ticket = null;
    if( input.getTicketID() != null ) {
      ticket = TicketManager.getReader().getTicket( input.getTicketID() );
    }
    senderEntries.addAll( getSenderEntries( currentUser, ticket, input.getSearchTerm() ) );
    // The total includes the custom entry, so paging offsets count it too.
    int totalCount = senderEntries.size();
    // For example, currentSize 20, targetSize 20 and total 30 give end 40, which is clipped to 30,
    // so entries 20 to 29 are returned along with a total of 30.
    int end = currentSize + input.getTargetSize();
    end = Math.min( end, totalCount );
    return new GetSenderResponseData( senderEntries.subList( currentSize, end ), totalCount );
  }

  /**
   * Get a {@link List} of {@link Sender} from the {@link #getSenderInformation(UserAccount, TicketVO)} of all{@link TicketEmailSenderInformation}.
   * @param currentUser not null
   * @param ticket may be null
   * @param searchTerm may be null
   * @return not null
   */
  public ArrayList<Sender> getSenderEntries( UserAccount currentUser, TicketVO ticket, String searchTerm ) {
    // The information is read through the protected hook below, so a subclass can replace the
    // source while keeping the filter and mapping.
    List<TicketEmailSenderInformation> senderInformation = getSenderInformation( currentUser, ticket );

    // A null or blank term keeps every entry; otherwise an entry is kept if its display name or
    // its email matches.
    return senderInformation.stream().filter( i -> searchTerm == null
                                                  || searchTerm.trim().isEmpty()
                                                  || containsIgnoreCase( i.getDisplayName(), searchTerm )
                                                  || containsIgnoreCase( i.getEmail(), searchTerm ) )
                                     .map( GetSender::generateSenderFromSenderInformation )
                                     .collect( Collectors.toCollection( ArrayList::new ) );
  }

  protected List<TicketEmailSenderInformation> getSenderInformation( UserAccount currentUser, TicketVO ticket ) {
    // Without a ticket, resource, category and incoming email are all passed as null.
    return TicketEmailSenderInformationCreator.getSenderInformation( currentUser,
                                                                     ticket == null ? null : ticket.getResourceID(),
                                                                     ticket == null ? null : ticket.getCategoryID(),
                                                                     ticket == null ? null : ticket.getEmailEingang() );
  }

  private static Sender generateSenderFromSenderInformation(TicketEmailSenderInformation i) {
    // The default is a status-id icon with a fixed value, kept for every sender type except an
    // owner, and a resource whose group can be found.
    String iconValue = "211";
    Sender.IconType iconType = Sender.IconType.statusid;
    String idObject = i.getIdObject();
    switch( i.getSenderType() ) {
      case owner:
        // For an owner, the sender's id object itself becomes the icon value, typed as an owner
        // id.
        iconValue = idObject;
        iconType = Sender.IconType.ownerid;
        break;
      case resource:
        Integer resID = null;
        try {
          // For a resource, the id object must parse as an integer. The icon comes from the avatar
          // key of that resource's group, and is used only when both the group UUID and the group
          // are found.
          resID = Integer.valueOf( idObject );

          GUID resourceGroupUUID = HDUsersAndGroups.getResourceGroupUUID( resID );
          if( resourceGroupUUID != null ) {
            UserGroupInfo group = UserGroupManager.getInstance().getGroup( resourceGroupUUID );
            if( group != null ) {
              iconValue = HDUsersAndGroups.getResourceIconKeyWithAvatar( group );
              iconType = Sender.IconType.resourceid;
            }
          }
        } catch( NumberFormatException e ) {
          // not a valid resource id, keep the default icon
        }
        break;
      default:
        break;
    }
    return new Sender( i.getDisplayName(), i.getEmail(), iconValue, iconType );
  }

  private static boolean containsIgnoreCase( String s, String sub ) {
    // Both strings are lowercased, spaces in the term become "*" and the term is wrapped in "*".
    // For example, "John Sm" becomes the pattern "*john*sm*", so the words of a term can match
    // with other text between them.
    return StringFunctions.likeCaseSensitive( s.toLowerCase(), "*" + sub.toLowerCase().replace( " ", "*" ) + "*" );
  }

}
