/*
 * Moves a ticket to another Kanban column and position, in one of three modes. A preview request
 * only asks KanbanService whether the move is allowed and which action or field values it still
 * needs. A request carrying a confirmed action or field values applies the move with them. A
 * create-and-move request applies it at once. Otherwise the server previews first and then applies
 * directly, tries the required action, or reports the missing fields. The client drives the steps:
 * it previews, shows a dialog for whatever is required, then sends the move again with the
 * answers.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketview.kanban.KanbanMoveApplyRequest;
import com.inet.helpdesk.core.ticketview.kanban.KanbanMovePreview;
import com.inet.helpdesk.core.ticketview.kanban.KanbanMoveResult;
import com.inet.helpdesk.core.ticketview.kanban.KanbanService;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.KanbanMoveRequest;
import com.inet.helpdesk.plugins.ticketlist.server.data.KanbanOperationResultResponse;
import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

/**
 * Each response tells the client whether the move was done, whether there was a conflict, and
 * which message, field keys or action key it should act on.
 */
public class KanbanMove extends AbstractTicketListHandler<KanbanMoveRequest, KanbanOperationResultResponse> {

    /** Placement without a preceding ticket; no "after" ticket is used. */
    private static final String PLACEMENT_APPEND = "APPEND";

    /** Placement directly after the specified ticket. */
    private static final String PLACEMENT_AFTER = "AFTER";

    @Override
    public String getMethodName() {
        return "ticketlist.kanban.move";
    }

