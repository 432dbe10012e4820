/*
 * Supplies the additional backup information text as a translated message from the plugin's shared
 * MSG bundle.
 */
package com.inet.helpdesk.plugins.maintenance.server;

import com.inet.helpdesk.plugins.maintenance.HelpDeskMaintenanceServerPlugin;
import com.inet.maintenance.api.backup.BackupAdditionalInformation;

public class HelpDeskBackupAdditionalInformation implements BackupAdditionalInformation {

    @Override
    public String getAdditionalInformation() {
        return HelpDeskMaintenanceServerPlugin.MSG.getMsg("backup.additionalInformation");
    }

}
