/*
 * Builds the input form for applying an action to a ticket and turns the submitted form back into
 * step data. getRendererIds picks the input fields from the action id or, failing that, the
 * action's status id. getInitialProperties fills those fields with defaults such as subject,
 * recipients, signature, quoted text and appointment or resubmission times.
 * prepareReastepActionData copies the submitted values into a MutableReaStepData and
 * ExtensionArguments. Each of these three then passes its result through every registered
 * ApplyActionRendererExtension in ascending priority order, so later extensions can override
 * earlier ones. getSender and getAdditionalCloseActions supply the sender shown with the
 * recipients and the extra close choices for an action.
 */
package com.inet.helpdesk.plugins.ticketlist.api.editing;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerOptions;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketEmailSenderInformation;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionAutoCC;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.EmailUserVO;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ReaStepEmailUsersVO;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.extensions.AddAttachmentsExtensionData;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFieldRendererId;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFunctions;
import com.inet.helpdesk.plugins.ticketlist.api.data.EditDuration;
import com.inet.helpdesk.plugins.ticketlist.api.data.EmailUser;
import com.inet.helpdesk.plugins.ticketlist.api.data.RecipientsCombined;
import com.inet.helpdesk.plugins.ticketlist.api.data.Sender;
import com.inet.helpdesk.plugins.ticketlist.server.ai.suggest.SuggestExecuter;
import com.inet.helpdesk.plugins.ticketlist.server.handler.GetSender;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.upload.AttachmentDescription;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.http.upload.AttachmentType;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;

import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Communication service wrapper class for preparing ticket apply actions from the frontend
 */
@InternalApi
public class ApplyActionRendererProvider
{

	/**
	 * Ids of the extra close choices built by getAdditionalCloseActions. This one is offered for
	 * closed statuses when close auto mail is configured and the current user is a supporter.
	 */
	public static final String ADDITIONAL_CLOSE_FLAG_SUPPRESS_AUTO_MAIL = "suppressAutoMail";

	/**
	 * Offered only for a new ticket (null ticket) when the supporter has permission to authorize.
	 */
	public static final String ADDITIONAL_CLOSE_FLAG_AUTHORIZE = "authorize";

	public static final String ADDITIONAL_CLOSE_FLAG_AUTHORIZE_AND_DONT_OPEN = "authorizeAndDontOpen";

	/**
	 * Offered only when AUTOMAIL_TO_USER_BY_AUTHORIZE is true: with its
	 * "authorizeandsuppressautomail" label for a new ticket, or its "suppressautomail" label for a
	 * ticket that is not yet dispatched.
	 */
	public static final String ADDITIONAL_CLOSE_FLAG_AUTHORIZE_AND_SUPPRESS_AUTO_MAIL = "authorizeAndSuppressAutoMail";

	public static final String ADDITIONAL_CLOSE_FLAG_ONLY_CREATE_INQUIRY = "onlyCreateInquiry";

	/**
	 * Added for every supporter running the authorize action on a new ticket, even without
	 * authorize permission.
	 */
	public static final String ADDITIONAL_CLOSE_FLAG_ONLY_CREATE_INQUIRY_DONT_OPEN = "onlyCreateInquiryAndDontOpen";

	/**
	 * Offered only on the ticket details page, either for manual escalation or for authorizing a
	 * ticket.
	 */
	public static final String ADDITIONAL_CLOSE_LEAVE_TICKET = "leaveTicket";

	/**
	 * The singleton instance getter
	 *
	 * @return singleton instance
	 */
	@Nonnull
	public static ApplyActionRendererProvider getInstance()
	{
		// Delegates to the nested holder, which creates the instance on first use with
		// double-checked locking.
		return Singleton.getInstance();
	}

	/**
	 * Day count inserted into the label of the delayed "send and close" choice; it is only shown
	 * in that label here.
	 */
	private static final ConfigValue<Integer> DEFAULT_EMAIL_SEND_CLOSE_TIME = new ConfigValue<>(HDConfigKeys.DEFAULT_EMAIL_SEND_CLOSE_TIME);

	/**
	 * Number of days added to the current time to get the default resubmission timestamp in
	 * getInitialProperties.
	 */
	private static final ConfigValue<Integer> DEFAULT_RESUBMISSION_TIME = new ConfigValue<>(HDConfigKeys.DEFAULT_RESUBMISSION_TIME);

	/**
	 * When true, the editor starts in plain-text mode, because getInitialProperties stores its
	 * negation as the initial htmlcontent value.
	 */
	public static final ConfigValue<Boolean> DEFAULT_TICKET_PLAINTEXT_REASTEP = new ConfigValue<>(HDConfigKeys.DEFAULT_TICKET_PLAINTEXT_REASTEP);

	/**
	 * When true, the authorize choices also include the variant that suppresses the automatic
	 * mail.
	 */
	private static final ConfigValue<Boolean> AUTOMAIL_TO_USER_BY_AUTHORIZE = new ConfigValue<>(HDConfigKeys.MAIL_AUTORISIERUNG_USER);

	/**
	 * When true, supporters get a suppress-auto-mail choice for every action whose status is a
	 * closed status.
	 */
	private static final ConfigValue<Boolean> AUTOMAIL_TO_USER_BY_CLOSE = new ConfigValue<>(HDConfigKeys.MAIL_BEENDEN_USER);

	/**
	 * Sent to the client inside RecipientsCombined together with the sender, to say whether a
	 * custom sender may be entered.
	 */
	public static final ConfigValue<Boolean> SENDER_ALLOW_CUSTOM = new ConfigValue<>(HDConfigKeys.MAIL_SENDER_ALLOW_CUSTOM);

	//action that are executed through other fields, we don't want duration & enddate in them
	public static final Set<Integer> ACTIONS_WITHOUT_CUSTOM_DURATION_ENDDATE = new HashSet<Integer>()
	{
		{
			// Raw action ids, matched by number only; the double-brace initializer creates an
			// anonymous HashSet subclass filled once at class load.
			add( 5 );
			add( 8 );
			add( -7 );
			add( -3 ); //resubmission
			add( 9 );
			add( -2 );
		}
	};

	//statuses whose actions are executed through other fields, we don't want duration & enddate in them
	public static final Set<Integer> STATUS_WITHOUT_CUSTOM_DURATION_ENDDATE = new HashSet<Integer>()
	{
		{
			// Raw status ids, matched by number only, in the same kind of anonymous HashSet
			// subclass as the action set above.
			add( 211 );
			add( 101 );
			add( 260 );
			add( 150 );
		}
	};

