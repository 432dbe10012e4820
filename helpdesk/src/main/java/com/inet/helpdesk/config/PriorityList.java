package com.inet.helpdesk.config;

import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;

/**
 * A list of priorities, as the configuration editor reads and writes it.
 */
public class PriorityList extends ConfigList<PriorityVO> {

    private static final long serialVersionUID = 1L;
}
