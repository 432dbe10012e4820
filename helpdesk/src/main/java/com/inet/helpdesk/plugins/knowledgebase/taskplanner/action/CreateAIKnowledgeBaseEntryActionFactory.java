package com.inet.helpdesk.plugins.knowledgebase.taskplanner.action;

import com.inet.config.ConfigValue;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.api.KBConfigKeys;
import com.inet.helpdesk.plugins.knowledgebase.api.PublishState;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.DataHandler;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholderUtils;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholders;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ai.api.AIProviderManager;
import com.inet.plugin.ai.api.Communicator;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.LinkField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.SelectInputField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The factory that creates the task planner result action instance to create a knowledge base entry
 * with AI-generated content.
 * <p>
 * This action uses the AI provider to generate a knowledge base article (problem/solution from the ticket) and then
 * stores it.
 * <p>
 * The action is only available when an AI provider for the knowledge base is configured and usable. Therefore the
 * action is hidden in the task planner UI (via {@link #isAvailable()}) if no provider is available; otherwise the
 * configuration shows a warning with a link to the AI configuration.
 */
public class CreateAIKnowledgeBaseEntryActionFactory extends ResultActionFactory<CreateAIKnowledgeBaseEntryAction>
{

  /**
   * The internal id for the result action.
   */
  public static final String EXTENSION_NAME = "result.createkbentry.withai";

  /**
   * The ticket reference for the result action.
   */
  public static final String PROPERTY_TICKET_REFERENCE = "ticketReference";

  /**
   * The title for the article.
   */
  public static final String PROPERTY_TITLE = "title";

  /**
   * The category for the article.
   */
  public static final String PROPERTY_CATEGORY_ID = "Category";

  /**
   * The language for the article.
   */
  public static final String PROPERTY_LANGUAGE = "language";

  /**
   * The publish state for the article.
   */
  public static final String PROPERTY_PUBLISH_STATE = "publishState";

  /**
   * The location for the article.
   */
  public static final String PROPERTY_LOCATION = "CustomerLocation";

  /**
   * Config value for the KB AI entry active flag
   */
  private static final ConfigValue<Boolean> KB_ENTRY_ACTIVE =
      new ConfigValue<>(KBConfigKeys.AI_KB_ENTRY_ACTIVE);

  /**
   * Config value for the configured AI provider to use for KB entries.
   */
  private static final ConfigValue<String> AI_KB_ENTRY_PROVIDER =
      new ConfigValue<>(KBConfigKeys.AI_KB_ENTRY_MANUALPROVIDER);

  /**
   * The default constructor for the {@link ResultActionFactory}.
   */
  public CreateAIKnowledgeBaseEntryActionFactory() {
    super(EXTENSION_NAME);
  }

  public List<ResultFlavor> getSupportedFlavors(ResultActionDefinition resultActionDefinition) {
    return Collections.singletonList(ResultFlavor.NONE);
  }

  @Override
  public ResultActionInfo getInformation(@Nullable GUID taskID) {
    String name = KnowledgeBaseServerPlugin.MSG.getMsg("CreateAIKnowledgeBaseEntryAction.Name");
    String description = KnowledgeBaseServerPlugin.MSG.getMsg("CreateAIKnowledgeBaseEntryAction.Description");
    URL iconURL = getClass().getResource("/com/inet/helpdesk/plugins/knowledgebase/server/images/knowledgebase_add_32.svg");
    String helpKey = "taskplanner.action.create-kb-entry-ai";

    List<Field> fields = new ArrayList<>();

    // Check if AI provider for KB entries is available
    boolean aiProviderAvailable = isAIProviderAvailable();

    // When no provider is available, the other fields are still added so the definition stays
    // editable. Saving is blocked later by validate.
    if (!aiProviderAvailable) {
      // Show warning and link to configuration when no provider is available
      LabelField warningLabel = new LabelField(
          "ai.provider.warning",
          "",
          KnowledgeBaseServerPlugin.MSG.getMsg("CreateAIKnowledgeBaseEntryAction.NoProviderWarning")
      );
      fields.add(warningLabel);

      // Link to AI configuration page
      String targetURL = "configmanager/page/configuration.server/dialog/categorygroup.ai";
      // With a known root URL the link is absolute. Otherwise "../" makes it relative to the
      // current page.
      String rootURL = SessionStore.getRootURL();
      if (rootURL != null) {
        targetURL = rootURL + targetURL;
      } else {
        targetURL = "../" + targetURL;
      }
      LinkField configLink = new LinkField(
          "ai.provider.configlink",
          "",
          targetURL,
          KnowledgeBaseServerPlugin.MSG.getMsg("CreateAIKnowledgeBaseEntryAction.ConfigureLink")
      );
      fields.add(configLink);
    }

    // Ticket reference field (required, default placeholder)
    TextField ticketRefField =
        new TextField(PROPERTY_TICKET_REFERENCE, KnowledgeBaseServerPlugin.MSG.getMsg("Field.ARTICLE_REFTICKETID"));
    // The reference can resolve to several tickets in createInstanceFrom, and each of them gets
    // its own article.
    ticketRefField.setValue("{Ticket ID}");
    HDPlaceholders.setPlaceholderDynamicallyForTextFieldInAction(taskID, ticketRefField);
    fields.add(ticketRefField);

    // Title field (optional; automatic default from the ticket subject)
    TextField titleField =
        new TextField(PROPERTY_TITLE, KnowledgeBaseServerPlugin.MSG.getMsg("Field.ARTICLE_TITLE"));
    // The action sets the title only when it is non-empty, so clearing this field keeps the
    // AI-generated title.
    titleField.setValue("{ticket.subject}");
    fields.add(titleField);

    // Category field: input field with custom values and default {ticket.category.id}
    SelectInputField categoryField =
        new SelectInputField(PROPERTY_CATEGORY_ID, KnowledgeBaseServerPlugin.MSG.getMsg("Field.ARTICLE_CATEGORYID"), 4);
    categoryField.setAllowCustomValues(true);
    // This placeholder is resolved separately for each ticket when the action runs. If it cannot
    // be resolved, a ticket-category error is reported instead of the general category error.
    categoryField.setValue("{ticket.category.id}");
    fields.add(categoryField);

    // Language field
    Field languageField = KnowledgeBaseLanguageFieldSupport.createLanguageField(
        PROPERTY_LANGUAGE, KnowledgeBaseServerPlugin.MSG.getMsg("Field.ARTICLE_LANGUAGEID"), getLanguageEntries());
    fields.add(languageField);

    // Publish state field with default INREVIEW
    List<LocalizedKey> publishStateKeys = new ArrayList<>();
    for (PublishState ps : PublishState.values()) {
      publishStateKeys.add(new LocalizedKey(ps.name(), ps.getDisplayName()));
    }
    SelectField publishStateField = new SelectField(
        PROPERTY_PUBLISH_STATE, KnowledgeBaseServerPlugin.MSG.getMsg("Field.ARTICLE_PUBLISHSTATE"), publishStateKeys);
    // Option values are enum names. createInstanceFrom and getSummary turn them back with
    // PublishState.valueOf, so the keys must stay ps.name().
    publishStateField.setValue(PublishState.INREVIEW.name());
    fields.add(publishStateField);

    // Location field: visible only when publish state is LOCATION, IDs as value
    SelectInputField locationField =
        new SelectInputField(PROPERTY_LOCATION, KnowledgeBaseServerPlugin.MSG.getMsg("Field.ARTICLE_LOCATION"), 5);
    locationField.setAllowCustomValues(true);
    // The condition compares against the enum name, matching the option keys built above.
    locationField.setConditions(
        Collections.singletonList(
            FieldCondition.visible(publishStateField, FieldCondition.OP.equals, PublishState.LOCATION.name())
        )
    );
    fields.add(locationField);

    // The first location is preselected. Its id becomes the stored value and its display value is
    // what is shown.
    List<LocationVO> locations = LocationManager.getInstance().getAll(true);
      if (locations != null && !locations.isEmpty()) {
          locationField.setValue(locations.get(0).getId()+"");
          locationField.setDisplay(locations.get(0).getDisplayValue());
      }

    // Explanation label
    LabelField explanationLabel = new LabelField(
        "ai.explanation",
        "",
        KnowledgeBaseServerPlugin.MSG.getMsg("CreateAIKnowledgeBaseEntryAction.AIExplanation")
    );
    fields.add(explanationLabel);

    // Link to the AI ticket list settings
    String targetURL = "configmanager/page/configuration.server/dialog/category.ai.ticketlist";
    String rootURL = SessionStore.getRootURL();
    if (rootURL != null) {
      targetURL = rootURL + targetURL;
    } else {
      targetURL = "../" + targetURL;
    }
    LinkField settingsLink = new LinkField("linkToSettings", "",
                                           targetURL,
                                           KnowledgeBaseServerPlugin.MSG.getMsg("CreateAIKnowledgeBaseEntryAction.LinkToSettings"));
    fields.add(settingsLink);

    return new ResultActionInfo(getExtensionName(), name, description, iconURL, helpKey, fields);
  }

  /**
   * Checks whether an AI provider for KB entry generation is available.
   *
   * @return {@code true} if an AI provider for KB entries is active and supported
   */
  protected boolean isAIProviderAvailable() {
    // All three must hold: the manager exists, the active flag is exactly TRUE (an unset flag
    // counts as off), and the configured provider name resolves to a communicator.
    AIProviderManager manager = AIProviderManager.getInstance();
    if (manager == null) {
      return false;
    }
    if (!(Boolean.TRUE.equals(KB_ENTRY_ACTIVE.get()))) {
      return false;
    }
    String providerName = AI_KB_ENTRY_PROVIDER.get();
    Communicator communicator = manager.resolveCommunicator(providerName);
    return communicator != null;
  }

  /**
   * Normalizes a category path or numeric id.
   *
   * @param rawCategory the raw category value, may be a number (category id) or a path.
   * @return normalized category id String or path, or {@code null} if not resolvable.
   */
  @Nullable public static String normalizeCategoryPath(@Nullable String rawCategory) {
    return KnowledgeBaseCategoryResolver.normalizeCategoryPath(rawCategory);
  }

  /**
   * Checks whether the provided category value represents an intentional empty selection.
   *
   * @param rawCategory the raw category value.
   * @return {@code true} when no category is selected.
   */
  public static boolean isNoneCategorySelection(@Nullable String rawCategory) {
    return KnowledgeBaseCategoryResolver.isNoneCategorySelection(rawCategory);
  }

  @Override
  protected void validate(@Nonnull ResultActionDefinition resultActionDefinition,
                          @Nullable GUID taskID) throws ValidationException {
    String ticketReference = resultActionDefinition.getProperty(PROPERTY_TICKET_REFERENCE);
    // A reference made only of whitespace is rejected just like a missing one.
    if (ticketReference == null || ticketReference.trim().isEmpty()) {
      throw new ValidationException(new String[]{
          KnowledgeBaseServerPlugin.MSG.getMsg("result.createknowledgebaseentry.error.ticketreference")
      });
    }

    String category = resultActionDefinition.getProperty(PROPERTY_CATEGORY_ID);
    KnowledgeBaseCategoryResolver.validate(category);
    KnowledgeBaseLanguageFieldSupport.validateLanguage(
        resultActionDefinition.getProperty(PROPERTY_LANGUAGE), getLanguageEntries());

    String publishStateStr = resultActionDefinition.getProperty(PROPERTY_PUBLISH_STATE);
    // A location is required only for LOCATION. A name that matches no location passes here, and
    // createInstanceFrom then yields id 0.
    if (PublishState.LOCATION.name().equals(publishStateStr)) {
      String location = resultActionDefinition.getProperty(PROPERTY_LOCATION);
      if (location == null || location.trim().isEmpty()) {
        throw new ValidationException(new String[]{
            KnowledgeBaseServerPlugin.MSG.getMsg("result.createknowledgebaseentry.error.location")
        });
      }
    }

    // Ensure that an AI provider for KB entries is available
    if (!isAIProviderAvailable()) {
      throw new ValidationException(new String[]{
          KnowledgeBaseServerPlugin.MSG.getMsg("CreateAIKnowledgeBaseEntryAction.NoProviderWarning")
      });
    }
  }

  @Override
  protected CreateAIKnowledgeBaseEntryAction createInstanceFrom(ResultActionDefinition resultActionDefinition,
                                                                GUID taskID) {
    String ticketReference = resultActionDefinition.getProperty(PROPERTY_TICKET_REFERENCE);
    // One reference may yield several ticket ids.
    List<Integer> ticketIds = HDPlaceholderUtils.getTicketIds(ticketReference);
    String category = resultActionDefinition.getProperty(PROPERTY_CATEGORY_ID);
    String languageId = resultActionDefinition.getProperty(PROPERTY_LANGUAGE);
    // A null language or title becomes "", which meets the action's non-null parameters. There, ""
    // means "not set".
    if (languageId == null) {
      languageId = "";
    }
    // valueOf throws NullPointerException on a missing property and IllegalArgumentException on an
    // unknown name.
    PublishState publishState = PublishState.valueOf(resultActionDefinition.getProperty(PROPERTY_PUBLISH_STATE));
    String title = resultActionDefinition.getProperty(PROPERTY_TITLE);
    if (title == null) {
      title = "";
    }
    int locationId = 0;
    if (PublishState.LOCATION.equals(publishState)) {
      // resolve the location value (either a numeric id or a display value) to an id
      String locationValue = resultActionDefinition.getProperty(PROPERTY_LOCATION);
      if (locationValue != null && !locationValue.trim().isEmpty()) {
        // A value of digits only is taken as an id, so "0012" gives 12. A digit string beyond int
        // range makes parseInt throw NumberFormatException.
        if (locationValue.matches("\\d+")) {
          locationId = Integer.parseInt(locationValue);
        } else {
          // Otherwise the value is matched against display names, ignoring case. The first match
          // wins, and no match gives 0.
          List<LocationVO> locations = LocationManager.getInstance().getAll(true);
          locationId = locations.stream()
              .filter(l -> locationValue.equalsIgnoreCase(l.getDisplayValue()))
              .map(LocationVO::getId)
              .findFirst()
              .orElse(0);
        }
      }
    }
    return new CreateAIKnowledgeBaseEntryAction(ticketIds, category, languageId, publishState, title, taskID, locationId);
  }

  public boolean isAvailable() {
    // The action is offered only when a provider is usable and the user has knowledge base
    // supporter access.
    return isAIProviderAvailable() && SystemPermissionChecker.checkAccess(KnowledgeBaseServerPlugin.KNOWLEDGE_BASE_SUPPORTER);
  }

  /**
   * Gets the selectable languages.
   *
   * @return the language entries.
   */
  protected List<Entry> getLanguageEntries() {
    return DataHandler.getLanguageEntries();
  }

  @Override
  public SummaryInfo getSummary(@Nonnull ResultActionDefinition definition) {
    List<SummaryEntry> entries = new ArrayList<>();

    // Title – falls back to the AI-generated hint when not set
    String titleStr = definition.getProperty(PROPERTY_TITLE);
    entries.add(new SummaryEntry(
        KnowledgeBaseServerPlugin.MSG.getMsg("result.createknowledgebaseentry.summary.title"),
        titleStr != null && !titleStr.isEmpty() ? titleStr : KnowledgeBaseServerPlugin.MSG.getMsg("CreateAIKnowledgeBaseEntryAction.AIGenerated")));

    // Category – resolve ID to full path
    String categoryStr = definition.getProperty(PROPERTY_CATEGORY_ID);
    String categoryDisplay = "";
    if (categoryStr != null && !categoryStr.isEmpty()) {
      // A numeric id is shown as its category path, and an unknown id is shown as the raw number.
      // Placeholders and paths are shown exactly as entered.
      if (categoryStr.matches("\\d+")) {
        // Category ID → resolve to path
        List<CategoryVO> allCategories = CategoryManager.getInstance().getAll(true);
        if (allCategories != null) {
          categoryDisplay = allCategories.stream()
              .filter(cat -> String.valueOf(cat.getId()).equals(categoryStr))
              .map(CategoryVO::getPath)
              .findFirst()
              .orElse(categoryStr);
        } else {
          categoryDisplay = categoryStr;
        }
      } else {
        // Already a path (placeholder value)
        categoryDisplay = categoryStr;
      }
    }
    entries.add(new SummaryEntry(
        KnowledgeBaseServerPlugin.MSG.getMsg("Field.ARTICLE_CATEGORYID"),
        categoryDisplay));

    // Publish State – only shown when set
    String publishStateStr = definition.getProperty(PROPERTY_PUBLISH_STATE);
    if (publishStateStr != null) {
      // This throws IllegalArgumentException if the stored name is no longer a PublishState
      // constant.
      PublishState publishState = PublishState.valueOf(publishStateStr);
      entries.add(new SummaryEntry(
          KnowledgeBaseServerPlugin.MSG.getMsg("result.createknowledgebaseentry.summary.publishstate"),
          publishState.getDisplayName()));
      // Location – resolve ID to display value; always shown when publish state is LOCATION
      if (PublishState.LOCATION.equals(publishState)) {
        String locStr = definition.getProperty(PROPERTY_LOCATION);
        String locDisplay = "";
        // Only ids are looked up. A location entered as a name matches no id and is shown as
        // typed.
        if (locStr != null && !locStr.isEmpty()) {
          List<LocationVO> locations = LocationManager.getInstance().getAll(true);
          if (locations != null) {
            locDisplay = locations.stream()
                .filter(l -> String.valueOf(l.getId()).equals(locStr))
                .map(LocationVO::getDisplayValue)
                .findFirst()
                .orElse(locStr);
          } else {
            locDisplay = locStr;
          }
        }
        entries.add(new SummaryEntry(
            KnowledgeBaseServerPlugin.MSG.getMsg("Field.ARTICLE_LOCATION"),
            locDisplay));
      }
    }

    // Note about AI-generated content
    entries.add(new SummaryEntry(
        KnowledgeBaseServerPlugin.MSG.getMsg("Field.ARTICLE_PROBLEM") + " / " + KnowledgeBaseServerPlugin.MSG.getMsg("Field.ARTICLE_SOLUTION"),
        KnowledgeBaseServerPlugin.MSG.getMsg("CreateAIKnowledgeBaseEntryAction.AIGenerated")));

    return new SummaryInfo(entries);
  }
}
