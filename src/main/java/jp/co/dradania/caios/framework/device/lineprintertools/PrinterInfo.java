/*
 * Holds what a search learned about one printer: how it connects, its model, and either network
 * fields (MAC, IP, number, name) or serial settings (port, speed, bit length, parity, stop bits,
 * flow control). NetworkPrinterInfo fills the network fields and SerialPrinterInfo fills the
 * serial ones. The group a search does not fill keeps the constructor's defaults.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

public class PrinterInfo
{
	public enum ConnectType
	{
		CONNECTTYPE_BUILDIN,
		CONNECTTYPE_COM,
		CONNECTTYPE_LAN,
		CONNECTTYPE_UNKNOEN
	}

	public enum DevModel
	{
		DEVMODEL_UP370,
		DEVMODEL_UP400,
		DEVMODEL_EX841,
		DEVMODEL_UNKNOWN
	}

	public enum Port
	{
		PORT_COM1,
    	PORT_COM2,
    	PORT_COM3,
    	PORT_COM4,
    	PORT_COM5,
    	PORT_COM6,
		PORT_UNKNOEN
	}
	
	/**
	 * Enum order is not the numeric rate; SerialPrinterInfo maps SerialCom values to the 4800 to
	 * 38400 members case by case.
	 */
	public enum BaudRate
	{
		BAUDRATE_2400,
		BAUDRATE_4800,
		BAUDRATE_9600,
		BAUDRATE_19200,
		BAUDRATE_38400,
		BAUDRATE_115000,
		BAUDRATE_UNKNOEN
	}

	public enum BitLen
	{
		BITLEN_7,
		BITLEN_8,
		BITLEN_UNKNOEN
	}
	
	public enum ParityBit
	{
		PARITYBIT_NON,
		PARITYBIT_ODD,
		PARITYBIT_EVEN,
		PARITYBIT_UNKNOEN
	}
	
	public enum StopBit
	{
		STOPBIT_1,
		STOPBIT_15,
		STOPBIT_2,
		STOPBIT_UNKNOEN
	}
	
	public enum FlowCntl
	{
		FLOWCNTL_NON,
		FLOWCNTL_XONOFF,
		FLOWCNTL_RSCS,
		FLOWCNTL_UNKNOEN
	}
	
	protected ConnectType mConnectType;			// Connect Type
	protected DevModel mDevModel;				// Device Model
	protected byte[] mMac;						// MAC address
	protected byte[] mIp;						// IP address
	/**
	 * The network search stores one reply byte here, and it is sign-extended, so a byte above 127
	 * arrives as a negative number.
	 */
	protected int mNo;							// Printer number
	protected String mName;						// Network printer name
	protected Port mPort;						// Serial Port
	protected BaudRate mBaudRate;				// Serial BaudRate
	protected BitLen mBitLen;					// Serial BitLen
	protected ParityBit mParityBit;				// Serial ParityBit
	protected StopBit mStopBit;					// Serial StopBit
	protected FlowCntl mFlowCntl;				// Serial FlowControl

	public ConnectType getConnectType()
	{
		return mConnectType;
	}

	public void setConnectType(ConnectType connectType)
	{
		mConnectType = connectType;
	}
	
	public DevModel getDevModel()
	{
		return mDevModel;
	}

	public void setDevModel(DevModel devModel)
	{
		mDevModel = devModel;
	}

	/**
	 * Returns the stored array itself, not a copy, so changes made by a caller show up in this
	 * object; the same holds for getIp.
	 */
	public byte[] getMac()
	{
		return mMac;
	}

	public void setMac(byte[] mac)
	{
		this.mMac = mac;
	}

	public byte[] getIp()
	{
		return mIp;
	}

	public void setIp(byte[] ip)
	{
		this.mIp = ip;
	}

	public int getNo()
	{
		return mNo;
	}

	public void setNo(int no)
	{
		this.mNo = no;
	}

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		this.mName = name;
	}
	
	public Port getPort()
	{
		return mPort;
	}

	public void setPort(Port port)
	{
		this.mPort = port;
	}

	public BaudRate getBaudRate()
	{
		return mBaudRate;
	}

	public void setBaudRate(BaudRate baudRate)
	{
		this.mBaudRate = baudRate;
	}

	public BitLen getBitLen()
	{
		return mBitLen;
	}

	public void setBitLen(BitLen bitLen)
	{
		this.mBitLen = bitLen;
	}

	public ParityBit getParityBit()
	{
		return mParityBit;
	}

	public void setParityBit(ParityBit parityBit)
	{
		this.mParityBit = parityBit;
	}

	public StopBit getStopBit()
	{
		return mStopBit;
	}

	public void setStopBit(StopBit stopBit)
	{
		this.mStopBit = stopBit;
	}

	public FlowCntl getFlowCntl()
	{
		return mFlowCntl;
	}

	public void setFlowCntl(FlowCntl flowCntl)
	{
		this.mFlowCntl = flowCntl;
	}

	/**
	 * Every field starts at an UNKNOEN or UNKNOWN constant, at zero, or at an empty name, and the
	 * MAC and IP are all-zero arrays of 6 and 4 bytes. Getters therefore return non-null values
	 * until a setter stores null.
	 */
	public PrinterInfo()
	{
		this.mConnectType = ConnectType.CONNECTTYPE_UNKNOEN;
		this.mDevModel = DevModel.DEVMODEL_UNKNOWN;
		this.mMac = new byte[] { 0, 0, 0, 0, 0, 0 };
		this.mIp = new byte[] { 0, 0, 0, 0 };
		this.mNo = 0;
		this.mName = "";
		this.mPort = Port.PORT_UNKNOEN;
		this.mBaudRate = BaudRate.BAUDRATE_UNKNOEN;
		this.mBitLen = BitLen.BITLEN_UNKNOEN;
		this.mParityBit = ParityBit.PARITYBIT_UNKNOEN;
		this.mStopBit = StopBit.STOPBIT_UNKNOEN;
		this.mFlowCntl = FlowCntl.FLOWCNTL_UNKNOEN;
	}
}
