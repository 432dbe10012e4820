package com.inet.helpdesk.plugins.setupwizard.steps.database;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper to parse a List of DatabaseConfigInfoW
 *
 */
@JsonData
public class MSSQLServersList {
    /**
     * Initialized so getServers never returns null. Callers get the live list and can fill it
     * directly.
     */
    private List<DatabaseConfigInfoW> servers = new ArrayList<>();

    /**
     * @return list of MSSQL servers.
     */
    public List<DatabaseConfigInfoW> getServers() {
        return servers;
    }
}
