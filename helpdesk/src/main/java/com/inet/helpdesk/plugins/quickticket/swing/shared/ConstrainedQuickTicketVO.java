package com.inet.helpdesk.plugins.quickticket.swing.shared;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.quickticket.api.ApplicableActionData;
import com.inet.helpdesk.plugins.quickticket.api.MutableApplicableActionData;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketProcessingTime;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketVO;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.QuickTicketDataSet;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Constraints a {@link QuickTicketVO quick-ticket}, so it provides an additional numeric id ({@link #getIdint int ID}).
 */
public class ConstrainedQuickTicketVO extends QuickTicketVO {

    /**
     * Numeric ID kept alongside the GUID passed to the superclass; it is set once in the
     * constructor and never changed.
     */
    private int idint;

    /**
     * Constructs a new quick-ticket object.
     * 
     * @param quickTicketID
     * @param quickTicketName
     * @param ticketData
     * @param extArgs
     * @param actionsData
     * @param idint
     */
    public ConstrainedQuickTicketVO( final GUID quickTicketID,
                                     final String quickTicketName,
                                     final MutableTicketData ticketData,
                                     final ExtensionArguments extArgs,
                                     final List<? extends ApplicableActionData> actionsData,
                                     int idint ) {
        super( quickTicketID, quickTicketName, ticketData, extArgs, actionsData );
        this.idint = idint;
    }


    /**
     * Gets quick-ticket's 'int' ID.
     * 
     * @return
     */
    public int getIdint() {
        return idint;
    }


    /**
     * Converts an old quick-ticket data-set to ticket data and action data
     * and performs {@link QTAction} with it.<br>
     * Validity of quick-ticket is checked, not conversion.
     * 
     * Does not return data if logical mandatory constraints are not satisfied.
     * 
     * @param <X>
     * @param qt
     * @param calledFromApplyQT
     * @param qtAction action performed on constrained quick-ticket object
     * @return result of <code>qtAction</code>, or <code>null</code> if an error occurs and corresponding warning is logged
     */
    public static <X> X convertOldQuickTicketDataSetAndDo( final QuickTicketDataSet qt, final boolean calledFromApplyQT, final QTAction<X> qtAction ) {

        final MutableTicketData ticketData = new MutableTicketData();

        {
            // name and resource
            if( qt.getResID() == 0 ) {
                // A resource ID of 0 means no resource is referenced. The resource is mandatory,
                // so the data set is rejected before any lookup.
                HDLogger.warn( String.format( "Quick-Ticket with ID=\"%d\" and name=\"%s\" will not be read because reference to resource is missing, therefore data is incomplete and considered as invalid.", qt.getQuiID(), qt.getName() ) );
                return null;
            }
            UserGroupInfo resource = HDUsersAndGroups.getResource( qt.getResID() );
            if( resource == null ) {
                HDLogger.warn( String.format( "Quick-Ticket with ID=\"%d\" and name=\"%s\" references resource with ID=\"%d\", which could not be found.", qt.getQuiID(), qt.getName(), qt.getResID() ) );
                return null;
            }
            // The ticket stores the resource's GUID, not the numeric resource ID from the data
            // set.
            ticketData.put( Tickets.FIELD_RESOURCE_GUID, resource.getID() );

            // priority
            ticketData.put( Tickets.FIELD_PRIORITY_ID, qt.getPriID() );

            // category - not mandatory
            ticketData.putValidOrDefaultValue( Tickets.FIELD_CATEGORY_ID, qt.getBetID() );

            // subject - not mandatory
            ticketData.putValidOrDefaultValue( Tickets.FIELD_SUBJECT, qt.getSubject() );

            // custom fields
            ticketData.putValidOrDefaultValue( "custom1", qt.getBunFeld1() );
            // Each custom field maps by position: getBunFeld1 goes to "custom1", and so on up to
            // 4.
            ticketData.putValidOrDefaultValue( "custom2", qt.getBunFeld2() );
            ticketData.putValidOrDefaultValue( "custom3", qt.getBunFeld3() );
            ticketData.putValidOrDefaultValue( "custom4", qt.getBunFeld4() );

            // identifier - not mandatory
            ticketData.putValidOrDefaultValue( Tickets.FIELD_IDENTIFIER, qt.getIdentifier() );

            // ITIL ID
            ticketData.putValidOrDefaultValue( Tickets.FIELD_ITIL_ID, qt.getItiID() );

            // classification - not mandatory
            ticketData.putValidOrDefaultValue( Tickets.FIELD_CLASSIFICATION_ID, qt.getKlaID() );
        }

        {
            // deadline and target time
            if( calledFromApplyQT ) {
                // Even if they are null, they are added to data.

                Long deadline = qt.getDeadline() == null ? null : qt.getDeadline().getTime();
                // In apply mode a null deadline or target time is still put, so the key is present
                // even when the quick ticket has no value.
                ticketData.putValidOrDefaultValue( Tickets.FIELD_DEADLINE, deadline );

                Integer targetTime = qt.getTargetTime();
                ticketData.putValidOrDefaultValue( Tickets.FIELD_TARGET_TIME, targetTime );
            } else {
                // only values that are set are added

                Date deadline = qt.getDeadline();
                // Outside apply mode an unset deadline or target time leaves its key out of
                // ticketData entirely.
                if( deadline != null ) {
                    ticketData.putValidOrDefaultValue( Tickets.FIELD_DEADLINE, deadline.getTime() );
                }

                Integer targetTime = qt.getTargetTime();
                if( targetTime != null ) {
                    ticketData.putValidOrDefaultValue( Tickets.FIELD_TARGET_TIME, targetTime );
                }
            }
        }

        final ActionVO action;
        {
            // action & REA

            ActionVO action2 = ActionManager.getInstance().get( qt.getAktID() );
            // The action is mandatory. An unknown action ID rejects the whole data set instead of
            // applying only the ticket fields.
            if( action2 == null ) {
                HDLogger.warn( String.format( "Quick-Ticket with ID=\"%d\" and name=\"%s\" will not be read because it references non-existing action.", qt.getQuiID(), qt.getName() ) );
                return null;
            }
            action = action2;
        }

        // The processing text belongs to the configured action's step. The ticket text goes to the
        // separate -22 step below.
        final ReaStepTextVO stepText = ReaStepTextVO.of( qt.getProcessingText(), qt.isIshtmlPt() );

        final MutableReaStepData stepData = new MutableReaStepData();
        // Processing time is stored as a relative value, not an absolute timestamp.
        stepData.put( ReaStepVO.FIELD_PROCESSING_TIME, QuickTicketProcessingTime.createRelativeProcessingTime( qt.getProcessingTime() ) );

        final ExtensionArguments extArgs = ExtensionArguments.create();
        // Only a setting of exactly 0 suppresses end-user mails. Any other value leaves the
        // auto-mail argument unset.
        if( qt.getAutomailSetting() == 0 ) {
            extArgs.put( ExtensionArguments.EXTARG_AUTO_MAIL, TicketDataConnector.MailNotification.NO_MAILS_TO_ENDUSER );
        }
        // This action gets its own empty arguments. The auto-mail setting travels only in the
        // ticket-level extArgs handed to qtAction.
        final MutableApplicableActionData actionData = new MutableApplicableActionData( action.getUniqueID(), stepData, stepText, ExtensionArguments.create() );
        {

            // The cast and trim rely on the subject having been stored as a String. A null value
            // here throws NullPointerException.
            boolean isSubjectEmptyAfterTrim = ticketData.get( Tickets.FIELD_SUBJECT ).trim().isEmpty();
            ReaStepTextVO updatedText = ReaStepTextVO.of( qt.getTicketText(), qt.isIshtml() );
            // At least one of subject and ticket text must be non-blank, otherwise nothing is
            // returned.
            if( isSubjectEmptyAfterTrim && updatedText.isEmpty() ) {
                HDLogger.warn( String.format( "Quick-Ticket with ID=\"%d\" and name=\"%s\" will not be read because defined subject and ticket text are both empty after trim, therefore data is incomplete and considered as invalid.", qt.getQuiID(), qt.getName() ) );
                return null;
            } else if( isSubjectEmptyAfterTrim ) {
                // If the subject is not defined, the first 50 characters of the ticket text are used as subject

                String generatedSubject = updatedText.hasHtmlContent() ? HtmlConverter.html2text( updatedText.getText() ) : updatedText.getText();
                // CR is dropped, while LF and tab become spaces, so "a\r\nb\tc" becomes "a b c".
                generatedSubject = generatedSubject.replace( "\r", "" ).replace( "\n", " " ).replace( "\t", " " );
                // Cuts to at most 50 characters. A 20-character text stays whole, and a
                // 120-character text keeps its first 50.
                generatedSubject = generatedSubject.substring( 0, Math.min( 50, generatedSubject.length() ) );
                ticketData.put( Tickets.FIELD_SUBJECT, generatedSubject );
            } else if( updatedText.isEmpty() ) {
                // A blank ticket text is replaced by the subject as plain text, so the inquiry
                // step never carries empty text.
                updatedText = ReaStepTextVO.of( ticketData.get( Tickets.FIELD_SUBJECT ), false );
            }

            // -22: action for editing the inquiry text
            String editInquiryTextActionUniqueID = ActionManager.getInstance().get( Actions.AKTION_EDIT_REASTEP_TEXT ).getUniqueID();
            final MutableApplicableActionData editInquiryTextActionData = new MutableApplicableActionData( editInquiryTextActionUniqueID, new MutableReaStepData(), updatedText, ExtensionArguments.create() );
            // Order matters: the inquiry-text action must come first. ApplyQuickTicketAction only
            // merges the original inquiry text when index 0 is that action.
            return qtAction.run( qt.getName(), ticketData, extArgs, Arrays.asList( editInquiryTextActionData, actionData ) );
        }
    }

    /**
     * Quick-ticket action, performed in {@link ConstrainedQuickTicketVO#convertOldQuickTicketDataSetAndDo(QuickTicketDataSet, boolean, ConstrainedQuickTicketVO.QTAction) converter method}.
     */
    public interface QTAction<X> {

        /**
         * Performs any action with and returns its result.
         * 
         * @param name see {@link QuickTicketVO#getQuickTicketName()}
         * @param ticketData see {@link QuickTicketVO#getTicketData()}
         * @param extArgs see {@link QuickTicketVO#getExtensionArguments()}
         * @param actionsData see {@link QuickTicketVO#getActionsData()}
         * @return result of performed action
         */
        X run( String name, MutableTicketData ticketData, ExtensionArguments extArgs, List<MutableApplicableActionData> actionsData );

    }

}
