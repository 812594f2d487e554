/*
 * Holds Bluetooth naming data in public, mutable fields. One constructor sets a previous name and
 * a reconnect flag, another sets a single current name, and toString prints only the fields that
 * are non-null.
 */
package com.braberix.headstart.api;

/**
 * BluetoothInformation
 * 
 * Keep bluetooth information together.
 * 
 */

public class BluetoothInformation {

	public BluetoothInformation() {

	}

	public BluetoothInformation(final String oldBluetoothName, final Boolean bTReconnectRequired) {
		this.oldBluetoothName = oldBluetoothName;
		this.bTReconnectRequired = bTReconnectRequired;

	}


	public BluetoothInformation(final String bluetoothName) {
		this.bluetoothName = bluetoothName;
	}
	public String oldBluetoothName;
	public Boolean bTReconnectRequired;
	
	public String bluetoothName;
	
	

	@Override
	public String toString() {

		String result="BluetoothInformation{";
		
		// When oldBluetoothName is null the prefix stays bare, so a name-only object prints as
		// BluetoothInformation{, bluetoothName='X'}.
		if (oldBluetoothName != null) {
			result = "BluetoothInformation{oldBluetoothName='" + oldBluetoothName + "'";
			
		}
		if (bTReconnectRequired != null) {
			result += ", bTReconnectRequired=" + bTReconnectRequired;
		}
		if (bluetoothName != null) {
			result += ", bluetoothName='" + bluetoothName + "'";
		}
		result += "}";
		
		return result;
	}
}
