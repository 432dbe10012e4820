package com.inet.helpdesk.core.ticketmanager.model.argcontainers;

import com.inet.id.GUID;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Options for a ticket search.<br>
 *
 * You can define
 * <ul>
 * <li>which tickets should be found
 * <li>if the tickets should be bundled through their authors/issued
 * <li>which fields should within the selected tickets match a certain search expression
 *
 */
public class TicketSearchFilterOptions
{

  /**
   * If you want to define search conditions with the resulting tickets.<br>
   * See {@link TicketSearchFilterOptions#addFieldCondition(FieldCondition)}.
   */
  public static interface FieldCondition
  {
    /**
     *
     * @return condition
     */
    public SearchExpression getCondition();
  }

  /**
   * Which tickets/inuiries should be found?
   */
  public static interface TicketsToFind
  {

    /**
     * do not return null, return {@link Collections#emptyList()}.
     *
     * @param requestedResources may be NULL if searching for all (bypassing the permissions.
     */
    public List<SearchExpression> getConditions( GUID[] requestedResources );
  }

  // region Build-In ClintExpressions

  private static final AndSearchExpression CONDITION_TO_MATCH_OPEN_INQUIRIES = new AndSearchExpression()
  {
    {
      add( new SearchCondition( "dispatchingreastepid", SearchTermOperator.Equals, (Object)null ) );
      add( new SearchCondition( "statusid", SearchTermOperator.BETWEEN, new Integer[]{ 0, 299 } ) );
    }
  };

  public static final AndSearchExpression CONDITIONS_TO_MATCH_OPEN_TICKETS = new AndSearchExpression()
  {
    {
      add( new SearchCondition( "statusid", SearchTermOperator.BETWEEN, new Integer[]{ 100, 299 } ) );
      add( new SearchCondition( "dispatchingreastepid", SearchTermOperator.StartsWith, "" ) );
    }
  };

  /**
   * enter only open inquiries
   */
  public static final TicketsToFind ONLY_OPEN_INQUIRIES = requestedResources -> CONDITION_TO_MATCH_OPEN_INQUIRIES;

  /**
   * enter only open tickets.<br>
   *
   * You can filter the results by the provided resource-ids.<br>
   * If filters are provided, at least one of them has to match.<br>
   * An empty array of resources matches no ticket.<br>
   * If all resources shall be returned, you have to pass null.
   *
   */
  public static final TicketsToFind ONLY_OPEN_TICKETS = requestedResources -> {
    List<SearchExpression> searchExpression = new ArrayList<>();
    if( requestedResources != null )
    {
      if( requestedResources.length == 0 )
      {
        searchExpression.add(
            new SearchCondition( "statusid", SearchTermOperator.Equals, Integer.MIN_VALUE ) );
        return searchExpression;
      }
      OrSearchExpression orExpression = new OrSearchExpression();
      Arrays.stream( requestedResources ).forEach(
          resID -> {
            orExpression.add(
                new SearchCondition( "resourceid", SearchTermOperator.Equals, resID ) );
          } );
      searchExpression.add( orExpression );
    }
    searchExpression.addAll( CONDITIONS_TO_MATCH_OPEN_TICKETS );
    return searchExpression;
  };

  /**
   * include inquiries too
   *
   * You can filter the results by the provided resource-ids.<br>
   * If filters are provided, at least one of them has to match.<br>
   * If all resources shall be returned, you have to pass null.
   *
   */
  public static final TicketsToFind ONLY_OPEN_TICKETS_AND_INQUIRIES = requestedResources -> {
    List<SearchExpression> searchExpression = new ArrayList<>();
    OrSearchExpression topOrExpression = new OrSearchExpression();
    topOrExpression.add( CONDITION_TO_MATCH_OPEN_INQUIRIES );
    searchExpression.add( topOrExpression );

    if( requestedResources == null )
    {
      topOrExpression.add( CONDITIONS_TO_MATCH_OPEN_TICKETS );
    }
    else if( requestedResources.length > 0 )
    {
      AndSearchExpression ticketExpression = new AndSearchExpression();
      OrSearchExpression orExpression = new OrSearchExpression();
      Arrays.stream( requestedResources ).forEach(
          resID -> {
            orExpression.add(
                new SearchCondition( "resourceid", SearchTermOperator.Equals, resID ) );
          } );
      ticketExpression.add( orExpression );
      ticketExpression.add( CONDITIONS_TO_MATCH_OPEN_TICKETS );
      topOrExpression.add( ticketExpression );
    }
    return searchExpression;
  };