	/**
	 * Internal config, "1" shows the effort time, "0" hides it.
	 * <p>
	 * If not set, it defaults to "0" when the corresponding server option is set, otherwise to "1".
	 */
	public static final ConfigValue<Integer> EFFORTTIME = new ConfigValue<Integer>( HDConfigKeys.CLIENT_EFFORTTIME_CONFIG )
	{

		// Replaces only a missing value; any configured string, including an invalid one, is
		// passed to the parent unchanged.
		@Override
		protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
		{
			if( strValue == null )
			{
				// The default depends on a server option flag: when the flag is set the effort
				// time is hidden ("0"), otherwise it is shown ("1").
				if( ServerOptions.isOptionSet( 8388608 ) )
				{
					strValue = "0";
				}
				else
				{
					strValue = "1";
				}
			}
			super.setValue( strValue );
		}
	};

	/**
	 * Default constructor
	 */
	private ApplyActionRendererProvider()
	{
		// do nothing
	}

	/**
	 * List of renderer ids that are needed for almost all actions
	 */
	private List<String> getDefaultRendererIds()
	{
		// A new list is built on each call, so getRendererIds can insert, clear and sort it
		// without affecting later calls.
		return new ArrayList<String>()
		{
			{
				add( TicketFieldRendererId.htmleditor.name() );
			}
		};
	}

	/**
	 * Get the list of renderer ids for the given action and ticket
	 *
	 * @param action the {@link ActionVO} action to render
	 * @param ticket {@link TicketVO} ticket context to render
	 */
	public List<String> getRendererIds( ActionVO action, TicketVO ticket )
	{
		// Starts from [htmleditor]; the switch below inserts the action-specific fields at index 0
		// or appends them after the editor.
		List<String> defaultRendererIds = getDefaultRendererIds();

		// Action ids are checked first; the status id is consulted only in the default branch, so
		// an action with a known id never falls back to its status.
		switch( action.getId() )
		{
			case Actions.AKTION_EDIT_REASTEP_TEXT:
				// Clearing first makes the result exactly [htmleditor] even if the default list
				// later holds more entries.
				defaultRendererIds.clear();
				defaultRendererIds.add( TicketFieldRendererId.htmleditor.name() );
				break;
			case Actions.AKTION_EMAIL_SENDEN:
				// For sending an email the list becomes [recipients, htmleditor, subject]; the
				// final sort moves the editor last, giving [recipients, subject, htmleditor].
				defaultRendererIds.add( 0, TicketFieldRendererId.recipients.name() );
				defaultRendererIds.add( TicketFieldRendererId.subject.name() );
				break;
			case Actions.AKTION_TERMIN_VEREINBAREN:
				defaultRendererIds.add( 0, TicketFieldRendererId.appointment.name() );
				break;
			case Actions.AKTION_WIEDERVORLEGEN:
				defaultRendererIds.add( 0, TicketFieldRendererId.resubmission.name() );
				break;
			default:
				// Fallback for actions with other ids: their target status decides the extra
				// field, so an action ending in the email-sent status gets the same fields as the
				// send-email action.
				int statusId = action.getStatusID();
				switch( statusId )
				{
					case Status.EMAIL_GESENDET:
						defaultRendererIds.add( 0, TicketFieldRendererId.recipients.name() );
						defaultRendererIds.add( TicketFieldRendererId.subject.name() );
						break;
					case Status.TERMINVEREINBART:
						defaultRendererIds.add( 0, TicketFieldRendererId.appointment.name() );
						break;
					case Status.WIEDERVORLAGE:
						defaultRendererIds.add( 0, TicketFieldRendererId.resubmission.name() );
						break;
					default:
						break;
				}
				break;

		}

		// Extensions may add, remove or reorder fields; the list they see already contains the
		// built-in fields.
		List<ApplyActionRendererExtension> aares = ServerPluginManager.getInstance().get( ApplyActionRendererExtension.class );
		// Sorting in place needs a mutable list from the plugin manager; ascending priority means
		// a higher-priority extension runs later and sees the earlier changes.
		Collections.sort( aares, ( a, b ) -> Integer.compare( a.getPriority(), b.getPriority() ) ); //lower priority first
		for( ApplyActionRendererExtension aare : aares )
		{
			List<String> changedRendererIds = aare.getUpdateRendererIds( defaultRendererIds, action, ticket );
			// A null result keeps the current list; a non-null one replaces it completely, so an
			// extension that drops an id removes it for all later extensions.
			if( changedRendererIds != null )
			{
				defaultRendererIds = changedRendererIds;
			}
		}

		// show the message text at the end, with the attachments directly above it
		// (any additional elements that extensions add are displayed above both)
		Collections.sort( defaultRendererIds, new Comparator<String>()
		{
			// Collections.sort is a stable merge sort, so ids that are neither editor nor
			// attachments keep their relative order. Example: [attachments, htmleditor, subject,
			// recipients] becomes [subject, recipients, attachments, htmleditor].
			@Override
			public int compare( String o1, String o2 )
			{
				boolean editor1 = TicketFieldRendererId.htmleditor.name().equals( o1 );
				boolean editor2 = TicketFieldRendererId.htmleditor.name().equals( o2 );
				// The editor always sorts after everything else, whatever any extension inserted.
				if( editor1 != editor2 )
					return editor1 ? 1 : -1;

				boolean attachments1 = TicketFieldRendererId.attachments.name().equals( o1 );
				boolean attachments2 = TicketFieldRendererId.attachments.name().equals( o2 );
				// Among the remaining ids, attachments sort after all others and so end up
				// directly above the editor.
				if( attachments1 != attachments2 )
					return attachments1 ? 1 : -1;

				// Equal ranking relies on sort stability to preserve the order built by the switch
				// and the extensions.
				return 0;
			}
		} );
		// The returned list may be the instance handed back by an extension, now sorted in place.
		return defaultRendererIds;
	}

