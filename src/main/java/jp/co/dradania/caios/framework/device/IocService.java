/*
 * Drives IOC firmware and maintenance operations through one DeviceCommon handle opened with a
 * caller-chosen mode. Each public call checks the open flag, sends one command code through
 * DevCom.ioctl and returns its status; some calls copy fixed-size replies into the caller's array.
 * The three IPL writers share one scheme: enter exclusive mode, send the image in packets of at
 * most 1296 bytes, each tagged with a sequence flag, then leave exclusive mode. Every eighth
 * packet is shortened, and writeIOC and writeCG pause before sending it. writeBOOTER also resets
 * the IOC after a fully successful write. open must succeed before any other call.
 */
package jp.co.dradania.caios.framework.device;

/**
 * IOCサービス専用のクラス。
 */

public class IocService 
{
/*------------------------------------------------------------*/
/*  定数定義                                                  */
/*------------------------------------------------------------*/
	/** IOCIPLTYPE：IOC */
	public static final int DEVICE_IOC_IPLTYPE_IOC  			= 0x1;
	/** IOCIPLTYPE：CG */
	public static final int DEVICE_IOC_IPLTYPE_CG				= 0x2;
	
	/** オープンコマンド */
	private static final int DEVICE_CMD_OPEN					= 0x70;
	/** クローズコマンド */
	private static final int DEVICE_CMD_CLOSE					= 0x71;
	/** IPL初期化を行う */
	private static final int DEVICE_CMD_IPLINIT					= 0x72;
	/** IPL_IOCファイルを書き込む */
	private static final int DEVICE_CMD_IPLIOC					= 0x73;
	/** IPL_CGファイルを書き込む */
	private static final int DEVICE_CMD_IPLCG					= 0x74;
	/** IPLブーターを書き込む */
	private static final int DEVICE_CMD_IPLBOOTER				= 0x80;
	/** CG動作チェックを行う */
	private static final int DEVICE_CMD_CHECKCG					= 0x76;
	/** IOC動作チェックを行う */
	private static final int DEVICE_CMD_CHECKIOC				= 0x75;
	/** 電源モードにする */
	private static final int DEVICE_CMD_SETPOWER				= 0x77;
	/** 電源モードを解除する */
	private static final int DEVICE_CMD_RESETPOWER				= 0x78;
	/** 電源モードを取得する */
	private static final int DEVICE_CMD_GETPOWER				= 0x79;
	/** ファームウェアのバージョンを取得 */
	private static final int DEVICE_CMD_VERSION					= 0x7a;
	/** ステータス情報を取得 */
	private static final int DEVICE_CMD_STATUS					= 0x7b;
	/** インジケーター情報を取得 */
	private static final int DEVICE_CMD_GETINDICATION			= 0x7c;
	/** インジケーター情報をリセット */
	private static final int DEVICE_CMD_RESETINDICATION			= 0x7d;
	/** インジケーター情報をマスク */
	private static final int DEVICE_CMD_MASKINDICATION			= 0x7e;
	/** IPLの書き込みモードにする（排他制御） */
	private static final int DEVICE_CMD_EXCLUSION				= 0x7f;
	/** IOCLOGDデータタイプ：標準状態 */
	public static final int IOCD_DATA_NORMAL					= 0;
	/** IOCLOGDデータタイプ：ログレベル設定 */
	public static final int IOCD_TYPE_LOGLEVEL					= 0x5;
	/** IOCLOGDデータタイプ：ログファイルの最大サイズ設定 */
	public static final int IOCD_TYPE_LOGSIZE					= 0x6;
	/** IOCLOGDデータタイプ：コントラスト取得 */
	public static final int IOCD_TYPE_CONTRAST					= 0x7;
	/** IOCGLOG_LEVELデータ：LEVEL_DEBUG */
	public static final int IOCD_LOGLEVEL_DEBUG					= 0x1;
	/**
	 * Log level values that iocdControl accepts as setdata when type is IOCD_TYPE_LOGLEVEL.
	 */
	public static final int IOCD_LOGLEVEL_DETAIL				= 0x2;
	public static final int IOCD_LOGLEVEL_INFO					= 0x3;
	public static final int IOCD_LOGLEVEL_WARNING				= 0x4;
	public static final int IOCD_LOGLEVEL_ERROR					= 0x5;
	/** IOCGLOG_SIZEデータ：10KB */
	public static final int IOCD_LOGSIZE_10K					= 0x01;
	/**
	 * Log size values that iocdControl accepts as setdata when type is IOCD_TYPE_LOGSIZE.
	 */
	public static final int IOCD_LOGSIZE_100K					= 0x02;
	public static final int IOCD_LOGSIZE_1M						= 0x03;
	public static final int IOCD_LOGSIZE_10M					= 0x04;
	public static final int IOCD_LOGSIZE_100M					= 0x05;
	/** IOCDデータタイプ：ログ停止 */
	public static final int IOCD_TYPE_STOP						= 0x2;
	/** IOCDデータタイプ：バージョン取得 */
	public static final int IOCD_TYPE_VERSION					= 0x4;
	/** IOCD制御コマンド */
	private static final int DEVICE_CMD_IOCDCONTROL				= 0xfe;
	/** IOCリセットコマンド */
	private static final int DEVICE_CMD_IOCRESET					= 0x81;
	/** IPL転送パケット長 */
	private static final int IPL_LEN_1188			= 1188;
	/**
	 * Full packet size, and the shorter size used at each eighth-packet break. Because the send
	 * buffer is 1296 bytes, no packet can exceed it.
	 */
	private static final int IPL_LEN_1296			= 1296;

/*------------------------------------------------------------*/
/*  変数定義                                                  */
/*------------------------------------------------------------*/
	private DeviceCommon DevCom;
	/**
	 * 1 only after a successful open and until a successful close; checked by every device call.
	 */
	private int DevComFlag;
	

/*------------------------------------------------------------*/
/*  コンストラクタ                                            */
/*------------------------------------------------------------*/
	/**
	 * 
	 * IOCサービスコンストラクタ<br>
	 * デフォルトコンストラクタ
	 * ＩＯＣサービスに必要な<br>
	 * 変数を初期化します。<br>
	 */
	public IocService()
	{
		iocinit();
	}

/*------------------------------------------------------------*/
/*  内部関数定義                                              */
/*------------------------------------------------------------*/
	/**
	 * IOCサービスイニット
	 * 
	 * 変数を初期化します。<br>
	 * 常に０を返します。
	 * 
	 * @return 0 固定
	 */
	private int iocinit()
	{
		DevComFlag = 0;							//フラグ下ろす
		return 0;
	}

	
/*------------------------------------------------------------*/
/*  外部関数定義                                              */
/*------------------------------------------------------------*/
	/**
	 * 
	 * IOCサービスオープン関数<br>
	 * 
	 * @param mode		オープンモード
	 * @param hostname	ホスト名を指定
	 * @return		失敗したとき < 0 , 成功したとき 0
	 * 
	 */
	
