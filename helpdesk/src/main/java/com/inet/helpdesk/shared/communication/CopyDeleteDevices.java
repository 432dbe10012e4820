package com.inet.helpdesk.shared.communication;

import java.io.IOException;
import java.util.List;

/**
 * Remote interface that the client calls after it copied or deleted devices, so that plugins take over or remove
 * the data of the devices.
 */
public interface CopyDeleteDevices {

    /**
     * @param removedDeviceIds the ids of the deleted devices
     * @throws IOException if the server fails
     */
    void afterDeleteDevice( List<Integer> removedDeviceIds ) throws IOException;

    /**
     * @param sourceDeviceID the id of the copied device
     * @param targetDeviceID the id of the copy
     * @throws IOException if the server fails
     */
    void afterCopyDevice( int sourceDeviceID, int targetDeviceID ) throws IOException;
}
