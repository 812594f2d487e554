/*
 * Runs the Android bound service that owns one Headstart card-reader connection and turns its
 * callbacks into in-package broadcasts, status-bar notifications and stored results. Callers get
 * the instance through LocalBinder, call connectToDevice, and then start financial transactions or
 * XML configuration commands. Each of these runs on an AsyncTask whose worker thread blocks inside
 * the connection, while this service receives the progress callbacks as state listener, signature
 * verifier and timeout handler. Signature and timeout prompts park that worker thread with wait()
 * on the connection object until the UI answers through signatureAccept, signatureDecline or
 * timeoutHandleResult, which call notify() on the same object. The last transaction result and the
 * last XML command result are kept in the default SharedPreferences, so a screen that missed the
 * broadcast can read them later and then mark them handled.
 */
package com.braberix.headstart.android;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.braberix.headstart.R;
import com.braberix.headstart.api.BluetoothInformation;
import com.braberix.headstart.api.DeviceConnectionException;
import com.braberix.headstart.api.DeviceConnectionState;
import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceDiscoveryListener;
import com.braberix.headstart.api.DeviceException;
import com.braberix.headstart.api.DeviceLogDownloadListener;
import com.braberix.headstart.api.DeviceStateListener;
import com.braberix.headstart.api.FinancialTransactionCancelledException;
import com.braberix.headstart.api.FinancialTransactionResult;
import com.braberix.headstart.api.Headstart;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.api.SignatureVerificationException;
import com.braberix.headstart.api.SignatureVerifier;
import com.braberix.headstart.api.TimeoutException;
import com.braberix.headstart.api.TimeoutHandler;
import com.braberix.headstart.api.XMLCommandListener;
import com.braberix.headstart.api.XMLCommandResult;
import com.braberix.headstart.api.android.AndroidHeadstart;
import com.braberix.headstart.eft.DeviceState;
import com.braberix.headstart.pc.simulator.MockHeadstart;
import com.braberix.headstart.pc.simulator.Mped400SimulatorProvider;
import com.braberix.util.NotificationMgr;
import com.braberix.util.logging.ApplicationLogger;
import com.braberix.util.logging.Level;
import com.braberix.util.logging.Logger;

import java.util.Properties;
import java.util.Vector;

/**
 * Implements six listener interfaces so that it can pass itself as `this` to discovery,
 * connection, transaction and log-download calls and receive every callback in one place; state
 * shared between the callbacks and the public methods lives in the fields below.
 */
public class HeadstartService extends Service implements DeviceLogDownloadListener, DeviceStateListener, XMLCommandListener, TimeoutHandler, SignatureVerifier, DeviceDiscoveryListener {
	/**
	 * Keys for the last XML command result. saveXMLCommandResult writes them, getLastXMLResults
	 * reads them and setLastXMLCommandRequestHandled removes them; the presence of the type key,
	 * stored as a string, is what marks a result as pending.
	 */
	static final String PREFERENCE_LAST_XML_CMD_TYPE = "last_xml_cmd_type";
	static final String PREFERENCE_LAST_XML_CMD_SERIAL_NUMBER = "last_xml_cmd_serial_number";
	static final String PREFERENCE_LAST_XML_CMD_STATUS_MESSAGE = "last_xml_cmd_status_message";
	static final String PREFERENCE_LAST_XML_CMD_BATTERY_STATUS = "last_xml_cmd_battery_status";
	static final String PREFERENCE_LAST_XML_CMD_BATTERY_MV = "last_xml_cmd_battery_mv";
	static final String PREFERENCE_LAST_XML_CMD_BATTERY_CHARGING = "last_xml_cmd_battery_charging";
	static final String PREFERENCE_LAST_XML_CMD_EXTERNAL_POWER = "last_xml_cmd_external_power";
	static final String PREFERENCE_LAST_XML_CMD_OLD_BT_NAME = "last_xml_cmd_old_bt_name";
	static final String PREFERENCE_LAST_XML_CMD_BT_NAME = "last_xml_cmd_";
	static final String PREFERENCE_LAST_XML_CMD_RECONNECTION_REQUIRED = "last_xml_cmd_reconnection_required";

	/**
	 * Keys for the last financial transaction result. saveFinancialTransaction writes them,
	 * getLastTransaction rebuilds a result from them and setLastTransactionHandled removes them;
	 * the presence of the int type key marks a result as not yet handled.
	 */
	static final String PREFERENCE_LAST_FT_TYPE = "last_ft_type";
	static final String PREFERENCE_LAST_FT_OPERATION_STATUS = "last_ft_operation_status";
	static final String PREFERENCE_LAST_FT_TRANSACTION_STATUS = "last_ft_transaction_status";
	static final String PREFERENCE_LAST_FT_AMOUNT = "last_ft_amount";
	static final String PREFERENCE_LAST_FT_TRANSACTION_ID = "last_ft_transaction_id";
	static final String PREFERENCE_LAST_FT_MERCHANT_RECEIPT = "last_ft_merchant_receipt";
	static final String PREFERENCE_LAST_FT_CUSTOMER_RECEIPT = "last_ft_customer_receipt";
	static final String PREFERENCE_LAST_FT_STATUS_MESSAGE = "last_ft_status_message";
	static final String PREFERENCE_LAST_FT_TRANSACTION_TYPE = "last_ft_transaction_type";
	static final String PREFERENCE_LAST_FT_FINANCIAL_STATUS = "last_ft_financial_status";
	static final String PREFERENCE_LAST_FT_REQUESTED_AMOUNT = "last_ft_requested_amount";
	static final String PREFERENCE_LAST_FT_GRATUITY_AMOUNT = "last_ft_gratuity_amount";
	static final String PREFERENCE_LAST_FT_GRATUITY_PERCENTAGE = "last_ft_gratuity_percentage";
	static final String PREFERENCE_LAST_FT_TOTAL_AMOUNT = "last_ft_total_amount";
	static final String PREFERENCE_LAST_FT_CURRENCY = "last_ft_currency";
	static final String PREFERENCE_LAST_FT_EFT_TRANSACTION_ID = "last_ft_eft_transaction_id";
	static final String PREFERENCE_LAST_FT_EFT_TIMESTAMP = "last_ft_eft_timestamp";
	static final String PREFERENCE_LAST_FT_AUTHORISATION_CODE = "last_ft_authorisation_code";
	static final String PREFERENCE_LAST_FT_CVM = "last_ft_cvm";
	static final String PREFERENCE_LAST_FT_CARD_ENTRY_TYPE = "last_ft_card_entry_type";
	static final String PREFERENCE_LAST_FT_CARD_SCHEME_NAME = "last_ft_card_scheme_name";
	static final String PREFERENCE_LAST_FT_ERROR_MESSAGE = "last_ft_error_message";
	static final String PREFERENCE_LAST_FT_CUSTOMER_REFERENCE = "last_ft_customer_reference";
	static final String PREFERENCE_LAST_FT_DIVIDE_BY_MONTHS = "last_ft_divide_by_months";
	/**
	 * The signature text and timeout are stored while verifySignature waits, so a screen opened
	 * later can still show the prompt; they are removed together with the transaction keys, but
	 * only when a transaction type is stored.
	 */
	static final String PREFERENCE_MERCHANT_SIGNATURE_TEXT = "last_ft_merchant_signature_text";
	static final String PREFERENCE_SIGNATURE_TIMEOUT_SECONDS = "last_ft_signature_timeout_seconds";
	
	
	/**
	 * Written by ConnectToDeviceAsyncTask only after connect() succeeds, so they describe the last
	 * device that actually connected rather than the last one tried.
	 */
	public static final String PREFERENCE_LAST_USED_ADDRESS = "last_used_device_address";
	public static final String PREFERENCE_LAST_USED_NAME = "last_used_device_name";
	public static final String PREFERENCE_LAST_USED_TYPE = "last_used_device_type";

	private static final String TAG = HeadstartService.class.getSimpleName();
	private static Logger logger = ApplicationLogger.getLogger(TAG);
	/**
	 * Created in onCreate and set to null in onDestroy. The static accessors at the end treat null
	 * as "no service": getProperty returns null and setProperty and removeProperty do nothing.
	 */
	private static Properties mProperties;
	/**
	 * Holds the answer passed to timeoutHandleResult, which handleTimeout returns to the
	 * connection after it is woken.
	 */
	private boolean continueWait;
	
	/**
	 * Configuration keys. initDefaultValues fills the currency, shared secret and connection type
	 * when they are missing or empty; the connection type is later passed to getDeviceDiscovery.
	 */
	public static final String PREFERENCE_MERCHANT_NAME = "merchant_name";
	public static final String PREFERENCE_MERCHANT_EMAIL_ADDRESS = "merchant_email_address";
	public static final String PREFERENCE_DEFAULT_CURRENCY = "default_currency";
	public static final String PREFERENCE_SS_KEY = "shared_secret_key";
	/**
	 * When the simulation flag is true, initHeadstart builds a MockHeadstart and reads the delay
	 * key as a decimal string.
	 */
	public static final String PREFERENCE_SIMULATION_MODE = "mode_simulator";
	public static final String PREFERENCE_SIMULATOR_DELAY = "simulator_delay";
	public static final String PREFERENCE_CONNECTION_TYPE = "connection_type";

	/**
	 * Serial settings. setSerialDevicePreferences writes the same fixed values that
	 * getSerialDevice puts into the descriptor attributes, and the attribute names there are the
	 * same strings as these keys.
	 */
	public static final String PREFERENCE_COM_PORT = "com_port";
	public static final String PREFERENCE_BAUD_RATE = "baud_rate";
	public static final String PREFERENCE_NUMBER_OF_BITS = "number_of_bits";
	public static final String PREFERENCE_PARITY = "parity";
	public static final String PREFERENCE_STOP_BITS = "stop_bits";
	public static final String PREFERENCE_HANDSHAKE = "handshake";
	public static final String PREFERENCE_FLOW_CONTROL = "flow_control";