	/**
	 * Get the initial property map for the given action and ticket
	 *
	 * @param clientId             the clientId that is used for sending updates (may be null if the request is not
	 *                             bound to a view)
	 * @param action               the {@link ActionVO} to get the initial properties for
	 * @param ticket               the {@link TicketVO} context to get the data for
	 * @param stepId               the id of the {@link ReaStepVO} step that is about to change the ticket (will only be not null
	 *                             in special cases like resend)
	 * @param flag                 the String "flag" that gives some more information on how the email is processed
	 * @param stepText             the {@link ReaStepTextVO} step text object with the final data to preset
	 * @param extensionArguments   additional arguments to be provided
	 * @return a map that can be send to the frontend
	 */
	public HashMap<String, String> getInitialProperties( @Nullable String clientId, ActionVO action, TicketVO ticket, Integer stepId, String flag, ReaStepTextVO stepText, ExtensionArguments extensionArguments )
	{
		// All values are strings because the map goes to the frontend. Later steps overwrite
		// earlier entries, so the last writer of a key wins, with extensions writing last.
		HashMap<String, String> initialProperties = new HashMap<>();

		// Baseline defaults: empty editor, "0" for attachments and an htmlcontent flag taken from
		// configuration. The branches below replace these as they apply.
		initialProperties.put( TicketFieldRendererId.htmlcontent.name(), String.valueOf( !DEFAULT_TICKET_PLAINTEXT_REASTEP.get() ) );
		initialProperties.put( TicketFieldRendererId.htmleditor.name(), "" );
		initialProperties.put( TicketFieldRendererId.attachments.name(), "0" );

		Font defaultFont = TicketTextFunctions.getDefaultFont();
		if( defaultFont != null )
		{
			initialProperties.put( TicketFieldRendererId.fontname.name(), defaultFont.getFamily() );
			// The size is written in points, so a 10-point default font gives "10pt".
			initialProperties.put( TicketFieldRendererId.fontsize.name(), defaultFont.getSize() + "pt" );
		}

		// Preset text from the caller is always converted so the editor receives HTML, while
		// htmlcontent records whether the original text was HTML. The email branches below can
		// still replace it with a signature or quoted text.
		if( stepText != null && !stepText.isEmpty() )
		{
			String textContent = stepText.getText();
			if( stepText.hasHtmlContent() )
			{
				textContent = TicketTextFunctions.getInlinedHtml( textContent, false );
			}
			else
			{
				textContent = TicketTextFunctions.getLightHtmlFromPlainText( textContent );
			}
			initialProperties.put( TicketFieldRendererId.htmleditor.name(), textContent );
			initialProperties.put( TicketFieldRendererId.htmlcontent.name(), String.valueOf( stepText.hasHtmlContent() ) );
		}


		//appointment
		if( Actions.AKTION_TERMIN_VEREINBAREN == action.getId() || Status.TERMINVEREINBART == action.getStatusID() )
		{
			// one week from now
			initialProperties.put( TicketFieldRendererId.appointment.name(), String.valueOf( System.currentTimeMillis() + 604800000L ) );

			// A supplied EXTARG_APPOINTMENT timestamp in epoch milliseconds replaces the one-week
			// default. Without it, a current time of 1000000000000 gives "1000604800000".
			if( extensionArguments != null )
			{
				Long appointment = extensionArguments.get( ExtensionArguments.EXTARG_APPOINTMENT );
				if( appointment != null )
				{
					initialProperties.put( TicketFieldRendererId.appointment.name(), String.valueOf( appointment.longValue() ) );
				}
			}
		}

		//resubmission
		if( Actions.AKTION_WIEDERVORLEGEN == action.getId() || Status.WIEDERVORLAGE == action.getStatusID() )
		{
			// configured number of days from now
			initialProperties.put( TicketFieldRendererId.resubmission.name(), String.valueOf( System.currentTimeMillis() + 86400000L * DEFAULT_RESUBMISSION_TIME.get() ) );

			// With DEFAULT_RESUBMISSION_TIME at 3, the default above is now plus 259200000 ms. A
			// supplied EXTARG_APPOINTMENT replaces it; this is the same argument the appointment
			// branch reads.
			if( extensionArguments != null )
			{
				Long appointment = extensionArguments.get( ExtensionArguments.EXTARG_APPOINTMENT );
				if( appointment != null )
				{
					initialProperties.put( TicketFieldRendererId.resubmission.name(), String.valueOf( appointment.longValue() ) );
				}
			}
		}


		//sender recipients subject
		if( Actions.AKTION_EMAIL_SENDEN == action.getId() || Status.EMAIL_GESENDET == action.getStatusID() )
		{
			// The email branch derives the subject, the To/CC recipients and the editor text from
			// the ticket, the optional step and the flag.
			TicketReader ticketReader = TicketManager.getReader();
			if( ticket != null )
			{
				String subject = ticket.getSubject();
				// With a step, the step's description becomes the base subject. Example with
				// description "Printer broken": flag "reply" or null gives "Re: Printer broken",
				// "forward" gives "Fwd: Printer broken", and the new-email flags fall back to the
				// ticket subject. If the step is not found, the prefix is applied to the ticket
				// subject.
				if( stepId != null )
				{
					ReaStepVO reaStep = ticketReader.getReaStep( stepId );
					if( reaStep != null )
					{
						subject = reaStep.getDescription();
					}
					if( "forward".equals( flag ) )
					{
						subject = "Fwd: " + subject;
					}
					else if( "newemailfromstep".equals( flag ) || "newemailfromstepwithai".equals( flag ) )
					{
						subject = ticket.getSubject();
					}
					else
					{
						subject = "Re: " + subject;
					}
				}
				// The subject entry is written only when a ticket exists; for a new ticket the
				// client receives no subject value.
				initialProperties.put( TicketFieldRendererId.subject.name(), subject );
			}


			// Fetched once and used by both signature paths below.
			AutoTextManager autoTextManager = ServerPluginManager.getInstance().getSingleInstance( AutoTextManager.class );

			ArrayList<EmailUser> recipientsTo = new ArrayList<>();
			ArrayList<EmailUser> recipientsCC = new ArrayList<>();
			// BCC is never filled here; it is sent empty so RecipientsCombined always carries all
			// three lists.
			ArrayList<EmailUser> recipientsBCC = new ArrayList<>();
			if( ticket != null )
			{
				// No step id means a fresh email on the ticket: To is pre-filled with the ticket
				// owner or, without an owner, with the sender of the initial step.
				if( stepId == null )
				{
					// Recipient prefilling is skipped entirely when this server option flag is
					// set; the signature below is still applied.
					if( !ServerOptions.isOptionSet( 524288 ) )
					{
						//for ticket
						GUID ownerID = ticket.getOwnerID();
						if( ownerID != null )
						{
							UserAccount ua = UserManager.getInstance().getUserAccount( ownerID );
							if( ua != null )
							{
								// Only the first address of the owner's email field is used; an
								// owner without an address adds no recipient.
								String firstEmailAddress = EmailAddressHelper.get().getFirstEmailAddress( ua.getValue( UsersAndGroups.FIELD_EMAIL ) );
								if( !StringFunctions.isEmpty( firstEmailAddress ) )
								{
									recipientsTo.add( new EmailUser( ownerID, ua.getDisplayName(), "", "", //$NON-NLS-1$ //$NON-NLS-2$
													 firstEmailAddress ) );
								}
							}
						}
						else
						{
							// Without an owner, the address the ticket was originally received
							// from is used, with a display name built from the step's display name
							// and that address.
							ReaStepVO initialStep = ticketReader.getReaStep( ticket.getInitialReaStepID() );
							if( initialStep != null )
							{
								String emailSenderAddress = initialStep.getEmailSenderAddress();
								if( !StringFunctions.isEmpty( emailSenderAddress ) )
								{
									String displayName = TicketFunctions.createPublicDisplayName( initialStep.getDisplayName(), emailSenderAddress );
									recipientsTo.add( new EmailUser( null, displayName, "", "", //$NON-NLS-1$ //$NON-NLS-2$
													emailSenderAddress ) );
								}
							}
						}
					}

					//for editor
					if( UserManager.getInstance().getCurrentUserAccountID() != null )
					{
						// The user signature replaces any preset step text and switches the editor
						// to HTML; this needs a logged-in user.
						AutoTextVO autoUserSignature = autoTextManager.getAutoUserSignature( ticket, stepId );
						if( autoUserSignature != null )
						{
							initialProperties.put( TicketFieldRendererId.htmleditor.name(), TicketFunctions.getAutoTextHtml( autoUserSignature.getContentText() ) );
							initialProperties.put( TicketFieldRendererId.htmlcontent.name(), String.valueOf( true ) );
						}
					}
				}
				else
				{
					// With a step id, recipients are copied from that step's email users according
					// to the flag; a null flag or missing email data adds none.
					ReaStepEmailUsersVO reaStepEmailUsers = ticketReader.getReaStepEmailUsers( stepId );
					if( flag != null && reaStepEmailUsers != null )
					{
						switch( flag )
						{
							case "newemailfromstep":
							case "newemailfromstepwithai":
								// The new-email flags repeat the owner or initial-sender prefill
								// used when no step is given, under the same server option check.
								if( !ServerOptions.isOptionSet( 524288 ) )
								{
									GUID ownerID = ticket.getOwnerID();
									if( ownerID != null )
									{
										UserAccount ua = UserManager.getInstance().getUserAccount( ownerID );
										if( ua != null )
										{
											String firstEmailAddress = EmailAddressHelper.get().getFirstEmailAddress( ua.getValue( UsersAndGroups.FIELD_EMAIL ) );
											if( !StringFunctions.isEmpty( firstEmailAddress ) )
											{
												recipientsTo.add( new EmailUser( ownerID, ua.getDisplayName(), "", "", //$NON-NLS-1$ //$NON-NLS-2$
																 firstEmailAddress ) );
											}
										}
									}
									else
									{
										ReaStepVO initialStep = ticketReader.getReaStep( ticket.getInitialReaStepID() );
										if( initialStep != null )
										{
											String emailSenderAddress = initialStep.getEmailSenderAddress();
											if( !StringFunctions.isEmpty( emailSenderAddress ) )
											{
												String displayName = TicketFunctions.createPublicDisplayName( initialStep.getDisplayName(), emailSenderAddress );
												recipientsTo.add( new EmailUser( null, displayName, "", "", //$NON-NLS-1$ //$NON-NLS-2$
																emailSenderAddress ) );
											}
										}
									}
								}
								break;
							case "reply":
							case "replywithai":
								// Reply addresses only the sender of the chosen step.
								EmailUserVO senderVO = reaStepEmailUsers.getSender();
								if( senderVO != null )
								{
									recipientsTo.add( new EmailUser( senderVO.getAccountID(),
													TicketFunctions.createPublicDisplayName( senderVO.getDisplayName(), senderVO.getEmailAddress() ),
													"", "", senderVO.getEmailAddress() ) ); //$NON-NLS-1$//$NON-NLS-2$
								}
								break;
							case "replyall":
							case "replyallwithai":
								senderVO = reaStepEmailUsers.getSender();
								if( senderVO != null )
								{
									recipientsTo.add( new EmailUser( senderVO.getAccountID(),
													TicketFunctions.createPublicDisplayName( senderVO.getDisplayName(), senderVO.getEmailAddress() ),
													"", "", senderVO.getEmailAddress() ) ); //$NON-NLS-1$//$NON-NLS-2$
								}

								// Reply-all appends the original To list after the sender and
								// copies the original CC list, in their stored order.
								recipientsTo.addAll( reaStepEmailUsers.getTo().stream().map( t -> {
									return new EmailUser( t.getAccountID(),
											TicketFunctions.createPublicDisplayName( t.getDisplayName(), t.getEmailAddress() ),
											"", "", t.getEmailAddress() ); //$NON-NLS-1$//$NON-NLS-2$
								} ).collect( Collectors.toList() ) );

								recipientsCC.addAll( reaStepEmailUsers.getCc().stream().map( c -> {
									return new EmailUser( c.getAccountID(),
											TicketFunctions.createPublicDisplayName( c.getDisplayName(), c.getEmailAddress() ),
											"", "", c.getEmailAddress() ); //$NON-NLS-1$//$NON-NLS-2$
								} ).collect( Collectors.toList() ) );
								break;
							case "resend":
								// Resend repeats the original To and CC lists but not the original
								// sender.
								recipientsTo.addAll( reaStepEmailUsers.getTo().stream().map( t -> {
									return new EmailUser( t.getAccountID(),
											TicketFunctions.createPublicDisplayName( t.getDisplayName(), t.getEmailAddress() ),
											"", "", t.getEmailAddress() ); //$NON-NLS-1$//$NON-NLS-2$
								} ).collect( Collectors.toList() ) );

								recipientsCC.addAll( reaStepEmailUsers.getCc().stream().map( c -> {
									return new EmailUser( c.getAccountID(),
											TicketFunctions.createPublicDisplayName( c.getDisplayName(), c.getEmailAddress() ),
											"", "", c.getEmailAddress() ); //$NON-NLS-1$//$NON-NLS-2$
								} ).collect( Collectors.toList() ) );
								break;
							// Forward and any unknown flag leave To and CC empty here; the auto-CC
							// addresses are still added below.
							case "forward":
							default:
								break;
						}
					}

					// Editor text for a step-based email: every flag except "resend" reaches the
					// default group, because the listed cases fall through into it.
					ReaStepTextVO reaStepText = ticketReader.getReaStepText( stepId );
					if( flag != null && reaStepText != null )
					{
						switch( flag )
						{
							case "reply":
							case "replywithai":
							case "replyall":
							case "replyallwithai":
							case "forward":
							case "newemailfromstep":
							case "newemailfromstepwithai":
							default:
								String signatureContent = null;
								// If the signature contains the "{reastep}" placeholder, the
								// response header and quoted step text are not appended below.
								boolean reastepPlaceholderAlreadyReplaced = false;
								AutoTextVO autoUserSignature = autoTextManager.getAutoUserSignature();
								if( autoUserSignature != null )
								{
									signatureContent = autoUserSignature.getContentText();
									if( !StringFunctions.isEmpty( signatureContent ) )
									{
										String fullPlaceholder = "{reastep}";
										if( signatureContent.indexOf( fullPlaceholder ) >= 0 )
										{
											reastepPlaceholderAlreadyReplaced = true;
										}
									}
								}

								String htmleNv = null;
								if( "replywithai".equals( flag ) || "replyallwithai".equals( flag ) || "newemailfromstepwithai".equals( flag ) )
								{
									// The AI flags build the text from an instant suggestion
									// seeded with the signature; the other flags fill the
									// signature's placeholders for this ticket and step. A null
									// signature is passed on as it is.
									htmleNv = new SuggestExecuter( ticket.getID(), stepId, clientId ).getInstantSuggestion( signatureContent );
								}
								else
								{
									htmleNv = autoTextManager.fillPlaceholders( signatureContent, ticket.getID(), stepId );
								}

								// A null result becomes empty text. Otherwise the text is kept as
								// HTML or converted to plain text, matching the format of the
								// original step.
								htmleNv = htmleNv == null ? "" : ( reaStepText.hasHtmlContent() ? TicketFunctions.getAutoTextHtml( htmleNv ) : TicketTextFunctions.convertToPlainText( htmleNv ) ); //$NON-NLS-1$
								// Only forward and the new-email flags append the quoted original
								// below the new text, and only when the signature lacks the
								// placeholder.
								if( ( "forward".equals( flag ) || "newemailfromstep".equals( flag ) || "newemailfromstepwithai".equals( flag ) ) && !reastepPlaceholderAlreadyReplaced )
								{
									String responseHeader = TicketTextFunctions.getEmailResponseHeader( stepId, ticket, ClientLocale.getThreadLocale(), reaStepText.hasHtmlContent() );
									String messageNv = ( reaStepText.hasHtmlContent() ? TicketFunctions.getAutoTextHtml( reaStepText.getText() ) : reaStepText.getText() );
									messageNv = TicketTextFunctions.quoteText( messageNv, reaStepText.hasHtmlContent() );
									if( htmleNv != null )
									{
										//append complete old text to the new text
										if( !reaStepText.hasHtmlContent() )
										{
											htmleNv = TicketTextFunctions.convertToPlainText( htmleNv );
											// Plain-text example: a signature "Regards" becomes
											// "Regards" + header + "\n" + the quoted original
											// lines; HTML uses "<br>" as the joiner instead.
											htmleNv = htmleNv + responseHeader + "\n" + messageNv; //$NON-NLS-1$
										}
										else
										{
											htmleNv = htmleNv + responseHeader + "<br>" + messageNv; //$NON-NLS-1$
										}
									}
									else
									{
										htmleNv = messageNv;
									}
								}
								// Plain text is turned into light HTML because the editor always
								// receives HTML; htmlcontent keeps the original step's format.
								if( htmleNv != null )
								{
									if( !reaStepText.hasHtmlContent() )
									{
										htmleNv = TicketTextFunctions.getLightHtmlFromPlainText( htmleNv );
									}
									initialProperties.put( TicketFieldRendererId.htmleditor.name(), htmleNv );
									initialProperties.put( TicketFieldRendererId.htmlcontent.name(), String.valueOf( reaStepText.hasHtmlContent() ) );
								}

								break;
							case "resend":
								// Resend reuses the stored text unchanged, with no signature,
								// header or quoting; only format conversion and inlining are
								// applied.
								htmleNv = reaStepText.getText();
								if( !reaStepText.hasHtmlContent() )
								{
									htmleNv = TicketTextFunctions.getLightHtmlFromPlainText( htmleNv );
								}
								initialProperties.put( TicketFieldRendererId.htmleditor.name(), TicketTextFunctions.getInlinedHtml( htmleNv, false ) );
								initialProperties.put( TicketFieldRendererId.htmlcontent.name(), String.valueOf( reaStepText.hasHtmlContent() ) );
								break;
						}
					}
				}
				// Auto-CC addresses from the ticket field are appended after any flag-specific CC
				// entries, for every ticket email, with or without a step.
				addRecipientsFromAutoCC( ticket, recipientsCC );
			}

			// The sender is null when there is no ticket or no logged-in user; RecipientsCombined
			// is still serialised with the three lists.
			initialProperties.put( TicketFieldRendererId.recipients.name(), new Json().toJson( new RecipientsCombined( getSender( ticket ), SENDER_ALLOW_CUSTOM.get(), recipientsTo, recipientsCC, recipientsBCC ) ) );
		}

		// Editing a step's text without preset text loads the stored text of that step. With a
		// null step id or a missing text, the editor becomes empty and htmlcontent "false".
		if( Actions.AKTION_EDIT_REASTEP_TEXT == action.getId() && ( stepText == null || stepText.isEmpty() ) )
		{
			String textContent = "";
			boolean htmlContent = false;

			if( stepId != null )
			{
				TicketReader ticketReader = TicketManager.getReader();
				ReaStepTextVO reaStepText = ticketReader.getReaStepText( stepId );
				if( reaStepText != null )
				{
					textContent = reaStepText.getText();
					htmlContent = reaStepText.hasHtmlContent();
					if( htmlContent )
					{
						textContent = TicketTextFunctions.getInlinedHtml( textContent, false );
					}
					else
					{
						textContent = TicketTextFunctions.getLightHtmlFromPlainText( textContent );
					}
				}
			}

			initialProperties.put( TicketFieldRendererId.htmleditor.name(), textContent );
			initialProperties.put( TicketFieldRendererId.htmlcontent.name(), String.valueOf( htmlContent ) );
		}

		// Extension maps are merged with putAll in ascending priority order, so a higher-priority
		// extension overwrites keys set here or by earlier extensions.
		List<ApplyActionRendererExtension> aares = ServerPluginManager.getInstance().get( ApplyActionRendererExtension.class );
		Collections.sort( aares, ( a, b ) -> Integer.compare( a.getPriority(), b.getPriority() ) ); //lower priority first
		for( ApplyActionRendererExtension aare : aares )
		{
			Map<String, String> moreInitialProps = aare.getInitialProperties( action, ticket, stepId, flag, stepText, extensionArguments );
			if( moreInitialProps != null )
			{
				initialProperties.putAll( moreInitialProps );
			}
		}

		return initialProperties;
	}

