package com.inet.helpdesk.config;

import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;

/**
 * A list of actions, as the configuration editor reads and writes it.
 */
public class ActionList extends ConfigList<ActionVO> {

    private static final long serialVersionUID = 1L;
}
