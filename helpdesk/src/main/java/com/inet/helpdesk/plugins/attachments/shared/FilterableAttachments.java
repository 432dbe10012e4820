package com.inet.helpdesk.plugins.attachments.shared;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

/**
 * List of AttachmentDescriptions which can be filtered by all fields defined in
 * {@link FilterableAttachmentDescription}.
 */
@JsonData
public class FilterableAttachments {

    private List<FilterableAttachmentDescription> filterableAttachmentDescriptions;

    /*
     * needed for JSON deserialization
     */
    private FilterableAttachments() {
    }

    /**
     * The list is stored without copying, so later changes made by the caller show in every
     * result.
     */
    public FilterableAttachments( List<FilterableAttachmentDescription> filterableAttachmentDescriptions ) {
        if( filterableAttachmentDescriptions == null ) {
            throw new IllegalArgumentException( "list of filterable attachment descriptions must not be null" );
        }
        this.filterableAttachmentDescriptions = filterableAttachmentDescriptions;
    }

    /**
     * Combines all possible filter modes so the list can be reduced to the
     * exact attachments that are wanted.
     * 
     * @param uniquenessMatcher the mode to filter by
     * @param embeddednessMatcher the mode to filter by
     * @return the list of matching attachment descriptions
     */
    public List<AttachmentDescription> getMatched( BooleanMatcher uniquenessMatcher, BooleanMatcher embeddednessMatcher ) {
        // An attachment is kept only if both matchers accept it. For example, (ONLY_TRUE, ANY)
        // returns every uniquely named attachment, embedded or not.
        List<AttachmentDescription> requestedAttachments = new ArrayList<>();

        for( FilterableAttachmentDescription attInfo : filterableAttachmentDescriptions ) {
            boolean isMatchedByUniqueness = uniquenessMatcher.matches( attInfo.isUnique() );
            boolean isMatchedByEmbeddedness = embeddednessMatcher.matches( attInfo.isEmbedded() );

            if( isMatchedByUniqueness && isMatchedByEmbeddedness ) {
                requestedAttachments.add( attInfo.getDescription() );
            }
        }
        return requestedAttachments;
    }

    /**
     * Counts all attachments that are either embedded or not unique by name.
     * 
     * @return the number of embedded or non unique attachments
     */
    public int getNumberOfEmbeddedOrNonUniqueAttachments() {
        // Each attachment counts at most once. For example, one that is both embedded and
        // non-unique adds 1, not 2.
        int counter = 0;

        for( FilterableAttachmentDescription attInfo : filterableAttachmentDescriptions ) {
            boolean isNonUnique = BooleanMatcher.ONLY_FALSE.matches( attInfo.isUnique() );
            boolean isEmbedded = BooleanMatcher.ONLY_TRUE.matches( attInfo.isEmbedded() );

            if( isNonUnique || isEmbedded ) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Returns all attachment descriptions that have been defined at this
     * instance.
     * 
     * @return all attachment description that have been given at this FilterableAttachment instance
     * @see FilterableAttachments#getMatched(BooleanMatcher, BooleanMatcher)
     */
    public List<AttachmentDescription> getAll() {
        // Builds a new list on each call, so callers may change it without touching this instance.
        List<AttachmentDescription> attachments = new ArrayList<>();

        for( FilterableAttachmentDescription attInfo : filterableAttachmentDescriptions ) {
            attachments.add( attInfo.getDescription() );
        }
        return attachments;
    }

    /**
     * The number of all attachments including all subsets (like embedded or
     * non-unique)
     * 
     * @return the number of all possible filterable attachments
     */
    public int size() {
        return filterableAttachmentDescriptions.size();
    }
}
