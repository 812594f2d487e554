package com.braberix.headstart.api;

/**
 * Listener for device log download operations.
 * 
 * 
 */
public interface DeviceLogDownloadListener {

	/** State indicating that an operation to retrieve the device log has started*/
    int STATE_START = 1;

	/** State indicating that an operation to retrieve the device log has successfully completed*/
	int STATE_FINISH = 2;

	/** State indicating that an operation to retrieve the device log has failed*/
    int STATE_ERROR = 3;
    
    /**
     * Null object to use instead of the null literal.
     */
    public static final NullDownloadListener NULL_DOWNLOAD_LISTENER = new NullDownloadListener();
    
    /**
     * Handler for download progress notifications.
     * 
     * @param complete the download progress.
     */
    void onDownloadProgress(int complete);
    
    /**
     * Ignores every progress value, including the STATE_* codes, so callers can always pass a
     * listener without a null check.
     */
    static class NullDownloadListener implements DeviceLogDownloadListener {
		 @Override
		 public void onDownloadProgress(int state) {
		    }
	}

}
