package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.error.BaseErrorCode;
import com.inet.error.ErrorCode;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;

import javax.annotation.Nonnull;

/**
 * Describes why an action cannot be executed, with a message and an {@link ErrorCode}.
 */
public class ActionCheckError {
	
	private String errorMessage;
	private ErrorCode errorCode;
	
	private ActionCheckError(@Nonnull String errorMessage, @Nonnull ErrorCode errorCode) {
		// Despite @Nonnull, a null message is stored as "", so getErrorMessage and toString never
		// return null.
		if(errorMessage == null) {
			errorMessage = "";
		}
		this.errorMessage = errorMessage;
		// Only the message gets a null fallback; the code is stored as given, and
		// createForGivenCode passes its argument straight through.
		this.errorCode = errorCode;
	}
	
	/**
	 * A message describing the error.
	 * @return a message describing the error, never <code>null</code>.
	 */
	public @Nonnull String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * The code describing the error.
	 * @return the error code.
	 */
	public @Nonnull ErrorCode getErrorCode() {
		return errorCode;
	}
	
	@Override
	public String toString() {
		// Only the message is printed, so two errors with different codes but the same text print
		// alike.
		return getErrorMessage();
	}

	/**
	 * Create a new ActionCheckError instance signalizing the ticket has an illegal state.
	 * @param errorMessage message describing the error
	 * @return the error instance
	 */
	public static ActionCheckError createForIllegalTicketState(@Nonnull String errorMessage) {
		return new ActionCheckError(errorMessage, HelpDeskErrorCodes.TICKET_OPERATION_NOT_POSSIBLE_WRONG_STATE);
	}

	/**
	 * Create a new ActionCheckError instance signalizing the ticket has an illegal setting state.
	 * @param errorMessage message describing the error
	 * @return the error instance
	 */
	public static ActionCheckError createForTicketSettingMismatch(@Nonnull String errorMessage) {
		return new ActionCheckError(errorMessage, HelpDeskErrorCodes.TICKET_OPERATION_NOT_POSSIBLE_WRONG_SETTING);
	}
	
	/**
	 * Create a new ActionCheckError instance signalizing the user is not allowed to execute the operation.
	 * @param errorMessage message describing the error
	 * @return the error instance
	 */
	public static ActionCheckError createForAccessDenied(@Nonnull String errorMessage) {
		return new ActionCheckError(errorMessage, BaseErrorCode.forbidden);
	}
	
	/**
	 * Create a new ActionCheckError instance signalizing the user must be logged in.
	 * @param errorMessage message describing the error
	 * @return the error instance
	 */
	public static ActionCheckError createForNotLoggedIn(@Nonnull String errorMessage) {
		return new ActionCheckError(errorMessage, BaseErrorCode.UserNotLoggedIn);
	}

	/**
	 * Create a new ActionCheckError instance with a specific {@link ErrorCode}.
	 * 
	 * @param errorMessage message describing the error
	 * @param code {@link ErrorCode} to use
	 * @return the error instance
	 */
	public static ActionCheckError createForGivenCode(@Nonnull String errorMessage, ErrorCode code) {
		return new ActionCheckError(errorMessage, code);
	}

	/**
	 * Create a new ActionCheckError instance signalizing an illegal argument.
	 * @param errorMessage message describing the error
	 * @return the error instance
	 */
	public static ActionCheckError createForIllegalArgument(@Nonnull String errorMessage) {
		// Illegal arguments share HelpDeskErrorCodes.FATAL_ERROR, so callers cannot tell them from
		// other fatal errors by code alone.
		return new ActionCheckError(errorMessage, HelpDeskErrorCodes.FATAL_ERROR);
	}
}
