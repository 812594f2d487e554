package com.braberix.headstart.api;

import com.braberix.headstart.eft.DeviceState;

/**
 * Listener for device state changes and transaction results.
 */
public interface DeviceStateListener {

    /**
     * Null object to use instead of the null literal.
     */
    public static final DeviceStateListener NULL_LISTENER = new NullDeviceStateListener();
    
    /**
     * Handler for device state changes.
     * 
     * @param connection the device connection.
     * @param state the new state of the device.
     * @see DeviceState
     */
    void onDeviceState(final HeadstartDeviceConnection connection, final DeviceState state);

    /**
     * This handler is called when an EFT transaction is completed. A FinancialTransactionResult is passed with the
     * results of the operation.
     * 
     * @param connection
     *            the device connection.
     * @param result
     *            the operation result.
     */
    void onTransactionCompleted(HeadstartDeviceConnection connection, FinancialTransactionResult result);

    /**
     * This handler is called when an error occurs during an EFT transaction.
     * 
     * @param connection
     *            the device connection.
     * @param error
     *            the error that ocurred.
     */
    void onTransactionError(HeadstartDeviceConnection connection, Throwable error);
    

    /**
     * Every callback does nothing, so transaction results and errors delivered to this listener
     * are dropped without notice.
     */
    static class NullDeviceStateListener implements DeviceStateListener {
		@Override
		public void onDeviceState(HeadstartDeviceConnection connection, DeviceState state) {
		}
		@Override
		public void onTransactionCompleted(HeadstartDeviceConnection connection, FinancialTransactionResult result) {
		}
		@Override
		public void onTransactionError(HeadstartDeviceConnection connection, Throwable error) {
		}
	}
}
