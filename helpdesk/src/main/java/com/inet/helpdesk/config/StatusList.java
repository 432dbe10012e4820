package com.inet.helpdesk.config;

import com.inet.helpdesk.core.ticketmanager.fields.status.StatusVO;

/**
 * A list of statuses, as the configuration editor reads and writes it.
 */
public class StatusList extends ConfigList<StatusVO> {

    private static final long serialVersionUID = 1L;
}
