package com.inet.helpdesk.dialogs.orderdata.threadactions;

/**
 * Internal usage only.<br>
 * Callback for notification of the result when the access to ticket is to check.
 * 
 */
public interface AccessNotification
{

	/**
	 * Called when the ticket access is to verify
	 * @param ticketId the ticket id
	 * @param result null if access is allowed to be changed or the name of the person who has the ticket currently
	 *     in use
	 */
	public void registerAccessCheck(int ticketId, String result );

}