	public int open(int mode, String hostname)
	{
		int response;
		//管理情報を生成

		DevCom = new DeviceCommon();
		//オープン
		response = DevCom.open(DEVICE_CMD_OPEN,mode,hostname);
		// The flag is raised, then lowered by iocinit if open failed, so it ends as 1 only on
		// success.
		DevComFlag = 1;	//フラグ立てる
		if(response!=0)
		{
			//ＮＧの時は管理情報を初期化
			iocinit();
		}	
		return response;
	}
	
	/**
	 * 
	 * IOCサービスクローズ<br>
	 * 
	 * @return	失敗したとき < 0 , 成功したとき 0 , 未オープンのとき -3
	 */
	public int close()
	{
		int response;
		if(DevComFlag==0)
		{
			response = DeviceCommon.DEVICE_STAT_OPEN;
		} else {									//フラグがあれば
			// A failed close leaves the flag raised, so the handle stays usable and close can be
			// retried.
			response = DevCom.close(DEVICE_CMD_CLOSE);	//クローズを実行
			if(response==0)							//結果が正常ならば
			{
				iocinit();							//管理情報を無効にして返す
			}
		}
		return response;
	}
	
	/**
	 * 
	 * IOCサービスＩＰＬ初期化関数<br>
	 * 
	 * @return	失敗したとき < 0 , 成功したとき 0 , 未オープンのとき -3
	 * 
	 */
	public int initIPL()
	{
	int response;
	if(DevComFlag==0)
		{
			response= DeviceCommon.DEVICE_STAT_OPEN;
		} else {									//フラグがあれば
			byte[] dat,resp;		
			// Length 0: the command carries no payload, and the buffer is just a required
			// argument.
			dat = new byte[DeviceCommon.DEVICE_BUFLEN_64];//引数は要らないのでデータなし
			resp = new byte[DeviceCommon.DEVICE_BUFLEN_64];
			response = DevCom.ioctl(DEVICE_CMD_IPLINIT,IOCD_DATA_NORMAL,dat,0,resp);
		}
		return response;
	}

