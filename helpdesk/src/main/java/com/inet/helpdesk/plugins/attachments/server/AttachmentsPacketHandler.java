/*
 * Serves the AttachmentsConnect RPC interface on the server: each call validates its arguments,
 * then dispatches by AttachmentOwnerType to the ticket, device or autotext service, while the
 * general AttachmentService answers lookups that do not depend on the owner. The four services are
 * injected once in the constructor and shared by all calls. Adding ticket attachments first runs
 * the action checker and the mandatory-field check, and afterwards records a step with action
 * Actions.AKTION_ANLAGE_MANUELL_HINZUGEFUEGT listing the file names. Error handling differs per
 * method: some log and return an error string or an empty list, others rethrow as IOException.
 */
package com.inet.helpdesk.plugins.attachments.server;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.TempDirectory;
import com.inet.helpdesk.core.error.HDErrors;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldsManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.ActionCheckError;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.mail.api.MailAttachmentUtilities;
import com.inet.helpdesk.core.utils.StringConcatenator;
import com.inet.helpdesk.plugins.attachments.server.calendar.CalendarParser;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescriptionList;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentListRequest;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentsConnect;
import com.inet.helpdesk.plugins.attachments.shared.CalendarDateContent;
import com.inet.helpdesk.plugins.attachments.shared.Constants;
import com.inet.helpdesk.plugins.attachments.shared.MimeAttachmentRequest;
import com.inet.helpdesk.plugins.attachments.shared.MimeMessageContent;
import com.inet.helpdesk.plugins.attachments.shared.ValidationUtils;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * RPC-Interface for HelpDesk file attachments.
 *
 */
public class AttachmentsPacketHandler extends ProxyPacketHandler implements AttachmentsConnect
{

    /**
     * Configured filter entries; getAccessFilterSettings lays them over the built-in defaults.
     */
    private static final ConfigValue<HashMap<String, String>> FILTER_MAP = new ConfigValue<>(HDConfigKeys.EMAIL_FILE_FILTER);
    
    // Services for the separated operations on the attachments
    private AttachmentService attachmentService;
    /**
     * Owner-specific services; which one a call reaches is chosen by the AttachmentOwnerType of
     * the request.
     */
    private TicketAttachmentService ticketAttachmentService;
    private DeviceAttachmentService deviceAttachmentService;
    private AutoTextAttachmentService autoTextAttachmentService;

    /**
     * Creates instance
     *
     * @param attachmentService The shared generally usability service for attachments
     * @param ticketAttachmentService The specific service for tickets
     * @param deviceAttachmentService The specific service for devices
     * @param autoTextAttachmentService The specific service for autoTexts
     */
    public AttachmentsPacketHandler(AttachmentService attachmentService,
                                    TicketAttachmentService ticketAttachmentService,
                                    DeviceAttachmentService deviceAttachmentService,
                                    AutoTextAttachmentService autoTextAttachmentService)
    {
        this.attachmentService = attachmentService;
        this.ticketAttachmentService = ticketAttachmentService;
        this.deviceAttachmentService = deviceAttachmentService;
        this.autoTextAttachmentService = autoTextAttachmentService;
    }

    @Override
    public Class<AttachmentsConnect> getRemoteInterface()
    {
        return AttachmentsConnect.class;
    }

    @Override
    public boolean checkIsUnchangedOnServer( AttachmentDescription att ) throws IOException
    {
        AttachmentOwnerType type = att.getAttachmentType();
        Integer ownerId = att.getOwnerId();
        Integer stepId = att.getStepId();
        String fileName = att.getFileName();
        long fileLength = att.getFilesize();
        long lastModified = att.getLastModified();

        // validate input
        ValidationUtils.throwExceptionIfNull(type, "type");
        // ownerId must be non-negative, but stepId is only checked for null, so a negative step id
        // passes; fileLength may be zero while lastModified must be above zero.
        ValidationUtils.throwExceptionIfNullOrNegative(ownerId, "ownerId");
        ValidationUtils.throwExceptionIfNull(stepId, "stepId");
        ValidationUtils.throwExceptionIfNullOrEmptyAfterTrim(fileName, "fileName");
        ValidationUtils.throwExceptionIfNullOrNegative(fileLength, "fileLength");
        ValidationUtils.throwExceptionIfNotGreaterThanZero(lastModified, "lastModified");

        try
        {
            return attachmentService.checkIsUnchangedOnServer(type, ownerId, stepId, fileName, fileLength, lastModified);
        }
        catch (SQLException ex)
        {
            // The SQLException is logged wrapped with ATTACHMENT_DATABASE_ERROR and then rethrown
            // as IOException; runtime exceptions from the service are not caught here.
            AttachmentsServerPlugin.LOGGER.error( new HelpDeskServerException( ex, HelpDeskErrorCodes.ATTACHMENT_DATABASE_ERROR ) );
            throw new IOException(ex);
        }
    }

