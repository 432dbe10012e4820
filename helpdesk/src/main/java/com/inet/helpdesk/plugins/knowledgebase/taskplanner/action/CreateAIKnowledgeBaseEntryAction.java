package com.inet.helpdesk.plugins.knowledgebase.taskplanner.action;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.api.Article;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector;
import com.inet.helpdesk.plugins.knowledgebase.api.PublishState;
import com.inet.helpdesk.plugins.knowledgebase.server.ai.kbcreator.KnowledgeBaseEntryCreationExecutor;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholderUtils;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.api.AIProviderManager;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.TaskPlannerCodes;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Task planner result action for creating a knowledge base entry with AI-generated content.
 * <p>
 * This action generates a knowledge base article using the AI provider (via {@link KnowledgeBaseEntryCreationExecutor})
 * from a configured ticket (one article per ticket when several are resolved from the placeholder) and stores it
 * via {@link KnowledgeBaseConnector}.
 */
public class CreateAIKnowledgeBaseEntryAction extends ResultAction
{

  private final List<Integer> ticketIds;
  private final String categoryValue;
  private final String languageId;
  private final PublishState publishState;
  private final String title;
  private final GUID taskID;
  private final int locationId;

  /**
   * Constructor for a generated AI action instance.
   *
   * @param ticketIds the tickets for which an article should be created. If there are several, an article
   *                  is created for every ticket.
   * @param categoryValue the category value. Can be a category id/path or a placeholder that resolves to one.
   * @param languageId    the language for the article. When empty, no language is passed to the executor.
   * @param publishState  the publish state of the article.
   * @param taskID the task id.
   */
  public CreateAIKnowledgeBaseEntryAction(@Nonnull List<Integer> ticketIds,
                                          @Nonnull String categoryValue,
                                          @Nonnull String languageId,
                                          @Nonnull PublishState publishState,
                                          @Nonnull String title,
                                          @Nullable GUID taskID,
                                          int locationId) {
    this.ticketIds = ticketIds;
    this.categoryValue = categoryValue;
    this.languageId = languageId;
    this.publishState = publishState;
    this.title = title;
    this.taskID = taskID;
    this.locationId = locationId;
  }

  /**
   * Progress goes to 10 once the connector and the AI manager are found, then rises per ticket up
   * to 100. Tickets are handled in list order, and the first failure stops the loop. Articles
   * already stored for earlier tickets stay stored, because nothing here removes them.
   */
  protected void handle(List<JobResultContainer> resultContainers) throws TaskExecutionException {
    setProgress(0);
    try {
      KnowledgeBaseConnector connector = getKnowledgeBaseConnector();
      if (connector == null) {
        throw new IllegalStateException("KnowledgeBaseConnector not available");
      }
      AIProviderManager aiManager = getAIProviderManager();
      if (aiManager == null) {
        throw new IllegalStateException("AIProviderManager not available");
      }

      setProgress(10);

      // Generate one article per ticket
      UserAccount current = getCurrentUserAccount();
      // Without a current user this is 0, but that 0 is never written, because the last editor is
      // only set when an account exists.
      int lastEditorId = current != null ? HDUsersAndGroups.getUserID(current) : 0;

      for (int i = 0; i < ticketIds.size(); i++) {
        Integer ticketId = ticketIds.get(i);

        // Resolve the category (placeholders are resolved per ticket)
        String categoryPath = resolveCategoryPlaceholders(categoryValue, ticketId);
        CategoryVO category = KnowledgeBaseCategoryResolver.resolve(categoryPath);
        // A category id of 0 counts as unresolved, the same as no category.
        if (category == null || category.getId() == 0) {
          // Distinguish an unresolvable ticket category id placeholder from an invalid category selection
          String errorKey = KnowledgeBaseCategoryResolver.isTicketCategoryIdPlaceholder(categoryValue)
              ? "result.createknowledgebaseentry.error.ticketcategory"
              : "result.createknowledgebaseentry.error.category";
          throw new TaskExecutionException(
                  new IllegalArgumentException(KnowledgeBaseServerPlugin.MSG.getMsg(errorKey)),
                  TaskPlannerCodes.GenericExecutionError);
        }

        // Generate the article with the AI provider
        KnowledgeBaseEntryCreationExecutor executor = createExecutor(aiManager, ticketId);
        Article article = executor.getAIGeneratedArticle();

        // Ticket, category and publish state always replace whatever the executor put into the
        // article. Language and title replace it only when they are non-empty, so an empty title
        // keeps the AI-generated one.
        article.setRefTicketId(ticketId);
        article.setCategoryId(category.getId());
        if (languageId != null && !languageId.isEmpty()) {
          article.setLanguageId(languageId);
        }
        article.setPublishState(publishState);
        if (title != null && !title.isEmpty()) {
          article.setTitle(title);
        }
        article.setLastModified(System.currentTimeMillis());
        // The location is applied only for LOCATION. It can still be 0 when the configured
        // location name matched nothing.
        if (publishState == PublishState.LOCATION) {
          article.setLocationId(locationId);
        }

        if (current != null) {
          article.setLastEditorId(lastEditorId);
        }

        connector.createArticle(article);

        // Each ticket adds an equal share of the remaining 90. For example, with 3 tickets
        // progress goes 40, 70, 100. An empty list skips the loop, so there is no division by
        // zero.
        int progress = 10 + (int) Math.round(((i + 1) * 90.0) / ticketIds.size());
        setProgress(progress);
      }

      setProgress(100);
    } catch (TaskExecutionException e) {
      // This is rethrown unchanged so the category error message and code survive instead of being
      // wrapped as a generic failure.
      throw e;
    } catch (ClientMessageException e) {
      // Client messages pass through with code -1 and their own text, and they are not logged.
      throw new TaskExecutionException(-1, e.getMessage(), e);
    } catch (Exception e) {
      // This also covers the IllegalStateException thrown for a missing connector or AI manager.
      KnowledgeBaseServerPlugin.LOGGER.error("Error while creating AI knowledge-base entry", e);
      throw new TaskExecutionException(e, TaskPlannerCodes.GenericExecutionError);
    }
  }

