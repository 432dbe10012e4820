/*
 * Exposes HelpDesk forms through the web API framework. Static handlers list forms, publish the
 * capability snapshot and its schema, and create a blank endpoint or resolve one for a stored
 * form, while instance methods carry one form's editable state. An instance is filled with
 * defaults or from the stored HDForm, changed through the annotated setters, and then commit
 * builds a FormDefinition, checks the parent folder and creates or updates the form through
 * FormsManager. A stored form's icon and full sections load only when read, and two flags record
 * whether the client replaced them so commit can pass the stored values to the mapper.
 */
package com.inet.helpdesk.plugins.forms.server.webapi;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.helpdesk.plugins.forms.server.webapi.FormApiModels.FormCapabilities;
import com.inet.helpdesk.plugins.forms.server.webapi.FormApiModels.FormCapabilityDocumentation;
import com.inet.helpdesk.plugins.forms.server.webapi.FormApiModels.FormDefinition;
import com.inet.helpdesk.plugins.forms.server.webapi.FormApiModels.FormPage;
import com.inet.helpdesk.plugins.forms.server.webapi.FormApiModels.FormSectionDefinition;
import com.inet.helpdesk.plugins.forms.server.webapi.FormApiModels.FormSummary;
import com.inet.helpdesk.plugins.forms.server.webapi.FormApiModels.SubmitType;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ApiException;
import com.inet.plugin.webapi.api.ApiHttpMethod;
import com.inet.plugin.webapi.api.annotation.Action;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;
import com.inet.plugin.webapi.api.annotation.Commit;
import com.inet.plugin.webapi.api.annotation.Create;
import com.inet.plugin.webapi.api.annotation.Delete;
import com.inet.plugin.webapi.api.annotation.Get;
import com.inet.plugin.webapi.api.annotation.Resolve;
import com.inet.plugin.webapi.api.annotation.Set;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * REST endpoint for Forms list, details, create, update and delete operations.
 */
@ApiEndpoint(path = "/helpdesk/forms", title = "HelpDesk Forms")
@InternalApi
public final class FormEndpoint {

  /**
   * Used only for new forms; resolved forms take the stored limit from the HDForm.
   */
  private static final int DEFAULT_MAX_ATTACHMENT_SIZE_MB = 100;

  @Nonnull private GUID id;
  @Nonnull private String name;
  @Nullable private String title;
  @Nonnull private GUID parentFolderId;
  private boolean activated;
  private boolean showOnStartPage;
  private boolean useFormLogo;
  private int maxAttachmentSizeMb;
  @Nullable private String startPageLinkName;
  @Nullable private String startPageLinkDescription;
  @Nullable private String submitButtonLabel;
  @Nonnull private List<@Nonnull String> linkPresetFieldKeys;
  @Nullable private String iconDataUri;
  @Nonnull private SubmitType submitType;
  @Nonnull private List<@Nonnull FormSectionDefinition> sections;

  /**
   * True once the form exists in the store, either from resolve or after a successful first
   * commit; it selects update over create.
   */
  private boolean existing;
  /**
   * The stored form this endpoint was resolved from; it is null for a new form and stays null even
   * after the first commit creates the form.
   */
  @Nullable private HDForm persistedForm;
  /**
   * Set by the icon setter even when the new value is null, so commit can tell an explicit clear
   * from an untouched icon.
   */
  private boolean iconDataUriSet;
  /**
   * Same role as iconDataUriSet, but for sections: once true, getSections stops reloading them
   * from the stored form.
   */
  private boolean sectionsSet;

  /**
   * Wraps a stored form; copyFrom fills every field and clears both set-flags, so lazily loaded
   * values come from the stored form.
   */
  private FormEndpoint(@Nonnull HDForm form) {
    this.existing = true;
    this.persistedForm = form;
    copyFrom(form);
  }

  /**
   * Defaults for a form that does not exist yet: a fresh id, the store's root folder as parent,
   * activated, the default attachment limit, ticket creation as submit type and no sections.
   */
  private FormEndpoint() {
    this.id = GUID.generateNew();
    this.name = "";
    this.parentFolderId = FormsManager.getInstance().getRootFolderID();
    this.activated = true;
    this.maxAttachmentSizeMb = DEFAULT_MAX_ATTACHMENT_SIZE_MB;
    this.linkPresetFieldKeys = List.<@Nonnull String>of();
    this.submitType = SubmitType.CREATE_TICKET;
    this.sections = List.<@Nonnull FormSectionDefinition>of();
  }

