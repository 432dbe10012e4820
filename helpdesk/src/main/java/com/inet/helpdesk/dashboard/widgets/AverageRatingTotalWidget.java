/*
 * Computes an average rating over the tickets that the account may see and that pass the widget's
 * ticket filter, and shows it as a single value. The search delegate builds the search command
 * from the visibility rule, the ticket filter and the chosen rating field. It turns the matching
 * ticket IDs into an average by reading the rating field's index entries, then pushes the value to
 * the client. The -1 sentinel becomes an empty value. Register and unregister calls are forwarded
 * to the delegate, and the settings UI offers only rating-type fields.
 */
package com.inet.helpdesk.dashboard.widgets;

import com.inet.dashboard.api.AbstractSingleValueDashboardWidget;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.field.SelectOption;
import com.inet.field.fieldtypes.FieldTypeRating;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.dashboard.WidgetTicketSearchDelegate;
import com.inet.helpdesk.dashboard.widgets.util.HDWidgetUtils;
import com.inet.helpdesk.dashboard.widgets.util.TicketFilterUIBuilder;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;

import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * The widget provides the avg rating of all visible tickets in the system that match the ticket filter.
 */
public class AverageRatingTotalWidget extends AbstractSingleValueDashboardWidget implements AbstractTicketWidget
{
  /**
   * Holds all search and push logic for this widget. Each client registration and unregistration
   * goes through this single instance.
   */
  private WidgetTicketSearchDelegate<Double> delegate = new WidgetTicketSearchDelegate<Double>()
  {
    @Override
    protected void onDataChanged( Double result, @Nonnull ClientWidgetKey clientKey,
                                  @Nonnull Map<String, Object> settings )
    {
      // The field is looked up again here because it may have been removed after the value was
      // computed. In that case the client gets an error message instead of a value.
      String fieldKey = (String)settings.get( "ratingField" );
      TicketField<?> field = Tickets.getFieldByKey( fieldKey );
      if( field == null )
      {
        sendError( clientKey,
                   MSG.getMsg( "helpdesk.error.fieldDoesNotExist", fieldKey ) );
        return;
      }

      // A -1 from searchResultToValue is sent as an empty string, so the client shows no number
      // rather than -1.
      sendValue( clientKey, result.intValue() == -1 ? "" : result, settings );
    }

    @Nonnull
    @Override
    protected SearchCommand createSearchCommand( @Nonnull GUID accountID, boolean forListenerElseForQuery,
                                                 @Nonnull Map<String, Object> settings )
    {
      AndSearchExpression exp = new AndSearchExpression();

      SearchExpression globalSearchExpressionForAllVisibleTickets = TicketManager
        .getReader()
        .getGlobalSearchExpressionForAllVisibleTickets( accountID,
                                                        ClientLocale.getThreadLocale() );

      // When the reader returns no visibility expression, only the filter and field conditions
      // below constrain the search.
      if( globalSearchExpressionForAllVisibleTickets != null )
      {
        exp.add( globalSearchExpressionForAllVisibleTickets );
      }

      HDWidgetUtils.addTicketFilterToExpression( exp, settings );
      String leftOperand = (String)settings.get( "ratingField" );
      // With no rating field chosen, the search is constrained on the initial step ID equal to an
      // empty string instead of on a rating field.
      if( StringFunctions.isEmpty( leftOperand ) )
      {
        exp.add( new SearchCondition( Tickets.ATTRIBUTE_INITIAL_REA_STEP_ID.getKey(),
                                      SearchCondition.SearchTermOperator.Equals,
                                      "" ) );
      }
      else
      {
        exp.add( new SearchCondition( leftOperand, SearchCondition.SearchTermOperator.StartsWith, "" ) );
      }

      return new SearchCommand( new SearchExpression[]{ exp } );
    }

    @Override
    protected Double searchResultToValue( Set<Integer> tickets, Map<String, Object> settings )
    {
      String fieldKey = (String)settings.get( "ratingField" );
      TicketField<?> field = Tickets.getFieldByKey( fieldKey );
      // Only a field that has a search tag and a rating field type can be summed. Any other field
      // yields -1.
      if( field != null && field.getSearchTag() != null && field.getFieldType() instanceof FieldTypeRating )
      {
        long sum = 0;
        IndexSearchEngine<Integer> searchEngine = TicketManager.getReader().getSearchEngine();
        SearchTag ratingTag = searchEngine.getTag( field.getSearchTag().getTag() );
        if( ratingTag == null )
        {
          return -1D;
        }
        Iterator<Entry<Integer, Set<Integer>>> valueIterator;
        // The iterator walks the index entries of the rating tag, keeping only entries for ticket
        // IDs in the result set. Each entry maps one stored value to the tickets that hold it.
        valueIterator = searchEngine.createEntryIterator( field.getSearchTag(), null,
                                                          i -> tickets.contains( i ) );
        while( valueIterator.hasNext() )
        {
          Entry<Integer, Set<Integer>> next = valueIterator.next();
          // Each stored value is weighted by the number of tickets holding it.
          sum += next.getKey() * next.getValue().size();
        }

        // The denominator is the size of the whole result set. For example, values 8 and 6 on two
        // tickets give sum 14, then 14 / 2 = 7, and the final division by 2 gives 3.5. An empty
        // result set yields -1 instead of dividing by zero.
        return tickets.size() == 0 ? -1D : (double)sum / tickets.size() / 2;
      }
      return -1D;
    }

    @Override
    protected Set<String> dataRelevantKeys()
    {
      Set<String> dataRelevantKeys = super.dataRelevantKeys();
      // Adds the rating field to the keys inherited from the delegate, so changing the field
      // setting counts as a data-relevant change.
      dataRelevantKeys.add( "ratingField" );
      return dataRelevantKeys;
    }
  };

