package com.inet.helpdesk.plugins.maintenance.server.loginmodification.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import java.util.ArrayList;

/**
 * The result of a login modification (or of its preview): the key of its message, the lines of the result and the
 * modified entries.
 */
@JsonData
public class LoginModificationResultResponseData {

    private String key;
    private ArrayList<String> result;
    private LocalizedKey[] modifiedEntrys;

    /**
     * @param key the key of the message
     */
    public void setKey( String key ) {
        this.key = key;
    }

    /**
     * @param result the lines of the result
     */
    public void setResult( ArrayList<String> result ) {
        this.result = result;
    }

    /**
     * @param modifiedEntrys the modified entries
     */
    public void setModifiedEntrys( LocalizedKey[] modifiedEntrys ) {
        this.modifiedEntrys = modifiedEntrys;
    }
}
