package com.inet.helpdesk.plugins.forms.client.data.model;

import com.inet.annotations.JsonData;
import com.inet.field.SelectOption;
import com.inet.field.fieldtypes.FieldType;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.forms.server.api.model.FormField;
import com.inet.helpdesk.plugins.forms.server.api.model.FormSection;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.helpdesk.plugins.forms.server.core.FormConditionEvaluator;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFieldRendererId;
import com.inet.helpdesk.plugins.ticketlist.api.data.RecipientsCombined;
import com.inet.helpdesk.plugins.ticketlist.api.editing.ApplyActionRendererProvider;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.Status;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The details of a form as sent to the client.
 */
@SuppressWarnings("unused")
@JsonData
public class FormDetailsDescription
{
  /**
   * Marker put into a condition's field key once the server has evaluated a ticket-value condition
   * to false.
   */
  public static final String ALWAYS_FALSE_CONDITION = "ALWAYS_FALSE_CONDITION_";

  /**
   * Marker put into a condition's field key once the server has evaluated a ticket-value condition
   * to true.
   */
  public static final String ALWAYS_TRUE_CONDITION = "ALWAYS_TRUE_CONDITION_";

  private int submitType;

  private String errorMessage;

  private String formId;

  private String name;

  private String title;

  private List<SectionDescription> sections;

  private boolean activated;

  private String icon;

  private boolean showOnStartPage;

  private String startPageLinkName;

  private String startPageLinkDescription;

  @Nullable
  private String submitButtonLabel;

  private boolean useFormLogo;

  private String maxAttachmentSizeMb;

  @Nullable
  private Integer ticketId;

  private Map<String, String> underlyingTicketData = new HashMap<>();
  private Map<String, String> underlyingTicketDataIcon = new HashMap<>();

  private List<String> linkPresetFieldKeys = new ArrayList<String>();
  private Map<String, String> linkPresetInitialValues = new HashMap<>();
  private String enduser;

  /**
   * Instances come only from the factory methods or from JSON.
   */
  private FormDetailsDescription()
  {
    // json only
  }

  /**
   * Create a {@link FormDetailsDescription} from {@link HDForm}.
   *
   * @param form the form
   * @return the {@link FormDetailsDescription}
   */
  public static FormDetailsDescription createForFormModification( HDForm form )
  {
    // No ticket data is filled and no conditions are rewritten for modification.
    return createNew( form, false );
  }

  /**
   * forExecution is passed to each section description; the rest of the data is the same for
   * modification and execution.
   */
  private static FormDetailsDescription createNew( HDForm form, boolean forExecution )
  {
    FormDetailsDescription description = new FormDetailsDescription();
    description.name = form.getName();
    description.title = form.getTitle();
    description.formId = form.getId().toString();
    description.sections = form.getSections().stream().map( s -> new SectionDescription( s, forExecution ) ).collect( Collectors.toList() );
    description.activated = form.isActivated();
    description.icon = form.getIconAsDataUri();
    description.showOnStartPage = form.isShowOnStartPage();
    description.startPageLinkName = form.getStartPageLinkName();
    description.startPageLinkDescription = form.getStartPageLinkDescription();
    description.submitButtonLabel = form.getSubmitButtonLabel();
    description.useFormLogo = form.isUseFormLogo();
    // Stored as a string and parsed back by the getter.
    description.maxAttachmentSizeMb = String.valueOf( form.getMaxAttachmentSizeMb() );
    description.submitType = form.getSubmitType();
    // Copied so that changes to this list do not reach the form.
    description.linkPresetFieldKeys = new ArrayList<>( form.getLinkPresetFieldKeys() );

    // determine if current user should be brought over as enduser instead of having it entered
    final UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
    String enduser = null;
    // Users with the users-and-groups manager permission get no preset end user and must choose
    // one; no logged-in user also gives null.
    if( currentUserAccount != null && !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) )
    {
      enduser = new Json().toJson( new SelectOption( currentUserAccount.getID().toString(), currentUserAccount.getDisplayName() ) );
    }
    description.enduser = enduser;