    public static final String ACTION_MAIN = "com.braberix.action.MAIN";

	/**
	 * ACTION_VERIFY_SIGNATURE and ACTION_HANDLE_TIMEOUT are sent by this service as broadcasts
	 * that ask the UI for an answer; the answer comes back through the public signature and
	 * timeout methods.
	 */
	public static final String ACTION_CONNECTION = "com.braberix.headstart.hal.ACTION_CONNECTION";
	public static final String ACTION_CONNECTION_PROGRESS = "com.braberix.headstart.hal.ACTION_CONNECTION_PROGRESS";
	public static final String ACTION_VERIFY_SIGNATURE = "com.braberix.headstart.hal.ACTION_VERIFY_SIGNATURE";
	public static final String ACTION_HANDLE_TIMEOUT = "com.braberix.headstart.hal.ACTION_HANDLE_TIMEOUT";
	public static final String ACTION_FT_PROGRESS = "com.braberix.headstart.hal.ACTION_FT_PROGRESS";
	public static final String ACTION_DISCOVERY = "com.braberix.headstart.hal.ACTION_DISCOVERY";
	public static final String ACTION_BLUETOOTH = "com.braberix.headstart.hal.ACTION_BLUETOOTH";
	public static final String ACTION_CONNECT_PED = "com.braberix.headstart.hal.ACTION_CONNECT_PED";
	public static final String ACTION_DISCONNECT_PED = "com.braberix.headstart.hal.ACTION_DISCONNET_PED";
	public static final String ACTION_DEVICE_PICK = "com.braberix.settings.connection.PICK";
	
	public static final String ACTION_SALE = "com.braberix.headstart.hal.ACTION_SALE";
	public static final String ACTION_SALE_VOID = "com.braberix.headstart.hal.ACTION_SALE_VOID";
	public static final String ACTION_REFUND = "com.braberix.headstart.hal.ACTION_REFUND";
	public static final String ACTION_REFUND_VOID = "com.braberix.headstart.hal.ACTION_REFUND_VOID";
	
	public static final String ACTION_CANCEL = "com.braberix.headstart.hal.ACTION_CANCEL";
	
	/**
	 * Most of the broadcasts below are limited to this app's package through setPackage before
	 * they are sent.
	 */
	public static final String BROADCAST_CONNECTION_STATE_CHANGE = "com.braberix.headstart.hal.CONNECTION_STATE_CHANGED";
	
	public static final String BROADCAST_TRANSACTION_STATE_CHANGE = "com.braberix.headstart.hal.TRANSACTION_STATE_CHANGED";
	public static final String BROADCAST_FINANCIAL_TRANSACTION_FINISHED = "com.braberix.headstart.hal.FINANCIAL_TRANSACTION_FINISHED";
	public static final String BROADCAST_XML_COMMAND_REQUEST_FINISHED = "com.braberix.headstart.hal.XML_COMMAND_REQUEST_FINISHED";
	public static final String BROADCAST_OPERATION_CANCEL = "com.braberix.headstart.hal.CANCELL";
	public static final String BROADCAST_ERROR = "com.braberix.headstart.hal.ERROR";

	public static final String BROADCAST_DEVICE_FOUND = "com.braberix.headstart.hal.CONNECTION_DEVICE_FOUND";
	public static final String BROADCAST_DISCOVERY_FINISHED = "com.braberix.headstart.hal.CONNECTION_DISCOVERY_FINISHED";
	
	/**
	 * Extra keys for the broadcasts above; the Parcelable extras hold the Parcel* wrappers built
	 * from library objects in the send methods.
	 */
	public static final String EXTRA_OPERATION_TYPE = "com.braberix.headstart.hal.extra_operation_type";
	
	public static final String EXTRA_PED_STATE = "com.braberix.headstart.hal.extra_ped_state";
	public static final String EXTRA_TRANSACTION_STATE = "com.braberix.headstart.hal.extra_transaction_state";
	public static final String EXTRA_FINANCIAL_RESULT = "com.braberix.headstart.hal.extra_financial_result";
	public static final String EXTRA_XML_COMMAND_RESULT = "com.braberix.headstart.hal.extra_xml_command_result";
	public static final String EXTRA_REMOTE_DEVICE = "com.braberix.headstart.hal.extra_remote_device";
	public static final String EXTRA_REMOTE_DEVICES = "com.braberix.headstart.hal.extra_remote_devices";
	public static final String EXTRA_MERCHANT_RECEIPT_TEXT = "com.braberix.headstart.hal.EXTRA_MERCHANT_RECEIPT_TEXT";
	public static final String EXTRA_SIGNATURE_TIMEOUT_SECONDS = "com.braberix.headstart.hal.EXTRA_SIGNATURE_TIMEOUT_SECONDS";
	public static final String EXTRA_PAYMENT_VALUE = "com.braberix.headstart.hal.extra_payment_value";
	public static final String EXTRA_PAYMENT_CURRENCY = "com.braberix.headstart.hal.extra_payment_currency";
	public static final String EXTRA_PAYMENT_TRANSACTION_ID = "com.braberix.headstart.hal.extra_payment_transaction_id";
	public static final String EXTRA_PAYMENT_CUSTOMER_REFERENCE = "com.braberix.headstart.hal.extra_customer_reference";
	public static final String EXTRA_PAYMENT_DIVIDE_BY_MONTHS = "com.braberix.headstart.hal.extra_divide_by_months";
	public static final String EXTRA_ERROR_CODE = "com.braberix.headstart.hal.extra_error_code";
	public static final String EXTRA_ERROR_DESCRIPTION = "com.braberix.headstart.hal.extra_error_description";
	public static final String EXTRA_BACK_RESULT = "com.braberix.headstart.hal.extra_back_status";
	
	public static final String BACK_ACTION_CONNECT = "com.braberix.headstart.hal.connection.back";
	public static final String BACK_ACTION_BLUETOOTH = "com.braberix.headstart.hal.bt.back";
	
	public static final int BACK_RESULT_OK = 0;
	public static final int BACK_RESULT_CANCEL = 1;
	
	
	/* Internal states */
	public static final int ADDITIONAL_DEVICE_STATE_STARTING = 100;
	/**
	 * Codes for DeviceState objects that this service builds itself, which sit in mDeviceState
	 * next to the states the connection reports through onDeviceState.
	 */
	public static final int ADDITIONAL_DEVICE_STATE_DOWNLOADING_LOGS = 101;
	public static final int ADDITIONAL_DEVICE_STATE_HANDLING_TIMEOUT = 102;
	public static final int ADDITIONAL_DEVICE_STATE_SIGNATURE_VERIFIED = 103;
	public static final int ADDITIONAL_DEVICE_STATE_DOWNLOADING_LOGS_FINISHED = 104;
	public static final int ADDITIONAL_DEVICE_STATE_FINISHED = 200;
	
	/**
	 * Default SharedPreferences, assigned in onCreate before anything reads settings; it holds
	 * both the user settings and the stored results.
	 */
	SharedPreferences mPreferences;
	
	/**
	 * Factory for discovery and connections; initHeadstart replaces it, and refresh disconnects
	 * first so that no connection from the old factory is left open.
	 */
	Headstart mHeadstart;

	/**
	 * Set by doFinancialTransaction before its task starts and cleared in the task's finally
	 * block. doXMLCommandRequest also checks it, so XML commands are dropped while a transaction
	 * runs.
	 */
	boolean mInTransaction;
	
	/**
	 * True from the STATE_START log-download callback until STATE_FINISH.
	 */
	boolean mDownloadingLogs;

	/**
	 * Set to true just before each openDeviceConnection call and never reset in this class, so it
	 * stays true even when that attempt throws.
	 */
	boolean mWasConnectionAttempt;
	
	/**
	 * Latest known device state, or null when idle. isNewTransactionAvailable needs it to be null,
	 * and the worker tasks clear it in their finally blocks.
	 */
	DeviceState mDeviceState;

	/**
	 * Last error from a transaction or XML command callback. Both kinds share this field, and both
	 * set...Handled methods clear it.
	 */
	Throwable mError;
	
	/**
	 * Device of the current or pending connection. It is assigned before the asynchronous connect
	 * finishes, and sendConnectionStateChangedBroadcast sends nothing while it is null.
	 */
	DeviceDescriptor mDevice;
	
	/**
	 * Null when there is no connection. Besides carrying the device calls, this object is the
	 * monitor that the signature and timeout waits use with wait() and notify().
	 */
	HeadstartDeviceConnection mConnection;
	
	/**
	 * Kept from the last discoverDevices call so that stopDiscoverDevices can stop the same
	 * engine.
	 */
	HeadstartDeviceDiscovery mHdd;
	
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Receipt text for the signature prompt currently in progress; set when verifySignature starts
	 * and cleared after the wait ends.
	 */
	private String mMerchantText;
	/**
	 * verifySignature resets this to false before it waits, and signatureAccept sets it to true
	 * before it notifies; a decline or no answer therefore ends in SignatureVerificationException.
	 */
	private boolean mSignatureOk;
	/**
	 * Set by signatureAccept(path) or setPath, and cleared by both set...Handled methods.
	 */
	String mPath;
	
	String mProtocolName;

	@Override
	public void onCreate() {
		logger.log(Level.FINEST, "Core service created");		
		super.onCreate();
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mProperties = new Properties();
		// Create a notification to let the user know the connection status
		NotificationMgr.init(this);
		// The service starts out showing the disconnected status until a connect succeeds.
		notifyDisconneted();
		initDefaultValues();
		initHeadstart();
	}
	
