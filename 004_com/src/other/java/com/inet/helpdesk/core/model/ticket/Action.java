package com.inet.helpdesk.core.model.ticket;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.model.Actions;

import java.io.Serializable;

/**
 * A class implementing the access to the actually possible operations on a ticket.
 * Actually there is no difference between a normal action and a system action.
 *
 */

@JsonData
public class Action implements Actions, Serializable {

	private static final long serialVersionUID = 1L;
	private int actionId;
	private String name;
	private boolean intern;
	private boolean systemStep;
	private boolean deleted;
	private int special;
	private int stateId;
	/**
	 * Zero only for the JSON constructor. The public constructor always replaces it with 1 or 2.
	 */
	private int parameters = 0;                     // bit mask of the supported parameters

	/**
	 * Only for JSON
	 */
	@SuppressWarnings("unused")
	private Action()
	{
		// only for JSON
	}

	/**
	 * Klasse vom an WS angelehnten Typ action -
	 * entspricht den Eintragen in der datenbank
	 * table ACTION
	 * Steuerbefehl für Benutzer
	 * @param actionId        Aktions ID
	 * @param name            Aktions Name
	 * @param stateId         Status der Aktion
	 * @param systemStep      Wahr, falls Aktion vom System ausgeführt wird
	 * @param intern          Wahr, falls Aktion nur für internen Support
	 * @param deleted         zum löschen frei gegeben (Administration, Wiederherstellungshilfe)
	 * @param special         Spezialeigenschaften für die anzuzeigende UI
	 */
	public Action(int actionId, String name, int stateId,
	        boolean systemStep, boolean intern, boolean deleted, int special )
	{
		this.actionId = actionId;
		this.name = name;
		this.stateId = stateId;
		this.systemStep = systemStep;
		this.intern = intern;
		this.deleted = deleted;
		this.special = special;
		// Action ids 10 and -3 get parameter mask 2. Every other id gets mask 1. The mask is fixed
		// here from the constructor id alone.
		if( actionId != 10 && actionId != -3 )
		{
			parameters = 1;
		}
		else
		{
            parameters = 2;
		}
	}

	/**
	 * {@inheritDoc}
	 */
    @Override
    public int getId()
    {
        return actionId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return name;
    }

	/**
     * {@inheritDoc}
     */
    @Override
    public boolean isTextMandatory()
	{
		// Only bit 2 of special counts. For example, special 3 or 6 gives true, and 1 or 4 gives
		// false.
		return (special & 2) > 0;
	}

	/**
	 * {@inheritDoc}
	 */
    @Override
    public boolean isIntern()
    {
        return intern;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDeleted()
    {
        return deleted;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public int getSpecial()
    {
        return special;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSystemStep()
    {
        return systemStep;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public int getStateId()
    {
        return stateId;
    }

    /**
     * Check if the given action id is a system step - auxiliary function.
     * @param aktID the action id
     * @return true if the action id is one of the system steps
     */
    public static boolean isSystemStep(int aktID) {
        // Checks the id against SYSTEMSTEPS only. It ignores the systemStep flag that the instance
        // method returns.
        for (int id : SYSTEMSTEPS) {
            if (id == aktID) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public int getParameters()
    {
        return parameters;
    }

    @Override
    public boolean isParameterSupported( int bit )
    {
        // Every bit set in the argument must also be set in the mask. With mask 1, bit 1 and bit 0
        // give true, while bit 2 or 3 gives false.
        return ( parameters & bit ) == bit;
    }

    /**
     * Setter for the action id.
     * @param actionId id
     */
    public void setId(int actionId)
    {
    	// The parameters mask is not recalculated, so it still reflects the id given to the
    	// constructor.
    	this.actionId = actionId;
    }

    /**
     * Generische Anzeige des Namens der Aktion
     */
    @Override
    public String toString() {
        return getName();
    }
}
