package com.inet.helpdesk.plugins.attachments.server.datacare;

import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;

import java.sql.Connection;
import java.util.List;

/**
 * Extension to search for unrelated attachments (see {@link AttachmentDataCare#findUnrelatedAttachments()}.
 * 
 */
public interface AttachmentDataCareExtension {

	/**
	 * Returns the supported attachment owner type of all files & data records of this extension.<br>
	 * Implementations must return the same types each time this method is being called. Especially they must not
	 * have null-values or different ones in different calls. Implementations may not have to store the returned type
	 * in a way via hashmap, where the owner type must absolutely not be null.
	 * 
	 * @return the attachment type. never null.
	 */
	public AttachmentOwnerType getAttachmentType();
	
	/**
	 * Searches for unrelated talbe rows of the object that is tied to the AttachmentOwnerType
	 * 
	 * @param con sql connection
	 * @return ids of the unrelated table rows of this object type.
	 * @throws Exception if an error occured
	 */
	public List<Integer> findUnrelatedAttachments(Connection con) throws Exception;

	
}
