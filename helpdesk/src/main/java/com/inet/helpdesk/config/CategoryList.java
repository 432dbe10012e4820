package com.inet.helpdesk.config;

import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;

/**
 * A list of categories, as the configuration editor reads and writes it.
 */
public class CategoryList extends ConfigList<CategoryVO> {

    private static final long serialVersionUID = 1L;
}