    @Override
    public AttachmentDescriptionList getAttachmentsForRequest( AttachmentListRequest requ ) throws IOException
    {
        try
        {
            // A null location fails both equals checks and reaches the else branch, where toString
            // throws a NullPointerException that the catch turns into an empty list.
            if( AttachmentOwnerType.TicketAttachment.equals( requ.getLocation() ) )
            {
                return ticketAttachmentService.getAttachmentsForTicket( requ.getKey(), requ.getType() );
            }
            else if( AttachmentOwnerType.DeviceAttachment.equals( requ.getLocation() ) )
            {
                // The device service returns a plain list, so it is wrapped in a new
                // AttachmentDescriptionList to match the ticket branch's return type.
                AttachmentDescriptionList result = new AttachmentDescriptionList();
                result.setAttachments( deviceAttachmentService.getAttachmentsForDevice( requ.getKey() ) );
                return result;
            }
            else
            {
                throw new UnsupportedOperationException( requ.getLocation().toString() + " is not supported by this method." );
            }
        }
        catch( Throwable er )
        {
            AttachmentsServerPlugin.LOGGER.error( er );
            // Every failure, including an unsupported location, yields an empty list, so a caller
            // cannot tell an error from an owner without attachments.
            return new AttachmentDescriptionList();
        }
    }

    /**
     * Returns an empty string on success and an error message otherwise; because every Throwable
     * is caught, this method does not throw.
     */
    @Override
    public String saveAttachmentData( AttachmentOwnerType storageType, String serverPath, LargeContent data ) throws IOException
    {
        try
        {
            // validate input
            if ((serverPath == null) || serverPath.trim().isEmpty())
            {
                throw new IllegalArgumentException("Given serverPath should not be null or empty");
            }

            // Both patterns must match the whole path; for example "/Attachments_12/34_report.pdf"
            // matches the first, and "/Attachments_12/34_ReaID5_report.pdf" matches both, since
            // ".*" also covers the ReaID part. A path without the leading "/" is rejected.
            String regexForPathWithoutStepId = "/Attachments_\\d+/\\d+_.*";
            String regexForPathWithStepId = "/Attachments_\\d+/\\d+_ReaID\\d+_.*";
            boolean isValidPathWithoutStepId = serverPath.matches(regexForPathWithoutStepId);
            boolean isValidPathWithStepId = serverPath.matches(regexForPathWithStepId);

            if (!isValidPathWithoutStepId && !isValidPathWithStepId)
            {
                throw new IllegalArgumentException("filePath = \"" + serverPath +
                        "\" (must match \"" + regexForPathWithoutStepId + "\" or \"" +
                        regexForPathWithStepId + "\" regex");
            }

            // get the key form the serverPath
            AttachmentKey attachmentKey = AttachmentFilePathBuilder.convertOldPathToKey(serverPath, storageType);
            // The stored name comes from the key parsed out of the path, replacing any name the
            // content carried.
            data.setName(attachmentKey.getFileName());

            if (AttachmentOwnerType.TicketAttachment.equals(storageType))
            {
                AttachmentService.Answer answer = ticketAttachmentService.updateAttachmentData(attachmentKey.getOwnerId(), attachmentKey.getStepId(), data);

                // add for new created attachments an action
                if (answer.isNewAttachmentCreated())
                {
                    // The action step is added only when the update created a new attachment, so
                    // overwriting an existing file adds no step.
                    applyActionForManuallyAddedAttachments(attachmentKey.getOwnerId(),
                                                           Collections.singletonList(attachmentKey.getFileName()));
                }

                return "";
            }
            else if (AttachmentOwnerType.DeviceAttachment.equals(storageType))
            {
                deviceAttachmentService.updateAttachmentData(attachmentKey.getOwnerId(), attachmentKey.getStepId(), data);
                return "";
            }
            else
            {
                // An unsupported storage type is reported through the return value instead of an
                // exception.
                return storageType.toString() + " is not supported as storage-type by this method!";
            }
        }
        catch ( Throwable er )
        {
            AttachmentsServerPlugin.LOGGER.error( er );
            return er.getMessage();
        }
    }