	/**
	 * Fills each of the three keys only when it is absent or stored as an empty string, so values
	 * the user chose are kept; commit writes synchronously, so initHeadstart right after sees
	 * them.
	 */
	private void initDefaultValues () {
		if ("".equals(mPreferences.getString(PREFERENCE_DEFAULT_CURRENCY, ""))) {
			mPreferences.edit().putString(PREFERENCE_DEFAULT_CURRENCY, "0826").commit();
		}
		if ("".equals(mPreferences.getString(PREFERENCE_SS_KEY, ""))) {
			mPreferences.edit().putString(PREFERENCE_SS_KEY, "FF00000000000000000000000000000000000000000000000000000000000000").commit();
		}
		if ("".equals(mPreferences.getString(PREFERENCE_CONNECTION_TYPE, ""))) {
			mPreferences.edit().putString(PREFERENCE_CONNECTION_TYPE, "BT").commit();
		}
	}
	
	/**
	 * Chooses the Headstart implementation from the simulation preference each time it runs, which
	 * is why refresh calls it after a settings change.
	 */
	private void initHeadstart() {
		boolean simulation = mPreferences.getBoolean(PREFERENCE_SIMULATION_MODE, false);
		if (simulation) {
			int delay = 0;
			// A delay that does not parse, for example "abc", leaves the delay at 0 instead of
			// failing service creation.
			try {
				delay = Integer.parseInt(mPreferences.getString(PREFERENCE_SIMULATOR_DELAY, "0"));
			} catch (NumberFormatException e) {
			}
			mHeadstart = new MockHeadstart(delay, new Mped400SimulatorProvider());
		} else {
			mHeadstart = new AndroidHeadstart(this);
		}
	}
	
	/**
	 * Drops the current connection, with its DISCONNECTED broadcast, and then rebuilds the
	 * factory. Toggling the simulation mode only takes effect after this call or after the service
	 * is recreated.
	 */
	public void refresh() {
		disconnectFromDevice();
		initHeadstart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		logger.log(Level.FINEST, "Core service destroyed");
		disconnectFromDevice();
		NotificationMgr.getInstance().cancelStatusChanged();
		mProperties = null;
	}
	
	
	/**
	 * Gets a discovery engine for the stored connection type ("BT" unless changed) and runs it on
	 * an AsyncTask with this service as listener, so found devices arrive through onDeviceFound
	 * and onDiscoveryCompleted. An error from getDeviceDiscovery is thrown to the caller; an error
	 * during discovery becomes an error broadcast.
	 */
	public void discoverDevices(boolean force) throws HeadstartOperationException {
		mHdd = mHeadstart.getDeviceDiscovery(mPreferences.getString(PREFERENCE_CONNECTION_TYPE, ""));
        DiscoveryDevicesAsyncTask taskDiscovery = new DiscoveryDevicesAsyncTask();
		taskDiscovery.execute(new DiscoveryDevicesHolder(mHdd, this, force));
	}

	/**
	 * Does nothing before the first discoverDevices call.
	 */
	public void stopDiscoverDevices() {
		if (mHdd != null) {
			mHdd.stop();
		}
	}


	public int getCurrentConnectionState() {
		// Returns DISCONNECTED when no connection exists, the state broadcast everywhere when the
		// connection is gone.
		return mConnection == null ? DeviceConnectionState.DISCONNECTED : mConnection.getState();
	}

	public boolean isInTransaction() {
		return mInTransaction;
	}
	
	public boolean isDownloadingLogs () {
		return mDownloadingLogs;
	}

	/**
	 * True only when no transaction runs and mDeviceState is null; a state left by a callback,
	 * such as a log-download state, keeps this false until something clears it.
	 */
	public boolean isNewTransactionAvailable() {
		return !mInTransaction && mDeviceState == null;
	}
	
	/**
	 * True when no transaction result is stored and no error is recorded; a pending XML command
	 * error in mError also makes this false.
	 */
	public boolean isLastTransactionHandled() {
		return getLastTransaction() == null && mError == null;
	}

	public DeviceState getDeviceState() {
		return mDeviceState;
	}

	public boolean wasConnectionAttempt() {
		return mWasConnectionAttempt;
	}
	
	/**
	 * Closes any existing connection first, which broadcasts DISCONNECTED for the old device, then
	 * records the device and protocol and opens the connection on the calling thread. Any failure
	 * to open is wrapped in HeadstartOperationException; the connect itself runs on a background
	 * task, and its result comes back only as broadcasts.
	 */
	public void connectToDevice(DeviceDescriptor device, String protocolName, byte[] encryptionKey) throws HeadstartOperationException {
		disconnectFromDevice();
		mDevice = device;
		mProtocolName = protocolName;
		try {
			mWasConnectionAttempt = true;
			mConnection = mHeadstart.openDeviceConnection(device, protocolName, encryptionKey);			
		} catch (Exception e) {
			throw new HeadstartOperationException(e);
		}
		AsyncTask<DeviceDescriptor, Void, Void> taskConnection = new ConnectToDeviceAsyncTask();
		// The task reads mConnection, which must be assigned before execute.
		taskConnection.execute(new DeviceDescriptor[] { device });
    }
    
    /**
     * Does nothing when there is no connection, so repeated calls send no extra broadcasts. The
     * broadcast must go out before mDevice is set to null, because
     * sendConnectionStateChangedBroadcast sends nothing for a null device.
     */
    public void disconnectFromDevice() {
        if (mConnection != null){            
            mConnection.disconnect();
            notifyDisconneted();
            sendConnectionStateChangedBroadcast(DeviceConnectionState.DISCONNECTED, mDevice);
            mConnection = null;
            mDevice = null;
        }
    }
    
    /**
     * Unlike disconnectFromDevice, this leaves mConnection and mDevice set after disconnecting and
     * broadcasting.
     */
    public void cancelConnectionProccess() {
        if (mConnection != null) {            
            mConnection.disconnect();
            sendConnectionStateChangedBroadcast(DeviceConnectionState.DISCONNECTED, mDevice);
            notifyDisconneted();
        }        
    }
    
    /**
     * Each of these setters and getters sends one XML command through doXMLCommandRequest with
     * this service as listener; numbers go as decimal strings, for example 30 as "30", and the
     * result arrives in onXMLCommandCompleted or onXMLCommandError.
     */
    public void setCardReaderSystemTimeout(int typeOfTimeout) {    	
    	doXMLCommandRequest(XMLCommandResult.SET_SYSTEM_TIMEOUT, Integer.toString(typeOfTimeout), this);
    }
    
    public void setCardReaderScreenTimeout(int typeOfTimeout) {
    	doXMLCommandRequest(XMLCommandResult.SET_SCREEN_TIMEOUT, Integer.toString(typeOfTimeout), this);
    }
        
    public void setSignatureTimeout(int typeOfTimeout) {    	
    	doXMLCommandRequest(XMLCommandResult.SET_SIGNATURE_TIMEOUT, Integer.toString(typeOfTimeout), this);
    }

    public void setCardReaderOperatingMode(String operatingMode) {
    	doXMLCommandRequest(XMLCommandResult.SET_OPERATING_MODE, operatingMode, this);
    }
    
    public void setCardReaderLanguage(String language) {
    	doXMLCommandRequest(XMLCommandResult.SET_LANGUAGE, language, this);
    }
    
    public void setCardReaderBTName(String name) {
    	doXMLCommandRequest(XMLCommandResult.SET_BLUETOOTH_NAME, name, this);
    }
    
    /**
     * Read commands pass a null parameter; the worker task never reads it for these types.
     */
    public void getCardReaderBTName() {
    	doXMLCommandRequest(XMLCommandResult.GET_BLUETOOTH_NAME, null, this);
    }
    
    public void getCardReaderStatus () {
    	doXMLCommandRequest(XMLCommandResult.GET_STATUS, null, this);
    }
        
    /**
     * These three operations go through doOtherTransaction, so they carry no amount or currency.
     */
    public void startFinancialInitialization() {
    	doOtherTransaction(FinancialTransactionResult.FT_TYPE_FINANCIAL_INITIALIZATION);
    }
    
    public void startStartOfDayOperation() {
    	doOtherTransaction(FinancialTransactionResult.FT_TYPE_START_OF_DAY);
    }
    
    public void startEndOfDayOperation(DeviceStateListener stateListener) {
    	doOtherTransaction(FinancialTransactionResult.FT_TYPE_END_OF_DAY);
    }
    
    /**
     * The sale overloads differ only in the optional customer reference and divide-by-months
     * values, which are passed as null when absent. This service acts as state listener, timeout
     * handler and signature verifier, so prompts reach the UI as broadcasts.
     */
    public void startSaleTransaction(int amount, String currency, boolean cardholderPresent) {
    	doFinancialTransaction(FinancialTransactionResult.FT_TYPE_SALE, amount, currency, cardholderPresent, null, null, null, this, this, this);
    }
    
    public void startSaleTransaction(int amount, String currency, boolean cardholderPresent, String customerReference) {
    	doFinancialTransaction(FinancialTransactionResult.FT_TYPE_SALE, amount, currency, cardholderPresent, null, customerReference, null, this, this, this);
    }
    
    public void startSaleTransaction(int amount, String currency, boolean cardholderPresent, String customerReference, String divideByMonths) {
    	doFinancialTransaction(FinancialTransactionResult.FT_TYPE_SALE, amount, currency, cardholderPresent, null, customerReference, divideByMonths, this, this, this);
    }
    
    /**
     * Voids carry the id of the original transaction and no customer reference or months value.
     */
    public void startSaleVoidTransaction(String originTransactionId, int amount, String currency, boolean cardholderPresent) {
    	doFinancialTransaction(FinancialTransactionResult.FT_TYPE_SALE_VOID, amount, currency, cardholderPresent, originTransactionId, null, null, this, this, this);
    }
    
