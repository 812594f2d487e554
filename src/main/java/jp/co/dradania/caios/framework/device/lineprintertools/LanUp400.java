/*
 * Drives a printer over a TCP socket. open connects to mIp:mPort, sets a read timeout and sends a
 * five-byte setup sequence; close flushes and releases the streams and socket. Each non-empty
 * write first runs getStatus, which sends three-byte status requests and reads one-byte replies.
 * It starts with the printer query and, when that reports offline, narrows the answer through the
 * offline, error and paper queries into one RESULT_ code. write throws its failures as IOException
 * with the code in mLastError, and setImage turns them back into a return code.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * LANプリンターデバイス
 *
 */
public class LanUp400 extends DeviceUp400 {

	/** タイムアウト時間 */
	private static final int TIMEOUT = 1000;

	/** ステータス取得タイムアウト最大回数 */
	private static final int TIMEOUT_MAXCNT = 200;

	/** ステータス取得タイムアウトスリープ時間 */
	private static final int TIMEOUT_SLEEPTIME = 5;

	/** ESC */
	private static final byte ESC = 0x1B;

	/** GS */
	private static final byte GS = 0x1D;

	/** DEL */
	private static final byte DEL = 0x10;

	/** EOT */
	private static final byte EOT = 0x04;

	/** ポート番号 */
	private int mPort = 0;

	/** ソケット */
	private Socket mSocket = null;

	/** 出力ストリーム */
	private BufferedOutputStream mOut = null;

	/** 入力ストリーム */
	private BufferedInputStream mIn = null;

	/** IPアドレス */
	private InetAddress mIp;


	/**
	 * コンストラクタ
	 *
	 * @param ip   IPアドレス
	 * @param port ポート番号
	 */
	public LanUp400(InetAddress ip, int port) {
		// Only stores the address; no connection is made until open.
		mIp = ip;
		mPort = port;
	}


	/**
	 * デバイスのオープン<br>
	 * デバイスのサポートメソッド呼び出し前に関してのエラーの場合、<br>
	 * 前回エラーの種類は更新されない事に注意
	 *
	 * @return デバイス関連ステータス
	 */
	@Override
	public int open() {
		int res = RESULT_CONNECTERR;
		try {
			// This constructor connects before returning and throws IOException when it cannot,
			// which the catch below reports as RESULT_CONNECTERR.
			mSocket = new Socket(mIp, mPort);
			if(mSocket.isConnected()){
				mOut = new BufferedOutputStream(mSocket.getOutputStream());
				mIn = new BufferedInputStream(mSocket.getInputStream());
				// Bounds each later blocking read on mIn at TIMEOUT milliseconds; a longer wait
				// throws SocketTimeoutException, an IOException, which the status queries turn
				// into RESULT_ERROR.
				mSocket.setSoTimeout(TIMEOUT);
				res = openInit();
				// A failed setup releases the socket and streams, so none stay open after open
				// returns an error.
				if(res != RESULT_SUCCESS) {
					close();
				}
			}
			else {
				mSocket = null;
				res = RESULT_CONNECTERR;
			}
		}
		// コネクションエラーIOExceptionの場合
		catch (IOException e) {
			res = RESULT_CONNECTERR;
		}
		return res;
	}


	/**
	 * デバイスへの初期化処理
	 *
	 * @return デバイス関連ステータス
	 */
	protected int openInit() {
		int response = RESULT_CONNECTERR;
		ByteArrayOutputStream data;

		// Both commands go into one buffer so they are sent in a single write and flush.
		data = new ByteArrayOutputStream();
		// ESC initialize 2byte
		data.write(ESC);		// 0x1B
		data.write('@');		// '@'
		// GS error data set 3byte
		data.write(GS);			// 0x1D
		data.write('a');		// 'a'
		data.write(0);			// n=0

		try {
			if(mSocket.isConnected()) {
				mOut.write(data.toByteArray());
				mOut.flush();
				response = RESULT_SUCCESS;
			}
		}
		// コネクションエラーIOExceptionの場合
		catch (IOException e) {
		}

		return response;
	}


	/**
	 * 初期化処理
	 *
	 * @throws IOException IOExceptionエラー
	 */
	@Override
	public void init() throws IOException {
		// Goes through write, so the command is sent only after getStatus succeeds.
		write(initCmd());
	}