    @Override
    public void deleteAttachments(List<AttachmentDescription> attachments) throws IOException
    {
        // Attachments are grouped by owner type in one pass before anything is deleted.
        List<AttachmentDescription> deviceAttachments = new ArrayList<>();
        List<AttachmentDescription> autotextAttachments = new ArrayList<>();
        List<AttachmentDescription> ticketAttachments = new ArrayList<>();

        // prepare attachments for each service
        for (AttachmentDescription description : attachments) {
            if( AttachmentOwnerType.DeviceAttachment.equals( description.getAttachmentType() ) )
            {
                deviceAttachments.add(description);
            }
            else if( AttachmentOwnerType.AutoTextAttachment.equals( description.getAttachmentType() ) )
            {
                autotextAttachments.add(description);
            }
            else if( AttachmentOwnerType.TicketAttachment.equals( description.getAttachmentType() ) )
            {
                ticketAttachments.add(description);
            }
            else {
                // Throw exception if type not supported
                throw new UnsupportedOperationException(description.getAttachmentType() != null ?
                        description.getAttachmentType().toString() : "null type is not supported by this method.");
            }
        }

        // call service operation for each service with its prepared attachments
        if (ticketAttachments.size() > 0) {
            // Services run in the order ticket, device, autotext; empty groups are skipped, so an
            // empty input list does nothing.
            ticketAttachmentService.deleteAttachments(ticketAttachments);
        }
        if (deviceAttachments.size() > 0) {
            deviceAttachmentService.deleteAttachments(deviceAttachments);
        }
        if (autotextAttachments.size() > 0) {
            autoTextAttachmentService.deleteAttachments(autotextAttachments);
        }
    }

    @Override
    public AttachmentDescription[] addTicketAttachmentsAndUpdateAttachmentsFlagWithBackdoor(int ownerId, int stepId, LargeContent[] attachments) throws IOException
    {
        // Delegates directly, with no action check, no mandatory-field check and no action step,
        // unlike the ticket branch of addAttachments.
        return ticketAttachmentService.addAttachmentsAndUpdateAttachmentFlagWithBackdoor(ownerId, stepId, attachments);
    }

    @Override
    public AttachmentDescription[] addAttachments(AttachmentOwnerType attachmentType, int ownerId, int stepId, LargeContent[] attachments) throws IOException
    {
        if( AttachmentOwnerType.TicketAttachment.equals( attachmentType ) )
        {
            ActionVO actionVO = ActionManager.getInstance().get( Actions.AKTION_ANLAGE_MANUELL_HINZUGEFUEGT );
            // checkAction returns null when the action is allowed for this ticket; any returned
            // error is turned into an exception before anything is stored.
            ActionCheckError checkAction = TicketManager.getTicketActionChecker().checkAction( actionVO, ownerId );
            if (checkAction != null)
            {
                throw HDErrors.createExceptionForCode(checkAction);
            }
            
            // Asks which ticket fields must change before the action may run; a non-empty map
            // rejects the call with all messages joined by commas, again before any file is
            // stored.
            Map<TicketField<?>, String> infoAboutFieldsToChangeBeforeAction = ServerPluginManager.getInstance().getSingleInstance( MandatoryFieldsManager.class ).getInfoAboutFieldsToChangeBeforeAction( TicketManager.getReader().getTicket( ownerId ), actionVO );
            if( !infoAboutFieldsToChangeBeforeAction.isEmpty() )
            {
                String allErrors = infoAboutFieldsToChangeBeforeAction.values().stream().collect( Collectors.joining( "," ) );
                throw new IllegalArgumentException( allErrors );
            }

            AttachmentDescription[] addedAttachments = ticketAttachmentService.addAttachments(ownerId, stepId, attachments);
            List<String> addedAttachmentFileNames = Arrays.stream( addedAttachments )
                                                          .map( AttachmentDescription::getFileName )
                                                          .collect( Collectors.toList() );
            // Only the names the service reports as added go into the action step; an empty result
            // adds no step.
            applyActionForManuallyAddedAttachments(ownerId, addedAttachmentFileNames);
            return addedAttachments;
        }
        else if( AttachmentOwnerType.DeviceAttachment.equals( attachmentType ) )
        {
            return deviceAttachmentService.addAttachments(ownerId, stepId, attachments);
        }
        else if( AttachmentOwnerType.AutoTextAttachment.equals( attachmentType ) )
        {
            // The autotext branch ignores ownerId and stepId and always passes 1 and -1.
            return autoTextAttachmentService.addAttachments(1, -1, attachments);
        }
        else
        {
            // A null attachmentType fails all equals checks and throws a NullPointerException here
            // instead of the UnsupportedOperationException.
            throw new UnsupportedOperationException( attachmentType.toString() + " is not supported by this method." );
        }
    }

