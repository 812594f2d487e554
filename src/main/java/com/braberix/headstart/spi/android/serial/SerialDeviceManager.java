/*
 * Describes one serial-port terminal using values stored in the app's default shared preferences,
 * and opens a raw connection to it. Discovery does no scanning. It reads seven string preferences,
 * parses them as integers with fixed defaults, and copies them back as string attributes onto a
 * single DeviceDescriptor named "COM" plus the port number. connect(DeviceDescriptor) reads those
 * same attributes back, opens and configures a SerialCom port, and wraps it in a
 * SerialRawConnection. The preference keys double as attribute keys, which is what lets a
 * discovered descriptor be passed straight to connect.
 */
package com.braberix.headstart.spi.android.serial;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceDiscoveryListener;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.spi.DeviceManager;
import com.braberix.headstart.spi.SyncRawConnection;
import com.braberix.util.logging.ApplicationLogger;
import com.braberix.util.logging.Level;
import com.braberix.util.logging.Logger;

import java.util.Vector;

import jp.co.dradania.caios.framework.device.DeviceCommon;
import jp.co.dradania.caios.framework.device.SerialCom;

public class SerialDeviceManager implements DeviceManager {

    /* This manager handles a terminal connected to a serial port.
     */

    private static final String TAG = SerialDeviceManager.class.getSimpleName();
    
    private static Logger logger = ApplicationLogger.getLogger(TAG);

    /**
     * Serves both as the device type and as the name prefix, so port 1 gives the name "COM1".
     */
    public static final String DEVICE_TYPE = "COM";

    public static final String DEFAULT_NAME = "Serial device";

    /**
     * Each key is used both to look up the stored preference and as the descriptor attribute name;
     * connect needs all seven attributes to be present and numeric.
     */
    public static final String PREFERENCE_COM_PORT = "com_port";
    public static final String PREFERENCE_BAUD_RATE = "baud_rate";
    public static final String PREFERENCE_NUMBER_OF_BITS = "number_of_bits";
    public static final String PREFERENCE_PARITY = "parity";
    public static final String PREFERENCE_STOP_BITS = "stop_bits";
    public static final String PREFERENCE_FLOW_CONTROL = "flow_control";
    public static final String PREFERENCE_HANDSHAKE = "handshake";

    /**
     * Used only to reach the default shared preferences during discovery.
     */
    private Context context;


    public SerialDeviceManager(final Context context) {

        this.context = context;
    }


    @Override
    public String getSupportedDeviceType() {

        return DEVICE_TYPE;
    }


    @Override
    public HeadstartDeviceDiscovery getDeviceDiscovery() {

        return new SerialDeviceDiscovery(context);
    }


    @Override
    public SyncRawConnection connect(final String name) throws HeadstartOperationException{

        throw new UnsupportedOperationException("Not implemented");
    }


    /**
     * Produces its result entirely from stored preferences, so there is never more than one device
     * and stop has nothing to cancel.
     */
    public static class SerialDeviceDiscovery implements HeadstartDeviceDiscovery {

        private Context context;


        public SerialDeviceDiscovery(Context context) {

            this.context = context;
        }


        @Override
        public String getSupportedDeviceType() {

            return DEVICE_TYPE;
        }