    return description;
  }

  /**
   * Create a {@link FormDetailsDescription} from {@link HDForm} for direct execution.
   *
   * @param form the form
   * @param ticket the ticket to fill the fields with at the beginning
   * @return the {@link FormDetailsDescription}
   */
  public static FormDetailsDescription createForFormExecution( HDForm form, @Nullable TicketVO ticket )
  {
    FormDetailsDescription description = createNew( form, true );

    // Email initial values are built once before the field loop and shared by all email fields.
    final Map<String, String> initialEmailValues = createInitialEmailValues( form, ticket );

    // do not show the real icon when executing the form
    if( !StringFunctions.isEmpty( description.icon ) )
    {
      // A non-empty placeholder keeps the icon non-empty while sending no image data; an empty or
      // null icon stays as it is.
      description.icon = "e"; // something, but no img/svg/png/etc
    }

    // Only ticket, ticket attribute and email fields get initial data; other field types are left
    // empty.
    description.sections.forEach( s -> {
      s.getFields().forEach( f -> {
        if( f.getFieldType() == FormField.FormFieldType.Ticket )
        {
          if( f.getKey().equals( "special_ticket_text" ) )
          {
            if( ticket != null )
            {
              // The text of the ticket's initial step is sent; HTML is inlined and plain text is
              // turned into light HTML, keeping the HTML flag.
              ReaStepTextVO ticketText = TicketManager.getReaderForSystem().getReaStepText( ticket.getInitialReaStepID() );
              if( ticketText.hasHtmlContent() )
              {
                ticketText = ReaStepTextVO.of( TicketTextFunctions.getInlinedHtml( ticketText.getText(), false ), true );
              }
              else
              {
                // TODO do we want to put a "<pre>" to preserve the whitespace at all?
                // maybe via an "extraClasses" property on the "TicketText" object?
                ticketText = ReaStepTextVO.of( TicketTextFunctions.getLightHtmlFromPlainText( ticketText.getText() ), false );
              }
              // Only a true htmlContent flag is rewritten from a JSON boolean to the string
              // "true", so {"htmlContent":true} becomes {"htmlContent":"true"}; a false flag stays
              // a JSON boolean.
              description.underlyingTicketData.put( "special_ticket_text", new Json().toJson( ticketText )
                                                                                   .replace( "\"htmlContent\":true", "\"htmlContent\":\"true\"" ) );

            }

          }
          else
          {
            // For ticket fields the current value is filled even when no ticket is given; the
            // owner is then null.
            final TicketFieldDefinition ticketFieldDefinition = Tickets.getFieldDefinitionByKey( f.getKey() );
            final FieldEditDefinition editDefinition = ticketFieldDefinition != null ? ticketFieldDefinition.getEditDefinition() : null;
            if( editDefinition != null )
            {
              editDefinition.updateCurrentValue( ticket,
                                                 ticket != null ? ticket.getOwnerID() : null,
                                                 description.underlyingTicketData );
            }
          }
        }
        else if( f.getFieldType() == FormField.FormFieldType.TicketAttribute )
        {
          if( ticket != null )
          {
            final TicketFieldDefinition fieldDefinitionByKey = Tickets.getFieldDefinitionByKey( f.getKey() );
            if( fieldDefinitionByKey != null )
            {
              String displayValue = fieldDefinitionByKey.getDisplayValue( ticket );
              // A null display value is stored as "", so every resolved attribute field gets an
              // entry.
              description.underlyingTicketData.put( f.getKey(), displayValue == null ? "" : displayValue );

              final TicketAttribute<Object> attribute = Tickets.getAttributeByKey( f.getKey() );
              if( attribute != null )
              {
                Object rawValue = ticket.getFieldOrAttributeValue( attribute );
                String rawValueString = null;

                if( rawValue != null )
                {
                  // check if there is an override for the string value to give to the icons
                  rawValueString = fieldDefinitionByKey.getValueAsStringForIcon( ticket );
                  if( rawValueString == null )
                  {
                    final FieldType<Object> fieldType = attribute.getFieldType();
                    rawValueString = fieldType.asString( rawValue );
                  }
                }

                // A null raw value or conversion result is stored as "" in the icon map.
                description.underlyingTicketDataIcon.put( f.getKey(), rawValueString != null ? rawValueString : "" );
              }
              else
              {
                // no attribute for this key, use the icon value of the field definition
                final String rawValueString = fieldDefinitionByKey.getValueAsStringForIcon( ticket );
                description.underlyingTicketDataIcon.put( f.getKey(), rawValueString != null ? rawValueString : "" );
              }
            }
          }
        }
        else if( f.getFieldType() == FormField.FormFieldType.Email )
        {
          String initialValue = null;

          // Email fields are looked up by their field data type, not by their key; null values are
          // not copied into the ticket data.
          initialValue = initialEmailValues.get( f.getFieldDataType() );

          if( initialValue != null )
          {
            description.underlyingTicketData.put( f.getKey(), initialValue );
          }
        }
      } );
    } );

    if( ticket != null )
    {
      description.ticketId = ticket.getID();
      // With a ticket present, each ticket-value condition is evaluated here against that ticket,
      // and its field key is replaced by a marker holding the result. Without a ticket, the
      // conditions keep their real field keys.
      for( SectionDescription section : description.sections )
      {
        for( AndBlockDescription andBlockDescription : section.getConditions() )
        {
          for( ConditionDescription condition : andBlockDescription.getConditions() )
          {
            if( condition.isForTicketValue() )
            {
              if( FormConditionEvaluator.evaluateTicketValue( ticket,
                                                              condition.getFieldKey(),
                                                              condition.getValue(),
                                                              condition.getOperator() ) )
              {
                condition.setFieldKey( ALWAYS_TRUE_CONDITION );
              }
              else
              {
                condition.setFieldKey( ALWAYS_FALSE_CONDITION );
              }
            }
          }
        }
      }
    }

    return description;
  }

  /**
   * Create the initial values for the fields for from, to, cc, bcc, and subject.
   * Only create initial values if the submit type is 2
   *
   * @param form the form
   * @param ticket the ticket
   * @return the Map of initial values
   */
  private static Map<String, String> createInitialEmailValues( @Nonnull HDForm form, @Nullable TicketVO ticket )
  {
    // An immutable empty map is returned here; callers only read from it.
    if( ticket == null || form.getSubmitType() != 2 )
    {
      return Map.of();
    }

    // find the email action in the form
    ActionVO emailAction = null;
    for( FormSection section : form.getSections() )
    {
      if(section.getActions().isEmpty())
      {
        continue;
      }
      // Only the first action of each section is considered; sections without actions or without
      // an action id are skipped.
      Integer actionId = section.getActions().get( 0 ).getActionId();
      if(actionId == null)
      {
        continue;
      }
      final ActionVO action = ActionManager.getInstance().get( actionId );
      // The first section whose first action has id -7 or status 211 wins; later sections are not
      // examined.
      if(action != null && (action.getId() == Actions.AKTION_EMAIL_SENDEN || action.getStatusID() == Status.EMAIL_GESENDET ))
      {
        emailAction = action;
        break;
      }
    }
    if (emailAction == null)
    {
      return Map.of();
    }

    final Map<String, String> initialProperties = ApplyActionRendererProvider.getInstance().getInitialProperties( null, emailAction, ticket, null, null, null, null );
    Map<String, String> values = new HashMap<>();
    // The subject may be null; HashMap accepts that, and the lookup above then skips the field.
    values.put( "email_subject", initialProperties.get( TicketFieldRendererId.subject.name() ) );
    String recipientsJson = initialProperties.get( TicketFieldRendererId.recipients.name() );
    // With no recipients JSON, only the subject entry is produced.
    if(!StringFunctions.isEmpty( recipientsJson ) )
    {
      final RecipientsCombined recipients = new Json().fromJson( recipientsJson, RecipientsCombined.class );
      if (recipients != null)
      {
        // A missing sender gives null, while missing to, cc or bcc lists give "[]", so only the
        // sender field can stay unset.
        values.put( "email_from", recipients.getSender() == null ? null : new Json().toJson( recipients.getSender() ) );
        values.put( "email_to", recipients.getRecipients() == null ? "[]" : new Json().toJson( recipients.getRecipients() ) );
        values.put( "email_cc", recipients.getCC() == null ? "[]" : new Json().toJson( recipients.getCC() ) );
        values.put( "email_bcc", recipients.getBCC() == null ? "[]" : new Json().toJson( recipients.getBCC() ) );
      }
    }

    return values;
  }

  /**
   * Get the errorMessage
   *
   * @return the errorMessage
   */
  public String getErrorMessage()
  {
    return errorMessage;
  }

  /**
   * Get the formId
   *
   * @return the formId
   */
  public String getFormId()
  {
    return formId;
  }

  /**
   * Get the name
   *
   * @return the name
   */
  public String getName()
  {
    return name;
  }

  /**
   * Get the sections
   *
   * @return the sections
   */
  public List<SectionDescription> getSections()
  {
    return sections;
  }

  /**
   * Get the icon
   *
   * @return the icon
   */
  public String getIcon()
  {
    return icon;
  }

  /**
   * Get the title
   *
   * @return the title
   */
  @Nullable
  public String getTitle()
  {
    return title;
  }

  /**
   * Get the activated
   *
   * @return the activated
   */
  public boolean isActivated()
  {
    return activated;
  }

  /**
   * Get the submitType
   *
   * @return the submitType
   */
  public int getSubmitType()
  {
    return submitType;
  }

  /**
   * Get the showOnStartPage
   *
   * @return the showOnStartPage
   */
  public boolean isShowOnStartPage()
  {
    return showOnStartPage;
  }

  /**
   * Get the startPageLinkName
   *
   * @return the startPageLinkName
   */
  @Nullable
  public String getStartPageLinkName()
  {
    return startPageLinkName;
  }

  /**
   * Get the startPageLinkDescription
   *
   * @return the startPageLinkDescription
   */
  @Nullable
  public String getStartPageLinkDescription()
  {
    return startPageLinkDescription;
  }

  /**
   * Get the submitButtonLabel
   *
   * @return the submitButtonLabel
   */
  @Nullable
  public String getSubmitButtonLabel()
  {
    return submitButtonLabel;
  }

  /**
   * Set the submitButtonLabel
   *
   * @param submitButtonLabel the submitButtonLabel to set
   */
  public void setSubmitButtonLabel( @Nullable String submitButtonLabel )
  {
    this.submitButtonLabel = submitButtonLabel;
  }

  /**
   * Get the useFormLogo
   *
   * @return the useFormLogo
   */
  public boolean isUseFormLogo()
  {
    return useFormLogo;
  }

  /**
   * Set the useFormLogo
   *
   * @param useFormLogo the useFormLogo to set
   */
  public void setUseFormLogo( boolean useFormLogo )
  {
    this.useFormLogo = useFormLogo;
  }

  /**
   * Get the underlyingTicketData
   *
   * @return the underlyingTicketData
   */
  public Map<String, String> getUnderlyingTicketData()
  {
    return underlyingTicketData;
  }

  /**
   * Get the linkPresetFieldKeys
   *
   * @return the linkPresetFieldKeys
   */
  public List<String> getLinkPresetFieldKeys()
  {
    return linkPresetFieldKeys;
  }

  /**
   * Get the linkPresetInitialValues
   *
   * @return the linkPresetInitialValues
   */
  public Map<String, String> getLinkPresetInitialValues()
  {
    return linkPresetInitialValues;
  }

  /**
   * Set the linkPresetInitialValues
   *
   * @param linkPresetInitialValues the linkPresetInitialValues to set
   */
  public void setLinkPresetInitialValues( @Nonnull Map<String, String> linkPresetInitialValues )
  {
    // The map is copied, so later changes to the caller's map do not affect this description.
    this.linkPresetInitialValues = new HashMap<>( linkPresetInitialValues );
  }

  /**
   * Get the maxAttachmentSizeMb
   *
   * @return the maxAttachmentSizeMb
   */
  public int getMaxAttachmentSizeMb()
  {
    try
    {
      // A null or non-numeric value, for example from JSON input, returns -1 instead of throwing.
      return Integer.valueOf( this.maxAttachmentSizeMb );
    }
    catch( NumberFormatException wx )
    {
      return -1;
    }
  }

}
