package com.inet.helpdesk.plugins.attachments.server;

import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextVO;
import com.inet.plugin.ServerPluginManager;

import java.util.List;

/**
 * DAO for the AutoText entries.
 * 
 */
public class AutoTextDAO
{

    /**
     * Returns the number of autotext entries, which contain a link to the attachment using the given path.
     * 
     * @param attachmentPath the path
     * @return the number of entries
     */
    public int getNumberOfAutoTextEntriesWhichReferenceAttachmentUsingGivenPath(String attachmentPath)
    {
        int sum = 0;
        List<AutoTextVO> all = ServerPluginManager.getInstance().getSingleInstance(AutoTextManager.class).getAll(false);
        // Matches only a double-quoted src attribute with the exact path, e.g. src="img/a.png".
        // Each entry counts once, however often it contains the link.
        String match = "src=\"" + attachmentPath + "\"";
        for (AutoTextVO autoTextVO : all)
        {
            if (autoTextVO.getContentText().contains(match))
            {
                sum++;
            }
        }
        return sum;
    }
}
