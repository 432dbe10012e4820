package com.inet.helpdesk.shared.model.reporttree;

import com.inet.annotations.JsonData;

/**
 * The root folder of the report tree, as the server sends it to the client.
 */
@JsonData
public class ReportTreeData extends ReportDir {

    /**
     * For the JSON reader.
     */
    private ReportTreeData() {
    }

    /**
     * @param title the name of the root
     */
    public ReportTreeData( String title ) {
        super( title );
    }
}
