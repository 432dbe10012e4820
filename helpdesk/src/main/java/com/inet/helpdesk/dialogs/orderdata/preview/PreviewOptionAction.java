package com.inet.helpdesk.dialogs.orderdata.preview;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action to set the Preview option.
 */
public class PreviewOptionAction extends AbstractAction
{

    private final String key;
    private final AuftragsPreView preview;

    /**
     * @param key the key
     * @param preview the preview
     */
    protected PreviewOptionAction(String key, AuftragsPreView preview)
    {
        this.key = key;
        this.preview = preview;

    }

    /**
     * @return the key
     */
    public String getKey()
    {
        return key;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Passes the key given at construction; this action always calls setPreViewOption with
        // false as the second argument.
        preview.setPreViewOption(key, false);

    }

}