	/**
	 * 
	 * IOCサービスIPLファイル書き込み関数<br>
	 * 
	 * 1.DEVICE_CMD_EXCLUSIONで排他制御を開始<br>
	 * 2.IPL_IOCファイルを書き込みます<br>
	 * 3.排他制御を解除<br>
	 *   一度に最大１２９６バイトまで送る
	 *
	 * @param data		書き込むデータ
	 * @param dataLen	書きこむデータサイズ
	 * @return	失敗したとき < 0 , 成功したとき 0 , 未オープンのとき -3
	 * 
	 */
	public int writeIOC(byte[] data,int dataLen)
	{
	int response;
	if(DevComFlag==0)
	{
			response= DeviceCommon.DEVICE_STAT_OPEN;
	} else {									//フラグがあれば
			// One buffer carries both the one-byte exclusion flag and each data packet, so it is
			// sized to the largest packet.
			byte senddata[] = new byte[IPL_LEN_1296];
			byte recvdata[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];
			senddata[0] = 1;						// 排他制御開始
			// If exclusive mode cannot be entered, nothing is written and no release is sent; that
			// failure is returned.
			response = DevCom.ioctl(DEVICE_CMD_EXCLUSION,IOCD_DATA_NORMAL,senddata,1,recvdata);
			if(response == 0)
			{
				int len,setlen,setflag = 0,count = 1,offset = 0;
				
				// The length is clamped to the array; for example, dataLen 5000 with a 3000-byte
				// array sends 3000 bytes. A dataLen of zero or less skips the loop, but exclusion
				// is still entered and released, and 0 is returned.
				len = dataLen;					// サイズを設定
				if(data.length<len)		    	// もしもデータ要求サイズが実データよりも大きければ
				{
					len = data.length;			// 実データよりも大きいサイズを格納しないようにする
				}
				
				// The packet flag is the second ioctl argument: 3 when everything fits in one
				// packet, 1 for the first of several, 0 to continue and 2 to end a group. For len
				// 3000 the packets are 1296 bytes with flag 1, 1296 with flag 0, then the
				// remaining 408 with flag 2.
				while(offset < len)				// サイズの分だけ転送
				{
					if(offset == 0)				// 初回時
					{
						if(len > IPL_LEN_1296)	// 長さが 1296 より大きければ
						{
							setlen = IPL_LEN_1296;
							setflag = 1;		// 初回パケット
						}else{
							setlen = len;
						    setflag = 3;		// 一括パケット
						}
					}else{
						if(len - offset > IPL_LEN_1296)	// 残り長さが 1296 より大きければ
						{
							// count is 1 for the first packet, so this branch runs on the 8th,
							// 16th and later packets while more than 1296 bytes remain. That
							// packet is cut to 1188 bytes, flagged 2 and sent after a 1-second
							// pause. The next packet goes on with flag 0.
							if(count % 8 == 0)	// 8パケットごとに
							{
							    setlen = IPL_LEN_1188;	// 短いパケットで区切る
							    setflag = 2;	// 終了パケット
							    sleep(1);
							}
							else{
							    setlen = IPL_LEN_1296;
							    setflag = 0;	// 転送継続
							}
						}else{
							setlen = len - offset;
							setflag = 2;		// 終了パケット
						}
					}
					// Each packet is copied to the start of senddata, and setlen is passed as the
					// length. Bytes left over from longer earlier packets sit beyond that length.
					System.arraycopy(data,offset,senddata,0,setlen);
					response = DevCom.ioctl(DEVICE_CMD_IPLIOC,setflag,senddata,setlen,recvdata);	// 転送実行
					// After a failed packet the loop stops but the release below still runs. The
					// release result is ignored, so the caller receives the packet error.
					if(response != 0)
					{
						break;
					}
					offset += setlen;
					count++;
				}
				
				// senddata[0] must be set again because the buffer last held packet data.
				senddata[0] = 0;					// 排他制御解除
				DevCom.ioctl(DEVICE_CMD_EXCLUSION,IOCD_DATA_NORMAL,senddata,1,recvdata);
			}
	}
	return response;
  }
	
	
	
/**
	 * 
	 * IOCサービスIPLファイル書き込み関数<br>
	 * 
	 * 1.排他制御開始<br>
	 * 2.IPL_CGファイルを書き込みます<br>
	 *   8パケットごとに待機（初回50秒、以降1秒）<br>
	 * 3.排他制御解除<br>
	 *  一度に最大１２９６バイトまで送る
	 *
	 * @param data		書き込むデータ
	 * @param dataLen	書きこむデータサイズ
	 * @return		失敗したとき < 0 , 成功したとき 0 , 未オープンのとき -3
	 * 
	 */
	public int writeCG(byte[] data,int dataLen)
	{
	int i,setlen,response;
	// Same packet scheme as writeIOC: ts is the packet flag, datalen the bytes sent so far, and
	// first records whether the long pause has happened.
	int len,datalen = 0,ts = 0,count = 1,first = 0;
	byte senddata[];
	byte recvdata[];
	if(DevComFlag==0)
	{
			response= DeviceCommon.DEVICE_STAT_OPEN;
	} else {									//フラグがあれば
			senddata = new byte[IPL_LEN_1296];
			recvdata= new byte[DeviceCommon.DEVICE_BUFLEN_64];
			senddata[0] = 1;						// 排他制御開始
			response = DevCom.ioctl(DEVICE_CMD_EXCLUSION,IOCD_DATA_NORMAL,senddata,1,recvdata);
			if(response == 0)
			{
				len = dataLen;					// サイズを設定
				if(data.length<len)				// 実データより大きいサイズは送らない
				{
					len = data.length;
				}
				while(datalen < len)
				{
					if(datalen == 0)	// 初回時
					{
						if(len > IPL_LEN_1296)
						{
							setlen = IPL_LEN_1296;
							ts = 1;		// 初回パケット
						}else{
	    					setlen = len;
	    					ts = 3;	// 一括パケット
						}
					}else{
						if(len - datalen > IPL_LEN_1296)
						{
							if(count%8==0)	// 8パケットごとに
							{
								setlen = IPL_LEN_1188;	// 短いパケットで区切って待機
								ts = 2;	// 終了パケット
								// The first eighth-packet break waits 50 seconds and later ones
								// wait 1 second. With a long image, packet 8 is sent after 50 s
								// and packet 16 after 1 s.
								if(first == 0){
							    	sleep(50);
							    	first = 1;
							  	}else{
							    	sleep(1);
							  	}
							}
							else{
								setlen = IPL_LEN_1296;
								ts = 0;	// 転送継続
							}
						}else{
							setlen = len - datalen;
							ts = 2;	// 終了パケット
						}
					}
					for(i=0;i<setlen;i++){
						senddata[i] = data[i+datalen];
					}
					response = DevCom.ioctl(DEVICE_CMD_IPLCG,ts,senddata,setlen,recvdata);
					if(response != 0)
					{
					//エラー
						break;
					}
					datalen += setlen;
					count++;
				}
				senddata[0] = 0;					// 排他制御解除
				DevCom.ioctl(DEVICE_CMD_EXCLUSION,IOCD_DATA_NORMAL,senddata,1,recvdata);
			}
	}
	return response;
	 }
	
/**
	 * 
	 * IOCサービスIPLブーター書き込み関数<br>
	 * 
	 * 1.DEVICE_CMD_EXCLUSIONで排他制御を開始<br>
	 * 2.IPLブーターを書き込みます<br>
	 * 3.排他制御を解除し、成功時はIOCをリセット<br>
	 *  一度に最大１２９６バイトまで送る
	 *
	 * @param data		書き込むデータ
	 * @param dataLen	書きこむデータサイズ
	 * @return		失敗したとき < 0 , 成功したとき 0 , 未オープンのとき -3
	 * 
	 * 
	 */
	public int writeBOOTER(byte[] data,int dataLen)
	{
	int i,setlen,response;
	int len,datalen = 0,ts;
	byte senddata[];
	byte recvdata[];
	if(DevComFlag==0)
	{
			response= DeviceCommon.DEVICE_STAT_OPEN;
	} else {									//フラグがあれば
			senddata = new byte[IPL_LEN_1296];
			recvdata= new byte[DeviceCommon.DEVICE_BUFLEN_64];
			senddata[0] = 1;						// 排他制御開始
			// If exclusive mode cannot be entered, nothing is written, no release or reset is
			// sent, and that status is returned.
			response = DevCom.ioctl(DEVICE_CMD_EXCLUSION,IOCD_DATA_NORMAL,senddata,1,recvdata);
			if(response == 0)
			{
				len = dataLen;					// サイズを設定
				if(data.length<len)				// 実データより大きいサイズは送らない
				{
					len = data.length;
				}
				int count = 1; //パケットカウント
				while(datalen < len)
				{
					if(datalen == 0)	// 初回時
					{
						if(len > IPL_LEN_1296)
						{
							setlen = IPL_LEN_1296;
							ts = 1;	// 初回パケット
						}else{
    						setlen = len;
    						ts = 3;	// 一括パケット
						}
					}
					else
					{
						if(len - datalen > IPL_LEN_1296)
						{
							// Same eighth-packet break as the other writers, 1188 bytes with flag
							// 2, but with no pause.
							if(count%8==0)	// 8パケットごとに
							{
								setlen = IPL_LEN_1188;	// 短いパケットで区切る
								ts =2;					// 終了パケット
							}else{
								setlen = IPL_LEN_1296;
								ts = 0;	// 転送継続
							}
						}else{
							setlen = len - datalen;
							ts = 2;	// 終了パケット
						}
					}
					for(i=0;i<setlen;i++){
						senddata[i] = data[i+datalen];
					}
					response = DevCom.ioctl(DEVICE_CMD_IPLBOOTER,ts,senddata,setlen,recvdata);
					if(response != 0)
					{
					//エラー
						break;
					}
					datalen += setlen;
					count++;
				}
				senddata[0] = 0;					// 排他制御解除
				DevCom.ioctl(DEVICE_CMD_EXCLUSION,IOCD_DATA_NORMAL,senddata,1,recvdata);
				// The reset runs only when every packet succeeded, and only after exclusion is
				// released. Its result is not returned, so a failed reset still reports 0.
				if(response == 0)
				{
					resetIOC(); //最後にリセットをかける
				}
			}
	}
	return response;
	}
	
