/*
 * Serves Kanban boards built on custom ticket views. It resolves the Kanban view by ID and picks a
 * type provider from the view's "kanbanType" subtype property. Columns, ticket-to-column mapping
 * and workflow moves are delegated to that provider. A move runs through target-column checks, the
 * provider's field or action step and placement validation, and then reorders the persisted
 * per-column ticket order. That order is shared per view, or kept per account and view in personal
 * sort mode, and it is changed only through update functions handed to the persistence object. A
 * cleanup pass deletes stored orders whose view or account is gone, and prunes columns and tickets
 * that no longer belong to a view.
 */
package com.inet.helpdesk.ticketview.kanban;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldsManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketview.CustomTicketViewDefinition;
import com.inet.helpdesk.core.ticketview.GlobalSearchViewDefinition;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.core.ticketview.kanban.KanbanBoardData;
import com.inet.helpdesk.core.ticketview.kanban.KanbanColumnDefinition;
import com.inet.helpdesk.core.ticketview.kanban.KanbanMoveApplyRequest;
import com.inet.helpdesk.core.ticketview.kanban.KanbanMovePreview;
import com.inet.helpdesk.core.ticketview.kanban.KanbanMoveRequest;
import com.inet.helpdesk.core.ticketview.kanban.KanbanMoveResult;
import com.inet.helpdesk.core.ticketview.kanban.KanbanProviderMoveResult;
import com.inet.helpdesk.core.ticketview.kanban.KanbanService;
import com.inet.helpdesk.core.ticketview.kanban.KanbanTypeProvider;
import com.inet.helpdesk.core.ticketview.kanban.KanbanVisibleContent;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.SearchCommand;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Default implementation of {@link KanbanService}.
 * <p>
 * Persists per-column ticket ordering for Kanban boards (shared or personal) and resolves ticket IDs through the
 * matching view definition.
 */
public class KanbanServiceImpl implements KanbanService
{

  /** Internal sentinel value that places a ticket before the first column entry. */
  private static final int PLACEMENT_BEFORE_FIRST = -1;

  /**
   * Holds both the shared per-view states and the personal per-account states; every write in this
   * class goes through computeState, computeUserState or the cleanup and delete calls.
   */
  private final KanbanViewOrderPersistence orderPersistence;

  /**
   * Called again on every getProviders call, so the provider list is never cached by this class.
   */
  private final Supplier<List<KanbanTypeProvider>> providerSupplier;

  /**
   * Creates the default service and loads providers through ServerPluginManager.
   */
  public KanbanServiceImpl()
  {
    // Default wiring: a new persistence instance plus a plugin-manager lookup of all registered
    // KanbanTypeProvider instances.
    this(new KanbanViewOrderPersistence(), () -> ServerPluginManager.getInstance().get(KanbanTypeProvider.class));
  }

  /**
   * Package-private constructor for tests and advanced configurations that need custom persistence only.
   *
   * @param orderPersistence persistence storage for order snapshots
   */
  KanbanServiceImpl(@Nonnull KanbanViewOrderPersistence orderPersistence)
  {
    // Keeps the default plugin-manager provider lookup and replaces only the persistence.
    this(orderPersistence, () -> ServerPluginManager.getInstance().get(KanbanTypeProvider.class));
  }

  /**
   * Package-private constructor for tests and advanced configurations.
   *
   * @param orderPersistence persistence storage for order snapshots
   * @param providerSupplier supplier for provider instances
   */
  KanbanServiceImpl( @Nonnull KanbanViewOrderPersistence orderPersistence,
                     @Nonnull Supplier<List<KanbanTypeProvider>> providerSupplier )
  {
    // Null collaborators are rejected here, so later calls never meet a null field.
    this.orderPersistence = Objects.requireNonNull( orderPersistence );
    this.providerSupplier = Objects.requireNonNull( providerSupplier );
  }

  /**
   * Returns all available Kanban providers.
   *
   * @return list of available providers
   */
  @Override
  public @Nonnull List<KanbanTypeProvider> getProviders()
  {
    // With the default supplier, this asks the plugin manager each time, so newly registered
    // providers appear without rebuilding the service.
    return providerSupplier.get();
  }

  /**
   * Finds one provider by {@code typeKey}.
   *
   * @param typeKey provider type key
   * @return provider or {@code null}
   */
  @Override
  public KanbanTypeProvider getProvider( @Nonnull String typeKey )
  {
    // Linear scan where the first exact type-key match wins, so with duplicate keys the earlier
    // list entry is used.
    for( KanbanTypeProvider provider : getProviders() )
    {
      if( provider.getTypeKey().equals( typeKey ) )
        return provider;
    }
    // No match yields null; resolveProvider turns this into an IllegalStateException naming the
    // key.
    return null;
  }

  /**
   * Loads board data and collects the columns that allow ticket creation.
   *
   * @param viewID current Kanban view ID
   * @return board data snapshot
   */
  @Override
  public @Nonnull KanbanBoardData getBoardData( @Nonnull String viewID )
  {
    // Throws IllegalArgumentException when the ID does not name a Kanban custom view.
    CustomTicketViewDefinition viewDefinition = resolveKanbanView( viewID );
    KanbanTypeProvider provider = resolveProvider( viewDefinition );
    List<KanbanColumnDefinition> columns = provider.getColumns( viewDefinition.getSubtypeProperties() );
    // Runs before visible-contents filtering and rewrites the provider's list in place with
    // replaceAll, so a failing creation form disables creation on all provider columns.
    patchTicketCanBeCreatedProperty( viewDefinition, columns );
    columns = applyVisibleContentsConfiguration( viewDefinition, columns );
    // The creatable IDs are taken after filtering, so hidden columns never appear here, and the
    // order follows the configured column order.
    List<@Nonnull String> columnsAllowingTicketCreation = columns.stream()
                                                                 .filter( c -> c.canCreateTickets() )
                                                                 .map( KanbanColumnDefinition::id )
                                                                 .collect( Collectors.toList() );
    return new KanbanBoardData( columns, columnsAllowingTicketCreation );
  }

