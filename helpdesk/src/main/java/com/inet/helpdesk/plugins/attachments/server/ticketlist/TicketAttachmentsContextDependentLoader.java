package com.inet.helpdesk.plugins.attachments.server.ticketlist;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.http.utils.MimeTypes;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Loads the attachment meta data of a ticket, depending on the visible steps and the bundle state of the ticket.
 */
public class TicketAttachmentsContextDependentLoader {

    /**
     * The result of loading attachment data from the database.
     */
    public static class TicketAttachmentsContextDependentLoaderResult {

        private HashSet<Integer> stepsWithAttachments;
        private ArrayList<AttachmentData> attachments;

        /**
         * @param stepsWithAttachments
         *            a listing of steps that have attachments
         * @param attachments
         *            a sorted list of all attachments
         */
        public TicketAttachmentsContextDependentLoaderResult(HashSet<Integer> stepsWithAttachments, ArrayList<AttachmentData> attachments) {
            this.stepsWithAttachments = stepsWithAttachments;
            this.attachments = attachments;
        }

        /**
         * Get a listing of steps that have attachments.
         *
         * @return a list of step IDs, which has attachments
         */
        public HashSet<Integer> getStepsWithAttachments() {
            return stepsWithAttachments;
        }

        /**
         * Get a list of all attachments, sorted descending by their step IDs and then by their dates
         *
         * @return list of Attachments
         */
        public ArrayList<AttachmentData> getAttachments() {
            return attachments;
        }
    }

    /**
     * load the attachment meta data of one ticket
     *
     * @param ticket
     *            the ticket, where the loader should read the attachment meta data
     * @param reaStepIDs
     *            IDs of ReaSteps that are visible to the current user.
     *            Make sure that all ReaStepIDs are valid and exists!
     * @return all loaded data in one result object
     */
    public TicketAttachmentsContextDependentLoaderResult load(@Nonnull TicketVO ticket, @Nonnull Collection<Integer> reaStepIDs) {
        HashSet<Integer> stepsWithAttachments = new HashSet<>();
        ArrayList<AttachmentData> attachments = new ArrayList<>();
        try {
            HashSet<String> attKeys = new HashSet<>();
            AttachmentService attachmentService = ServerPluginManager.getInstance().getSingleInstance(AttachmentService.class);
            Map<Integer, List<AttachmentRow>> attachmentsByStepID = new HashMap<>();
            // Zero means no time limit. Only a bundled, non-master ticket without resource access
            // gets a real bundling date below.
            long buendelDate = 0;
            // With resource access, or when unbundled, a master reads every ticket of its bundle
            // and any other ticket reads only itself, with no date filter.
            if (ticket.isUnbundled()
                || TicketManager.getTicketPermissionChecker().getTicketPermissionInfo(ticket.getID()).hasResourceAccessToTicket()) {
                List<? extends TicketVO> tickets;
                if (ticket.isMasterInBundle()) {
                    tickets = TicketManager.getReader().getTicketsInBundle(ticket.getBundleID(), true);
                } else {
                    tickets = Collections.singletonList(ticket);
                }
                for( TicketVO ticketOfGroup : tickets) {
                    Map<AttachmentRow, AttachmentFileRow> fullAttachmentData = attachmentService.getFullAttachmentDataFor(AttachmentOwnerType.TicketAttachment, Arrays.asList(ticketOfGroup.getID()));
                    for (AttachmentRow att : fullAttachmentData.keySet()) {
                        // Attachments without a step are grouped under -1 and are always kept,
                        // whatever reaStepIDs contains.
                        Integer stepID = att.getStepId() != null ? att.getStepId() : -1;
                        if( stepID != -1 && !reaStepIDs.contains(stepID)) {
                            // ignore steps that are not visible
                            continue;
                        }
                        attachmentsByStepID.computeIfAbsent(stepID, k -> new ArrayList<>()).add(att);
                    }
                }
            } else {
                // Without resource access, a master sees only its own attachments. Any other
                // ticket also sees those of the bundle ID ticket, limited by the bundling date.
                List<Integer> tickets;
                if (ticket.isMasterInBundle()) {
                    tickets = Collections.singletonList(ticket.getID());
                } else {
                    try {
                        buendelDate = getDateOfBundling(ticket);
                    } catch( IllegalStateException ex) {
                        // no bundle info
                        buendelDate = Long.MAX_VALUE;
                        AttachmentsServerPlugin.LOGGER.warn(ex);
                    }
                    tickets = Arrays.asList(ticket.getID(), ticket.getBundleID());
                }
                for( int ticketID : tickets ) {
                    Map<AttachmentRow, AttachmentFileRow> fullAttachmentData = attachmentService.getFullAttachmentDataFor(AttachmentOwnerType.TicketAttachment, Arrays.asList(ticketID));
                    if (fullAttachmentData != null) {
                        for (AttachmentRow att : fullAttachmentData.keySet()) {
                            // The viewed ticket's own attachments are always kept. Another owner's
                            // attachments count only if modified at or after the bundling date.
                            if (att.getOwnerId() != ticket.getID() && att.getLastModified() < buendelDate) continue;
                            Integer stepID = att.getStepId() != null ? att.getStepId() : -1;
                            if( stepID != -1 && !reaStepIDs.contains(stepID)) {
                                // ignore steps that are not visible
                                continue;
                            }
                            attachmentsByStepID.computeIfAbsent(stepID, k -> new ArrayList<>()).add(att);
                        }
                    }
                }
            }

            // sorting by reaStepIDs desc, so that attachments will be added from the last step (highest id) to the first
            List<Integer> orderedReaStepIDs = new ArrayList<>(attachmentsByStepID.keySet());
            // Descending step order decides which copy of a duplicate stays unflagged. Step -1
            // comes after every step id above -1.
            Collections.sort(orderedReaStepIDs, Comparator.reverseOrder());
            for( Integer stepID : orderedReaStepIDs) {
                for( AttachmentRow att : attachmentsByStepID.get(stepID)) {
                    addAttachment(stepsWithAttachments, attachments, attKeys, att);
                }
            }

        } catch (Throwable t) {
            AttachmentsServerPlugin.LOGGER.error("There was error while loading attachment data for ticket: " + ticket);
            AttachmentsServerPlugin.LOGGER.error(t);
        }
        // Step id descending with null as -1, then lastModified descending. The result is
        // independent of the insertion order above.
        Collections.sort(attachments, (a,b)-> {
            Integer stepId1 = a.getStepId();
            Integer stepId2 = b.getStepId();
            if(stepId1 == null) {
                stepId1 = -1;
            }
            if( stepId2 == null ) {
                stepId2 = -1;
            }
            int result = stepId2.compareTo(stepId1);
            if( result != 0 ) {
                return result;
            } else {
                return  Long.valueOf(b.getLastModified()).compareTo(a.getLastModified());
            }
        });
        return new TicketAttachmentsContextDependentLoaderResult(stepsWithAttachments, attachments);
    }

