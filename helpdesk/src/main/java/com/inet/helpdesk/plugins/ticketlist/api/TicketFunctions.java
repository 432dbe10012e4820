/*
 * Builds the ticket-list views of ticket steps: the full HTML of a step with its duplicated
 * passages wrapped in collapsible container markup, a preview of a ticket's first conversation
 * step or initial inquiry, and client descriptions of steps, actions and auto texts.
 * getStepContentAsHTML first drops duplicate ranges that point only to steps the user cannot see,
 * then sorts and merges the rest, then wraps them from the end of the text back to the start so
 * the stored offsets stay valid. Plain-text steps get placeholder strings first and real markup
 * only after HTML conversion. Shared static state is the supporter-name setting, the priority and
 * disabled action ids, and a per-locale collator cache used when sorting actions.
 */
package com.inet.helpdesk.plugins.ticketlist.api;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigValue;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AdditionalReaStepFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AdditionalReaStepFieldDescription;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextVO;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.DuplicateRange;
import com.inet.helpdesk.plugins.attachments.server.ticketlist.TicketAttachmentsContextDependentLoader;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.data.ActionDescription;
import com.inet.helpdesk.plugins.ticketlist.api.data.AutoTextDescription;
import com.inet.helpdesk.plugins.ticketlist.api.data.SavedAttachmentData;
import com.inet.helpdesk.plugins.ticketlist.api.data.StepDescription;
import com.inet.helpdesk.plugins.ticketlist.api.data.TicketActionCount;
import com.inet.helpdesk.plugins.ticketlist.api.data.UserIdentifier;
import com.inet.helpdesk.plugins.ticketlist.api.display.TicketTextRenderExtension;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.text.Collator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * Some functions for the ticketlist
 */
@InternalApi
public class TicketFunctions {
    /**
     * Read in getUserIdentifierFromStep; when false, a non-supporter viewing another user's step
     * gets an anonymous supporter label instead of the real name.
     */
    private static final ConfigValue<Boolean> SHOW_SUPPORTER_NAMES = new ConfigValue<>(
        HDConfigKeys.CLIENT_ENDUSER_SHOWBEARBEITER);
    /**
     * Character limit for shortened previews: plain text longer than this is cut to exactly 2000
     * characters plus "...", and HTML is converted to text with this limit.
     */
    private static final int MAX_PREVIEW_LENGTH = 2000;
    // action ids that are sorted first, in this order
    private static List<@Nonnull Integer> priorityActions = Arrays.asList(-130,
                                                                          -12,
                                                                          5,
                                                                          1,
                                                                          2,
                                                                          8);

    /**
     * Actions with these ids are skipped entirely by convertTicketActions, before the internal or
     * deleted checks.
     */
    private static Set<@Nonnull Integer> disabledActions = Stream.of(-1,
                                                                     -13)
                                                                 .collect(Collectors.toSet());

    /**
     * One PRIMARY-strength collator per client locale, created lazily on the first name comparison
     * for that locale and reused by later sorts.
     */
    private static ConcurrentHashMap<Locale, Collator> collators = new ConcurrentHashMap<>();

    /**
     * Creates a shortened plain text preview of the ticket.
     *
     * @param ticketID the ticket to use
     * @return shortened plain text
     */
    public static String getPlainAndShortenedPreviewText(final int ticketID) {
        // Requests the first conversation step rather than the initial inquiry; null comes back
        // when the user may not read the ticket, the ticket is missing, or no step has text or is
        // an email reply.
        final PreviewInformation ticketPreviewInformation =
            getTicketPreviewInformation(ticketID, false, true);
        if (ticketPreviewInformation == null) {
            return null;
        } else {
            return ticketPreviewInformation.previewText;
        }
    }

