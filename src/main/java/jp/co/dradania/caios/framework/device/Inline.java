/*
 * Sends inline-service commands to a device through one DeviceCommon handle, which open creates
 * using a fixed exclusive mode. open also remembers the host name, with null stored as localhost.
 * The other calls build a small request whose first byte is the request type, pass it to
 * DevCom.ioctl, and return the status unchanged. Version requests also copy reply bytes into the
 * caller's array. open must succeed first: until then, and again after a successful close, every
 * call except open returns the not-open status without touching the device.
 */
package jp.co.dradania.caios.framework.device;

/**
 * インラインサービス専用のクラス。
 */

public class Inline 
{
/*------------------------------------------------------------*/
/*  定数定義                                                  */
/*------------------------------------------------------------*/
	/** IOCDDataTypeの状態：標準状態 */
	public static final int CONTROL_DATA_NORMAL					= 0;
	/** IOCDDataTypeの状態：ファイル転送クローズ */
	public static final int CONTROL_TYPE_CLOSEFILETRANSFER		= 0x82;
	/** IOCDDataTypeの状態：ファイル転送取得 */
	public static final int CONTROL_TYPE_GETFILETRANSFER		= 0x81;
	/** IOCDDataTypeの状態：ファイル転送設定 */
	public static final int CONTROL_TYPE_SETFILETRANSFER		= 0x80;
	/** インラインＯＳＳファイルコピー動作 */
	public static final int CONTROL_TYPE_FILECOPY           	= 0x20;
	/** IOCDDataTypeの状態：インラインサービスを再起動 */
	public static final int CONTROL_TYPE_RESTART				= 0x03;
	/** IOCDDataTypeの状態：インラインＯＳＳ起動 */
	public static final int CONTROL_TYPE_START					= 0x01;
	/** IOCDDataTypeの状態：インラインＯＳＳ停止 */
	public static final int CONTROL_TYPE_STOP					= 0x02;
	/** IOCDDataTypeの状態：インラインＯＳＳバージョン取得 */
	public static final int CONTROL_TYPE_VERSION				= 0x04;
	/** ファイル転送モード */
	public static final int INLINE_MODE_RECV				= 0x02;
	/**
	 * Transfer direction values. These are the only modes setFileTransfer accepts; any other mode
	 * gives a parameter error.
	 */
	public static final int INLINE_MODE_SEND				= 0x01;
	/** ファイル転送オプション */
	public static final int INLINE_OPTION_EXCLUSIVE			= 0x02;
	/**
	 * Option values are written into byte 3 of the transfer request without being checked.
	 */
	public static final int INLINE_OPTION_NORMAL			= 0;
	public static final int INLINE_OPTION_SIGNOFF			= 0x01;
	/** open時にhostnameをnullにした場合に使うホスト名 */
	public static final String INLINE_HOST_LOCALHOST		= "localhost";
	/** インラインＯＳＳｏｐｅｎ時のｏｐｅｎは必ず 2 で良い */
	private static final int INLINE_CMD_OPEN				= 0xfa;
	/**
	 * Command codes passed to DevCom.open, close and ioctl. Transfer and inline control requests
	 * use INLINE_CMD_CONTROL, while serviceControl uses SERVICE_CMD_CONTROL.
	 */
	private static final int INLINE_CMD_CLOSE				= 0xfb;
	private static final int INLINE_CMD_CONTROL				= 0xfc;
	private static final int SERVICE_CMD_CONTROL			= 0xfd;
	/**
	 * Byte limits that setFileTransfer enforces. They equal the widths of the name and file-name
	 * fields in its request layout.
	 */
	private static final int INLINE_LEN_HOSTNAME = 32;
	private static final int INLINE_LEN_FILENAME = 128;
	

/*------------------------------------------------------------*/
/*  変数定義                                                  */
/*------------------------------------------------------------*/
	private DeviceCommon DevCom;
	/**
	 * Host name stored by open and placed into the first name field of every file transfer
	 * request.
	 */
	private String hostsave;
	/**
	 * Set to 1 only while a DevCom.open has succeeded and no close has succeeded since; every
	 * device call checks it first.
	 */
	private int DevComFlag;
	
	
/*------------------------------------------------------------*/
/*  コンストラクタ                                            */
/*------------------------------------------------------------*/
	/**
	 * デフォルトコンストラクタ
	 */
	public Inline()
	{
		ininit();
	}

/*------------------------------------------------------------*/
/*  内部関数定義                                              */
/*------------------------------------------------------------*/
	/**
	 * 初期化処理
	 * 
	 * @return 0 (成功)
	 */
	private int ininit()
	{
		hostsave = null;
		DevComFlag = 0;							//フラグ下ろす
		return 0;
	}

	
/*------------------------------------------------------------*/
/*  外部関数定義                                              */
/*------------------------------------------------------------*/
	/**
	 * インラインサービスオープン関数
	 * 
	 * @param hostname	ファイル転送対象のホストPC名
	 * @return 失敗したとき < 0 , 成功したとき 0
	 */
	public int open(String hostname)
	{
		int response;
		//管理情報を生成
		DevCom = new DeviceCommon();
		//オープン（モードは 2 固定）
		response = DevCom.open(INLINE_CMD_OPEN,DeviceCommon.DEVICE_MODE_EXCLUSIVE,hostname);
		// The flag is raised before the result is checked and lowered again by ininit on failure,
		// so after open it stays 1 only when DevCom.open returned 0.
		DevComFlag = 1;	//フラグ立てる
		if(response!=0)
		{
			//ＮＧの時は管理情報を初期化
			ininit();
		}
		// The name is stored even when opening failed. Replacing null with localhost gives
		// setFileTransfer a name to encode.
		if (hostname == null) {
  		  hostsave = INLINE_HOST_LOCALHOST;
	    }
	    else
	    {
		  hostsave = hostname; //保存
	    }
		return response;
	}
	