	/**
	 * 
	 * IOCサービスIOCリセット動作関数
	 * 
	 * @return	失敗したとき < 0 , 成功したとき 0 , 未オープンのとき -3
	 */
	public int resetIOC()
	{
		int response;
		if(DevComFlag==0)
		{
			response= DeviceCommon.DEVICE_STAT_OPEN;
		} else {									//フラグがあれば
			byte[] dat,resp;		
			dat = new byte[DeviceCommon.DEVICE_BUFLEN_64];//引数は要らないのでデータなし
			resp = new byte[DeviceCommon.DEVICE_BUFLEN_64];
			// Length 0 sends the reset command with no payload.
			response = DevCom.ioctl(DEVICE_CMD_IOCRESET,IOCD_DATA_NORMAL,dat,0,resp);
		}
		return response;
	}
	
	/**
	 * 
	 * IOCサービスＩＰＬチェック関数<br>
	 * 
	 * DEVICE_CMD_CHECKIOC<br>
	 * 又は<br>
	 * DEVICE_CMD_CHECKCG<br>
	 * の２種類の処理が出来ます<br>
	 * 
	 * @param type	DEVICE_IOC_IPLTYPE_IOC	IOCチェックを行う<br>
	 *              DEVICE_IOC_IPLTYPE_CG	CGチェックを行う<br>
	 * @return 		不正なtypeのとき -1<br>
	 *              失敗したとき < 0 , 成功したとき 0 , IPL異常のとき -2 , 未オープンのとき -3
	 * 
	 * 
	 */
	public int checkIPL(int type)
	{
	int setcmd,response;;
	// The type is mapped to a command code before the open check, so an unknown type returns the
	// parameter error even when not open.
	switch(type)
	{
	case DEVICE_IOC_IPLTYPE_IOC:
		setcmd = DEVICE_CMD_CHECKIOC;
		break;
	case DEVICE_IOC_IPLTYPE_CG:
		setcmd = DEVICE_CMD_CHECKCG;
		break;
	default:
		return DeviceCommon.DEVICE_STAT_PARAMETER;
	}
	if(DevComFlag==0)
	{
			response= DeviceCommon.DEVICE_STAT_OPEN;
	} else {	//フラグがあれば
		byte[] dat,resp;		
		dat = new byte[DeviceCommon.DEVICE_BUFLEN_64];//引数は要らないのでデータなし
		resp = new byte[DeviceCommon.DEVICE_BUFLEN_64];
		response = DevCom.ioctl(setcmd,IOCD_DATA_NORMAL,dat,0,resp);
		if(response==0)							//結果が正常ならば
		{	
			// The check can succeed as a transfer yet report an IPL fault: a nonzero value in
			// either of the first two reply bytes turns the result into DEVICE_STAT_SYSTEM.
			if(resp[0]!=0x00||resp[1]!=0x00)
			{
				response = DeviceCommon.DEVICE_STAT_SYSTEM;
			}
		}
	}
	return response;
}
	
