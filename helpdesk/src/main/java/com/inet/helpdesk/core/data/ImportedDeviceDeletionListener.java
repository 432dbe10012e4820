package com.inet.helpdesk.core.data;

import java.util.List;

/**
 * Called when imported devices are deleted; registered at the server plugin manager.
 */
public interface ImportedDeviceDeletionListener
{
    /**
     * @param deletedDeviceIds the IDs of the deleted devices
     * @throws ServerDataException if the data of the devices can't be removed
     */
    void devicesDeleted( List<Integer> deletedDeviceIds ) throws ServerDataException;
}
