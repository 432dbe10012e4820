/*
 * Creates one knowledge-base article per referenced ticket when a task runs. The factory passes in
 * settings that are already parsed. For each ticket, handle substitutes that ticket's placeholder
 * values into the configured category and resolves the result through
 * KnowledgeBaseCategoryResolver. It then fills an Article from the fixed title, problem, solution,
 * language and publish state, and hands it to the connector. The connector, ticket data and
 * current user are obtained through protected lookup methods that a subclass can override.
 */
package com.inet.helpdesk.plugins.knowledgebase.taskplanner.action;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.api.Article;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector;
import com.inet.helpdesk.plugins.knowledgebase.api.PublishState;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholderUtils;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.TaskPlannerCodes;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class CreateKnowledgeBaseEntryAction extends ResultAction
{

    private final List<Integer> ticketIds;

    /**
     * Raw category setting: an ID, a backslash path or a placeholder. It is resolved again for
     * each ticket in handle, so one action can file articles into different categories.
     */
    private final String categoryValue;

    private final String languageId;

    private final PublishState publishState;

    private final String title;

    private final String problem;

    private final String solution;

    private final GUID taskID;

    /**
     * Copied onto the article only when publishState is LOCATION; it is 0 when the factory found
     * no matching location.
     */
    private final int locationId;

    /**
     * Create an action with all parameters
     *
     * @param ticketIds the ticket ids
     * @param categoryValue the selected category or its placeholder
     * @param languageId Language ID for the knowledge base entry
     * @param publishState Publish state for the knowledge base entry
     * @param title Title for the knowledge base entry
     * @param problem Problem description for the knowledge base entry
     * @param solution Solution description for the knowledge base entry
     * @param taskID the task id on which this action works
     * @param locationId customer location ID
     */
    public CreateKnowledgeBaseEntryAction( List<Integer> ticketIds, String categoryValue, String languageId,
                                           PublishState publishState, String title, String problem, String solution,
                                           @Nullable GUID taskID, int locationId)
    {
        this.ticketIds = ticketIds;
        this.categoryValue = categoryValue;
        this.languageId = languageId;
        this.publishState = publishState;
        this.title = title;
        this.problem = problem;
        this.solution = solution;
        this.taskID = taskID;
        this.locationId = locationId;
    }

    @Override
    protected void handle(List<JobResultContainer> previousResults) throws TaskExecutionException
    {
        setProgress(0);

        try {
            KnowledgeBaseConnector connector = getKnowledgeBaseConnector();
            if (connector == null) {
                throw new IllegalStateException("KnowledgeBaseConnector not available");
            }

            var currentUser = getCurrentUserAccount();
            // Computed once for the whole run. The 0 is only a filler and is never written,
            // because the editor is set below only when a user is present.
            int lastEditorId = currentUser != null ? HDUsersAndGroups.getUserID(currentUser) : 0;

            // An empty ticket list skips the loop, creates nothing and still reports 100 percent.
            // An exception for one ticket ends the run, and this method does not undo articles
            // already passed to the connector for earlier tickets.
            for (int i = 0; i < ticketIds.size(); i++) {
                Integer ticketId = ticketIds.get(i);
                CategoryVO category = KnowledgeBaseCategoryResolver.resolve(
                        resolveCategoryPlaceholders(categoryValue, ticketId));
                // An ID of 0 is treated like no category. The message key depends on the
                // configured value, not the resolved one: a ticket-category placeholder points the
                // user at the ticket's own category, anything else at the action's setting.
                if (category == null || category.getId() == 0) {
                    String errorKey = KnowledgeBaseCategoryResolver.isTicketCategoryIdPlaceholder(categoryValue)
                            ? "result.createknowledgebaseentry.error.ticketcategory"
                            : "result.createknowledgebaseentry.error.category";
                    throw new TaskExecutionException(new IllegalArgumentException(
                            KnowledgeBaseServerPlugin.MSG.getMsg(errorKey)),
                            TaskPlannerCodes.GenericExecutionError);
                }

                Article article = new Article();
                article.setRefTicketId(ticketId);
                article.setCategoryId(category.getId());
                article.setLanguageId(languageId);
                article.setPublishState(publishState);
                article.setTitle(title);
                article.setProblem(problem);
                article.setSolution(solution);
                article.setLastModified(System.currentTimeMillis());

                if (publishState == PublishState.LOCATION) {
                    article.setLocationId(locationId);
                }

                // Set the current user as editor if available
                if (currentUser != null) {
                    article.setLastEditorId(lastEditorId);
                }

                connector.createArticle(article);
                // Progress after each ticket, rounded: with 3 tickets it reports 33, 67 and 100.
                setProgress((int) Math.round(((i + 1) * 100.0) / ticketIds.size()));
            }

            setProgress(100);
        } catch (TaskExecutionException e) {
            // Rethrown unchanged so category errors keep their message and are neither logged nor
            // wrapped again.
            throw e;
        } catch (Exception ex) {
            // Everything else, including the missing-connector state above, is logged and wrapped
            // as a generic execution error.
            KnowledgeBaseServerPlugin.LOGGER.error("Error while creating knowledge-base entry", ex);
            throw new TaskExecutionException(ex, TaskPlannerCodes.GenericExecutionError);
        }
    }

    protected String resolveCategoryPlaceholders(String categoryValue, int ticketId)
    {
        // Values without any brace or bracket skip the ticket lookup entirely, so a fixed ID or
        // path costs no ticket read per ticket.
        if (categoryValue == null || (!categoryValue.contains("{") && !categoryValue.contains("["))) {
            return categoryValue;
        }

        String resolved = categoryValue;
        // Both the {key} and [key] spellings are replaced. A null value becomes an empty string,
        // and placeholders with no entry in the map stay as text. For example, an entry with key K
        // and value 17 turns "{K}" into "17", which the resolver then reads as a category ID.
        for (var entry : getPlaceholderValuesForTicket(ticketId).entrySet()) {
            String value = entry.getValue() != null ? entry.getValue() : "";
            resolved = resolved.replace("{" + entry.getKey() + "}", value)
                    .replace("[" + entry.getKey() + "]", value);
        }
        return resolved;
    }

    protected Map<String, String> getPlaceholderValuesForTicket(int ticketId)
    {
        return HDPlaceholderUtils.fillPlaceholderValuesFor(getTicket(ticketId));
    }

    @Nullable
    protected TicketVO getTicket(int ticketId)
    {
        return TicketManager.getReader().getTicket(ticketId);
    }

    protected KnowledgeBaseConnector getKnowledgeBaseConnector()
    {
        return ServerPluginManager.getInstance().getSingleInstance(KnowledgeBaseConnector.class);
    }

    @Nullable
    protected UserAccount getCurrentUserAccount()
    {
        return UserManager.getInstance().getCurrentUserAccount();
    }
}
