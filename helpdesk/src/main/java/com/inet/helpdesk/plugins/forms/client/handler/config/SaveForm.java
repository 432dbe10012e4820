/*
 * Stores a form sent from the editor: it builds an HDForm from the submitted description and
 * either creates it in the given folder with a newly generated id or replaces the stored form that
 * has the same id. It then returns that id to the client. Sections are converted first, because
 * the link preset keys are checked against them.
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

import javax.annotation.Nonnull;

/**
 * Saves a form
 */
public class SaveForm extends AbstractTicketFormsHandler<SaveFormRequest, SingleFormPacket>
{
	@Override
	public SingleFormPacket handle( HttpServletRequest req, HttpServletResponse resp, SaveFormRequest payload ) throws IOException
	{
		FormsManager m = FormsManager.getInstance();

		FormDetailsDescription desc = payload.getForm();

		// The branch below treats a null result as a new form and any other value as an update.
		GUID formId = GUID.valueOf( desc.getFormId() );

		List<@Nonnull FormSection> sections = payload.getForm().getSections().stream().map( s -> s.toFormSection() ).collect( Collectors.toList() );
		// The preset keys are passed to HDForm.sanitizeLinkPresetFieldKeys together with the
		// converted sections, so the sections have to be built first.
		List<String> linkPresetFieldKeys = HDForm.sanitizeLinkPresetFieldKeys( desc.getLinkPresetFieldKeys(), sections );

		// Without submitted icon data the form is built with a null icon.
		IconProvider icon = null;
		if( desc.getIcon() != null )
		{
			// create the icon from the base64 data URI
			icon = IconProvider.fromBase64DataUri( desc.getIcon() );
		}

		HDForm form;
		if( formId == null )
		{
			// A new form takes its folder from the request payload and its activation state from
			// the submitted description.
			form = new HDForm( desc.getName(), //
					GUID.generateNew(), //
					GUID.valueOf( payload.getFolderId() ), //
					desc.getTitle(), //
					sections, //
					desc.isActivated(), //
					icon, //
					desc.getSubmitType(), //
					desc.isShowOnStartPage(), //
					desc.getStartPageLinkName(), //
					desc.getStartPageLinkDescription(), //
					desc.isUseFormLogo(), //
					desc.getSubmitButtonLabel(), //
					desc.getMaxAttachmentSizeMb(), //
					linkPresetFieldKeys //
			);

			m.createForm( form );
		}
		else
		{
			HDForm oldForm = m.getForm( formId );

			// An id that no longer matches a stored form ends the request with a
			// NullPointerException rather than creating a new form.
			Objects.requireNonNull( oldForm );

			// the parent folder and the activation state are kept from the stored form
			form = new HDForm( desc.getName(), //
					formId, //
					oldForm.getParentFolderId(), //
					desc.getTitle(), //
					sections, //
					oldForm.isActivated(), //
					icon, //
					desc.getSubmitType(), //
					desc.isShowOnStartPage(), //
					desc.getStartPageLinkName(), //
					desc.getStartPageLinkDescription(), //
					desc.isUseFormLogo(), //
					desc.getSubmitButtonLabel(), //
					desc.getMaxAttachmentSizeMb(), //
					linkPresetFieldKeys //
			);

			m.updateForm( form );
		}

		// The returned id is the generated one for a new form and the submitted one for an update.
		return new SingleFormPacket( form.getId().toString() );
	}

	public String getMethodName()
	{
		return "ticketforms.saveform";
	}
}
