package com.inet.helpdesk.core.model.ticket;

import com.inet.annotations.JsonData;

import java.math.BigDecimal;

/**
 * The billing information of a helpdesk ticket.
 *
 */
@JsonData
public class BillingInformation
{
    /** Billing type: Verrechnung nach Zeit und Pauschalen **/
    public final static int VERECHNUNG_STUNDENSATZ = 0;
    /** Billing type: Verrechnung nach Pauschalen **/
    public final static int VERECHNUNG_PAUSCHALE = 1;
    /** Billing type: Verrechnung nach gemischter Stundensatz/Pausch **/
    public final static int VERECHNUNG_STUNDENSATZ_UND_PAUSCHALE = 2;

    /** Lump sum type: Verrechnung nicht nach Pauschalen **/
    public final static int KEINE_PAUSCHALE = -1;
    /** Lump sum type: Verrechnung auf Pauschalen der Aktion **/
    public final static int AKTIONS_PAUSCHALE = 0;
    /** Lump sum type: Verrechnung nach Pauschale (Benutzer) A **/
    public final static int USERDATEN_PAUSCHALE_A = 1;
    /** Lump sum type: Verrechnung nach Pauschale (Benutzer) B **/
    public final static int USERDATEN_PAUSCHALE_B = 2;
    /** Lump sum type: Verrechnung nach Pauschale (Benutzer) C **/
    public final static int USERDATEN_PAUSCHALE_C = 3;


	/***
	 * Wie viel wird als Pauschale fuer ein Ticket verrechnet
	 */
	private BigDecimal lumpSum;
	/**
	 * Soll ein Zeiterfassungsschritt berechnet werden
	 * */
	private boolean hourlyRated = false;

	/**
	 * Saving the lump sum.
	 *
	 * @param lumpSum the lumpSum
	 */
	public void setLumpSum(BigDecimal lumpSum) {
		// BigDecimal is immutable, so keeping the caller's reference shares no changeable state.
		// Null is stored as given.
		this.lumpSum = lumpSum;
	}

	/**
	 * This returns the assigned lump sum to an action or user.
	 *
	 * @return the lumpSum
	 */
	public BigDecimal getLumpSum() {
		// Null until setLumpSum is called, including for objects built from JSON.
		return lumpSum;
	}

	/**
	 * saves if the ticket is to be timed hourly rate
	 *
	 * @param hourlyRated if the ticket is to be timed hourly rate
	 */
	public void setHourlyRated(boolean hourlyRated) {
		this.hourlyRated = hourlyRated;
	}
	/**
	 * @return if the ticket is to be timed hourly rate
	 */
	public boolean isHourlyRated() {
		// False unless setHourlyRated(true) was called.
		return hourlyRated;
	}
}
