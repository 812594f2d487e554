/*
 * Acts as a line printer device with no hardware behind it, in one of three modes fixed by which
 * constructor is used. Given a ContentResolver, each call is recorded through DeviceLogStream
 * under the tag "printdummy", and write passes the raw bytes there. Given a Context and a name,
 * open appends to an app-private file of that name, write sends bytes to it, and close flushes and
 * closes it. With no arguments, every call does nothing and reports success. Every method checks
 * the resolver before the context, and all constructors load the same code tables and one feed
 * line.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.dradania.caios.framework.device.log.DeviceLogStream;

/**
 * プリンタデバイスのダミーテストクラスです。<br>
 * 
 */
public class FileDummy extends LinePrinterDeviceBase {
	/**
	 * Each constructor sets at most one of mContext and mContentResolver, and that choice selects
	 * the mode in every method. mOutput is set only by a successful file-mode open and cleared by
	 * close.
	 */
	private Context            mContext;
	private ContentResolver    mContentResolver;
	private String             mName;
	private FileOutputStream   mOutput;

	/**
	 * コンストラクタ (ファイル出力)
	 * 
	 * @param context Context
	 * @param name ファイル名
	 */
	public FileDummy(Context context, String name) {
		super();
		mContext         = context;
		mContentResolver = null;
		mName            = name;

        mFeedLines       = 1;

		// Loads the same character set and page mode codes that DeviceUp400's constructor uses.
		this.initTbl();		
	}

	/**
	 * コンストラクタ (ログ出力)<br>
	 * 
	 * @param contentResolver ContentResolver
	 */
	public FileDummy(ContentResolver contentResolver) {
		super();
		mContext          = null;
		mContentResolver  = contentResolver;
		mName             = null;

        mFeedLines = 1;

		this.initTbl();
	}

	/**
	 * コンストラクタ
	 */
	public FileDummy() {
		super();
		mContext         = null;
		mContentResolver = null;
		mName            = null;

        mFeedLines = 1;

		this.initTbl();
	}

    private void initTbl(){
   		mCharacterSet              = CharacterSet.CHARACTERSET_USA;
		mCharacterSetTbl.put(CharacterSet.CHARACTERSET_USA        , 0);
		mCharacterSetTbl.put(CharacterSet.CHARACTERSET_FRANCE     , 1);
		mCharacterSetTbl.put(CharacterSet.CHARACTERSET_GERMANY    , 2);
		mCharacterSetTbl.put(CharacterSet.CHARACTERSET_UK         , 3);
		mCharacterSetTbl.put(CharacterSet.CHARACTERSET_DENMARK    , 4);
		mCharacterSetTbl.put(CharacterSet.CHARACTERSET_SWEDEN     , 5);
		mCharacterSetTbl.put(CharacterSet.CHARACTERSET_ITALY      , 6);
		mCharacterSetTbl.put(CharacterSet.CHARACTERSET_SPAIN      , 7);
		mCharacterSetTbl.put(CharacterSet.CHARACTERSET_JAPAN      , 8);
		mCharacterSetTbl.put(CharacterSet.CHARACTERSET_NORWAY     , 9);
		mCharacterSetTbl.put(CharacterSet.CHARACTERSET_DENMARK2   , 10);
		mCharacterSetTbl.put(CharacterSet.CHARACTERSET_SPAIN2     , 11);
		mCharacterSetTbl.put(CharacterSet.CHARACTERSET_LATINAMERICA,12);
		mCharacterSetTbl.put(CharacterSet.CHARACTERSET_KOREA      , 13);

		mPageModeTbl.put(PageMode.PAGEMODE_PC437 ,   0x00);
		mPageModeTbl.put(PageMode.PAGEMODE_KANA  ,   0x01);
		mPageModeTbl.put(PageMode.PAGEMODE_PC850 ,   0x02);
		mPageModeTbl.put(PageMode.PAGEMODE_PC860 ,   0x03);
		mPageModeTbl.put(PageMode.PAGEMODE_PC863 ,   0x04);
		mPageModeTbl.put(PageMode.PAGEMODE_PC865 ,   0x05);
		mPageModeTbl.put(PageMode.PAGEMODE_PC866 ,   0x11);
		mPageModeTbl.put(PageMode.PAGEMODE_PC852 ,   0x12);
		mPageModeTbl.put(PageMode.PAGEMODE_PC858 ,   0x13);
		mPageModeTbl.put(PageMode.PAGEMODE_WPC1253,  0x18);
		mPageModeTbl.put(PageMode.PAGEMODE_PC737 ,   0x1D);
		mPageModeTbl.put(PageMode.PAGEMODE_PC862 ,   0x20);
		mPageModeTbl.put(PageMode.PAGEMODE_WPC1257,  0x2E);
		mPageModeTbl.put(PageMode.PAGEMODE_771   ,   0x2F);
		mPageModeTbl.put(PageMode.PAGEMODE_PC720 ,   0x32);
		mPageModeTbl.put(PageMode.PAGEMODE_USER  ,   0xFF);
    }
	//
	//*************************************************************************
	// public methods
	//*************************************************************************
	//
	/**
	 * デバイスを開きます。<br>
	 * 
	 * @return 返値 (100:成功 101:処理エラー)
	 */
	@Override
	public int open() {
		// With neither a resolver nor a context, open touches nothing and reports success.
		int retcode = RESULT_SUCCESS;
		if( mContentResolver != null ) {
			DeviceLogStream.write(mContentResolver, "printdummy", "=== LinePrinter Open ===");
		}
		else if( mContext != null ) {
			retcode = RESULT_SUCCESS;
			// File mode needs a name. A null name, including one cleared by an earlier close,
			// gives RESULT_ERROR without opening any file.
			if( mName != null ) {
				try  {
					// MODE_APPEND keeps earlier contents, so the bytes from every open/close cycle
					// on the same name build up in one private file.
					mOutput = mContext.openFileOutput( mName, Context.MODE_APPEND );
				}
				catch (FileNotFoundException e) {
					Log.e(this.getClass().getSimpleName(), "FileNotFoundException FileOutputStream");
					retcode = RESULT_ERROR;
				}
			}
			else {
				retcode = RESULT_ERROR;
			}
		}
		return retcode;
	}