	/**
	 * Parses the ticket's auto-CC field into CC entries, one per normalised line, with no account
	 * id; the given list is extended in place.
	 */
	static void addRecipientsFromAutoCC( @Nonnull TicketVO ticket, ArrayList<EmailUser> recipientsCC )
	{
		String emails = ticket.getValue( Tickets.FIELD_AUTO_CC );
		// A missing field is treated as empty, so splitting yields a single empty line and no
		// valid address is normally added.
		if( emails == null )
			emails = "";
		emails = TicketFieldDefinitionAutoCC.normalizeEmailAddressesIntoLinesPreservingFormat( emails );
		//normalized emails will be separated by newline "\n"
		String[] lines = emails.split( "\n" );
		for( String line : lines )
		{
			String email = line.replaceAll( "[^<]*<([^>@]+@[^>]+)>.*", "$1" );
			// The same example yields the display name Support Team without its quotes; when the
			// name is empty the address is used instead. Lines whose address fails
			// getFirstEmailAddress (null result) are skipped.
			String displayName = line.replaceAll( "\"?([^<\"]*)\"?\\s*<[^>@]+@[^>]+>.*", "$1" ).trim();//allow quotation marks
			//empty displayname
			if( displayName.isEmpty() )
				displayName = email;
			//validate
			String add = EmailAddressHelper.get().getFirstEmailAddress( email );
			//add
			if( add != null )
				recipientsCC.add( new EmailUser( null, displayName, "", "", add ) );
		}
	}

