/*
 * Sends one device command to a device service over TCP and parses its reply. writeCommand checks
 * the command against a fixed list that also gives the expected reply data length, and builds a
 * 12-byte header plus payload. It picks a port from the command, and Execute opens a new socket
 * for each call. ChkRecvData then reads the reply header and stores the reply length and, after a
 * successful open command, the returned handle. Callers read both through getfdsave and
 * getresponseLen after writeCommand. Header integers are little-endian 32-bit values, and on an
 * emulator no connection is made and success is returned.
 */
package jp.co.dradania.caios.framework.device;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * デバイスclientクラス
 */
public class DeviceClient {
	//! 送信元：ローカル
	private static final int HDR_SRC_LOCAL  = 0;
	//! 送信元：ホスト
	private static final int HDR_SRC_HOST   = 1;
	//! client版数1
	private static final int HDR_VER_1      = 1;

	//! ヘッダ長
	private static final int CLIENT_LEN_HDR      = 12;
	//! MCRデータ受信長
	private static final int CLIENT_LEN_256      = 256;
	//! client情報長
	private static final int CLIENT_LEN_64       = 64;
	//! COMデータ受信長
	private static final int CLIENT_LEN_1300     = 1300;

	//! 共通ポート
	public  static final int DEVICE_PORT_SERV    = 61583;
	//! IO制御ポート
	public  static final int DEVICE_PORT_IOCD    = 61582;
	//! インラインポート
	public  static final int DEVICE_PORT_INLINE  = 61585;

	//! ヘッダ位置：ステータス
	private static final int HDR_POS_STATUS   = 2;
	//! ヘッダ位置：ファイルディスクリプタ
	private static final int HDR_POS_FD       = 4;
	//! ヘッダ位置：データ長
	private static final int HDR_POS_LENGTH   = 8;
	//! ヘッダ位置：データ起点
	private static final int HDR_POS_DATA     = 12;

	/**
	 * Handle from the last successful open-command reply; it stays 0 for any other command.
	 */
	private int fdsave;
	/**
	 * Data length given in the last parsed reply header, set even when the reply status is an
	 * error.
	 */
	private int responseLen;

    /** 
     * Androidが動作しているエミュレータかどうかを判定する
     * @return boolean
     */
    public static boolean isAvd() {

    	boolean ret;
    	
		// The device counts as an emulator when the model or product is "sdk" or the model is
		// "generic_x86"; anything else counts as real hardware.
		if ("sdk".equalsIgnoreCase(Build.MODEL) ||
			"sdk".equalsIgnoreCase(Build.PRODUCT) ||
			"generic_x86".equals(Build.MODEL)) {
			ret = true;
		}
		else {
			ret = false;
		}
		return ret;
    }

	/** 
	 * コンストラクタ
	 */
	public DeviceClient(){
		this.fdsave = 0;
		this.responseLen = 0;
	}

