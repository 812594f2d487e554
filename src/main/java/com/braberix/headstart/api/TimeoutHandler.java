package com.braberix.headstart.api;

/**
 * Timeout Handler
 * 
 *
 */
public interface TimeoutHandler {

	
	 /**
     * Default handler to use instead of the null literal.
     */
	public static final TimeoutHandler DEFAULT_TIMEOUT_HANDLER= new DefaultTimeoutHandler();
		
	/**
	 * Called when a timeout occurs.
	 */
	boolean handleTimeout(TimeoutException e);

	 /**
	  * Returning false for every timeout is the default used in place of a null handler.
	  */
	 static class DefaultTimeoutHandler implements TimeoutHandler {
		@Override
		public boolean handleTimeout(TimeoutException e) {
			return false;
		
		}
	}

}
