/*
 * Carries a form section to and from JSON as plain data. The constructor flattens a FormSection
 * into its title, label, field descriptions, nested condition descriptions and its first submit
 * action. toFormSection rebuilds a FormSection from those values. A round trip keeps only the
 * first action, and it drops all conditions whenever condition_alwaysVisible is set.
 */
package com.inet.helpdesk.plugins.forms.client.data.model;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.forms.server.api.model.FormField;
import com.inet.helpdesk.plugins.forms.server.api.model.FormSection;
import com.inet.helpdesk.plugins.forms.server.api.model.FormSubmitAction;
import com.inet.helpdesk.plugins.forms.server.api.model.condition.AndBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Deserialization class for {@link FormSection}
 */
@JsonData
public class SectionDescription
{

  @Nullable
  private String title;

  @Nullable
  private String label;

  @Nonnull
  private List<FieldDescription> fields = new ArrayList<>();

  /**
   * Zero means the section has no submit action, so toFormSection builds an empty action list.
   */
  private int submitAction = 0;

  @Nullable
  private String afterSubmitText;

  /**
   * Stays null when the section has no action or the action carries no id.
   */
  @Nullable
  private Integer actionId;

  /**
   * When true, toFormSection ignores the conditions list, even if it is not empty.
   */
  private boolean condition_alwaysVisible;

  @Nonnull
  private List<AndBlockDescription> conditions;

  // deserialization constructor
  @SuppressWarnings( "unused" )
  private SectionDescription()
  {
  }

  public SectionDescription( FormSection s, boolean forExecution )
  {
    this.title = s.getTitle();
    this.label = s.getLabel();
    this.fields =
      s.getFields().stream().map( f -> new FieldDescription( f, forExecution ) ).collect( Collectors.toList() );
    // Each AndBlock becomes an AndBlockDescription holding one ConditionDescription per inner
    // condition; toList makes both levels unmodifiable.
    this.conditions =
      s.getConditions().stream().map( c -> new AndBlockDescription( c.getConditions().stream()
                                                             .map( b -> new ConditionDescription( b ) )
                                                             .toList() ) )
       .toList();
    // A section with no conditions is marked always visible, so an empty list and the flag stay
    // consistent.
    this.condition_alwaysVisible = conditions.isEmpty();
    // Only the first action is kept. A section with two actions keeps the first one's type, text
    // and id, and loses the second.
    if( s.getActions().size() > 0 )
    {
      this.submitAction = s.getActions().get( 0 ).getType();
      this.afterSubmitText = s.getActions().get( 0 ).getAfterExecutionText();
      this.actionId = s.getActions().get( 0 ).getActionId();
    }
  }

  @Nullable
  public String getLabel()
  {
    return label;
  }

  public List<AndBlockDescription> getConditions()
  {
    return conditions;
  }


  /**
   * @return the fields
   */
  public List<FieldDescription> getFields()
  {
    return fields;
  }

  public FormSection toFormSection()
  {
    List<FormField> formFields = fields.stream().map( f -> f.toFormField() ).collect( Collectors.toList() );
    // For example, submitAction 0 gives an empty list, and any other value gives one action built
    // from the stored type, text and id.
    List<FormSubmitAction> actions = submitAction == 0 ? List.of()
                                                       : List.of( new FormSubmitAction(
                                                           submitAction, afterSubmitText,
                                                           actionId ) );
    // The flag takes precedence over the stored conditions, so a client that sends the flag set
    // together with conditions gets a section without conditions.
    List<AndBlock> conditions =
      condition_alwaysVisible ? List.of() : this.conditions.stream().map( b -> b.toAndBlock() ).collect( Collectors
                                                                                                           .toList() );
    return new FormSection( title, label, formFields, actions, conditions );
  }
}