	/**
	 * Prepares the information to execute the action (filling the stepData)
	 *
	 * @param stepData  the MutableReastepDate that will contain all the filled information needed for applying the action
	 * @param stepText  the MutableReaStepText that will contain the answer text
	 * @param extensionArgs the information going into the comment minus the stepData/stepText arguments in the signature
	 * @param action    the {@link ActionVO} to use
	 * @param values    map with all relevant rendererIds and their values
	 * @param request   the http request (needed for attachments)
	 * @param duration  the duration and end date from the editor
	 * @param attachments the attachments added by user
	 * @throws ServletException if attachments cannot be read
	 * @throws IOException if attachments cannot be read
	 */
	public void prepareReastepActionData( MutableReaStepData stepData, MutableReaStepText stepText, ExtensionArguments extensionArgs, ActionVO action, Map<String, String> values, HttpServletRequest request, EditDuration duration, List<AttachmentDescription> attachments ) throws IOException, ServletException
	{
		// Validation is required by default; the overload below lets callers pass false when the
		// data has already been checked.
		prepareReastepActionData( stepData, stepText, extensionArgs, action, values, request, duration, attachments, true );
	}

	/**
	 * Prepares the information to execute the action (filling the stepData)
	 *
	 * @param stepData  the MutableReastepDate that will contain all the filled information needed for applying the action
	 * @param stepText  the MutableReaStepText that will contain the answer text
	 * @param extensionArgs the information going into the comment minus the stepData/stepText arguments in the signature
	 * @param action    the {@link ActionVO} to use
	 * @param values    map with all relevant rendererIds and their values
	 * @param request   the http request (needed for attachments)
	 * @param duration  the duration and end date from the editor
	 * @param attachments the attachments added by user
	 * @param validationRequired true if validation is required (if false, expect that all data is already validated)
	 * @throws ServletException if attachments cannot be read
	 * @throws IOException if attachments cannot be read
	 */
	public void prepareReastepActionData( MutableReaStepData stepData, MutableReaStepText stepText, ExtensionArguments extensionArgs, ActionVO action, Map<String, String> values, HttpServletRequest request, EditDuration duration, List<AttachmentDescription> attachments, boolean validationRequired ) throws IOException, ServletException
	{
		// Every submitted key is visited, but recipients and subject are handled together, so
		// their branch runs at most once whichever key comes first.
		for( Map.Entry<String, String> entry : values.entrySet() )
		{
			switch( entry.getKey() )
			{
				case "recipients": // intentional fall through
				case "subject":
					// EXTARG_APPLY_ANSWER is set at the end of this branch, so the second of the
					// two keys is skipped. If the caller had already set it, both are skipped and
					// the email fields stay untouched.
					if( extensionArgs.containsExtArg( ExtensionArguments.EXTARG_APPLY_ANSWER ) )
						continue;
					Sender sender = null;
					ArrayList<EmailUser> receiversTo = null;
					ArrayList<EmailUser> receiversCC = null;
					ArrayList<EmailUser> receiversBCC = null;
					String jsonString = values.get( TicketFieldRendererId.recipients.name() );
					if( !StringFunctions.isEmpty( jsonString ) )
					{
						// Expects the same JSON shape that getInitialProperties sends out; an
						// empty value leaves sender and recipient lists null.
						RecipientsCombined recipientsCombined = new Json().fromJson( jsonString, RecipientsCombined.class );
						sender = recipientsCombined.getSender();
						receiversTo = recipientsCombined.getRecipients();
						receiversCC = recipientsCombined.getCC();
						receiversBCC = recipientsCombined.getBCC();
					}
					String subject = values.get( TicketFieldRendererId.subject.name() );
					if( sender == null )
					{
						// A placeholder sender with empty fields lets the lines below read its
						// email without a null check.
						sender = new Sender( "", "", "", null );
					}
					if( subject == null )
					{
						subject = "";
					}
					String receiversToStr = (receiversTo == null) ? "" : receiversTo.stream().map( EmailUser::getEmail ).collect( Collectors.joining( ";" ) );
					String receiversCCStr = (receiversCC == null) ? "" : receiversCC.stream().map( EmailUser::getEmail ).collect( Collectors.joining( ";" ) );
					String receiversBCCStr = (receiversBCC == null) ? "" : receiversBCC.stream().map( EmailUser::getEmail ).collect( Collectors.joining( ";" ) );

					stepData.put( ReaStepVO.FIELD_EMAIL_IN, sender.getEmail() == null ? "" : sender.getEmail() );
					stepData.put( ReaStepVO.FIELD_EMAIL_AN, receiversToStr == null ? "" : receiversToStr );
					stepData.put( ReaStepVO.FIELD_EMAIL_CC, receiversCCStr == null ? "" : receiversCCStr );
					stepData.put( ReaStepVO.FIELD_EMAIL_BCC, receiversBCCStr == null ? "" : receiversBCCStr );
					stepData.put( ReaStepVO.FIELD_DESC, subject );
					// SEND_ONLY marks the step as an email to send; it also acts as the guard flag
					// for the two keys.
					extensionArgs.put( ExtensionArguments.EXTARG_APPLY_ANSWER, ExtensionArguments.AdditionalEmailAction.SEND_ONLY );
					break;
				case "appointment":
					// A missing or non-numeric value makes Long.valueOf throw
					// NumberFormatException, which this method does not catch.
					Long appointment = Long.valueOf( values.get( TicketFieldRendererId.appointment.name() ) );
					extensionArgs.put( ExtensionArguments.EXTARG_APPOINTMENT, appointment );
					break;
				case "resubmission":
					Long resubmission = Long.valueOf( values.get( TicketFieldRendererId.resubmission.name() ) );
					// Resubmission uses the same EXTARG_APPOINTMENT key as appointment, so if both
					// keys are submitted the one visited last wins.
					extensionArgs.put( ExtensionArguments.EXTARG_APPOINTMENT, resubmission );
					break;
				case "attachments":
					if( attachments != null && !attachments.isEmpty() )
					{
						List<LargeContent> attachmentsWithData = new ArrayList<>();
						// Description i is paired with the request part named "attachment" + i. A
						// null description or a missing part is skipped without shifting later
						// indices.
						for( int i = 0; i < attachments.size(); i++ )
						{
							AttachmentDescription attachment = attachments.get( i );
							Part part = request.getPart( "attachment" + i );
							if( attachment != null && part != null )
							{
								// The part is read lazily: its stream is opened only when
								// getStream is called, and a failure is logged and returns null
								// instead of throwing.
								LargeContent lc = new LargeContent( new LargeContent.InputStreamProvider()
								{
									@Override
									public InputStream getStream()
									{
										try
										{
											return part.getInputStream();
										}
										catch( Exception e )
										{
											HDLogger.error( e );
											return null;
										}
									}

									@Override
									public long getSize()
									{
										return part.getSize();
									}
								} );
								// The attachment type is converted between the two enums by name;
								// a name missing from the target enum makes valueOf throw
								// IllegalArgumentException.
								lc.setContentType( AttachmentType.valueOf( attachment.getAttachmentType().name() ) );
								lc.setLastModified( attachment.getLastModified() );
								lc.setName( attachment.getName() );
								attachmentsWithData.add( lc );
							}
						}

						// The argument is set whenever at least one attachment was described, even
						// if every part was missing and the list is empty.
						extensionArgs.put( AttachmentsServerPlugin.EXTARG_ATTACHMENTS, new AddAttachmentsExtensionData( attachmentsWithData ) );
					}
					break;
				default:
					break;
			}
		}

		// Extensions run after the built-in fields have been copied, so they can read and override
		// stepData and extensionArgs; they receive the validation flag.
		List<ApplyActionRendererExtension> aares = ServerPluginManager.getInstance().get( ApplyActionRendererExtension.class );
		Collections.sort( aares, ( a, b ) -> Integer.compare( a.getPriority(), b.getPriority() ) ); //lower priority first
		for( ApplyActionRendererExtension aare : aares )
		{
			aare.prepareReastepActionData( stepData, stepText, extensionArgs, action, values, validationRequired );
		}

		// Duration parsing runs after the extensions, so its processing time overwrites any value
		// an extension stored under the same field.
		if( duration != null )
		{
			Integer durationValue = null;
			Long endDateTimestamp = null;

			String value = duration.getValue();
			if( !StringFunctions.isEmpty( value ) )
			{
				try
				{
					// A value that is not an integer aborts with a localised client message
					// instead of a NumberFormatException.
					durationValue = Integer.valueOf( value );
				}
				catch( NumberFormatException nfe )
				{
					throw new ClientMessageException( Tickets.MSG.getMsg( "error.invalidDuration" ) );
				}
			}

			String endDate = duration.getEndDate();
			if( !StringFunctions.isEmpty( endDate ) )
			{
				try
				{
					endDateTimestamp = Long.valueOf( endDate );
				}
				catch( NumberFormatException nfe )
				{
					throw new ClientMessageException( Tickets.MSG.getMsg( "error.invalidEndDate" ) );
				}
			}

			// A processing time is stored only when a duration is given; an end date on its own is
			// parsed but ignored.
			if( durationValue != null )
			{
				// Zero is accepted and negative values are rejected. Example: duration "30"
				// without an end date gives ofEffortWithEndTime(30, now).
				if( durationValue.intValue() < 0 )
				{
					throw new ClientMessageException( Tickets.MSG.getMsg( "error.invalidDuration" ) );
				}

				long end = endDateTimestamp == null ? System.currentTimeMillis() : endDateTimestamp.longValue();
				ProcessingTime processingTime = ProcessingTime.ofEffortWithEndTime( durationValue, end );
				stepData.put( ReaStepVO.FIELD_PROCESSING_TIME, processingTime );
			}
		}
	}

