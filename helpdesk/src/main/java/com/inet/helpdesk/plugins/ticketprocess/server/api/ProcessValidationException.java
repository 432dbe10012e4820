package com.inet.helpdesk.plugins.ticketprocess.server.api;

import com.inet.annotations.InternalApi;
import com.inet.error.ErrorCode;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ParallelTicket;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A Validation-Exception implementation from illegal processes (like parallel tickets with ticket fields)
 */
@InternalApi
public class ProcessValidationException extends IllegalArgumentException {

	private static final long     serialVersionUID        = -6711282616115583562L;

	/**
	 * Stays 0 unless the ErrorCode constructor is used.
	 */
	private int                   code                    = 0;
	private Activity              activity;
	private ParallelTicket        parallelTicket;
	private boolean               processHasParallelTickets;

	/**
	 * For Process specific failures concering an activity
	 *
	 * @param message - the error message
	 * @param process - the process
	 * @param a - Activity
	 */
	public ProcessValidationException(String message, @Nonnull TicketProcess process,
			@Nonnull Activity a) {
		// The parallel ticket is derived from the activity; it is null when the activity belongs
		// to the main ticket.
		this(message, process, a, ProcessTools.parallelTicketHoldingActivity(a.getId(), process));
		Objects.requireNonNull(a);
	}

	/**
	 * For Process specific failures
	 *
	 * @param message - the error message
	 * @param process - the process
	 */
	public ProcessValidationException(String message, @Nonnull TicketProcess process) {
		this(message, process, (Activity)null, (ParallelTicket)null);
	}

	/**
	 * For Process specific failures concering a parallel ticket
	 *
	 * @param message - the error message
	 * @param process - the process
	 * @param parallelTicket - parallel ticket
	 */
	public ProcessValidationException(String message, @Nonnull TicketProcess process,
			@Nonnull ParallelTicket parallelTicket) {
		this(message, process, (Activity)null, parallelTicket);
		Objects.requireNonNull(parallelTicket);
	}

	/**
	 * Base constr for process specific failures,
	 *
	 * @param message - the error message
	 * @param process - process the error is analized for
	 * @param a - the Activity which is related to the error
	 * @param parallelTicket - the parallel ticket which is related to the error
	 */
	protected ProcessValidationException(String message, @Nonnull TicketProcess process,
			@Nullable Activity a, @Nullable ParallelTicket parallelTicket) {
		super(message);
		this.parallelTicket = parallelTicket;
		this.activity = a;
		// Only whether the process has parallel tickets is kept, not the process itself. This flag
		// decides whether getMessage adds a branch prefix.
		if (!process.getParallelTickets().isEmpty()) {
			this.processHasParallelTickets = true;
		}
	}

	/**
	 * For Process specific failures with an error code
	 *
	 * @param message - the error message
	 * @param code - errorcode
	 * @param process - process object
	 * @param a - Activity
	 */
	public ProcessValidationException(String message, ErrorCode code, @Nonnull TicketProcess process,
			@Nullable Activity a) {
		// Without an activity no parallel ticket is looked up, so getMessage names the main ticket
		// when the process has parallel tickets.
		this(message, process, a, a == null ? null : ProcessTools.parallelTicketHoldingActivity(a.getId(), process));
		this.code = code.getErrorCodeNumber();
	}

	@Override
	public String getMessage() {
		// The message is built as [branch prefix: ][activity label "activity name": ]message. The
		// branch prefix is the parallel ticket's name, or the main-ticket text when no parallel
		// ticket is set, and appears only for processes with parallel tickets.
		String message = super.getMessage();
		if (activity != null) {
			message = TicketProcessManager.MSG.getMsg("field.process.activity") + " \"" + activity.getName() + "\": " + message;
		}
		if (!processHasParallelTickets) {
			return message;
		}
		String prefix = parallelTicket == null ? TicketProcessManager.MSG.getMsg("validation.mainTicket")
				: parallelTicket.getName();
		prefix += ": ";
		return prefix + message;
	}

	/**
	 * @return message-code from process specific failure message
	 */
	public int getCode() {
		return code;
	}

	/**
	 * @return affected Activity
	 */
	public @Nullable Activity getActivity() {
		return activity;
	}

	/**
	 * @return affected ParallelTicket
	 */
	public @Nullable ParallelTicket getParallelTicket() {
		return parallelTicket;
	}

	/**
	 * @return true, if the process has parallel tickets
	 */
	public boolean processHasParallelTickets() {
		return processHasParallelTickets;
	}
}
