/*
 * JSON request carrying a single id. It has no setter, so deserialization fills it.
 */
package com.inet.helpdesk.plugins.quickticket.client.config.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

@JsonData
public class ListDeletableTasksRequest {

    private GUID id;

    /**
     * @noinspection unused
     */
    public GUID getId(){
        return id;
    }
}