  private void patchTicketCanBeCreatedProperty( CustomTicketViewDefinition viewDefinition, List<KanbanColumnDefinition> columns )
  {
    // The creation-form check only runs when the forms plugin is loaded; otherwise the provider's
    // canCreateTickets flags are kept as they are.
    if( ServerPluginManager.getInstance().isPluginLoaded( "helpdesk.forms" ) )
    {
      // With no form configured (null or empty), the columns keep their provider flags unchanged.
      String formID = viewDefinition.getSubtypeProperties().get( "formForTicketCreation" );
      if( !StringFunctions.isEmpty( formID ) )
      {
        try
        {
          // Any IllegalArgumentException, IllegalStateException or AccessDeniedException raised
          // from here on switches ticket creation off for every column that allowed it.
          GUID forGUID = GUID.valueOf( formID );
          HDForm form = FormsManager.getInstance().getForm( forGUID );
          // A missing form and a form whose submit type is not 1 are both handled like a deleted
          // form, through the same catch as an access denial.
          if( form == null || form.getSubmitType() != 1 )
            throw new IllegalStateException(); // was deleted or type changed
          // check if user is granted to execute form
          FormsManager.getInstance().checkCanApplyForm( forGUID );
        }
        catch( IllegalArgumentException | IllegalStateException | AccessDeniedException ex )
        {
          // if form not found or access denied prevent ticket creation
          columns.replaceAll( def -> def.canCreateTickets() ? new KanbanColumnDefinition( def.id(), def.displayName(), def.description(), def.iconUrl(), false,
                                                                                          def.groupLabel(), def.colorKey(), def.color() )
                                                            : def );
        }
      }
    }
  }

  /**
   * Returns current ticket-to-column mapping using the selected view provider.
   *
   * @param viewID current Kanban view ID
   * @param ticketIDs ticket IDs to resolve
   * @return ticket-to-column mapping
   */
  @Override
  public @Nonnull Map<Integer, String> getTicketColumnMapping( @Nonnull String viewID, List<Integer> ticketIDs )
  {
    // Pure delegation after resolving the view and its provider; the provider decides what happens
    // to IDs it cannot map.
    CustomTicketViewDefinition viewDefinition = resolveKanbanView( viewID );
    KanbanTypeProvider provider = resolveProvider( viewDefinition );
    return provider.getTicketColumnMapping( viewDefinition, ticketIDs );
  }

  /**
   * Returns allowed target columns for one ticket.
   *
   * @param viewID current Kanban view ID
   * @param ticketID ticket to inspect
   * @return allowed target column IDs
   */
  @Override
  public @Nonnull List<String> getAllowedTargetColumns( @Nonnull String viewID, int ticketID )
  {
    // Pure delegation; the provider alone decides which columns the ticket may move to.
    CustomTicketViewDefinition viewDefinition = resolveKanbanView( viewID );
    KanbanTypeProvider provider = resolveProvider( viewDefinition );
    return provider.getAllowedTargetColumns( viewDefinition, ticketID );
  }

  /**
   * Builds preview data for a proposed move.
   * <p>
   * Validates authorization, target column and anchor relationships and optionally checks whether the required
   * workflow action can be executed automatically.
   *
   * @param request preview request
   * @return preview response; failures are reported as messages
   */
  @Override
  public @Nonnull KanbanMovePreview previewMove( @Nonnull KanbanMoveRequest request )
  {
    Objects.requireNonNull( request );
    CustomTicketViewDefinition viewDefinition = resolveKanbanView( request.viewID() );
    // Throws AccessDeniedException when no user is logged in, before any provider work is done.
    GUID accountID = requireCurrentAccountID();
    KanbanTypeProvider provider = resolveProvider( viewDefinition );

    // A drop into the column the ticket already occupies is a pure reorder, so the allowed-target
    // check is skipped; any other target must be in the provider's allowed list.
    boolean ticketAlreadyInTargetColumn = isTicketAlreadyInTargetColumn( provider, viewDefinition, accountID, request.ticketID(), request.targetColumnID() );
    if( !ticketAlreadyInTargetColumn && !isTargetColumnAllowed( provider, viewDefinition, request.ticketID(), request.targetColumnID() ) )
    {
      return new KanbanMovePreview( false, List.of(), null, List.of( Tickets.MSG.getMsg( "ticket.kanban.error.targetColumnNotAllowed" ) ) );
    }

    // Passes false because during preview the ticket has not moved yet; only the anchor rules are
    // checked here.
    KanbanMoveResult validationResult = validateColumnPlacement( provider, viewDefinition, accountID, request.targetColumnID(), request.ticketID(), request.afterTicketID(),
                                                                 request.viewID(), false );
    if( validationResult != null )
      return new KanbanMovePreview( false, List.of(), null, List.of( validationResult.message() ) );

    // Reordering inside the same column needs no provider preview and no workflow action.
    if( ticketAlreadyInTargetColumn )
      return new KanbanMovePreview( true, List.of(), null, List.of() );

    // The provider reports whether changing the column needs a workflow action, and which one.
    KanbanMovePreview previewMove = provider.previewMove( viewDefinition, request.ticketID(), request.targetColumnID() );
    if( previewMove.requiredActionKey() != null )
    {
      String actionKey = previewMove.requiredActionKey();
      // When auto-execution is enabled and the action needs no further field input, the preview
      // reports a plain success without an action, so the client can apply the move directly.
      if( KanbanTypeProvider.isAutoExecuteActionEnabled( viewDefinition.getSubtypeProperties() ) //
          && canAutoExecuteAction( request.ticketID(), actionKey ) )
        return new KanbanMovePreview( true, List.of(), null, List.of() );
    }
    // In all other cases the provider's preview, including any required action key, is returned
    // unchanged.
    return previewMove;
  }

