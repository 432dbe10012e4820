package com.inet.helpdesk.mail.reader;

import javax.annotation.Nullable;

/**
 * What to do with a mail after reading it.
 */
public final class ReadMailResult {

    /** The mail was processed; remove it from the mailbox. */
    public static final ReadMailResult SUCCESS_REMOVE_MAIL = new ReadMailResult( false, null );

    /** The mail is dropped unread; remove it from the mailbox. */
    public static final ReadMailResult ERROR_DROP_MAIL     = new ReadMailResult( false, null );

    /** Stop reading this mailbox; the mail stays. */
    public static final ReadMailResult ERROR_STOP_READING  = new ReadMailResult( false, null );

    private final boolean moveToErrorFolder;

    @Nullable
    private final String  message;

    private ReadMailResult( boolean moveToErrorFolder, @Nullable String message ) {
        this.moveToErrorFolder = moveToErrorFolder;
        this.message = message;
    }

    /**
     * The mail could not be processed and is moved to the error folder.
     * @param message the problem
     * @return the result
     */
    public static ReadMailResult ERROR_MOVE_MAIL_TO_ERROR_FOLDER( @Nullable String message ) {
        return new ReadMailResult( true, message );
    }

    /**
     * @return true if the mail is to be moved to the error folder
     */
    public boolean is_Move_Mail_To_Error_Folder() {
        return moveToErrorFolder;
    }

    /**
     * @return the problem of a mail that is moved to the error folder, else null
     */
    @Nullable
    public String getMessage() {
        return message;
    }
}
