/*
 * Provides the "attachmentnames" ticket search tag, whose value for a ticket is the list of its
 * attachment file names, loaded through an AttachmentDAO. setAttachmentDAO must be called before
 * getValue, which otherwise throws. The tokenizer indexes each whole name plus its text tokens, a
 * phrase matches when any single name contains it, and text search is offered only to supporters.
 * valueChanged pushes name changes to the registered listeners.
 */
package com.inet.helpdesk.plugins.attachments.server;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.PluggableTicketSearchTag;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *  PluggableTicketSearchTag for the "attachmentnames" tag.
 */
public class PluggableTicketSearchTagAttachmentNames extends PluggableTicketSearchTag<List<String>> {

    /**
     * Keyword for the search tag.
     */
    public static final String KEY = "attachmentnames";

    /**
     * Injected through setAttachmentDAO, which rejects null; until then getValue throws
     * IllegalStateException.
     */
    private AttachmentDAO attachmentDAO;

    /**
     * Creates a new instance of the class.
     */
    public PluggableTicketSearchTagAttachmentNames() {
        super(createSearchTag());
    }

    /**
     * Sets the {@link AttachmentDAO} for loading the attachment file names.
     * @param attachmentDAO dao for loading the value
     */
    public void setAttachmentDAO(AttachmentDAO attachmentDAO) {
        if (attachmentDAO == null) {
            throw new IllegalArgumentException("attachmentDAO must not be null");
        }
        this.attachmentDAO = attachmentDAO;
    }

    private static SearchTag createSearchTag() {
        // Null values yield no tokens. Type 1 uses the default text tokens of the value. Type 3
        // treats the value as the name list and indexes each full name together with its text
        // tokens, giving an empty set for an empty list. Any other type casts the value to String
        // and indexes it as a single token.
        SearchTokenizer tokenizer = (value, type) -> {
            if (value == null) {
                return Collections.emptySet();
            }
            switch (type) {
                case 1:
                    return TextSearchTokenizer.DEFAULT.tokens(value, type);
                case 3:
                    @SuppressWarnings("unchecked") List<String> attachmentNames = (List<String>)value;
                    if (attachmentNames.isEmpty()) {
                        return Collections.emptySet();
                    }
                    Set<String> tokensToIndex = new HashSet<>();
                    for (String attName : attachmentNames) {
                        tokensToIndex.add(attName);
                        tokensToIndex.addAll(TextSearchTokenizer.DEFAULT.tokens(attName, type));
                    }
                    return tokensToIndex;
                default:
                    return Collections.singleton((String)value);
            }
        };
        return new SearchTag(KEY, tokenizer, 100,
                () -> AttachmentsServerPlugin.MSG.getMsg("searchtag.attachmentnames")) {

            // Matches if the superclass check succeeds for any single file name; an empty list
            // never matches.
            @Override
            public boolean isPhraseContainsIn(String normalizePhrase, Object val) {
                @SuppressWarnings("unchecked") List<String> fileNames = (List<String>)val;
                for (String fileName : fileNames) {
                    if (super.isPhraseContainsIn(normalizePhrase, fileName)) {
                        return true;
                    }
                }
                return false;
            }

            // Depends on the current user, so the same tag may be searchable for one user and not
            // for another.
            public boolean isTextSearchEnabled() {
                return HDUsersAndGroups.isSupporter();
            }
        };
    }

    @Override
    public List<String> getValue(int ticketID) {
        if (attachmentDAO == null) {
            throw new IllegalStateException("value provider is not set");
        }
        try {
            return attachmentDAO.getFileNamesFromAttachments(AttachmentOwnerType.TicketAttachment, ticketID);
        } catch (SQLException ex) {
            AttachmentsServerPlugin.LOGGER.error(ex);
            return Collections.emptyList();
        }
    }

    /**
     * Notifies the tag that the value has changed for the given ticket.
     * @param ticketID ticket id
     * @param oldFileNames old names
     * @param newFileNames new names
     */
    public void valueChanged(int ticketID, List<String> oldFileNames, List<String> newFileNames) {
        // Each listener is called in turn; one that throws is logged, and the remaining listeners
        // are still notified.
        for (PluggableTicketSearchTagValueChangeListener<List<String>> listener : getValueChangeListeners()) {
            try {
                listener.valueChanged(ticketID, oldFileNames, newFileNames);
            } catch (Throwable t) {
                HDLogger.error(t);
            }
        }
    }

}
