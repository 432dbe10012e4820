package com.inet.helpdesk.core.data;

import com.inet.plugin.veto.VetoStatus;

/**
 * Interface to get the status of {@link ServerInitializer}.
 */
public interface ServerInitializerStatus
{

    /**
     * Returns the current vetos that avoids the server from deserialization or mapping execution and prevents the server
     * from being fully initialized.
     *
     * @return the current veto to any entry that cannot run at the moment, or an empty veto if all things are
     *         initialized at the moment.
     */
    VetoStatus getCurrentVeto();

    /**
     * Interrupts the startup after the current startup phase is completed. The startup phase before this phase are
     * executed, the phases after are not executed.
     */
    void interruptExecution();

    /**
     * @return the port of the connector that the desktop clients use
     */
    int getKonnektorPort();
}
