/*
 * Simulates a payment terminal library without hardware. MockHeadstart offers fixed Bluetooth and
 * serial device lists through MockDiscovery, and opens at most one MockConnection at a time. That
 * connection plays back a chain of simulated steps, producing financial results, device states,
 * signature prompts or errors. Each financial call first stores a context in the shared
 * SimulationProvider, then asks it for the step chain of its transaction type, and hands that
 * chain to doTransaction, which walks it with a fixed pause per step. A connection must be opened
 * and then connected before any transaction or XML command, and disconnect frees the slot so
 * another connection can be opened.
 */
package com.braberix.headstart.pc.simulator;

import com.braberix.headstart.api.BluetoothInformation;
import com.braberix.headstart.api.ConnectionStateChangeListener;
import com.braberix.headstart.api.DeviceConnectionState;
import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceDiscoveryListener;
import com.braberix.headstart.api.DeviceInformation;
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
import com.braberix.headstart.api.TimeoutHandler;
import com.braberix.headstart.api.XMLCommandListener;
import com.braberix.headstart.api.XMLCommandResult;
import com.braberix.headstart.eft.DeviceState;
import com.braberix.headstart.eft.OperationStatus;
import com.braberix.headstart.eft.TransactionStatus;
import com.braberix.headstart.spi.ISO4217CurrencyCodes;
import com.braberix.util.logging.ApplicationLogger;
import com.braberix.util.logging.Level;
import com.braberix.util.logging.Logger;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class MockHeadstart implements Headstart {
	
	/**
	 * Pause in milliseconds that the no-argument constructor uses both for discovery and for every
	 * connection step.
	 */
	static final long DEFAULT_DELAY = 1000;
	static final String VERSION = "2.0";
	static final String PROTOCOL_NAME = "EFT";
	static final Logger logger = ApplicationLogger.getLogger(MockHeadstart.class.getName());
	/**
	 * Looked up by transaction type code, so each FT_TYPE constant passed to doTransaction must
	 * equal the position of its name here.
	 */
	static final String [] typeNames = { "Financial initialization", "Sale", "Sale void", "Refund", "Refund void", "Start of day", "End of day" };
	/**
	 * Looked up by financial status code, with position zero holding an empty name.
	 */
	static final String [] financialStatusNames = { "", "Approved", "Declined", "Processed", "Not processed"};	
	/**
	 * Indexed by operation status code. INVALID_SIGNATURE is used directly for a rejected signature,
	 * so entries must not be reordered.
	 */
	static final String [] operationStatusNames = { "", "", "Invalid data", "Processing error",
    "Command is not allowed in current state", "Not initialized", "Connection timeout", "Connection error",
    "Error sending data", "Error receiving data", "No data available", "Transaction is not allowed", 
    "Currency not supported", "Host is anavailable", "Card reader error", "Failed to read card data",
    "Inavlid card", "Timeout waiting for user input", "User cancelled the transaction", "Signature is not valid", "Shared Secret invalid" };	
	/**
	 * Format arguments in order are: transaction id, type name, status name, the timestamp twice
	 * (date, then time, because each specifier consumes its own argument), whole units, two-digit
	 * cents and currency abbreviation. {COPY_RECEIPT} stays as literal text.
	 */
	static final String RECEIPT_TEMPLATE = "<p>{COPY_RECEIPT}<p><p>Financial transaction #<b>%s</b></p><p>Type: <b>%s</b></p><p>Status: <b>%s</b></p><p>Time: <b>%tD %tT</b></p><p>Amount: <b>%s.%s %s</b></p><p>Card number: <b>**** **** **** ****</b></p>";
	/**
	 * Takes the same arguments as the receipt template except the status name, because a signature
	 * slip has no status line.
	 */
	static final String SIGNATURE_TEMPLATE = "<p>{COPY_RECEIPT}<p><p>Financial transaction #<b>%s</b></p><p>Type: <b>%s</b></p><p>Time: <b>%tD %tT</b></p><p>Amount: <b>%s.%s %s</b></p><p>Card number: <b>**** **** **** ****</b></p><p>Please sign: ___________________</p>";

	// device state code -> human readable description
	private static final Map<Integer, String> DEVICE_STATE_DESCRIPTION;
	static {
		// A code missing from this map gives a null description when a device state is reported.
		// The two host communication codes share one text.
		Map<Integer, String> map = new HashMap<Integer, String>();
		map.put(DeviceState.HOST_CONNECTING, "Connecting to host");
        map.put(DeviceState.HOST_SENDING_REQUEST, "Communicating with host");
        map.put(DeviceState.HOST_RECEIVING_RESPONSE, "Communicating with host");
        map.put(DeviceState.HOST_DISCONNECTING, "Disconnecting from host");
        map.put(DeviceState.WAITING_CARD, "Waiting for card");
        map.put(DeviceState.CARD_INSERTED, "Card detected");
        map.put(DeviceState.APPLICATION_SELECTION, "Waiting for application selection");
        map.put(DeviceState.APPLICATION_CONFIRMATION, "Waiting for application confirmation");
        map.put(DeviceState.AMOUNT_VALIDATION, "Waiting for amount validation");
        map.put(DeviceState.PIN_INPUT, "Waiting for PIN entry");
        map.put(DeviceState.MANUAL_CARD_INPUT, "Manual card input");
        map.put(DeviceState.WAITING_CARD_REMOVAL, "Waiting for card removal");
        map.put(DeviceState.AUTHENTICATING_POS, "Authenticating POS");
        map.put(DeviceState.WAITING_SIGNATURE, "Waiting for signature");
        
        // Wrapped so the shared table cannot be changed through this reference after class setup.
        DEVICE_STATE_DESCRIPTION = Collections.unmodifiableMap(map);
	}
	
	/**
	 * Keyed by device type and filled only in the constructor, with the "BT" and "COM"
	 * discoveries.
	 */
	final Map<String, MockDiscovery> discoveries = new HashMap<>();
	/**
	 * The single connection this instance allows. It is set when a connection is opened and
	 * cleared by that connection's disconnect.
	 */
	MockConnection activeConnection = null;
	long simulatedDelayMs;
	SimulationProvider simulationSource;

	public MockHeadstart(long simulatedDelayMs, SimulationProvider simulationSource){
		logger.log(Level.FINE, "Simulator started");
		this.simulatedDelayMs = simulatedDelayMs;
		this.simulationSource = simulationSource;
		// Bluetooth discovery offers two devices, and its pauses use the same delay as the
		// connections.
		MockDiscovery discovery = 
			new MockDiscovery("BT", simulatedDelayMs).addDeviceDescriptor("btspp://device1")
			                                         .addDeviceDescriptor("btspp://device2");
		discoveries.put(discovery.getSupportedDeviceType(), discovery);
		
		// Serial discovery offers three port names. Each name is the key that openDeviceConnection
		// must match exactly.
		discovery = 
			new MockDiscovery("COM", simulatedDelayMs).addDeviceDescriptor("COM1")
							                          .addDeviceDescriptor("COM2")
							                          .addDeviceDescriptor("COM11");
		discoveries.put(discovery.getSupportedDeviceType(), discovery);
	}

	
	public MockHeadstart(){
		// Uses the 1000 ms default delay and the built-in provider for the simulated step chains.
		this(DEFAULT_DELAY, new Mped400SimulatorProvider());
	}

	public String getName() {
		return simulationSource.name();
	}

	public String getVersion() {
		return VERSION;
	}

	
	@SuppressWarnings("unchecked")
	public Vector<?> getSupportedDeviceTypes() throws HeadstartOperationException {
		// Copies the keys, so the returned Vector is independent of the map. Its order follows
		// HashMap iteration, not insertion.
		Set<String> typesSet = discoveries.keySet();
		return new Vector(typesSet);
	}

	public HeadstartDeviceDiscovery getDeviceDiscovery(String deviceType) throws HeadstartOperationException {
		// An unknown type gives a checked exception here, whereas openDeviceConnection reports the
		// same case with an unchecked one.
		HeadstartDeviceDiscovery discovery = discoveries.get(deviceType);
		if(discovery == null)
			throw new HeadstartOperationException("Unsuported device type: " + deviceType);
		return discovery;
	}

	@SuppressWarnings("unchecked")
	public Vector<?> getSupportedProtocols() throws HeadstartOperationException {
		@SuppressWarnings("rawtypes")
		Vector protocols = new Vector();
		protocols.add(PROTOCOL_NAME);
		return protocols;
	}

	public HeadstartDeviceConnection openDeviceConnection(
			DeviceDescriptor deviceDescriptor, String protocolName, byte[] sharedSecret) 
					throws HeadstartOperationException {
		// Delegates with the descriptor's type and name, so the descriptor must name a device that
		// is registered in a discovery.
		return openDeviceConnection(deviceDescriptor.getType(), 
									deviceDescriptor.getName(), 
									protocolName, 
									sharedSecret);
	}

	public HeadstartDeviceConnection openDeviceConnection(String deviceType, 
														  String deviceName, 
														  String protocolName, 
														  byte[] sharedSecret) 
					throws HeadstartOperationException {
		// The checks run before activeConnection is replaced. The returned connection starts in
		// CREATED state and still needs connect() before any operation.
		validateArguments(deviceType, deviceName, protocolName);
		activeConnection = 
			new MockConnection(deviceType, deviceName, protocolName, simulatedDelayMs);
		return activeConnection;
	}

	/**
	 * Throws unchecked exceptions, checked in this order: a connection is already open, the
	 * protocol is not "EFT", the type is unknown, or the name is not registered for that type. For
	 * example, "COM" with "COM3" fails on the name, while "USB" fails on the type.
	 */
	void validateArguments(String deviceType, String deviceName, String protocolName){
		if(activeConnection != null)
			throw new IllegalStateException("Connection is already active, close it before opening new one");
		if(!PROTOCOL_NAME.equals(protocolName))
			throw new IllegalArgumentException("Unsupported protocol: " + protocolName);
		MockDiscovery discovery = discoveries.get(deviceType);
		if(discovery == null)
			throw new IllegalArgumentException("Unsupported type: " + deviceType);
		DeviceDescriptor descriptor  = discovery.descriptors.get(deviceName);
		if(descriptor == null)
			throw new IllegalArgumentException("Unsupported name: " + deviceName);
	}
	
	/**
	 * Rejects zero and negative amounts. Callers run this before the state check, so a bad amount
	 * is reported even on a connection that is not connected.
	 */
	private void validate(int amount) throws HeadstartOperationException {
		if(amount <= 0)
			throw new HeadstartOperationException("Invalid amount");
	}
	
	
	static class MockDiscovery implements HeadstartDeviceDiscovery {
		
		/**
		 * Hides the outer 1000 ms default inside this class. The one-argument constructor uses it,
		 * which gives a discovery with no pauses.
		 */
		public static final long DEFAULT_DELAY = 0;
		/**
		 * Keyed by device name, so adding a second descriptor with the same name replaces the
		 * first.
		 */
		final Map<String, DeviceDescriptor> descriptors = new HashMap<String, DeviceDescriptor>();
		/**
		 * Volatile so that a stop() from another thread is seen by the discovery loop between
		 * devices.
		 */
		volatile boolean inProgress = false;
		final String type;
		final long delayMs;
		
		public MockDiscovery(String type, long delayMs){
			this.type = type;
			this.delayMs = delayMs;
		}

		public MockDiscovery(String type){
			this(type, DEFAULT_DELAY);
		}

		public String getSupportedDeviceType() {
			return type;
		}
		


		/**
		 * Synchronized, so concurrent discoveries on one instance run one after another. The
		 * inProgress flag rejects a nested call, such as one made from a listener callback on the
		 * same thread.
		 */
		public synchronized Vector<?> discoverDevices(
					DeviceDiscoveryListener listener, 
					boolean discoverPaired) throws HeadstartOperationException {

			if(inProgress)
				throw new IllegalStateException("Discovery operation is already running");	
			inProgress = true;
			try{
				for(DeviceDescriptor descriptor: descriptors.values()){
					// Pauses only when paired discovery is requested. With a 1000 ms delay, the
					// two Bluetooth devices take about two seconds.
					if(delayMs > 0 && discoverPaired){
						Thread.sleep(delayMs);
					} 
					// A stop() ends further onDeviceFound callbacks, but the result below still
					// lists every registered descriptor.
					if(!inProgress) {
						break;
					}
					logger.log(Level.FINE, "call onDeviceFound :" + descriptor);
					if(listener != null)
						listener.onDeviceFound(this, descriptor);
				}
				// The order of the result follows HashMap iteration over the descriptor map.
				Vector<?> result = new Vector<DeviceDescriptor>(descriptors.values());
				logger.log(Level.FINE, "call onDiscoveryCompleted, total devices found :" + result.size());
				if(listener != null)
					listener.onDiscoveryCompleted(this, result);
				return result;
			} catch(Throwable t){
				throw new HeadstartOperationException("Error occurs during discovery of device type " 
							+ getSupportedDeviceType(), t);
			} finally {
				// Clears the flag on every exit, normal or failing, so the next discovery can
				// start.
				stop();
			}
		}


		public void stop() {
			inProgress = false;
		}
		
		public MockDiscovery addDeviceDescriptor(String name){
			DeviceDescriptor newDescriptor = new DeviceDescriptor(getSupportedDeviceType(), name);
			return addDeviceDescriptor(newDescriptor);
		}
		
		public MockDiscovery addDeviceDescriptor(DeviceDescriptor newDescriptor){
			// A descriptor whose type differs from this discovery's is rejected, so every name
			// that validateArguments finds in this map has this discovery's type.
			if(!newDescriptor.typeIs(getSupportedDeviceType()))
				throw new IllegalArgumentException("descriptor type: " 
						+ newDescriptor.getType() + " does not match: " 
						+ getSupportedDeviceType());
			descriptors.put(newDescriptor.getName(), newDescriptor);
			return this;
		}

		
	}
	
	/**
	 * Every operation except connect, disconnect and the log download requires the CONNECTED
	 * state.
	 */
	class MockConnection implements HeadstartDeviceConnection {
		
		final String deviceType;
		final String deviceName;
		final String protocolName;
		/**
		 * Non-null only while doTransaction runs. Cancel and disconnect set it to null, and
		 * doTransaction treats that as a cancellation at its next step.
		 */
		String currentTransactionId;
		/**
		 * Set only for the duration of the overloaded sale and refund calls below, then cleared
		 * again.
		 */
		String customerReference;
		String budgetNumber;
		/**
		 * Starts as the device name and changes only through the set-Bluetooth-name XML command.
		 */
		String bluetoothName;
		/**
		 * Holds a DeviceConnectionState code. It is zero until the constructor sets CREATED.
		 */
		int state;
		long delayMs;
		com.braberix.headstart.api.ConnectionStateChangeListener stateChangeListener;
		
		public MockConnection(String deviceType, 
				  				String deviceName, 
				  				String protocolName, 
				  				long delayMs){
			this.deviceType = deviceType;
			this.deviceName = deviceName;
			this.protocolName = protocolName;
			this.delayMs = delayMs;
			this.bluetoothName = deviceName;
			// No listener can be registered yet, so this first change is never reported.
			setState(DeviceConnectionState.CREATED);
		}



		/**
		 * Notifies only on a real change, passing the new state before the old one. Setting the
		 * same state again is silent.
		 */
		void setState(int newState) {
			int oldState = state;
			state = newState;
			if (stateChangeListener != null && newState != oldState) {
				stateChangeListener.stateChanged(this, newState, oldState);
			}
		}

		public void connect() throws HeadstartOperationException {
			logger.log(Level.FINE, "connect to device: DeviceDescriptor {type='" + deviceType + "', name='" + deviceName + "'}");
			setState(DeviceConnectionState.CONNECTING);
			// An interrupt during this pause calls disconnect, which sets DISCONNECTED, so the
			// check below then fails.
			delayIfNeeded();
			if(state == DeviceConnectionState.DISCONNECTED)
				throw new HeadstartOperationException("Disconnected while connecting");
			setState(DeviceConnectionState.CONNECTED);
			logger.log(Level.FINE, "Connected to remote device");
		}

		public void disconnect() {
			logger.log(Level.FINE, "Disconnecting from remote device");
			// Clearing the id makes a transaction running on another thread end at its next step.
			// Clearing activeConnection lets the owner open a new connection.
			currentTransactionId = null;
			activeConnection = null;
			setState(DeviceConnectionState.DISCONNECTED);
		}

		public int getState() {
			return state;
		}

		public DeviceInformation getDeviceInformation() throws HeadstartOperationException {
			// Returns fixed identity values after the state check and one simulated pause.
			validateState();
			delayIfNeeded();
			return new DeviceInformation("BRABERIX", "MPED400SIMULATOR", "0000000000001", "EFT CLIENT SIMULATOR", "2.0", "1.0", "1.0", "1.0", 512, "Success");
		}

		public FinancialTransactionResult financialInitialization(DeviceStateListener stateListener) throws HeadstartOperationException {
			validateState();
			// Setup transactions use a default context without an amount. They pass amount zero,
			// no currency, no verifier and the default timeout handler.
			simulationSource.setSimulationContext(new SimulationContext.DefaultSimulationContext());
			final int transactionType = FinancialTransactionResult.FT_TYPE_FINANCIAL_INITIALIZATION;
			return doTransaction(
					transactionType, 
					simulationSource.simulate(transactionType), 
					null, 0, null, 
					false, 
					stateListener, 
					null, 
					TimeoutHandler.DEFAULT_TIMEOUT_HANDLER
					);
		}
		
		public FinancialTransactionResult startDay(DeviceStateListener stateListener) throws HeadstartOperationException {
			validateState();
			// Same flow as financial initialization, differing only in the transaction type and
			// therefore in the step chain requested.
			simulationSource.setSimulationContext(new SimulationContext.DefaultSimulationContext());
			final int transactionType = FinancialTransactionResult.FT_TYPE_START_OF_DAY;
			return doTransaction(
					transactionType, 
					simulationSource.simulate(transactionType), 
					null, 0, null, 
					false, 
					stateListener, 
					null, 
					TimeoutHandler.DEFAULT_TIMEOUT_HANDLER
					);
		}

		public FinancialTransactionResult endDay(DeviceStateListener stateListener) throws HeadstartOperationException {
			validateState();
			// Same flow as financial initialization, using the end-of-day type and its step chain.
			simulationSource.setSimulationContext(new SimulationContext.DefaultSimulationContext());
			final int transactionType = FinancialTransactionResult.FT_TYPE_END_OF_DAY;
			return doTransaction(
					transactionType, 
					simulationSource.simulate(transactionType), 
					null, 0, null, 
					false, 
					stateListener, 
					null, 
					TimeoutHandler.DEFAULT_TIMEOUT_HANDLER
					);
		}

		public FinancialTransactionResult sale(int amount, String currencyCode, boolean cardHolderPresent,
				DeviceStateListener stateListener, SignatureVerifier signatureVerifier, TimeoutHandler timeoutHandler)
				throws HeadstartOperationException {
			// The order matters: the context must reach the provider before simulate is called
			// while the doTransaction arguments are evaluated, so that the provider holds this
			// amount and currency when it builds the chain.
			validate(amount);
			validateState();
			setContext(amount, currencyCode);
			final int transactionType = FinancialTransactionResult.FT_TYPE_SALE;
			// The guard avoids building the message when fine logging is off.
			if(logger.isLoggable(Level.FINE)){
				logger.log(Level.FINE, new StringBuilder("Starting SALE operation (amount:")
												.append(amount)
												.append(", currency:")
												.append(currencyCode)
												.append(", card ")
												.append(cardHolderPresent ? "is present" : "is not present")
												.append(")")
												.toString());
			}
			return doTransaction(
					transactionType, 
					simulationSource.simulate(transactionType), 
					null, amount, currencyCode, 
					cardHolderPresent, 
					stateListener, 
					signatureVerifier, 
					timeoutHandler
					);
		}
		
		public FinancialTransactionResult saleVoid(String transactionId, int amount, String currencyCode, boolean cardHolderPresent, DeviceStateListener stateListener, SignatureVerifier signatureVerifier,
		TimeoutHandler timeoutHandler) throws HeadstartOperationException {
			// Follows the same order as sale. The id of the transaction to void is logged and
			// passed on to doTransaction.
			validate(amount);
			validateState();
			setContext(amount, currencyCode);
			final int transactionType = FinancialTransactionResult.FT_TYPE_SALE_VOID;
			if(logger.isLoggable(Level.FINE)){
				logger.log(Level.FINE, new StringBuilder("Starting SALE VOID operation ( transactionID:")
												.append(transactionId)
												.append(", amount:")
												.append(amount)
												.append(", currency:")
												.append(currencyCode)
												.append(", card ")
												.append(cardHolderPresent ? "is present" : "is not present")
												.append(")")
												.toString());
			}
			return doTransaction(
					transactionType, 
					simulationSource.simulate(transactionType), 
					transactionId,
					amount, currencyCode, 
					cardHolderPresent, 
					stateListener, 
					signatureVerifier, 
					timeoutHandler
					);
			
		}
		
		public FinancialTransactionResult refund(int amount, String currencyCode, boolean cardHolderPresent,
				DeviceStateListener stateListener, SignatureVerifier signatureVerifier, TimeoutHandler timeoutHandler)
				throws HeadstartOperationException {
			// Same order as sale: validate the amount, check the state, set the context, then
			// request the refund chain.
			validate(amount);
			validateState();
			setContext(amount, currencyCode);
			final int transactionType = FinancialTransactionResult.FT_TYPE_REFUND;
			if(logger.isLoggable(Level.FINE)){
				logger.log(Level.FINE, new StringBuilder("Starting REFUND operation (amount:")
												.append(amount)
												.append(", currency:")
												.append(currencyCode)
												.append(", card ")
												.append(cardHolderPresent ? "is present" : "is not present")
												.append(")")
												.toString());
			}
			return doTransaction(
					transactionType, 
					simulationSource.simulate(transactionType), 
					null, amount, currencyCode, 
					cardHolderPresent, 
					stateListener, 
					signatureVerifier, 
					timeoutHandler
					);
		}
		
		public FinancialTransactionResult refundVoid(String transactionId, int amount, String currencyCode, boolean cardHolderPresent, DeviceStateListener stateListener, SignatureVerifier signatureVerifier,
				TimeoutHandler timeoutHandler) throws HeadstartOperationException {
			// Same order as saleVoid, using the refund-void type.
			validate(amount);
			validateState();
			setContext(amount, currencyCode);
			final int transactionType = FinancialTransactionResult.FT_TYPE_REFUND_VOID;
			if(logger.isLoggable(Level.FINE)){
				logger.log(Level.FINE, new StringBuilder("Starting REFUND VOID operation ( transactionID:")
												.append(transactionId)
												.append(", amount:")
												.append(amount)
												.append(", currency:")
												.append(currencyCode)
												.append(", card ")
												.append(cardHolderPresent ? "is present" : "is not present")
												.append(")")
												.toString());
			}
			return doTransaction(
					transactionType, 
					simulationSource.simulate(transactionType), 
					transactionId,
					amount, currencyCode, 
					cardHolderPresent, 
					stateListener, 
					signatureVerifier, 
					timeoutHandler
					);
		}

		public void cancelCurrentFinancialTransaction() throws HeadstartOperationException {
			// Requires CONNECTED. Setting the id to null lets a transaction blocked in
			// doTransaction on another thread end with a cancellation after its current pause.
			validateState();
			logger.log(Level.FINE, "Cancelling current operation");
			currentTransactionId = null;
		}
		
		public String toString(){
			return "MockConnection [deviceType=" + deviceType
					+ ", deviceName=" + deviceName 
					+ ", protocolName=" + protocolName 
					+ "]";
		}
		
		void validateState(){
			// Throws an unchecked exception. Only xmlCommand converts it into a
			// HeadstartOperationException.
			if(state != DeviceConnectionState.CONNECTED)
				throw new IllegalStateException(
						"Connection " + toString() + "must be in connected state");
		}
		
		/**
		 * Sleeps for the connection's delay. An interrupt is turned into a disconnect instead of
		 * being rethrown, so callers learn of it by checking the state or the transaction id
		 * afterwards.
		 */
		void delayIfNeeded(){
			if(delayMs > 0){
				try {
					Thread.sleep(delayMs);
				} catch (InterruptedException e) {
					disconnect();
				}
			}
		}
		

		/**
		 * Walks the simulation chain one step at a time, pausing before each step, until a step
		 * ends the transaction. For example, with a 1000 ms delay, a chain of two device states
		 * followed by a result takes about three seconds and reports two states before the result.
		 * A financial result, a rejected signature, a fired exception or a cancellation ends the
		 * loop. A chain that runs out first throws IllegalStateException.
		 */
		FinancialTransactionResult doTransaction(int transactionType, 
												Simulation simulation,
												String transactionId,
												int amount,
												String currencyCode,
												boolean cardHolderPresent,
												DeviceStateListener stateListener,
												SignatureVerifier signatureVerifier,
												TimeoutHandler timeoutHandler) 
													throws HeadstartOperationException {
			
			try {
				Simulation current = simulation;
				// Each transaction gets a fresh id, and the finally block clears it on every exit.
				currentTransactionId = TransactionIdGenerator.nextId();
				Date timestamp = new Date();
				while(true){
					if(current == null)
						throw new IllegalStateException("Simulation sequence does not contain result");
					delayIfNeeded();
					// This can be set from cancel call in another thread
					if(currentTransactionId == null){
						FinancialTransactionCancelledException ex = new FinancialTransactionCancelledException();
						if(stateListener != null)
							stateListener.onTransactionError(this, ex);
						throw ex;
					}
					// Steps are matched by type. A signature step without a verifier and a device
					// state step without a listener fall through and are skipped, and the loop
					// moves on.
					if(current instanceof FinancialResultSimulation){
						FinancialResultSimulation resultSim = (FinancialResultSimulation)current;
												
						// The amount is split into hundredths: 1205 prints as 12.05, 1200 as 12.00
						// and 7 as 0.07.
						String receipt = String.format(RECEIPT_TEMPLATE, 
								currentTransactionId, 
								typeNames[transactionType], 
								financialStatusNames[resultSim.financialStatus()],
								timestamp, timestamp,
								Integer.toString(amount/100), 
								(amount%100) < 10 ? "0"+Integer.toString(amount%100) : Integer.toString(amount%100),
								ISO4217CurrencyCodes.code2Abbr(currencyCode));
						
						// The status codes from the simulation index operationStatusNames and
						// financialStatusNames directly, so they must stay within those arrays.
						// The error description is filled only when the operation succeeded and
						// the transaction was declined.
						FinancialTransactionResult result = new FinancialTransactionResult(
								OperationStatus.SUCCESS, 
								resultSim.financialStatus(), 
								amount, 
								currentTransactionId, 
								receipt, 
								receipt,
								operationStatusNames[resultSim.operationStatus()], 
								typeNames[transactionType], 
								financialStatusNames[resultSim.financialStatus()], 
								amount, 
								4, 
								2, 
								amount, 
								currencyCode, 
								currentTransactionId, 
								Long.toString(timestamp.getTime()), 
								"063463", 
								"PIN", 
								"ICC", 
								"VISA CREDIT",
								(OperationStatus.success(resultSim.operationStatus) && resultSim.financialStatus == TransactionStatus.EFT_TRANSACTION_DECLINED) 
								? "Error description will be here"
								: ""	
							);
						// These fields are set after construction, so they carry the connection's
						// customer reference and budget number at this moment. Outside the
						// overloaded sale and refund calls they are null.
						result.currency = currencyCode;
						result.customerReference = customerReference;
						result.budgetNumber = budgetNumber;
						result.type = transactionType;
						logger.log(Level.FINE, "Current financial transaction completed");
						if(stateListener != null)
							stateListener.onTransactionCompleted(this, result); 						
						return result;
					} else if(current instanceof SignatureVerificationSimulation && signatureVerifier != null){
						// Built from the same timestamp as a later result, so both slips show the
						// same time.
						String receipt = String.format(SIGNATURE_TEMPLATE, 
								currentTransactionId, 
								typeNames[transactionType], 
								timestamp, timestamp,
								Integer.toString(amount/100), 
								(amount%100) < 10 ? "0"+Integer.toString(amount%100) : Integer.toString(amount%100),
								ISO4217CurrencyCodes.code2Abbr(currencyCode));
						try {
							// When the verifier returns normally, the loop continues to the next
							// step. Only a SignatureVerificationException ends the transaction
							// here.
							signatureVerifier.verifySignature(this, receipt);
						} catch (SignatureVerificationException e) {
							logger.log(Level.FINE, "Financial transaction state changed: " + OperationStatus.INVALID_SIGNATURE);
							if(stateListener != null)
								stateListener.onDeviceState(this, new DeviceState(OperationStatus.INVALID_SIGNATURE,"",false));	
							// Fixed values describe a rejected signature: a declined transaction
							// whose status is an invalid signature, matching the device state
							// reported just above.
							FinancialTransactionResult result = new FinancialTransactionResult(
									OperationStatus.SUCCESS, 
									TransactionStatus.EFT_TRANSACTION_DECLINED, 
									amount, 
									currentTransactionId, 
									receipt, 
									receipt,
									operationStatusNames[OperationStatus.INVALID_SIGNATURE], 
									typeNames[transactionType], 
									financialStatusNames[TransactionStatus.EFT_TRANSACTION_DECLINED], 
									amount, 
									4, 
									2, 
									amount, 
									currencyCode, 
									currentTransactionId, 
									Long.toString(timestamp.getTime()), 
									"063463", 
									"PIN", 
									"ICC", 
									"VISA CREDIT",
									"");
							// Filled in the same way as the result of a financial result step.
							result.currency = currencyCode;
							result.customerReference = customerReference;
							result.budgetNumber = budgetNumber;
							result.type = transactionType;
							logger.log(Level.FINE, "Current financial transaction completed");
							if(stateListener != null)
								stateListener.onTransactionCompleted(this, result); 						
							return result;
						}
					} else if(current instanceof DeviceStatusSimulation && stateListener != null){
						DeviceStatusSimulation statusSim = (DeviceStatusSimulation)current;
						logger.log(Level.FINE, "Financial transaction state changed: " + statusSim.code());
						// The description comes from the table above and is null for codes that
						// are not listed.
						if(stateListener != null)
							stateListener.onDeviceState(this, 
									new DeviceState(statusSim.code(), 
											DEVICE_STATE_DESCRIPTION.get(statusSim.code()),
											statusSim.cancelAllowed));
					} else if(current instanceof ExceptionSimulation){
						// If fire() returns without throwing, the chain continues. A
						// HeadstartOperationException is reported to the listener and rethrown,
						// while other exceptions pass through without a listener call.
						ExceptionSimulation xSim = (ExceptionSimulation)current;
						try{
							xSim.fire();
						} catch(HeadstartOperationException x){
							if(stateListener != null)
								stateListener.onTransactionError(this, x);
							throw x;
						}
					} else if(current instanceof DelaySimulation){
						// Adds an extra pause on top of the per-step delay made at the top of the
						// loop.
						DelaySimulation dSim = (DelaySimulation)current;
						dSim.sleep();
					}
					// Advances along the chain. A null here triggers the IllegalStateException at
					// the start of the next pass.
					current = current.next();
				}
			} finally {
				// Runs on every exit, so no id remains after a completed, failed or cancelled
				// transaction.
				currentTransactionId = null;
			}
		}

		/**
		 * A sale whose result carries the customer reference and the budget number.
		 */
		public FinancialTransactionResult sale(int amount, String currencyCode, boolean cardHolderPresent,
				String customerReference, String budgetNumber, DeviceStateListener stateListener,
				SignatureVerifier signatureVerifier, TimeoutHandler timeoutHandler) throws HeadstartOperationException {
			// Stored in fields because the inner sale has no parameters for them. doTransaction
			// copies them into the result, and the finally block clears them even when the sale
			// throws.
			this.customerReference = customerReference;
			this.budgetNumber = budgetNumber;
			try {
				return sale(amount, currencyCode, cardHolderPresent, stateListener, signatureVerifier, timeoutHandler);
			} finally {
				this.customerReference = null;
				this.budgetNumber = null;
			}
		}

		/**
		 * A refund whose result carries the customer reference.
		 */
		public FinancialTransactionResult refund(int amount, String currencyCode, boolean cardHolderPresent,
				String customerReference, DeviceStateListener stateListener,
				SignatureVerifier signatureVerifier, TimeoutHandler timeoutHandler) throws HeadstartOperationException {
			// Stored for the inner refund to copy into its result. The budget number is left as it
			// is, which is null outside the overloaded sale.
			this.customerReference = customerReference;
			try {
				return refund(amount, currencyCode, cardHolderPresent, stateListener, signatureVerifier, timeoutHandler);
			} finally {
				this.customerReference = null;
			}
		}

		public XMLCommandResult getStatus(XMLCommandListener listener) throws HeadstartOperationException {
			// Each XML command goes through xmlCommand, and only the type code and the optional
			// value differ.
			return xmlCommand(XMLCommandResult.GET_STATUS, null, listener);
		}

		public XMLCommandResult setBluetoothName(String value, XMLCommandListener listener) throws HeadstartOperationException {
			return xmlCommand(XMLCommandResult.SET_BLUETOOTH_NAME, value, listener);
		}

		public XMLCommandResult getBluetoothName(XMLCommandListener listener) throws HeadstartOperationException {
			return xmlCommand(XMLCommandResult.GET_BLUETOOTH_NAME, null, listener);
		}

		public XMLCommandResult setOperatingMode(String value, XMLCommandListener listener) throws HeadstartOperationException {
			return xmlCommand(XMLCommandResult.SET_OPERATING_MODE, value, listener);
		}

		public XMLCommandResult setLanguage(String value, XMLCommandListener listener) throws HeadstartOperationException {
			return xmlCommand(XMLCommandResult.SET_LANGUAGE, value, listener);
		}

		public XMLCommandResult setSystemTimeout(String value, XMLCommandListener listener) throws HeadstartOperationException {
			return xmlCommand(XMLCommandResult.SET_SYSTEM_TIMEOUT, value, listener);
		}

		public XMLCommandResult setSignatureTimeout(String value, XMLCommandListener listener) throws HeadstartOperationException {
			return xmlCommand(XMLCommandResult.SET_SIGNATURE_TIMEOUT, value, listener);
		}

		public XMLCommandResult setScreenTimeout(String value, XMLCommandListener listener) throws HeadstartOperationException {
			return xmlCommand(XMLCommandResult.SET_SCREEN_TIMEOUT, value, listener);
		}

		/**
		 * Answers an XML command after the simulated delay. The Bluetooth name commands carry the
		 * name, which starts as the device's own; a connection that is not connected reports the
		 * failure to the listener and throws it.
		 */
		XMLCommandResult xmlCommand(int type, String value, XMLCommandListener listener) throws HeadstartOperationException {
			// A state failure is converted into the checked exception, so the listener and the
			// caller see the same error. The listener must not be null here or below.
			try {
				validateState();
			} catch (IllegalStateException e) {
				HeadstartOperationException x = new HeadstartOperationException(e.getMessage(), e);
				listener.onXMLCommandError(this, x);
				throw x;
			}
			logger.log(Level.FINE, "XML command " + type + " (" + value + ")");
			delayIfNeeded();
			// The new name is stored before the result is built, so both this result and any later
			// get-Bluetooth-name result carry it.
			if (type == XMLCommandResult.SET_BLUETOOTH_NAME) {
				bluetoothName = value;
			}
			XMLCommandResult result = new XMLCommandResult();
			result.type = type;
			result.statusMessage = "Success";
			result.serialNumber = "0000000000001";
			// Only the two Bluetooth name commands attach Bluetooth information, and other results
			// leave it unset.
			if (type == XMLCommandResult.SET_BLUETOOTH_NAME || type == XMLCommandResult.GET_BLUETOOTH_NAME) {
				result.btInfo = new BluetoothInformation(bluetoothName);
			}
			listener.onXMLCommandCompleted(this, result);
			return result;
		}


		/**
		 * Returns the previous listener so a caller can restore it. Later setState calls notify
		 * the new one.
		 */
		public ConnectionStateChangeListener setStateChangeListener(ConnectionStateChangeListener newListener) {
			ConnectionStateChangeListener oldListener = stateChangeListener;
			stateChangeListener = newListener;
			return oldListener;
		}
		
		private void setContext(int amount, String currency){
			// A new context is created on each call, so one transaction's amount and currency are
			// not carried over to the next.
			SimulationContext ctx = new SimulationContext();
			ctx.setAmount(amount);
			ctx.setCurrency(currency);
			simulationSource.setSimulationContext(ctx);
		}
		


		/**
		 * This blocks for three seconds, reporting the start before and the finish after. An interrupt is
		 * ignored and completion is still reported. A null listener fails immediately.
		 */
		@Override
		public void downloadDeviceLog(DeviceLogDownloadListener listener) {	
			logger.log(Level.FINE, "Starting device log download...");
			// Runs on the caller's thread and requires no connected state, unlike the other
			// operations.
			listener.onDownloadProgress(DeviceLogDownloadListener.STATE_START);
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
			listener.onDownloadProgress(DeviceLogDownloadListener.STATE_FINISH);
			logger.log(Level.FINE, "Device log downloaded");
			
			
		}
	}
}