	/**
	 * インラインサービスクローズ関数
	 * 
	 * @return 失敗したとき < 0 , 成功したとき 0 , 未オープンのとき -3
	 */
	public int close()
	{
		int response;
		// A failed close leaves the flag raised, so the handle stays usable and close can be
		// called again.
		if(DevComFlag==0)
		{
			response = DeviceCommon.DEVICE_STAT_OPEN;
		} else {									//フラグがあれば
			response = DevCom.close(INLINE_CMD_CLOSE);	//クローズを実行
			if(response==0)							//結果が正常ならば
			{
				ininit();							//管理情報を無効にして返す
			}
		}
		return response;
	}
	
	/**
	 * インラインサービスファイル転送設定関数
	 * 
	 * @param mode INLINE_MODE_SEND または INLINE_MODE_RECV
	 * @param hostfile ホスト側のファイル名（128バイト以内）
	 * @param termname 端末名（32バイト以内）
	 * @param termfile 端末側のファイル名（128バイト以内）
	 * @param option INLINE_OPTION_NORMAL / INLINE_OPTION_SIGNOFF / INLINE_OPTION_EXCLUSIVE
	 * @return 失敗したとき < 0 , 成功したとき 0 , パラメータ不正のとき -1 , 未オープンのとき -3
	 */
	public int setFileTransfer(int mode, String hostfile, String termname, String termfile, int option)
	{
		int response;
		int datalen;
		
		if(DevComFlag==0)
		{
			response= DeviceCommon.DEVICE_STAT_OPEN;
		} else {									//フラグがあれば
			
			// Only SEND and RECV go on. Each length check below leaves the switch with a parameter
			// error before anything is sent.
			switch (mode)								//INのモード
			{
			case INLINE_MODE_SEND:
			case INLINE_MODE_RECV:
		
				byte[] hostname1,hostname2,filename1,filename2;
				// Lengths are counted in bytes from getBytes with the default charset, so a name
				// shorter than 32 characters can still exceed 32 bytes if it contains multibyte
				// characters.
				hostname1 = hostsave.getBytes();
				hostname2 = termname.getBytes();
				filename1 = hostfile.getBytes();
				filename2 = termfile.getBytes();
				if (hostname1.length > INLINE_LEN_HOSTNAME)
				{
					response = DeviceCommon.DEVICE_STAT_PARAMETER;
					break;
				}
				if (hostname2.length > INLINE_LEN_HOSTNAME)
				{
					response = DeviceCommon.DEVICE_STAT_PARAMETER;
					break;
				}
				if (filename1.length > INLINE_LEN_FILENAME)
				{
					response = DeviceCommon.DEVICE_STAT_PARAMETER;
					break;
				}
				if (filename2.length > INLINE_LEN_FILENAME)
				{
					response = DeviceCommon.DEVICE_STAT_PARAMETER;
					break;
				}
				// Request layout: byte 0 is the type, byte 1 is zero, byte 2 is the mode, byte 3
				// is the option, and bytes 4 to 7 hold the four lengths. Fixed fields follow at
				// offset 8 (host name, 32 bytes), 40 (terminal name, 32), 72 (host file, 128) and
				// 200 (terminal file, 128). After each string a zero byte is written at its offset
				// plus its length.
				byte[] dat = new byte[336];
				byte[] resp = new byte[DeviceCommon.DEVICE_BUFLEN_64];
				dat[0] = (byte)CONTROL_TYPE_SETFILETRANSFER;	//IOCDデータタイプ 【CONTROL_TYPE_SETFILETRANSFER】
				dat[1] = 0;
				dat[2] = (byte)mode;							//転送モード
				dat[3] = (byte)option;							//オプション
				// Lengths are stored as single bytes. The four checked strings are at most 128,
				// which fits in one unsigned byte.
				dat[4] = (byte)hostname1.length;				//ホスト名の長さ
				dat[5] = (byte)hostname2.length;				//端末名の長さ
				dat[6] = (byte)filename1.length;				//ホストファイル名の長さ
				dat[7] = (byte)filename2.length;				//端末ファイル名の長さ
				for(int i=0;i<hostname1.length;i++)				//文字列をformatに入れる
				{	
					dat[i+8] = hostname1[i];					//ホスト名
				}
				datalen = hostname1.length;						//ホスト名の長さ
				dat[datalen + 8]=0;								//文字列が終わったので終端の0を入れる
				for(int i=0;i<hostname2.length;i++)
				{	
					dat[i+40] = hostname2[i];					//ターミナル名
				}
				datalen = hostname2.length;						//ターミナル名の長さ
				dat[datalen + 40]=0;							//文字列が終わったので終端の0を入れる
				for(int i=0;i<filename1.length;i++)
				{	
					dat[i+72] = filename1[i];					//ホストファイル名
				}
				datalen = filename1.length;						//ホストファイル名の長さ
				dat[datalen + 72]=0;							//文字列が終わったので終端の0を入れる
				for(int i=0;i<filename2.length;i++)
				{	
					dat[i+200] = filename2[i];					//ターミナルファイル名
				}
				datalen = filename2.length;						//ターミナルファイル名の長さ
				dat[datalen + 200]=0;							//文字列が終わったので終端の0を入れる
	
				//送信長はターミナルファイル名領域の終わりまで
				response = DevCom.ioctl(INLINE_CMD_CONTROL,CONTROL_DATA_NORMAL,dat,328,resp);
				break;
			default:
				response = DeviceCommon.DEVICE_STAT_PARAMETER;
				break;
			}
		}
		return response;
	}
	
