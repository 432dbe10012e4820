/*
 * Answers the maintenance_datacare_init call with what the client needs to build its data care
 * page: the date pattern for the caller's locale and one definition per registered task. Tasks are
 * ordered by priority, then by title ignoring case, and each is copied into a
 * DataCareTaskDefinition whose key is the extension name that later preview, execute and status
 * requests use for lookup.
 */
package com.inet.helpdesk.plugins.maintenance.server.datacare.handler;

import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCareDateFormat;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCareTask;
import com.inet.helpdesk.plugins.maintenance.server.datacare.data.DataCareInitResponseData;
import com.inet.helpdesk.plugins.maintenance.server.datacare.data.DataCareTaskDefinition;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.plugin.ServerPluginManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

public class DataCareInitHandler extends MaintenanceHandler<Void, DataCareInitResponseData> {

	@Override
	public String getMethodName() {
		return "maintenance_datacare_init";
	}

	@Override
	public DataCareInitResponseData invoke(Void input) throws ClientMessageException {
		DataCareInitResponseData response = new DataCareInitResponseData();

		DateFormat formatter = DataCareDateFormat.getDateFormat(ClientLocale.getThreadLocale());
		// The cast assumes DataCareDateFormat returns a SimpleDateFormat; any other DateFormat
		// would throw ClassCastException.
		String localPattern = ((SimpleDateFormat) formatter).toPattern();
		// The pattern is sent upper-cased, for example dd.MM.yyyy becomes DD.MM.YYYY.
		response.setDateFormat(localPattern.toUpperCase());
		
		List<@Nonnull DataCareTask> list = ServerPluginManager.getInstance().get(DataCareTask.class);
		List<DataCareTaskDefinition> definitions = new ArrayList<>();
		// If the manager returns null, the response still carries an empty list, never null.
		if (list != null) {
			Collections.sort(list, new Comparator<DataCareTask>() {

				@Override
				public int compare(DataCareTask o1, DataCareTask o2) {
					// Lower priority sorts first, for example 10 before 20; equal priorities fall
					// back to the title.
					int diff = o1.getPriority() - o2.getPriority();
					if (diff == 0) {
						return o1.getTitle().compareToIgnoreCase(o2.getTitle());
					}
					return diff;
				}
			});
			for (DataCareTask task : list) {
				DataCareTaskDefinition definition = new DataCareTaskDefinition();
				// The extension name becomes the key that the other data care handlers pass to
				// getSingleInstanceByName.
				definition.setKey(task.getExtensionName());
				definition.setTitle(task.getTitle());
				definition.setDescription(task.getDescription());
				definition.setParameter(task.getParameter());
				definitions.add(definition);
			}
		}
		response.setTasks(definitions);
		return response;
	}

}
