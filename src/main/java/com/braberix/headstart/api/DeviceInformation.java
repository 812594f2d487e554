/*
 * Immutable snapshot of a payment device's identity and configuration: manufacturer and model
 * codes, serial number, application name and version, key and parameter versions, buffer size and
 * a status message. Every value is set once in the constructor and exposed as a public final
 * field, and toString renders all of them, quoting the strings.
 */
package com.braberix.headstart.api;

/**
 * Returned when getDeviceInformation command is issued.
 */
public class DeviceInformation {

    public DeviceInformation(String manufacturerCode, String modelCode, String serialNumber, String applicationName,
            String applicationVersion, String publicKeyVersion, String emvParameterVersion, String generalParameterVersion,
            int bufferSize, String statusMessage)
    {
    	
    	this.manufacturerCode = manufacturerCode;
    	this.modelCode = modelCode;
    	this.serialNumber = serialNumber;
    	this.applicationName = applicationName;
   		this.applicationVersion = applicationVersion;
   		this.publicKeyVersion = publicKeyVersion;
   		// The singular parameters emvParameterVersion and generalParameterVersion fill the plural
   		// fields emvParametersVersion and generalParametersVersion, so a rename on one side must
   		// be matched here.
   		this.emvParametersVersion = emvParameterVersion;
   		this.generalParametersVersion = generalParameterVersion;
   		this.bufferSize = bufferSize;
   		this.statusMessage = statusMessage;
    	
    }
	
	public final String manufacturerCode;
	public final String modelCode;
    public final String serialNumber;
    public final String applicationName;
    public final String applicationVersion;
    public final String publicKeyVersion;
    public final String emvParametersVersion;
    public final String generalParametersVersion;
    /**
     * bufferSize is a primitive int, so unlike the String fields it can never be null, and it
     * prints as a bare number without quotes.
     */
    public final int bufferSize;
    public final String statusMessage;


    @Override
    public String toString() {
        return "DeviceInformation{" +
                "manufacturerCode='" + manufacturerCode + '\'' +
        		", modelCode='" + modelCode + '\'' +
        		", serialNumber='" + serialNumber + '\'' +
                ", applicationName='" + applicationName + '\'' +
                ", applicationVersion='" + applicationVersion + '\'' +
                ", publicKeyVersion='" + publicKeyVersion + '\'' +
                ", emvParametersVersion='" + emvParametersVersion + '\'' +
                ", generalParametersVersion='" + generalParametersVersion + '\'' +
                ", bufferSize=" + bufferSize +
                ", statusMessage='" + statusMessage + '\'' +
                '}';
    }
}