    public void startRefundTransaction(int amount, String currency, boolean cardholderPresent) {
    	doFinancialTransaction(FinancialTransactionResult.FT_TYPE_REFUND, amount, currency, cardholderPresent, null, null, null, this, this, this);
    }
    
    public void startRefundTransaction(int amount, String currency, boolean cardholderPresent, String customerReference) {
    	doFinancialTransaction(FinancialTransactionResult.FT_TYPE_REFUND, amount, currency, cardholderPresent, null, customerReference, null, this, this, this);
    }

    public void startRefundVoidTransaction(String originTransactionId, int amount, String currency, boolean cardholderPresent) {
    	doFinancialTransaction(FinancialTransactionResult.FT_TYPE_REFUND_VOID, amount, currency, cardholderPresent, originTransactionId, null, null, this, this, this);
    }

    /**
     * Only asks the connection to cancel. The blocked transaction call returns on the worker
     * thread, and that thread clears mInTransaction; with no connection this does nothing.
     */
    public void cancelFinancialTransaction() throws HeadstartOperationException {
    	if (mConnection != null) {
    		logger.log(Level.FINE, "Canceling current Financial Transaction ...");
    		mConnection.cancelCurrentFinancialTransaction();    		
    	}
    }
    
    
    /**
     * Passes the library's default timeout handler and NULL_VERIFIER instead of this service, so
     * handleTimeout and verifySignature here are never reached for these operations; state still
     * comes back through onDeviceState.
     */
    private void doOtherTransaction(int type) {
    	doFinancialTransaction(type, 0, null, false, null, null, null, this, TimeoutHandler.DEFAULT_TIMEOUT_HANDLER, SignatureVerifier.NULL_VERIFIER);
    }
    
    /**
     * A request made while a transaction runs is dropped without any broadcast. Without a
     * connection it shows the disconnected notification, broadcasts DISCONNECTED (only if mDevice
     * is still set) and sends a not-connected error broadcast.
     */
    private void doFinancialTransaction(int type, int amount, String currency, boolean cardholderPresent, String originTrnId, String customerReference, String divideByMonths, DeviceStateListener stateListener, TimeoutHandler timeoutHandler, SignatureVerifier signatureVerifier) {
    	if (!isInTransaction()) {
    		if (mConnection != null) {
    			// AsyncTask takes one parameter type, so all the arguments are packed into one
    			// holder for the worker thread.
    			FtDataHolder data = new FtDataHolder();
        		data.type = type;
        		data.amount = amount; 	
        		data.currencyCode = currency;
        		data.cardHolderPresent = cardholderPresent;
        		data.originTransactionId = originTrnId;
        		data.customerReference = customerReference;
        		data.divideByMonths = divideByMonths;
        		data.stateListener = stateListener;
        		data.signatureVerifier = signatureVerifier;
        		data.timeoutHandler = timeoutHandler;
        		
	        	logger.log(Level.FINE, "Starting Financial Transaction: " + type);
	        	// Set before the task starts, so a second request made meanwhile is dropped.
	        	mInTransaction = true;
	        	FinancialTransactionAsyncTask ftAsyncTask = new FinancialTransactionAsyncTask();
	        	// execute() queues the task on AsyncTask's default serial executor, so a
	        	// transaction started after a discovery, connect or XML task waits until those
	        	// have returned.
	        	ftAsyncTask.execute(new FtDataHolder[] { data });
    		} else {
    			notifyDisconneted();
    			sendConnectionStateChangedBroadcast(DeviceConnectionState.DISCONNECTED, mDevice);
    			sendErrorBroadcast(getResources().getString(R.string.not_connected_to_ped));
    		}	    	
    	}
    }
    
    private void sendErrorBroadcast(String description) {
    	sendErrorBroadcast(description, null);
    }
    	
    /**
     * The numeric code extra is added only when a code is given, so receivers must check for its
     * presence; delivery is limited to this package.
     */
    private void sendErrorBroadcast(String description, Integer code) {
    	logger.log(Level.FINE, "Sending error broadcast:" + description);
    	Intent intent = new Intent(BROADCAST_ERROR);	    
	    intent.putExtra(EXTRA_ERROR_DESCRIPTION, description);
	    if (code != null) {
	    	intent.putExtra(EXTRA_ERROR_CODE, code.intValue());
	    }
	    intent.setPackage(getPackageName());
	    sendBroadcast(intent);
    }
    
    /**
     * Carries no extras; onTransactionError sends it for a cancelled transaction instead of an
     * error broadcast.
     */
    private void sendCancelOperationBroadcast() {
    	logger.log(Level.FINE, "Sending cancel operation broadcast:");
    	Intent intent = new Intent(BROADCAST_OPERATION_CANCEL);	    
	    sendBroadcast(intent);
    }
    
    /**
     * Sends nothing when remoteDevice is null, so callers that pass mDevice after it was cleared
     * produce no broadcast. The descriptor is wrapped in ParcelDeviceDescriptor to fit into the
     * Intent.
     */
    void sendConnectionStateChangedBroadcast(int state, DeviceDescriptor remoteDevice) {
    	logger.log(Level.FINE, "Sending connection state changed broadcast: " + remoteDevice + " going to " + state);
    	if (remoteDevice != null) {
		    Intent intent = new Intent(BROADCAST_CONNECTION_STATE_CHANGE);
		    
		    intent.putExtra(EXTRA_PED_STATE, state);
		    intent.setPackage(getPackageName());
		    ParcelDeviceDescriptor pdd = new ParcelDeviceDescriptor(remoteDevice); 
		    intent.putExtra(EXTRA_REMOTE_DEVICE, pdd);
		    sendBroadcast(intent);
	    }
    }
    
    /**
     * A null state is skipped; otherwise the state is wrapped as a ParcelDeviceState under
     * EXTRA_TRANSACTION_STATE.
     */
    void sendTransactionStateChangedBroadcast(DeviceState state) {
    	if (state != null) {
		    Intent intent = new Intent(BROADCAST_TRANSACTION_STATE_CHANGE);
		    
		    Parcelable ftr = new ParcelDeviceState(state);
		    intent.putExtra(EXTRA_TRANSACTION_STATE, ftr);
		    intent.setPackage(getPackageName());
		    sendBroadcast(intent);
	    }
    }
    
    
    /**
     * Sent even when the result is null, just without the result extra, so receivers must handle a
     * missing EXTRA_FINANCIAL_RESULT.
     */
    void sendTransactionFinishedBroadcast(FinancialTransactionResult result) {
    	Intent intent = new Intent(BROADCAST_FINANCIAL_TRANSACTION_FINISHED);
	    if (result != null) {
		    Parcelable ftr = new ParcelFinancialTransactionResult(result);
		    intent.putExtra(EXTRA_FINANCIAL_RESULT, ftr);
	    }
	    intent.setPackage(getPackageName());
	    sendBroadcast(intent);
    }
    

    /**
     * The receipt text extra is added only when it is not null; the Intent is still sent without
     * it.
     */
    void sendVerifySignatureBroadcast(String merchantText) {
    	Intent intent = new Intent(ACTION_VERIFY_SIGNATURE);
	    if (merchantText != null) {
	    	intent.putExtra(EXTRA_MERCHANT_RECEIPT_TEXT, merchantText);
	    }
	    intent.setPackage(getPackageName());
	    sendBroadcast(intent);
    }
    
    /**
     * Both extras are added only when the text and the timeout are both non-null; if either is
     * null the broadcast goes out with no extras at all.
     */
    void sendVerifySignatureBroadcast(String merchantText, String signatureTimeout) {
    	Intent intent = new Intent(ACTION_VERIFY_SIGNATURE);
	    if (merchantText != null && signatureTimeout != null) {
	    	intent.putExtra(EXTRA_MERCHANT_RECEIPT_TEXT, merchantText);
	    	intent.putExtra(EXTRA_SIGNATURE_TIMEOUT_SECONDS, signatureTimeout);
	    }
	    intent.setPackage(getPackageName());
	    sendBroadcast(intent);
    }

    /**
     * Carries no extras; the UI answers through timeoutHandleResult.
     */
    void sendHandleTimeoutBroadcast() {
    	Intent intent = new Intent(ACTION_HANDLE_TIMEOUT);
	    sendBroadcast(intent);
    }

    /**
     * A null descriptor is skipped.
     */
    void sendDeviceFoundBroadcast(DeviceDescriptor device) {
    	if (device != null) {
	    	Intent intent = new Intent(BROADCAST_DEVICE_FOUND);
		    Parcelable pdd = new ParcelDeviceDescriptor(device);
		    intent.putExtra(EXTRA_REMOTE_DEVICE, pdd);
		    intent.setPackage(getPackageName());
		    sendBroadcast(intent);
    	}
    }

    /**
     * Copies the Vector into a ParcelDeviceDescriptor array of the same size, for example three
     * found devices give a three-element array; receivers read the array under
     * EXTRA_REMOTE_DEVICE. A null Vector sends nothing, and an empty one sends an empty array.
     */
    void sendDeviceDiscoveryFinishedBroadcast(Vector<DeviceDescriptor> devices) {
    	if (devices != null) {
	    	Intent intent = new Intent(BROADCAST_DISCOVERY_FINISHED);
		    Parcelable[] pd = new ParcelDeviceDescriptor[devices.size()];
		    int i = 0;
		    for (DeviceDescriptor descriptor : devices) {
				pd[i++] = new ParcelDeviceDescriptor(descriptor);
			}
		    intent.putExtra(EXTRA_REMOTE_DEVICE, pd);
		    intent.setPackage(getPackageName());
		    sendBroadcast(intent);
    	}
    }
    
    

