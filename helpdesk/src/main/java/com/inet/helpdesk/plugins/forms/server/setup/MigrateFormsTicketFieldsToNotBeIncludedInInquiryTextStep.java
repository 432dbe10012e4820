/*
 * Migration step that switches off applyToTicketText on every Ticket-type field of every form.
 * Under a privileged scope it goes through all forms and skips any whose validate throws. It
 * rebuilds sections with copied fields where a change is needed and saves a new HDForm through
 * updateForm only when at least one section changed. Fields, sections and forms are never modified
 * in place, and unchanged ones are reused as the same objects in their original order.
 */
package com.inet.helpdesk.plugins.forms.server.setup;

import com.inet.helpdesk.plugins.forms.server.FormsServerPlugin;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormField;
import com.inet.helpdesk.plugins.forms.server.api.model.FormSection;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.http.ClientMessageException;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * This step migrates forms to set the attribute to include forms fields into message to false.
 *
 */
public class MigrateFormsTicketFieldsToNotBeIncludedInInquiryTextStep extends AutoSetupStep
{

  @Override
  public StepKey stepKey()
  {
    return new StepKey( "MigrateFormsTicketFieldsToNotBeIncludedInInquiryTextStep" );
  }

  @Override
  public String getStepDisplayName()
  {
    return FormsServerPlugin.MSG.getMsg( "setup.MigrateFormsTicketFieldsToNotBeIncludedInInquiryTextStep.displayname" );
  }

  @Override
  public boolean hasPendingTasks()
  {
    // Always reports pending; forms that were already migrated have no matching fields, so running
    // the step again writes nothing.
    return true;
  }

  @Override
  public @Nullable Version getMigrationVersion()
  {
    return new Version( "25.4" );
  }

  @Override
  public void execute( EmptyStepConfig stepConfig, Map<String, String> map ) throws StepExecutionException
  {
    try( UserAccountScope userAccountScope = UserAccountScope.createPrivileged() )
    {
      FormsManager.getInstance().getAllForms().forEach( form -> {
        // A validation failure skips only this form, because the return leaves this lambda call
        // and forEach continues with the next form.
        try
        {
          form.validate();
        }
        catch( ClientMessageException e1 )
        {
          return; // This form is broken so it can't be migrated.
        }

        List<FormSection> newSections = new ArrayList<>();
        boolean formChanged = false;
        for( FormSection section : form.getSections() )
        {
          List<FormField> newFields = new ArrayList<>();
          boolean sectionChanged = false;
          for( FormField field : section.getFields() )
          {
            // Example: in a section of three fields where only the second is a Ticket field with
            // applyToTicketText true, the new list holds the first and third unchanged and a copy
            // of the second with the flag false.
            if( field.getFormFieldType() == FormField.FormFieldType.Ticket && field.isApplyToTicketText() )
            {
              // construct a copy of the FormField with applyToTicketText set to false
              FormField newField = new FormField( field.getKey(), field.getFormFieldType(), field.getFieldDataType(),
                                                  field.getSelect_options(), field.getSelect_filter(), false,
                                                  field.isIncludeLabelInInquiry(), field.isMandatory(), field.getVisibility(),
                                                  field.getLabelSetting(), field.isCustomDefaultValue(), field.getDefaultValue(),
                                                  field.getPlaceholder(), field.getLabel(), field.getValues(), field.getImage() );
              newFields.add( newField );
              sectionChanged = true;
            }
            else
            {
              newFields.add( field );
            }
          }

          // A new section with the same title, label, actions and conditions is built only when a
          // field changed; otherwise the original section object is kept.
          if( sectionChanged )
          {
            FormSection newSection = new FormSection( section.getTitle(), section.getLabel(),
                                                      newFields, section.getActions(), section.getConditions() );
            formChanged = true;
            newSections.add( newSection );
          }
          else
          {
            newSections.add( section );
          }
        }

        // Forms without any changed section are not written back, which keeps repeated runs free
        // of updates.
        if( formChanged )
        {
          // Every property except the sections is copied from the old form, including its id and
          // parent folder id.
          HDForm newForm = new HDForm( form.getName(), form.getId(),
                                       form.getParentFolderId(), form.getTitle(), newSections, form.isActivated(),
                                       form.getIcon(), form.getSubmitType(), form.isShowOnStartPage(),
                                       form.getStartPageLinkName(), form.getStartPageLinkDescription(),
                                       form.isUseFormLogo(), form.getSubmitButtonLabel(), form.getMaxAttachmentSizeMb(),
                                       form.getLinkPresetFieldKeys() );

          FormsManager.getInstance().updateForm( newForm );
        }
      } );
    }
  }

  @Override
  public SetupStepPriority getPriority()
  {
    // Numeric priority; the other setup steps of this package use 5849 and 5850.
    return new SetupStepPriority( 5851 );
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
  {
    return () -> getStepDisplayName();
  }
}