  public AverageRatingTotalWidget()
  {
    super( "helpdesk.averageRatingTotal", null, null );
  }

  @Override
  public URL getIcon()
  {
    return getClass().getResource( "rating.svg" );
  }

  @Nonnull
  @Override
  public UIBuilder getUIBuilder()
  {
    // The key prefix is the extension name followed by a dot.
    return new TicketFilterUIBuilder( MSG, getExtensionName() + "." );
  }

  @Override
  protected void appendSetting( @Nonnull UIBuilder ui )
  {
    UIGroup group =  ui.group( "", MSG.getMsg( "data.options" ) );

    // Only fields whose type is a rating type are offered in the selection.
    List<@Nonnull SelectOption> availableFields = Tickets.getAllTicketFields()
                                                         .stream()
                                                         .filter( f -> f.getFieldType() instanceof FieldTypeRating )
                                                         .map( f -> new SelectOption( f.getKey(), f.getLabel() ) )
                                                         .collect( Collectors.toList() );
    group.select().options( "ratingField", MSG.getMsg( "helpdesk.averagerating.field" ), "", availableFields );
    // Saving is rejected when the ratingField key is absent or null.
    ui.validator( settings -> {
      Object field = settings.get( "ratingField" );
      if( field == null )
      {
        throw new ClientMessageException( MSG.getMsg( "helpdesk.averagerating.field.missing" ) );
      }
    } );
    
    HDWidgetUtils.appendTicketFilterOption( ui, MSG, group );
    
    // default value for Overwrite max Range
    ui.defaultValue( "max_value", 5 );
    // default value for representation
    ui.defaultValue( "representation", "rating" );
  }

  @Override
  public void register( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition )
  {
    delegate.register( clientID, definition );
  }

  @Override
  public void unregister( @Nonnull String clientId, @Nonnull DashboardWidgetDefinition definition )
  {
    delegate.unregister( clientId, definition );
  }
  
  @Nonnull
  @Override
  public String getDefaultLabel( @Nonnull Map<String, Object> settings )
  {
    return "";
  }
}
