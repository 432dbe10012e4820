/*
 * Builds, for one ticket, the list of related tickets the client shows as links, along with flags
 * and a count for the ITIL part of that view. The requested text and icon field keys are first
 * resolved against the fields visible to the current user, falling back to subject and status.
 * Then, only for users with more than end-user access, the ticket is read and TicketLink entries
 * are appended group by group: bundle master or bundle slaves, free links, ITIL slaves and ITIL
 * master. Each linked ticket is, with one exception, included only if the current user can read
 * it. The response also carries whether an ITIL master or slave may be added, the readable ITIL
 * slave count, a label taken from the "itilLinks" search tag, and one action permission.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ItilLinkManager;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.ticketlist.server.data.GetLinksRequest;
import com.inet.helpdesk.plugins.ticketlist.server.data.GetLinksResponse;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketLink;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Handler that fetches the links of a ticket.
 */
public class GetLinks extends AbstractTicketListHandler<GetLinksRequest, GetLinksResponse> {
    /** {@inheritDoc} */
    @Override
    public String getMethodName() {
      return "ticketlist.extension.links.getlinks";
    }


    /** {@inheritDoc} */
    @Override
    protected GetLinksResponse handleRequest( HttpServletRequest request, HttpServletResponse response, GetLinksRequest input, UserAccount currentUser ) throws ClientMessageException, ServerDataException {
        // Either key may name no visible field, for example a field the user cannot see; the
        // lookups below then fall back to fixed fields.
        String textField = input.getTextField();
        String iconField = input.getIconField();

        // fetch the fields visible for the user, fall back to subject and status
        List<TicketFieldDefinition> ticketFieldDefinitions = Tickets.getFieldsVisibleForUser();
        // Matching is by exact key and only among fields visible to the current user, so an
        // unknown key and a hidden field both give null here.
        TicketFieldDefinition textFieldDefinition = ticketFieldDefinitions.stream().filter( tfd -> tfd.getKey().equals( textField ) ).findFirst().orElse( null );
        TicketFieldDefinition iconFieldDefinition = ticketFieldDefinitions.stream().filter( tfd -> tfd.getKey().equals( iconField ) ).findFirst().orElse( null );
        // If the subject field is not visible either, the text definition stays null and every
        // link below is built with a null text.
        if( textFieldDefinition == null) {
            Optional<TicketFieldDefinition> findFirst = ticketFieldDefinitions.stream().filter( tfd -> tfd.getKey().equals( Tickets.FIELD_SUBJECT.getKey() ) ).findFirst();
            if(findFirst.isPresent()) {
                textFieldDefinition = findFirst.get();
            }
        }
        // Falls back to the status id field for the icon; if that is not visible too, every link
        // gets a null icon value.
        if(iconFieldDefinition == null) {
            Optional<TicketFieldDefinition> findFirst = ticketFieldDefinitions.stream().filter( tfd -> tfd.getKey().equals( Tickets.ATTRIBUTE_STATUS_ID.getKey() ) ).findFirst();
            if(findFirst.isPresent()) {
                iconFieldDefinition = findFirst.get();
            }
        }


        ArrayList<TicketLink> links = new ArrayList<>();

        // Both flags stay false unless the ticket has an ITIL id and the ITIL change action passes
        // for it; they are returned even when no links are collected.
        boolean canAddItilSlave = false;
        boolean canAddItilMaster = false;
        int ticketId = input.getTicketId();
        // Counts all readable ITIL slaves, not just those turned into links, so it can exceed the
        // number of itilslave entries; it stays 0 when the ITIL section is skipped.
        Integer itilSecondaryCount = 0;


        // links are only collected if the user has more than enduser access to the ticket
        TicketPermissionContext ticketPermissionInfo = TicketManager.getTicketPermissionChecker().getTicketPermissionInfo( ticketId );
        // A missing permission context or end-user-only access skips all collection; the response
        // then has an empty link list, but the tag label and the action permission are still
        // computed.
        if( ticketPermissionInfo != null && !ticketPermissionInfo.hasEnduserAccessToTicket() ) {

            TicketVO ticket = TicketManager.getReader().getTicket( ticketId );
            if( ticket != null ) {
                // A bundle slave lists only its master, never its sibling slaves, because of the
                // else-if; a ticket that is neither adds no bundle links.
                if( ticket.isSlaveInBundle() ) {
                    // add bundlemaster
                    int masterTicketId = ticket.getBundleID();
                    // If the master is unreadable, no bundle link is added, while free and ITIL
                    // links are still collected.
                    if( TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadTicket( masterTicketId ) ) { //bundle permissions depend on master ticket, so we need access

                        TicketVO masterTicket = TicketManager.getReader().getTicket( masterTicketId );

                        // A bundle master link is never bidirectional and carries null, not an
                        // empty list, as its actions.
                        links.add( new TicketLink( TicketLink.LinkGroup.bundle, TicketLink.LinkType.bundlemaster, masterTicketId, false,
                                iconFieldDefinition != null ? iconFieldDefinition.getValueAsStringForIcon( masterTicket ) : null,
                                textFieldDefinition != null ? textFieldDefinition.getDisplayValue( masterTicket ) : null,
                                null ) );
                    }
                } else if( ticket.isMasterInBundle() ) {
                    List<Integer> availableActions;

                    // ids of the actions offered in the frontend as a dropdown
                    availableActions = new ArrayList<>();
                    // A null result from checkAction means the action is allowed, here and
                    // throughout; the unbundle check runs once against the master ticket.
                    ActionVO unbundleAction = ActionManager.getInstance().get( Actions.AKTION_ENTBUENDELN );
                    if( unbundleAction != null && TicketManager.getTicketActionChecker().checkAction( unbundleAction, ticketId ) == null ) {
                        availableActions.add( unbundleAction.getId() );
                    }

                    // add bundleslaves
                    List<TicketVOSingle> ticketsInBundle = TicketManager.getReader().getTicketsInBundle( ticketId, false );
                    // Unlike the master case above, slaves are not filtered by read permission,
                    // and every slave link shares the same actions list instance.
                    for( TicketVOSingle slaveTicket : ticketsInBundle) {
                        links.add( new TicketLink( TicketLink.LinkGroup.bundle, TicketLink.LinkType.bundleslave, slaveTicket.getID(), false,
                                iconFieldDefinition != null ? iconFieldDefinition.getValueAsStringForIcon( slaveTicket ) : null,
                                textFieldDefinition != null ? textFieldDefinition.getDisplayValue( slaveTicket ) : null,
                                availableActions ) );
                    }
                }


                //add free links
                Set<Integer> linkedTicketIds = ticket.getLinkedTickets();
                if( !linkedTicketIds.isEmpty() ) {
                    for( Integer linkedTicketId : linkedTicketIds ) {
                        // Linked ids the user cannot read, or that no longer resolve to a ticket,
                        // are left out silently.
                        if( TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadTicket( linkedTicketId ) ) { //linked tickets can be without a permission but then also can not be read in the fronted.
                            TicketVO linkedTicket = TicketManager.getReader().getTicket( linkedTicketId );
                            if( linkedTicket != null ) {
                                List<Integer> availableActions;

                                // ids of the actions offered in the frontend as a dropdown
                                availableActions = new ArrayList<>();
                                // The check is made against the current ticket, not the linked
                                // one, so every free link gets the same result even though it is
                                // recomputed per link.
                                ActionVO requiredModifyTicketLinkAction = ActionManager.getInstance().get( Actions.AKTION_TICKETLINK_AENDERN );
                                if( requiredModifyTicketLinkAction != null &&
                                        TicketManager.getTicketActionChecker().checkAction( requiredModifyTicketLinkAction, ticketId ) == null ) {
                                    availableActions.add( requiredModifyTicketLinkAction.getId() );
                                }

                                // check whether the link exists in both directions
                                boolean bidirectional = TicketManager.getTicketLinking().bidirectionalLinkExistsbetween( ticket.getID(), linkedTicket.getID() );

                                links.add( new TicketLink( TicketLink.LinkGroup.free, TicketLink.LinkType.freelink, linkedTicket.getID(), bidirectional,
                                        iconFieldDefinition != null ? iconFieldDefinition.getValueAsStringForIcon( linkedTicket ) : null,
                                        textFieldDefinition != null ? textFieldDefinition.getDisplayValue( linkedTicket ) : null,
                                        availableActions ) );
                            }
                        }
                    }
                }


                // add Itil-links
                Integer itilID = ticket.getItilID();
                if( itilID != null ) {

                    ItilVO itilVO = ItilManager.getInstance().get( itilID );
                    ActionVO requiredAction = ActionManager.getInstance().get( Actions.AKTION_ITIL_AENDERN );

                    // ITIL type decides which side may be added: a master-type ITIL allows adding
                    // slaves, any other type allows adding a master. The master flag can still be
                    // cleared further down.
                    boolean canEdititils = TicketManager.getTicketActionChecker().checkAction( requiredAction, ticketId ) == null;
                    if( canEdititils ) {
                        if( itilVO.isMasterType() ) {
                            canAddItilSlave = true;
                        } else {
                            canAddItilMaster = true;
                        }
                    }

                    ItilLinkManager itilManager = ServerPluginManager.getInstance().getSingleInstance( ItilLinkManager.class );
                    // add Itils of slaves if we're a master
                    Set<Integer> itilSecondarys = itilManager.getItilSlavesLinkedTo( ticketId ).stream().filter( t -> TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadTicket( t ) ).collect( Collectors.toSet() );
                    itilSecondaryCount = itilSecondarys.size();
                    // At most 15 readable slaves become links; which 15 depends on set iteration
                    // order. For example, 20 readable slaves give a count of 20 and at most 15
                    // links, fewer if some ticket is not found.
                    for( Integer slaveId : itilSecondarys.stream().limit( 15 ).collect( Collectors.toSet() ) ) {
                        TicketVO linkedTicket = TicketManager.getReader().getTicket( slaveId );
                        if( linkedTicket != null ) {

                            List<Integer> availableActions = new ArrayList<>();
                            // A slave link offers the ITIL action only if it is allowed on both
                            // this ticket and the slave.
                            if( requiredAction != null && canEdititils && TicketManager.getTicketActionChecker().checkAction( requiredAction, slaveId ) == null ) {
                                availableActions.add( requiredAction.getId() );
                            }

                            links.add( new TicketLink( TicketLink.LinkGroup.itilslave, TicketLink.LinkType.itilslave, linkedTicket.getID(), false,
                                    iconFieldDefinition != null ? iconFieldDefinition.getValueAsStringForIcon( linkedTicket ) : null,
                                    textFieldDefinition != null ? textFieldDefinition.getDisplayValue( linkedTicket ) : null,
                                    availableActions ) );
                        }

                    }


                    //add Itil-Master of tickets
                    Integer itilMaster = itilManager.getItilMasterOf( ticketId );
                    if( itilMaster != null ) {
                        // The flag is cleared as soon as a master exists, even when the user
                        // cannot read it and no master link is added.
                        canAddItilMaster = false; // we already have a master, so we can not add a new one
                        if( TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadTicket( itilMaster ) ) { // itil-link depends on master ticket, so we need access
                            TicketVO linkedTicket = TicketManager.getReader().getTicket( itilMaster );
                            if( linkedTicket != null ) {

                                List<Integer> availableActions = new ArrayList<>();
                                // For the master link, the second check is against the master
                                // ticket instead of a slave.
                                if( requiredAction != null && canEdititils && TicketManager.getTicketActionChecker().checkAction( requiredAction, linkedTicket.getID() ) == null ) {
                                    availableActions.add( requiredAction.getId() );
                                }

                                links.add( new TicketLink( TicketLink.LinkGroup.itilmaster, TicketLink.LinkType.itilmaster, linkedTicket.getID(), false,
                                        iconFieldDefinition != null ? iconFieldDefinition.getValueAsStringForIcon( linkedTicket ) : null,
                                        textFieldDefinition != null ? textFieldDefinition.getDisplayValue( linkedTicket ) : null,
                                        availableActions ) );
                            }
                        }
                    }
                } //end ITIL
            } //end read ticket
        } //end read permission

        // Stays empty when the search engine has no "itilLinks" tag. Otherwise spaces in the tag's
        // display name become hyphens, so a name like "Itil Links" turns into "Itil-Links".
        String itillinks = "";
        IndexSearchEngine<Integer> searchEngine = TicketManager.getReader().getSearchEngine();
        if( searchEngine.getTag( "itilLinks" ) != null ) {
            SearchTag tag = searchEngine.getTag( "itilLinks" );
            if(tag != null) {
            itillinks = tag.getDisplayName().replace(" ", "-");
            }
        }


        // The second argument is the current user's permission for the action id given as a
        // literal, evaluated independently of the ticket and its access checks.
        return new GetLinksResponse(   links,
                                       TicketManager.getTicketActionChecker().checkCurrentUserHasPermissionToExecuteAction( -35 ),
                                       canAddItilMaster,
                                       canAddItilSlave,
                                       itillinks,
                                       itilSecondaryCount);
    }
}