  /**
   * Returns true only when the ticket exists, the action is among its currently possible actions,
   * and the mandatory-fields manager reports nothing to fill in before running it.
   */
  private static boolean canAutoExecuteAction( int ticketID, String uniqueActionId )
  {
    // we can enable auto execute if there are no required fields to show to execute this action
    TicketVO ticket = TicketManager.getReader().getTicket( ticketID );
    if( ticket == null )
      return false;
    // Matches on the unique action ID; if several actions share it, the first one is used.
    Optional<ActionVO> action = TicketManager.getTicketActionChecker().getAllPossibleActionsForTicket( ticketID ).stream().filter( a -> a.getUniqueID().equals( uniqueActionId ) ).findFirst();
    if( !action.isPresent() )
      return false;

    MandatoryFieldsManager mandatoryFieldsManager = ServerPluginManager.getInstance().getSingleInstance( MandatoryFieldsManager.class );
    // The implicit-auto-action flag matches the one applyMoveWithSkipAction sets, so the field
    // check sees the action as it will actually run.
    ExtensionArguments extensionArguments = ExtensionArguments.ofSingleArg( ExtensionArguments.EXTARG_IMPLICIT_AUTO_ACTION, Boolean.TRUE );
    return mandatoryFieldsManager.getInfoAboutFieldsToChangeBeforeActionWithExtArgs( ticket, action.get(), extensionArguments ).isEmpty();
  }

  /**
   * Applies one move and persists the target column order.
   * <p>
   * Performs authorization, target-column validation, optional field/action execution and then
   * writes the new column order.
   *
   * @param request apply request
   * @return move result with success, conflict and error details
   */
  @Override
  public @Nonnull KanbanMoveResult applyMove( @Nonnull KanbanMoveApplyRequest request )
  {
    Objects.requireNonNull( request );

    CustomTicketViewDefinition viewDefinition = resolveKanbanView( request.viewID() );
    GUID accountID = requireCurrentAccountID();
    KanbanTypeProvider provider = resolveProvider( viewDefinition );
    // The target is checked against the unfiltered provider columns, so a column hidden by the
    // visible-contents configuration still counts as known.
    if( !hasColumnID( provider, viewDefinition, request.targetColumnID() ) )
    {
      return new KanbanMoveResult( false, false, List.of(), Tickets.MSG.getMsg( "ticket.kanban.error.unknownTargetColumn" ) );
    }
    KanbanProviderMoveResult moveResult = null;
    // Create-and-move calls the provider with the final flag true and skips the already-in-column
    // and allowed-target checks; any provider failure ends the move before ordering is touched.
    if( request.createAndMove() )
    {
      moveResult = provider.applyMove( viewDefinition, request.ticketID(), request.targetColumnID(), request.providedFieldValues(), true );
      if( !moveResult.success() )
      {
        return new KanbanMoveResult( false, false, moveResult.missingFieldKeys(), moveResult.message() );
      }
    }
    else
    {
      // Same rule as in previewMove: only a real column change must be an allowed target.
      boolean ticketAlreadyInTargetColumn = isTicketAlreadyInTargetColumn( provider, viewDefinition, accountID, request.ticketID(), request.targetColumnID() );
      if( !ticketAlreadyInTargetColumn && !isTargetColumnAllowed( provider, viewDefinition, request.ticketID(), request.targetColumnID() ) )
      {
        return new KanbanMoveResult( false, false, List.of(), Tickets.MSG.getMsg( "ticket.kanban.error.targetColumnNotAllowed" ) );
      }
      if( !ticketAlreadyInTargetColumn ) // <- if it already in the target column we just save the new order of tickets
      {
        // A first attempt with the flag false; a failure may name an action that the provider
        // wants executed instead.
        moveResult = provider.applyMove( viewDefinition, request.ticketID(), request.targetColumnID(), request.providedFieldValues(), false );
        if( moveResult.success() )
        {
          // all fields are filled -> do nothing
        }
        else if( moveResult.success() == false && moveResult.actionToExecute() != null //
                 && KanbanTypeProvider.isAutoExecuteActionEnabled( viewDefinition.getSubtypeProperties() ) //
                 && canAutoExecuteAction( request.ticketID(), moveResult.actionToExecute() ) )
        {
          // -> the provider wants us to execute an action
          moveResult = applyMoveWithSkipAction( request.ticketID(), moveResult.actionToExecute(), moveResult.argsForAction() );
          // When the auto-executed action fails, its message is returned and the stored order
          // stays unchanged.
          if( !moveResult.success() )
          {
            return new KanbanMoveResult( false, false, moveResult.missingFieldKeys(), moveResult.message() );
          }
        }
        else
        {
          // A provider failure with no auto-executable action returns the missing field keys and
          // the message, leaving the order untouched.
          return new KanbanMoveResult( false, false, moveResult.missingFieldKeys(), moveResult.message() );
        }
      }
    }

    // Runs after the column change and passes true, so the provider must now map the ticket to the
    // target column; a move that did not take effect fails here with ticketNotInTargetColumn.
    KanbanMoveResult validationResult = validateColumnPlacement( provider, viewDefinition, accountID, request.targetColumnID(), request.ticketID(), request.afterTicketID(),
                                                                 request.viewID(), true );
    if( validationResult != null )
      return validationResult;

    // The request's sorting column decides whether the shared or the personal order is updated.
    KanbanMoveResult reorderResult = reorderTicketInColumn( request.viewID(), request.targetColumnID(), request.ticketID(), request.afterTicketID(), request.sortingColumn() );
    if( reorderResult.success() )
    {
      // Listeners are notified only when the order was written successfully.
      TicketViewManager.getInstance().notifyKanbanViewTicketsChanged( request.viewID() );
    }

    // A pure reorder has no provider result to merge in.
    if( moveResult == null )
      return reorderResult;

    // Takes success and conflict from the reorder and the field keys and message from the
    // provider, so a provider message survives a successful reorder.
    return new KanbanMoveResult( reorderResult.success(), reorderResult.conflict(), moveResult.missingFieldKeys(), moveResult.message() );
  }

