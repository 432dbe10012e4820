/*
 * Builds a two-level ticket view grouping for processes. At the top level, each process name the
 * search index knows becomes a ProcessesView, labelled with a count of its process instances.
 * Inside a ProcessesView, each main ticket that has child tickets becomes a SingleProcessView,
 * capped at 200. Sub view ids record their level by prefix: PROCESS followed by the
 * Base64url-encoded lowercase process name, or SINGLE followed by the main ticket id, and
 * getConditionSupplier decodes them again. One process instance is matched by an OR of ticketid
 * and the main-ticket attribute; this is used by the condition supplier and by patchSearchCommand
 * when the filter id is an Integer.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.internal.search;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.TicketViewSearchEvaluationContext;
import com.inet.helpdesk.core.ticketview.subview.SimpleSubViewGrouping;
import com.inet.helpdesk.core.ticketview.subview.SubView;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.TicketProcessManagerImpl;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.fields.TicketAttributeProcessChildTickets;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.FieldDisplayNameProvider;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

public class ProcessSubViewGrouping extends SimpleSubViewGrouping {

  /**
   * getConditionSupplier drops the first character of a sub id and branches on it, so each prefix
   * must stay exactly one character long.
   */
  private static final String SINGLE = "s";
  private static final String PROCESS = "p";

  public ProcessSubViewGrouping() {
    super("ticketprocess");
  }

  @Override
  public String getDisplayName() {
    return FieldDisplayNameProvider.getDisplayNameFor(TicketProcessManager.MSG, TicketProcessManager.ATTRIBUTE_PROCESS.getKey());
  }

  @Override
  public String getDescription() {
    return FieldDisplayNameProvider.getDisplayNameFor(TicketProcessManager.MSG, TicketProcessManager.ATTRIBUTE_PROCESS.getKey() + ".view.description");
  }

  @Override
  public void appendMarker(SearchCommand command) {
    super.appendMarker(command);

    // Added as a boosting expression on top of the marker the superclass appends, not as a filter
    // condition.
    SearchCondition marker = new SearchCondition("subject", SearchCondition.SearchTermOperator.StartsWith, "");
    command.addBoostingExpression(marker);
  }

  @Override
  public List<SubView<?>> getSubViews(@Nonnull TicketViewFactory parent, @Nonnull GUID accountID, Locale locale, @Nonnull Set<Integer> tickets, @Nonnull TicketViewSearchEvaluationContext searchContext) {
    IndexSearchEngine<Integer> engine = TicketManager.getReader().getSearchEngine();
    List<SubView<?>> result = new ArrayList<>();
    // Inside a process view, the sub views are the instances of that process; at the top level
    // (else branch), they are the processes themselves.
    if (parent instanceof ProcessesView) {
      String processName = ((ProcessesView)parent).getFilterID();
      SearchCommand createSearchCommand = createSearchCommand(parent, accountID, locale, engine, searchContext);
      // Narrows the parent's search to tickets of this process that have no main ticket, do have
      // child tickets and whose bundleslave tag is "0", so each hit heads one instance.
      createSearchCommand.getSearchExpression().add(new SearchCondition("ticketprocess", SearchCondition.SearchTermOperator.Equals, processName));
      createSearchCommand.getSearchExpression().add(new SearchCondition(TicketProcessManager.ATTRIBUTE_MAIN_TICKET.getKey(), SearchCondition.SearchTermOperator.Equals, null));
      createSearchCommand.getSearchExpression().add(new SearchCondition("process.hasChild", SearchCondition.SearchTermOperator.Equals, TicketAttributeProcessChildTickets.Searchtag.TRUE));
      createSearchCommand.getSearchExpression().add(new SearchCondition("bundleslave", SearchCondition.SearchTermOperator.Equals, "0"));

      Set<Integer> search = searchContext.simpleSearch(engine, createSearchCommand);
      List<Integer> sorted = new ArrayList<Integer>(search);
      // Sorting by ascending ticket id makes the 200-entry cap keep the lowest ids and gives a
      // stable order.
      sorted.sort((a, b) -> a.compareTo(b));
      if (sorted.size() > 200) {
        // only create the SingleProcess views for the first 200 tickets
        sorted = sorted.subList(0, 200);
      }
      sorted.forEach(id -> {
        // Tickets are read with the system reader; an id it cannot resolve is skipped. Labels look
        // like "#17 Printer broken".
        TicketVO ticket = TicketManager.getReaderForSystem().getTicket(id);
        if (ticket!=null) {
          // The single view is attached to the process view's own parent, not to the process view
          // itself.
          result.add(new SingleProcessView(((ProcessesView)parent).getParent(), id, "#" + id + " " + ticket.getSubject()));
        }
      });
    } else {
      // Iterates the display values of the process search tag taken from the engine.
      Iterator<String> it = engine.createDisplayValuesIterator(TicketProcessManager.ATTRIBUTE_PROCESS.getSearchTag(), "");
      // Maps the names of the processes known to the manager to their descriptions, so known names
      // need no extra search.
      Map<String, String> descriptions = new HashMap<>();
      for (TicketProcess process : TicketProcessManagerImpl.INSTANCE.getProcesses()) {
        descriptions.put(process.getName(), process.getDescription());
      }

      while (it.hasNext()) {
        String name = it.next();
        // The index value is kept for counting, because name may be replaced below by the name of
        // the process attached to a ticket.
        String originalName = name;

        String description = descriptions.get(name);
        // A name not found in the map is resolved through the process of one ticket carrying that
        // name; if no ticket or no process is found, the index name and a null description remain.
        if (!descriptions.containsKey(name)) {
          SearchCommand command = new SearchCommand(locale, new SearchExpression[] {
              new SearchCondition("ticketprocess", SearchCondition.SearchTermOperator.Equals, name.toLowerCase())
          });
          // we know the current process definition version only for one of the tickets of this process. Grab it here and take the properties for the output.
          Set<Integer> tickets2 = searchContext.simpleSearch(engine, command);
          if (!tickets2.isEmpty()) {
            // use a privileged scope so that no access check on tickets cancels the lookup
            try (UserAccountScope s = UserAccountScope.createPrivileged()) {
            // Any single ticket of the result is taken; the set's iteration order decides which
            // one.
            TicketVO ticket = TicketManager.getReaderForSystem().getTicket(tickets2.iterator().next());
            TicketProcess process = TicketProcessManager.getProcessOfTicket(ticket);
            if (process != null) {
                name = process.getName();
                description = process.getDescription();
              }
            }
          }
        }
        // Counts with the lowercase index name, the same form the ticketprocess conditions use
        // elsewhere in this class.
        int processCount = determineProcessCount(parent, accountID, locale, engine, originalName.toLowerCase(), searchContext);

        String processStr = TicketProcessManager.MSG.getMsg("view.process.tooltip", processCount);
        // Example: with 3 instances and description "Onboarding", the tooltip is the localized
        // count text, a blank line, then "Onboarding". An empty description leaves only the count
        // text.
        if (StringFunctions.isEmpty(description)) {
          description = processStr;
        } else {
          description = processStr + "\n\n" + description;
        }
        String size = " (" + TicketProcessManager.MSG.getMsg("view.process.active", processCount) + ")";
        // The key is the lowercase name; ProcessesView Base64-encodes it into the view id, and
        // getConditionSupplier decodes it and lowercases it again.
        result.add(new ProcessesView(parent, name.toLowerCase(), name + size, description));
      }
    }
    return result;
  }

  /**
   * Counts distinct process instances among this process's tickets that the parent view's search
   * returns, leaving out tickets whose bundleslave tag is not "0".
   */
  private int determineProcessCount(TicketViewFactory parent, GUID accountID, Locale locale, IndexSearchEngine<Integer> engine, String processName, TicketViewSearchEvaluationContext searchContext) {
    SearchCommand createSearchCommand = createSearchCommand(parent, accountID, locale, engine, searchContext);
    createSearchCommand.getSearchExpression().add(new SearchCondition("ticketprocess", SearchCondition.SearchTermOperator.Equals, processName));
    createSearchCommand.getSearchExpression().add(new SearchCondition("bundleslave", SearchCondition.SearchTermOperator.Equals, "0"));
    Set<Integer> ticketsVisibleForUser = searchContext.simpleSearch(engine, createSearchCommand);
    // With zero or one ticket, the ticket count equals the instance count, so the index walk is
    // skipped.
    if (ticketsVisibleForUser.size() < 2) {
      return ticketsVisibleForUser.size();
    }

    Set<Integer> mainTickets = new HashSet<>();
    SearchTag searchTag = engine.getTag(TicketProcessManager.ATTRIBUTE_MAIN_TICKET.getKey());
    // Walks the main-ticket index entries of the visible tickets. A null key groups tickets
    // without a main ticket, and each of them counts as its own instance; any other key adds that
    // main ticket id. Example: tickets 5, 6 and 7, where 6 and 7 have main ticket 5, give {5}, so
    // the count is 1.
    Iterator<Map.Entry<Integer, Set<Integer>>> it = engine.createEntryIterator(searchTag, null, id -> ticketsVisibleForUser.contains(id));
    while (it.hasNext()) {
      Map.Entry<Integer, Set<Integer>> entry = it.next();
      Integer attrMainTicket = entry.getKey();
      if (attrMainTicket == null) {
        mainTickets.addAll(entry.getValue());
      } else {
        mainTickets.add(attrMainTicket);
      }
    }
    return mainTickets.size();
  }

  @Override
  protected Supplier<SearchExpression> getConditionSupplier(String subID, boolean hideSubnodeTickets) {
    // An empty sub id yields no condition.
    if (subID.isEmpty()) {
        return null;
      }
    String id = subID.substring(1);
    if (subID.startsWith(SINGLE)) {
      return () -> getSingleProcessExpression(id);
    } else {
      // View for one process
      String decodedId = new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8).toLowerCase();
      return super.getConditionSupplier(decodedId, hideSubnodeTickets);
    }
  }
  @Override
  public void patchSearchCommand(Object id, @Nonnull SearchCommand command, @Nonnull GUID accountID, @Nonnull TicketViewSearchEvaluationContext searchContext) {
    // An Integer filter id comes from SingleProcessView: every Equals condition on this grouping's
    // key is removed and replaced by the single-instance OR expression. Other ids are handled by
    // the superclass.
    if (id instanceof Integer) {
      AndSearchExpression expressions = command.getSearchExpression();
      Iterator<SearchExpression> it = expressions.iterator();
      while (it.hasNext()) {
        SearchExpression expr = it.next();
        if (expr.getType() == SearchExpression.Type.Condition) {
          SearchCondition cond = (SearchCondition)expr;
          if (getKey().equals(cond.getLeftOperand())) {
            switch (cond.getOperator()) {
              case Equals: {
                // Removal goes through the iterator, so the AND list is not changed behind the
                // running loop.
                it.remove();
                break;
              }
              default: {
              }
            }
          }
        }
      }
      expressions.add(getSingleProcessExpression(id));
    } else {
      super.patchSearchCommand(id, command, accountID, searchContext);
    }
  }

  private static SearchCommand createSearchCommand(TicketViewFactory parent, GUID accountID, Locale locale, IndexSearchEngine<Integer> engine, TicketViewSearchEvaluationContext searchContext) {
    // Sub view parents build their command with the search context; other factories use the
    // variant without it.
    if (parent instanceof SubView) {
      return ((SubView<?>)parent).createSearchCommand(accountID, locale, engine, searchContext);
    } else {
      return parent.createSearchCommand(accountID, locale, engine);
    }
  }

  private OrSearchExpression getSingleProcessExpression(Object _id) {
    OrSearchExpression or = new OrSearchExpression();
    // Matches the main ticket itself by ticketid and each of its children by the main-ticket
    // attribute.
    or.add(new SearchCondition("ticketid", SearchCondition.SearchTermOperator.Equals, _id));
    or.add(new SearchCondition(TicketProcessManager.ATTRIBUTE_MAIN_TICKET.getKey(), SearchCondition.SearchTermOperator.Equals, _id));
    return or;
  }

  @Override
  public String getPreconfiguredDefaultSearchPhrase() {
    // Default phrase that limits statusid to at least 0 and below 300.
    return "statusid:<\"300\" statusid:>=\"0\"";
  }

  @Override
  public String getPreconfiguredDefaultViewName() {
    // Returned as the preconfigured default view name, exactly as written here.
    return "Prozess";
  }

  private class ProcessesView extends SubView<String> {

    private final String filterID;

    public ProcessesView(@Nonnull TicketViewFactory parent, String key, String displayName, String description) {
      // The id is PROCESS plus the URL-safe Base64 of the UTF-8 key, so any process name fits into
      // an id; the raw key stays in filterID for the instance search.
      super(parent, ProcessSubViewGrouping.this, PROCESS + Base64.getUrlEncoder().encodeToString(key.getBytes(StandardCharsets.UTF_8)), displayName, description, null);
      filterID = key;
    }

    @Override
    public SubViewGroupingDefinition getSubViewGrouping() {
      return ProcessSubViewGrouping.this;
    }

    @Override
    public String getFilterID() {
      return filterID;
    }

  }

  private class SingleProcessView extends SubView<String> {

    private final Integer mainTicketId;

    public SingleProcessView(@Nonnull TicketViewFactory parent, Integer mainTicketId, String displayName) {
      // The id is SINGLE plus the ticket id, for example "s17", which getConditionSupplier splits
      // back into the prefix and "17".
      super(parent, ProcessSubViewGrouping.this, SINGLE + mainTicketId, displayName, null, null);
      this.mainTicketId = mainTicketId;
    }

    @Override
    public Object getFilterID() {
      return mainTicketId;
    }

    @Override
    public Map<String, String> getSubtypeProperties() {
      // Exposes the main ticket id as a string under the ticketprocess.overview property.
      return Map.of("ticketprocess.overview", mainTicketId.toString());
    }

  }
}