    /**
     * Creates the complete HTML content of a step.
     *
     * @param ticketId The ticket id which contains the step.
     * @param stepId   The step id which contains the content
     * @return the HTML content of the step
     */
    public static String getStepContentAsHTML(int ticketId, int stepId) {
        // The empty string is returned when either the step or its text record is missing.
        String textContent = "";
        TicketReader ticketReader = TicketManager.getReader();
        ReaStepVO reaStep = ticketReader.getReaStep(stepId);
        if (reaStep == null) {
            return textContent;
        }

        ReaStepTextVO reaStepText = ticketReader.getReaStepText(stepId);
        if (reaStepText == null) {
            return textContent;
        }

        textContent = reaStepText.getText();

        boolean hasHtmlContent = reaStepText.hasHtmlContent();

        // A new list, so the filtering, sorting, merging and reversing below reorder only this
        // local list.
        List<DuplicateRange> duplicateContentRanges = new ArrayList<>(reaStepText.getDuplicatedContent());
        if (duplicateContentRanges != null && !duplicateContentRanges.isEmpty()) {
            // get steps for ticket to check if range is applicable
            UserManager userManager = UserManager.getInstance();
            UserAccount currentUserAccount = userManager.getCurrentUserAccount();
            // Supporters get bundle steps in the visible step list, so ranges that refer only to
            // bundle steps survive for them and are dropped for everyone else.
            boolean isSupporter = currentUserAccount != null && HDUsersAndGroups.isSupporter(currentUserAccount);

            List<ReaStepVO> reaStepVOs = ticketReader
                    .getReaStepsForTicket(ticketId, isSupporter ? BundleStepsFilter.WITH_BUNDLE_STEPS : BundleStepsFilter.WITHOUT_BUNDLE_STEPS);
            // remove id not availabe ranges
            removeDuplicateRangesFromHiddenSteps(duplicateContentRanges, reaStepVOs);
        }

        HashMap<DuplicateRange, Boolean> withSwitchRanges = new HashMap<>();
        if (duplicateContentRanges != null && !duplicateContentRanges.isEmpty()) {
            // sort ranges to be sequential and non overlapping
            duplicateContentRanges.sort((a,b)-> Integer.compare(a.getFrom(), b.getFrom()));
            // Merging needs the list ordered by start offset; afterwards the ranges are sequential
            // and disjoint, and touching ranges are joined too.
            concatenateOverlappingRanges(duplicateContentRanges);
            // check for duplicate uids -> switch could only be displayed once
            HashSet<String> knownUids = new HashSet<>();
            // Only the first range of each uid gets a switcher element. Ranges without a uid use
            // the step id as key, so among several uid-less ranges only the earliest shows a
            // switch.
            for (DuplicateRange range : duplicateContentRanges) {
                String uid = range.getUid() != null ? range.getUid().toString() : String.valueOf(stepId);
                Boolean withSwitch = knownUids.add(uid);
                withSwitchRanges.put(range, withSwitch);
            }
            // Markup is inserted from the last range to the first: growing the text after a range
            // leaves the offsets of all earlier ranges pointing at the original characters. For
            // ranges [0,5) and [10,15), wrapping [10,15) first keeps [0,5) valid.
            Collections.reverse(duplicateContentRanges);

            // Taken from the unmodified text; since later ranges are already wrapped, this bound
            // is compared against original offsets only.
            int textLength = textContent.length();
            for (int i = 0; i < duplicateContentRanges.size(); i++) {
                DuplicateRange range = duplicateContentRanges.get(i);

                // only add the dcm if the range lies within the text
                if (range.getTo() <= textLength) {
                    // Ranges ending beyond the text are skipped and get no container. Index 0 is
                    // the range latest in the text after the reverse, so only that one gets the
                    // trailing empty line.
                    String uid = range.getUid() != null ? range.getUid().toString() : String.valueOf(stepId);
                    StringBuilder b = new StringBuilder();
                    b.append(textContent.substring(0, range.getFrom()));
                    appendDuplicateContentStart(b, hasHtmlContent, uid, withSwitchRanges.get(range));
                    b.append(textContent.substring(range.getFrom(), range.getTo()));
                    appendDuplicateContentEnd(b, hasHtmlContent, i == 0);

                    // when the duplicated range is followed up by a br tag -> skip that
                    int to = range.getTo();
                    // Case-insensitive check for a "<br>" right after the range; regionMatches
                    // returns false when fewer than four characters remain, so a range ending at
                    // the text end is fine.
                    if (hasHtmlContent && textContent.regionMatches(true, to, "<br>", 0, 4)) {
                        to += 4;
                    }

                    b.append(textContent.substring(to));
                    textContent = b.toString();
                }
            }
        }

        // For plain text the loop above only inserted placeholder strings; they pass through
        // text2html as text and are swapped for real container markup below.
        if (!hasHtmlContent) {
            // create html from plain text
            textContent = HtmlConverter.text2html(textContent, TicketTextFunctions.getDefaultFont());
            // Adds a zero-margin paragraph style to the generated head so converted lines are not
            // spaced apart; this only happens if the converted text contains "<head>".
            textContent = textContent.replace("<head>", "<head><style>p{margin: 0px;}</style>");

            // now add the dcm
            if (duplicateContentRanges != null && !duplicateContentRanges.isEmpty()) {
                // Back to ascending order: each pass replaces the first remaining placeholder
                // pair, which belongs to the earliest range not yet handled, so the i-th range
                // matches the i-th pair.
                Collections.reverse(duplicateContentRanges);
                int duplCount = duplicateContentRanges.size();
                for (int i = 0; i < duplCount; i++) {
                    DuplicateRange range = duplicateContentRanges.get(i);
                    String uid = range.getUid() != null ? range.getUid().toString() : String.valueOf(stepId);
                    StringBuilder b = new StringBuilder();
                    // The start placeholder is searched from the beginning each time, because
                    // earlier pairs have already been replaced by markup.
                    int idx1 = textContent.indexOf(DCM_PLAIN_PLACEHOLDER_START);
                    if (idx1 >= 0) {
                        b.append(textContent.substring(0, idx1));
                        appendDuplicateContentStart(b, true, uid, withSwitchRanges.get(range));
                        // Skips past the placeholder so it is not copied; if none was found,
                        // copying starts at offset 0 and no opening markup is written.
                        idx1 += DCM_PLAIN_PLACEHOLDER_START.length();
                    } else {
                        // no start placeholder found, this should not happen
                        idx1 = 0;
                    }
                    // The end placeholder is searched after the start one. The last range in text
                    // order gets the empty line, matching the HTML branch where index 0 after
                    // reversal was the last range.
                    int idx2 = textContent.indexOf(DCM_PLAIN_PLACEHOLDER_END, idx1);
                    if (idx2 >= 0) {
                        b.append(textContent.substring(idx1, idx2));
                        appendDuplicateContentEnd(b, true, i == duplCount - 1);
                        idx2 += DCM_PLAIN_PLACEHOLDER_END.length();
                    } else {
                        // no end placeholder found, this should not happen
                        idx2 = idx1;
                    }
                    // The rest of the text is copied after the end placeholder; if no end was
                    // found, it is copied from the start position without closing markup.
                    b.append(textContent.substring(idx2));
                    textContent = b.toString();
                }
            }
        }

        // inline images into step content
        textContent = TicketTextFunctions.getInlinedHtml(textContent, true);

        // Images are inlined after the container markup is in place, then the trimmed HTML goes to
        // the render extensions, flagged as HTML content.
        textContent = textContent.trim();

        // let the render extensions modify the text for viewing
        textContent = TicketTextRenderExtension
                .modifyForViewing(MutableReaStepText.of(textContent, true))
                .getText();
        return textContent;
    }

