package com.inet.helpdesk.plugins.eurooffice.server;

import com.inet.helpdesk.plugins.eurooffice.source.DocumentInfo;
import com.inet.helpdesk.plugins.eurooffice.source.DocumentReference;

import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the state for one editor session bound to a source document.
 */
public class EditSession {

    private final String sessionId;

    private final String documentKey;

    private final String sourceType;

    private final DocumentReference documentReference;

    private final String fileId;

    private final String userId;

    private final String userDisplayName;

    private final boolean editable;

    private final DocumentInfo sourceInfo;

    private final long lifetime;

    private final String browserSessionId;

    private volatile long lastAccess;

    private Path stagedFile;

    /**
     * Creates a new editor session.
     *
     * @param sessionId the session id
     * @param documentKey the EuroOffice document key
     * @param fileId the editor file id
     * @param userId the id of the user who opened the session
     * @param userDisplayName the display name of the user who opened the session
     * @param sourceInfo the source document metadata
     * @param lifetime the session lifetime
     * @param browserSessionId the browser session that opened the editor, or {@code null}
     */
    public EditSession( @Nonnull String sessionId, @Nonnull String documentKey, @Nonnull String fileId,
            @Nonnull String userId, @Nonnull String userDisplayName, @Nonnull DocumentInfo sourceInfo, long lifetime, @Nullable String browserSessionId ) {
        this.sessionId = sessionId;
        this.documentKey = documentKey;
        this.fileId = fileId;
        this.userId = userId;
        this.userDisplayName = userDisplayName;
        this.sourceInfo = sourceInfo;
        this.sourceType = sourceInfo.getReference().getSourceType();
        this.documentReference = sourceInfo.getReference();
        this.editable = sourceInfo.isEditable();
        this.lifetime = lifetime;
        this.browserSessionId = browserSessionId;
        this.lastAccess = System.currentTimeMillis();
    }

    /**
     * @return session id
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * @return document key
     */
    public String getDocumentKey() {
        return documentKey;
    }

    /**
     * @return document source type
     */
    public String getSourceType() {
        return sourceType;
    }

    /**
     * @return source-specific document reference
     */
    public DocumentReference getDocumentReference() {
        return documentReference;
    }

    /**
     * @return editor file id
     */
    public String getFileId() {
        return fileId;
    }

    /**
     * @return id of the user who opened the session
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @return the display name of the user who opened the session
     */
    public String getUserDisplayName() {
        return userDisplayName;
    }

    /**
     * @return {@code true} if saving is allowed
     */
    public boolean isEditable() {
        return editable;
    }

    /**
     * @return source document metadata
     */
    public DocumentInfo getSourceInfo() {
        return sourceInfo;
    }

    /**
     * @return session lifetime
     */
    public long getLifetime() {
        return lifetime;
    }

    /**
     * @return time of last access
     */
    public long getLastAccess() {
        return lastAccess;
    }

    /**
     * @return the HTTP session id that opened this editor session
     */
    public @Nullable String getBrowserSessionId() {
        return browserSessionId;
    }

    /**
     * Updates the session timestamp to now.
     */
    public void touch() {
        this.lastAccess = System.currentTimeMillis();
    }

    /**
     * Sets the temporary file that holds intermediate content staged for this session.
     *
     * @param stagedFile the staged temporary file
     */
    public synchronized void setStagedFile( Path stagedFile ) {
        this.stagedFile = stagedFile;
    }

    /**
     * @return the staged temporary file or {@code null}
     */
    public synchronized Path getStagedFile() {
        return stagedFile;
    }

    /**
     * Clears the staged temporary file reference after it was deleted.
     */
    public synchronized void clearStagedFile() {
        this.stagedFile = null;
    }
}
