/*
 * Drives a line printer over a serial port through SerialCom. The constructor only stores the port
 * and line settings. open() creates a SerialCom, opens and connects it, raises DTR and RTS and
 * sends a fixed init sequence, while close() undoes those steps and clears mCom. write() and
 * setImage() send data in chunks of up to 200 bytes, each chunk waiting for DSR and followed by
 * getEndStatus(). getStatus() sends a status query and, when the printer answers offline, sends
 * further queries to pick a more specific result code; all of these use the SerialCom held in
 * mCom, so open() must succeed first.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.co.dradania.caios.framework.device.DeviceCommon;
import jp.co.dradania.caios.framework.device.SerialCom;

public class SerialUp400 extends DeviceUp400 {

	/**
	 * Each constant carries the SerialCom port constant that open() passes to SerialCom.open().
	 */
	public enum Port {
		PORT_COM1(SerialCom.SERIAL_TYPE_COM1),
		PORT_COM2(SerialCom.SERIAL_TYPE_COM2),
		PORT_COM3(SerialCom.SERIAL_TYPE_COM3),
		PORT_COM4(SerialCom.SERIAL_TYPE_COM4),
		PORT_COM5(SerialCom.SERIAL_TYPE_COM5),
		PORT_COM6(SerialCom.SERIAL_TYPE_COM6);

		private int mValue;
		private Port(int value){
			mValue = value;
		};
		public int getValue(){
			return mValue;
		}
	}

	/**
	 * getValue() yields the SerialCom constant handed to connectCom() in open(); the other setting
	 * enums below work the same way.
	 */
	public enum BaudRate {
		BAUDRATE_4800(SerialCom.SERIAL_BOUDRATE_4800),
		BAUDRATE_9600(SerialCom.SERIAL_BOUDRATE_9600),
		BAUDRATE_19200(SerialCom.SERIAL_BOUDRATE_19200),
		BAUDRATE_38400(SerialCom.SERIAL_BOUDRATE_38400);
		private int mValue;
		private BaudRate(int value){
			mValue = value;
		};
		public int getValue(){
			return mValue;
		}
	}

	public enum BitLen {
		BITLEN_7(SerialCom.SERIAL_BITLEN_7),
		BITLEN_8(SerialCom.SERIAL_BITLEN_8);
		private int mValue;
		private BitLen(int value){
			mValue = value;
		};
		public int getValue(){
			return mValue;
		}
	}

	public enum ParityBit {
		PARITYBIT_NON(SerialCom.SERIAL_PARITY_NON),
		PARITYBIT_ODD(SerialCom.SERIAL_PARITY_ODD),
		PARITYBIT_EVEN(SerialCom.SERIAL_PARITY_EVEN);
		private int mValue;
		private ParityBit(int value){
			mValue = value;
		};
		public int getValue(){
			return mValue;
		}
	}

	public enum StopBit {
		STOPBIT_1(SerialCom.SERIAL_STOP_1),
		STOPBIT_15(SerialCom.SERIAL_STOP_15),
		STOPBIT_2(SerialCom.SERIAL_STOP_2);
		private int mValue;
		private StopBit(int value){
			mValue = value;
		};
		public int getValue(){
			return mValue;
		}
	}

	public enum FlowCntl {
		FLOWCNTL_NON(SerialCom.SERIAL_FLOW_NON),
		FLOWCNTL_XONOFF(SerialCom.SERIAL_FLOW_XONOFF),
		FLOWCNTL_RSCS(SerialCom.SERIAL_FLOW_RSCS);
		private int mValue;
		private FlowCntl(int value){
			mValue = value;
		};
		public int getValue(){
			return mValue;
		}
	}

	/**
	 * Shared by the DSR wait loops and the reply read loops: a wait gives up on the 200th empty
	 * poll after 199 sleeps of 5 ms, so roughly one second plus the time spent in the polls.
	 */
	private static final int TIMEOUT_MAXCNT = 200;
	private static final int TIMEOUT_SLEEPTIME = 5;

	/**
	 * Null whenever the port is not open; assigned only once open() has opened and connected the
	 * port, and reset by close(). Methods test it to detect the unopened state.
	 */
	private SerialCom mCom = null;
	private Port mPort;
	private BaudRate mBaudRate;
	private BitLen mBitLen;
	private ParityBit mParityBit;
	private StopBit mStopBit;
	private FlowCntl mFlowCntl;
	/**
	 * Control bytes used to build the init sequence in openInit() and the status queries.
	 */
	private static final byte ESC = 0x1B;
	private static final byte GS = 0x1D;
	private static final byte EOT = 0x04;
	private static final byte DEL = 0x10;


	/**
	 * Only stores the settings, so no port is touched until open(). The arguments are not checked
	 * here, so a null one fails only when open() calls getValue() on it.
	 */
	public SerialUp400(Port port, BaudRate baudRate, BitLen bitLen, ParityBit parityBit, StopBit stopBit, FlowCntl flowCntl) {
		mPort = port;
		mBaudRate = baudRate;
		mBitLen = bitLen;
		mParityBit = parityBit;
		mStopBit = stopBit;
		mFlowCntl = flowCntl;
	};


	/**
	 * Opens the port on the local host, then applies the line settings with connectCom(). The
	 * instance is stored in mCom only after both steps succeed, so the later failure paths can use
	 * close() for a full teardown. A DEVICE_STAT_POWER code becomes RESULT_POWERDOWN and any other
	 * non-zero code becomes RESULT_ERROR.
	 */
	@Override
	public int open(){
		int response = RESULT_SUCCESS;
		SerialCom com = getDeviceInstance();
		int ret = com.open(mPort.getValue(), DeviceCommon.DEVICE_MODE_COMMON, DeviceCommon.DEVICE_HOST_LOCALHOST);
		if (ret != 0 ) {
			Log.e(getClass().getSimpleName(), "open() error " + ret);
			if (ret == DeviceCommon.DEVICE_STAT_POWER) {
				response = RESULT_POWERDOWN;
			} else {
				response = RESULT_ERROR;
			}
		} else {
			boolean connectRet = com.connectCom(mBaudRate.getValue(), mBitLen.getValue(), mParityBit.getValue(), mStopBit.getValue(), mFlowCntl.getValue());
			if ( !connectRet ) {
				// mCom is still null at this point, so close() would only report unopened; the raw
				// handle has to be closed directly.
				com.close();
				response = RESULT_ERROR;
			}
        }

		if (response == RESULT_SUCCESS) {
			mCom = com;
			// DTR and RTS are raised once the port is connected. close() drops them before
			// disconnecting.
			ret = mCom.setControl(SerialCom.SERIAL_IO_DTR | SerialCom.SERIAL_IO_RTS);
			if (ret != 0) {
				Log.e(getClass().getSimpleName(), "setControl() error " + ret);

				if (ret == DeviceCommon.DEVICE_STAT_POWER) {
					response = RESULT_POWERDOWN;
				} else {
					response = RESULT_ERROR;
				}

				// close() also resets mCom, so a failed open leaves the object unopened. Its
				// return value is dropped so that the setControl error stays the reported result.
				close();
			} else {
				// openInit() writes through mCom, which is why it must run after the assignment
				// above.
				response = openInit();
				if (response != RESULT_SUCCESS) {
					close();
				}
			}
		}

		return response;
	}

	/**
	 * Writes one fixed five-byte sequence to the port that was just opened and maps the write
	 * result to a result code. No reply is read.
	 */
	protected int openInit(){
		int response = RESULT_SUCCESS;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(ESC);
		data.write('@');
		data.write(GS);
		data.write('a');
		data.write(0x00);
		byte[] out = data.toByteArray();
		int ret = mCom.writeData(out, out.length);
		if (ret != 0) {
			Log.e(getClass().getSimpleName(), "writeData() error " + ret);
			if (ret == DeviceCommon.DEVICE_STAT_POWER) {
				response = RESULT_POWERDOWN;
			} else {
				response = RESULT_ERROR;
			}
		}
		return response;
	}

	/**
	 * Sends whatever initCmd() returns through write(), so it needs an open port and fails with
	 * IOException the same way write() does.
	 */
	@Override
	public void init() throws IOException {
		write(initCmd());
	}

	/**
	 * Lowers the control lines, disconnects and closes, in that order. All three steps run even if
	 * an earlier one fails, and the first failure decides the result, because a close() error only
	 * replaces a success. mCom is cleared in every open case, so a second close() returns
	 * RESULT_UNOPENED.
	 */
	@Override
	public int close() {
		int response;
		if (mCom == null) {
			response = RESULT_UNOPENED;
		} else {
			response = RESULT_SUCCESS;
			int ret = mCom.setControl(SerialCom.SERIAL_IO_NON);
			if (ret != 0) {
				Log.e(getClass().getSimpleName(), "setControl() error " + ret);
				if (ret == DeviceCommon.DEVICE_STAT_POWER) {
					response = RESULT_POWERDOWN;
				} else {
					response = RESULT_ERROR;
				}
			}
			mCom.disconnectCom();
			ret = mCom.close();
			if (ret != 0 && response == RESULT_SUCCESS) {
				if (ret == DeviceCommon.DEVICE_STAT_POWER) {
					response = RESULT_POWERDOWN;
				} else {
					response = RESULT_ERROR;
				}
			}
			
			mCom = null;
		}
        return response;
	}

	/**
	 * Failures surface as IOException, with the matching result code left in mLastError for the
	 * caller to read. An empty array returns after the open check and sends nothing.
	 */
	@Override
	public void write(byte[] data) throws IOException {
		if(mCom == null){
			mLastError = RESULT_UNOPENED;
			throw new IOException("The device is not open.");
		}
		if (data.length == 0) {
			return;
		}
		final int DATALEN = data.length;
		int pos = 0;
		// Send in chunks of at most 200 bytes, waiting for DSR before each one
		while (pos < DATALEN) {
			int cnt = 0;
			while(true) {
				// Each pass polls the control lines. While DSR is low, getStatus() is checked so
				// that a printer fault is reported at once rather than as a DSR timeout.
				int ret = mCom.getControl();
				if((ret & SerialCom.SERIAL_IO_DSR) != 0) break;
				int status = getStatus();
				if(status != RESULT_SUCCESS) {
					mLastError = status;
					throw new IOException("Device status error.");
				}
				if(++cnt >= TIMEOUT_MAXCNT) {
					mLastError = RESULT_CONNECTERR;
					throw new IOException("Device DSR off.");
				}

				try {
					Thread.sleep(TIMEOUT_SLEEPTIME);
				} catch (InterruptedException ie) {
				}
			};
			// For example, 450 bytes go out as chunks of 200, 200 and 50 bytes, with a DSR wait
			// before each chunk.
			int dataLen = DATALEN - pos;
			if (dataLen > 200) {
				dataLen = 200;
			}
			byte[] out = new byte[dataLen];

			System.arraycopy(data, pos, out, 0, dataLen);

			{
				int ret = mCom.writeData(out, out.length);
				if (ret != 0) {
					Log.e(getClass().getSimpleName(), "writeData() error " + ret);
					if (ret == DeviceCommon.DEVICE_STAT_POWER) {
						mLastError = RESULT_POWERDOWN;
					} else {
						mLastError = RESULT_ERROR;
						// For a write error that is not a power-down, a status query may replace
						// the generic error with a specific printer condition.
						int status = getStatus();
						if (status != RESULT_SUCCESS) {
							mLastError = status;
						}
					}
					throw new IOException();
				}
			}

			{
				// A chunk counts as sent only when getEndStatus() returns 0; pos advances only
				// after this check.
				int ret = mCom.getEndStatus();
				if (ret != 0) {
					Log.e(getClass().getSimpleName(), "getEndStatus() error " + ret);
					if (ret == DeviceCommon.DEVICE_STAT_POWER) {
						mLastError = RESULT_POWERDOWN;
					} else {
						mLastError = RESULT_ERROR;
						int status = getStatus();
						if (status != RESULT_SUCCESS) {
							mLastError = status;
						}
					}
					throw new IOException();
				}
			}
			
			pos += dataLen;
		}
	}

	/**
	 * Starts with the basic status query, and only an offline answer leads to further queries. For
	 * an offline printer with its error flag set, the specific code from getErrorStatus() is kept
	 * unless it is plain RESULT_ERROR, which falls back to RESULT_OFFLINE. Paper-empty and busy
	 * are returned as such, and any other offline reason gives RESULT_OFFLINE. Other failures
	 * except power-down collapse to RESULT_ERROR, so a timeout on the first query is reported as
	 * RESULT_ERROR, not RESULT_CONNECTERR.
	 */
	@Override
	public int getStatus() {
		int response;
		if(mCom == null){
			Log.e(getClass().getSimpleName(), "The device is not open.");
			response = RESULT_UNOPENED;
		} else {
			response = getPrinterStatus();
			if ( response != RESULT_SUCCESS ) {
				if ( response == RESULT_OFFLINE ) {
					// Printer is offline: ask for the reason
					int response2 = getOfflineStatus();
					if ( response2 == RESULT_ERROR ) {
						response = getErrorStatus();
						if ( response == RESULT_ERROR ) {
							response = RESULT_OFFLINE;
						}
					} else if ( response2 == RESULT_PAPEREMPTY) {
						response = getPaperStatus();
						response = RESULT_PAPEREMPTY;
					} else if ( response2 == RESULT_BUSY) {
						response = RESULT_BUSY;
					} else {
						response = RESULT_OFFLINE;
					}
				} else if ( response != RESULT_POWERDOWN ) {
					response = RESULT_ERROR;
				}
			}
		}
        return response;
	}

	/**
	 * Writes the three-byte query ending in 0x01, then polls readData() for a reply. Only bit 0x08
	 * of the first reply byte is examined: set gives RESULT_OFFLINE, clear leaves RESULT_SUCCESS.
	 */
	protected int getPrinterStatus() {
		if(mCom == null){
			mLastError = RESULT_UNOPENED;
			Log.e(getClass().getSimpleName(), "The device is not open.");
		}
		int response = RESULT_SUCCESS;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(DEL);
		data.write(EOT);
		data.write(0x01);
		byte[] out = data.toByteArray();
		int ret = mCom.writeData(out, out.length);
		if ( ret == 0 ) {
			int cnt = 0;
			while(true) {
				byte[] buffer = new byte[10];
					int readLen = mCom.readData(buffer);
					// A positive length means a reply arrived. Zero means nothing has arrived yet
					// and counts toward the timeout. A negative value is a device code that is
					// mapped and ends the loop.
					if ( readLen > 0 ) {
						if((buffer[0] & 0x08) != 0) response = RESULT_OFFLINE;
						break;
					} else if (readLen == 0) {
						if(++cnt >= TIMEOUT_MAXCNT) {
							response = RESULT_CONNECTERR;
							break;
						}
					} else {
						if (readLen == DeviceCommon.DEVICE_STAT_POWER) {
							response = RESULT_POWERDOWN;
						} else {
							response = RESULT_ERROR;
						}
						break;
					}
				try {
					Thread.sleep(TIMEOUT_SLEEPTIME);
				} catch (InterruptedException ie) {
				}
			};
		} else {
			Log.e(getClass().getSimpleName(), "writeData() error " + ret);
			if (ret == DeviceCommon.DEVICE_STAT_POWER) {
				response = RESULT_POWERDOWN;
			} else {
				response = RESULT_ERROR;
			}
		}
		return response;
	}

	/**
	 * Uses the same query and poll pattern with final byte 0x02. The flags of the first reply byte
	 * are tested in a fixed priority, so a byte with both 0x08 and 0x20 set yields RESULT_BUSY. A
	 * byte with none of the tested flags leaves RESULT_SUCCESS.
	 */
	protected int getOfflineStatus() {
		if(mCom == null){
			mLastError = RESULT_UNOPENED;
			Log.e(getClass().getSimpleName(), "The device is not open.");
		}
		int response = RESULT_SUCCESS;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(DEL);
		data.write(EOT);
		data.write(0x02);
		byte[] out = data.toByteArray();
		int ret = mCom.writeData(out, out.length);
		if ( ret == 0 ) {
			int cnt = 0;
			while(true) {
				byte[] buffer = new byte[10];
					int readLen = mCom.readData(buffer);
					if ( readLen > 0 ) {
						if((buffer[0] & 0x08) != 0) response = RESULT_BUSY;
						else if((buffer[0] & 0x04) != 0) response = RESULT_OFFLINE;
						else if((buffer[0] & 0x20) != 0) response = RESULT_PAPEREMPTY;
						else if((buffer[0] & 0x40) != 0) response = RESULT_ERROR;
						break;
					} else if (readLen == 0) {
						if(++cnt >= TIMEOUT_MAXCNT) {
							response = RESULT_CONNECTERR;
							break;
						}
					} else {
						if (readLen == DeviceCommon.DEVICE_STAT_POWER) {
							response = RESULT_POWERDOWN;
						} else {
							response = RESULT_ERROR;
						}
						break;
					}
				try {
					Thread.sleep(TIMEOUT_SLEEPTIME);
				} catch (InterruptedException ie) {
				}
			};
		} else {
			Log.e(getClass().getSimpleName(), "writeData() error " + ret);
			if (ret == DeviceCommon.DEVICE_STAT_POWER) {
				response = RESULT_POWERDOWN;
			} else {
				response = RESULT_ERROR;
			}
		}
		return response;
	}

	/**
	 * Uses the same pattern with final byte 0x03. Flags 0x08, 0x20 and 0x40 map, in that priority,
	 * to RESULT_CUTTERERR, RESULT_ERROR and RESULT_OVERHEAT.
	 */
	protected int getErrorStatus() {
		if(mCom == null){
			mLastError = RESULT_UNOPENED;
			Log.e(getClass().getSimpleName(), "The device is not open.");
		}
		int response = RESULT_SUCCESS;

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(DEL);
		data.write(EOT);
		data.write(0x03);
		byte[] out = data.toByteArray();

		int ret = mCom.writeData(out, out.length);
		if ( ret == 0 ) {
			int cnt = 0;
			while(true) {
				byte[] buffer = new byte[10];
				int readLen = mCom.readData(buffer);
				if ( readLen > 0 ) {
					if ((0x08 & buffer[0]) != 0) response = RESULT_CUTTERERR;
					else if((buffer[0] & 0x20) != 0) response = RESULT_ERROR;
					else if((buffer[0] & 0x40) != 0) response = RESULT_OVERHEAT;
					break;
				} else if (readLen == 0) {
					if(++cnt >= TIMEOUT_MAXCNT) {
						response = RESULT_CONNECTERR;
						break;
					}
				} else {
					if (readLen == DeviceCommon.DEVICE_STAT_POWER) {
						response = RESULT_POWERDOWN;
					} else {
						response = RESULT_ERROR;
					}
					break;
				}
				try {
					Thread.sleep(TIMEOUT_SLEEPTIME);
				} catch (InterruptedException ie) {
				}
			};
		} else {
			Log.e(getClass().getSimpleName(), "writeData() error " + ret);
			if (ret == DeviceCommon.DEVICE_STAT_POWER) {
				response = RESULT_POWERDOWN;
			} else {
				response = RESULT_ERROR;
			}
		}
		return response;
	}

	/**
	 * Uses the same pattern with final byte 0x04. Any bit of mask 0x60 gives RESULT_CUTTERERR,
	 * otherwise any bit of 0x0c gives RESULT_OVERHEAT. A reply of 0x24 therefore yields
	 * RESULT_CUTTERERR, because the 0x60 test comes first and matches bit 0x20.
	 */
	protected int getPaperStatus() {
		if(mCom == null){
			mLastError = RESULT_UNOPENED;
			Log.e(getClass().getSimpleName(), "The device is not open.");
		}
		int response = RESULT_SUCCESS;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(DEL);
		data.write(EOT);
		data.write(0x04);
		byte[] out = data.toByteArray();
		int ret = mCom.writeData(out, out.length);
		if ( ret == 0 ) {
			int cnt = 0;
			while(true) {
				byte[] buffer = new byte[10];
					int readLen = mCom.readData(buffer);
					if ( readLen > 0 ) {
						if ((0x60 & buffer[0]) != 0) response = RESULT_CUTTERERR;
						else if ((0x0c & buffer[0]) != 0) response = RESULT_OVERHEAT;
						break;
					} else if (readLen == 0) {
						if (++cnt >= TIMEOUT_MAXCNT) {
							response = RESULT_CONNECTERR;
							break;
						}
					} else {
						if (readLen == DeviceCommon.DEVICE_STAT_POWER) {
							response = RESULT_POWERDOWN;
						} else {
							response = RESULT_ERROR;
						}
						break;
					}
					try {
						Thread.sleep(TIMEOUT_SLEEPTIME);
					} catch (InterruptedException ie) {
					}
			};
		} else {
			Log.e(getClass().getSimpleName(), "writeData() error " + ret);
			if (ret == DeviceCommon.DEVICE_STAT_POWER) {
				response = RESULT_POWERDOWN;
			} else {
				response = RESULT_ERROR;
			}
		}

		return response;
	}

	/**
	 * Sends data with the same 200-byte, DSR-gated chunking as write(), but returns the failure
	 * code, also stored in mLastError, instead of throwing. An empty array returns RESULT_SUCCESS
	 * without checking whether the port is open. Otherwise getStatus() runs once before sending,
	 * so an unopened port returns RESULT_UNOPENED before mCom is used.
	 */
	@Override
	public int setImage(byte[] data) {
		int response;
		if (data.length == 0) {
			response = RESULT_SUCCESS;
		} else {
			int status = getStatus();
			if (status == RESULT_SUCCESS) {
				final int DATALEN = data.length;
				int pos = 0;
				while (pos < DATALEN) {
					int cnt = 0;
					while(true) {
						int ret = mCom.getControl();
						if ((ret & SerialCom.SERIAL_IO_DSR) != 0) break;
						status = getStatus();
						if (status != RESULT_SUCCESS) {
							mLastError = status;
							return mLastError;
						}
						if (++cnt >= TIMEOUT_MAXCNT) {
							mLastError = RESULT_CONNECTERR;
							return mLastError;
						}

						try {
							Thread.sleep(TIMEOUT_SLEEPTIME);
						} catch (InterruptedException ie) {
						}
					}
					int dataLen = DATALEN - pos;
					if (dataLen > 200) {
						dataLen = 200;
					}
					byte[] out = new byte[dataLen];

					System.arraycopy(data, pos, out, 0, dataLen);

					{
						int ret = mCom.writeData(out, out.length);
						// Here a failed chunk is reported only as RESULT_POWERDOWN or
						// RESULT_ERROR; no status query is made to refine it.
						if (ret != 0) {
							Log.e(getClass().getSimpleName(), "writeData() error " + ret);
							if (ret == DeviceCommon.DEVICE_STAT_POWER) {
								mLastError = RESULT_POWERDOWN;
							} else {
								mLastError = RESULT_ERROR;
							}
							return mLastError;
						}
					}

					{
						int ret = mCom.getEndStatus();
						if (ret != 0) {
							Log.e(getClass().getSimpleName(), "getEndStatus() error " + ret);
							if (ret == DeviceCommon.DEVICE_STAT_POWER) {
								mLastError = RESULT_POWERDOWN;
							} else {
								mLastError = RESULT_ERROR;
							}
							return mLastError;
						}
					}
					
					pos += dataLen;
				}
				response = RESULT_SUCCESS;
			} else {
				mLastError = status;
				response = mLastError;
			}
		}
		return response;
	}
	
	/**
	 * Returns a new SerialCom on each call, so each open() works with a fresh instance.
	 */
	private SerialCom getDeviceInstance() {
		return new SerialCom(); 
	}

}