    /**
     * Remove ranges that are only used from hidden steps.
     * @param duplicateContentRanges list of all duplicate ranges -> get filtered
     * @param reaStepVOs list of all visible steps for the current ticket and user
     */
    public static void removeDuplicateRangesFromHiddenSteps(@Nonnull List<DuplicateRange> duplicateContentRanges, @Nonnull List<ReaStepVO> reaStepVOs) {
        // Collects the ids of the visible steps so each range's ids can be intersected with them.
        HashSet<Integer> availableStepsIds = new HashSet<>();
        for (ReaStepVO step : reaStepVOs) {
            availableStepsIds.add(step.getID());
        }

        Iterator<DuplicateRange> it = duplicateContentRanges.iterator();
        while (it.hasNext()) {
            DuplicateRange range = it.next();
            HashSet<Integer> ids = range.getIds();
            // retainAll narrows each range's own id set in place, so surviving ranges afterwards
            // list only visible step ids. With ids {3,7} and visible {7,9} the range keeps {7};
            // with ids {3} it becomes empty and is removed through the iterator.
            ids.retainAll(availableStepsIds);
            if (ids.isEmpty()) {
                // no visible ids for given range
                it.remove();
            }
        }
    }

    /**
     * Merge ranges that are directly connected or overlapping.
     * @param duplicateContentRanges list of all duplicate ranges -> gets updated
     */
    public static void concatenateOverlappingRanges(@Nonnull List<DuplicateRange> duplicateContentRanges) {
        // Expects the list sorted by start offset, as getStepContentAsHTML does before calling.
        // prev is the range currently being extended.
        DuplicateRange prev = null;
        // End of the last kept range; starting at -1 makes the first range always begin a new
        // group.
        int to = -1;
        for (int i = 0; i < duplicateContentRanges.size(); i++) {
            DuplicateRange range = duplicateContentRanges.get(i);
            // A range starting after the current end begins a new group; a start equal to the end
            // counts as touching and is merged, so [0,10) and [10,20) become [0,20).
            if (to < range.getFrom()) {
                prev = range;
            } else {
                // find the last duplicate range before and replace both with a longer range
                GUID prevUid = prev.getUid();
                // The merged range keeps the earlier start and uid and ends at the larger end, so
                // a contained range like [2,4) inside [0,10) yields [0,10).
                prev = new DuplicateRange(prev.getFrom(), Math.max(to, range.getTo()), null, prevUid);
                // The current element is removed and the merged range replaces the previous one;
                // the decrement makes the loop's increment land on the element after the removed
                // one. With [0,10), [5,12), [20,25): step 1 yields [0,12) at index 0, then [20,25)
                // starts a new group.
                duplicateContentRanges.remove(i);
                i--;
                duplicateContentRanges.set(i, prev);

                // the merged ranges can have different uids
                GUID currentUid = range.getUid();
                // When the absorbed range had another uid, every range carrying that uid is moved
                // to the surviving uid, so all of them count as one group when switchers are
                // assigned.
                if (!Objects.equals(prevUid, currentUid)) {
                    // set previous range also to the new uid
                    for (int n = 0; n < duplicateContentRanges.size(); n++) {
                        range = duplicateContentRanges.get(n);
                        if (Objects.equals(currentUid, range.getUid())) {
                            duplicateContentRanges.set(n, new DuplicateRange(range.getFrom(), range.getTo(), null, prevUid));
                        }
                    }
                }
            }
            // Taken from prev in both branches, so after a merge it holds the merged end.
            to = prev.getTo();
        }
    }

