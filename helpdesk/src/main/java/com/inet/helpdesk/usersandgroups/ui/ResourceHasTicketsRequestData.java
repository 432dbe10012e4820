/*
 * JSON-mapped request body holding one Hash, read and written only through its bean accessors.
 */
package com.inet.helpdesk.usersandgroups.ui;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.Hash;

@JsonData
public class ResourceHasTicketsRequestData {
    private Hash hash;

    public Hash getHash() {
        return hash;
    }

    public void setHash(Hash hash) {
        this.hash = hash;
    }
}
