/*
 * Serves maintenance_datacare_getpreview: it finds the task extension named by the request key,
 * asks it for a preview built from the request parameters, and returns that with the key echoed.
 * Errors follow the same mapping as the execute handler: data errors are logged and shown in
 * friendly form, and an IllegalStateException becomes a task not found message.
 */
package com.inet.helpdesk.plugins.maintenance.server.datacare.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.maintenance.HelpDeskMaintenanceServerPlugin;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCareTask;
import com.inet.helpdesk.plugins.maintenance.server.datacare.data.DataCarePreviewRequestData;
import com.inet.helpdesk.plugins.maintenance.server.datacare.data.DataCarePreviewResponseData;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.plugin.ServerPluginManager;

public class DataCarePreviewHandler extends MaintenanceHandler<DataCarePreviewRequestData, DataCarePreviewResponseData> {

	@Override
	public String getMethodName() {
		return "maintenance_datacare_getpreview";
	}

	@Override
	public DataCarePreviewResponseData invoke(DataCarePreviewRequestData input) throws ClientMessageException {
		DataCarePreviewResponseData response = new DataCarePreviewResponseData();
		// The key is set before the lookup, but on any caught failure this response is dropped and
		// an exception thrown instead.
		response.setKey(input.getKey());
		try {
			DataCareTask task = ServerPluginManager.getInstance().getSingleInstanceByName(DataCareTask.class, input.getKey(), false);
			response.setPreview(task.getPreview(input.getParams()));
		} catch (ServerDataException sde) {
			HelpDeskMaintenanceServerPlugin.LOGGER.error(sde);
			throw new ClientMessageException(StringFunctions.getUserFriendlyErrorMessage(sde));
		} catch (IllegalStateException e) {
			throw new ClientMessageException(HelpDeskMaintenanceServerPlugin.MSG.getMsg("dataCare.error.tasknotfound"));
		}
		return response;
	}
}