	/**
	 * 電源モードにする
	 * 
	 * @return	失敗したとき < 0 , 成功したとき 0 , 未オープンのとき -3
	 */
	public int setPowerMode()
	{
		int response;
		if(DevComFlag==0)
		{
			response= DeviceCommon.DEVICE_STAT_OPEN;
		} else {									//フラグがあれば
			byte[] dat = new byte[DeviceCommon.DEVICE_BUFLEN_64],resp = new byte[DeviceCommon.DEVICE_BUFLEN_64];		
			response = DevCom.ioctl(DEVICE_CMD_SETPOWER,IOCD_DATA_NORMAL,dat,0,resp);
		}
		return response;
	}
	/**
	 * 電源モードを解除する
	 * 
	 * @return	失敗したとき < 0 , 成功したとき 0 , 未オープンのとき -3
	 */
	public int resetPowerMode()
	{
		int response;
		if(DevComFlag==0)
		{
			response= DeviceCommon.DEVICE_STAT_OPEN;
		} else {									//フラグがあれば
			byte[] dat = new byte[DeviceCommon.DEVICE_BUFLEN_64],resp = new byte[DeviceCommon.DEVICE_BUFLEN_64];		
			response = DevCom.ioctl(DEVICE_CMD_RESETPOWER,IOCD_DATA_NORMAL,dat,0,resp);
		}
		return response;
	}
	/**
	 * 電源モードを取得する
	 * 
	 * @param   data		（未使用）
	 * @return	失敗したとき < 0 , 成功したとき 0 , 未オープンのとき -3
	 */
	public int getPowerMode(byte[] data)
	{
		int response;
		if(DevComFlag==0)
		{
			response= DeviceCommon.DEVICE_STAT_OPEN;
		} else {									//フラグがあれば
			byte[] dat = new byte[DeviceCommon.DEVICE_BUFLEN_64],resp = new byte[DeviceCommon.DEVICE_BUFLEN_64];		
			response = DevCom.ioctl(DEVICE_CMD_GETPOWER,IOCD_DATA_NORMAL,dat,0,resp);
		}
		return response;
	}

