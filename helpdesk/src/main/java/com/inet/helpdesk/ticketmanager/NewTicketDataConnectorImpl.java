/*
 * Turns cached ticket records into the Ticket view objects handed to the ticket center, and works
 * out who receives a ticket's e-mails. getTicket reads a TicketVO through the system reader, and
 * cachedTicketToTicket copies its fields into a Ticket. Optionally,
 * setNewestReastepContentForPreview replaces the preview and the last editor with those of the
 * newest matching step. getReceivers joins plugin-supplied receivers, the ticket owner and the
 * addresses stored with each step, then strips out addresses on a block list. The static ticket
 * reader (setReaderImpl) and the managers passed to init must be set before either path runs. The
 * VersionHandler records when each ticket last changed, and that time becomes the version of the
 * Ticket.
 */
package com.inet.helpdesk.ticketmanager;

import com.inet.config.ConfigValue;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerOptions;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.ticket.EmailReceiverAdder;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.ticketmanager.ReaStepEmailAddresses;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReaderForSystem;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.mail.reader.EmailReader_Main;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.shared.util.UserAccountHelper;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Verbindung vom TicketCenter zu den Business-Bereichen.
 */
public class NewTicketDataConnectorImpl implements TicketDataConnector
{

    /**
     * Semicolon-separated block-list entries, read on each getReceivers call that reaches the
     * blocking stage; an entry may contain "*" as a wildcard.
     */
    private static final ConfigValue<String> SPERRLIST = new ConfigValue<String>( HDConfigKeys.SPERRLIST );

    /**
     * Shared by every instance; it supplies step texts and per-step e-mail addresses, so getTicket
     * and getReceivers fail until setReaderImpl has stored it.
     */
    private static TicketReaderImpl ticketReader;

    /**
     * Looked up in getReceivers for every registered EmailReceiverAdder; stays null until init is
     * called.
     */
    private ServerPluginManager spm;

    /**
     * Used for the last-editor lookups; owner and step-user lookups go through
     * UserManager.getInstance() instead.
     */
    private UserManager userManager;

    /**
     * Created lazily by getVersionHandler, so the event listener and the version reads share one
     * instance and one map.
     */
    protected VersionHandler versionHandler;

    /**
     * set the TicketReaderImpl
     *
     *
     * @param reader
     */
    public static void setReaderImpl( TicketReaderImpl reader )
    {
        // Static assignment, so the latest call wins for all connectors.
        ticketReader = reader;
    }

    /**
     * Sets the user manager and the plugin manager used by this connector.
     */
    public void init( UserManager userManager, ServerPluginManager spm )
    {
        this.userManager = userManager;
        this.spm = spm;
    }

    /**
     * liefert das Ticket mit dem entsprechenden Id
     */
    @Override
    public Ticket getTicket( ContextType context, int ticketId, TicketText ticketText ) throws ServerDataException
    {
        // Returns null for an unknown id rather than throwing, so callers must check the result.
        TicketVO cachedTicket = getReaderForSystem().getTicket( ticketId );

        if( cachedTicket == null )
        {
            return null;
        }

        // The inquiry text is copied into the preview only for TicketText.INQUIRY; for any other
        // value the preview starts empty.
        Ticket ticket = cachedTicketToTicket( cachedTicket, ticketText == TicketText.INQUIRY );
        // LASTSTEP overwrites the preview, HTML flag, last editor and possibly the subject that
        // the conversion just set.
        if( ticketText == TicketText.LASTSTEP )
        {
            setNewestReastepContentForPreview( context, ticket );
        }
        return ticket;
    }

    private TicketReaderForSystem getReaderForSystem()
    {
        return TicketManager.getReaderForSystem();
    }