	//**************************************************************************
	/**
	 * デバイスを閉じます。<br>
	 * 
	 * @return 返値 (100:成功 101:処理エラー 102:未オープン)
	 */
	@Override
	public int close() {
		// Log mode and no-argument mode always return success, even if open was never called.
		int retcode = RESULT_SUCCESS;
		if( mContentResolver != null ) {
			DeviceLogStream.write(mContentResolver, "printdummy", "=== LinePrinter Close ===");
		}
		else if( mContext != null ) {
			retcode = RESULT_SUCCESS;
			if( mOutput != null ) {
				try {
					// Flush and close are tried separately, so a failed flush still lets the close
					// be attempted; either failure makes the result RESULT_ERROR.
					mOutput.flush();
				} catch (IOException e) {
					Log.e(this.getClass().getSimpleName(), "IOException flush");
					retcode = RESULT_ERROR;
				}
				try {
					mOutput.close();
				} catch (IOException e) {
					Log.e(this.getClass().getSimpleName(), "IOException close");
					retcode = RESULT_ERROR;
				}
				// Clearing the name means a later open() on this instance returns 101 until a new
				// instance is made; clearing the stream makes a second close() return 102.
				mName   = null;
				mOutput = null;
			}
			else {
				retcode = RESULT_UNOPENED;
			}
		}
		return retcode;
	}

	//**************************************************************************
	/**
	 * デバイスにバイトデータを書き込みます。<br>
	 * 
	 * @param data バイトデータ
	 */
	@Override
	public void write(byte[] data) throws IOException {
		// In no-argument mode the bytes are dropped silently; only file mode checks that the
		// device is open.
		if( mContentResolver != null ) {
			DeviceLogStream.write(mContentResolver, "printdummy", data);
		}
		else if( mContext != null ) {
			if( mOutput != null ) {
				 mOutput.write(data);
			}
			else {
				Log.e(this.getClass().getSimpleName(), "The device is not open."); 
				// File mode before open, or after close, fails with an IOException that carries no
				// message.
				throw new IOException(); 
			}
		}
	}

	//**************************************************************************
	/**
	 * デバイスからステータスを取得します。<br>
	 * 
	 * @return ステータス。<br>
	 */
	@Override
	public int getStatus() {
		if( mContentResolver != null ) {
			DeviceLogStream.write(mContentResolver, "printdummy", "=== LinePrinter GetStatus ===");
		}
		// Returns success in every mode; no real status is read.
		return RESULT_SUCCESS;
	}

	//**************************************************************************
	/**
	 * プリンタ文字セットをセットします。<br>
	 * 
	 * @param characterSet 文字セット
	 * @return 設定結果<br>	<br>
	 *         戻り値			説明					<br>
	 *         true				文字セットの設定成功	<br>
	 *         false			文字セットの設定失敗	<br>
	 */
	@Override
	public boolean setCharacterSet( CharacterSet characterSet ) {
		if( mContentResolver != null ) {
			// Each setter logs first and then delegates, so the log shows the request even when
			// the base class returns false.
			DeviceLogStream.write(mContentResolver, "printdummy", "=== LinePrinter SetCharacterSet("+characterSet+") ===");
		}
		return super.setCharacterSet( characterSet );
	}

	//**************************************************************************
	/**
	 * ページモードをセットします。<br>
	 * 
	 * @param pageMode ページモード
	 * @return 設定結果<br>
	 *         戻り値			説明					<br>
	 *         true				ページモードの設定成功	<br>
	 *         false			ページモードの設定失敗	<br>
	 */
	@Override
	public boolean setPageMode( PageMode pageMode ) {
		if( mContentResolver != null ) {
			DeviceLogStream.write(mContentResolver, "printdummy", "=== LinePrinter SetPageMode("+pageMode+") ===");
		}
		return super.setPageMode( pageMode );
	}

	//**************************************************************************
	/**
	 * マルチキャラクタモードを設定します。<br>
	 * 
	 * @param multicharMode マルチキャラクタモード
	 */
	@Override
	public boolean setMulticharMode( MultiCharMode multicharMode ) {
		if( mContentResolver != null ) {
			DeviceLogStream.write(mContentResolver, "printdummy", "=== LinePrinter SetMulticharMode("+multicharMode+") ===");
		}
		return super.setMulticharMode( multicharMode );
	}

	//**************************************************************************
	// protected override method
	//**************************************************************************

	//**************************************************************************
	/**
	 * 印字可能文字数を取得します。<br>
	 *
	 * @return	印字可能文字数の配列
	 * @exception なし
	 */
	@Override
	public int[]  getLineChars(){
		// Builds a new one-element array holding 0 on each call, so unlike DeviceUp400 no shared
		// array is handed out.
		int[] response = new int[1];
		response[0]    = 0;
		return response;
	}

	//**************************************************************************
	/**
	 * getBytesのコンバータを取得します。<br>
	 * 
	 * @return getBytesのコンバータ
	 * @exception なし
	 */
	@Override
	public LinePrinterConvertBase getConverter() {
		// A converter already set is returned as is; otherwise a new ConvertJournal is made on
		// each call and not stored.
		LinePrinterConvertBase response = this.mLinePrinterConvert;
		if( response == null ) {
			response = new ConvertJournal();
		}
		return response;
	}
}