  /**
   * Looks the action up again by unique ID, then applies it with empty step data and empty text.
   */
  private @Nonnull KanbanProviderMoveResult applyMoveWithSkipAction( int ticketID, @Nonnull String actionKey, ExtensionArguments args )
  {
    Optional<ActionVO> action = TicketManager.getTicketActionChecker().getAllPossibleActionsForTicket( ticketID ).stream().filter( a -> a.getUniqueID().equals( actionKey ) ).findFirst();
    if( action.isEmpty() )
    {
      // An action that is no longer possible for the ticket fails, with the action key inserted
      // into the message.
      return new KanbanProviderMoveResult( false, List.of(), Tickets.MSG.getMsg( "ticket.kanban.error.actionNotFound", actionKey ) );
    }
    // mark the action as implicitly executed
    args.put( ExtensionArguments.EXTARG_IMPLICIT_AUTO_ACTION, Boolean.TRUE );
    try
    {
      // Runtime failures from the action become a failed result carrying the exception message, so
      // applyMove can report it instead of throwing.
      TicketManager.getManipulator().applyAction( ticketID, new MutableReaStepData(), ReaStepTextVO.empty(), action.get(), args );
    }
    catch( RuntimeException ex )
    {
      return new KanbanProviderMoveResult( false, List.of(), ex.getMessage() );
    }
    return new KanbanProviderMoveResult( true, List.of(), null );
  }

  /**
   * Resolves persisted ordering for all columns and stores the updated state atomically.
   * <p>
   * In personal sorting mode a provided seed order replaces the state before it is resolved.
   *
   * @param viewID current Kanban view ID
   * @param columnIDs all configured column IDs
   * @param ticketIDsByColumn column-to-ticket-IDs mapping
   * @param unmappedTicketIDs ticket IDs without a target column
   * @param ticketSubsetSorter sorter for a subset of ticket IDs
   * @param sortingColumn active sorting column ID
   * @param seedOrderedTicketIDsByColumn order of the same column-mapped visible tickets, or {@code null}
   * @return ordered IDs for every column
   */
  @Override
  public @Nonnull Map<String, List<Integer>> getPersistedOrderedTicketIDsByColumn( @Nonnull String viewID, @Nonnull List<String> columnIDs,
                                                                                   @Nonnull Map<String, Set<Integer>> ticketIDsByColumn, @Nonnull Set<Integer> unmappedTicketIDs,
                                                                                   @Nonnull Function<Set<Integer>, List<Integer>> ticketSubsetSorter,
                                                                                   @Nonnull String sortingColumn,
                                                                                   @Nullable Map<String, List<Integer>> seedOrderedTicketIDsByColumn )
  {
    // All non-null parameters are checked up front; the seed map alone may be null.
    Objects.requireNonNull( columnIDs );
    Objects.requireNonNull( ticketIDsByColumn );
    Objects.requireNonNull( unmappedTicketIDs );
    Objects.requireNonNull( ticketSubsetSorter );
    Objects.requireNonNull( sortingColumn );
    // Only checks that the ID names a Kanban view; the returned definition is not needed, only the
    // exception for unknown IDs.
    resolveKanbanView( viewID );
    // With no columns there is nothing to order, and persistence is not touched at all.
    if( columnIDs.isEmpty() )
      return Map.of();
    // A one-element array lets the updater lambda pass the resolver's result out of the
    // persistence callback.
    KanbanColumnOrderResolver.ColumnOrderResult[] resultHolder = new KanbanColumnOrderResolver.ColumnOrderResult[1];
    UnaryOperator<KanbanViewOrderPersistence.KanbanViewOrderState> stateUpdater = s -> {
      // In personal sort mode a supplied seed discards the stored user state, so resolving starts
      // from the seed order.
      if( KanbanService.isKanbanPersonalSort( sortingColumn ) && seedOrderedTicketIDsByColumn != null )
        s = createSeededOrderState( seedOrderedTicketIDsByColumn );

      // A fresh resolver merges the state with the current column contents for each call.
      KanbanColumnOrderResolver.ColumnOrderResult result = new KanbanColumnOrderResolver().resolve( s, columnIDs, ticketIDsByColumn );
      resultHolder[0] = result;
      // The version rises only when the resolver reports a change, for example from 4 to 5, and
      // stays at 4 on an unchanged resolve.
      if( result.stateChanged() )
        s.orderingVersion += 1L;
      return s;
    };
    // Personal sort needs a logged-in user because the state is keyed by account and view.
    if( KanbanService.isKanbanPersonalSort( sortingColumn ) )
    {
      GUID accountID = requireCurrentAccountID();
      orderPersistence.computeUserState( accountID, viewID, stateUpdater );
    }
    else
      orderPersistence.computeState( viewID, stateUpdater );
    // The holder was filled inside the updater during the compute call above.
    return resultHolder[0].orderedByColumn();
  }

