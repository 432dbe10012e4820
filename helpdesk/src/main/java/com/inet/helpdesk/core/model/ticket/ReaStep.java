package com.inet.helpdesk.core.model.ticket;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.model.user.User;

import java.io.Serializable;
import java.util.Date;

/**
 * A simple class implements the possible access to the result of a step with time information.
 *
 */
@JsonData
public class ReaStep implements Serializable {

	/**
	 * Changing this value makes previously serialized steps unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private int reaStepId;

	private int stateId;

	private Action action; // fertiger Dienstleistungsschritt einer Lösung

	private Date endDate; // abgeschlossen am

	private User sender;

	private String content;

	private String stepDescription; // Kurzbeschreibung des Schrittes

	private boolean htmlContent;

	private boolean foreignTicket;

	/**
	 * Only for JSON
	 */
	@SuppressWarnings("unused")
	private ReaStep()
	{
		// only for JSON
	}

	/**
	 * An entry of the result area of an ticket
	 *
	 * @param reaId
	 * @param action
	 * @param stateId
	 * @param endDate
	 * @param sender
	 * @param stepDescription
	 * @param content
	 * @param htmlContent
	 * @param foreignTicket
	 */
	public ReaStep(int reaId, Action action, int stateId, Date endDate,
			User sender, String stepDescription, String content, boolean htmlContent, boolean foreignTicket) {
		// The Action, Date and User references are kept as given, not copied.
		this.reaStepId = reaId;
		this.action = action;
		this.stateId = stateId;
		this.endDate = endDate;
		this.sender = sender;
		this.stepDescription = stepDescription;
        this.content = content;
        this.htmlContent = htmlContent;
        this.foreignTicket = foreignTicket;
	}

	/**
	 * Getter for the step id.
	 *
	 * @return the step id
     */
	public int getReaStepId() {
		return reaStepId;
	}

	/**
	 * Getter for the action of this step.
     *
     * @return the action of this step
     */
	public Action getAction() {
		return action;
	}

    /**
     * @return Ticket status / answer status
     */
    public int getStateId() {
		return stateId;
	}

	/**
     * @return the content of the step
     */
    public String getContent() {
        return content;
    }

    /**
	 * Sets the content of the step.
     *
	 * @param contentText the content
	 */
	public void setContent(String contentText) {
		// The only setter, so content is the only field that changes after construction.
		this.content = contentText;
	}

	/**
	 * @return the date the step was completed
	 */
	public Date getEndDate() {
		// The stored Date itself is returned, so changes made by the caller show up in this step.
		return endDate;
	}

    /**
     * Null for a step built by the JSON constructor until the sender field is filled.
     */
    public User getSender() {
		return sender;
	}

    /**
     * Returns the short step description, not the step content.
     */
    public String getDescription() {
		return stepDescription;
	}

	/**
	 * @return true if the content is HTML
	 */
	public boolean isHtmlContent() {
		return htmlContent;
	}

    /**
     * @return If the ticket originates from a foreign system, this is true.
     */
	public boolean isForeignTicket() {
		return foreignTicket;
    }


}
