package com.inet.helpdesk.servlets.rpc.handler;

import java.io.IOException;
import java.util.List;

import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.shared.communication.CopyDeleteDevices;
import com.inet.plugin.ServerPluginManager;

/**
 * Receives the calls of the desktop client after it copied or deleted devices and hands them to the plugins that
 * keep data of devices, e.g. their attachments.
 */
public class CopyDeleteDeviceHandler extends ProxyPacketHandler implements CopyDeleteDevices {

    @Override
    public Class<?> getRemoteInterface() {
        return CopyDeleteDevices.class;
    }

    @Override
    public void afterDeleteDevice( List<Integer> removedDeviceIds ) throws IOException {
        for( CopyDeleteDevices plugin : ServerPluginManager.getInstance().get( CopyDeleteDevices.class ) ) {
            plugin.afterDeleteDevice( removedDeviceIds );
        }
    }

    @Override
    public void afterCopyDevice( int sourceDeviceID, int targetDeviceID ) throws IOException {
        for( CopyDeleteDevices plugin : ServerPluginManager.getInstance().get( CopyDeleteDevices.class ) ) {
            plugin.afterCopyDevice( sourceDeviceID, targetDeviceID );
        }
    }
}