  /**
   * Deletes orphaned persisted Kanban ordering states.
   */
  public void cleanupPersistedOrderingStates()
  {
    // Collects shared views and the views stored in every non-temporary account, so personal
    // Kanban views are not treated as orphans.
    Map<String, CustomTicketViewDefinition> kanbanViewsByID = collectAllKnownKanbanViewsByID();
    Map<String, TicketViewFactory> standardFactoriesByID = collectStandardViewFactoriesByID();
    // The default server locale is used for every view search in this pass.
    Locale locale = Locale.getDefault();
    // Shared states are searched as the calling account; without a logged-in user this throws
    // before anything is deleted.
    GUID privilegedAccountID = requireCurrentAccountID();

    for( String persistedViewID : orderPersistence.listPersistedViewIDs() )
    {
      CustomTicketViewDefinition viewDefinition = kanbanViewsByID.get( persistedViewID );
      if( viewDefinition == null )
      {
        // The view no longer exists anywhere, so its whole shared state is dropped.
        orderPersistence.deleteState( persistedViewID );
        continue;
      }

      try
      {
        // The valid tickets are those found by the view's search, combined with its parent chain.
        Set<Integer> validTicketIDs = getTicketIDsForView( viewDefinition, kanbanViewsByID, standardFactoriesByID, privilegedAccountID, locale );
        KanbanTypeProvider provider = resolveProvider( viewDefinition );
        List<KanbanColumnDefinition> columns = provider.getColumns( viewDefinition.getSubtypeProperties() );
        // Only visible columns count as valid, so stored orders for hidden columns are handed to
        // cleanupState as invalid.
        columns = applyVisibleContentsConfiguration( viewDefinition, columns );
        ArrayList<String> validColumnIDs = new ArrayList<>( columns.size() );
        for( KanbanColumnDefinition column : columns )
        {
          validColumnIDs.add( column.id() );
        }
        orderPersistence.cleanupState( persistedViewID, validColumnIDs, validTicketIDs );
      }
      catch( RuntimeException ex )
      {
        // A failing view is logged and skipped, so one bad view does not stop the cleanup of the
        // others.
        HDLogger.error( "Kanban cleanup skipped for view '" + persistedViewID + "': " + ex.getMessage() );
      }
    }

    // Personal states are deleted when their view or their account is gone, and pruned otherwise.
    for( KanbanViewOrderPersistence.PersistedUserViewStateRef userState : orderPersistence.listPersistedUserViewStates() )
    {
      CustomTicketViewDefinition viewDefinition = kanbanViewsByID.get( userState.viewID() );
      if( viewDefinition == null )
      {
        orderPersistence.deleteUserState( userState.accountID(), userState.viewID() );
        continue;
      }
      if( UserManager.getInstance().getUserAccount( userState.accountID() ) == null )
      {
        orderPersistence.deleteUserState( userState.accountID(), userState.viewID() );
        continue;
      }

      try
      {
        // Searches as the owner of the state, so that account's ticket visibility decides which
        // tickets stay.
        Set<Integer> validTicketIDs = getTicketIDsForView( viewDefinition, kanbanViewsByID, standardFactoriesByID, userState.accountID(), locale );
        KanbanTypeProvider provider = resolveProvider( viewDefinition );
        List<KanbanColumnDefinition> columns = provider.getColumns( viewDefinition.getSubtypeProperties() );
        columns = applyVisibleContentsConfiguration( viewDefinition, columns );
        ArrayList<String> validColumnIDs = new ArrayList<>( columns.size() );
        for( KanbanColumnDefinition column : columns )
        {
          validColumnIDs.add( column.id() );
        }
        orderPersistence.cleanupUserState( userState.accountID(), userState.viewID(), validColumnIDs, validTicketIDs );
      }
      catch( RuntimeException ex )
      {
        // Logged and skipped, in the same way as the shared-state loop above.
        HDLogger.error( "Kanban user cleanup skipped for view '" + userState.viewID() + "' and account '" + userState.accountID() + "': " + ex.getMessage() );
      }
    }
  }

  /**
   * Reorders one ticket inside a column using an atomic state update.
   *
   * @param viewID target view ID
   * @param columnID target column
   * @param ticketID moved ticket
   * @param afterTicketID anchor ticket or {@code null}
   * @param sortingColumn active sorting column ID
   * @return move result after reorder attempt
   */
  private @Nonnull KanbanMoveResult reorderTicketInColumn( @Nonnull String viewID, @Nonnull String columnID, int ticketID, @Nullable Integer afterTicketID,
                                                           @Nullable String sortingColumn )
  {
    // A one-element array carries the move result out of the updater; it stays null only if the
    // updater never runs.
    KanbanMoveResult[] resultHolder = new KanbanMoveResult[1];

    UnaryOperator<KanbanViewOrderPersistence.KanbanViewOrderState> stateUpdater = s -> {
      // The ticket is removed from every stored column first, so afterwards it sits in exactly one
      // column order.
      for( List<Integer> order : s.columnOrders.values() )
      {
        order.removeIf( id -> id.intValue() == ticketID );
      }

      // Works on a copy of the target column's list, or on an empty list if none exists, and
      // stores it back below.
      List<Integer> columnOrder = new ArrayList<>( s.columnOrders.getOrDefault( columnID, List.of() ) );
      columnOrder.removeIf( id -> id.intValue() == ticketID );

      // A null anchor appends: with [5, 7] and ticket 9 the result is [5, 7, 9].
      if( afterTicketID == null )
      {
        columnOrder.add( Integer.valueOf( ticketID ) );
      }
      else if( afterTicketID.intValue() == PLACEMENT_BEFORE_FIRST )
      {
        // The sentinel places the ticket first: with [5, 7] and ticket 9 the result is [9, 5, 7].
        columnOrder.add( 0, Integer.valueOf( ticketID ) );
      }
      else
      {
        // An anchor equal to the moved ticket is rejected; in applyMove, validateColumnPlacement
        // already reports this earlier.
        if( afterTicketID.intValue() == ticketID )
        {
          resultHolder[0] = new KanbanMoveResult( false, false, List.of(), Tickets.MSG.getMsg( "ticket.kanban.error.anchorIsMovedTicket" ) );
          return s;
        }

        // Looks up the anchor's position in the copied list.
        int anchorIndex = columnOrder.indexOf( afterTicketID.intValue() );
        if( anchorIndex < 0 )
        {
          // The persisted column order may not contain the anchor ticket;
          // keep the drop operation successful and append at the end.
          HDLogger.debug( "Kanban anchor ticket missing. Fallback to APPEND. viewID=" + viewID + ", columnID=" + columnID + ", ticketID=" + ticketID //
                          + ", afterTicketID=" + afterTicketID );
          // A missing anchor falls back to appending, so the drop still succeeds.
          columnOrder.add( Integer.valueOf( ticketID ) );
        }
        else
        {
          // Inserts directly after the anchor: with [5, 7, 8], anchor 7 and ticket 9 the result is
          // [5, 7, 9, 8].
          columnOrder.add( anchorIndex + 1, Integer.valueOf( ticketID ) );
        }
      }

      // Replaces the column entry with the new list.
      s.columnOrders.put( columnID, columnOrder );
      resultHolder[0] = new KanbanMoveResult( true, false, List.of(), null );
      return s;
    };
    // The same shared-or-personal choice as in getPersistedOrderedTicketIDsByColumn.
    if( KanbanService.isKanbanPersonalSort( sortingColumn ) )
    {
      GUID accountID = requireCurrentAccountID();
      orderPersistence.computeUserState( accountID, viewID, stateUpdater );
    }
    else
      orderPersistence.computeState( viewID, stateUpdater );

    // A null holder means the updater set no result and is reported as a failure.
    return resultHolder[0] == null ? new KanbanMoveResult( false, false, List.of(), "Internal ordering error" ) : resultHolder[0];
  }

