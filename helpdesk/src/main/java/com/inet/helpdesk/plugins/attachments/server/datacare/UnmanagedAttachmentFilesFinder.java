package com.inet.helpdesk.plugins.attachments.server.datacare;

import com.inet.helpdesk.plugins.attachments.server.DirectoryTreeManager;
import com.inet.helpdesk.plugins.attachments.shared.ValidationUtils;
import com.inet.persistence.PersistenceEntry;

/**
 * Finds attachment files for the application that do not have a connection to the app's database entities
 * that indicate whether they are managed/required by the app's current database entries.
 * 
 */
public class UnmanagedAttachmentFilesFinder {
	
	private AttachmentFileChecker attFileChecker;

	/**
	 * Creates a finder for unmanaged attachment files (also called orphaned attachment files).
	 * @param attFileChecker to check the attachment files for whether they are managed or not
	 */
	public UnmanagedAttachmentFilesFinder(AttachmentFileChecker attFileChecker) {
		ValidationUtils.throwExceptionIfNull(attFileChecker, "attFileChecker");

		this.attFileChecker = attFileChecker;
	}
	
	/**
	 * Executes a certain operation on all unmanaged attachments
	 * 
	 * @param attachmentDirectory the directory containing the attachments of the application
	 * @param operation to execute when an unmanaged attachment (file) was found
	 */
	public void executeOnUnmanagedAttachmentFiles(PersistenceEntry attachmentDirectory, OperationToExecuteOnUnmanagedAttachment operation) {
		// Both arguments are checked before any traversal.
		ValidationUtils.throwExceptionIfNull(operation, "operation");
		ValidationUtils.throwExceptionIfNull(attachmentDirectory, "attachmentDirectory");

		// WARNING: UGLY usage of lambda functions to ease the implementation.
		
		OperationToExecuteOnBranchOrNode processNodeOperation  = 
				(nodeDir, attDir) ->  processNode(nodeDir, attDir, operation);
		
		// The walk is exactly three levels deep: root, branch directories, node directories, then
		// files. Files at other depths are never visited.
		OperationToExecuteOnBranchOrNode processBranchOperation  =  
				(branchDir, attDir) -> processDirectory(branchDir, attDir, processNodeOperation);
		
		// The root is passed down unchanged so relative paths are always taken against it.
		processDirectory(attachmentDirectory, attachmentDirectory, processBranchOperation);
	}

	private void processDirectory(PersistenceEntry directoryToProcess, PersistenceEntry attachmentDirectory, 
			OperationToExecuteOnBranchOrNode operation) {
		// Children that are not branch or node directories are skipped.
		for (PersistenceEntry dir : directoryToProcess.getChildren()) {
			if (DirectoryTreeManager.isBranchOrNodeDirectory(dir)) {
				operation.execute(dir, attachmentDirectory);
			}
		}
	}

	/**
	 * numberOfDeletedAttachment is the caller's operation, called once per unmanaged child.
	 */
	private void processNode(PersistenceEntry nodeDir, PersistenceEntry attachmentDirectory, OperationToExecuteOnUnmanagedAttachment numberOfDeletedAttachment) {
		for (PersistenceEntry file : nodeDir.getChildren()) {
			// Every child of a node directory is checked, including subdirectories, and any not in
			// the managed set is handed to the operation.
			if (!attFileChecker.isManagedAttachmentFile(attachmentDirectory, file)) {
				numberOfDeletedAttachment.execute(file);
			}
		}
	} 

	/**
	 * When an unmanaged attachment is found, this interface declares a method
	 * to operate on this attachment.
	 */
	public static interface OperationToExecuteOnUnmanagedAttachment {
		
		/**
		 * Executes the operation on an unmanaged attachment (= on an attachment that is not connected to a ticket etc. anymore)
		 * 
		 * @param file the attachment's file
		 */
		void execute(PersistenceEntry file);
	}

	/**
	 * Executes an operation on a file or directory
	 * 
	 */
	private static interface OperationToExecuteOnBranchOrNode {

		/**
		 * Executes an operation on a file or directory
		 * @param dirOrFile directory or file entry
		 * @param attachmentDirectory the directory, where attachments are located in the file system
		 */
		void execute(PersistenceEntry dirOrFile, PersistenceEntry attachmentDirectory);
	}
}