    /**
     * Builds the Ticket from the cached record without further lookups of the ticket itself; only
     * users, groups and the inquiry step text are read besides it.
     */
    private Ticket cachedTicketToTicket( TicketVO cachedTicket, boolean includeAuftragsText )
    {
        int ticketId = cachedTicket.getID();
        String subject = cachedTicket.getSubject();

        // The inquiry text is loaded even when it is not included, because its HTML flag is always
        // copied onto the ticket.
        ReaStepTextVO auftragsText = ticketReader.getReaStepText( cachedTicket.getInitialReaStepID() );
        boolean htmlContent = auftragsText.hasHtmlContent();
        // Stays empty when the inquiry text is not requested, which also turns off the subject
        // fallback below.
        String aufText = "";
        if( includeAuftragsText )
        {
            aufText = auftragsText.getText();
            if( aufText != null && aufText.length() > 0 )
            {
                if( htmlContent )
                {
                    aufText = HtmlConverter.getCompactHtmlText( aufText, null );
                }
                else
                {
                    aufText = aufText.trim();
                }
            }
            else
            {
                aufText = "";
            }
        }
        // An empty subject is filled from the first 50 characters of the inquiry text, after
        // converting HTML to plain text. Example: plain "Printer\n  broken" is cut to at most 50
        // characters, then the line break becomes a space and the runs of spaces collapse, giving
        // "Printer broken".
        if( ( subject == null || subject.trim().length() == 0 ) && aufText.length() > 0 )
        {
            if( htmlContent )
            {
                subject = HtmlConverter.html2text( aufText );
                subject = subject.substring( 0, Math.min( 50, subject.length() ) );
            }
            else
            {
                subject = aufText.substring( 0, Math.min( 50, aufText.length() ) );
            }
        }
        if( subject == null )
        {
            subject = "";
        }
        else
        {
            // Carriage returns are dropped, line breaks and tabs become spaces, and whitespace
            // runs shrink to one space, so the subject fits on one line; cutting happens first, so
            // the result can be shorter than 50.
            subject = subject.replace( "\r", "" ).replace( "\n", " " ).replace( "\t", " " ).replaceAll( "\\s+", " " );
            subject = subject.trim();
        }

        // The version is the second of the last change event this connector saw for the ticket, or
        // 0 if none was seen; only a negative result falls back to the last-modified time in
        // seconds.
        int ticketVersion = getVersionHandler().getTicketVersion( ticketId );
        Long lastModifiedDate = cachedTicket.getLastChanged();
        if( ticketVersion < 0 )
        {
            ticketVersion = (int)( lastModifiedDate / 1000L );
        }
        // 0 stands for "no resource", both when the ticket has no resource id and when the group
        // is not found.
        int resID = 0;
        UserGroupInfo resource = null;
        GUID resUUID = cachedTicket.getResourceID();
        if( resUUID != null )
        {
            resource = UserGroupManager.getInstance().getGroup( resUUID );
            if( resource != null )
            {
                // The numeric resource id is kept as a group value under RES_FIELD_ID; the ticket
                // carries the GUID.
                resID = (Integer)resource.getValue( HDUsersAndGroups.RES_FIELD_ID );
            }
        }
        int prioId = cachedTicket.getPriorityID();
        Ticket ticket = new Ticket( ticketVersion, ticketId, resID, subject, new Date( lastModifiedDate.longValue() ), cachedTicket.getStatusID(), prioId );
        Integer category = cachedTicket.getCategoryID();
        // A missing category is stored as 0 so the field always holds an Integer.
        if( category == null )
        {
            ticket.addData( Field.TICKETDATA_CATEGORYID, 0 );
        }
        else
        {
            ticket.addData( Field.TICKETDATA_CATEGORYID, category );
        }
        ticket.addData( Field.TICKETDATA_INQUIRYDATE, cachedTicket.getInquiryDate() );
        ticket.setHtmlContent( htmlContent );
        ticket.addData( Field.TICKETDATA_PREVIEW, aufText );

        // find ticket owner
        User ticketOwner = null;
        // When the owner id is missing or unknown, a placeholder owner with user id -1 and the
        // name "Admin" is used, so TICKETDATA_OWNER is never left unset.
        GUID userID = cachedTicket.getOwnerID();
        UserAccount userAccount = userID == null ? null : UserManager.getInstance().getUserAccount( userID );
        if( userAccount == null )
        { // user not found, create dummy Account with id -1
            ticketOwner = new User();
            ticketOwner.addData( new DataField( Field.USERDATA_USERID, -1 ) );
            ticketOwner.addData( new DataField( Field.USERDATA_USERNAME, "Admin" ) );
            ticketOwner.addData( new DataField( Field.USERDATA_DISPLAYNAME, "Admin" ) );
        }
        else
        {
            ticketOwner = UserModelConverter.convertUserAccount( userAccount );
        }
        ticket.addData( Field.TICKETDATA_OWNER, ticketOwner );

        // find last editor
        GUID editor = cachedTicket.getLastEditorID();
        // Falls back to the owner's display name when the ticket has no last editor or its account
        // cannot be found.
        String lastEditor = null;
        if( editor != null )
        {
            UserAccount editorAccount = userManager.getUserAccount( editor );
            if( editorAccount != null )
            {
                lastEditor = editorAccount.getDisplayName();
            }
        }
        if( lastEditor == null && ticketOwner != null )
        {
            lastEditor = ticketOwner.getDisplayName();
        }
        ticket.addData( Field.TICKETDATA_LASTTEXTEDITOR, lastEditor );

        ticket.addData( Field.TICKETDATA_REQUESTMAILACCOUNT, cachedTicket.getEmailEingang() );

        // The summed time is added only when positive; zero leaves the field absent.
        int sumTimes = cachedTicket.getSumTime();
        if( sumTimes > 0 )
        {
            ticket.addData( Field.TICKETDATA_SUMTIMES, sumTimes );
        }
        ticket.addData( Field.TICKETDATA_TICKETFIELD1, cachedTicket.getCustom1() );
        ticket.addData( Field.TICKETDATA_TICKETFIELD2, cachedTicket.getCustom2() );
        ticket.addData( Field.TICKETDATA_TICKETFIELD3, cachedTicket.getCustom3() );
        ticket.addData( Field.TICKETDATA_TICKETFIELD4, cachedTicket.getCustom4() );
        ticket.addData( Field.TICKETDATA_TICKETFIELD5, cachedTicket.getCustom5() );
        ticket.addData( Field.TICKETDATA_TICKETFIELD6, cachedTicket.getCustom6() );
        ticket.addData( Field.TICKETDATA_TICKETFIELD7, cachedTicket.getCustom7() );
        ticket.addData( Field.TICKETDATA_SPECIALFIELD, cachedTicket.getIdentifier() );
        // A missing classification or ITIL id is stored as 0, matching the category handling.
        ticket.addData( Field.TICKETDATA_CLASSIFICATIONID,
                        cachedTicket.getClassificationID() == null ? 0 : cachedTicket.getClassificationID() );
        ticket.addData( Field.TICKETDATA_ITILID, cachedTicket.getItilID() == null ? 0 : cachedTicket.getItilID() );

        if( resource != null )
        {
            ticket.addData( Field.TICKETDATA_RESOURCEID_DISPLAYNAME, resource.getDisplayName() );
        }
        else
        {
            ticket.addData( Field.TICKETDATA_RESOURCEID_DISPLAYNAME, "" );
        }

        Integer dueTime = cachedTicket.getTargetTime();
        if( dueTime != null )
        {
            ticket.addData( Field.TICKETDATA_DUETIME, dueTime );
        }
        Long timestamp = cachedTicket.getDeadline();
        if( timestamp != null )
        {
            ticket.addData( Field.TICKETDATA_DEADLINE, new Date( timestamp.longValue() ) );
        }
        // Due time, deadline and appointment are added only when present, so absent fields mean
        // "not set" rather than a zero date.
        Long termin = cachedTicket.getAttribute( Tickets.ATTRIBUTE_TERMINVEREINBARUNG );
        if( termin != null )
        {
            ticket.addData( Field.TICKETDATA_TERMINVEREINBARUNG, new Date( termin.longValue() ) );
        }

        ticket.addData( Field.TICKETDATA_HASATTACHMENTS, cachedTicket.hasAttachments() );
        // A ticket counts as master when it leads a bundle or is unbundled, but has subtickets
        // only when it leads a bundle and is not unbundled.
        ticket.addData( Field.TICKETDATA_MASTERTICKET, cachedTicket.isMasterInBundle() || cachedTicket.isUnbundled() );
        ticket.addData( Field.TICKETDATA_HASSUBTICKETS, cachedTicket.isMasterInBundle() && !cachedTicket.isUnbundled() );

        return ticket;
    }

