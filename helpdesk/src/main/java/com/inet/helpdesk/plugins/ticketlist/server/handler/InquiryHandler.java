/*
 * Supplies the form fields for a new end-user inquiry as the values connector defines them for the
 * current user. Only the preview text field is changed before it is returned: its absolute
 * attachment links are made relative, and it is converted from plain text to HTML unless its 0x40
 * option bit is set. SaveInquiryHandler turns the links back into the absolute form when the
 * inquiry is stored.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.general.ActionType;
import com.inet.helpdesk.core.model.ticket.FormField;
import com.inet.helpdesk.plugins.ticketlist.server.data.InquiryResponseData;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Provides the form fields for a new inquiry
 *
 */
public class InquiryHandler
		extends
		AbstractTicketListHandler<Void, InquiryResponseData>
{

	private static final String COMMAND = "web_inquiry";

	@Override
	public String getMethodName()
	{
		return COMMAND;
	}

	@Override
	protected InquiryResponseData handleRequest( HttpServletRequest request,
			HttpServletResponse response, Void input, UserAccount currentUser )
			throws ServerDataException
	{
		ServerPluginManager spm = ServerPluginManager.getInstance();
		ServerValuesConnector serverValuesConnector = spm
				.getSingleInstance( ServerValuesConnector.class );

		InquiryResponseData responseData = new InquiryResponseData();
		ArrayList<FormField> formFields = serverValuesConnector.getFormFields(
				ActionType.createInquiry, ContextType.enduser, currentUser,
				currentUser, null );

		for( FormField ff : formFields )
		{
			if( Field.TICKETDATA_PREVIEW.name().equals( ff.getField() ) )
			{
				String value = ff.getValue();
				// Only quoted links that start directly with the prefix change, e.g.
				// src="/Attachments/5" becomes src="../Attachments/5".
				value = value.replace( "\"/Attachments/", "\"../Attachments/" );
				value = value.replace( "\"/Attachments_", "\"../Attachments_" );
				// The conversion runs only when the 0x40 bit is clear, using the server default
				// font.
				if( (ff.getOptions() & 0x40) != 0x40 )
				{
					// Convert plain text to HTML
					value = HtmlConverter.text2html( value,
							serverValuesConnector.getDefaultFont(), true );
				}
				// The FormField is changed in place, so the list given to setFieldStates carries
				// the rewritten value.
				ff.setValue( value );
			}
		}
		responseData.setFieldStates( formFields );
		return responseData;
	}
}