	/**
	 * インラインサービスファイル転送取得関数
	 * 
	 * @param fd	ファイル転送の指定値
	 * @return 失敗したとき < 0 , 成功したとき 0 , 未オープンのとき -3
	 */
	public int getFileTransfer(int fd)
	{
		int response;
		if(DevComFlag==0)
		{
			response= DeviceCommon.DEVICE_STAT_OPEN;
		} else {									//フラグがあれば
			byte[] dat;
			dat = new byte[DeviceCommon.DEVICE_BUFLEN_64];
			dat[0] = (byte)CONTROL_TYPE_GETFILETRANSFER;		//IOCDデータタイプ【CONTROL_TYPE_GETFILETRANSFER】
			// Only the low byte of fd is kept. The length is 2, covering just the type byte and
			// fd.
			dat[1] = (byte)fd;
			byte[] resp = new byte[DeviceCommon.DEVICE_BUFLEN_64];
			response = DevCom.ioctl(INLINE_CMD_CONTROL,CONTROL_DATA_NORMAL,dat,2,resp);
		}
		return response;
	}
	
	/**
	 * インラインサービスファイル転送クローズ関数
	 * 
	 * @param fd	ファイル転送の指定値
	 * @return 失敗したとき < 0 , 成功したとき 0 , 未オープンのとき -3
	 */
	public int closeFileTransfer(int fd)
	{
		int response;
		if(DevComFlag==0)
		{
			response= DeviceCommon.DEVICE_STAT_OPEN;
		} else {									//フラグがあれば
			byte[] dat;
			dat = new byte[DeviceCommon.DEVICE_BUFLEN_64];
			dat[0] = (byte)CONTROL_TYPE_CLOSEFILETRANSFER;		//IOCDデータタイプ【CONTROL_TYPE_CLOSEFILETRANSFER】
			// Same two-byte request as getFileTransfer; only the type byte differs.
			dat[1] = (byte)fd;
			byte[] resp = new byte[DeviceCommon.DEVICE_BUFLEN_64];
			response = DevCom.ioctl(INLINE_CMD_CONTROL,CONTROL_DATA_NORMAL,dat,2,resp);
		}
		return response;
	}
	
