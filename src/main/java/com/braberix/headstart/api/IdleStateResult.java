/*
 * Reports a device status change to idle, adding the last transaction type and the application
 * name and version to the status and battery data handled by XMLCommandResult.
 */
package com.braberix.headstart.api;

/**
 * Returned when IDLE state changes.
 * 
 * 
 */
public class IdleStateResult extends XMLCommandResult{

	public IdleStateResult(){}
	
	public IdleStateResult(String statusMessage, String sn, int batteryStatus,int batteryMv, boolean batteryCharging,
			boolean externalPower, String lastTan, String applicationName, String applicationVersion) {
		super(statusMessage, sn, batteryStatus, batteryMv, batteryCharging, externalPower);
		this.transactionType =lastTan;
		this.applicationName = applicationName;
		this.applicationVersion = applicationVersion;
	}
	
	public String transactionType;

	public String applicationName;
	public String applicationVersion;
	
	@Override
	public String toString() {
		// Prints its own three fields, then appends XMLCommandResult's text, whose serial and
		// battery part appears only when statusMessage is non-null.
		return "IdleStateResult{" + "transactionType='" + transactionType
				+ '\'' + ", applicationName='" + applicationName + '\'' + ", applicationVersion='" + applicationVersion
				+ '\'' + "}"+super.toString();
	}

}