    /**
     * Marker strings used only for plain-text steps; they must survive text2html unchanged because
     * getStepContentAsHTML finds them with indexOf.
     */
    private static final String DCM_PLAIN_PLACEHOLDER_START = "!!duplicate-content-container-start!!";
    private static final String DCM_PLAIN_PLACEHOLDER_END = "!!duplicate-content-container-end!!";

    /**
     * Opens a container for one range. withSwitch is unboxed, so callers pass the value stored for
     * that exact range in withSwitchRanges.
     */
    private static void appendDuplicateContentStart(@Nonnull StringBuilder builder, boolean hasHtmlContent, @Nonnull String uid, Boolean withSwitch) {
        if (hasHtmlContent) {
            builder.append("<div><duplicate-content-container uid=\"" + uid + "\">");
            // The switcher's title is a localized message, HTML-encoded because it goes inside an
            // attribute.
            if (withSwitch) {
                builder.append("<duplicate-content-switcher title=\"" + StringFunctions.encodeHTML(TicketListServerPlugin.CLIENT_MSG.getMsg("ticketlist.duplicatecontent.switch")) + "\"></duplicate-content-switcher>");
            }
            builder.append("<duplicate-content>");
        } else {
            builder.append(DCM_PLAIN_PLACEHOLDER_START);
        }
    }

    /**
     * Closes the container opened by appendDuplicateContentStart; with lastItem an empty line is
     * placed inside the container before it closes.
     */
    private static void appendDuplicateContentEnd(@Nonnull StringBuilder builder, boolean hasHtmlContent, boolean lastItem) {
        if (hasHtmlContent) {
            builder.append("</duplicate-content>");
            if (lastItem) {
                // empty line at the end
                builder.append("<br>");
            }
            builder.append("</duplicate-content-container></div>");
        } else {
            builder.append(DCM_PLAIN_PLACEHOLDER_END);
        }
    }

    /**
     * Converts the auto text into HTML text with inlined content.
     */
    public static String getAutoTextHtml(@Nonnull String htmlText) {
        // Same inlining as step content but with false as the second argument to getInlinedHtml.
        return TicketTextFunctions.getInlinedHtml(htmlText, false);
    }

    /**
     * Converts the step content into HTML text with inlined content.
     */
    public static String getStepContentHtml(String htmlText) {
        // Same call that getStepContentAsHTML and convertPreviewStep make for full step content.
        return TicketTextFunctions.getInlinedHtml(htmlText, true);
    }

