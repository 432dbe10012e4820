package com.inet.helpdesk.config;

import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationVO;

/**
 * A list of classifications, as the configuration editor reads and writes it.
 */
public class ClassificationList extends ConfigList<ClassificationVO> {

    private static final long serialVersionUID = 1L;
}