	/**
	 * デバイスのクローズ
	 *
	 * @return デバイス関連ステータス
	 */
	@Override
	public int close() {
		int res;

		// mSocket is null before open and after close, so a second close returns RESULT_UNOPENED.
		if (mSocket == null) {
			Log.e(getClass().getSimpleName(), "The device is not open.");
			res = RESULT_UNOPENED;
		}
		else {
			res = RESULT_SUCCESS;
			if(mOut != null) {				// outストリームが開いているか？
				try {
					// Flushing first sends bytes still buffered. Each step has its own try, so a
					// failure in one still lets the other stream and the socket be closed.
					mOut.flush();			// outストリームをフラッシュ
				}
				// フラッシュエラーの場合
				catch (IOException e) {
					Log.e(getClass().getSimpleName(), "Stream flush error.");
				}
				try {
					mOut.close();			// outストリームをクローズ
				}
				catch (IOException e) {
					Log.e(getClass().getSimpleName(), "Stream close error.");
				}
				mOut = null;						// outストリームNULL
			}
			if(mIn != null) {				// inストリームが開いているか？
				try {
					mIn.close();			// inストリームをクローズ
				}
				catch (IOException e) {
					Log.e(getClass().getSimpleName(), "Stream close error.");
				}
				mIn = null;						// inストリームNULL
			}
			try {
				mSocket.close();			// ソケットをクローズ
			}
			catch (IOException e) {
				Log.e(getClass().getSimpleName(), "Socket close error.");
			}
			// With the fields cleared, write and getStatus report the device as not open until
			// open is called again.
			mSocket = null;
		}

		return res;
	}


	/**
	 * 一括送信処理
	 *
	 * @param data 送信データ
	 * @throws IOException IOExceptionエラー
	 */
	@Override
	public void write(byte[] data) throws IOException {
		int status;
		if(mOut == null) {				// outストリームが開いているか？
			mLastError = RESULT_UNOPENED;
			throw new IOException ("The device is not open.");
		}
		// An empty array sends nothing and skips the status query.
		if(data.length != 0) {
			// The status is checked before every send; a non-success code goes into mLastError and
			// is thrown, so none of data is written to a printer in that state.
			status = getStatus();	// ステータスチェック
			if (status != RESULT_SUCCESS) {
				mLastError = status;
				throw new IOException ("Device status error.");
			}
			if(!mSocket.isConnected()) {
				mLastError = RESULT_CONNECTERR;
				throw new IOException ("Device connect error.");
			}
			// An IOException from the stream itself propagates without updating mLastError.
			mOut.write(data);			// 出力ストリーム
			mOut.flush();				// 出力ストリームをフラッシュ
		}
	}


	/**
	 * デバイスのステータス情報取得
	 *
	 * @return デバイス関連ステータス
	 */
	@Override
	public int getStatus() {

		int response;
		int status;
		// コネクションチェック
		if(mOut == null) {						// outストリームが開いているか？
			response = RESULT_UNOPENED;
			Log.e(getClass().getSimpleName(), "The device is not open.");
		}
		else {
			// Example: a first byte with 0x08 set gives RESULT_OFFLINE here. An offline reply with
			// 0x40 then gives RESULT_ERROR, and an error reply with 0x08 makes the result
			// RESULT_CUTTERERR.
			status = getPrinterStatus();		// プリンタからステータスを取得
			if(status == RESULT_SUCCESS) {
				response = RESULT_SUCCESS;
			}
			else if(status == RESULT_OFFLINE) {
				status = getOfflineStatus();
				if(status == RESULT_ERROR) {
					response = getErrorStatus();
					// The error query's code is passed through, except that RESULT_ERROR (bit 0x20
					// or a read failure) becomes RESULT_OFFLINE; if none of its bits are set,
					// RESULT_SUCCESS is returned.
					if(response == RESULT_ERROR)
						response = RESULT_OFFLINE;
				}
				else if(status == RESULT_PAPEREMPTY) {
					// Its result is not used; the answer is RESULT_PAPEREMPTY whatever this query
					// returns.
					getPaperStatus();
					response = RESULT_PAPEREMPTY;
				}
				else if(status == RESULT_BUSY) {
					response = RESULT_BUSY;
				}
				else
					response = RESULT_OFFLINE;
			}
			else {
				// Any other printer-query result, such as RESULT_CONNECTERR or RESULT_ERROR, is
				// reported as RESULT_ERROR.
				response = RESULT_ERROR;
			}
		}
		return response;
	}