  /**
   * include inquiries too and closed/deleted tickets
   *
   * You can filter the results by the provided resource-ids.<br>
   * If filters are provided, at least one of them has to match.<br>
   * If all resources shall be returned, you have to pass null.
   *
   */
  public static final TicketsToFind ANY = requestedResources -> {
    List<SearchExpression> searchExpression = new ArrayList<>();
    if( requestedResources == null )
    {
      return searchExpression;
    }
    SearchCondition conditionForAllOther = new SearchCondition( "statusid", SearchTermOperator.NOT_BETWEEN,
                                                                new Integer[]{ 0, 99 } );
    OrSearchExpression topOrExpression = new OrSearchExpression();
    searchExpression.add( topOrExpression );
    topOrExpression.add( CONDITION_TO_MATCH_OPEN_INQUIRIES );


    UserAccount currentAccount = UserManager.getInstance().getCurrentUserAccount();
    if( currentAccount != null )
    {
      GUID currentGUID = currentAccount.getID();
      topOrExpression.add( new SearchCondition( "ownerid", SearchTermOperator.Equals, currentGUID ) );
    }

    if( requestedResources.length > 0 )
    {
      AndSearchExpression ticketExpression = new AndSearchExpression();
      OrSearchExpression orExpression = new OrSearchExpression();
      Arrays.stream( requestedResources ).forEach(
          resID -> {
            orExpression.add(
                new SearchCondition( "resourceid", SearchTermOperator.Equals, resID ) );
          } );
      ticketExpression.add( orExpression );
      ticketExpression.add( conditionForAllOther );
      topOrExpression.add( ticketExpression );
    }
    return searchExpression;
  };

  /**
   * include closed/deleted tickets but no inquiries
   *
   * You can filter the results by the provided resource-ids.<br>
   * If filters are provided, at least one of them has to match.<br>
   * If all resources shall be returned, you have to pass null.
   *
   */
  public static final TicketsToFind ONLY_TICKETS = requestedResources -> {
    List<SearchExpression> searchExpression = ANY.getConditions( requestedResources );
    searchExpression.add( new SearchCondition( "statusid", SearchTermOperator.GE, 100 ) );
    return searchExpression;
  };

  public static final TicketsToFind ONLY_TICKETS_WITH_STATUS( int statusId )
  {
    return requestedResources -> Collections.unmodifiableList( Arrays.asList( new SearchCondition( "statusid", SearchTermOperator.Equals, statusId ) ) );
  }

  // endregion

  private List<FieldCondition> fieldConditions = new ArrayList<>();
  private boolean onlyOwnResources = false;
  private boolean ticketsBundled = false;
  private boolean showWorkflowSlaves = true;
  private boolean hideWiedervorlageTicketsAsConfigured = true;
  private TicketsToFind ticketsToFind;

  // other properties
  private int numOfTickets = 100;
  private Long from;
  private Long to;

  private TicketSearchFilterOptions()
  {

  }

  public static TicketSearchFilterOptions of( TicketsToFind ticketsToFind )
  {
    TicketSearchFilterOptions options = new TicketSearchFilterOptions();
    return options.findTickets( ticketsToFind );
  }

  /**
   * which tickets should be found
   *
   * @param ticketsToFind mandatory
   * @return this
   */
  public TicketSearchFilterOptions findTickets( TicketsToFind ticketsToFind )
  {
    if( ticketsToFind == null )
    {
      throw new IllegalArgumentException( "TicketsToFind cannot be null!" );
    }
    this.ticketsToFind = ticketsToFind;
    return this;
  }

  /**
   * allow to apply arbitrary field condition with fields of the tickets.
   *
   * @param condition mandatory
   * @return this
   */
  public TicketSearchFilterOptions addFieldCondition( FieldCondition condition )
  {
    if( condition == null )
    {
      throw new IllegalArgumentException( "Condition is null!" );
    }
    fieldConditions.add( condition );
    return this;
  }

  /**
   * like {@link #addFieldCondition(FieldCondition)} but with a fixed search expression.
   *
   * @param expression mandatory
   * @return this
   */
  public TicketSearchFilterOptions addFieldCondition( SearchExpression expression )
  {
    if( expression == null )
    {
      throw new IllegalArgumentException( "Expression is null!" );
    }
    fieldConditions.add( () -> expression );
    return this;
  }


