/*
 * Runs once as an automatic setup migration that walks every stored form under a privileged user
 * scope and rebuilds each Ticket-type field whose apply-to-ticket-text flag is set. Sections and
 * forms are copied only when at least one of their fields changed. Everything else is passed
 * through as the same object, and only changed forms are written back through the forms manager.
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

@SuppressWarnings("unused")
public class MigrateFormsTicketFieldsToNotBeIncludedInInquiryTextStep extends AutoSetupStep
{

  @Override
  public StepKey stepKey()
  {
    return new StepKey("MigrateFormsTicketFieldsToNotBeIncludedInInquiryTextStep");
  }

  @Override
  public String getStepDisplayName()
  {
    return FormsServerPlugin.MSG.getMsg("setup.MigrateFormsTicketFieldsToNotBeIncludedInInquiryTextStep.displayname");
  }

  /**
   * Always returns true, so this step never reports that it has nothing to do. The loop in execute
   * leaves forms without matching fields untouched.
   */
  public boolean hasPendingTasks()
  {
    return true;
  }

  @Override
  @Nullable
  public Version getMigrationVersion()
  {
    return new Version("25.4");
  }

  @Override
  public void execute(EmptyStepConfig stepConfig, Map<String, String> metaData) throws StepExecutionException
  {
    // The privileged scope is opened before any form is read and is closed by try-with-resources
    // after the last form, even if an update throws.
    try (UserAccountScope scope = UserAccountScope.createPrivileged())
    {
      FormsManager.getInstance().getAllForms().forEach(form -> {
        try
        {
          // A form that fails validation is skipped entirely. The return only ends this lambda
          // call, so forEach moves on to the next form.
          form.validate();
        }
        catch (ClientMessageException e)
        {
          // skip invalid forms
          return;
        }
        List<FormSection> newSections = new ArrayList<>();
        // Trace: section A has no matching field and section B has one. A is reused as is, B is
        // rebuilt with a new field list, formChanged becomes true, and the form gets one
        // updateForm call.
        boolean formChanged = false;
        for (FormSection section : form.getSections())
        {
          List<FormField> newFields = new ArrayList<>();
          boolean sectionChanged = false;
          for (FormField field : section.getFields())
          {
            if (field.getFormFieldType() == FormField.FormFieldType.Ticket && field.isApplyToTicketText())
            {
              // Copies every property unchanged except the sixth argument, which becomes false.
              FormField newField = new FormField(field.getKey(), field.getFormFieldType(), field.getFieldDataType(),
                                                 field.getSelect_options(), field.getSelect_filter(), false, field.isIncludeLabelInInquiry(),
                                                 field.isMandatory(), field.getVisibility(), field.getLabelSetting(), field.isCustomDefaultValue(),
                                                 field.getDefaultValue(), field.getPlaceholder(), field.getLabel(), field.getValues(), field.getImage());
              newFields.add(newField);
              sectionChanged = true;
            }
            else
            {
              // Fields that do not match keep their original object, so their order and position
              // in the section are preserved.
              newFields.add(field);
            }
          }
          if (sectionChanged)
          {
            FormSection newSection = new FormSection(section.getTitle(), section.getLabel(), newFields, section.getActions(),
                                                     section.getConditions());
            formChanged = true;
            newSections.add(newSection);
          }
          else
          {
            newSections.add(section);
          }
        }
        if (formChanged)
        {
          // The rebuilt form reuses the original id, name, folder and every other setting read
          // here; only the section list differs.
          HDForm newForm = new HDForm(form.getName(), form.getId(), form.getParentFolderId(), form.getTitle(), newSections,
                                      form.isActivated(), form.getIcon(), form.getSubmitType(), form.isShowOnStartPage(),
                                      form.getStartPageLinkName(), form.getStartPageLinkDescription(), form.isUseFormLogo(),
                                      form.getMaxAttachmentSizeMb());
          FormsManager.getInstance().updateForm(newForm);
        }
      });
    }
  }


  @Override
  public SetupStepPriority getPriority()
  {
    // 5851 is one above the 5850 used by the sample-forms step in this package.
    return new SetupStepPriority(5851);
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage(EmptyStepConfig stepConfig)
  {
    return this::getStepDisplayName;
  }
}