    /**
     * Applies the single-ticket preview update to each ticket in list order.
     */
    private void setNewestReastepContentForPreview( ContextType context, List<Ticket> tickets ) throws ServerDataException
    {
        for( Ticket ticket : tickets )
        {
            setNewestReastepContentForPreview( context, ticket );
        }
    }

    /**
     * Picks the newest step whose action leaves the status unchanged (status 0) or sets a status
     * of 100 or more, and that has text or is the inquiry step. It sets the preview, HTML flag and
     * last editor from that step, or from the inquiry when no step qualifies.
     */
    private void setNewestReastepContentForPreview( ContextType context, Ticket ticket ) throws ServerDataException
    {
        int ticketID = ticket.getId();
        String reaStepContent;
        Function<ReaStepVO, Boolean> statusFilter = reaStep -> {
            int actionID = reaStep.getActionID();
            ActionVO action = ActionManager.getInstance().get( actionID );
            // 0 == nicht geändert
            return action.getStatusID() == 0 || action.getStatusID() >= 100;
        };
        List<ReaStepVO> steps = findReaSteps( ticketID, statusFilter, context );
        // Sorting by descending id puts the step with the highest id first, so the loop stops at
        // the newest qualifying step.
        Collections.sort( steps, ( o1, o2 ) -> o2.getID() - o1.getID() );

        // The cached ticket is read again to learn which step holds the inquiry text.
        TicketVO cachedTicket = getReaderForSystem().getTicket( ticket.getId() );
        int anfReaId = cachedTicket.getInitialReaStepID();
        boolean hasPreviewText = false;
        reaStepContent = null;
        for( ReaStepVO cachedReaStep : steps )
        {
            // Each candidate step's text is loaded only until the first qualifying step is found.
            ReaStepTextVO reaStepText = ticketReader.getReaStepText( cachedReaStep.getID() );
            reaStepContent = reaStepText.getText();
            boolean isHtml = reaStepText.hasHtmlContent();
            // Empty steps are skipped unless they are the inquiry step, whose text comes from the
            // ticket's inquiry below.
            if( !reaStepText.isEmpty() || cachedReaStep.getID() == anfReaId )
            { // Auftragstext oder nicht leer
                // dann VorschauText setzen
                if( cachedReaStep.getID() == anfReaId )
                { // wenn Auftragstext benutzt wird, dann muss dieser vom Ticket genommen werden
                    ReaStepTextVO auftragsText = ticketReader.getReaStepText( cachedTicket.getInitialReaStepID() );
                    reaStepContent = auftragsText.getText();
                    isHtml = auftragsText.hasHtmlContent();
                }
                ticket.setHtmlContent( isHtml );

                if( reaStepContent == null )
                {
                    reaStepContent = "";
                }
                // Only HTML shorter than 10000 characters is compacted; longer HTML is kept as it
                // is.
                if( isHtml && reaStepContent.length() < 10000 )
                {
                    reaStepContent = HtmlConverter.getCompactHtmlText( reaStepContent, null );
                }
                if( isHtml )
                {
                    // Inside the first style block, tabs, line breaks and carriage returns become
                    // spaces; text outside it is untouched. Example: "<style>\n p {}\n</style>"
                    // becomes "<style>  p {} </style>".
                    int styleTagStart = reaStepContent.indexOf( "<style>" );
                    int styleTagEnd = reaStepContent.indexOf( "</style>", styleTagStart );
                    if( styleTagStart >= 0 && styleTagEnd >= 0 )
                    {
                        String prefix = reaStepContent.substring( 0, styleTagStart );
                        String styleTag = reaStepContent.substring( styleTagStart, styleTagEnd );
                        String suffix = reaStepContent.substring( styleTagEnd );
                        styleTag = styleTag.replaceAll( "\t", " " );
                        styleTag = styleTag.replaceAll( "\n", " " );
                        styleTag = styleTag.replaceAll( "\r", " " );
                        reaStepContent = prefix + styleTag + suffix;
                    }
                }
                ticket.setData( Field.TICKETDATA_PREVIEW, reaStepContent );
                hasPreviewText = true;

                // aktualisiere auch den lastTextEditor
                // The last editor is taken from the step that supplied the preview text.
                GUID userID = cachedReaStep.getUserID();
                if( userID != null )
                {
                    // If the step names a user whose account is not found, the last editor keeps
                    // its earlier value.
                    UserAccount account = UserManager.getInstance().getUserAccount( userID );
                    if( account != null )
                    {
                        ticket.setData( Field.TICKETDATA_LASTTEXTEDITOR, account.getDisplayName() );
                    }
                }
                else if( !StringFunctions.isEmpty( cachedReaStep.getDisplayName() ) )
                { // use the display name of the step
                    ticket.setData( Field.TICKETDATA_LASTTEXTEDITOR, cachedReaStep.getDisplayName() );
                }
                else
                {
                    // Steps with neither a user nor a display name are reported with the localized
                    // automated-editor text.
                    ticket.setData( Field.TICKETDATA_LASTTEXTEDITOR, Tickets.MSG.getMsg( "lasteditor.automated" ) );
                }
                break;
            }
        }
        // No step qualified, so the inquiry text is used; here line breaks and tabs are replaced
        // across the whole text, not only in a style block.
        if( !hasPreviewText )
        {
            // wenn für alle ReaSteps kein Text gefunden wurde, dann nimm den Text vom Auftrag
            ReaStepTextVO auftragsText = ticketReader.getReaStepText( cachedTicket.getInitialReaStepID() );
            reaStepContent = auftragsText.getText();
            boolean htmlContent = auftragsText.hasHtmlContent();
            ticket.setHtmlContent( htmlContent );
            if( reaStepContent == null )
            {
                reaStepContent = "";
            }
            if( htmlContent && reaStepContent.length() < 10000 )
            {
                reaStepContent = HtmlConverter.getCompactHtmlText( reaStepContent, null );
            }
            reaStepContent = reaStepContent.replaceAll( "\t", " " );
            reaStepContent = reaStepContent.replaceAll( "\n", " " );
            reaStepContent = reaStepContent.replaceAll( "\r", " " );
            ticket.setData( Field.TICKETDATA_PREVIEW, reaStepContent );

            // aktualisiere auch den lastTextEditor
            GUID textEditor = cachedTicket.getLastEditorID();
            // Without a last-editor id or account, the last editor set during conversion stays.
            if( textEditor != null )
            {
                UserAccount userAccount = userManager.getUserAccount( textEditor );
                if( userAccount != null )
                {
                    ticket.setData( Field.TICKETDATA_LASTTEXTEDITOR, userAccount.getDisplayName() );
                }
            }
        }

        // The subject fallback runs only when some text was found; it always uses the inquiry
        // text, not the step text.
        String subject = ticket.getValue( Field.TICKETDATA_SUBJECT, String.class );
        if( ( subject == null || subject.trim().length() == 0 ) && reaStepContent != null && reaStepContent.length() > 0 )
        {
            // wenn das Ticket keinen Betreff hat, nehmen wir die ersten 50 Zeichen aus dem Auftrag
            ReaStepTextVO auftragsText = ticketReader.getReaStepText( cachedTicket.getInitialReaStepID() );
            if( auftragsText != null && auftragsText.getText() != null )
            {
                subject = generateSubjectFromAuftragsText( auftragsText.getText(), auftragsText.hasHtmlContent() );
                ticket.setData( Field.TICKETDATA_SUBJECT, subject );
            }
        }
    }

