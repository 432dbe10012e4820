/*
 * Links device copy and delete events to attachment storage. After devices are deleted, their
 * attachments are removed through the injected remover. After a device is copied, the source
 * device's attachments are duplicated onto the target through the injected duplicator. Each event
 * method first requires its own collaborator to have been set through its setter, then validates
 * its arguments, then delegates.
 */
package com.inet.helpdesk.plugins.attachments.server;

import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.ValidationUtils;
import com.inet.helpdesk.shared.communication.CopyDeleteDevices;

import java.io.IOException;
import java.util.List;

/**
 * Copies and removes the attachments of devices when devices are copied or deleted.
 */
public class CopyDeleteDeviceAttachments implements CopyDeleteDevices {

    /**
     * Passed as both the source and the target step id, so a duplication is keyed only by the two
     * device ids.
     */
    public static final int DEFAULT_STEP_ID = -1;

    private AttachmentDuplicatorImpl attachmentDuplicator;

    private AttachmentRemover attachmentRemover;

    /**
     * Set AttachmentDuplicatorImpl instance.
     * 
     * @param attachmentDuplicator instance, not null
     */
    public void setAttachmentDuplicator(AttachmentDuplicatorImpl attachmentDuplicator) {
        ValidationUtils.throwExceptionIfNull(attachmentDuplicator, "attachment duplicator");
        this.attachmentDuplicator = attachmentDuplicator;
    }

    public void setAttachmentRemover(AttachmentRemover attachmentRemover) {
        ValidationUtils.throwExceptionIfNull(attachmentRemover, "attachment remover");
        this.attachmentRemover = attachmentRemover;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void afterDeleteDevice(List<Integer> removedDeviceIds) throws IOException {
        // The dependency check comes before argument validation, so an unconfigured instance fails
        // with IllegalStateException even when its input is also invalid.
        if (attachmentRemover == null) {
            throw new IllegalStateException("mandatory dependency attachmentRemover is not set");
        }
        // A null list, an empty list and a list with null elements are each rejected, so the
        // remover only receives at least one non-null id.
        ValidationUtils.throwExceptionIfNull(removedDeviceIds, "list of removed device ids");
        ValidationUtils.throwExceptionIfListIsEmpty(removedDeviceIds, "list of removed device ids");
        ValidationUtils.throwExceptionIfListContainsNull(removedDeviceIds, "list of removed device ids");
        attachmentRemover.removeDeviceAttachments(removedDeviceIds);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void afterCopyDevice(int sourceDeviceID, int targetDeviceID) throws IOException {
        if (attachmentDuplicator == null) {
            throw new IllegalStateException("mandatory dependency attachmentDuplicator is not set");
        }
        ValidationUtils.throwExceptionIfNegative(sourceDeviceID, "sourceDeviceID");
        ValidationUtils.throwExceptionIfNegative(targetDeviceID, "targetDeviceID");
        // Copying a device onto itself is rejected; for example, source 5 and target 5 throw here
        // before any attachment is touched.
        if (sourceDeviceID == targetDeviceID) {
            throw new IllegalArgumentException("sourceDeviceID must not be equal to targetDeviceID");
        }

        attachmentDuplicator.duplicateAttachments(AttachmentOwnerType.DeviceAttachment, sourceDeviceID, DEFAULT_STEP_ID,
                                                  targetDeviceID, DEFAULT_STEP_ID);
    }
}
