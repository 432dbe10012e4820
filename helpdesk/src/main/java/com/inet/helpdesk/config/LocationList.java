package com.inet.helpdesk.config;

import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;

/**
 * A list of locations, as the configuration editor reads and writes it.
 */
public class LocationList extends ConfigList<LocationVO> {

    private static final long serialVersionUID = 1L;
}
