/*
 * Mutable record of the changes to one existing rea step: its id, optional replacement text,
 * optional bun id, and changed field data.
 */
package com.inet.helpdesk.ticketmanager.model;

import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedReaStep;

import javax.annotation.Nullable;

public class OperationChangedReaStepImpl implements OperationChangedReaStep {

	private int reaStepId;
	private MutableReaStepText text;
	/**
	 * Created eagerly and never replaced, so getChangedFields never returns null and callers fill
	 * it in place.
	 */
	private MutableReaStepData changedFields = new MutableReaStepData();
	private Integer bunId;

	/**
	 * Package-private; within the shown code, OperationChangedTicketImpl creates these in
	 * changeReaStep.
	 */
	OperationChangedReaStepImpl(int reaStepId) {
		super();
		this.reaStepId = reaStepId;
	}
	
	
	/** {@inheritDoc} */
	@Override
	public int getReaStepId() {
		return reaStepId;
	}

	public void setReaStepId(int reaStepId) {
		this.reaStepId = reaStepId;
	}

	/** {@inheritDoc} */
	@Override
	@Nullable
	public MutableReaStepText getText() {
		return text;
	}
	
	/** {@inheritDoc} */
	@Override
	public void setText(MutableReaStepText text) {
		this.text = text;
	}
	
	
	@Nullable
	public Integer getBunId()
	{
		return this.bunId;
	}

	public void setBunId( Integer newBunId )
	{
		this.bunId = newBunId;
	}
	
	@Override
	public String toString() {
		// Shows only the step id, not the text, bun id or changed fields.
		return "ReaId:"+this.reaStepId;
	}
	


	@Override
	public MutableReaStepData getChangedFields()
	{
		return changedFields;
	}
	
}