	/**
	 * ファームウェアのバージョンを取得
	 * 
	 * 30バイトのバージョン情報をdataに格納する
	 * @param   	data		バージョン情報の格納先
	 * @return 		失敗したとき < 0 , 成功したとき 0 , 未オープンのとき -3
	 */
	public int getVersion(byte[] data)
	{
		int response;
		if(DevComFlag==0)
		{
			response= DeviceCommon.DEVICE_STAT_OPEN;
		} else {									//フラグがあれば
			byte[] dat = new byte[DeviceCommon.DEVICE_BUFLEN_64],resp = new byte[DeviceCommon.DEVICE_BUFLEN_64];		
			response = DevCom.ioctl(DEVICE_CMD_VERSION,IOCD_DATA_NORMAL,dat,0,resp);
			if(response==0)							//結果が正常ならば
			{	
				// Exactly 30 bytes are copied, whatever the reply holds, so data needs at least 30
				// elements. On failure data is left untouched.
				for(int i=0;i<30;i++)//データをコピー
				{
					data[i] = resp[i];
				}
			}
		}
		return response;
	}
	
	/**
	 * ステータス情報を取得
	 * 
	 * 17バイトのステータス情報をdataに格納する
	 * @param	data	ステータス情報の格納先
	 * @return	失敗したとき < 0 , 成功したとき 0 , 未オープンのとき -3
	 */
	public int getStatus(byte[] data)
	{
		int response;
		if(DevComFlag==0)
		{
			response= DeviceCommon.DEVICE_STAT_OPEN;
		} else {									//フラグがあれば
			byte[] setdat,resp;
			setdat = new byte[DeviceCommon.DEVICE_BUFLEN_64];
			resp = new byte[DeviceCommon.DEVICE_BUFLEN_64];
			response = DevCom.ioctl(DEVICE_CMD_STATUS,IOCD_DATA_NORMAL,setdat,0,resp);
			if(response == 0)	//結果が正常ならば
			{	
				// Exactly 17 reply bytes are copied, so data needs at least 17 elements; on
				// failure nothing is copied.
				for(int i=0;i<17;i++)			//データをコピー
				{
					data[i] = resp[i];
				}
			}
		}
		return response;
	}
	