    /**
     * Get all saved attachments that belong to the given step.
     *
     * @param ticket the ticket
     * @param stepId the id of the step
     * @return the attachments
     */
    private static List<SavedAttachmentData> getAttachmentsOfStep(TicketVO ticket, int stepId) {
        // Stays null when the attachments plugin is not loaded, so callers and
        // PreviewInformation.getAttachments can see null rather than an empty list.
        List<SavedAttachmentData> attachments = null;
        // add attachments if attachment plugin is available
        ServerPluginManager spm = ServerPluginManager.getInstance();
        if (spm.isPluginLoaded("attachments")) {
            // The loader is given only this one step id, limiting the loaded attachments to that
            // step.
            Collection<Integer> availableStepsIds = Arrays.asList(stepId);
            TicketAttachmentsContextDependentLoader.TicketAttachmentsContextDependentLoaderResult result =
                new TicketAttachmentsContextDependentLoader().load(ticket, availableStepsIds);
            // Keeps only attachments bound to a step and not embedded, copying each into a
            // SavedAttachmentData.
            attachments = result.getAttachments()
                                .stream()
                                .filter(a -> a.getStepId() != null && !a.isEmbedded())
                                .map(a -> new SavedAttachmentData(a.getOwnerId(), a.getStepId(), a.getAdditionalId(),
                                                                  a.getTypeId(), a.getFileName(), a.getMimeType(),
                                                                  a.getFileLength(), a.getLastModified(),
                                                                  a.isEmbedded(), a.isDuplicate()))
                                .collect(Collectors.toList());
        }
        return attachments;
    }

    /**
     * Result of getTicketPreviewInformation; its fields are set directly by convertPreviewStep,
     * and attachments is null when the attachments plugin is absent.
     */
    public static class PreviewInformation {
        private String previewText;
        private long endDate;
        private UserIdentifier userIdentifier;
        private ActionVO action;
        private String description;
        private List<SavedAttachmentData> attachments;

        public ActionVO getAction() {
            return action;
        }

        public UserIdentifier getUserIdentifier() {
            return userIdentifier;
        }

        public String getPreviewText() {
            return previewText;
        }

        public long getEndDate() {
            return endDate;
        }