    /**
     * Cuts before cleaning: HTML is first turned into text, then at most 50 characters are kept,
     * then carriage returns are removed and other whitespace is collapsed and trimmed.
     */
    private String generateSubjectFromAuftragsText( String text, boolean isHtml )
    {
        String subject;
        if( isHtml )
        {
            subject = HtmlConverter.html2text( text );
            subject = subject.substring( 0, Math.min( 50, subject.length() ) );
        }
        else
        {
            subject = text.substring( 0, Math.min( 50, text.length() ) );
        }
        subject = subject.replace( "\r", "" ).replace( "\n", " " ).replace( "\t", " " ).replaceAll( "\\s+", " " );
        subject = subject.trim();
        return subject;
    }

    /**
     * Returns the ticket's steps, bundle steps included, that pass the filter and, outside the
     * supporter context, whose action is not hidden.
     */
    private List<ReaStepVO> findReaSteps( int ticketId, Function<ReaStepVO, Boolean> filter, ContextType context ) throws ServerDataException
    {
        // Without any access to the ticket the result is an empty list, so the preview falls back
        // to the inquiry text.
        if( !TicketManager.getTicketPermissionChecker().getTicketPermissionInfo( ticketId ).hasAnyAccessToTicket() )
        {
            return Collections.emptyList();
        }

        // Only the supporter context sees steps of hidden actions.
        boolean includeSystemSteps = context == ContextType.supporter;
        try
        {
            // The returned list is filtered in place by the removeIf calls below.
            List<ReaStepVO> steps = TicketManager.getReader().getReaStepsForTicket( ticketId, BundleStepsFilter.WITH_BUNDLE_STEPS );

            // filter by status
            steps.removeIf( stepVo -> !filter.apply( stepVo ) );

            if( !includeSystemSteps )
            {
                steps.removeIf( s -> ActionManager.getInstance().get( s.getActionID() ).isHidden() );
            }

            return steps;
        }
        catch( IllegalArgumentException | AccessDeniedException ex )
        {
            // Both reader failures are wrapped so callers deal with a single exception type.
            throw new ServerDataException( ex );
        }
    }