	/** 
	 * デバイスsocket通信
	 * @param fd
	 * @param command
	 * @param flg
	 * @param senddata
	 * @param sendlen
	 * @param recvdata
	 * @param hostname
	 * @return Integer
	 */
	public int writeCommand(int fd, int command, int flg, byte[] senddata, int sendlen, byte[] recvdata, String hostname){

		int   rtncode;
		byte  recvbuf[];
		byte  sendbuf[];


		// Androidが動作しているエミュレータの場合
	    if (isAvd()) {
	    	// 何もせず正常終了とする
	    	rtncode = DeviceCommon.DEVICE_STAT_SUCCESS;
	    }
	    else {
		    //不正なcommand
		    int recvlen = ChkCommand(command);
		    // A command missing from ChkCommand's list gives length 0 and is rejected before any
		    // buffer or socket is made.
		    if (recvlen == 0){
			    rtncode = DeviceCommon.DEVICE_STAT_PARAMETER;
	    	}
		    else
		    {
		    	//送信及び受信バッファ準備
			    sendbuf  = new byte[CLIENT_LEN_HDR + sendlen];
			    // The receive buffer is the header plus the reply size for this command, e.g. 12 +
			    // 64 = 76 bytes for most commands and 12 + 1300 for a COM data read.
			    recvbuf  = new byte[CLIENT_LEN_HDR + recvlen];

			    //送信準備
			    if (SetSendData(fd,command,flg,senddata,sendlen,sendbuf,hostname) == false){
				    // SetSendData fails when a non-open command arrives with fd 0, that is, before
				    // any handle has been obtained.
				    rtncode = DeviceCommon.DEVICE_STAT_PARAMETER;
			    }else{
			    	//ポート設定
				    int portno;
			    	// Inline open, close and control go to DEVICE_PORT_INLINE, service control
			    	// goes to DEVICE_PORT_SERV, and every other command goes to DEVICE_PORT_IOCD.
			    	switch(command){
			    		case DeviceCommon.DEVICE_CMD_INLINE_OPEN:
			    		case DeviceCommon.DEVICE_CMD_INLINE_CLOSE:
			    		case DeviceCommon.DEVICE_CMD_INLINE_CONTROL:
			    			 portno = DEVICE_PORT_INLINE;
			    			 break;
			    		case DeviceCommon.DEVICE_CMD_SERV_CONTROL:
			    			 portno = DEVICE_PORT_SERV;
			    			 break;
			    		default:
			    			 portno = DEVICE_PORT_IOCD;
			    			 break;
			    	}
				    rtncode = Execute(sendbuf,recvbuf,hostname,portno);
				    // The reply is parsed only when a whole reply arrived. A socket or I/O error
				    // is returned as is and leaves recvdata and both fields untouched.
				    if (rtncode == DeviceCommon.DEVICE_STAT_SUCCESS){
					    rtncode = ChkRecvData(command,recvbuf,recvlen,recvdata);
				    }
			    }
		    }
	    }

		return rtncode;
	}
	/** 
	 * ファイルディスクリプタ取得
	 * @return Integer
	 */
	public int getfdsave(){
		return(this.fdsave);
	}
	/** 
	 * 応答データ長を取得
	 * @return Integer
	 */
	public int getresponseLen(){
		return(this.responseLen);
	}
	/** 
	 * デバイスcommandが正当判定
	 * @param command
	 * @return Integer
	 */
	private int ChkCommand(int command){
		// Returns the reply data length for each accepted command: 64 for most, 256 for an MCR
		// data read, 1300 for a COM data read, and 0 for anything else.
		int intret = 0;     
		switch(command){
		case DeviceCommon.DEVICE_CMD_DRAWER_OPEN:
		case DeviceCommon.DEVICE_CMD_DRAWER_CLOSE:
		case DeviceCommon.DEVICE_CMD_DRAWER_SET:
		case DeviceCommon.DEVICE_CMD_DRAWER_STATUS:
		case DeviceCommon.DEVICE_CMD_IBUTTON_OPEN:
		case DeviceCommon.DEVICE_CMD_IBUTTON_CLOSE:
		case DeviceCommon.DEVICE_CMD_IBUTTON_DATAREAD:
		case DeviceCommon.DEVICE_CMD_COM_COM1_OPEN:
		case DeviceCommon.DEVICE_CMD_COM_COM2_OPEN:
		case DeviceCommon.DEVICE_CMD_COM_COM3_OPEN:
		case DeviceCommon.DEVICE_CMD_COM_COM4_OPEN:
		case DeviceCommon.DEVICE_CMD_COM_COM5_OPEN:
		case DeviceCommon.DEVICE_CMD_COM_COM6_OPEN:
		case DeviceCommon.DEVICE_CMD_COM_CLOSE:
		case DeviceCommon.DEVICE_CMD_COM_DISCONNECT:
		case DeviceCommon.DEVICE_CMD_COM_DATAWRITE:
		case DeviceCommon.DEVICE_CMD_COM_IOWRITE:
		case DeviceCommon.DEVICE_CMD_COM_IOREAD:
		case DeviceCommon.DEVICE_CMD_COM_STATUS:
		case DeviceCommon.DEVICE_CMD_COM_ENDSTATUS:
		case DeviceCommon.DEVICE_CMD_MCR_OPEN:
		case DeviceCommon.DEVICE_CMD_MCR_CLOSE:
		case DeviceCommon.DEVICE_CMD_IOC_OPEN:
		case DeviceCommon.DEVICE_CMD_IOC_CLOSE:
		case DeviceCommon.DEVICE_CMD_IOC_CHECKIOC:
		case DeviceCommon.DEVICE_CMD_IOC_IPLINIT:
		case DeviceCommon.DEVICE_CMD_IOC_SETPOWER:
		case DeviceCommon.DEVICE_CMD_IOC_GETPOWER:
		case DeviceCommon.DEVICE_CMD_IOC_RESETPOWER:
		case DeviceCommon.DEVICE_CMD_IOC_IPLIOC:
		case DeviceCommon.DEVICE_CMD_IOC_RESETINDICATION:
		case DeviceCommon.DEVICE_CMD_IOC_MASKINDICATION:
		case DeviceCommon.DEVICE_CMD_LCD_OPEN:
		case DeviceCommon.DEVICE_CMD_LCD_CLOSE:
		case DeviceCommon.DEVICE_CMD_LCD_DISPLAY:
		case DeviceCommon.DEVICE_CMD_LCD_BACKLIGHT:
		case DeviceCommon.DEVICE_CMD_LCD_CONTRAST:
		case DeviceCommon.DEVICE_CMD_LCD_POWERDEFAULT:
		case DeviceCommon.DEVICE_CMD_LCD_SLEEP:
		case DeviceCommon.DEVICE_CMD_COM_CONNECT:
		case DeviceCommon.DEVICE_CMD_PRINT_OPEN:
		case DeviceCommon.DEVICE_CMD_PRINT_CLOSE:
		case DeviceCommon.DEVICE_CMD_PRINT_PRINT:
		case DeviceCommon.DEVICE_CMD_PRINT_GRAPHIC:
		case DeviceCommon.DEVICE_CMD_PRINT_STATUS:
		case DeviceCommon.DEVICE_CMD_PRINT_ENDSTATUS:
		case DeviceCommon.DEVICE_CMD_PRINT_BUFCLEAR:
		case DeviceCommon.DEVICE_CMD_PRINT_INIT:
		case DeviceCommon.DEVICE_CMD_PRINT_EXCLUSION:
		case DeviceCommon.DEVICE_CMD_IOC_CHECKCG:
		case DeviceCommon.DEVICE_CMD_IOC_IPLCG:
		case DeviceCommon.DEVICE_CMD_IOC_VERSION:
		case DeviceCommon.DEVICE_CMD_IOC_STATUS:
		case DeviceCommon.DEVICE_CMD_IOC_GETINDICATION:
		case DeviceCommon.DEVICE_CMD_IOC_IOCRESET:
		case DeviceCommon.DEVICE_CMD_IOC_IPLBOOTER:
		case DeviceCommon.DEVICE_CMD_IOC_EXCLUSION:
		case DeviceCommon.DEVICE_CMD_INLINE_OPEN:
		case DeviceCommon.DEVICE_CMD_INLINE_CLOSE:
		case DeviceCommon.DEVICE_CMD_INLINE_CONTROL:
		case DeviceCommon.DEVICE_CMD_SERV_CONTROL:
		case DeviceCommon.DEVICE_CMD_IOCD_CONTROL:
			intret = CLIENT_LEN_64;
			break;
		case DeviceCommon.DEVICE_CMD_MCR_DATAREAD:
			intret = CLIENT_LEN_256;
			break;
		case DeviceCommon.DEVICE_CMD_COM_DATAREAD:
			intret = CLIENT_LEN_1300;
			break;
		}
		return(intret);
	}
	/** 
	 * opencommandが正当判定
	 * @param command
	 * @return Boolean
	 */
	private boolean ChkOpenCommand(int command){
		// True for each device's open command; these are the commands allowed to run with fd 0 and
		// whose reply carries a new handle.
		boolean boolret = true;     
		switch(command){
		case DeviceCommon.DEVICE_CMD_DRAWER_OPEN:
		case DeviceCommon.DEVICE_CMD_IBUTTON_OPEN:
		case DeviceCommon.DEVICE_CMD_COM_COM1_OPEN:
		case DeviceCommon.DEVICE_CMD_COM_COM2_OPEN:
		case DeviceCommon.DEVICE_CMD_COM_COM3_OPEN:
		case DeviceCommon.DEVICE_CMD_COM_COM4_OPEN:
		case DeviceCommon.DEVICE_CMD_COM_COM5_OPEN:
		case DeviceCommon.DEVICE_CMD_COM_COM6_OPEN:
		case DeviceCommon.DEVICE_CMD_MCR_OPEN:
		case DeviceCommon.DEVICE_CMD_IOC_OPEN:
		case DeviceCommon.DEVICE_CMD_LCD_OPEN:
		case DeviceCommon.DEVICE_CMD_PRINT_OPEN:
		case DeviceCommon.DEVICE_CMD_INLINE_OPEN:
			boolret = true;
			break;
		default:
			boolret = false;
		}
		return(boolret);
	}
	/** 
	 * 送信データ作成
	 * @param fd
	 * @param command
	 * @param flag
	 * @param senddata
	 * @param sendlen
	 * @param sendbuf
	 * @param hostname
	 * @return Boolean
	 */
	private boolean SetSendData(int fd, int command, int flag, byte[] senddata, int sendlen, byte[] sendbuf, String hostname){
		// Header layout is byte 0 version, 1 command, 2 source (0 for "localhost", 1 otherwise), 3
		// flag, 4-7 fd, 8-11 payload length, with the payload from byte 12. hostname must not be
		// null, since equals is called on it.
		boolean boolret = false;     
		sendbuf[0] = HDR_VER_1;
		// Command values up to 0xFE fit in one byte after the cast, so 0xFA is sent as the single
		// byte 0xFA.
		sendbuf[1] = (byte)command;
		// Set Domain
		if (hostname.equals(DeviceCommon.DEVICE_HOST_LOCALHOST) == true){
			sendbuf[2] = HDR_SRC_LOCAL;
		}else{
			sendbuf[2] = HDR_SRC_HOST;
		}
		sendbuf[3] = (byte)flag;
		// Non-open commands need a non-zero handle. When this test fails, the handle, length and
		// payload are left unwritten and false is returned.
		if ((ChkOpenCommand(command) == true) || (fd != 0)){
			setInteger(sendbuf,HDR_POS_FD,fd);
			setInteger(sendbuf,HDR_POS_LENGTH,sendlen);
			// Copies sendlen bytes; sendbuf was sized to 12 + sendlen so the payload fills it
			// exactly, and senddata must hold at least sendlen bytes.
			for(int loop=0;loop<sendlen;loop++){
				sendbuf[loop + HDR_POS_DATA ] = senddata[loop]; 
			}
			boolret = true;
		}
		return(boolret);
	}
	/** 
	 * デバイスsocket実行
	 * @param sendbuf
	 * @param recvbuf
	 * @param hostname
	 * @param portno
	 * @return Integer
	 */
	private int Execute(byte[] sendbuf, byte[] recvbuf, String hostname, int portno){

		int	rtncode;
		// Starts as DEVICE_STAT_SOCKET, so a peer that closes before a full reply gives -4.
		rtncode = DeviceCommon.DEVICE_STAT_SOCKET;
		Socket skt = null;
		try {
			skt = new Socket(hostname, portno);
			InputStream in = skt.getInputStream();
			OutputStream out = skt.getOutputStream();    
			if(skt != null && skt.isConnected()) {
				// The whole request is written in one call before anything is read.
				out.write(sendbuf);
			}
			int total = 0;
			while(skt != null && skt.isConnected()){
				//response
				int read = in.read(recvbuf, total, recvbuf.length - total);
				if(read > 0){
					total += read;
					// The reply may come in pieces: it is whole once the header and the data
					// length it gives are in, or the buffer is full.
					if(total == recvbuf.length || (total >= HDR_POS_DATA && total >= HDR_POS_DATA + getInteger(recvbuf, HDR_POS_LENGTH))){
						// For example, with a 76-byte buffer and a header length of 4, the reply
						// counts as complete once 16 bytes are in.
						rtncode = DeviceCommon.DEVICE_STAT_SUCCESS;
						break;
					}
				}
				//相手側切断
				if(read < 0){
					// A negative read means end of stream; the loop exits keeping
					// DEVICE_STAT_SOCKET.
					break;
				}
			}
			skt.close();
		} catch (IOException e) {
			// Connect and stream failures map to DEVICE_STAT_SYSTEM; an open socket is closed.
			rtncode = DeviceCommon.DEVICE_STAT_SYSTEM;
			if (skt != null) {
				try {
					skt.close();
				} catch (IOException ignored) {
				}
			}
		}
		return(rtncode);
	}
	/** 
	 * デバイスドライバ戻り値処理
	 * @param command
	 * @param recvdata
	 * @param recvlen
	 * @param retvalue
	 * @return Integer
	 */
	private int ChkRecvData(int command, byte[] recvdata, int recvlen, byte[] retvalue){
		int   intret;
		// The reply status is read as a signed byte, so negative codes such as -4 come through
		// unchanged.
		intret = recvdata[HDR_POS_STATUS];
		// The length is read before the status check, so getresponseLen reflects error replies
		// too.
		this.responseLen = getInteger(recvdata,HDR_POS_LENGTH);
		if (intret == DeviceCommon.DEVICE_STAT_SUCCESS){
			// fdsave
			if (ChkOpenCommand(command) == true ){
				// Only open replies replace the saved handle, taken from bytes 4-7.
				this.fdsave = getInteger(recvdata,HDR_POS_FD);
			}
			// The copy is limited by the stated length, the data part of the receive buffer and
			// the caller's array; a stated 4, a 76-byte buffer and a 64-byte caller array give 4
			// bytes.
			int copylen = Math.min(responseLen, Math.min(recvdata.length - HDR_POS_DATA, retvalue.length));
			for(int loop=0;loop<copylen;loop++){
				retvalue[loop] = recvdata[loop + HDR_POS_DATA ]; 
			}
		}
		return(intret);
	}
	/** 
	 * 整数値をリトルエンディアンでセット
	 * @param data
	 * @param position
	 * @param value
	 * @return Boolean
	 */
	private boolean setInteger(byte[] data,int position,int value){
		// Writes the low byte first, so 1080 (0x438) becomes 0x38, 0x04, 0x00, 0x00.
		data[position]     = (byte)((value >> 0 ) & 0x000000FF);
		data[position + 1] = (byte)((value >> 8 ) & 0x000000FF);
		data[position + 2] = (byte)((value >> 16) & 0x000000FF);
		data[position + 3] = (byte)((value >> 24) & 0x000000FF);
		return(true);
	}
	
	/** 
	 * 戻り値分析用メソッド
	 * @param data
	 * @param position
	 * @return Integer
	 */
	private int getInteger(byte[] data,int position){
		// Each byte is masked to 0-255 before weighting, so 0x38, 0x04, 0, 0 gives 1080; a top
		// byte of 0x80 or more wraps to a negative int.
		int value = (data[position] & 0x000000FF)
		+ ((data[position + 1] & 0x000000FF) * 0x100)
		+ ((data[position + 2] & 0x000000FF) * 0x10000)
		+ ((data[position + 3] & 0x000000FF) * 0x1000000);
		return(value);
	}
}
