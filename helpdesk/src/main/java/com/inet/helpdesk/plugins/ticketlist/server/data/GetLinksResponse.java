/*
 * Bundles a ticket's link list with permission flags for changing links and adding ITIL masters or
 * slaves, a translated phrase and a secondary count.
 */
package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

import java.util.List;

@JsonData
public class GetLinksResponse {

    private List<TicketLink> links;

    private boolean canChangeLinks;

    private boolean canAddItilSlaves;

    private boolean canAddItilMaster;

    /**
     * The only constructor always assigns this field, so a null argument replaces this empty
     * default.
     */
    private String itillinksTranslatedPhrase = "";

    private Integer itilSecondaryCount;

    /**
     * The master flag comes before the slaves flag here, unlike the field order; swapping the two
     * arguments still compiles.
     */
    public GetLinksResponse( List<TicketLink> links, boolean canChangeLinks, boolean canAddItilMaster, boolean canAddItilSlaves,
                      String itillinksTranslatedPhrase, Integer itilSecondaryCount ) {
        this.links = links;
        this.canChangeLinks = canChangeLinks;
        this.canAddItilMaster = canAddItilMaster;
        this.canAddItilSlaves = canAddItilSlaves;
        this.itillinksTranslatedPhrase = itillinksTranslatedPhrase;
        this.itilSecondaryCount = itilSecondaryCount;
    }

}