  @Get
  public static @Nonnull FormPage list(@Nullable String query,
                                       @Nullable Integer start,
                                       @Nullable Integer limit) {
    // Start and limit are checked before the form store is read, so bad paging values fail without
    // loading any form.
    FormPageSupport.validate(start, limit);
    List<@Nonnull FormSummary> summaries = findSummaries(query);
    return FormPageSupport.page(summaries, start, limit);
  }

  @Nonnull
  private static List<@Nonnull FormSummary> findSummaries(@Nullable String query) {
    FormsManager manager = FormsManager.getInstance();
    List<@Nonnull HDForm> forms = manager.getAllForms();
    // The query is trimmed and lower-cased with Locale.ROOT, and a null or blank query matches
    // every form. Example: " Sup " becomes "sup" and matches a form named "Support" or one titled
    // "IT support".
    String normalizedQuery = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
    // Forms sort by name ignoring case, and forms with equal names sort by the text of their id,
    // which gives paging a deterministic order for the same set of forms.
    List<@Nonnull FormSummary> summaries = forms.stream()
                                                 .filter(form -> normalizedQuery.isEmpty()
                                                                     || contains(form.getName(), normalizedQuery)
                                                                     || contains(form.getTitle(), normalizedQuery))
                                                 .sorted(Comparator.comparing(HDForm::getName, String.CASE_INSENSITIVE_ORDER)
                                                             .thenComparing(form -> form.getId().toString()))
                                                 .map(FormApiMapper::toSummary)
                                                 .toList();
    return summaries;
  }

  /**
   * Returns the server-owned machine-readable capability snapshot for API clients.
   */
  @Action(path = "capabilities", method = ApiHttpMethod.GET)
  public static @Nonnull FormCapabilities capabilities() {
    return FormCapabilityProvider.get();
  }

  /**
   * Returns the capability documentation including its schema.
   */
  @Action(path = "capabilities/schema", method = ApiHttpMethod.GET)
  public static @Nonnull FormCapabilityDocumentation capabilitiesSchema() {
    return FormCapabilityProvider.documentation();
  }

  @Create
  public static @Nonnull FormEndpoint create() {
    return new FormEndpoint();
  }

  @Resolve
  public static @Nullable FormEndpoint resolve(@Nonnull GUID formId) {
    // Returns null when the store has no form with that id, and no endpoint instance is built in
    // that case.
    HDForm form = FormsManager.getInstance().getForm(formId);
    if (form == null) {
      return null;
    }
    return new FormEndpoint(form);
  }

  @Action(path = "details", method = ApiHttpMethod.GET)
  public @Nonnull FormDefinition details(@Nullable Boolean includeAssets) {
    // Reads the form again from the store by id instead of using the snapshot taken in resolve, so
    // the result reflects the current stored state, and a form deleted in the meantime gives
    // form_not_found. Assets are included only when includeAssets is exactly true; null counts as
    // false.
    HDForm form = FormsManager.getInstance().getForm(id);
    if (form == null) {
      throw ApiException.notFound("form_not_found", "The form does not exist.");
    }
    return FormApiMapper.toDefinition(form, Boolean.TRUE.equals(includeAssets));
  }

  @Get
  public @Nonnull GUID getId() {
    return id;
  }

  @Set
  public void setId(@Nullable GUID ignored) {
    // The identifier is fixed; incoming values are ignored.
  }

  @Get
  public @Nonnull String getName() {
    return name;
  }

  @Set
  public void setName(@Nonnull String name) {
    this.name = name;
  }

  @Get
  public @Nullable String getTitle() {
    return title;
  }

  @Set
  public void setTitle(@Nullable String title) {
    this.title = title;
  }

  @Get
  public @Nonnull GUID getParentFolderId() {
    return parentFolderId;
  }

  @Set
  public void setParentFolderId(@Nonnull GUID parentFolderId) {
    this.parentFolderId = parentFolderId;
  }

  @Get
  public boolean isActivated() {
    return activated;
  }

  @Set
  public void setActivated(boolean activated) {
    this.activated = activated;
  }

  @Get
  public boolean isShowOnStartPage() {
    return showOnStartPage;
  }

  @Set
  public void setShowOnStartPage(boolean showOnStartPage) {
    this.showOnStartPage = showOnStartPage;
  }

  @Get
  public boolean isUseFormLogo() {
    return useFormLogo;
  }

  @Set
  public void setUseFormLogo(boolean useFormLogo) {
    this.useFormLogo = useFormLogo;
  }

  @Get
  public int getMaxAttachmentSizeMb() {
    return maxAttachmentSizeMb;
  }

  @Set
  public void setMaxAttachmentSizeMb(int maxAttachmentSizeMb) {
    this.maxAttachmentSizeMb = maxAttachmentSizeMb;
  }