    private void applyActionForManuallyAddedAttachments(int ticketID, List<String> addedAttachmentFileNames) throws IOException {
        // No names means no step is written.
        if (addedAttachmentFileNames.isEmpty()) {
            return;
        }

        String allAttFileNames = addedAttachmentFileNames.stream().collect(Collectors.joining(", "));
        String stepDesc = allAttFileNames;
        ReaStepTextVO stepText = ReaStepTextVO.empty();
        // Example: three names of 100 characters each join to 304 characters (two ", "
        // separators), which exceeds 255, so the description is shortened by StringConcatenator
        // and the full 304-character list goes into the step text; otherwise the step text stays
        // empty.
        int maxDescLength = 255;
        // stepDesc is variable because the description cannot be bigger than 255 characters
        if (stepDesc.length() > maxDescLength) {
            stepDesc = StringConcatenator.concatAndShortenIfNeeded(addedAttachmentFileNames, maxDescLength);
            // the full list of file names goes into the step text
            stepText = ReaStepTextVO.of(allAttFileNames, false);
        }
        MutableReaStepData stepData = new MutableReaStepData();
        stepData.put( ReaStepVO.FIELD_DESC, stepDesc );
        ActionVO action = ActionManager.getInstance().get( Actions.AKTION_ANLAGE_MANUELL_HINZUGEFUEGT );
        // The step is written to the ticket with the shortened or full description, the step text
        // and the manually-added action.
        TicketManager.getManipulator().applyAction(
                ticketID,
                stepData,
                stepText,
                action,
                null);
    }

    @Override
    public void updateText( String text, int primaryKey, boolean isForTicket ) throws IOException
    {
        try
        {
            // An IOException is logged before being rethrown; other exceptions pass through
            // unlogged.
            ticketAttachmentService.updateText(text, primaryKey, isForTicket);
        }
        catch ( IOException e )
        {
            AttachmentsServerPlugin.LOGGER.error( e );
            throw e;
        }
    }

    @Override
    public CalendarDateContent getCalendarAttachmentData(AttachmentDescription requestedAttachment) throws IOException
    {
        // Three lookups in sequence: the attachment row by key (with -1 as the fourth key value),
        // then the file row by that row's checksum and length, then the stored file by the file
        // row's path.
        try
        {
            // search from database the attachment
            AttachmentRow row = attachmentService.getAttachment(new AttachmentKey(requestedAttachment.getAttachmentType(),
                                                                    requestedAttachment.getOwnerId(), requestedAttachment.getStepId(), -1, requestedAttachment.getFileName()));
            // load from database the file row
            AttachmentFileRow fileRow = attachmentService.getAttachmentFile( row.getChecksum(), row.getFileLength());
            // read the attachment File
            PersistenceEntry file = AppDataLocation.getAttachmentFile( fileRow.getFilePath() );
            return CalendarParser.parse( file );
        }
        catch ( Exception ex)
        {
            // Any failure, including a missing row causing a NullPointerException, is logged;
            // IOExceptions are rethrown as they are, all others wrapped in a new IOException.
            AttachmentsServerPlugin.LOGGER.error( ex );
            if ( ex instanceof IOException )
            {
                throw (IOException) ex;
            }
            throw new IOException( ex );
        }
    }

    @Override
    public MimeMessageContent getMimeAttachmentData(MimeAttachmentRequest request) throws IOException
    {
        AttachmentDescription requestedAttachment = request.getRequestedAttachment();
        Integer ownerId = requestedAttachment.getOwnerId();
        Integer stepId = requestedAttachment.getStepId();
        Integer sessionId = request.getSessionId();
        String fileName = requestedAttachment.getFileName();

        // validate input
        ValidationUtils.throwExceptionIfNullOrNegative(ownerId, "ownerId");
        // stepId, sessionId and fileName are only checked for null, so an empty file name passes
        // here; the attachment type is not validated at all. These checks throw outside the try,
        // so their failures are not logged.
        ValidationUtils.throwExceptionIfNull(stepId, "stepId");
        ValidationUtils.throwExceptionIfNull(sessionId, "sessionId");
        ValidationUtils.throwExceptionIfNull(fileName, "fileName");

        try
        {
            // get attachment
            return attachmentService.getMimeMessageData(requestedAttachment.getAttachmentType(),
                                                        ownerId, stepId, fileName, sessionId);
        }
        catch ( Exception ex)
        {
            // Failures are logged and surface as IOException, wrapped unless they already are one.
            AttachmentsServerPlugin.LOGGER.error( ex );
            if ( ex instanceof IOException )
            {
                throw ex;
            }
            throw new IOException( ex );
        }
    }