	/**
	 * Get the {@link Sender} object for the specified ticket
	 *
	 * @param ticket          the ticket to get the sender for
	 * @return the {@link Sender} object
	 */
	public Sender getSender( TicketVO ticket )
	{
		if( ticket == null )
		{
			return null;
		}//new ticket use defaults

		// Without a logged-in user no sender is returned, so the recipients field carries a null
		// sender.
		if( UserManager.getInstance().getCurrentUserAccount() == null )
		{
			return null;
		}

		try
		{
			// The first entry of the ticket's configured sender information wins; later entries
			// are ignored.
			List<TicketEmailSenderInformation> senders = TicketManager.getReader().getSenderInformationForTicket( ticket.getID() );
			if( senders.size() > 0 )
			{
				TicketEmailSenderInformation senderInformation = senders.get( 0 );

				String iconValue = null;
				Sender.IconType iconType = null;
				// The icon depends on the sender type: owners use their id object, resources use
				// the resource's icon key, and every other type gets status icon "211".
				switch( senderInformation.getSenderType() )
				{
					case owner:
						iconValue = senderInformation.getIdObject();
						iconType = Sender.IconType.ownerid;
						break;
					case resource:
						// The id object must be numeric for resources; a NumberFormatException is
						// not caught by the handler below.
						int resID = Integer.parseInt( senderInformation.getIdObject() );
						iconValue = HDUsersAndGroups.getResourceIconKey( HDUsersAndGroups.getResource( resID ) );
						iconType = Sender.IconType.resourceid;
						break;
					default:
						iconValue = "211";
						iconType = Sender.IconType.statusid;
				}

				return new Sender( senderInformation.getDisplayName(), senderInformation.getEmail(), iconValue, iconType );
			}
		}
		catch( ServerDataException e )
		{
			// Only ServerDataException is caught; it is logged and the method falls back to the
			// generic sender entries below.
			HDLogger.error( e );
		}

		//nothing defined yet -> use the first available sender entry
		ArrayList<Sender> senderEntries = new GetSender().getSenderEntries( UserManager.getInstance().getCurrentUserAccount(), ticket, null );
		// Returns the first available entry for the current user and ticket, or null if there is
		// none.
		if( !senderEntries.isEmpty() )
		{
			return senderEntries.get( 0 );
		}

		return null;
	}

