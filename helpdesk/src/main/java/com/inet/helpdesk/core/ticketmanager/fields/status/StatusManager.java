/*
 * Serves as the one shared manager for ticket status values, using the generic field manager set
 * up for StatusVO rows of "tblStatus", and maps a status id to its icon URL. The JVM creates the
 * instance once, on first use of the nested holder class.
 */
package com.inet.helpdesk.core.ticketmanager.fields.status;

import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;

import java.net.URL;

import javax.annotation.Nullable;

/**
 * Tool to get informed about status
 */
public class StatusManager extends GenericFieldsManager<StatusVO> {

    /**
     * Makes this class threadsafe
     */
    public static class ValueHolder {
        private static StatusManager manager = new StatusManager();
    }

    private StatusManager() {
        super(StatusVO.class, "tblStatus");
    }

    /**
     * @return Instance of StatusManager
     */
    public static StatusManager getInstance() {
        return ValueHolder.manager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getIcon(int id, int size) {
        StatusVO status = get(id);
        if (status == null) {
            // An unknown id yields null rather than a fallback image.
            return null;
        }
        return resolveImageURL(status.getImageName(), size);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    protected Integer getFieldTypeKeyForIcon() {
        return 0;
    }
}