    @Override
    protected KanbanOperationResultResponse handleRequest( HttpServletRequest request, HttpServletResponse response,
                                                            KanbanMoveRequest input, UserAccount currentUser )
            throws ClientMessageException, ServerDataException {
        // View ID and ticket ID are required for every mode, including preview.
        if( input == null || input.getViewId() == null || input.getTicketId() == null ) {
            throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.kanban.move.invalidrequest" ) );
        }

        String targetValue = input.getTargetValue();
        // A null target value is mapped to a fixed marker string, which is the value passed to the
        // service for moving to an unassigned column.
        if( targetValue == null ) {
            targetValue = "__kanban_unassigned__";
        }
        String placement = input.getPlacement();
        // Null or empty placement defaults to APPEND. Any value other than the two exact constants
        // is rejected, so the check is case-sensitive: "after" fails.
        if( placement == null || placement.isEmpty() ) {
            placement = PLACEMENT_APPEND;
        }
        if( !PLACEMENT_APPEND.equals( placement ) && !PLACEMENT_AFTER.equals( placement ) ) {
            throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.kanban.move.invalidrequest" ) );
        }
        try {
            KanbanService kanbanService = KanbanService.getInstance();
            if( kanbanService == null ) {
                throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.kanban.move.invalidrequest" ) );
            }

            Integer ticketId = input.getTicketId();
            if( ticketId == null ) {
                throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.kanban.move.invalidrequest" ) );
            }
            int ticketIdInt = ticketId;
            // The after-ticket ID is used only for AFTER placement; with APPEND any value the
            // client sent is dropped.
            Integer afterTicketId = PLACEMENT_AFTER.equals( placement ) ? input.getAfterTicketId() : null;
            String confirmedActionKey = input.getConfirmedActionKey();
            Map<String, String> providedFieldValues = input.getProvidedFieldValues();

            // Preview-only request:
            // analyze whether a simple move is possible and, if not, which extra data is required.
            if( input.isPreviewOnly() ) {
                KanbanMovePreview preview = kanbanService.previewMove( new com.inet.helpdesk.core.ticketview.kanban.KanbanMoveRequest(
                        input.getViewId(),
                        ticketIdInt,
                        targetValue,
                        afterTicketId
                ) );
                // A move that is allowed and needs no fields and no action reports success. In
                // preview mode nothing is applied.
                if( preview.allowed() && preview.requiredFieldKeys().isEmpty() && preview.requiredActionKey() == null ) {
                    return new KanbanOperationResultResponse( true, false, null );
                }
                // A required action is checked before required fields, so when both are present
                // only the action key is returned.
                if( preview.requiredActionKey() != null ) {
                    return new KanbanOperationResultResponse( false, false, null, null, preview.requiredActionKey(), preview.providedFieldValues() );
                }
                if( !preview.requiredFieldKeys().isEmpty() ) {
                    return new KanbanOperationResultResponse( false, false, null, preview.requiredFieldKeys(), null, preview.providedFieldValues() );
                }
                TicketListServerPlugin.LOGGER.debug( preview.warnings().toString() );
                // If nothing else applies, the move is refused with the first service warning, or
                // the unsupported-field message if there are no warnings.
                String message = preview.warnings().isEmpty()
                        ? TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.kanban.move.unsupportedfield" )
                        : preview.warnings().get( 0 );
                return new KanbanOperationResultResponse( false, false, message, null, null, preview.providedFieldValues() );
            }

            // Execution request with a confirmed action or provided field values:
            // apply the final move with all provided context data.
            if( confirmedActionKey != null || (providedFieldValues != null && !providedFieldValues.isEmpty()) ) {
                KanbanMoveApplyRequest serviceRequest = new KanbanMoveApplyRequest(
                        input.getViewId(),
                        ticketIdInt,
                        targetValue,
                        afterTicketId,
                        providedFieldValues == null ? Map.of() : providedFieldValues,
                        input.getSortingColumn(),
                        input.isCreateAndMove()
                );
                KanbanMoveResult result = kanbanService.applyMove( serviceRequest );
                // A failed apply is thrown as a client error, not returned, and a null service
                // message falls back to the unsupported-field text.
                if( !result.success() ) {
                    TicketListServerPlugin.LOGGER.debug( result.message() );
                    throw new ClientMessageException( result.message() == null
                            ? TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.kanban.move.unsupportedfield" )
                            : result.message() );
                }
                return new KanbanOperationResultResponse( result.success(), result.conflict(), result.message() );
            }

            // Direct execution path for createAndMove flows.
            if( input.isCreateAndMove() ) {
                KanbanMoveApplyRequest serviceRequest = new KanbanMoveApplyRequest(
                        input.getViewId(),
                        ticketIdInt,
                        targetValue,
                        afterTicketId,
                        Map.of(),
                        input.getSortingColumn(),
                        true
                );
                KanbanMoveResult result = kanbanService.applyMove( serviceRequest );
                if( !result.success() ) {
                    TicketListServerPlugin.LOGGER.debug( result.message() );
                    throw new ClientMessageException( result.message() == null
                            ? TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.kanban.move.unsupportedfield" )
                            : result.message() );
                }
                return new KanbanOperationResultResponse( result.success(), result.conflict(), result.message() );
            }

            // Fallback path:
            // decide on the server whether the move can be executed directly now.
            KanbanMovePreview preview = kanbanService.previewMove( new com.inet.helpdesk.core.ticketview.kanban.KanbanMoveRequest(
                    input.getViewId(),
                    ticketIdInt,
                    targetValue,
                    afterTicketId
            ) );
            // A clean preview is applied at once with no field values. On failure it throws, like
            // the earlier apply paths, but it does not log the message at debug level first.
            if( preview.allowed() && preview.requiredFieldKeys().isEmpty() && preview.requiredActionKey() == null ) {
                KanbanMoveApplyRequest serviceRequest = new KanbanMoveApplyRequest(
                        input.getViewId(),
                        ticketIdInt,
                        targetValue,
                        afterTicketId,
                        Map.of(),
                        input.getSortingColumn(),
                        input.isCreateAndMove()
                );
                KanbanMoveResult result = kanbanService.applyMove( serviceRequest );
                if( !result.success() ) {
                    throw new ClientMessageException( result.message() == null
                            ? TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.kanban.move.unsupportedfield" )
                            : result.message() );
                }
                return new KanbanOperationResultResponse( result.success(), result.conflict(), result.message() );
            }
            // Even when an action is required, one apply without it is tried first. Only if that
            // fails is the action key sent back for the client to confirm.
            if( preview.requiredActionKey() != null ) {
                KanbanMoveApplyRequest serviceRequest = new KanbanMoveApplyRequest(
                        input.getViewId(),
                        ticketIdInt,
                        targetValue,
                        afterTicketId,
                        Map.of(),
                        input.getSortingColumn(),
                        input.isCreateAndMove()
                );
                KanbanMoveResult result = kanbanService.applyMove( serviceRequest );
                if( result.success() ) {
                    return new KanbanOperationResultResponse( result.success(), result.conflict(), result.message() );
                }
                // The first apply failed.
                // Return the required action key so the client can show an action dialog.
                return new KanbanOperationResultResponse( false, false, null, null, preview.requiredActionKey(), preview.providedFieldValues() );
            }
            // Required fields are returned with any values the preview already supplied, so the
            // client can prefill its form.
            if( !preview.requiredFieldKeys().isEmpty() ) {
                return new KanbanOperationResultResponse( false, false, null, preview.requiredFieldKeys(), null, preview.providedFieldValues() );
            }
            TicketListServerPlugin.LOGGER.debug( preview.warnings().toString() );
            String message = preview.warnings().isEmpty()
                    ? TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.kanban.move.unsupportedfield" )
                    : preview.warnings().get( 0 );
            return new KanbanOperationResultResponse( false, false, message, null, null, preview.providedFieldValues() );
        } catch( ClientMessageException cme ) {
            throw cme;
        } catch( RuntimeException re ) {
            TicketListServerPlugin.LOGGER.error( re );
            throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.kanban.move.invalidrequest" ), re );
        }
    }
}