  private static @Nonnull KanbanViewOrderPersistence.KanbanViewOrderState createSeededOrderState( @Nonnull Map<String, List<Integer>> orderedTicketIDsByColumn )
  {
    // Starts from a new state object; its version is whatever the state's constructor sets.
    KanbanViewOrderPersistence.KanbanViewOrderState seededState = new KanbanViewOrderPersistence.KanbanViewOrderState();
    // Clears any default column entries so that only the seeded columns exist.
    seededState.columnOrders.clear();
    for( Map.Entry<String, List<Integer>> entry : orderedTicketIDsByColumn.entrySet() )
    {
      // Each list is copied, so later reorders do not change the caller's seed lists.
      seededState.columnOrders.put( entry.getKey(), new ArrayList<>( entry.getValue() ) );
    }
    return seededState;
  }

  /**
   * Validates placement constraints for one target column and optional anchor ticket.
   *
   * @param provider type provider
   * @param viewDefinition view definition
   * @param accountID current account ID
   * @param columnID target column
   * @param ticketID moved ticket
   * @param afterTicketID anchor ticket or {@code null}
   * @param viewID current Kanban view ID
   * @param validateTicketTargetColumn whether dragged ticket must already be mapped to the target column
   * @return {@code null} when valid, otherwise a failed move result
   */
  private @Nullable KanbanMoveResult validateColumnPlacement( @Nonnull KanbanTypeProvider provider, @Nonnull CustomTicketViewDefinition viewDefinition,
                                                              @Nonnull GUID accountID, @Nonnull String columnID, int ticketID, @Nullable Integer afterTicketID,
                                                              @Nonnull String viewID, boolean validateTicketTargetColumn )
  {
    // The sentinel is excluded, so -1 never counts as a self-anchor; ticket 12 with anchor 12
    // fails here.
    if( afterTicketID != null && afterTicketID.intValue() != PLACEMENT_BEFORE_FIRST && afterTicketID.intValue() == ticketID )
    {
      return new KanbanMoveResult( false, false, List.of(), Tickets.MSG.getMsg( "ticket.kanban.error.anchorIsMovedTicket" ) );
    }

    // The moved ticket and a real anchor are resolved together with one provider call.
    List<Integer> ticketIDsToValidate = new ArrayList<>();
    ticketIDsToValidate.add( Integer.valueOf( ticketID ) );
    if( afterTicketID != null && afterTicketID.intValue() != PLACEMENT_BEFORE_FIRST )
    {
      ticketIDsToValidate.add( Integer.valueOf( afterTicketID.intValue() ) );
    }

    Map<Integer, String> ticketColumnMapping = provider.getTicketColumnMapping( viewDefinition, ticketIDsToValidate );
    // In apply mode the ticket must already map to the target column; an unmapped ticket, giving
    // null, also fails.
    if( validateTicketTargetColumn && !columnID.equals( ticketColumnMapping.get( Integer.valueOf( ticketID ) ) ) )
    {
      return new KanbanMoveResult( false, false, List.of(), Tickets.MSG.getMsg( "ticket.kanban.error.ticketNotInTargetColumn" ) );
    }

    if( afterTicketID != null && afterTicketID.intValue() != PLACEMENT_BEFORE_FIRST )
    {
      // An anchor missing from the mapping passes, while an anchor mapped to another column fails.
      String mappedAnchorColumnID = ticketColumnMapping.get( Integer.valueOf( afterTicketID.intValue() ) );
      // Anchors may be missing from the mapping.
      // Only enforce this check when the anchor is known to belong to another column.
      if( mappedAnchorColumnID != null && !columnID.equals( mappedAnchorColumnID ) )
      {
        return new KanbanMoveResult( false, false, List.of(), Tickets.MSG.getMsg( "ticket.kanban.error.anchorNotInTargetColumn" ) );
      }
    }

    // Null signals a valid placement to both callers.
    return null;
  }

  /**
   * Validates that {@code columnID} exists in the provider columns.
   *
   * @param provider type provider
   * @param viewDefinition view definition
   * @param columnID requested target column
   * @return {@code true} if known
   */
  private boolean hasColumnID( @Nonnull KanbanTypeProvider provider, @Nonnull CustomTicketViewDefinition viewDefinition, @Nonnull String columnID )
  {
    // Uses the provider's raw columns, without visible-contents filtering or form patching.
    List<KanbanColumnDefinition> columns = provider.getColumns( viewDefinition.getSubtypeProperties() );
    for( KanbanColumnDefinition column : columns )
    {
      if( columnID.equals( column.id() ) )
        return true;
    }
    return false;
  }

  private boolean isTicketAlreadyInTargetColumn( @Nonnull KanbanTypeProvider provider, @Nonnull CustomTicketViewDefinition viewDefinition, @Nonnull GUID accountID, int ticketID,
                                                 @Nonnull String columnID )
  {
    // Asks for a single ticket; an unmapped ticket gives null, which never equals a column ID.
    Map<Integer, String> ticketColumnMapping = provider.getTicketColumnMapping( viewDefinition, List.of( Integer.valueOf( ticketID ) ) );
    return columnID.equals( ticketColumnMapping.get( Integer.valueOf( ticketID ) ) );
  }

  private boolean isTargetColumnAllowed( @Nonnull KanbanTypeProvider provider, @Nonnull CustomTicketViewDefinition viewDefinition, int ticketID, @Nonnull String targetColumnID )
  {
    // Exact membership test on the provider's allowed list for this ticket.
    List<String> allowedTargetColumns = provider.getAllowedTargetColumns( viewDefinition, ticketID );
    return allowedTargetColumns.contains( targetColumnID );
  }

