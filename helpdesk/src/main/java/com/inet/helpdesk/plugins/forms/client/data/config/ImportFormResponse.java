package com.inet.helpdesk.plugins.forms.client.data.config;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Container for the form ids of all imported forms.
 */
@JsonData
public class ImportFormResponse
{
    /**
     * Errors, paths that already exist and the imported count are reported together. A partial
     * import can therefore carry all three.
     */
    private List<String> errorMessages;

    private List<String> existingPaths;

    private int importedCount;

    /**
     * Create new response
     *
     * @param errorMessages messages if someting went wrong
     * @param existingPaths if there are form paths to check if they should be overwritten
     * @param importedCount the number of all forms that have been imported
     */
    public ImportFormResponse( List<String> errorMessages, List<String> existingPaths, int importedCount )
    {
        this.errorMessages = errorMessages;
        this.existingPaths = existingPaths;
        this.importedCount = importedCount;
    }

    /**
     * @return the errorMessages
     */
    public List<String> getErrorMessages()
    {
        return errorMessages;
    }

    /**
     * @return the existingPaths
     */
    public List<String> getExistingPaths()
    {
        return existingPaths;
    }

    /**
     * @return the importedCount
     */
    public int getImportedCount()
    {
        return importedCount;
    }
}
