/*
 * Registers the task-planner action that creates knowledge-base articles and turns its stored
 * settings into a CreateKnowledgeBaseEntryAction. getInformation describes the editor fields and
 * their defaults, validate checks a saved definition, createInstanceFrom parses the same
 * properties into the action's constructor arguments, and getSummary renders them for display. The
 * category is kept as the raw text the user entered: it is checked here through
 * KnowledgeBaseCategoryResolver and resolved per ticket only when the action runs. The location,
 * by contrast, is turned into a numeric ID here. The PROPERTY_ constants are the keys the fields
 * are stored under and read back from.
 */
package com.inet.helpdesk.plugins.knowledgebase.taskplanner.action;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.api.PublishState;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.DataHandler;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholderUtils;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholders;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.SelectInputField;
import com.inet.taskplanner.server.api.field.TextAreaField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CreateKnowledgeBaseEntryActionFactory extends ResultActionFactory<CreateKnowledgeBaseEntryAction>
{

    /**
     * The extension name which is used in the config and to identify ths action.
     */
    public static final String EXTENSION_NAME = "result.createkbentry";

    /**
     * The definition property for the ticket IDs/names.
     */
    public static final String PROPERTY_TICKET_REFERENCE = "ticketReference";

    /**
     * The definition property for the knowledge base entry title.
     */
    public static final String PROPERTY_TITLE = "title";


    /**
     * The definition property for the knowledge base entry category ID.
     */
    public static final String PROPERTY_CATEGORY_ID = "Category";

    /**
     * The definition property for the knowledge base entry language.
     */
    public static final String PROPERTY_LANGUAGE = "language";

    /**
     * The definition property for the knowledge base entry publication state.
     */
    public static final String PROPERTY_PUBLISH_STATE = "publishState";

    /**
     * The definition property for the knowledge base entry problem description.
     */
    public static final String PROPERTY_PROBLEM = "problem";

    /**
     * The definition property for the knowledge base entry solution description.
     */
    public static final String PROPERTY_SOLUTION = "solution";

    /**
     * The definition property for the knowledge base entry location.
     */
    public static final String PROPERTY_LOCATION = "CustomerLocation";

    /**
     * The definition property for the stored custom location value.
     */
    public static final String PROPERTY_LOCATION_CUSTOM = "locationCustom";

    private static final String LOCATION_OTHER_VALUE = "__OTHER__";

    /**
     * Creates the action, extension name is needed for the editable config.
     */
    public CreateKnowledgeBaseEntryActionFactory()
    {
        super(EXTENSION_NAME);
    }

    @Override
    public List<ResultFlavor> getSupportedFlavors(ResultActionDefinition definition)
    {
        return Collections.singletonList(ResultFlavor.NONE);
    }

    @Override
    public ResultActionInfo getInformation(@Nullable GUID taskID)
    {
        String name = KnowledgeBaseServerPlugin.MSG.getMsg("CreateKnowledgeBaseEntryAction.Name");
        String description = KnowledgeBaseServerPlugin.MSG.getMsg("CreateKnowledgeBaseEntryAction.Description");
        URL iconURL = getClass().getResource("/com/inet/helpdesk/plugins/knowledgebase/server/images/knowledgebase_add_32.svg");
        String helpKey = "taskplanner.action.create-kb-entry";

        List<Field> fields = new ArrayList<>();

        // Add field for ticket references
        TextField ticketReference = new TextField(PROPERTY_TICKET_REFERENCE,
                                                  KnowledgeBaseServerPlugin.MSG.getMsg("Field.ARTICLE_REFTICKETID"));
        // Default reference is the placeholder for the triggering ticket's ID; createInstanceFrom
        // turns the stored text into a list of ticket IDs.
        ticketReference.setValue("{Ticket ID}");
        HDPlaceholders.setPlaceholderDynamicallyForTextFieldInAction(taskID, ticketReference);
        fields.add(ticketReference);

        // Add field for title
        TextField titleField = new TextField(PROPERTY_TITLE,
                                             KnowledgeBaseServerPlugin.MSG.getMsg("Field.ARTICLE_TITLE"));
        // The title, problem and solution defaults are ticket placeholders. Unlike the category,
        // the action in this document substitutes nothing in them and stores the text it receives.
        titleField.setValue("{ticket.subject}");
        fields.add(titleField);


        // Add field for category ID
        SelectInputField categoryField =
                new SelectInputField(PROPERTY_CATEGORY_ID,
                                     KnowledgeBaseServerPlugin.MSG.getMsg("Field.ARTICLE_CATEGORYID"),
                                     4);
        // Custom values let the user type an ID, a backslash path or a placeholder instead of
        // picking an option. The default is the ticket-category placeholder, which validate
        // accepts without a lookup.
        categoryField.setAllowCustomValues(true);
        CategoryManager.getInstance().getAll(true);
        categoryField.setValue(KnowledgeBaseCategoryResolver.TICKET_CATEGORY_ID_PLACEHOLDER);
        fields.add(categoryField);

        // Add field for language ID
        fields.add(KnowledgeBaseLanguageFieldSupport.createLanguageField(PROPERTY_LANGUAGE,
                                                                         KnowledgeBaseServerPlugin.MSG.getMsg("Field.ARTICLE_LANGUAGEID"),
                                                                         getLanguageEntries()));

        // Add field for publish state
        List<LocalizedKey> psOptions = new ArrayList<>();
        // One option per enum constant, stored by constant name so createInstanceFrom and
        // getSummary can read it back with PublishState.valueOf.
        for (PublishState ps : PublishState.values()) {
            psOptions.add(new LocalizedKey(ps.name(), ps.getDisplayName()));
        }
        SelectField publishField =
                new SelectField(PROPERTY_PUBLISH_STATE,
                                KnowledgeBaseServerPlugin.MSG.getMsg("Field.ARTICLE_PUBLISHSTATE"),
                                psOptions);
        publishField.setValue(PublishState.INREVIEW.name());
        fields.add(publishField);

        SelectInputField locationField =
                new SelectInputField(PROPERTY_LOCATION,
                                     KnowledgeBaseServerPlugin.MSG.getMsg("Field.ARTICLE_LOCATION"),
                                     5);
        // Custom text is allowed, so the stored value may be a numeric location ID or a display
        // name; createInstanceFrom handles both.
        locationField.setAllowCustomValues(true);
        locationField.setValue("");
        // Shown only while the publish state is LOCATION, which is the only case in which validate
        // and createInstanceFrom read this property.
        locationField.setConditions(Collections.singletonList(
                FieldCondition.visible(publishField, FieldCondition.OP.equals, PublishState.LOCATION.name())));
        fields.add(locationField);

        // Add field for problem description
        TextField problemField = new TextField(PROPERTY_PROBLEM,
                                               KnowledgeBaseServerPlugin.MSG.getMsg("Field.ARTICLE_PROBLEM"));
        problemField.setValue("{ticket.inquirytext}");
        fields.add(problemField);

        // Add field for solution description
        TextAreaField solutionField = new TextAreaField(PROPERTY_SOLUTION,
                                                        KnowledgeBaseServerPlugin.MSG.getMsg("Field.ARTICLE_SOLUTION"));
        solutionField.setValue("{ticket.reastephistory}");
        fields.add(solutionField);

        // Return the information
        return new ResultActionInfo(getExtensionName(), name, description, iconURL, helpKey, fields);
    }

    @Override
    protected void validate(@Nonnull ResultActionDefinition definition, @Nullable GUID taskID) throws ValidationException
    {
        // Validate all required fields are present
        String ticketReference = definition.getProperty(PROPERTY_TICKET_REFERENCE);
        if (ticketReference == null || ticketReference.trim().isEmpty()) {
            throw new ValidationException(KnowledgeBaseServerPlugin.MSG.getMsg(
                    "result.createknowledgebaseentry.error.ticketreference"));
        }

        String categoryId = definition.getProperty(PROPERTY_CATEGORY_ID);
        // The category must be the ticket-category placeholder, an existing ID or an existing
        // path; a deleted category or any other placeholder is rejected.
        KnowledgeBaseCategoryResolver.validate(categoryId);

        KnowledgeBaseLanguageFieldSupport.validateLanguage(definition.getProperty(PROPERTY_LANGUAGE),
                                                           getLanguageEntries());

        String title = definition.getProperty(PROPERTY_TITLE);
        if (title == null || title.trim().isEmpty()) {
            throw new ValidationException(KnowledgeBaseServerPlugin.MSG.getMsg(
                    "result.createknowledgebaseentry.error.title"));
        }

        String problem = definition.getProperty(PROPERTY_PROBLEM);
        if (problem == null || problem.trim().isEmpty()) {
            throw new ValidationException(KnowledgeBaseServerPlugin.MSG.getMsg(
                    "result.createknowledgebaseentry.error.problem"));
        }

        String solution = definition.getProperty(PROPERTY_SOLUTION);
        if (solution == null || solution.trim().isEmpty()) {
            throw new ValidationException(KnowledgeBaseServerPlugin.MSG.getMsg(
                    "result.createknowledgebaseentry.error.solution"));
        }

        // If publish state is LOCATION, validate that a location is selected
        String publishState = definition.getProperty(PROPERTY_PUBLISH_STATE);
        if (PublishState.LOCATION.name().equals(publishState)) {
            String location = definition.getProperty(PROPERTY_LOCATION);
            // Only presence is checked. A name that matches no location still passes and ends up
            // as location ID 0 in createInstanceFrom.
            if (location == null || location.trim().isEmpty()) {
                throw new ValidationException(KnowledgeBaseServerPlugin.MSG.getMsg(
                        "result.createknowledgebaseentry.error.location"));
            }
        }
    }

    @Override
    protected CreateKnowledgeBaseEntryAction createInstanceFrom(ResultActionDefinition definition, GUID taskID)
    {
        // Parse all the needed properties
        List<Integer> ticketIds = HDPlaceholderUtils.getTicketIds(definition.getProperty(PROPERTY_TICKET_REFERENCE));
        String categoryId = definition.getProperty(PROPERTY_CATEGORY_ID);
        String languageId = definition.getProperty(PROPERTY_LANGUAGE);
        // A missing language is passed on as an empty string rather than null.
        if (languageId == null) {
            languageId = "";
        }
        // The stored value must be the name of a PublishState constant; Enum.valueOf throws for a
        // null or unknown name.
        PublishState publishState = PublishState.valueOf(definition.getProperty(PROPERTY_PUBLISH_STATE));
        String title = definition.getProperty(PROPERTY_TITLE);
        String problem = definition.getProperty(PROPERTY_PROBLEM);
        String solution = definition.getProperty(PROPERTY_SOLUTION);

        // Optional location ID
        int locationId = 0;
        if (PublishState.LOCATION.equals(publishState)) {
            String locationValue = definition.getProperty(PROPERTY_LOCATION);
            if (locationValue != null && !locationValue.trim().isEmpty()) {
                // Digits are taken as a location ID without checking that it exists, so "12" gives
                // 12. A digit string too large for int makes parseInt throw NumberFormatException
                // here.
                if (locationValue.matches("\\d+")) {
                    locationId = Integer.parseInt(locationValue);
                } else {
                    // Resolve location by display value
                    List<LocationVO> locations = LocationManager.getInstance().getAll(true);

                    // Otherwise the text is compared case-insensitively with each location's
                    // display value and the first match wins; with no match the ID stays 0. For
                    // example, "main office" matches a location shown as "Main Office".
                    locationId = locations.stream()
                            .filter(l -> locationValue.equalsIgnoreCase(l.getDisplayValue()))
                            .map(LocationVO::getId)
                            .findFirst()
                            .orElse(0);
                }
            }
        }

        // Create and return the action instance
        return new CreateKnowledgeBaseEntryAction(ticketIds, categoryId, languageId, publishState, title, problem,
                                                  solution,
                                                  taskID, locationId);
    }

    @Override
    public boolean isAvailable()
    {
        // The action is offered only to users holding the knowledge-base supporter permission.
        return SystemPermissionChecker.checkAccess(KnowledgeBaseServerPlugin.KNOWLEDGE_BASE_SUPPORTER);
    }

    protected List<Entry> getLanguageEntries() {
        // Both the editor field and validate use this list, so they see the same language choices.
        return DataHandler.getLanguageEntries();
    }

    @Override
    public SummaryInfo getSummary(@Nonnull ResultActionDefinition definition) {
        // Builds the read-only view of a definition. Every lookup falls back to the raw stored
        // text, so a deleted or unknown category or location still shows something.
        List<SummaryEntry> summary = new ArrayList<>();

        String title = definition.getProperty(PROPERTY_TITLE);
        summary.add(new SummaryEntry(KnowledgeBaseServerPlugin.MSG.getMsg("result.createknowledgebaseentry.summary.title"),
                                     title != null ? title : ""));

        String categoryProp = definition.getProperty(PROPERTY_CATEGORY_ID);
        String categoryLabel = "";
        if (categoryProp != null && !categoryProp.isEmpty()) {
            // A pure number is looked up by ID among all categories and shown as that category's
            // path. An ID that matches no category, such as "7", is shown as "7" itself.
            if (categoryProp.matches("\\d+")) {
                List<CategoryVO> categories = CategoryManager.getInstance().getAll(true);
                categoryLabel = categories.stream()
                        .filter(c -> String.valueOf(c.getId()).equals(categoryProp))
                        .map(CategoryVO::getPath)
                        .findFirst()
                        .orElse(categoryProp);
            } else {
                // Non-numeric text is normalized first, so " Hardware \ Printer " becomes
                // "Hardware\Printer". A value starting with a brace is treated as a placeholder
                // and shown as entered. A square-bracket placeholder goes to the path lookup
                // instead and shows the raw text unless a category has that path.
                String normalizedCategoryPath = KnowledgeBaseCategoryResolver.normalizeCategoryPath(categoryProp);
                if (normalizedCategoryPath != null) {
                    if (normalizedCategoryPath.startsWith("{")) {
                        categoryLabel = categoryProp;
                    } else {
                        CategoryVO category = CategoryManager.getInstance().getCategoryByPath(normalizedCategoryPath, true);
                        categoryLabel = category != null ? category.getPath() : categoryProp;
                    }
                } else {
                    categoryLabel = categoryProp;
                }
            }
        }
        summary.add(new SummaryEntry(KnowledgeBaseServerPlugin.MSG.getMsg("Field.ARTICLE_CATEGORYID"),
                                     categoryLabel));

        String publishStateValue = definition.getProperty(PROPERTY_PUBLISH_STATE);
        // An unset publish state hides both the state and the location rows; an unknown name makes
        // valueOf throw.
        if (publishStateValue != null) {
            PublishState publishState = PublishState.valueOf(publishStateValue);
            summary.add(new SummaryEntry(KnowledgeBaseServerPlugin.MSG.getMsg("result.createknowledgebaseentry.summary.publishstate"),
                                         publishState.getDisplayName()));

            if (PublishState.LOCATION.equals(publishState)) {
                String locProp = definition.getProperty(PROPERTY_LOCATION);
                String locationLabel = "";
                if (locProp != null && !locProp.isEmpty()) {
                    List<LocationVO> locations = LocationManager.getInstance().getAll(true);
                    // Locations are matched by ID only, so a location entered by display name is
                    // shown as typed.
                    locationLabel = locations.stream()
                            .filter(l -> String.valueOf(l.getId()).equals(locProp))
                            .map(LocationVO::getDisplayValue)
                            .findFirst()
                            .orElse(locProp);
                }
                summary.add(new SummaryEntry(KnowledgeBaseServerPlugin.MSG.getMsg("Field.ARTICLE_LOCATION"),
                                             locationLabel));
            }
        }
        return new SummaryInfo(summary);
    }

}