	/**
	 * プリンタのステータス取得
	 *
	 * @return デバイス関連ステータス
	 */
	protected int getPrinterStatus() {
		int response = RESULT_SUCCESS;		// 返り値
		// コネクションチェック
		if(mOut == null) {	// outストリームが開いているか？
			mLastError = RESULT_UNOPENED;
			Log.e(getClass().getSimpleName(), "The device is not open.");
		}
		ByteArrayOutputStream data;
		// プリンターステータス
		data = new ByteArrayOutputStream();
		// The four query methods send the same three bytes and differ only in n (1 to 4) and in
		// how they map the reply byte.
		data.write(DEL);	// DEL
		data.write(EOT);	// EOT
		data.write(0x01);	// n=1			アクセス要求データ
		try {
			if(mSocket.isConnected()) {
				mOut.write(data.toByteArray());	// 出力ストリーム
				mOut.flush();						// 出力ストリームをフラッシュ
				int cnt = 0;
				while(true) {
					byte[] rcvData = new byte[10];
					int rcvLen;
					// read returns -1 once the peer has closed the stream. That case is retried up
					// to TIMEOUT_MAXCNT times with TIMEOUT_SLEEPTIME ms sleeps (200 × 5 ms) before
					// RESULT_CONNECTERR. Only the first received byte is examined.
					rcvLen = mIn.read(rcvData);		// 受信する
					if(rcvLen > 0) {
						// Only bit 0x08 matters: set gives RESULT_OFFLINE, clear keeps
						// RESULT_SUCCESS.
						if((rcvData[0] & 0x08) != 0) {
							response = RESULT_OFFLINE;
						}
						break;
					}
					cnt++;
					if(cnt >= TIMEOUT_MAXCNT) {
						response = RESULT_CONNECTERR;
						break;
					}
					try {
						Thread.sleep(TIMEOUT_SLEEPTIME);
					}
					catch (InterruptedException e) {
					}
				}
			}
			else {
				response = RESULT_CONNECTERR;
			}
		}
		// コネクションエラーIOExceptionの場合
		catch (IOException e) {
			response = RESULT_ERROR;
		}
		return response;
	}

	/**
	 * オフラインステータス取得
	 *
	 * @return デバイス関連ステータス
	 */
	protected int getOfflineStatus() {
		int response = RESULT_SUCCESS;		// 戻り値
		// コネクションチェック
		if(mOut == null) {						// outストリームが開いているか？
			mLastError = RESULT_UNOPENED;
			Log.e(getClass().getSimpleName(), "The device is not open.");
		}
		ByteArrayOutputStream data;
		// オフラインステータス
		data = new ByteArrayOutputStream();
		data.write(DEL);	// DEL
		data.write(EOT);	// EOT
		data.write(0x02);	// n=2			アクセス要求データ
		try {
			if(mSocket.isConnected()) {
				mOut.write(data.toByteArray());	// 出力ストリーム
				mOut.flush();						// 出力ストリームをフラッシュ
				int cnt = 0;
				while(true) {
					byte[] rcvData = new byte[10];
					int rcvLen;
					rcvLen = mIn.read(rcvData);		// 受信する
					if(rcvLen > 0) {
						// Bits are tested in a fixed order and the first set one decides, so 0x48
						// gives RESULT_BUSY though 0x40 is also set; no tested bit gives
						// RESULT_SUCCESS.
						if(( rcvData[0] & 0x08 ) != 0) {
							response = RESULT_BUSY;		// カバーOPEN
							break;
						}
						if(( rcvData[0] & 0x04 ) != 0) {
							response = RESULT_OFFLINE;		//紙無し
							break;
						}
						if(( rcvData[0] & 0x20 ) != 0) {
							response = RESULT_PAPEREMPTY;		//紙挟み
							break;
						}
						if(( rcvData[0] & 0x40 ) != 0) {
							response = RESULT_ERROR;		//断裁不能
							break;
						}
						response = RESULT_SUCCESS;
						break;
					}
					cnt++;
					if(cnt >= TIMEOUT_MAXCNT) {
						response = RESULT_CONNECTERR;
						break;
					}
					try {
						Thread.sleep(TIMEOUT_SLEEPTIME);
					}
					catch (InterruptedException e) {
					}
				}
			}
			else {
				response = RESULT_CONNECTERR;
			}
		}
		// コネクションエラーIOExceptionの場合
		catch (IOException e) {
			response = RESULT_ERROR;
		}

		return response;
	}