        public List<SavedAttachmentData> getAttachments() {
            return attachments;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Get preview information of a ticket.
     *
     * @param ticketID            the ticket to use
     * @param inquiryText         true to get the information of the initial request, false to get the information of the first conversation step.
     * @param shortenedPlainText  true to get the text shortened and as plain text, false to get the full text html.
     * @return the PreviewInformation of the ticket
     */
    public static PreviewInformation getTicketPreviewInformation(final int ticketID, boolean inquiryText,
                                                                 boolean shortenedPlainText) {
        // Permission is checked before the ticket is read, so an unreadable ticket gives the same
        // null as a missing one.
        if (!TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadTicket(ticketID)) {
            // no permission to read this ticket
            return null;
        }

        TicketReader ticketReader = TicketManager.getReader();
        TicketVO ticket = ticketReader.getTicket(ticketID);
        if (ticket == null) {
            // ticket not found / removed
            return null;
        }
        // The initial inquiry step is used as is, with no check whether it has text.
        if (inquiryText) {
            final int initialReaStepID = ticket.getInitialReaStepID();
            return convertPreviewStep(ticketReader.getReaStep(initialReaStepID), shortenedPlainText,
                                      getAttachmentsOfStep(ticket, initialReaStepID));
        }

        final UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        final boolean isSupporter =
            currentUserAccount != null && HDUsersAndGroups.isSupporter(currentUserAccount);

        List<ReaStepVO> reaSteps =
            ticketReader.getReaStepsForTicket(ticketID,
                                              isSupporter ? BundleStepsFilter.WITH_BUNDLE_STEPS : BundleStepsFilter.WITHOUT_BUNDLE_STEPS);
        // Steps are taken in the order the reader returns them; the first with text, or with the
        // email-reply action, wins. Both the empty and the null step list give null.
        if (reaSteps != null && !reaSteps.isEmpty()) {
            for (int i = 0; i < reaSteps.size(); i++) {
                ReaStepVO reaStep = reaSteps.get(i);
                // Same conversation-step rule as convertToStepDescription.
                final boolean conversationStep = reaStep.hasText() || reaStep.getActionID() == Actions.AKTION_ANFRAGEN;
                if (conversationStep) {
                    return convertPreviewStep(reaStep, shortenedPlainText,
                                              getAttachmentsOfStep(ticket, reaStep.getID()));
                }
            }
        }
        return null;
    }

    private static PreviewInformation convertPreviewStep(ReaStepVO step, boolean shortenedPlainText,
                                                         List<SavedAttachmentData> attachments) {
        // Fills action, author, end date, attachments and description first; the text record is
        // read separately, and without one the preview text stays empty and the render extensions
        // are skipped.
        TicketReader ticketReader = TicketManager.getReader();
        final PreviewInformation previewInformation = new PreviewInformation();
        previewInformation.action = ActionManager.getInstance().get(step.getActionID());
        previewInformation.userIdentifier = getUserIdentifierFromStep(step);
        previewInformation.endDate = step.getEndDate();
        previewInformation.attachments = attachments;
        previewInformation.description = step.getDescription();
        ReaStepTextVO lastReaStepText = ticketReader.getReaStepText(step.getID());
        String textContent = "";
        if (lastReaStepText != null) {
            textContent = lastReaStepText.getText();
            // Shortened mode: HTML goes through html2text with the limit and gets "..." when
            // conversion stopped early; plain text of 2500 characters becomes its first 2000 plus
            // "...".
            if (shortenedPlainText) {
                if (lastReaStepText.hasHtmlContent()) {
                    HtmlConverter.ConvertResult html2text = HtmlConverter.html2text(textContent, MAX_PREVIEW_LENGTH);
                    textContent = html2text.getContent();
                    if (!html2text.isComplete()) {
                        textContent += "...";
                    }
                } else {
                    if (textContent.length() > MAX_PREVIEW_LENGTH) {
                        textContent = textContent.substring(0, MAX_PREVIEW_LENGTH) + "...";
                    }
                }
            } else {
                // Full mode always yields HTML: plain text is converted with the default font,
                // then images are inlined.
                if (!lastReaStepText.hasHtmlContent()) {
                    textContent = HtmlConverter.text2html(textContent, TicketTextFunctions.getDefaultFont());
                }
                // inline images into step content
                textContent = TicketTextFunctions.getInlinedHtml(textContent, true);
            }
            // The render extensions are told the text is HTML only in full mode.
            textContent = textContent.trim();
            // let the render extensions modify the text for viewing
            textContent = TicketTextRenderExtension.modifyForViewing(
                    MutableReaStepText.of(textContent, !shortenedPlainText))
                .getText();
        }

        previewInformation.previewText = textContent;
        return previewInformation;
    }

    public static StepDescription convertToStepDescription(final ReaStepVO step,
                                                           Set<Integer> availableStepsIds) {
        final StepDescription result = new StepDescription();
        result.setId(step.getID());
        result.setDescription(step.getDescription());
        result.setStartDate(step.getStartDate());
        result.setEndDate(step.getEndDate());
         // Duration in milliseconds between start and end; shown only when positive, as hours and
         // minute-of-hour. 90 minutes gives "01:30", 26 hours gives "26:00" since hours are not
         // wrapped, and 30 seconds gives "00:00".
         Duration duration = Duration.ofMillis(step.getEndDate() - step.getStartDate());
        if (!duration.isNegative() && !duration.isZero()) {
            result.setDuration(String.format("%02d:%02d", duration.toHours(), duration.toMinutesPart()));
        }

        String emailSenderAddress = step.getEmailSenderAddress();
        String displayName = step.getDisplayName();

        result.setEmailSenderAddress(emailSenderAddress);
        // The sender becomes "name <address>" only when both are set, the name is not the system
        // name "HDS" or "HelpDesk", the name differs from the address, and the address has no
        // angle brackets yet.
        if (!StringFunctions.isEmpty(emailSenderAddress)
            && !"HDS".equals(displayName) && !"HelpDesk".equals(displayName)
            && !StringFunctions.isEmpty(displayName) && !displayName.equals(emailSenderAddress)
            && !emailSenderAddress.contains("<") && !emailSenderAddress.contains(">")) {
            result.setEmailSenderAddress(displayName + " <" + emailSenderAddress + ">");
        }

        result.setEmailReceiverAddresses(step.getEmailReceiverAddresses());
        result.setEmailCCAdresses(step.getEmailCCAdresses());
        result.setEmailBCCAdresses(step.getEmailBCCAdresses());

        // A missing action turns into the placeholder description from convertToActionDescription;
        // a non-empty action label stored on the step then replaces its display name.
        ActionVO action = ActionManager.getInstance().get(step.getActionID());
        ActionDescription actionDescription = convertToActionDescription(action);
        String alternativeActionLabel = step.getValue(ReaStepVO.FIELD_ACTION_LABEL);
        if (!StringFunctions.isEmpty(alternativeActionLabel)) {
            actionDescription.setDisplayName(alternativeActionLabel);
        }
        result.setAction(actionDescription);

        // The same author lookup as the preview, including the anonymous label for hidden
        // supporter names.
        UserIdentifier userIdentifier = getUserIdentifierFromStep(step);
        result.setUserIdentifier(userIdentifier);

        // if there is no userIdentifier, then this is a system step, but there is an exception:
        // Email replies (action 4) are never system steps.
        result.setSystemStep(userIdentifier == null && step.getActionID() != Actions.AKTION_ANFRAGEN);

        // steps are conversation steps, if they have a text or an email reply as action.
        final boolean conversationStep = step.hasText() || step.getActionID() == Actions.AKTION_ANFRAGEN;
        // A step without an author counts as a system step unless its action is the email reply,
        // which is never a system step.
        result.setConversationStep(conversationStep);

        // The parent is reported only if it is among the available steps, so the client is never
        // pointed at a step it cannot see.
        final Integer parentStepId = step.getValue(ReaStepVO.FIELD_PARENT_REASTEP);
        if (parentStepId != null && availableStepsIds.contains(parentStepId)) {
            result.setParentStepId(parentStepId);
        }

        // add additional field descriptions
        List<AdditionalReaStepFieldDescription> fieldDescriptions = new ArrayList<>();
        // Every plugin-registered field definition that accepts this step adds its descriptions; a
        // null list from a definition is ignored.
        List<AdditionalReaStepFieldDefinition> stepFieldDefinitions =
            ServerPluginManager.getInstance().get(AdditionalReaStepFieldDefinition.class);
        for (AdditionalReaStepFieldDefinition<?> stepFieldDefinition : stepFieldDefinitions) {
            if (stepFieldDefinition.isAvailable(step)) {
                List<AdditionalReaStepFieldDescription> descriptions =
                    stepFieldDefinition.convertToDescriptions(step, availableStepsIds);
                if (descriptions != null) {
                    fieldDescriptions.addAll(descriptions);
                }
            }

        }
        result.setAdditionalFieldDescriptions(fieldDescriptions);

        return result;
    }

    /**
     * @param displayName the display name to check
     * @param fallBackDisplayName may be null.
     * @return the display name, or the fallback if the display name is empty or a system name
     */
    public static String createPublicDisplayName(String displayName, String fallBackDisplayName) {
        // Empty names and the system names "HDS" and "HelpDesk" are replaced by the fallback,
        // which may itself be null or empty.
        if (StringFunctions.isEmpty(displayName) || "HDS".equals(displayName) || "HelpDesk".equals(displayName)) {
            displayName = fallBackDisplayName;
        }
        return displayName;
    }

    /**
     * Returns null when the step's user account cannot be found, or when the step has no user and
     * no usable display name.
     */
    public static UserIdentifier getUserIdentifierFromStep(ReaStepVO step) {
        GUID userID = step.getUserID();
        if (userID != null) {
            UserAccount userAccount = UserManager.getInstance().getUserAccount(userID);
            if (userAccount != null) {
                UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
                // Anonymisation applies only when a user is logged in, is not the step's author,
                // supporter names are switched off, and that user is not a supporter; the
                // anonymous identifier has an empty id.
                if (currentUserAccount != null
                    && !userID.equals(currentUserAccount.getID())) {
                    // not the current user
                    if (!SHOW_SUPPORTER_NAMES.get().booleanValue()
                        && !HDUsersAndGroups.isSupporter(currentUserAccount)) {
                        // supporter names are hidden from non-supporters
                        return new UserIdentifier(TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.ticketpage.anonymous.supporter"), "");
                    }
                }
                // Reached for the author, for supporters, when names are shown, or when nobody is
                // logged in.
                return new UserIdentifier(userID, userAccount.getDisplayName());
            }
        } else {
            // Steps without a user, such as incoming mail, are identified by display name and
            // sender address.
            final String displayName = step.getDisplayName();
            if (!StringFunctions.isEmpty(displayName)) {
                final String emailSenderAddress = step.getEmailSenderAddress();
                // With an address the address is the identifier, and it also replaces a system
                // display name; without one a system name yields no identifier at all.
                if (!StringFunctions.isEmpty(emailSenderAddress)) {
                    return new UserIdentifier(createPublicDisplayName(displayName, emailSenderAddress),
                                              emailSenderAddress);
                }
                String publicDisplayName = createPublicDisplayName(displayName, null);
                if (publicDisplayName != null) {
                    return new UserIdentifier(publicDisplayName, null);
                }
            }
        }
        return null;
    }

    /**
     * Convert an {@link ActionVO} to an {@link ActionDescription}.
     *
     * @param action The ActionVO.
     * @return a ActionDescription of the given {@link ActionVO}.
     */
    public static ActionDescription convertToActionDescription(ActionVO action) {
        // A missing action gets id -1, the label "DELETED", status 100 and the internal flag.
        if (action == null) {
            return new ActionDescription(-1, "", "DELETED", 100, true);
        }
        return new ActionDescription(action.getId(), action.getUniqueID(), action.getDisplayValue(),
                                     action.getStatusID(), action.isInternal());
    }

    /**
     * Converts the given ticket actions into sorted action descriptions.
     *
     * @param allPossibleActions           all possible ticket actions.
     * @param userfieldTicketlistActioncount the user field for the ticketlist action count.
     * @return the sorted action descriptions
     */
    public static List<ActionDescription> convertTicketActions(Collection<ActionVO> allPossibleActions,
                                                               UserField<TicketActionCount> userfieldTicketlistActioncount) {
        List<Integer> allPossibleActionIds = new ArrayList<>();
        List<ActionDescription> editActions = new ArrayList<>();
        // A null collection gives an empty list.
        if (allPossibleActions == null) {
            return editActions;
        }

        final UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();

        // add all suggested actions
        for (ActionVO action : allPossibleActions) {
            Integer actionId = action.getId();
            // Disabled ids are left out first; internal and deleted actions are then also kept out
            // of the result.
            if (disabledActions.contains(actionId)) {
                continue;
            }
            allPossibleActionIds.add(actionId);
            if (action.isInternal() || action.isDeleted()) {
                continue;
            }
            editActions.add(convertToActionDescription(action));
        }

        // Usage counts come from the current user's field value and are used only if both the
        // field and a logged-in user exist.
        final TicketActionCount actionCount = userfieldTicketlistActioncount != null && currentUser != null
            ? currentUser.getValue(userfieldTicketlistActioncount) : null;
        Collections.sort(editActions, (a, b) -> {
            if (actionCount != null) {
                // Counts are compared in bands of three so small differences do not reorder: 7 and
                // 8 both give 2 and fall through to the next rule, while 5 and 6 give 1 and 2 and
                // put the more used action first.
                int aa = actionCount.getCount(a.getUid()) / 3;
                int bb = actionCount.getCount(b.getUid()) / 3;
                if (aa != bb) {
                    return bb - aa;
                }
            }
            // sort via priority list first
            int indexA = priorityActions.indexOf(a.getId());
            // Listed actions come before all others and keep the list's order, so id 5 (index 2)
            // sorts before id 1 (index 3).
            int indexB = priorityActions.indexOf(b.getId());
            boolean isAPrio = indexA >= 0;
            boolean isBPrio = indexB >= 0;
            if (isAPrio != isBPrio) {
                return isAPrio ? -1 : 1;
            } else if (isAPrio) {
                return indexA < indexB ? -1 : 1;
            } else {
                // Remaining actions are ordered by display name with the client locale's collator;
                // PRIMARY strength ignores case and accents.
                Locale threadLocale = ClientLocale.getThreadLocale();
                Collator collator = collators.get(threadLocale);
                if (collator == null) {
                    collator = Collator.getInstance(threadLocale);
                    collator.setStrength(Collator.PRIMARY);
                    collators.put(threadLocale, collator);
                }
                return collator.compare(a.getDisplayName(), b.getDisplayName());
            }
        });
        return editActions;
    }

    /**
     * Convert an {@link AutoTextVO} into an {@link AutoTextDescription}.
     *
     * @param autoTexts the list of auto texts.
     * @return the auto text descriptions of all auto texts.
     */
    public static List<AutoTextDescription> convertAutoTexts(List<AutoTextVO> autoTexts) {
        List<AutoTextDescription> result = new ArrayList<>();
        // A null list gives an empty result; each content text is inlined through getAutoTextHtml.
        if (autoTexts != null) {
            for (AutoTextVO autoText : autoTexts) {
                result.add(new AutoTextDescription(autoText.getId(), autoText.getGroupLabel(), autoText.getLabel(),
                                                   autoText.getShortcut(), getAutoTextHtml(autoText.getContentText())));
            }
        }
        return result;
    }
}
