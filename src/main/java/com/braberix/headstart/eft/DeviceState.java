package com.braberix.headstart.eft;

import java.util.HashMap;
import java.util.Map;

/**
 * EFT Device operational state.
 */
public class DeviceState {

	/**
	 * A static map with allowed states assigned with their string
	 * representations
	 */
	private static final Map stateNames = new HashMap();
	
	/**
     * Connecting to the payment bureau.
     */
    public static final int HOST_CONNECTING = 0x20;

    /**
     * Sending a request to the payment bureau.
     */
    public static final int HOST_SENDING_REQUEST = 0x21;

    /**
     * Receiving a response from the payment bureau.
     */
    public static final int HOST_RECEIVING_RESPONSE = 0x22;

    /**
     * Disconnecting from the payment bureau.
     */
    public static final int HOST_DISCONNECTING = 0x23;

    /**
     * Waiting for a card.
     */
    public static final int WAITING_CARD = 0x14;

    /**
     * Card is inserted.
     */
    public static final int CARD_INSERTED = 0x15;

    /**
     * Application selection is being executed.
     */
    public static final int APPLICATION_SELECTION = 0x16;

    /**
     * Application confirmation is being executed.
     */
    public static final int APPLICATION_CONFIRMATION = 0x17;

    /**
     * Amount validation is being executed.
     */
    public static final int AMOUNT_VALIDATION = 0x18;

    /**
     * Pin input is in progress.
     */
    public static final int PIN_INPUT = 0x19;

    /**
     * Card number is being entered manually.
     */
    public static final int MANUAL_CARD_INPUT = 0x1a;

    /**
     * Waiting for the card to be removed.
     */
    public static final int WAITING_CARD_REMOVAL = 0x1b;

    /**
     * Waiting for the POS application to complete authentication.
     */
    public static final int AUTHENTICATING_POS = 0x1e;

    /**
     * Waiting for signature verification.
     */
    public static final int WAITING_SIGNATURE = 0x1f;

	static {
        // The display name for HOST_CONNECTING is CONNECTING_TO_HOST and for HOST_DISCONNECTING is
        // DISCONNECTING_FROM_HOST, so names do not always match the constant names. Codes 0x1c and
        // 0x1d have no entry.
        stateNames.put(new Integer(HOST_CONNECTING), "CONNECTING_TO_HOST");
        stateNames.put(new Integer(HOST_SENDING_REQUEST), "HOST_SENDING_REQUEST");
        stateNames.put(new Integer(HOST_RECEIVING_RESPONSE), "HOST_RECEIVING_RESPONSE");
        stateNames.put(new Integer(HOST_DISCONNECTING), "DISCONNECTING_FROM_HOST");
        stateNames.put(new Integer(WAITING_CARD), "WAITING_CARD");
        stateNames.put(new Integer(CARD_INSERTED), "CARD_INSERTED");
        stateNames.put(new Integer(APPLICATION_SELECTION), "APPLICATION_SELECTION");
        stateNames.put(new Integer(APPLICATION_CONFIRMATION), "APPLICATION_CONFIRMATION");
        stateNames.put(new Integer(AMOUNT_VALIDATION), "AMOUNT_VALIDATION");
        stateNames.put(new Integer(PIN_INPUT), "PIN_INPUT");
        stateNames.put(new Integer(MANUAL_CARD_INPUT), "MANUAL_CARD_INPUT");
        stateNames.put(new Integer(WAITING_CARD_REMOVAL), "WAITING_CARD_REMOVAL");
        stateNames.put(new Integer(AUTHENTICATING_POS), "AUTHENTICATING_POS");
        stateNames.put(new Integer(WAITING_SIGNATURE), "WAITING_SIGNATURE"); 
	}
	
	/**
	 * @param state
	 * @return string representation of the given state
	 */
	public static String getState(int state) {
		// Returns null for any code not put into the map in the static block, for example 0x1c.
		// Callers printing the result must handle null.
		return (String) (stateNames.get(new Integer(state)));
	}

	/**
     * Transaction status message.
     */
	private String statusMessage;

    /**
     * Flag showing if the current operation can be cancelled
     */
	private boolean cancelAllowed;

    /**
     * Engine state
     */
	private int state;
	
    /**
	 * Creates an empty <code>DeviceState</code>
	 */
	public DeviceState() {
		// Leaves state at 0, statusMessage null and cancelAllowed false. State 0 has no name in
		// the map.
		super();
	}

    /**
     * Creates a <code>DeviceState</code> with the given parameters.
     * 
     * @param state
     *            the engine state
     * @param statusMessage
     *            the device status message
     * @param isCancelallowed
     *            a boolean value indicating if the transaction can be cancelled
     *            at this stage.
     */
	public DeviceState(int state, String statusMessage, boolean isCancelallowed) {
		// Delegates to the no-argument constructor first, so any setup added there also runs here.
		this();
		this.state = state;
		this.statusMessage = statusMessage;
		this.cancelAllowed = isCancelallowed;
	}

	/**
     * @return returns the device status message
     */
	public String getStatusMessage() {
		return statusMessage;
	}

	/**
     * Set the device status message
     * 
     * @param statusMessage
     *            message to set
     */
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	/**
     * @return a boolean value indicating if the device operation can be
     *         cancelled
     */
	public boolean isCancelAllowed() {
		return cancelAllowed;
	}

    /**
     * Set the device operation cancelled status
     * 
     * @param isCancelAllowed
     *            isCancelable to set
     */
	public void setCancelAllowed(boolean isCancelAllowed) {
		this.cancelAllowed = isCancelAllowed;
	}
	
	/**
     * @return the device state
     */
	public int getState() {
		return this.state;
	}

	/**
     * Set the device state
     */
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Return a string representation of this object.
	 */
	@Override
	public String toString() {
		// Prints the raw numeric state, not its name from getState(int), and prints null as "null"
		// for a missing message.
		StringBuffer b = new StringBuffer();
		b.append("DeviceState {");
		b.append("state=");
		b.append(state);
		b.append(", statusMessage='");
		b.append(statusMessage);
		b.append("', isCancelAllowed=");
		b.append(cancelAllowed);
		b.append("}");
		return b.toString();
	}
}