  @Get
  public @Nullable String getStartPageLinkName() {
    return startPageLinkName;
  }

  @Set
  public void setStartPageLinkName(@Nullable String startPageLinkName) {
    this.startPageLinkName = startPageLinkName;
  }

  @Get
  public @Nullable String getStartPageLinkDescription() {
    return startPageLinkDescription;
  }

  @Set
  public void setStartPageLinkDescription(@Nullable String startPageLinkDescription) {
    this.startPageLinkDescription = startPageLinkDescription;
  }

  @Get
  public @Nullable String getSubmitButtonLabel() {
    return submitButtonLabel;
  }

  @Set
  public void setSubmitButtonLabel(@Nullable String submitButtonLabel) {
    this.submitButtonLabel = submitButtonLabel;
  }

  @Get
  public @Nonnull List<@Nonnull String> getLinkPresetFieldKeys() {
    return List.copyOf(linkPresetFieldKeys);
  }

  @Set
  public void setLinkPresetFieldKeys(@Nonnull List<@Nonnull String> linkPresetFieldKeys) {
    // Stored through List.copyOf so later changes to the caller's list do not reach this endpoint;
    // the getter copies again on the way out.
    this.linkPresetFieldKeys = List.copyOf(linkPresetFieldKeys);
  }

  @Get
  public @Nullable String getIconDataUri() {
    // Loads the icon lazily, and only for a stored form that has an icon, when the client has not
    // set one and nothing is cached yet. The result stays in the field, so later reads and commit
    // use the same data URI.
    if (!iconDataUriSet && persistedForm != null && iconDataUri == null && persistedForm.getIcon() != null) {
      iconDataUri = persistedForm.getIconAsDataUri();
    }
    return iconDataUri;
  }

  @Set
  public void setIconDataUri(@Nullable String iconDataUri) {
    this.iconDataUri = iconDataUri;
    this.iconDataUriSet = true;
  }

  @Get
  public @Nonnull SubmitType getSubmitType() {
    return submitType;
  }

  @Set
  public void setSubmitType(@Nonnull SubmitType submitType) {
    this.submitType = submitType;
  }

  @Get
  public @Nonnull List<@Nonnull FormSectionDefinition> getSections() {
    // Until the client sets sections, every read rebuilds a stored form's sections with assets
    // included, replacing the asset-less copy made by copyFrom.
    if (!sectionsSet && persistedForm != null) {
      sections = FormApiMapper.toDefinition(persistedForm, true).sections();
    }
    return List.copyOf(sections);
  }

  @Set
  public void setSections(@Nonnull List<@Nonnull FormSectionDefinition> sections) {
    this.sections = List.copyOf(sections);
    this.sectionsSet = true;
  }

  @Commit
  public void commit() {
    // Captures the current field values, including an icon loaded by an earlier read; an icon that
    // was never read stays null here.
    FormDefinition definition = new FormDefinition(id,
                                                   name,
                                                   title,
                                                   parentFolderId,
                                                   activated,
                                                   showOnStartPage,
                                                   useFormLogo,
                                                   maxAttachmentSizeMb,
                                                   startPageLinkName,
                                                   startPageLinkDescription,
                                                   submitButtonLabel,
                                                   linkPresetFieldKeys,
                                                   iconDataUri,
                                                   submitType,
                                                   sections);

    FormsManager manager = FormsManager.getInstance();
    // Runs before the try block, so a missing parent folder is reported as folder_parent_not_found
    // and never rewritten as form_invalid.
    validateParentFolder(manager, definition.parentFolderId());
    try {
      HDForm form = toDomainForCommit(definition);
      if (existing) {
        manager.updateForm(form);
      }
      else {
        // The store returns the id of the new form; adopting it and setting existing means a
        // second commit on the same instance updates that form instead of creating another.
        this.id = manager.createForm(form);
        existing = true;
      }
    }
    catch (ApiException exception) {
      // API errors raised while mapping pass through unchanged rather than being turned into
      // form_invalid.
      throw exception;
    }
    catch (ClientMessageException exception) {
      // A store rejection becomes a name conflict when isDuplicateName finds one; otherwise it
      // becomes a bad request carrying the store's message.
      if (isDuplicateName(manager, definition, exception)) {
        throw ApiException.conflict("form_name_exists", "A form with this name already exists in the target folder.");
      }
      throw ApiException.badRequest("form_invalid", safeMessage(exception), "body", "form");
    }
    catch (IllegalArgumentException exception) {
      if (isDuplicateName(manager, definition, exception)) {
        throw ApiException.conflict("form_name_exists", "A form with this name already exists in the target folder.");
      }
      throw ApiException.badRequest("form_invalid", safeMessage(exception), "body", "form");
    }
  }