    /**
     * Returns the account of the logged in user.
     *
     * @return the current user account
     * @throws ServerDataException if no user is logged in
     */
    private UserAccount getCurrentUserAccountOrThrow() throws ServerDataException
    {
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        if( account == null )
        {
            throw new ServerDataException( new IllegalStateException( "No user is logged in." ) );
        }
        return account;
    }

    @Nonnull
    private String[] convertMailsToAddressArray( String mailString )
    {
        // Null or empty input yields an empty array; the result is never null.
        if( mailString != null && mailString.length() > 0 )
        {
            if( mailString.indexOf( ';' ) > -1 )
            {
                StringTokenizer emailTokens = new StringTokenizer( mailString, ";" );
                Vector<String> allAdresses = new Vector<String>();
                while( emailTokens.hasMoreTokens() )
                {
                    allAdresses.addElement( emailTokens.nextToken().trim() );
                }
                if( allAdresses.size() > 0 )
                {
                    return allAdresses.toArray( new String[allAdresses.size()] );
                }
            }
            else
            {
                mailString = mailString.trim();
                return new String[]{mailString};
            }
        }
        // Also reached when the string holds only semicolons, since then no token is produced.
        return new String[0];
    }

    /**
     * The configured mail accounts; their From addresses join the block list.
     */
    private EmailAccountList getMailAccounts() throws ServerDataException
    {
        return EmailReader_Main.MAIL_ACCOUNTS.get();
    }

