package com.inet.helpdesk.usersandgroups.ui.fields.values;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.Hash;

/**
 * Where an effective action of a user comes from: the user itself or one of its groups.
 */
@JsonData
public class EffectiveActionSource {

    private Hash   hash;

    private String displayName;

    /**
     * @param hash the user or group
     * @param displayName its display name
     */
    public EffectiveActionSource( Hash hash, String displayName ) {
        this.hash = hash;
        this.displayName = displayName;
    }

    /**
     * @return its display name
     */
    public String getDisplayName() {
        return displayName;
    }
}
