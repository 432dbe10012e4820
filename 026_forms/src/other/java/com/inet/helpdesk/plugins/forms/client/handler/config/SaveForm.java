/*
 * Creates a new form or replaces an existing one from the editor's description and returns the
 * form's id. Sections are converted to server models and an optional icon data URI is decoded
 * first. A missing id leads to creation in the requested folder; otherwise the stored form is
 * rebuilt. On update, parent folder, activation state and submit type come from the stored form,
 * while the other values come from the request.
 */
package com.inet.helpdesk.plugins.forms.client.handler.config;

import com.inet.helpdesk.plugins.forms.client.data.config.SaveFormRequest;
import com.inet.helpdesk.plugins.forms.client.data.config.SingleFormPacket;
import com.inet.helpdesk.plugins.forms.client.data.model.FormDetailsDescription;
import com.inet.helpdesk.plugins.forms.client.handler.AbstractTicketFormsHandler;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormSection;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.helpdesk.plugins.forms.server.api.model.IconProvider;
import com.inet.id.GUID;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Service endpoint to create or update a form.
 */
public class SaveForm extends AbstractTicketFormsHandler<SaveFormRequest, SingleFormPacket> {


  @Override
  public SingleFormPacket handle(HttpServletRequest req, HttpServletResponse resp, SaveFormRequest payload) throws IOException {
    FormsManager m = FormsManager.getInstance();
    FormDetailsDescription desc = payload.getForm();
    // A null id here selects the create path below.
    GUID formId = GUID.valueOf(desc.getFormId());
    List<FormSection> sections = payload.getForm()
                                        .getSections()
                                        .stream()
                                        .map(s -> s.toFormSection())
                                        .collect(Collectors.toList());
    IconProvider icon = null;
    // Without an icon in the request, null is passed on, so the saved form has no icon.
    if (desc.getIcon() != null) {
      icon = IconProvider.fromBase64DataUri(desc.getIcon());
    }
    HDForm form;
    if (formId == null) {
      // A new form gets a freshly generated id and takes folder, activation and submit type from
      // the request.
      form = new HDForm(desc.getName(), GUID.generateNew(), GUID.valueOf(payload.getFolderId()), desc.getTitle(),
                        sections, desc.isActivated(), icon, desc.getSubmitType(), desc.isShowOnStartPage(),
                        desc.getStartPageLinkName(), desc.getStartPageLinkDescription(), desc.isUseFormLogo(),
                        desc.getMaxAttachmentSizeMb());
      m.createForm(form);

    } else {
      HDForm oldForm = m.getForm(formId);
      // An id with no stored form fails here rather than being created as a new form.
      Objects.requireNonNull(oldForm);
      // Folder, activation and submit type are deliberately taken from oldForm, so the editor
      // cannot change them through this call.
      form = new HDForm(desc.getName(), formId, oldForm.getParentFolderId(), desc.getTitle(), sections,
                        oldForm.isActivated(), icon, oldForm.getSubmitType(), desc.isShowOnStartPage(),
                        desc.getStartPageLinkName(), desc.getStartPageLinkDescription(), desc.isUseFormLogo(),
                        desc.getMaxAttachmentSizeMb());
      m.updateForm(form);
    }

    // For a new form this is the generated id.
    return new SingleFormPacket(form.getId().toString());
  }

  @Override
  public String getMethodName() {
    return "ticketforms.saveform";
  }
}
