package com.inet.helpdesk.core.data;

import com.inet.helpdesk.core.model.inventory.DeviceType;
import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.shared.model.FieldInformation;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Server-side access to field metadata, actions, device types and the default user view settings.
 * getAction returns null for an unknown ID instead of throwing. getAllActions declares no checked
 * exception, unlike the other lookups.
 */
public interface ServerDataConnector
{

	/**
	 * <p>
	 * Returns a list containing all fields and their respective
	 * display-names and maximum lengths.
	 *
	 * @param language
	 *            Use this ISO-639-1 language-key to determine localized
	 *            display-names.
	 * @return a list of all the fields and their respective display-name.
	 * @throws ServerDataException
	 */
	public FieldInformation getFieldInformation(String language) throws ServerDataException;

	/**
	 * @serverMethod
	 *               <p>
	 *
	 * @return a list of all existing Actions.
	 */
	public ArrayList<Action> getAllActions();

	/**
	 * @serverMethod
	 *               <p>
	 *               Returns a record containing a specific Action's data.
	 *
	 * @param aktID
	 *            The ID of the Action that are to be returned.
	 * @return the requested Action or <code>null</code>, if the Action does not
	 *         exist.
	 * @throws ServerDataException
	 */
	public Action getAction(int aktID) throws ServerDataException;

	/**
	 * @return a list of all existing DeviceTypes.
	 * @throws ServerDataException
	 */
	public ArrayList<DeviceType> getDeviceTypes() throws ServerDataException;

	/**
	 * @serverMethod
	 *               <p>
	 *               Returns a list containing all the default User-View
	 *               configuration-properties.
	 * @return a list of default properties used for the User-View configuration
	 *         of a Client.
	 * @throws ServerDataException
	 */
	public Properties getDefaultUserViewProperties() throws ServerDataException;
}