    /**
     * Can be non-null before the background connect has finished, because connectToDevice sets
     * mDevice first.
     */
    public DeviceDescriptor getConnectedDevice() {
    	return mDevice;
    }
    
	/**
	 * One request for the worker thread; fields that a given type does not use stay null or zero.
	 */
	private class FtDataHolder {
		public int type;
		public int amount;
		public String currencyCode;
		public boolean cardHolderPresent;		
		public DeviceStateListener stateListener;
		public SignatureVerifier signatureVerifier;
		public TimeoutHandler timeoutHandler;
		public String originTransactionId;
		public String customerReference;		
		public String divideByMonths;
	}
	
	/**
	 * Bundles the engine, the listener and the force flag so that a single AsyncTask parameter
	 * carries them.
	 */
	private class DiscoveryDevicesHolder {
		public HeadstartDeviceDiscovery hdd;
		public DeviceDiscoveryListener discoveryListener;
		public boolean force;
		
		public DiscoveryDevicesHolder(HeadstartDeviceDiscovery hdd,
				DeviceDiscoveryListener discoveryListener,
				boolean force) {
			super();
			this.hdd = hdd;
			this.discoveryListener = discoveryListener;
			this.force = force;
		}		
	}
	
	/**
	 * One XML command for the worker thread; parameter is null for the read commands.
	 */
	private class XMLDataHolder {
		public int type;
		public String parameter;
		public XMLCommandListener listener;
	}
	
	/**
	 * Connects on a worker thread. On success it shows the connected notification, broadcasts the
	 * state the connection reports and remembers the device. A HeadstartOperationException tears
	 * down the fields and broadcasts DISCONNECTED and the error; any other exception only changes
	 * the notification, leaving mConnection and mDevice set and sending no broadcast.
	 */
	private class ConnectToDeviceAsyncTask extends AsyncTask<DeviceDescriptor, Void, Void>
	{
		@Override
		protected Void doInBackground(DeviceDescriptor... params) {
			try {
				notifyConnecting();
				mConnection.connect();
				notifyConnected();
				// Reports mConnection.getState() after connect() returns, rather than assuming
				// connected.
				sendConnectionStateChangedBroadcast(mConnection.getState(), params[0]);
				// The address comes from the descriptor's "Address" attribute; commit blocks only
				// this worker thread.
				mPreferences.edit()
					.putString(PREFERENCE_LAST_USED_ADDRESS, params[0].getAttribute("Address"))
					.putString(PREFERENCE_LAST_USED_NAME, params[0].getName())
					.putString(PREFERENCE_LAST_USED_TYPE, params[0].getType())
					.commit();
			} catch (HeadstartOperationException e) { 
				logger.log(Level.SEVERE, "Error connection to device", e);
				notifyDisconneted();
				sendConnectionStateChangedBroadcast(DeviceConnectionState.DISCONNECTED, params[0]);
				sendErrorBroadcast(e.getMessage());
				mConnection = null;
				mDevice = null;
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error connection to device (other)", e);
				notifyDisconneted();			
			}
			return null;
		}		
	}
	
	/**
	 * discoverDevices runs on the shared serial executor, so later tasks wait until it returns.
	 * Only HeadstartOperationException is caught, and it is turned into an error broadcast.
	 */
	private class DiscoveryDevicesAsyncTask extends AsyncTask<DiscoveryDevicesHolder, Void, Void> {

		@Override
		protected Void doInBackground(DiscoveryDevicesHolder... params) {
			try {
				params[0].hdd.discoverDevices(params[0].discoveryListener, params[0].force);
			} catch (HeadstartOperationException e) {
				logger.log(Level.SEVERE, "Error on device discovery", e);
				sendErrorBroadcast(e.getMessage());
			}
			return null;
		}
		
	}
	
	/**
	 * Runs one financial operation chosen by type. The connection call blocks this thread while it
	 * reports through the listener, verifier and timeout handler in the holder; a type not listed
	 * makes no call. The finally block always clears the transaction flag and the state, and
	 * starts a log download when a connection remains.
	 */
	private class FinancialTransactionAsyncTask extends AsyncTask<FtDataHolder, Void, Void> {
		@Override
		protected Void doInBackground(FtDataHolder... data) {
			try {
				mInTransaction = true;
				mDeviceState = new DeviceState(ADDITIONAL_DEVICE_STATE_STARTING,
						getResources().getString(R.string.ft_starting), true);
				// Removes the previous stored result and clears mError and mPath before the new
				// run, so getLastTransaction and isLastTransactionHandled describe only this
				// operation.
				setLastTransactionHandled();
				switch (data[0].type) {
					case FinancialTransactionResult.FT_TYPE_FINANCIAL_INITIALIZATION:
						mConnection.financialInitialization(data[0].stateListener);
						// Runs the clear a second time after initialization, so any result that
						// onTransactionCompleted saved before financialInitialization returned is
						// removed again.
						setLastTransactionHandled();
						break;
					case FinancialTransactionResult.FT_TYPE_START_OF_DAY:
						mConnection.startDay(data[0].stateListener);
						break;
					case FinancialTransactionResult.FT_TYPE_END_OF_DAY:
						mConnection.endDay(data[0].stateListener);
						break;
					case FinancialTransactionResult.FT_TYPE_SALE:
						mConnection.sale(data[0].amount, data[0].currencyCode,
								data[0].cardHolderPresent, data[0].customerReference,
								data[0].divideByMonths, data[0].stateListener,
								data[0].signatureVerifier, data[0].timeoutHandler);
						break;
					case FinancialTransactionResult.FT_TYPE_SALE_VOID:
						mConnection.saleVoid(data[0].originTransactionId,
								data[0].amount, data[0].currencyCode,
								data[0].cardHolderPresent, data[0].stateListener, 
								data[0].signatureVerifier, data[0].timeoutHandler);
						break;
					case FinancialTransactionResult.FT_TYPE_REFUND:
						mConnection.refund(data[0].amount, data[0].currencyCode,
								data[0].cardHolderPresent, data[0].customerReference, 
								data[0].stateListener, data[0].signatureVerifier, data[0].timeoutHandler);
						break;
					case FinancialTransactionResult.FT_TYPE_REFUND_VOID:
						mConnection.refundVoid(data[0].originTransactionId,
								data[0].amount, data[0].currencyCode,
								data[0].cardHolderPresent, data[0].stateListener, 
								data[0].signatureVerifier, data[0].timeoutHandler);
						break;
				}
			} catch (HeadstartOperationException e) { 
				logger.log(Level.SEVERE, "Financial transaction failed", e);
				// Only connection failures drop the connection; other operation errors keep it for
				// the next request.
				if (e instanceof DeviceConnectionException) {
					notifyDisconneted();
					sendConnectionStateChangedBroadcast(DeviceConnectionState.DISCONNECTED, mDevice);
					mConnection = null;
					mDevice = null;
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error financial transaction (other)", e);			
			} finally {
				// The flag is cleared before the log download starts, and mDeviceState is set to
				// null only after downloadDeviceLog returns, so a state set by onDownloadProgress
				// during that call is overwritten here.
				mInTransaction = false;
				if (mConnection != null) {
					mConnection.downloadDeviceLog(HeadstartService.this);
				}
				mDeviceState = null;
			}
			return null;
		}
		
	}
	
	/**
	 * Runs one XML command chosen by type. doXMLCommandRequest checks mInTransaction but does not
	 * set it, so a transaction can start while a command is queued. The finally block broadcasts a
	 * FINISHED state whatever the outcome, so the UI can stop its progress display, and then
	 * clears mDeviceState.
	 */
	private class XMLCommandAsyncTask extends AsyncTask<XMLDataHolder, Void, Void> {
		