	/**
	 * エラーステータス取得
	 *
	 * @return デバイス関連ステータス
	 */
	protected int getErrorStatus() {
		int response = RESULT_SUCCESS; 	// 戻り値
		// コネクションチェック
		if(mOut == null) {						// outストリームが開いているか？
			mLastError = RESULT_UNOPENED;
			Log.e(getClass().getSimpleName(), "The device is not open.");
		}
		ByteArrayOutputStream data;
		// エラーステータス
		data = new ByteArrayOutputStream();
		data.write(DEL);	// DEL
		data.write(EOT);	// EOT
		data.write(0x03);	// n=3			アクセス要求データ
		try {
			if(mSocket.isConnected()) {
				mOut.write(data.toByteArray());	// 出力ストリーム
				mOut.flush();						// 出力ストリームをフラッシュ
				int cnt = 0;
				while(true) {
					byte[] rcvData = new byte[10];
					int rcvLen;
					rcvLen = mIn.read(rcvData);		// 受信する
					if(rcvLen > 0) {
						// Same first-match order (0x08, then 0x20, then 0x40), so for example 0x60
						// gives RESULT_ERROR.
						if(( rcvData[0] & 0x08 ) != 0) {
							response = RESULT_CUTTERERR;		// 断裁不能
							break;
						}
						if(( rcvData[0] & 0x20 ) != 0) {
							response = RESULT_ERROR;	// 読取エラー
							break;
						}
						if(( rcvData[0] & 0x40 ) != 0) {
							response = RESULT_OVERHEAT;		//紙無し
							break;
						}
						response = RESULT_SUCCESS;
						break;
					}
					cnt++;
					if(cnt >= TIMEOUT_MAXCNT) {
						response = RESULT_CONNECTERR;
						break;
					}
					try {
						Thread.sleep(TIMEOUT_SLEEPTIME);
					}
					catch (InterruptedException e) {
					}
				}
			}
			else {
				response = RESULT_CONNECTERR;
			}
		}
		// コネクションエラーIOExceptionの場合
		catch (IOException e) {
			response = RESULT_ERROR;
		}

		return response;
	}

	/**
	 * マークセンサー/残紙センサーステータス取得
	 *
	 * @return デバイス関連ステータス
	 */
	protected int getPaperStatus() {
		int response = RESULT_SUCCESS;		// 戻り値
		// コネクションチェック
		if(mOut == null) {						// outストリームが開いているか？
			mLastError = RESULT_UNOPENED;
			Log.e(getClass().getSimpleName(), "The device is not open.");
		}
		ByteArrayOutputStream data;
		// 用紙ステータス
		data = new ByteArrayOutputStream();
		data.write(DEL);	// DEL
		data.write(EOT);	// EOT
		data.write(0x04);	// n=4			アクセス要求データ
		try {
			if(mSocket.isConnected()) {
				mOut.write(data.toByteArray());	// 出力ストリーム
				mOut.flush();						// 出力ストリームをフラッシュ
				int cnt = 0;
				while(true) {
					byte[] rcvData = new byte[10];
					int rcvLen;
					rcvLen = mIn.read(rcvData);		// 受信する
					if(rcvLen > 0) {
						// 0x60 and 0x0C are masks, so either bit of a pair is enough: 0x04 gives
						// RESULT_OVERHEAT, and 0x24 gives RESULT_CUTTERERR because the 0x60 test
						// runs first.
						if(( rcvData[0] & 0x60 ) != 0) {
							response = RESULT_CUTTERERR;		// 紙DARW
							break;
						}
						if(( rcvData[0] & 0x0C ) != 0) {
							response = RESULT_OVERHEAT;		// 紙残紙
							break;
						}
						response = RESULT_SUCCESS;
						break;
					}
					cnt++;
					if(cnt >= TIMEOUT_MAXCNT) {
						response = RESULT_CONNECTERR;
						break;
					}
					try {
						Thread.sleep(TIMEOUT_SLEEPTIME);
					}
					catch (InterruptedException e) {
					}
				}
			}
			else {
				response = RESULT_CONNECTERR;
			}
		}
		// コネクションエラーIOExceptionの場合
		catch (IOException e) {
			response = RESULT_ERROR;
		}

		return response;
	}

	/**
	 * イメージデータ設定
	 *
	 * @param data イメージデータ
	 * @return デバイス関連ステータス
	 */
	@Override
	public int setImage(byte[] data) {

		int response = RESULT_SUCCESS;		// 戻り値
		try {
			// Empty data returns RESULT_SUCCESS without a status query.
			if (data.length == 0) {
				// Do nothing
			}
			else {
				write(data);
			}

		}
		catch (IOException e) {
			// The exception becomes a return code through getLastError; write sets mLastError for
			// its not-open, status and connection failures before throwing.
			response = getLastError();
		}

		return response;
	}

}
