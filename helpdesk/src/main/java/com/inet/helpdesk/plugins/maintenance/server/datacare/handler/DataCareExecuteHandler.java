/*
 * Starts a data care task for the maintenance call maintenance_datacare_execute: it looks up the
 * task extension by the request key, runs its delete with the request parameters and returns the
 * resulting run id. Lookup failures and data errors are turned into ClientMessageException so the
 * client gets a readable message.
 */
package com.inet.helpdesk.plugins.maintenance.server.datacare.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.maintenance.HelpDeskMaintenanceServerPlugin;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCareTask;
import com.inet.helpdesk.plugins.maintenance.server.datacare.data.DataCareExecuteRequestData;
import com.inet.helpdesk.plugins.maintenance.server.datacare.data.DataCareExecuteResponseData;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.plugin.ServerPluginManager;

public class DataCareExecuteHandler extends MaintenanceHandler<DataCareExecuteRequestData, DataCareExecuteResponseData> {

	@Override
	public String getMethodName() {
		return "maintenance_datacare_execute";
	}

	@Override
	public DataCareExecuteResponseData invoke(DataCareExecuteRequestData input) throws ClientMessageException {

		try {
			DataCareTask task = ServerPluginManager.getInstance().getSingleInstanceByName(DataCareTask.class, input.getKey(), false);
			return DataCareExecuteResponseData.of(task.executeDelete(input.getParams()));
		} catch (ServerDataException sde) {
			HelpDeskMaintenanceServerPlugin.LOGGER.error(sde);
			throw new ClientMessageException(StringFunctions.getUserFriendlyErrorMessage(sde));
		} catch (IllegalStateException e) {
			throw new ClientMessageException(HelpDeskMaintenanceServerPlugin.MSG.getMsg("dataCare.error.tasknotfound"));
		}
	}

}