	/**
	 * インラインサービス制御関数
	 * 
	 * @param 	type IOCD制御データタイプ
	 * @param 	setdata IOCDデータタイプに対するデータ情報
	 * @param 	data 「CONTROL_TYPE_VERSION」で取得するバージョン情報
	 * @return	失敗したとき < 0 , 成功したとき 0 , パラメータ不正のとき -1 , 未オープンのとき -3
	 */
	public int inlineControl(int type, int setdata,byte[] data)
	{
		int response; 
		// The type is checked before the open state, so an unsupported type returns the parameter
		// error even when nothing is open. Only STOP and VERSION pass here.
		switch (type)               // 入力チェック
		{
		case CONTROL_TYPE_STOP:
		case CONTROL_TYPE_VERSION:
			break;
		default:
			return DeviceCommon.DEVICE_STAT_PARAMETER;
		}
		if(DevComFlag==0)
		{
			response= DeviceCommon.DEVICE_STAT_OPEN;
		} else {									//フラグがあれば
			byte[] dat,resp;
			dat = new byte[DeviceCommon.DEVICE_BUFLEN_64];
			dat[0] = (byte)type;					//IOCDデータタイプ【CONTROL_TYPE_STOP or CONTROL_TYPE_VERSION】
			dat[1] = (byte)setdata;					//データ情報
			resp = new byte[DeviceCommon.DEVICE_BUFLEN_64];
			response = DevCom.ioctl(INLINE_CMD_CONTROL,CONTROL_DATA_NORMAL,dat,2,resp);
			if(response==0)							//結果が正常ならば
			{
				switch(type)
				{
				case CONTROL_TYPE_VERSION:			//VERSION要求だった場合バージョンデータを格納する
					int len;
					// The first reply byte gives the version length, and the text starts at
					// resp[1]. The copy is capped at data.length; for example, a length byte of 10
					// with a 6-byte array copies resp[1] to resp[6]. A length byte of 0x80 or more
					// reads as negative, so nothing is copied.
					len = resp[0];
					if(len>data.length){
						len = data.length;
					}
					for(int i=0;i<len;i++)
					{
						data[i]=resp[i+1];
					}
					break;
				default:
					break;
				}
			}
		}
		return response;
	}
	/**
	 * インラインサービス制御関数
	 * 
	 * @param 	type IOCD制御データタイプ
	 * @param 	setdata IOCDデータタイプに対するデータ情報
	 * @param 	data 「CONTROL_TYPE_VERSION」で取得するバージョン情報
	 * @return	失敗したとき < 0 , 成功したとき 0 , パラメータ不正のとき -1 , 未オープンのとき -3
	 */
	public int serviceControl(int type, int setdata,byte[] data)
	{
		int response; 
		// Accepts START, STOP, RESTART, VERSION and FILECOPY, and sends them with
		// SERVICE_CMD_CONTROL instead of INLINE_CMD_CONTROL.
		switch (type)               // 入力チェック
		{
		case CONTROL_TYPE_START:
		case CONTROL_TYPE_STOP:
		case CONTROL_TYPE_RESTART:
		case CONTROL_TYPE_VERSION:
		case CONTROL_TYPE_FILECOPY:
			break;
		default:
			return DeviceCommon.DEVICE_STAT_PARAMETER;
		}
		if(DevComFlag==0)
		{
			response= DeviceCommon.DEVICE_STAT_OPEN;
		} else {									//フラグがあれば
			byte[] dat,resp;
			dat = new byte[DeviceCommon.DEVICE_BUFLEN_64];
			dat[0] = (byte)type;					//IOCDデータタイプ
			dat[1] = (byte)setdata;					//データ情報
			resp = new byte[DeviceCommon.DEVICE_BUFLEN_64];
			response = DevCom.ioctl(SERVICE_CMD_CONTROL,CONTROL_DATA_NORMAL,dat,2,resp);
			if(response==0)							//結果が正常ならば
			{
				switch(type)
				{
				case CONTROL_TYPE_VERSION:			//VERSION要求だった場合バージョンデータを格納する
					int len;
					// The version reply is unpacked the same way as in inlineControl: length byte
					// first, copy capped at data.length.
					len = resp[0];
					if(len>data.length){
						len = data.length;
					}
					for(int i=0;i<len;i++)
					{
						data[i]=resp[i+1];
					}
					break;
				default:
					break;
				}
			}
		}
		return response;
	}
}