		@Override
		protected Void doInBackground(XMLDataHolder... data) {
			try {
				mDeviceState = new DeviceState(ADDITIONAL_DEVICE_STATE_STARTING,
						getResources().getString(R.string.xml_cmd_starting), true);
				// Clears the stored XML result and the shared mError and mPath, so only this
				// command's outcome remains pending.
				setLastXMLCommandRequestHandled();
				switch (data[0].type) {
				case XMLCommandResult.GET_STATUS:
					mConnection.getStatus(data[0].listener);
					break;
				case XMLCommandResult.SET_BLUETOOTH_NAME:
					mConnection.setBluetoothName(data[0].parameter, data[0].listener);
					break;
				case XMLCommandResult.GET_BLUETOOTH_NAME:
					mConnection.getBluetoothName(data[0].listener);
					break;	
				case XMLCommandResult.SET_OPERATING_MODE:
					mConnection.setOperatingMode(data[0].parameter, data[0].listener);
					break;
				case XMLCommandResult.SET_LANGUAGE:
					mConnection.setLanguage(data[0].parameter, data[0].listener);
					break;
				case XMLCommandResult.SET_SYSTEM_TIMEOUT:
					mConnection.setSystemTimeout(data[0].parameter, data[0].listener);
					break;
				case XMLCommandResult.SET_SIGNATURE_TIMEOUT:
					mConnection.setSignatureTimeout(data[0].parameter, data[0].listener);
					break;	
				case XMLCommandResult.SET_SCREEN_TIMEOUT:
					mConnection.setScreenTimeout(data[0].parameter, data[0].listener);
					break;	
				}
			} catch (HeadstartOperationException e) { 
				logger.log(Level.SEVERE, "XML Command request failed", e);
				// As in the transaction task, only a DeviceConnectionException drops the
				// connection.
				if (e instanceof DeviceConnectionException) {
					notifyDisconneted();
					sendConnectionStateChangedBroadcast(DeviceConnectionState.DISCONNECTED, mDevice);
					mConnection = null;
					mDevice = null;
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error XML Command request (other)", e);					
			} finally {
				// The FINISHED state is built and broadcast even after a failure or an unknown
				// type; the error itself arrives separately through onXMLCommandError or the log.
				mDeviceState = new DeviceState(ADDITIONAL_DEVICE_STATE_FINISHED,
						getResources().getString(R.string.xml_cmd_completed), true);						
				sendTransactionStateChangedBroadcast(mDeviceState);
				mDeviceState = null;
			}
			return null;
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}
	
	/**
	 * Hands out the service instance directly, so it works only for clients in the same process.
	 */
	public class LocalBinder extends Binder {
        public HeadstartService getService() {
            return HeadstartService.this;
        }
    }
		

	/**
	 * Dropped without any broadcast while a financial transaction runs; otherwise it reports
	 * not-connected the same way as doFinancialTransaction.
	 */
	private void doXMLCommandRequest(int type, String parameter, XMLCommandListener listener) {
    	if (!isInTransaction()) {
    		if (mConnection != null) {
    			XMLDataHolder data = new XMLDataHolder();
        		data.type = type;
        		data.parameter = parameter;
        		data.listener = listener;
	        	logger.log(Level.FINE, "Starting XML Command Request: " + type);
	        	XMLCommandAsyncTask xmlCmdAsyncTask = new XMLCommandAsyncTask();
	        	xmlCmdAsyncTask.execute(new XMLDataHolder[] { data });	        	
    		} else {
    			notifyDisconneted();
    			sendConnectionStateChangedBroadcast(DeviceConnectionState.DISCONNECTED, mDevice);
    			sendErrorBroadcast(getResources().getString(R.string.not_connected_to_ped));
    		}    	
    	}
    }
	
	/**
	 * The scalar fields are always written. The Bluetooth fields are written only when present, so
	 * a GET_STATUS result with no btInfo stores no Bluetooth keys; setLastXMLCommandRequestHandled
	 * runs before each command, so no earlier values remain to be read in their place.
	 */
	void saveXMLCommandResult(XMLCommandResult xmlCommandResult) {
		SharedPreferences.Editor editor = mPreferences.edit();
		// The type is read back as a string, so it is stored as one
		editor.putString(PREFERENCE_LAST_XML_CMD_TYPE, Integer.toString(xmlCommandResult.type));
		editor.putInt(PREFERENCE_LAST_XML_CMD_BATTERY_MV, xmlCommandResult.batteryMv);
		editor.putInt(PREFERENCE_LAST_XML_CMD_BATTERY_STATUS, xmlCommandResult.batteryStatus);
		editor.putBoolean(PREFERENCE_LAST_XML_CMD_BATTERY_CHARGING, xmlCommandResult.batteryCharging);
		editor.putBoolean(PREFERENCE_LAST_XML_CMD_EXTERNAL_POWER, xmlCommandResult.externalPower);
		editor.putString(PREFERENCE_LAST_XML_CMD_SERIAL_NUMBER, xmlCommandResult.serialNumber);
		editor.putString(PREFERENCE_LAST_XML_CMD_STATUS_MESSAGE, xmlCommandResult.statusMessage);
		if (xmlCommandResult.btInfo != null) {
			if (xmlCommandResult.btInfo.bTReconnectRequired != null) {
				// bTReconnectRequired is a Boolean and is unboxed only after the null check.
				editor.putBoolean(PREFERENCE_LAST_XML_CMD_RECONNECTION_REQUIRED, xmlCommandResult.btInfo.bTReconnectRequired);
			}
			if (xmlCommandResult.btInfo.bluetoothName != null) {
				editor.putString(PREFERENCE_LAST_XML_CMD_BT_NAME, xmlCommandResult.btInfo.bluetoothName);
			}
			if (xmlCommandResult.btInfo.oldBluetoothName != null) {
				editor.putString(PREFERENCE_LAST_XML_CMD_OLD_BT_NAME, xmlCommandResult.btInfo.oldBluetoothName);
			}
		}
		editor.commit();
	}
	
	/**
	 * Returns null when no type is stored; the default "-1" is the "none" sentinel. Otherwise it
	 * always builds a BluetoothInformation, so missing Bluetooth keys read as false or null and
	 * missing battery values read as 0.
	 */
	public XMLCommandResult getLastXMLResults() {
		XMLCommandResult result = null;
		// Only saveXMLCommandResult writes this key, and it stores Integer.toString output, so
		// parsing the stored value succeeds.
		int type = Integer.parseInt(mPreferences.getString(PREFERENCE_LAST_XML_CMD_TYPE, "-1"));		
		if (type != -1) {
			BluetoothInformation btInfo = new BluetoothInformation();
			btInfo.bTReconnectRequired = mPreferences.getBoolean(PREFERENCE_LAST_XML_CMD_RECONNECTION_REQUIRED, false);
			btInfo.bluetoothName = mPreferences.getString(PREFERENCE_LAST_XML_CMD_BT_NAME, null);
			btInfo.oldBluetoothName = mPreferences.getString(PREFERENCE_LAST_XML_CMD_OLD_BT_NAME, null);
			result = new XMLCommandResult(type, 
					btInfo, 
					mPreferences.getString(PREFERENCE_LAST_XML_CMD_STATUS_MESSAGE, ""),
					mPreferences.getString(PREFERENCE_LAST_XML_CMD_SERIAL_NUMBER, ""), 
					mPreferences.getInt(PREFERENCE_LAST_XML_CMD_BATTERY_STATUS, 0), 
					mPreferences.getInt(PREFERENCE_LAST_XML_CMD_BATTERY_MV, 0), 
					mPreferences.getBoolean(PREFERENCE_LAST_XML_CMD_BATTERY_CHARGING, false), 
					mPreferences.getBoolean(PREFERENCE_LAST_XML_CMD_EXTERNAL_POWER, false));
		}
		return result;
	}
	
	
	/**
	 * Always clears mPath and mError, which are shared with transactions, but removes the stored
	 * keys only when a type is stored.
	 */
	public void setLastXMLCommandRequestHandled() {
		mPath = null;
		mError = null;	
		int type = Integer.parseInt(mPreferences.getString(PREFERENCE_LAST_XML_CMD_TYPE, "-1"));
		if (type != -1) {			
	    	SharedPreferences.Editor editor = mPreferences.edit(); 
			editor.remove(PREFERENCE_LAST_XML_CMD_TYPE);
			editor.remove(PREFERENCE_LAST_XML_CMD_SERIAL_NUMBER);
			editor.remove(PREFERENCE_LAST_XML_CMD_STATUS_MESSAGE);
			editor.remove(PREFERENCE_LAST_XML_CMD_BATTERY_STATUS);
			editor.remove(PREFERENCE_LAST_XML_CMD_BATTERY_MV);
			editor.remove(PREFERENCE_LAST_XML_CMD_BATTERY_CHARGING);
			editor.remove(PREFERENCE_LAST_XML_CMD_EXTERNAL_POWER);
			editor.remove(PREFERENCE_LAST_XML_CMD_OLD_BT_NAME);
			editor.remove(PREFERENCE_LAST_XML_CMD_BT_NAME);
			editor.remove(PREFERENCE_LAST_XML_CMD_RECONNECTION_REQUIRED);					
			editor.commit();
	    }
	}

	@Override
	public void onXMLCommandCompleted(HeadstartDeviceConnection currentConnection, XMLCommandResult xmlCommandResult) {
		logger.log(Level.FINE, "XML Command request completed");
		saveXMLCommandResult(xmlCommandResult);
		sendXMLCommandRequestFinishedBroadcast(xmlCommandResult);
		
	}
	
	@Override
	public void onXMLCommandError(HeadstartDeviceConnection currentConnection, Throwable throwable) {
		logger.log(Level.FINE, "XML Command request error:" + throwable);
		mError = throwable;
		if (throwable instanceof DeviceException) {
			sendErrorBroadcast(throwable.getMessage(), ((DeviceException)throwable).code);
		} else {
			sendErrorBroadcast(throwable.getMessage());
		}
		
	}
	
	/**
	 * The stored result and mError are checked together, so a pending transaction error also makes
	 * this false.
	 */
	public boolean isLastXMLRequestHandled() {
		return getLastXMLResults() == null && mError == null;
	}
	
	/**
	 * A null result still sends the broadcast, just without the result extra.
	 */
	void sendXMLCommandRequestFinishedBroadcast(XMLCommandResult result) {
    	Intent intent = new Intent(BROADCAST_XML_COMMAND_REQUEST_FINISHED);
		if (result != null) {
			Parcelable xcr = new ParcelXmlCommandResult(result);
			intent.putExtra(EXTRA_XML_COMMAND_RESULT, xcr);
		}
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
    }
	
	/**
	 * The nullable Integer fields are written only when set. String fields are written as they
	 * are, and putString with null removes the key, so getLastTransaction later reads such a field
	 * as "".
	 */
	void saveFinancialTransaction(FinancialTransactionResult result) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(PREFERENCE_LAST_FT_TYPE, result.type);
		editor.putInt(PREFERENCE_LAST_FT_OPERATION_STATUS, result.operationStatus);
		editor.putInt(PREFERENCE_LAST_FT_TRANSACTION_STATUS, result.transactionStatus);
		editor.putInt(PREFERENCE_LAST_FT_AMOUNT, result.authorizedAmount);
		editor.putString(PREFERENCE_LAST_FT_TRANSACTION_ID, result.transactionId);
		editor.putString(PREFERENCE_LAST_FT_MERCHANT_RECEIPT, result.merchantReceipt);
		editor.putString(PREFERENCE_LAST_FT_CUSTOMER_RECEIPT, result.customerReceipt);
		editor.putString(PREFERENCE_LAST_FT_CURRENCY, result.currency);
		editor.putString(PREFERENCE_LAST_FT_STATUS_MESSAGE, result.statusMessage);
		editor.putString(PREFERENCE_LAST_FT_TRANSACTION_TYPE, result.transactionType);
		editor.putString(PREFERENCE_LAST_FT_FINANCIAL_STATUS, result.financialStatus);
		if (result.requestAmount != null) {
			editor.putInt(PREFERENCE_LAST_FT_REQUESTED_AMOUNT, result.requestAmount.intValue());
		}
		if (result.gratuityAmount != null) {
			editor.putInt(PREFERENCE_LAST_FT_GRATUITY_AMOUNT, result.gratuityAmount.intValue());
		}
		if (result.gratuityPercentage != null) {
			editor.putInt(PREFERENCE_LAST_FT_GRATUITY_PERCENTAGE, result.gratuityPercentage.intValue());
		}
		if (result.totalAmount != null) {
			editor.putInt(PREFERENCE_LAST_FT_TOTAL_AMOUNT, result.totalAmount.intValue());
		}
		editor.putString(PREFERENCE_LAST_FT_EFT_TRANSACTION_ID, result.eftTransactionId);
		editor.putString(PREFERENCE_LAST_FT_EFT_TIMESTAMP, result.eftTimestamp);
		editor.putString(PREFERENCE_LAST_FT_AUTHORISATION_CODE, result.authorisationCode);
		editor.putString(PREFERENCE_LAST_FT_CVM, result.cvm);
		editor.putString(PREFERENCE_LAST_FT_CARD_ENTRY_TYPE, result.cardEntryType);
		editor.putString(PREFERENCE_LAST_FT_CARD_SCHEME_NAME, result.cardSchemeName);
		editor.putString(PREFERENCE_LAST_FT_ERROR_MESSAGE, result.errorMessage);
		if (result.customerReference != null) {
			editor.putString(PREFERENCE_LAST_FT_CUSTOMER_REFERENCE, result.customerReference);
		}
		if (result.budgetNumber != null) {
			editor.putString(PREFERENCE_LAST_FT_DIVIDE_BY_MONTHS, result.budgetNumber);
		}
		editor.commit();
	}
	
	
	/**
	 * Returns null when no type is stored. Missing optional amounts come back as 0 rather than
	 * null, so a sale with no gratuity reads gratuityAmount 0; the type is assigned after
	 * construction because the constructor does not take it.
	 */
	public FinancialTransactionResult getLastTransaction() {
		int type = mPreferences.getInt(PREFERENCE_LAST_FT_TYPE, -1);
		FinancialTransactionResult result = null;
		if (type != -1) {
			result = new FinancialTransactionResult(mPreferences.getInt(PREFERENCE_LAST_FT_OPERATION_STATUS, 0), 
					mPreferences.getInt(PREFERENCE_LAST_FT_TRANSACTION_STATUS, 0), 
					mPreferences.getInt(PREFERENCE_LAST_FT_AMOUNT, 0), 
					mPreferences.getString(PREFERENCE_LAST_FT_TRANSACTION_ID, ""), 
					mPreferences.getString(PREFERENCE_LAST_FT_MERCHANT_RECEIPT, ""), 
					mPreferences.getString(PREFERENCE_LAST_FT_CUSTOMER_RECEIPT, ""),
					mPreferences.getString(PREFERENCE_LAST_FT_STATUS_MESSAGE, ""),
					mPreferences.getString(PREFERENCE_LAST_FT_TRANSACTION_TYPE, ""),
					mPreferences.getString(PREFERENCE_LAST_FT_FINANCIAL_STATUS, ""),
					Integer.valueOf(mPreferences.getInt(PREFERENCE_LAST_FT_REQUESTED_AMOUNT, 0)),
					Integer.valueOf(mPreferences.getInt(PREFERENCE_LAST_FT_GRATUITY_AMOUNT, 0)),
					Integer.valueOf(mPreferences.getInt(PREFERENCE_LAST_FT_GRATUITY_PERCENTAGE, 0)),
					Integer.valueOf(mPreferences.getInt(PREFERENCE_LAST_FT_TOTAL_AMOUNT, 0)),
					mPreferences.getString(PREFERENCE_LAST_FT_CURRENCY, ""),
					mPreferences.getString(PREFERENCE_LAST_FT_EFT_TRANSACTION_ID, ""),
					mPreferences.getString(PREFERENCE_LAST_FT_EFT_TIMESTAMP, ""),
					mPreferences.getString(PREFERENCE_LAST_FT_AUTHORISATION_CODE, ""),
					mPreferences.getString(PREFERENCE_LAST_FT_CVM, ""),
					mPreferences.getString(PREFERENCE_LAST_FT_CARD_ENTRY_TYPE, ""),
					mPreferences.getString(PREFERENCE_LAST_FT_CARD_SCHEME_NAME, ""),
					mPreferences.getString(PREFERENCE_LAST_FT_ERROR_MESSAGE, ""),
					mPreferences.getString(PREFERENCE_LAST_FT_CUSTOMER_REFERENCE, ""),
					mPreferences.getString(PREFERENCE_LAST_FT_DIVIDE_BY_MONTHS, ""));
			result.type = type;
			
		} 
		return result;
	}
	