	/**
	 * インジケーター情報を取得
	 * 
	 * 5バイトのインジケーター情報をdataに格納する
	 * @param	data	インジケーター情報の格納先
	 * @return 	失敗したとき < 0 , 成功したとき 0 , 未オープンのとき -3
	 */
	public int getIndication(byte[] data)
	{
		int response;
		if(DevComFlag==0)
		{
			response= DeviceCommon.DEVICE_STAT_OPEN;
		} else {					//フラグがあれば
			byte[] setdat,resp;
			setdat = new byte[DeviceCommon.DEVICE_BUFLEN_64];
			resp = new byte[DeviceCommon.DEVICE_BUFLEN_64];
			response = DevCom.ioctl(DEVICE_CMD_GETINDICATION,IOCD_DATA_NORMAL,setdat,0,resp);
			if(response==0)	// 結果が正常ならば
			{								
				// Exactly 5 reply bytes are copied, so data needs at least five elements.
				for(int i=0;i<5;i++)				// データをコピー
				{
					data[i] = resp[i];
				}
			}
		}
		return response;
	}
	
	/**
	 * インジケーター情報をリセット
	 * 
	 * dataの先頭5バイトを送信する
	 * @param data	クリア対象	
	 * @return 失敗したとき < 0 , 成功したとき 0 , 未オープンのとき -3
	 */
	public int resetIndication(byte[] data)
	{
		int i;
		int response;
		if(DevComFlag== 0)
		{
			response= DeviceCommon.DEVICE_STAT_OPEN;
		} else {									//フラグがあれば
			byte[] dat,resp;		
			dat = new byte[DeviceCommon.DEVICE_BUFLEN_64];
			resp = new byte[DeviceCommon.DEVICE_BUFLEN_64];
			// Only the first five bytes of data are copied and sent with length 5, so data must
			// hold at least five.
			for(i=0;i<5;i++){
				dat[i] = data[i];
			}
			response = DevCom.ioctl(DEVICE_CMD_RESETINDICATION,IOCD_DATA_NORMAL,dat,5,resp);
		}
		return response;
	}
	
	/**
	 * インジケーター情報をマスク
	 * 
	 * dataの先頭5バイトを送信する
	 *
	 * @param data	マスク対象
	 * @return 失敗したとき < 0 , 成功したとき 0 , 未オープンのとき -3
	 */
	public int maskIndication(byte[] data)
	{
		int i;
		int response;
		if(DevComFlag==0)
		{
			response= DeviceCommon.DEVICE_STAT_OPEN;
		} else {									//フラグがあれば
			byte[] dat,resp;		
			dat = new byte[DeviceCommon.DEVICE_BUFLEN_64];
			resp = new byte[DeviceCommon.DEVICE_BUFLEN_64];
			for(i=0;i<5;i++)
			{
				// Same five-byte payload as resetIndication, sent with the mask command.
				dat[i] = data[i];
			}
			response = DevCom.ioctl(DEVICE_CMD_MASKINDICATION,IOCD_DATA_NORMAL,dat,5,resp);
		}
		return response;
	}
	
