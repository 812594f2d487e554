package com.braberix.headstart.api;

/**
 * Listens for XMLCommand results.
 * 
 * 
 */
public interface XMLCommandListener {

    /**
     * Null object to use instead of the null literal.
     */
    public static final XMLCommandListener NULL_XML_COMMAND_LISTENER = new NullXMLCommandListener();

    /**
     * This handler is called when an xmlCommand is completed. In case of xmlCommands a
     * XMLCommandResult is passed with the results of the operation. 
     * 
     * @param connection
     *            the device connection.
     * @param result
     *            the operation result.
     */
    void onXMLCommandCompleted(HeadstartDeviceConnection connection, XMLCommandResult result);

    /**
     * This handler is called when an error occurs during an XMLCommand transaction.
     * 
     * @param connection
     *            the device connection.
     * @param error
     *            the error that ocurred.
     */
    void onXMLCommandError(HeadstartDeviceConnection connection, Throwable error);

    /**
     * Both callbacks are empty, so command results and errors sent here are discarded.
     */
    static class NullXMLCommandListener implements XMLCommandListener {
		@Override
		public void onXMLCommandCompleted(HeadstartDeviceConnection connection, XMLCommandResult result) {
		}

		@Override
		public void onXMLCommandError(HeadstartDeviceConnection connection, Throwable error) {
		}
	}
 
}