	/**
	 * Always clears mPath and mError. It removes the transaction keys, including the signature
	 * text and timeout, only when a transaction type is stored.
	 */
	public void setLastTransactionHandled() {
		mPath = null;
		mError = null;		
		int type = mPreferences.getInt(PREFERENCE_LAST_FT_TYPE, -1);
		if (type != -1) {			
	    	SharedPreferences.Editor editor = mPreferences.edit(); 
			editor.remove(PREFERENCE_LAST_FT_TYPE);
			editor.remove(PREFERENCE_LAST_FT_OPERATION_STATUS);
			editor.remove(PREFERENCE_LAST_FT_TRANSACTION_STATUS);
			editor.remove(PREFERENCE_LAST_FT_AMOUNT);
			editor.remove(PREFERENCE_LAST_FT_TRANSACTION_ID);
			editor.remove(PREFERENCE_LAST_FT_MERCHANT_RECEIPT);
			editor.remove(PREFERENCE_LAST_FT_CUSTOMER_RECEIPT);
			editor.remove(PREFERENCE_LAST_FT_STATUS_MESSAGE);
			editor.remove(PREFERENCE_LAST_FT_TRANSACTION_TYPE);
			editor.remove(PREFERENCE_LAST_FT_FINANCIAL_STATUS);			
			editor.remove(PREFERENCE_LAST_FT_REQUESTED_AMOUNT);
			editor.remove(PREFERENCE_LAST_FT_GRATUITY_AMOUNT);
			editor.remove(PREFERENCE_LAST_FT_GRATUITY_PERCENTAGE);
			editor.remove(PREFERENCE_LAST_FT_TOTAL_AMOUNT);
			editor.remove(PREFERENCE_LAST_FT_CURRENCY);
			editor.remove(PREFERENCE_LAST_FT_EFT_TRANSACTION_ID);
			editor.remove(PREFERENCE_LAST_FT_EFT_TIMESTAMP);
			editor.remove(PREFERENCE_LAST_FT_AUTHORISATION_CODE);
			editor.remove(PREFERENCE_LAST_FT_CVM);
			editor.remove(PREFERENCE_LAST_FT_CARD_ENTRY_TYPE);
			editor.remove(PREFERENCE_LAST_FT_CARD_SCHEME_NAME);
			editor.remove(PREFERENCE_LAST_FT_ERROR_MESSAGE);
			editor.remove(PREFERENCE_LAST_FT_CUSTOMER_REFERENCE);
			editor.remove(PREFERENCE_LAST_FT_DIVIDE_BY_MONTHS);
			editor.remove(PREFERENCE_MERCHANT_SIGNATURE_TEXT);
			editor.remove(PREFERENCE_SIGNATURE_TIMEOUT_SECONDS);
			editor.commit();
	    }
	}
	
	/**
	 * May also return an XML command error, because both kinds of error share mError.
	 */
	public Throwable getLastTransactionError() {		
		return mError;
	}
	
	/**
	 * Called by the timed verifySignature so the countdown value outlives the broadcast.
	 */
	void saveSignatureTimeoutSeconds (String seconds) {
		mPreferences.edit().putString(PREFERENCE_SIGNATURE_TIMEOUT_SECONDS, seconds).commit();
	}
	
	public String getSignatureTimeoutSeconds() {
		return mPreferences.getString(PREFERENCE_SIGNATURE_TIMEOUT_SECONDS, null);
	}
	
	void saveSignatureVerificationText(String txt) {
		mPreferences.edit().putString(PREFERENCE_MERCHANT_SIGNATURE_TEXT, txt).commit();
	}
	
	public String getSignatureVerificationText() {			
		return mPreferences.getString(PREFERENCE_MERCHANT_SIGNATURE_TEXT, null);
	}
	
	public String getPath() {
		return mPath;
	}

	public void setPath(String path) {
		this.mPath = path;
	}
	
	/**
	 * Builds a fixed COM descriptor on port 1 with fixed line settings, and writes the same values
	 * into the serial preferences as a side effect, so the settings screen and the descriptor
	 * agree.
	 */
	public DeviceDescriptor getSerialDevice() {
		DeviceDescriptor descriptor = new DeviceDescriptor("COM", Integer.toString(1));
		descriptor.setAttribute("com_port", Integer.toString(1));
		descriptor.setAttribute("baud_rate", Integer.toString(5));
		descriptor.setAttribute("number_of_bits", Integer.toString(8));
		descriptor.setAttribute("parity", Integer.toString(0));
		descriptor.setAttribute("stop_bits", Integer.toString(1));
		descriptor.setAttribute("flow_control", Integer.toString(0));
		descriptor.setAttribute("handshake", Integer.toString(0));		
		setSerialDevicePreferences();
		return descriptor;
		
	}
	