  private static @Nonnull GUID requireCurrentAccountID()
  {
    // No current user means no account to act for, so the call is denied.
    GUID accountID = UserManager.getInstance().getCurrentUserAccountID();
    if( accountID == null )
      throw new AccessDeniedException();
    return accountID;
  }

  private static @Nonnull CustomTicketViewDefinition resolveKanbanView( @Nonnull String viewID )
  {
    // The first definition with the ID decides; if it is not a Kanban custom view, the loop stops
    // and throws rather than searching further.
    for( TicketViewDefinition viewDefinition : TicketViewManager.getInstance().getViewDefinitions() )
    {
      if( !viewID.equals( viewDefinition.getID() ) )
        continue;

      if( viewDefinition instanceof CustomTicketViewDefinition customViewDefinition //
          && customViewDefinition.isKanbanSubtype() )
      {
        return customViewDefinition;
      }
      break;
    }
    throw new IllegalArgumentException( "Kanban view not found: " + viewID );
  }

  private static @Nonnull Map<String, CustomTicketViewDefinition> collectAllKnownKanbanViewsByID()
  {
    // Shared views are added first, and putIfAbsent keeps a shared view when a user view has the
    // same ID.
    HashMap<String, CustomTicketViewDefinition> result = new HashMap<>();
    addKanbanViews( result, TicketViewManager.getInstance().getViewDefinitions() );

    // An empty search command is used to walk over all user accounts.
    Set<GUID> userIDs = UserManager.getInstance().getSearchEngine().simpleSearch( new SearchCommand() );
    for( GUID userID : userIDs )
    {
      UserAccount userAccount = UserManager.getInstance().getUserAccount( userID );
      // Temporary accounts and unknown IDs are skipped.
      if( userAccount == null || userAccount.getAccountType() == UserAccountType.Temp )
      {
        continue;
      }

      // Users without stored view data are skipped before parsing.
      String viewData = userAccount.getValue( TicketViewManager.TICKET_VIEW_USERFIELD );
      if( viewData == null || viewData.isBlank() )
      {
        continue;
      }
      try
      {
        @SuppressWarnings( "unchecked" )
        List<CustomTicketViewDefinition> views = (List<CustomTicketViewDefinition>)new Json().fromJson( viewData,
                                                                                                     new JsonParameterizedType( ArrayList.class, CustomTicketViewDefinition.class ),
                                                                                                     new HashMap<>() );
        if( views != null )
        {
          addKanbanViews( result, views );
        }
      }
      catch( RuntimeException ex )
      {
        // skip users with unreadable view data
        HDLogger.debug( ex );
      }
    }
    return result;
  }

  private static @Nonnull Map<String, TicketViewFactory> collectStandardViewFactoriesByID()
  {
    HashMap<String, TicketViewFactory> result = new HashMap<>();
    // When two factories share an ID, the later one replaces the earlier.
    for( TicketViewFactory factory : ServerPluginManager.getInstance().get( TicketViewFactory.class ) )
    {
      result.put( factory.getID(), factory );
    }
    return result;
  }

  /** Searches the ticket IDs of the given view for the given account, including the parent view conditions. */
  private static @Nonnull Set<Integer> getTicketIDsForView( @Nonnull CustomTicketViewDefinition viewDefinition, @Nonnull Map<String, CustomTicketViewDefinition> customViewsByID,
                                                            @Nonnull Map<String, TicketViewFactory> standardFactoriesByID, @Nonnull GUID accountID, @Nonnull Locale locale )
  {
    // Each top-level search gets its own visited set, so cycle detection does not leak between
    // views.
    SearchCommand command = createSearchCommandForView( viewDefinition, customViewsByID, standardFactoriesByID, accountID, locale, new HashSet<>() );
    // A null command or a null search result becomes an empty set, which cleanup then treats as no
    // valid tickets.
    if( command == null )
      return Collections.emptySet();
    Set<Integer> result = TicketManager.getReader().getSearchEngine().simpleSearch( command );
    if( result == null )
      return Collections.emptySet();
    return result;
  }

  private static @Nullable SearchCommand createSearchCommandForView( @Nonnull CustomTicketViewDefinition viewDefinition,
                                                                     @Nonnull Map<String, CustomTicketViewDefinition> customViewsByID,
                                                                     @Nonnull Map<String, TicketViewFactory> standardFactoriesByID, @Nonnull GUID accountID,
                                                                     @Nonnull Locale locale, @Nonnull Set<String> visited )
  {
    // A view reached a second time returns null; createParentSearchCommand then falls back, so a
    // cycle A to B to A gives B's conditions on top of the global search.
    if( !visited.add( viewDefinition.getID() ) )
    {
      return null;
    }

    SearchCommand command = viewDefinition.createSearchCommand();
    // The parent command is built first and applied in front of this view's own conditions.
    SearchCommand parentCommand = createParentSearchCommand( viewDefinition.getParentID(), customViewsByID, standardFactoriesByID, accountID, locale, visited );
    if( parentCommand == null )
    {
      return null;
    }
    // Parent conditions go to the front, so the expression reads global or ancestor conditions
    // first and then the view's own.
    command.getSearchExpression().addAll( 0, parentCommand.getSearchExpression() );

    // A configured sub-view grouping adds its marker to the command.
    String groupingKey = viewDefinition.getSubViewGroupingKey();
    if( groupingKey != null )
    {
      try
      {
        SubViewGroupingDefinition grouping = DynamicExtensionManager.getInstance().getSingleInstanceByName( SubViewGroupingDefinition.class, groupingKey, false );
        if( grouping != null )
          grouping.appendMarker( command );
      }
      catch( RuntimeException ex )
      {
        // A failing grouping lookup is logged and the search goes on without the marker.
        HDLogger.debug( ex );
      }
    }
    return command;
  }