	/**
	 * get additional close actions as needed
	 *
	 * @param action                - action
	 * @param ticket                - ticket
	 * @param isInTicketDetailsPage - do we add leave ticket element
	 * @return List of additional close actions(can be empty)
	 */
	public List<AdditionalCloseActions> getAdditionalCloseActions( ActionVO action, TicketVO ticket, boolean isInTicketDetailsPage )
	{
		// Always returns a list, never null; a null action yields an empty one.
		List<AdditionalCloseActions> additionalCloseActions = new ArrayList<>();
		if( action == null )
		{
			return additionalCloseActions;
		}
		// Sending an email offers "close now" and "close after some days", but only for an
		// existing ticket that is not a slave in a bundle and only when the user may close
		// tickets.
		if( ( action.getId() == Actions.AKTION_EMAIL_SENDEN || Status.EMAIL_GESENDET == action.getStatusID() ) && ticket != null && !ticket.isSlaveInBundle() )
		{
			if( TicketManager.getTicketActionChecker().checkCurrentUserHasPermissionToExecuteAction( Actions.AKTION_BEENDEN ) )
			{
				additionalCloseActions.add( new AdditionalCloseActions( ExtensionArguments.AdditionalEmailAction.SEND_AND_CLOSE.name(),
								TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.applyaction.email.closeafterwards.immediately" ) ) );
				additionalCloseActions.add( new AdditionalCloseActions( ExtensionArguments.AdditionalEmailAction.SEND_AND_CLOSE_AFTER_X_DAYS.name(),
								TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.applyaction.email.closeafterwards.delayed", DEFAULT_EMAIL_SEND_CLOSE_TIME.get() ) ) );
			}
		}
		// Manual escalation offers leaving the ticket only on the ticket details page.
		if( action.getId() == Actions.AKTION_MANUELL_ESKALIEREN && ticket != null && isInTicketDetailsPage )
		{
			additionalCloseActions.add( new AdditionalCloseActions( ADDITIONAL_CLOSE_LEAVE_TICKET, TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.applyaction.forward.leaveticket" ) ) );
		}
		// All remaining choices need a logged-in user.
		UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
		if( currentUserAccount != null )
		{
			// Authorize choices are offered to supporters only; the permission check applies to
			// the authorize action in general.
			if( action.getId() == Actions.AKTION_AUTORISIEREN )
			{
				boolean currentUserHasPermissionToExecuteAction =
								TicketManager.getTicketActionChecker().checkCurrentUserHasPermissionToExecuteAction( Actions.AKTION_AUTORISIEREN );
				if( HDUsersAndGroups.isSupporter( currentUserAccount ) )
				{
					// New ticket example: with permission and auto mail on, the list is authorize,
					// authorize and suppress mail, authorize and don't open, don't open. Without
					// permission it is only don't open.
					if( ticket == null )
					{
						if( currentUserHasPermissionToExecuteAction )
						{
							additionalCloseActions.add( new AdditionalCloseActions( ADDITIONAL_CLOSE_FLAG_AUTHORIZE,
											TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.applyaction.authorize" ) ) );
							if( AUTOMAIL_TO_USER_BY_AUTHORIZE.get() )
							{
								additionalCloseActions.add( new AdditionalCloseActions( ADDITIONAL_CLOSE_FLAG_AUTHORIZE_AND_SUPPRESS_AUTO_MAIL, TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.applyaction.authorizeandsuppressautomail" ) ) );
							}
							additionalCloseActions.add( new AdditionalCloseActions( ADDITIONAL_CLOSE_FLAG_AUTHORIZE_AND_DONT_OPEN,
											TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.applyaction.authorizeanddontopen" ) ) );
						}
						additionalCloseActions.add( new AdditionalCloseActions( ADDITIONAL_CLOSE_FLAG_ONLY_CREATE_INQUIRY_DONT_OPEN,
										TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.applyaction.dontopen" ) ) );
					}
					// ticket already dispatched: only offer to leave the ticket
					else if( ticket.isDispatched() )
					{
						// An already dispatched ticket only offers leaving it, and only on the
						// details page.
						if( isInTicketDetailsPage )
							additionalCloseActions.add( new AdditionalCloseActions( ADDITIONAL_CLOSE_LEAVE_TICKET, TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.applyaction.forward.leaveticket" ) ) );
					}
					else if( currentUserHasPermissionToExecuteAction )
					{ // ticket has not been dispatched yet and the supporter is allowed to authorize
						// For an undispatched ticket the supporter may leave it (details page
						// only) and, with auto mail on, suppress the mail.
						if( isInTicketDetailsPage )
							additionalCloseActions.add( new AdditionalCloseActions( ADDITIONAL_CLOSE_LEAVE_TICKET, TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.applyaction.forward.leaveticket" ) ) );
						if( AUTOMAIL_TO_USER_BY_AUTHORIZE.get() )
							additionalCloseActions.add( new AdditionalCloseActions( ADDITIONAL_CLOSE_FLAG_AUTHORIZE_AND_SUPPRESS_AUTO_MAIL, TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.applyaction.suppressautomail" ) ) );
					}
				}
			}

			// Checked for every action, so a closing action can add this choice after entries from
			// the branches above.
			int statusID = action.getStatusID();
			if( Status.isClosedStatus( statusID ) )
			{
				// Both the close auto-mail setting and supporter membership are required.
				if( AUTOMAIL_TO_USER_BY_CLOSE.get() && HDUsersAndGroups.isSupporter( currentUserAccount ) )
				{
					additionalCloseActions.add( new AdditionalCloseActions( ADDITIONAL_CLOSE_FLAG_SUPPRESS_AUTO_MAIL, TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.applyaction.suppressautomail" ) ) );
				}
			}
		}
		return additionalCloseActions;
	}

	//lazily created singleton instance
	static class Singleton
	{
		/**
		 * volatile makes the double-checked locking below correct: other threads see the instance
		 * only after it is fully constructed.
		 */
		private static volatile ApplyActionRendererProvider INSTANCE;

		public static @Nonnull ApplyActionRendererProvider getInstance()
		{
			// The first check avoids taking the lock once the instance exists.
			if( INSTANCE == null )
			{
				synchronized( ApplyActionRendererProvider.class )
				{
					// The second check inside the lock stops two threads that both passed the
					// first check from creating two instances.
					if( INSTANCE == null )
					{
						INSTANCE = new ApplyActionRendererProvider();
					}
				}
			}
			return INSTANCE;
		}
	}

}
