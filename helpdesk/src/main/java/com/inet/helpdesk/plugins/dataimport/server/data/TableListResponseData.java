package com.inet.helpdesk.plugins.dataimport.server.data;

import com.inet.annotations.JsonData;
import java.util.ArrayList;

/**
 * The tables of the database of an import connection.
 */
@JsonData
public class TableListResponseData {

    private ArrayList<String> tables;

    /**
     * @param tables the names of the tables
     */
    public void setTables( ArrayList<String> tables ) {
        this.tables = tables;
    }
}
