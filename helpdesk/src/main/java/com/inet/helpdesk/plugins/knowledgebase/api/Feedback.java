package com.inet.helpdesk.plugins.knowledgebase.api;

import com.inet.annotations.JsonData;

/**
 * Feedback bean to hold all data for an feedback for an article.
 */
@JsonData
public class Feedback {

    private int upVotes;

    private int downVotes;

    private boolean hasVotedUp;

    private boolean hasVotedDown;

    private Feedback() {
        // only for JSON mapper
    }

    /**
     * Create a new Feedback bean with data for an artice.
     *
     * @param upVotes how many user like the article
     * @param downVotes how many user does not like the article or find it not helpful
     * @param hasVotedUp true when the calling user has already voted positive
     * @param hasVotedDown true when the calling user has already voted negative
     */
    public Feedback( int upVotes, int downVotes, boolean hasVotedUp, boolean hasVotedDown ) {
        // Values are stored as given. Neither the counts nor the two vote flags are checked
        // against each other.
        this.upVotes = upVotes;
        this.downVotes = downVotes;
        this.hasVotedUp = hasVotedUp;
        this.hasVotedDown = hasVotedDown;
    }

}