    /**
     * Liefert die Empfaenger des Email-Optionen.
     * Die Empfaenger sind die, die an der Bearbeitung beteiligt sind und sich
     * den Bearbeitungsstand anschauen.
     * Dabei ist darauf zu achten, ob die Mail nur an einzelne Gruppen oder das gesamte Team geht.
     *
     * @param ticket
     * @param receiverType
     * @param answerAll
     * @return the emails addresses the ticket mails are send to
     */
    @Override
    public ArrayList<User> getReceivers( Ticket ticket, RECEIVERTYP receiverType, boolean answerAll ) throws ServerDataException
    {
        // Plugin adders run first and get the receiver type as its ordinal; the receivers they add
        // take part in the final filtering but not in the duplicate check.
        ArrayList<User> receivers = new ArrayList<>();
        List<EmailReceiverAdder> adders = spm.get( EmailReceiverAdder.class );
        for( EmailReceiverAdder adder : adders )
        {
            adder.addReceivers( receivers, ticket, receiverType.ordinal(), answerAll );
        }
        // A plain CC reply returns only what the plugins supplied.
        if( receiverType == RECEIVERTYP.CC && !answerAll )
        {
            return receivers;
        }

        // When this server option is set, only the plugin-supplied receivers are returned, without
        // blocking.
        if( ServerOptions.isOptionSet( 524288 ) )
        { // server option set: no further addresses are collected
            return receivers;
        }

        // Lower-case addresses already covered, so the same address from several steps yields one
        // receiver.
        HashSet<String> usedAddresses = new HashSet<>();


        // aktuell wird immer der Ticket Owner hinzugefügt.
        User ticketOwner = ticket.getValue( Field.TICKETDATA_OWNER, User.class );

        // ticket mail zuerst
        String[] emails = ticketOwner.getValue( Field.USERDATA_EMAIL, String[].class );
        if( emails != null && emails.length > 0 )
        {
            // The owner is added once if it has at least one non-empty address, and every such
            // address is marked as used.
            boolean firstEmailAdded = false;
            for( String firstMail : emails )
            {
                if( !firstMail.isEmpty() )
                {
                    usedAddresses.add( firstMail.toLowerCase() );
                    if( !firstEmailAdded )
                    {
                        firstEmailAdded = true;
                        receivers.add( ticketOwner );
                    }
                }
            }
        }

        // A plain reply stops here with the plugin receivers and the owner, and the block list is
        // not applied.
        if( !answerAll )
        { // für einfaches Antworten benötigen wir keine E-Mail Adressen
            return receivers;
        }

        // For TO and ALL, each step contributes its incoming and To addresses; for CC and ALL, its
        // CC addresses.
        List<ReaStepEmailAddresses> reaStepReceivers = ticketReader.getReaStepEmailAddresses( ticket.getId() );
        // For TO and ALL, each step contributes its incoming and To addresses; for CC and ALL, its
        // CC addresses.
        for( ReaStepEmailAddresses receiver : reaStepReceivers )
        {
            if( receiverType == RECEIVERTYP.TO ||
                receiverType == RECEIVERTYP.ALL )
            {
                // TO
                checkAndAddEmailAddresses( receivers, usedAddresses, receiver.getEmailIn() );
                checkAndAddEmailAddresses( receivers, usedAddresses, receiver.getEmailAn() );
            }
            if( receiverType == RECEIVERTYP.CC ||
                receiverType == RECEIVERTYP.ALL )
            {
                // CC
                checkAndAddEmailAddresses( receivers, usedAddresses, receiver.getEmailCC() );
            }
        }

        // jetzt die entsprechenden Sperrlisten vorbereiten
        List<String> blockedList = new ArrayList<>();

        // die Mail Sperrliste
        String blockedMails = SPERRLIST.get();
        addMailList( blockedList, blockedMails );

        // alle Mail eigenen Adressen des Supporters
        UserAccount account = getCurrentUserAccountOrThrow();
        // Throws when no user is logged in, so an answer-all request needs a current user; that
        // user's own addresses are blocked.
        User currentUser = UserModelConverter.convertUserAccount( account );
        String[] userEmails = currentUser.getValue( Field.USERDATA_EMAIL, String[].class );
        if( userEmails != null && userEmails.length > 0 )
        {
            for( String supporterMail : userEmails )
            {
                if( supporterMail != null && supporterMail.trim().length() > 0 )
                {
                    blockedList.add( supporterMail.trim().toLowerCase() );
                }
            }
        }

        // alle Mail Accounts des Systems
        ArrayList<EmailAccount> mailAccounts = getMailAccounts();
        // The sending addresses of the system's mail accounts are blocked so the system does not
        // mail itself.
        if( mailAccounts != null && mailAccounts.size() > 0 )
        {
            for( EmailAccount mAccount : mailAccounts )
            {
                addMailList( blockedList, mAccount.getFrom() );
            }
        }

        // alle Mail Adressen der Ressource
        Integer resourceIDValue = ticket.getValue( Field.TICKETDATA_RESOURCEID, Integer.class );
        // A missing resource id becomes 0, and the addresses of the resource found for it are
        // blocked too.
        int resourceId = resourceIDValue == null ? 0 : resourceIDValue.intValue();
        UserGroupInfo res = HDUsersAndGroups.getResource( resourceId );
        if( res != null )
        {
            String email = res.getValue( HDUsersAndGroups.RES_FIELD_EMAIL );
            if( email != null && email.length() > 0 )
            {
                User user = new User();
                user.addData( Field.USERDATA_USERNAME, res.getDisplayName() );
                user.addData( Field.USERDATA_DISPLAYNAME, res.getDisplayName() );
                String[] mails = convertMailsToAddressArray( email );
                if( mails != null )
                {
                    for( String mail : mails )
                    {
                        blockedList.add( mail.trim().toLowerCase() );
                    }
                }
            }
        }

        // nun haben wir alle Sperrlisten, nun können wir filtern
        if( blockedList.size() > 0 )
        {
            // Filtering runs only when at least one blocked entry was collected.
            receivers = filterReceivers( receivers, blockedList, ticketOwner );
        }
        return receivers;
    }

