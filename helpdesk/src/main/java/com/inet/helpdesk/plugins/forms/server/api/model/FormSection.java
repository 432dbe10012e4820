package com.inet.helpdesk.plugins.forms.server.api.model;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.forms.server.api.model.condition.AndBlock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Immutable holder of one form section; the constructors copy the given lists, and the getters
 * hand out read-only views, so neither callers nor readers can change the stored lists.
 */
@JsonData
@Immutable
public class FormSection {

  private String title;

  private String label;

  private List<FormField> fields;

  /**
   * User defined section specific actions, which are invoked on submit.
   */
  private List<FormSubmitAction> actions;

  private List<AndBlock> conditions;

  /**
   * @param label description label
   * @param fields fields
   * @param actions internal actions
   * @param conditions once a any of the conditions is met, this section gets shown for the user to fill out
   */
  public FormSection(@Nullable String label, @Nonnull List<FormField> fields, @Nonnull List<FormSubmitAction> actions, @Nonnull List<AndBlock> conditions) {
    // A null title means the section has no extra heading.
    this(null, label, fields, actions, conditions);
  }

  /**
   * @param title an additional heading of this section
   * @param label description label
   * @param fields fields
   * @param actions internal actions
   * @param conditions once a any of the conditions is met, this section gets shown for the user to fill out
   */
  public FormSection(@Nullable String title, @Nullable String label, @Nonnull List<FormField> fields, @Nonnull List<FormSubmitAction> actions,
                     @Nonnull List<AndBlock> conditions) {
    this.title = title;
    this.label = label;
    // Defensive copies keep later changes to the caller's lists out of the section. A null list
    // fails here with a NullPointerException from the ArrayList copy constructor.
    this.conditions = new ArrayList<>(conditions);
    this.fields = new ArrayList<>(fields);
    this.actions = new ArrayList<>(actions);
  }

  /**
   * Leaves every field null. The list getters need the lists filled in afterwards, because
   * Collections.unmodifiableList rejects null.
   */
  private FormSection() {
    // required
  }

  /**
   * This label is a description which is shown below the title and logo.
   */
  @Nullable
  public String getLabel() {
    return label;
  }

  /**
   * The fields of the section.
   */
  @Nonnull
  public List<FormField> getFields() {
    // Each call wraps the stored list again; the view follows the list and throws on any
    // modification.
    return Collections.unmodifiableList(fields);
  }

  /**
   * List of internal actions, which are processed when the user fills the section out.
   */
  @Nonnull
  public List<FormSubmitAction> getActions() {
    return Collections.unmodifiableList(actions);
  }

  /**
   * The section is only shown to the user, when all conditions in a block are met.
   */
  @Nonnull
  public List<AndBlock> getConditions() {
    return Collections.unmodifiableList(conditions);
  }

  /**
   * An additional heading of this section. Which is only shown, when it is not null.
   */
  @Nullable
  public String getTitle() {
    return title;
  }
}
