/*
 * Serves maintenance_datacare_status by handing the run id to the task extension named in the
 * request and returning its status object unchanged.
 */
package com.inet.helpdesk.plugins.maintenance.server.datacare.handler;

import com.inet.helpdesk.plugins.maintenance.HelpDeskMaintenanceServerPlugin;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCareTask;
import com.inet.helpdesk.plugins.maintenance.server.datacare.data.DataCareStatusRequestData;
import com.inet.helpdesk.plugins.maintenance.server.datacare.data.DataCareStatusResponseData;
import com.inet.http.ClientMessageException;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.plugin.ServerPluginManager;

import javax.annotation.Nonnull;

public class DataCareStatusHandler extends MaintenanceHandler<DataCareStatusRequestData, DataCareStatusResponseData> {

    @Override
    public String getMethodName() {
        return "maintenance_datacare_status";
    }

    @Override
	public @Nonnull DataCareStatusResponseData invoke(DataCareStatusRequestData input) throws ClientMessageException {

		try {
			DataCareTask task = ServerPluginManager.getInstance().getSingleInstanceByName(DataCareTask.class, input.getKey(), false);
            return task.getStatus(input.getTaskId());
		} catch (IllegalStateException | NullPointerException e) {
			throw new ClientMessageException(HelpDeskMaintenanceServerPlugin.MSG.getMsg("dataCare.error.tasknotfound"));
		}
	}
}