  @Nonnull
  private HDForm toDomainForCommit(@Nonnull FormDefinition definition) {
    // For a stored form, the mapper also gets the stored icon and sections, plus two flags that
    // are true when the client left that value untouched. A new form, or one committed again after
    // its creation, is mapped from the definition alone.
    if (existing && persistedForm != null) {
      return FormApiMapper.toDomain(definition,
                                    persistedForm.getIcon(),
                                    persistedForm.getSections(),
                                    !iconDataUriSet,
                                    !sectionsSet);
    }
    return FormApiMapper.toDomain(definition);
  }

  private static void validateParentFolder(@Nonnull FormsManager manager, @Nonnull GUID parentFolderId) {
    if (manager.getFolder(parentFolderId) == null) {
      throw ApiException.notFound("folder_parent_not_found", "The requested parent folder does not exist.");
    }
  }

  @Delete
  public void delete() {
    try {
      // A store that rejects the id with IllegalArgumentException is answered with form_not_found.
      FormsManager.getInstance().deleteForm(id);
    }
    catch (IllegalArgumentException exception) {
      throw ApiException.notFound("form_not_found", "The form does not exist.");
    }
  }

  private void copyFrom(@Nonnull HDForm form) {
    this.id = form.getId();
    this.name = form.getName();
    this.title = form.getTitle();
    this.parentFolderId = form.getParentFolderId();
    this.activated = form.isActivated();
    this.showOnStartPage = form.isShowOnStartPage();
    this.useFormLogo = form.isUseFormLogo();
    this.maxAttachmentSizeMb = form.getMaxAttachmentSizeMb();
    this.startPageLinkName = form.getStartPageLinkName();
    this.startPageLinkDescription = form.getStartPageLinkDescription();
    this.submitButtonLabel = form.getSubmitButtonLabel();
    this.linkPresetFieldKeys = List.copyOf(form.getLinkPresetFieldKeys());
    // The icon is not converted here; getIconDataUri fills it on first read.
    this.iconDataUri = null;
    this.submitType = FormApiMapper.submitType(form.getSubmitType());
    // Sections are mapped without assets at this point; getSections replaces them with the
    // asset-bearing version when they are read.
    this.sections = FormApiMapper.toDefinition(form, false).sections();
    this.iconDataUriSet = false;
    this.sectionsSet = false;
  }

  private static boolean contains(@Nullable String value, @Nonnull String query) {
    // Null values never match; the value is lower-cased with Locale.ROOT so it can be compared
    // with the already lower-cased query.
    return value != null && value.toLowerCase(Locale.ROOT).contains(query);
  }

  private static boolean isDuplicateName(@Nonnull FormsManager manager,
                                         @Nonnull FormDefinition definition,
                                         @Nonnull RuntimeException failure) {
    try {
      // First looks in the target folder for another form with exactly the same name
      // (case-sensitive) and a different id. Excluding the form's own id stops an update that
      // keeps its name from counting as a duplicate.
      if (manager.listFormsInFolder(definition.parentFolderId()).stream()
              .anyMatch(form -> definition.name().equals(form.getName())
                  && !definition.id().equals(form.getId()))) {
        return true;
      }
    }
    catch (RuntimeException ignored) {
      // Keep operating with the original failure when folder diagnostics are unavailable.
    }
    // Falls back to the failure text, which counts as a duplicate only if it contains a form word,
    // a name word and a duplicate word, each matched in English or German. Example: "Form name
    // already exists" passes all three, while "Name already exists" fails for lack of a form word.
    String message = failure.getMessage();
    if (message == null) {
      return false;
    }
    String normalized = message.toLowerCase(Locale.ROOT);
    boolean formName = normalized.contains("form") || normalized.contains("formular");
    boolean name = normalized.contains("name") || normalized.contains("namen");
    boolean duplicate = normalized.contains("already")
            || normalized.contains("exist")
            || normalized.contains("bereits")
            || normalized.contains("duplicate");
    return formName && name && duplicate;
  }

  @Nonnull
  private static String safeMessage(@Nonnull ClientMessageException exception) {
    // A null or blank store message is replaced with a generic text, so the bad-request response
    // always carries a readable message; the IllegalArgumentException overload below applies the
    // same rule.
    return exception.getMessage() != null && !exception.getMessage().isBlank()
            ? exception.getMessage()
            : "The form definition is invalid.";
  }

  @Nonnull
  private static String safeMessage(@Nonnull IllegalArgumentException exception) {
    return exception.getMessage() != null && !exception.getMessage().isBlank()
            ? exception.getMessage()
            : "The form definition is invalid.";
  }
}