    /**
     * add an attachment to the result list
     */
    private void addAttachment(HashSet<Integer> stepsWithAttachments, ArrayList<AttachmentData> attachments, HashSet<String> attKeys, AttachmentRow key) {
        if (key.getStepId() != null) {
            // Attachments without a step are listed but never counted as a step with attachments.
            stepsWithAttachments.add(key.getStepId() );
        }
        // The key depends only on checksum and length, so equal content under different names or
        // steps yields the same key.
        String duplKey = AttachmentFileRow.getFileName(key.getChecksum(), key.getFileLength());
        boolean duplicate = attKeys.contains(duplKey);
        attKeys.add(duplKey);
        String mimeType = MimeTypes.getMimeType(key.getFileName());
        attachments.add(new AttachmentData(key.getOwnerId(), key.getStepId(), key.getAdditionalId(), key.getType().getId(
        ), key.getFileName(), mimeType, key.getFileLength(), key.getLastModified(), key.isEmbedded(), duplicate));

    }

    /**
     * get the timestamp when the ticket was bundled
     * @param slaveTicket ticket to search the timestamp for
     * @return timestamp when the ticket was bundled
     * @throws IllegalStateException if no bundling date is found
     */
    private long getDateOfBundling(TicketVO slaveTicket) {
        List<ReaStepVO> stepsForTicket = TicketManager.getReaderForSystem().getReaStepsForTicket(slaveTicket.getID());
        for( ReaStepVO reaStepVO : stepsForTicket) {
            // Action ID -1 is the bundling step. The first such step's end date is taken.
            if( reaStepVO.getActionID() == Actions.AKTION_BUENDELN) {
                return reaStepVO.getEndDate();
            }
        }
        // Caught in load, which then uses Long.MAX_VALUE as the bundling date.
        throw new IllegalStateException(String.format("Cannot find a step where ticket %d was bundled!", slaveTicket.getID()));
    }
}