    /**
     * Splits the given address list and adds a receiver for every address that is not used yet. Addresses of the form
     * "Name &lt;address&gt;" are split into display name and address.
     *
     * @param receivers
     * @param usedAddresses
     * @param emailAddress
     */
    private void checkAndAddEmailAddresses( ArrayList<User> receivers, HashSet<String> usedAddresses, String emailAddress )
        throws ServerDataException
    {
        // Strings of five characters or fewer are ignored, both the whole list and each single
        // address.
        if( emailAddress != null && emailAddress.length() > 5 )
        {
            String[] adressen = convertMailsToAddressArray( emailAddress );
            for( String currentAddress : adressen )
            {
                if( currentAddress != null &&
                    currentAddress.length() > 5 &&
                    !usedAddresses.contains( currentAddress.toLowerCase() ) )
                {
                    // An active account registered for the address is preferred; otherwise a
                    // receiver is built from the address text.
                    User user = findUserForEmail( currentAddress );
                    if( user == null )
                    {

                        String displayname = currentAddress;
                        String email = currentAddress;
                        String uname = currentAddress;

                        int indexOf = email.indexOf( '<' );
                        if( indexOf >= 0 )
                        {
                            displayname = email.substring( 0, indexOf ).trim();
                            int lastIndex = email.lastIndexOf( '>' );
                            if( lastIndex > indexOf )
                            {
                                // jetzt haben wir eine klare Eingrenzung
                                email = email.substring( indexOf + 1, lastIndex ).trim();
                                if( usedAddresses.contains( email.toLowerCase() ) )
                                { // wenn die Email Adresse schon enthalten ist, dann
                                    // kommt diese Email Adresse jetzt nicht mehr zum Einsatz
                                    continue;
                                }
                                user = findUserForEmail( email );
                            }
                        }
                        indexOf = email.indexOf( '@' );
                        if( indexOf > 0 )
                        {
                            uname = email.substring( 0, indexOf );
                            if( email.equals( displayname ) )
                            {
                                displayname = uname;
                            }
                        }

                        // A new receiver is built only when neither the full string nor the
                        // extracted address matched an active account.
                        if( user == null )
                        { // nur wenn wir keinen Benutzer gefunden haben
                            user = new User();
                            user.addData( Field.USERDATA_USERNAME, uname );
                            user.addData( Field.USERDATA_DISPLAYNAME, displayname );
                            user.addData( Field.USERDATA_EMAIL, new String[]{email} );
                            usedAddresses.add( email.toLowerCase() );
                        }
                    }
                    // The raw string is marked as used as well, so the same text in a later step
                    // is skipped.
                    receivers.add( user );
                    usedAddresses.add( currentAddress.toLowerCase() );
                }
            }
        }
    }

    private User findUserForEmail( String currentAddress )
    {
        // Inactive accounts are treated like unknown addresses.
        UserAccount userAccount = UserAccountHelper.findUserByMailAddress( currentAddress );
        if( userAccount != null && userAccount.isActive() )
        {
            return UserModelConverter.convertUserAccount( userAccount );
        }
        return null;
    }

