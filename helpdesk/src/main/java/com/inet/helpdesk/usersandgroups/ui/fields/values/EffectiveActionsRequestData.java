package com.inet.helpdesk.usersandgroups.ui.fields.values;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.Hash;

/**
 * Asks for the effective allowed actions of a user.
 */
@JsonData
public class EffectiveActionsRequestData {

    private Hash hash;

    /**
     * Only created by deserialization.
     */
    private EffectiveActionsRequestData() {
    }

    /**
     * @return the user
     */
    public Hash getHash() {
        return hash;
    }
}
