package com.inet.helpdesk.plugins.quickticket.client.config.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

/**
 * Represent one key value pair for the folder select box
 */
@JsonData
public class FolderEntry extends LocalizedKey {

    /**
     * The hierarchy level of the folder
     */
    private int level;

    /**
     * Just for serialize/deserialize
     * @noinspection unused
     */
    private FolderEntry() {
        // Empty key and null name are placeholders, overwritten during deserialization.
        super("", null);
    }

    /**
     * The normal constructor of the folder entry
     * @param key guid as string of the folder
     * @param displayName localized name of the folder
     * @param level hierarchy level of the folder
     */
    public FolderEntry(String key, String displayName, int level) {
        // The key is the folder GUID as a string; level is its depth in the folder tree.
        super(key, displayName);
        this.level = level;
    }

}
