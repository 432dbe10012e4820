package com.inet.helpdesk.core.ticketmanager.fields;

/**
 * An entry that is marked as deleted instead of being removed, so the tickets that use it keep their value.
 */
public interface Deletable
{
    /**
     * @return whether the entry is marked as deleted
     */
    boolean isDeleted();
}
