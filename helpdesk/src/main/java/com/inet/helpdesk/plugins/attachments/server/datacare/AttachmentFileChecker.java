package com.inet.helpdesk.plugins.attachments.server.datacare;

import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.shared.ValidationUtils;
import com.inet.persistence.PersistenceEntry;

import java.util.HashSet;
import java.util.List;

/**
 * Checks whether attachment files are managed by the application or not (are there orphaned files on the file system that are no longer connected to a ticket?)
 * Please note that attachment files may still be connected to other entities and not be orphaned, even if there are no
 * entries in the DB at the "official" attachments location.
 * 
 */
public class AttachmentFileChecker {

	/**
	 * A set, so duplicate stored paths collapse into one entry.
	 */
	private HashSet<String> managedAttFileRelativePaths = new HashSet<>();

	/**
	 * Create a attachment file checker. When checking attachment files, the files in the file system are compared to those
	 * in the attachment files set. The accuracy of the information stored in the parameter attachmensFiles is the basis
	 * for the evaluation. There is no check over all attachments!
	 * 
	 * @param attachmentFiles to compare the file in the file system to
	 */
	public AttachmentFileChecker(List<AttachmentFileRow> attachmentFiles) {
		ValidationUtils.throwExceptionIfNull(attachmentFiles, "attachmentFiles");
		ValidationUtils.throwExceptionIfListContainsNull(attachmentFiles, "attachmentFiles");

		for (AttachmentFileRow attFile : attachmentFiles) {
			// Drops the first character of the stored path to make it relative, e.g. "/a/b.txt"
			// becomes "a/b.txt". An empty stored path throws here.
			String attFileRelativePath = attFile.getFilePath().substring(1);
			managedAttFileRelativePaths.add(attFileRelativePath);
		}
	}

	/**
	 * Checks whether attachment files are managed by the application or not
	 * 
	 * @param attachmentDirectory directory, that contains the app's attachment files
	 * @param file to check
	 * @return true => file is managed| false otherwise
	 */
	public boolean isManagedAttachmentFile(PersistenceEntry attachmentDirectory, PersistenceEntry file) {
		ValidationUtils.throwExceptionIfNull(attachmentDirectory, "attachmentDirectory");
		ValidationUtils.throwExceptionIfNull(file, "file");

		String attDirPath = attachmentDirectory.getPath();
		String filePath = file.getPath();
		// Anything outside the directory, or the directory itself, counts as unmanaged. The prefix
		// test is a plain string comparison.
		if (!filePath.startsWith(attDirPath) || filePath.equals(attDirPath)) {
			return false;
		}

		// The +1 skips the separator after the directory, e.g. dir "/att" and file "/att/x/y" give
		// "x/y", the same form as the stored paths.
		String relativePath = filePath.substring(attDirPath.length() + 1);
		return managedAttFileRelativePaths.contains(relativePath);
	}

}
