package com.inet.helpdesk.core.ticketmanager.model.tickets.additionalaccess;

import com.inet.helpdesk.core.ticketmanager.PluggableTicketSearchTag;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.id.GUID;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.CollectionSearchTokenizer;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.ui.Type;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

/**
 * This tag allows to show tickets that have a specific user or group in the additional access field. 
 */
public class AccessSearchTag extends PluggableTicketSearchTag<Set<GUID>>
{

    /**
     * Constant for the search key of the user tag.
     */
    public static final String KEY_USERS = "additionalAccessUsers";
    
    /**
     * Constant for the search key of the group tag.
     */
    public static final String KEY_GROUPS = "additionalAccessGroups";
    
    /**
     * Selects whether this tag collects user ids or group ids from the access entries.
     */
    private Type type;

    /**
     * Creates a tag for filtering in the additional ticket access. 
     * 
     * @param key the search key for the tag, for example {@link #KEY_USERS} or {@link #KEY_GROUPS}.
     * @param type the type of the additional ticket access entries to search for.
     * 
     */
    public AccessSearchTag(String key, Type type)
    {
        super(createSearchTag(key));
        this.type = type;
    }
    
    private static SearchTag createSearchTag(String key) {
        return new SearchTag(key, SearchDataType.StringMap, false, new CollectionSearchTokenizer(), 100);
    }

    @Override
    public Set<GUID> getValue(int ticketID) {
        // Lookup by ticket ID is not supported; this tag only yields values from a loaded
        // TicketVO.
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<GUID> getValue(TicketVO ticket) {
        TicketAdditionalAccessValue attribute = ticket.getValue(Tickets.FIELD_ADDITIONAL_ACCESS);
        if(attribute == null) {
            // A ticket without the field gets an empty set, so it matches no user or group.
            return Collections.emptySet();
        }
        Set<GUID> result = new HashSet<>();
        // Read and write entries are merged, so a GUID is reported once even if it appears in
        // both. Entries of the other type are dropped.
        Consumer<Hash> op = (hash) -> {
            if(hash.getType() == type)
                result.add(hash.getId());
        };
        attribute.getReadAccess().forEach(op);
        attribute.getWriteAccess().forEach(op);
        return result;
    }

   
}