	/**
	 * IOCLOGサービス制御関数
	 * 
	 * @param 	type IOCD制御データタイプ（STOP, VERSION, LOGLEVEL, LOGSIZE, CONTRAST）
	 * @param 	setdata IOCDデータタイプに対するデータ情報
	 * @param 	data バージョン情報またはコントラストの格納先
	 * @return	失敗したとき < 0 , 成功したとき 0 , パラメータ不正のとき -1 , 未オープンのとき -3
	 */
	public int iocdControl(int type, int setdata,byte[] data){
		
		//引数のチェック
		int response=DeviceCommon.DEVICE_STAT_PARAMETER; 
		// response starts as the parameter error so each rejecting branch can return it directly.
		// setdata is checked only for LOGLEVEL and LOGSIZE, each allowing 1 to 5; for STOP,
		// VERSION and CONTRAST it is sent unchecked.
		switch (type)               // 1.入力タイプ
		{
		case IOCD_TYPE_STOP:
		case IOCD_TYPE_VERSION:
		case IOCD_TYPE_CONTRAST:
			break;
		case IOCD_TYPE_LOGLEVEL: 	// 2.
			switch(setdata)         // ログレベル
			{
			case IOCD_LOGLEVEL_DEBUG:
			case IOCD_LOGLEVEL_DETAIL:
			case IOCD_LOGLEVEL_INFO:
			case IOCD_LOGLEVEL_WARNING:
			case IOCD_LOGLEVEL_ERROR:
				break;
			default:
				return response;
			}
			break;
		case IOCD_TYPE_LOGSIZE:    	// 3.
			switch(setdata)         // ログサイズ
			{
			case IOCD_LOGSIZE_10K:   
			case IOCD_LOGSIZE_100K:
			case IOCD_LOGSIZE_1M:
			case IOCD_LOGSIZE_10M:
			case IOCD_LOGSIZE_100M:
				break;
			default:
				return response;
			}
			break;
		default:
			return response;
		}
		
		// The open state is checked only after type and setdata pass, so bad arguments give the
		// parameter error even when closed.
		if(DevComFlag==0){
			//クローズ状態ならばエラーとする
			response= DeviceCommon.DEVICE_STAT_OPEN;
		}
		else{
			//オープン状態の場合、通信処理を行う
			byte[] dat,resp;
			dat = new byte[DeviceCommon.DEVICE_BUFLEN_64];
			resp = new byte[DeviceCommon.DEVICE_BUFLEN_64];
			
			//送信するデータの設定
			dat[0]=(byte)type;			//1byte目　データタイプ	
			dat[1]=(byte)setdata;		//2byte目　データ情報		
			//制御コマンドを送信し、結果を受け取る
			response = DevCom.ioctl(DEVICE_CMD_IOCDCONTROL,IOCD_DATA_NORMAL,dat,2,resp);
			
			if(response==0){
				//バージョン情報が要求された場合、バージョン情報を格納する
				switch(type){
				case IOCD_TYPE_VERSION:			
					int len;
						// Length byte first, then the text from resp[1]. The copy is capped at
						// data.length, and a length byte read as negative copies nothing.
						len = resp[0];
						if(len>data.length){
							len = data.length;
						}
						for(int j=0;j<len;j++)
						{
							data[j]=resp[j+1];
						}
						break;
				case IOCD_TYPE_CONTRAST:
					// The contrast is the first reply byte alone, so data needs at least one
					// element.
					data[0] = resp[0];
					break;
				default:
					break;
				}
			}
		}
		return response;
	}
	
	
/*------------------------------------------------------------*/
/*  内部関数定義                                              */
/*------------------------------------------------------------*/
	/**
	 * SLEEP処理
	 * 
	 * 
	 * 処理待ちの為のWaitを秒単位で入れます。<br>
	 * 割り込みが発生した場合は無視して戻ります。
	 * 
	 * @param sec	待機時間（秒）
	 * 
	 */
	private void sleep(long sec)
	{
		long msec;
		// The wait is given in seconds and converted to milliseconds, so sleep(50) waits 50000 ms.
		// An interrupt ends the wait early and the caller is not told.
		msec = 1000*sec;
		try
		{
			Thread.sleep(msec);
		} catch (InterruptedException e)
		{
		}
	}
}