        @Override
        public void stop() {
        }

        
        @Override
        public Vector<DeviceDescriptor> discoverDevices(final DeviceDiscoveryListener listener, final boolean restart) throws HeadstartOperationException {

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Values are stored as strings. A non-numeric stored value makes Integer.parseInt
            // throw NumberFormatException, which is not caught here. The fallbacks (port 1, rate
            // 5, bits 8, parity 0, stop 1, flow 0, handshake 0) are raw codes passed on to
            // SerialCom as they are.
            int portId = Integer.parseInt(preferences.getString(PREFERENCE_COM_PORT, Integer.toString(1)));
            int bitRate = Integer.parseInt(preferences.getString(PREFERENCE_BAUD_RATE, Integer.toString(5)));
            int bitLength = Integer.parseInt(preferences.getString(PREFERENCE_NUMBER_OF_BITS, Integer.toString(8)));
            int parity = Integer.parseInt(preferences.getString(PREFERENCE_PARITY, Integer.toString(0)));
            int stopBit = Integer.parseInt(preferences.getString(PREFERENCE_STOP_BITS, Integer.toString(1)));
            int flowControl = Integer.parseInt(preferences.getString(PREFERENCE_FLOW_CONTROL, Integer.toString(0)));
            int handshakeControl = Integer.parseInt(preferences.getString(PREFERENCE_HANDSHAKE, Integer.toString(0)));

            // The vector always holds exactly this one descriptor.
            Vector<DeviceDescriptor> devices = new Vector<DeviceDescriptor>(1);

            DeviceDescriptor device = new DeviceDescriptor(DEVICE_TYPE, DEVICE_TYPE + portId);

            device.setAttribute(PREFERENCE_COM_PORT, Integer.toString(portId));
            device.setAttribute(PREFERENCE_BAUD_RATE, Integer.toString(bitRate));
            device.setAttribute(PREFERENCE_NUMBER_OF_BITS, Integer.toString(bitLength));
            device.setAttribute(PREFERENCE_PARITY, Integer.toString(parity));
            device.setAttribute(PREFERENCE_STOP_BITS, Integer.toString(stopBit));
            device.setAttribute(PREFERENCE_FLOW_CONTROL, Integer.toString(flowControl));
            device.setAttribute(PREFERENCE_HANDSHAKE, Integer.toString(handshakeControl));

            devices.addElement(device);
            // The listener gets the device and then completion with the same vector,
            // synchronously, before the method returns. A null listener fails here with
            // NullPointerException.
            listener.onDeviceFound(this, device);

			listener.onDiscoveryCompleted(this, devices);

            return devices;
        }
    }


    @Override
    public SyncRawConnection connect(final DeviceDescriptor descriptor) throws HeadstartOperationException{

        int portId;
        int bitRate;
        int bitLength;
        int parity;
        int stopBit;
        int flowControl;
        int handshakeControl;

        // A missing attribute reaches Integer.parseInt as null and throws, just like a non-numeric
        // one. Either way the failure becomes a HeadstartOperationException naming the descriptor,
        // and the original exception is not attached.
        try {
            portId = Integer.parseInt(descriptor.getAttribute(PREFERENCE_COM_PORT));
            bitRate = Integer.parseInt(descriptor.getAttribute(PREFERENCE_BAUD_RATE));
            bitLength = Integer.parseInt(descriptor.getAttribute(PREFERENCE_NUMBER_OF_BITS));
            parity = Integer.parseInt(descriptor.getAttribute(PREFERENCE_PARITY));
            stopBit = Integer.parseInt(descriptor.getAttribute(PREFERENCE_STOP_BITS));
            flowControl = Integer.parseInt(descriptor.getAttribute(PREFERENCE_FLOW_CONTROL));
            handshakeControl = Integer.parseInt(descriptor.getAttribute(PREFERENCE_HANDSHAKE));
        } catch (Exception e) {
            throw new HeadstartOperationException("Invalid device descriptor " + descriptor);
        }

        SerialCom sc = new SerialCom();

        logger.log(Level.FINE, new StringBuilder("SerialDeviceManager: opening serial port (").append("COM=").append(portId)
                .append("; DEVICE_MODE=").append(DeviceCommon.DEVICE_MODE_COMMON).append("; HOST=").append(DeviceCommon.DEVICE_HOST_LOCALHOST).append(")").toString());

        // The port must be opened before line parameters can be applied. Any non-zero status is
        // reported with its code.
        int status = sc.open(portId, DeviceCommon.DEVICE_MODE_COMMON, DeviceCommon.DEVICE_HOST_LOCALHOST);

        if (status != 0) {

            throw new HeadstartOperationException("Error opening serial port, errorCode=" + status);
        }

        logger.log(Level.FINE, new StringBuilder("SerialDeviceManager: connecting to serial port (").append("BAUD_RATE=").append(bitRate)
                .append("; BIT_LENGTH=").append(bitLength).append("; PARITY=").append(parity).append("; STOP_BIT=")
                .append(stopBit).append("; FLOW_CONTROL=").append(flowControl).append("; HANDSHAKE_CONTROL=")
                .append(handshakeControl).append(")").toString());

        if (!sc.connectCom(bitRate, bitLength, parity, stopBit, flowControl)) {

            // Closes the already-opened port before failing, so a failed line setup does not leave
            // it held.
            sc.close();
            throw new HeadstartOperationException("Error connecting to serial port");
        }

        // The handshake setting is applied after the line parameters. getControl is read back only
        // to be logged.
        sc.setControl(handshakeControl);

        int control = sc.getControl();

        // The returned connection owns sc from here on; its close disconnects and closes the port.
        SyncRawConnection connection = new SerialRawConnection(sc);

        logger.log(Level.FINE, "Connection to serial port created (control=" + control + ")");

        return connection;
    }
}