  private static @Nonnull SearchCommand createParentSearchCommand( @Nullable String parentID, @Nonnull Map<String, CustomTicketViewDefinition> customViewsByID,
                                                                   @Nonnull Map<String, TicketViewFactory> standardFactoriesByID, @Nonnull GUID accountID,
                                                                   @Nonnull Locale locale, @Nonnull Set<String> visited )
  {
    // A view without a parent is based on the global search.
    if( parentID == null )
    {
      return GlobalSearchViewDefinition.INSTANCE.createSearchCommand( accountID, locale, TicketManager.getReader().getSearchEngine() );
    }

    // A custom parent is preferred over a standard factory with the same ID.
    CustomTicketViewDefinition customParent = customViewsByID.get( parentID );
    if( customParent != null )
    {
      SearchCommand command = createSearchCommandForView( customParent, customViewsByID, standardFactoriesByID, accountID, locale, visited );
      if( command != null )
      {
        return command;
      }
    }

    TicketViewFactory standardParent = standardFactoriesByID.get( parentID );
    if( standardParent != null )
    {
      // A standard factory builds its command with the same account, locale and search engine.
      SearchCommand command = standardParent.createSearchCommand( accountID, locale, TicketManager.getReader().getSearchEngine() );
      if( command != null )
      {
        return command;
      }
    }

    // Unknown parents, and parents whose command is null, fall back to the global search.
    return GlobalSearchViewDefinition.INSTANCE.createSearchCommand( accountID, locale, TicketManager.getReader().getSearchEngine() );
  }

  private static void addKanbanViews( @Nonnull Map<String, CustomTicketViewDefinition> target, @Nonnull Collection<? extends TicketViewDefinition> definitions )
  {
    for( TicketViewDefinition definition : definitions )
    {
      if( definition instanceof CustomTicketViewDefinition customView && customView.isKanbanSubtype() )
      {
        // The first definition seen for an ID is kept.
        target.putIfAbsent( customView.getID(), customView );
      }
    }
  }

  /**
   * Resolves provider by {@code kanbanType} or default type.
   *
   * @param viewDefinition view definition
   * @return resolved provider
   */
  private @Nonnull KanbanTypeProvider resolveProvider( @Nonnull CustomTicketViewDefinition viewDefinition )
  {
    // A missing or empty "kanbanType" falls back to the "fieldBased" provider.
    Map<String, String> properties = viewDefinition.getSubtypeProperties();
    String typeKey = properties.get( "kanbanType" );
    if( typeKey == null || typeKey.isEmpty() )
      typeKey = "fieldBased";
    KanbanTypeProvider provider = getProvider( typeKey );
    if( provider != null )
      return provider;
    // Reached when no provider has the key, for example if its plugin is not loaded.
    throw new IllegalStateException( "Kanban type provider not found: " + typeKey );
  }

  /**
   * Orders and filters the columns by the configured visible contents and applies the configured column properties.
   * <p>
   * A configured color overrides the provider color; a configured group label is only used if the provider column
   * has none. Without configuration the columns are returned unchanged.
   */
  private static @Nonnull List<KanbanColumnDefinition> applyVisibleContentsConfiguration( @Nonnull CustomTicketViewDefinition viewDefinition,
                                                                                          @Nonnull List<KanbanColumnDefinition> columns )
  {
    // A null configuration keeps the provider columns unchanged; a non-null but empty list yields
    // no columns at all.
    List<KanbanVisibleContent> configuredVisibleContents = KanbanService.getConfiguredVisibleContents( viewDefinition );
    if( configuredVisibleContents == null )
      return columns;

    Map<String, KanbanColumnDefinition> columnsByNormalizedID = new HashMap<>();
    for( KanbanColumnDefinition column : columns )
    {
      // Keys by normalized ID; if two provider columns normalize alike, the later one wins.
      columnsByNormalizedID.put( KanbanService.normalizeColumnIDOrUnassigned( column.id() ), column );
    }

    ArrayList<KanbanColumnDefinition> configuredColumns = new ArrayList<>( configuredVisibleContents.size() );
    LinkedHashSet<String> seenColumnIDs = new LinkedHashSet<>();
    for( KanbanVisibleContent configuredVisibleContent : configuredVisibleContents )
    {
      // The configured value is used directly as the normalized key.
      String normalizedColumnID = configuredVisibleContent.value();
      // Empty values and repeated IDs are skipped, so the first entry for an ID decides its
      // position and properties.
      if( normalizedColumnID.isEmpty() || !seenColumnIDs.add( normalizedColumnID ) )
        continue;
      KanbanColumnDefinition column = columnsByNormalizedID.get( normalizedColumnID );
      // Configured IDs with no matching provider column are dropped silently.
      if( column != null )
      {
        configuredColumns.add( applyConfiguredColumnProperties( column, configuredVisibleContent ) );
      }
    }
    return configuredColumns;
  }

  private static @Nonnull KanbanColumnDefinition applyConfiguredColumnProperties( @Nonnull KanbanColumnDefinition column,
                                                                                   @Nonnull KanbanVisibleContent configuredContent )
  {
    String groupLabel = column.groupLabel();
    String configuredGroupLabel = configuredContent.groupLabel();
    // The configured group label is used only when the provider column has none.
    if( ( groupLabel == null || groupLabel.isEmpty() ) && configuredGroupLabel != null && !configuredGroupLabel.isEmpty() )
    {
      groupLabel = configuredGroupLabel;
    }

    // A configured color, when non-null, always replaces the provider color.
    String color = configuredContent.color() == null ? column.color() : configuredContent.color();

    // Returns the same instance when nothing changed, so no new object is built.
    if( Objects.equals( groupLabel, column.groupLabel() ) && Objects.equals( color, column.color() ) )
    {
      return column;
    }

    // Copies every other field from the provider column, including canCreateTickets as already
    // patched.
    return new KanbanColumnDefinition( column.id(), //
                                       column.displayName(), //
                                       column.description(), //
                                       column.iconUrl(), //
                                       column.canCreateTickets(), //
                                       groupLabel, //
                                       column.colorKey(), //
                                       color );
  }
}