	private void setSerialDevicePreferences() {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(PREFERENCE_COM_PORT, Integer.toString(1));
		editor.putString(PREFERENCE_BAUD_RATE, Integer.toString(5));
		editor.putString(PREFERENCE_NUMBER_OF_BITS, Integer.toString(8));
		editor.putString(PREFERENCE_PARITY, Integer.toString(0));	
		editor.putString(PREFERENCE_STOP_BITS, Integer.toString(1));
		editor.putString(PREFERENCE_HANDSHAKE, Integer.toString(0));
		editor.putString(PREFERENCE_FLOW_CONTROL, Integer.toString(0));
		editor.commit();
	}
	
	/**
	 * All three helpers replace the same status notification; "connecting" still uses the
	 * disconnected icon until connect() succeeds.
	 */
	private void notifyDisconneted() {		
		NotificationMgr.getInstance().notifyStatusChanged(null, ACTION_MAIN, getResources().getString(R.string.disconnected), R.drawable.status_disconnected, null);
	}
	
	private void notifyConnecting() {
		NotificationMgr.getInstance().notifyStatusChanged(null, ACTION_MAIN, getResources().getString(R.string.connecting), R.drawable.status_disconnected, null);
	}
	
	private void notifyConnected() {		
		NotificationMgr.getInstance().notifyStatusChanged(null, ACTION_MAIN, getResources().getString(R.string.connected), R.drawable.status_connected, null);
	}

	@Override
	public void onDownloadProgress(int progress) {
		// Any progress other than start and finish only restores the connection notification.
		switch (progress) {
		// The start case sets the flag, the notification and a non-cancellable state together, so
		// isDownloadingLogs and the broadcast agree.
		case STATE_START: {
			mDownloadingLogs = true;
			String message = getResources().getString(R.string.logs_download);
			NotificationMgr.getInstance().notifyStatusChanged(null, ACTION_MAIN, message, R.drawable.status_connected, null);
			mDeviceState = new DeviceState(ADDITIONAL_DEVICE_STATE_DOWNLOADING_LOGS,
					message, false);
			sendTransactionStateChangedBroadcast(mDeviceState);
			break;			
		}
		// The finish case broadcasts the finished state and clears the flag, but leaves the
		// notification unchanged; a later progress value other than start or finish restores it.
		case STATE_FINISH: {
			String message = getResources().getString(R.string.logs_download_finish);
			mDeviceState = new DeviceState(ADDITIONAL_DEVICE_STATE_DOWNLOADING_LOGS_FINISHED,
					message, false);
			mDownloadingLogs = false;
			sendTransactionStateChangedBroadcast(mDeviceState);
			break;
		}
		default: {
			//Restore standard notification
			if (mConnection != null) {
				notifyConnected();
			} else {
				notifyDisconneted();
			}
			break;
		}
		}
	}
	
	@Override
	public void onDeviceFound(HeadstartDeviceDiscovery discoveryEngine, DeviceDescriptor deviceDescriptor) {
		sendDeviceFoundBroadcast(deviceDescriptor);
		
	}

	@Override
	public void onDiscoveryCompleted(HeadstartDeviceDiscovery discoveryEngine, Vector deviceDescriptors) {
		sendDeviceDiscoveryFinishedBroadcast(deviceDescriptors);		
	}
	
	/**
	 * The no-argument form accepts the signature without a stored path.
	 */
	public void signatureAccept () {
		signatureAccept(null);
	}
	
	/**
	 * mPath and mSignatureOk are set before notify, so the thread woken in verifySignature reads
	 * them after it leaves the wait. Without a connection this only records the values.
	 */
	public void signatureAccept (String path) {
		mPath = path;
		mSignatureOk = true;
		if (mConnection != null) {
			synchronized (mConnection) {
				mConnection.notify();				
			}
		}
	}
	
	/**
	 * Wakes the waiting verifier with mSignatureOk false, which makes verifySignature throw
	 * SignatureVerificationException.
	 */
	public void signatureDecline() {
		mSignatureOk = false;
		if (mConnection != null) {
			synchronized (mConnection) {
				mConnection.notify();
			}
		}		
	}

	@Override
	public void verifySignature(HeadstartDeviceConnection currentConnection, String merchantReceiptData) throws SignatureVerificationException {
		mSignatureOk = false;
		mMerchantText = merchantReceiptData;
		saveSignatureVerificationText(mMerchantText);
		Bundle b = new Bundle();
		b.putString(EXTRA_MERCHANT_RECEIPT_TEXT, merchantReceiptData);
		NotificationMgr.getInstance().notifyStatusChanged(null, ACTION_MAIN, getResources().getString(R.string.sv_notification_text), R.drawable.status_connected, b);
		sendVerifySignatureBroadcast(merchantReceiptData);
		synchronized (mConnection) {
			try {
				mConnection.wait();
			} catch (InterruptedException e) {
				throw new SignatureVerificationException();
			}					
		}
		// The verified state is set even when the signature was declined, before the exception is
		// thrown.
		mDeviceState = new DeviceState(ADDITIONAL_DEVICE_STATE_SIGNATURE_VERIFIED, getResources().getString(R.string.sv_signature_verified), false);
		mMerchantText = null;
		if (!mSignatureOk) {
			throw new SignatureVerificationException();
		}
	}
	
	@Override
	public void verifySignature(HeadstartDeviceConnection currentConnection, String merchantReceiptData, int signatureWaitingTimeout) throws SignatureVerificationException {
		mSignatureOk = false;
		mMerchantText = merchantReceiptData;
		String seconds = Integer.toString(signatureWaitingTimeout);
		saveSignatureTimeoutSeconds(seconds);
		saveSignatureVerificationText(mMerchantText);
		Bundle b = new Bundle();
		b.putString(EXTRA_MERCHANT_RECEIPT_TEXT, merchantReceiptData);
		b.putString(EXTRA_SIGNATURE_TIMEOUT_SECONDS, seconds);
		NotificationMgr.getInstance().notifyStatusChanged(null, ACTION_MAIN, getResources().getString(R.string.sv_notification_text), R.drawable.status_connected, b);
		sendVerifySignatureBroadcast(merchantReceiptData, seconds);
		synchronized (mConnection) {
			try {
				mConnection.wait();
			} catch (InterruptedException e) {
				throw new SignatureVerificationException();
			}					
		}
		mDeviceState = new DeviceState(ADDITIONAL_DEVICE_STATE_SIGNATURE_VERIFIED, getResources().getString(R.string.sv_signature_verified), false);
		mMerchantText = null;
		if (!mSignatureOk) {
			throw new SignatureVerificationException();
		}
	}
	
	/**
	 * Stores the answer before notify, so handleTimeout returns it once woken; true means keep
	 * waiting.
	 */
	public void timeoutHandleResult(boolean result) {
		continueWait = result;
		if (mConnection != null) {
			synchronized (mConnection) {
				mConnection.notify();								
			}
		}
	}
		
	@Override
	public boolean handleTimeout(TimeoutException timeoutException) {
		sendHandleTimeoutBroadcast();
		String statusMessage = getResources().getString(R.string.th_waiting_timeout_handling);
		DeviceState backup = mDeviceState;
		mDeviceState = new DeviceState(ADDITIONAL_DEVICE_STATE_HANDLING_TIMEOUT,
				statusMessage, false);
		NotificationMgr.getInstance().notifyStatusChanged(null, ACTION_MAIN, statusMessage, R.drawable.status_connected, null);
		synchronized(mConnection) {
			try {
				mConnection.wait();
			} catch (InterruptedException e) {
				//Do nothing
			}
		}
		mDeviceState = backup;
		// Notify the restored state
		NotificationMgr.getInstance().notifyStatusChanged(null, ACTION_MAIN, mDeviceState.getStatusMessage(), R.drawable.status_connected, null);
		logger.log(Level.FINE, "Timeout handled: " + (continueWait ? "waiting more time" : "cancelling connection"));
		return continueWait;		
	}

	@Override
	public void onDeviceState(HeadstartDeviceConnection currentConnection,
			DeviceState state) {
		mDeviceState = state;
		logger.log(Level.FINE, "Financial Transaction state changed: " + state.getState() + "=" + state.getStatusMessage());
		NotificationMgr.getInstance().notifyStatusChanged(null, ACTION_MAIN, state.getStatusMessage(), R.drawable.status_connected, null);
		sendTransactionStateChangedBroadcast(state);
	}

	@Override
	public void onTransactionCompleted(HeadstartDeviceConnection currentConnection, FinancialTransactionResult transactionResult) {
		logger.log(Level.FINE, "Financial Transaction completed");
		saveFinancialTransaction(transactionResult);		
		sendTransactionFinishedBroadcast(transactionResult);		
	}

	@Override
	public void onTransactionError(HeadstartDeviceConnection currentConnection, Throwable throwable) {
		logger.log(Level.FINE, "Financial Transaction error:" + throwable);
		if (throwable instanceof FinancialTransactionCancelledException) {
			sendCancelOperationBroadcast();
		} else {
			mError = throwable;	
			if (throwable instanceof DeviceException) {
				sendErrorBroadcast(throwable.getMessage(), ((DeviceException)throwable).code);
			} else {
				sendErrorBroadcast(throwable.getMessage());
			}
		}
	}

	/**
	 * The static accessors lock on the class, so they may be called from any thread; the values
	 * live only in memory while the service exists.
	 */
	public static synchronized String getProperty(String key) {
		return mProperties == null ? null : mProperties.getProperty(key);
	}

	public static synchronized void setProperty(String key, String value) {
		if(mProperties != null) {
			mProperties.setProperty(key, value);
		}
	}

	public static synchronized void removeProperty(String key) {
		if(mProperties != null) {
			mProperties.remove(key);
		}
	}
	

}