  /**
   * Replaces ticket placeholders in the category value with the current ticket values.
   *
   * @param category the category value.
   * @param ticketId the ticket id.
   * @return the category value with placeholders resolved.
   */
  protected String resolveCategoryPlaceholders(String category, int ticketId) {
    // A value with no "{" or "[" can hold no placeholder and is returned as is. This includes
    // null.
    if (category == null || (!category.contains("{") && !category.contains("["))) {
      return category;
    }

    String resolved = category;
    Map<String, String> placeholderValues = getPlaceholderValuesForTicket(ticketId);
    // Each key is replaced in both the {key} and the [key] form. A null value becomes an empty
    // string, so its placeholder disappears. Placeholders with no matching key stay in the text.
    for (Map.Entry<String, String> entry : placeholderValues.entrySet()) {
      String value = entry.getValue() != null ? entry.getValue() : "";
      String placeholder = "{" + entry.getKey() + "}";
      resolved = resolved.replace(placeholder, value);
      placeholder = "[" + entry.getKey() + "]";
      resolved = resolved.replace(placeholder, value);
    }
    return resolved;
  }

  /**
   * Gets the placeholder values for the current ticket.
   *
   * @param ticketId the ticket id.
   * @return the placeholder values.
   */
  protected Map<String, String> getPlaceholderValuesForTicket(int ticketId) {
    return HDPlaceholderUtils.fillPlaceholderValuesFor(getTicket(ticketId));
  }

  /**
   * Gets the ticket for the given id.
   *
   * @param ticketId the ticket id.
   * @return the ticket, or {@code null} if it does not exist.
   */
  protected @Nullable TicketVO getTicket(int ticketId) {
    return TicketManager.getReader().getTicket(ticketId);
  }

  /**
   * Creates the executor that generates the article with the AI provider.
   *
   * @param aiManager the {@link AIProviderManager}.
   * @param ticketId the ticket id.
   * @return the executor.
   */
  protected KnowledgeBaseEntryCreationExecutor createExecutor(@Nonnull AIProviderManager aiManager, int ticketId) {
    // Without a task id, every call makes a fresh GUID, so each ticket in one run gets a different
    // client id.
    String clientId = this.taskID != null ? this.taskID.toString() : GUID.generateNew().toString();
    // only pass the language to the executor if it was configured
    String langToUse = (this.languageId != null && !this.languageId.isEmpty()) ? this.languageId : null;
    return new KnowledgeBaseEntryCreationExecutor(ticketId, clientId, aiManager, langToUse);
  }

  /**
   * Gets the single instance of the {@link KnowledgeBaseConnector}.
   *
   * @return the {@link KnowledgeBaseConnector}.
   */
  protected KnowledgeBaseConnector getKnowledgeBaseConnector() {
    return ServerPluginManager.getInstance().getSingleInstance(KnowledgeBaseConnector.class);
  }

  /**
   * Gets the current user account.
   *
   * @return the current {@link UserAccount}.
   */
  protected @Nullable UserAccount getCurrentUserAccount() {
    return UserManager.getInstance().getCurrentUserAccount();
  }

  /**
   * Gets the {@link AIProviderManager}.
   *
   * @return the {@link AIProviderManager}.
   */
  protected AIProviderManager getAIProviderManager() {
    return AIProviderManager.getInstance();
  }
}
