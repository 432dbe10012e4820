package com.inet.helpdesk.ticketview;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketview.CustomTicketViewDefinition;
import com.inet.helpdesk.core.ticketview.GlobalSearchViewDefinition;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.TicketViewSearchCommandFactory;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.search.command.SearchCommand;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link TicketViewFactory} based on a custom ticket view definition
 */
class CustomTicketViewFactory implements TicketViewFactory {

  /**
   * The underlying custom view definition for which this factory was created
   */
  private final CustomTicketViewDefinition viewDef;

  /**
   * The current tree of ticket views, so it can be asked for parent tree nodes.
   */
  private final TicketViewTree tree;

  /**
   * The current sub view element composition (all nodes below this one).
   */
  private SubViewGroupingDefinition subViewGrouping;

  /**
   * Create a new CustomTicketViewFactory with a custom view definition and the tree of ticket views
   *
   * @param viewDef the custom view definition to use
   * @param tree    the current ticket view tree
   */
  CustomTicketViewFactory( @Nonnull CustomTicketViewDefinition viewDef, @Nonnull TicketViewTree tree ) {
    this.viewDef = viewDef;
    this.tree = tree;
    // The grouping is kept only if its related field is available, or for "supervisor" when the
    // current user supervises at least one team; otherwise subViewGrouping stays null.
    String subViewGroupingKey = viewDef.getSubViewGroupingKey();
    if( subViewGroupingKey != null ) {
      try {
        // A definition missing under this name surfaces as IllegalStateException, which is caught
        // below and leaves the grouping null.
        SubViewGroupingDefinition groupDef = DynamicExtensionManager.getInstance().getSingleInstanceByName(
            SubViewGroupingDefinition.class, subViewGroupingKey, false );
        TicketFieldDefinition definition = Tickets.getFieldDefinitionByKey( groupDef.getRelatedFieldKey() );
        // The supervisor check uses the account current at construction time, not the account
        // later passed to createSearchCommand.
        if( (definition != null && definition.isAvailable())
            || ("supervisor".equals( subViewGroupingKey )
                && !UserClassManager.getInstance().getTeamsWhereUserIsSupervisor( UserManager.getInstance().getCurrentUserAccountID() ).isEmpty()) ){
          subViewGrouping = groupDef;
        }
      } catch( IllegalStateException e ) {
        // the sub view element definition was not found
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nonnull
  public String getID() {
    return viewDef.getID();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayName() {
    return viewDef.getDisplayName();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDescription() {
    return viewDef.getDescription();
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getCategoryKey() {
    // Any grouping key makes this node its own category under its display name, even if the
    // grouping was dropped in the constructor.
    if( subViewGrouping != null || viewDef.getSubViewGroupingKey() != null ) {
      return viewDef.getDisplayName();
    }
    return viewDef.getCategoryKey();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable SearchCommand createSearchCommand( @Nonnull GUID accountID, @Nonnull Locale locale,
                                                      @Nonnull IndexSearchEngine<Integer> engine ) {
    SearchCommand ownSearchCommand;
    try {
      try( UserAccountScope scape = UserAccountScope.create( accountID ) ) {
        // The client locale is switched only while the own command is built, inside the account
        // scope, and then set back.
        Locale oldLocale = ClientLocale.getThreadLocale();
        ClientLocale.setThreadLocale( locale );
        try {
          ownSearchCommand = viewDef.createSearchCommand();
        } finally {
          ClientLocale.setThreadLocale( oldLocale );
        }
      }
      String parentId = viewDef.getParentID();
      TicketViewSearchCommandFactory parentFactory;
      if( parentId != null ) {
        // Nodes without a parent use the global search as their parent.
        parentFactory = tree.getTicketViewSearchFactory( parentId );
      } else {
        parentFactory = GlobalSearchViewDefinition.INSTANCE;
      }
      if( parentFactory == null ) {
        // this node will be filtered out, all sub nodes are the same and will not be used
        return null;
      }
      SearchCommand parentCommand;
      try {
        parentCommand = parentFactory.createSearchCommand( accountID, locale, engine );
        // A null parent command means the parent is filtered out, so this node is filtered out
        // too.
        if( parentCommand == null ) {
          return null;
        }
      } catch( Throwable e ) {
        // A failing parent does not drop this node; the global search command is used as its
        // parent instead.
        HDLogger.error( e );
        parentCommand = GlobalSearchViewDefinition.INSTANCE.createSearchCommand( accountID, locale, engine );
      }
      // Parent conditions go in front of the own ones, e.g. parent [A, B] and own [C] give [A, B,
      // C].
      ownSearchCommand.getSearchExpression().addAll( 0, parentCommand.getSearchExpression() );
      if( subViewGrouping != null ) {
        // The marker is added after the merge so it sits on the combined command.
        subViewGrouping.appendMarker( ownSearchCommand );
      }
      return ownSearchCommand;
    } catch( Throwable t ) {
      // Any failure hides this node by returning null instead of breaking the whole tree.
      HDLogger.error( t );
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nullable
  public SubViewGroupingDefinition getSubViewGrouping() {
    return subViewGrouping;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isTokenizeGroupingValues() {
    return viewDef.isTokenizeGroupingValues();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isHideSubnodeTickets() {
    return viewDef.isHideSubnodeTickets();
  }

  /**
   * @return the underlying custom view definition
   */
  @Nonnull
  public CustomTicketViewDefinition getCustomView() {
    return viewDef;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable Map<String, String> getSubtypeProperties() {
    if( viewDef.getViewSubtype() == null ) {
      return null;
    }

    // A copy is returned so callers can change it without touching the definition; without a
    // subtype the result is null even if properties exist.
    return new HashMap<>( viewDef.getSubtypeProperties() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable String getViewSubtype() {
    return viewDef.getViewSubtype();
  }

  @Nonnull
  @Override
  public String toString() {
    return "'" + getDisplayName() + "' with search phrase: '" + viewDef.getSearchPhrase() + "'" +
        (subViewGrouping != null ? " and grouping: '" + subViewGrouping.getDisplayName() + "'" : "");
  }
}