    @Override
    public HashMap<String, String> getAccessFilterSettings()throws IOException
    {
        // A new map per call; the defaults go in first as enum names, so a configured entry with
        // the same key overrides the default.
        HashMap<String, String> filterMap = new HashMap<>();
        for (Map.Entry<String, Constants.FILE_ACCESS_TYPE> e : Constants.DEFAULT_FILE_FILTER_SETTINGS.entrySet())
        {
            filterMap.put(e.getKey(), e.getValue().name());
        }
        filterMap.putAll(FILTER_MAP.get());
        return filterMap;
    }

    @Override
    public String saveTempAttachmentData(String serverPath, LargeContent data) throws IOException
    {
        // Delegates with the content stream and its last-modified time; saveTempAttachment closes
        // the stream.
        return saveTempAttachment(serverPath, data.getContent(), data.getLastModified());
    }

    /**
     * Saves an attachment in the temp directory
     *
     * @param path
     *            where to store the attachment
     * @param data
     *            attachment content
     * @param timestamp
     *            timestamp to set to the attachment
     * @return error message or empty string
     * @throws IOException
     *             if closing the data stream fails
     */
    private String saveTempAttachment(String path, InputStream data, long timestamp) throws IOException
    {
        try
        {
            // Splits at the last '/'; for "a/b/x.txt" the name is "x.txt" and the prefix "a/b/",
            // and only the name is normalised. Without any '/', lastIndexOf gives -1, so the whole
            // path is treated as the file name.
            int fileNameBegin = path.lastIndexOf('/') + 1;
            String fileName = path.substring(fileNameBegin);
            path = path.substring(0,  fileNameBegin);
            path = path + MailAttachmentUtilities.normalisiertenFileName(fileName);

            // One leading separator is removed so that resolve treats the path as relative; an
            // absolute path would replace the base directory entirely.
            if(path.startsWith(File.separator) || path.startsWith("/"))
            {
                path = path.substring(1);
            }
            // The base is the parent of ATTACHMENTS_TEMP, not ATTACHMENTS_TEMP itself.
            Path baseDir = TempDirectory.ATTACHMENTS_TEMP.getParent().normalize();
            Path attachmentFilePath = baseDir.resolve(path).normalize();
            // the target must stay inside the temp directory
            if (!attachmentFilePath.startsWith(baseDir))
            {
                throw new IllegalArgumentException("Invalid path: " + path);
            }
            AttachmentsServerPlugin.LOGGER.debug("Write to: " + path);

            Path parentDir = attachmentFilePath.getParent();
            // Missing parent directories are created before writing.
            if (!Files.exists(parentDir))
            {
                Files.createDirectories(parentDir);
            }

            File file = attachmentFilePath.toFile();
            // FileOutputStream truncates an existing file, so an earlier upload to the same path
            // is overwritten.
            try (FileOutputStream os = new FileOutputStream(file))
            {
                byte[] buffer = new byte[65536];
                int len;
                // Copies in 64 KiB chunks until read returns -1 at the end of the stream.
                while ((len = data.read(buffer)) > 0)
                {
                    os.write(buffer, 0, len);
                }
            }
            // The timestamp is applied only when positive; the boolean result of setLastModified
            // is not checked.
            if (timestamp > 0)
            {
                file.setLastModified(timestamp);
            }
        }
        catch ( Throwable er )
        {
            AttachmentsServerPlugin.LOGGER.error( er );
            // Any failure is logged and its message returned as the error string.
            return er.getMessage();
        }
        finally
        {
            // The stream is closed on every path, including validation failures; only a failing
            // close propagates as IOException.
            data.close();
        }

        // An empty string signals success.
        return "";
    }

    @Override
    public boolean checkDeleteActionAccess() throws IOException
    { 
        // Checks only the current user's general permission for the delete action, not for a
        // particular ticket.
        return TicketManager.getTicketActionChecker().checkCurrentUserHasPermissionToExecuteAction( Actions.AKTION_ANLAGE_LOESCHEN );
    }

    @Override
    public boolean checkAddActionAccess() throws IOException
    { 
        // Like the delete check, this is not tied to a ticket; addAttachments checks the concrete
        // ticket separately.
        return TicketManager.getTicketActionChecker().checkCurrentUserHasPermissionToExecuteAction( Actions.AKTION_ANLAGE_MANUELL_HINZUGEFUEGT );
        
    }
}