  /**
   * Set this to true if you do not want the tickets/inquiries from all resources, but only the ones of the current resource.
   *
   * @param onlyOwnResources
   * @return this
   */
  public TicketSearchFilterOptions withOnlyOwnResources( boolean onlyOwnResources )
  {
    this.onlyOwnResources = onlyOwnResources;
    return this;
  }

  /**
   * If enabled, the resulting tickets are bundled through their author.
   *
   * @param ticketsBundled
   * @return this
   */
  public TicketSearchFilterOptions withTicketsBundled( boolean ticketsBundled )
  {
    this.ticketsBundled = ticketsBundled;
    return this;
  }

  /**
   * "number of tickets"<br>
   * The amount of tickets that should be found.<br>
   * This is used to limit the result size.
   *
   * @param numOfTickets default is 100
   * @return this
   */
  public TicketSearchFilterOptions withNumOfTickets( int numOfTickets )
  {
    this.numOfTickets = numOfTickets;
    return this;
  }


  /**
   * Whenever workflow slaves should be shown.
   *
   * @param showWorkflowslaves default is true
   * @return this
   */
  public TicketSearchFilterOptions withShowWorkflowSlaves( boolean showWorkflowslaves )
  {
    this.showWorkflowSlaves = showWorkflowslaves;
    return this;
  }

  /**
   * Filters the tickets by date from the given value on.<br>
   * A previously set end date is removed; use {@link #withDateBetween(Long, Long)} to set both.
   *
   * To remove a filter that was already set, just pass {@code null} as parameter.
   *
   * @param from
   * @return this
   */
  public TicketSearchFilterOptions withDateFrom( Long from )
  {
    this.from = from;
    to = null;
    return this;
  }

  /**
   * Filters the tickets by date up to the given value.<br>
   * A previously set start date is removed; use {@link #withDateBetween(Long, Long)} to set both.
   *
   * To remove a filter that was already set, just pass {@code null} as parameter.
   *
   * @param to
   * @return this
   */
  public TicketSearchFilterOptions withDateTo( Long to )
  {
    from = null;
    this.to = to;
    return this;
  }

  /**
   * Filters the tickets by date<br>
   * See {@link #withDateFrom(Long)} and {@link #withDateTo(Long)}.
   *
   * To remove a filter that was already set, just pass {@code null} as parameters.
   *
   * @param from
   * @param to
   * @return this
   */
  public TicketSearchFilterOptions withDateBetween( Long from, Long to )
  {
    this.from = from;
    this.to = to;
    return this;
  }

  /**
   * Whether tickets on the Wiedervorlage list should be hidden as configured.
   *
   * @param hideWiedervorlageTicketsAsConfigured default is true
   * @return this
   */
  public TicketSearchFilterOptions withHideWiedervorlageTicketsAsConfigured( boolean hideWiedervorlageTicketsAsConfigured )
  {
    this.hideWiedervorlageTicketsAsConfigured = hideWiedervorlageTicketsAsConfigured;
    return this;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append( "fieldConditions: " + fieldConditions ).append( "\n" );
    sb.append( "onlyOwnResources=" ).append( onlyOwnResources ).append( "\n" );
    sb.append( "ticketsBundled=" ).append( ticketsBundled ).append( "\n" );
    sb.append( "showWorkflowSlaves=" ).append( showWorkflowSlaves ).append( "\n" );
    sb.append( "hideWiedervorlageTicketsAsConfigured=" ).append( hideWiedervorlageTicketsAsConfigured ).append( "\n" );
    sb.append( "NumOfTickets=" ).append( numOfTickets ).append( "\n" );
    sb.append( "from=" ).append( from ).append( ", to=" ).append( to ).append( "\n" );
    return sb.toString();
  }

  // region getter

  public TicketsToFind getTicketsToFind()
  {
    return ticketsToFind;
  }

  /**
   *
   * @return the field conditions
   */
  public List<FieldCondition> getFieldConditions()
  {
    return fieldConditions;
  }

  public boolean isOnlyOwnResources()
  {
    return onlyOwnResources;
  }

  public boolean isTicketsBundled()
  {
    return ticketsBundled;
  }

  public boolean isShowWorkflowSlaves()
  {
    return showWorkflowSlaves;
  }

  public int getNumOfTickets()
  {
    return numOfTickets;
  }

  public Long getFrom()
  {
    return from;
  }

  public Long getTo()
  {
    return to;
  }

  public boolean isHideWiedervorlageTicketsAsConfigured()
  {
    return hideWiedervorlageTicketsAsConfigured;
  }

  // endregion
}
