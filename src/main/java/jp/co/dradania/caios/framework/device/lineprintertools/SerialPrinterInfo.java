/*
 * Probes serial ports for a printer by trying every pairing of six ports and four baud rates,
 * using 8 data bits, no parity, one stop bit and no flow control. For each pair it opens a fresh
 * SerialCom, sends a reset sequence, then runs status checks and a name read. A PrinterInfo is
 * added only when every step succeeds, and any failure closes the port and moves on to the next
 * pair. cancel() or an interrupt during the wait stops the search before the next pair.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.co.dradania.caios.framework.device.DeviceCommon;
import jp.co.dradania.caios.framework.device.SerialCom;

public class SerialPrinterInfo
{
	private volatile boolean mIsCancel = false;

	/**
	 * These are HashSets, so ports and rates are not tried in insertion order.
	 */
	private HashSet<Integer> mPort;
	private HashSet<Integer> mBaudRate;
	
	private static final byte ESC = 0x1b;
	private static final byte GS = 0x1d;
	private static final byte EOT = 0x04;
	private static final byte DEL = 0x10;

	public SerialPrinterInfo()
	{
		mPort = new HashSet<Integer>();
		mPort.add(SerialCom.SERIAL_TYPE_COM1);
		mPort.add(SerialCom.SERIAL_TYPE_COM2);
		mPort.add(SerialCom.SERIAL_TYPE_COM3);
		mPort.add(SerialCom.SERIAL_TYPE_COM4);
		mPort.add(SerialCom.SERIAL_TYPE_COM5);
		mPort.add(SerialCom.SERIAL_TYPE_COM6);
		mBaudRate = new HashSet<Integer>();
		mBaudRate.add(SerialCom.SERIAL_BOUDRATE_4800);
		mBaudRate.add(SerialCom.SERIAL_BOUDRATE_9600);
		mBaudRate.add(SerialCom.SERIAL_BOUDRATE_19200);
		mBaudRate.add(SerialCom.SERIAL_BOUDRATE_38400);
	}

	/**
	 * Printer information search.<br>
	 * @return Printer information list.
	 */
	public List<PrinterInfo> search()
	{
		ArrayList<PrinterInfo> response = new ArrayList<PrinterInfo>();

		for(Integer port : this.mPort)
		{
			for(Integer baudRate : this.mBaudRate)
			{
				if(this.mIsCancel)
				{
					// If cancel requested.
					return response;
				}
				
				// A new instance per pair; the protected factory lets a subclass supply another
				// SerialCom.
				SerialCom serialCom = this.getDeviceInstance();
				int result = serialCom.open(port, DeviceCommon.DEVICE_MODE_COMMON, DeviceCommon.DEVICE_HOST_LOCALHOST);
				
				// A port that fails to open is skipped, with nothing to disconnect or close.
				if(result == 0)
				{
					boolean check = serialCom.connectCom(baudRate, SerialCom.SERIAL_BITLEN_8, SerialCom.SERIAL_PARITY_NON, SerialCom.SERIAL_STOP_1, SerialCom.SERIAL_FLOW_NON);
					if(!check)
					{
						serialCom.close();
						continue;
					}
					
					// DTR and RTS are raised before any write; from here on each failure must call
					// disconnectCom before close, because connectCom has succeeded.
					if(serialCom.setControl(SerialCom.SERIAL_IO_DTR | SerialCom.SERIAL_IO_RTS) != 0)
					{
						serialCom.disconnectCom();
						serialCom.close();
						continue;
					}

					byte command[] = new byte[] { ESC, '@', GS, 'a', 0x00 };
					if(serialCom.writeData(command, command.length) != 0)
					{
						serialCom.disconnectCom();
						serialCom.close();
						continue;
					}
					
					// Bytes pending after the reset are read into this buffer and discarded, so
					// later reads see only replies to later writes.
					byte[] rcvBuf = new byte[128];
					
					// Read stack buffer
					serialCom.readData(rcvBuf);
					
					byte[] status = new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
					
					if(serialCom.getStatus(status) != 0)
					{
						serialCom.disconnectCom();
						serialCom.close();
						continue;
					}
					
					// The sixth status byte must be zero to continue, and the same check follows
					// each later write.
					if(status[5] != 0)
					{
						serialCom.disconnectCom();
						serialCom.close();
						continue;
					}
					
					command = new byte[0];
					if(serialCom.writeData(command, command.length) != 0)
					{
						serialCom.disconnectCom();
						serialCom.close();
						continue;
					}
					
					try
					{
						// The 100 ms pause gives the device time to reply before status and data
						// are read.
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						// An interrupt ends the search like a cancel and stays set on the thread.
						Thread.currentThread().interrupt();
						this.mIsCancel = true;
					}
					
					status = new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
					
					if(serialCom.getStatus(status) != 0)
					{
						serialCom.disconnectCom();
						serialCom.close();
						continue;
					}
					
					if(status[5] != 0)
					{
						serialCom.disconnectCom();
						serialCom.close();
						continue;
					}
					
					// Exactly one reply byte is accepted; zero or several bytes reject this pair.
					int len = serialCom.readData(rcvBuf);
					
					if(len != 1)
					{
						serialCom.disconnectCom();
						serialCom.close();
						continue;
					}
					
					// Bits 0x02 and 0x10 must both be set: 0x16 passes because 0x16 & 0x12 is
					// 0x12, while 0x02 fails.
					if((rcvBuf[0] & (0x02 | 0x10)) != (0x02 | 0x10))
					{
						serialCom.disconnectCom();
						serialCom.close();
						continue;
					}
					
					command = new byte[0];
					if(serialCom.writeData(command, command.length) != 0)
					{
						serialCom.disconnectCom();
						serialCom.close();
						continue;
					}
					
					status = new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
					
					if(serialCom.getStatus(status) != 0)
					{
						serialCom.disconnectCom();
						serialCom.close();
						continue;
					}
					
					if(status[5] != 0)
					{
						serialCom.disconnectCom();
						serialCom.close();
						continue;
					}
					
					// Read stack buffer, cleared so no byte of an earlier reply stays in the name
					java.util.Arrays.fill(rcvBuf, (byte) 0);
					// An empty read rejects the pair. Otherwise the whole 128-byte buffer becomes
					// the name, and trim drops the trailing zero bytes.
					if(serialCom.readData(rcvBuf) == 0)
					{
						serialCom.disconnectCom();
						serialCom.close();
						continue;
					}
					
					String printerName = new String(rcvBuf);

					PrinterInfo printerInfo = new PrinterInfo();
					printerInfo.setConnectType(PrinterInfo.ConnectType.CONNECTTYPE_COM);
					// A value that matches no case leaves the port or rate at UNKNOEN, though
					// every value the constructor puts in the sets has a case.
					switch(port)
					{
						case SerialCom.SERIAL_TYPE_COM1: printerInfo.setPort(PrinterInfo.Port.PORT_COM1);break;
						case SerialCom.SERIAL_TYPE_COM2: printerInfo.setPort(PrinterInfo.Port.PORT_COM2);break;
						case SerialCom.SERIAL_TYPE_COM3: printerInfo.setPort(PrinterInfo.Port.PORT_COM3);break;
						case SerialCom.SERIAL_TYPE_COM4: printerInfo.setPort(PrinterInfo.Port.PORT_COM4);break;
						case SerialCom.SERIAL_TYPE_COM5: printerInfo.setPort(PrinterInfo.Port.PORT_COM5);break;
						case SerialCom.SERIAL_TYPE_COM6: printerInfo.setPort(PrinterInfo.Port.PORT_COM6);break;
						default: break;
					}
					switch(baudRate)
					{
						case SerialCom.SERIAL_BOUDRATE_4800: printerInfo.setBaudRate(PrinterInfo.BaudRate.BAUDRATE_4800);break;
						case SerialCom.SERIAL_BOUDRATE_9600: printerInfo.setBaudRate(PrinterInfo.BaudRate.BAUDRATE_9600);break;
						case SerialCom.SERIAL_BOUDRATE_19200: printerInfo.setBaudRate(PrinterInfo.BaudRate.BAUDRATE_19200);break;
						case SerialCom.SERIAL_BOUDRATE_38400: printerInfo.setBaudRate(PrinterInfo.BaudRate.BAUDRATE_38400);break;
						default: break;
					}
					printerInfo.setBitLen(PrinterInfo.BitLen.BITLEN_8);
					printerInfo.setParityBit(PrinterInfo.ParityBit.PARITYBIT_NON);
					printerInfo.setStopBit(PrinterInfo.StopBit.STOPBIT_1);
					printerInfo.setFlowCntl(PrinterInfo.FlowCntl.FLOWCNTL_NON);

					// A name that matches neither string leaves the model at DEVMODEL_UNKNOWN, but
					// the printer is still listed.
					if("_CASIO UP-400".equals(printerName.trim()))
					{
						printerInfo.setDevModel(PrinterInfo.DevModel.DEVMODEL_UP400);
					}
					if("_CASIO UP-370".equals(printerName.trim()))
					{
						printerInfo.setDevModel(PrinterInfo.DevModel.DEVMODEL_UP370);
					}

					response.add(printerInfo);

					// The port is also closed after a hit, so each pair ends with its port closed.
					serialCom.disconnectCom();
					serialCom.close();
				}
			}
		}
		return response;
	}
	
	/**
	 * The flag is never cleared, so later search calls on this instance return an empty list at
	 * once.
	 */
	public void cancel()
	{
		this.mIsCancel = true;
	}
	
	protected SerialCom getDeviceInstance()
	{
		return new SerialCom();
	}
}