    /**
     * mergt die Sperrliste in die Liste rein
     *
     * @param blockedList
     * @param blockedMails
     */
    private void addMailList( List<String> blockedList, String blockedMails )
    {
        if( blockedMails != null && blockedMails.length() > 0 )
        {
            String[] parts = blockedMails.split( ";" );
            for( String part : parts )
            {
                part = part.trim();
                if( part.length() > 0 )
                {
                    blockedList.add( part.trim().toLowerCase() );
                }
            }
        }
    }

    /**
     * Removes all blocked addresses from the receivers; a "*" in a blocked entry matches any text. The ticket owner
     * keeps all addresses. Receivers without any remaining address are dropped.
     *
     * @param receivers
     * @param blockedList
     * @return the gefilterte receiver
     */
    private ArrayList<User> filterReceivers( ArrayList<User> receivers, List<String> blockedList, User ticketOwner )
    {
        // The result is a new list, but the address arrays of the kept User objects are replaced
        // in place.
        if( blockedList == null || blockedList.size() == 0 )
        {
            return receivers;
        }
        ArrayList<User> filteredReceivers = new ArrayList<>();

        for( User emailUser : receivers )
        {
            String[] emails = emailUser.getValue( Field.USERDATA_EMAIL, String[].class );

            ArrayList<String> filteredMailAddresses = new ArrayList<>();

            // ein Ticket an den eigenen Owner, immer senden
            Integer emailUserID = emailUser.getValue( Field.USERDATA_USERID, Integer.class );
            // A receiver whose user id equals the owner's keeps all addresses; receivers built
            // from bare addresses have no user id and are always checked.
            if( ticketOwner != null &&
                emailUserID != null &&
                emailUserID.intValue() == ticketOwner.getUserID() )
            {
                for( String email : emails )
                {
                    filteredMailAddresses.add( email );
                }

                if( filteredMailAddresses.size() > 0 )
                {
                    emailUser.setData( Field.USERDATA_EMAIL, filteredMailAddresses.toArray( new String[filteredMailAddresses.size()] ) );
                    filteredReceivers.add( emailUser );
                }
                continue;
            }

            for( String email : emails )
            {
                boolean blocked = false;
                for( String blockedPart : blockedList )
                {
                    String quotedPattern = Pattern.quote( blockedPart.toLowerCase() );
                    quotedPattern = quotedPattern.replace( "*", "\\E.*\\Q" );
                    if( email.toLowerCase().matches( "^" + quotedPattern + "$" ) )
                    {
                        blocked = true;
                        break;
                    }
                }
                if( !blocked )
                {
                    filteredMailAddresses.add( email );
                }
            }
            // A receiver left without any address is dropped.
            if( filteredMailAddresses.size() > 0 )
            {
                emailUser.setData( Field.USERDATA_EMAIL, filteredMailAddresses.toArray( new String[filteredMailAddresses.size()] ) );
                filteredReceivers.add( emailUser );
            }
        }
        return filteredReceivers;
    }

    /**
     * @return the handler that delivers the version of a ticket
     */
    public TicketEventListener getTicketEventListener()
    {
        // The caller must register this listener with the ticket events; otherwise every ticket
        // reports version 0.
        return getVersionHandler();
    }

    /**
     * Creates the handler on first use and returns the same one afterwards.
     */
    private VersionHandler getVersionHandler()
    {
        if( versionHandler == null )
        {
            versionHandler = new VersionHandler();
        }
        return versionHandler;
    }

    /**
     * Tracks, per ticket id, when this connector last saw a change event, and turns it into the
     * ticket version.
     */
    private class VersionHandler implements TicketEventListener
    {

        /**
         * Ticket id to the time in milliseconds at which the change event was handled, not the
         * time of the change itself.
         */
        private Map<Integer, Long> checkedVersions = new HashMap<>();

        @Override
        public void handleEvent( TicketEvent event )
        {
            // Every ticket in the event gets the current time, so a later event always overwrites
            // an earlier one.
            for( ChangedTicketVO changed : event.getChangedTickets() )
            {
                checkedVersions.put( changed.getTicketID(), System.currentTimeMillis() );
            }
        }

        private int getTicketVersion( int ticketId )
        {
            // Tickets with no recorded event get version 0.
            Long value = checkedVersions.get( ticketId );
            if( value != null )
            {
                // Milliseconds become whole seconds, so two changes within the same second give
                // the same version. Example: 1700000000123 ms gives 1700000000.
                return (int)( value / 1000L );
            }
            return 0;
        }
    }
}
