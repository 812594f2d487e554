/*
 * Base result for device XML commands, holding a status message, serial number, battery and power
 * readings, an optional BluetoothInformation and an int type alongside the eight command-code
 * constants 0 to 7. Only the eight-argument constructor stores type and btInfo. The six-argument
 * one leaves type at 0, the same value as GET_STATUS, and btInfo null.
 */
package com.braberix.headstart.api;

/**
 * Result of an XMLCommand (commands, settings).
 * 
 * 
 */

public class XMLCommandResult {

	public static final int  GET_STATUS = 0,SET_BLUETOOTH_NAME=1, GET_BLUETOOTH_NAME=2,SET_OPERATING_MODE=3, SET_LANGUAGE = 4,  SET_SYSTEM_TIMEOUT=5, SET_SIGNATURE_TIMEOUT=6, SET_SCREEN_TIMEOUT=7;
	
	
	public XMLCommandResult(){}
	
	//Common to all XML Commands
	public String statusMessage;
	public String serialNumber;
	public int batteryStatus;
	public int batteryMv;
	public boolean batteryCharging;
	public boolean externalPower;

	public BluetoothInformation btInfo; 
	public int type;
	
	public XMLCommandResult(int type, BluetoothInformation btInfo,String statusMessage, String serialNumber, int batteryStatus,int batteryMv, boolean batteryCharging,
			boolean externalPower) {
		this.statusMessage = statusMessage;
		this.serialNumber = serialNumber;
		this.batteryStatus = batteryStatus;
		this.batteryMv = batteryMv;
		this.batteryCharging = batteryCharging;
		this.externalPower = externalPower;
		this.btInfo = btInfo; 
		this.type = type;
	}

	
	public XMLCommandResult(String statusMessage, String serialNumber, int batteryStatus,int batteryMv, boolean batteryCharging,
			boolean externalPower) {
		this.statusMessage = statusMessage;
		this.serialNumber = serialNumber;
		this.batteryStatus = batteryStatus;
		this.batteryMv = batteryMv;
		this.batteryCharging = batteryCharging;
		this.externalPower = externalPower;
		this.btInfo = null; 
	}


	@Override
	public String toString() {
		// The type value follows its label directly and is followed by a single quote, so type 3
		// starts the text as XMLCommandResult{type3'.
		String result ="XMLCommandResult{type" + this.type + "'" ;

		// Serial number and battery values are printed only when statusMessage is non-null, even
		// if they were set.
		if (statusMessage != null) {
			result += ",statusMessage='" + statusMessage + "'";
			result += ", serialNumber='" + serialNumber + "'";
			result += ", batteryStatus=" + batteryStatus + "'";
			result += ", batteryMv=" + batteryMv + "'";
			result += ", batteryCharging=" + batteryCharging + "'";
			result += ", externalPower=" + externalPower + "'";
		}
		result += "}";
		
		// Bluetooth details are appended after the closing brace, so they follow the whole block
		// rather than sitting inside it.
		if(btInfo != null) {
			result += btInfo.toString();
		}
		return result;
	}
	
}
