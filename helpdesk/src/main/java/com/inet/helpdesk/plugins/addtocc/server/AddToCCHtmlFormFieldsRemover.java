/*
 * Removes the tblBuendel/BunFeld4 entries from the new-inquiry field list. In each entry, the
 * table name is at index 0 and the column name is at index 1.
 */
package com.inet.helpdesk.plugins.addtocc.server;

import com.inet.helpdesk.core.model.ticket.HtmlClientFormFieldsProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Remover for the frontend form fields.
 */
public class AddToCCHtmlFormFieldsRemover implements HtmlClientFormFieldsProvider
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void customizeFormFieldsForNewInquiry( List<String[]> data )
    {
        List<String[]> toRemove = new ArrayList<>();
        for (String[] tableColumn : data)
        {
            if ("tblBuendel".equals(tableColumn[0]) && "BunFeld4".equals(tableColumn[1]))
            {
                toRemove.add(tableColumn);
            }
        }

        // Matches are collected first and removed afterwards, which avoids changing the list while
        // iterating over it. Every match is removed.
        data.removeAll(toRemove);
    }
}
