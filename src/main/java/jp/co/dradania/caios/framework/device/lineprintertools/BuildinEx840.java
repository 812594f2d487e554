/*
 * Drives a built-in line printer through a BuildinPrinter and turns its raw status bytes into the
 * base class's RESULT codes. open() gets a device from getDeviceInstance(), initializes printing
 * and checks status, and only on success is mPrinter set; that field is the open flag that the
 * other methods test. init() is meant to follow open(): it reads the line width, sends setup
 * sequences chosen by mMulticharMode, sets the line display defaults and sends a GS L left margin.
 * write() records each outcome in mLastError and sets mbufferCnt, which close() checks to decide
 * on a final ESC FF before reading end status and releasing the device.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.co.dradania.caios.framework.device.BuildinPrinter;
import jp.co.dradania.caios.framework.device.DeviceCommon;
import jp.co.dradania.caios.framework.device.IocService;
import jp.co.dradania.caios.framework.device.LineDisplay;

public class BuildinEx840 extends LinePrinterDeviceBase {
	
	/**
	 * ESC, GS and FF prefix the command sequences this class builds in init() and close().
	 */
	private static final byte ESC = (byte) 0x1b;
	private static final byte FS = (byte) 0x1c;
	private static final byte GS = (byte) 0x1d;
	private static final byte FF = (byte) 0x0c;
	
	/**
	 * Non-null only while open: open() assigns it after printing is initialized, and close()
	 * clears it.
	 */
	private BuildinPrinter mPrinter = null;
	
	/**
	 * Set to 1 when write() last sent data that is not a feed command; close() then sends ESC FF
	 * before ending.
	 */
	private int mbufferCnt = 0;
	private int mBufferMax = 65;
	
	public BuildinEx840() {
		/* EX840 CHARACTER SET TABLE */
		mCharacterSet = CharacterSet.CHARACTERSET_USA;
		// Maps each character set to the code this printer expects for it.
		mCharacterSetTbl.put(CharacterSet.CHARACTERSET_USA		, 0x00);
		mCharacterSetTbl.put(CharacterSet.CHARACTERSET_FRANCE	, 0x01);
		mCharacterSetTbl.put(CharacterSet.CHARACTERSET_GERMANY	, 0x02);
		mCharacterSetTbl.put(CharacterSet.CHARACTERSET_UK		, 0x03);
		mCharacterSetTbl.put(CharacterSet.CHARACTERSET_DENMARK	, 0x04);
		mCharacterSetTbl.put(CharacterSet.CHARACTERSET_SWEDEN	, 0x05);
		mCharacterSetTbl.put(CharacterSet.CHARACTERSET_ITALY	, 0x06);
		mCharacterSetTbl.put(CharacterSet.CHARACTERSET_SPAIN	, 0x07);
		mCharacterSetTbl.put(CharacterSet.CHARACTERSET_JAPAN	, 0x08);
		mCharacterSetTbl.put(CharacterSet.CHARACTERSET_NORWAY	, 0x09);
		mCharacterSetTbl.put(CharacterSet.CHARACTERSET_DENMARK2	, 0x0a);
		
		/* EX840 PAGE MODE TABLE */
		mPageMode = PageMode.PAGEMODE_PC437;
		// Maps each page mode to this printer's code page number.
		mPageModeTbl.put(PageMode.PAGEMODE_PC437, 0x00);
		mPageModeTbl.put(PageMode.PAGEMODE_KANA , 0x01);
		mPageModeTbl.put(PageMode.PAGEMODE_PC858, 0x13);
		mPageModeTbl.put(PageMode.PAGEMODE_PC720, 0x32);
		
		/* EX840 FEED LINES */
		mFeedLines = 4;
		
		/* EX840 LINE CHARS */
		mLineChars = new int[1]; //0:未取得
		// Zero means the width has not been read yet; getLineChars() fills and caches it.
		mLineChars[0] = 0x00;
	}
	
	@Override
	public int open() {
		int responce;
		
		// The do/while(false) lets each failure break to the single return with responce already
		// set.
		do{
			// A second open is refused, so the device already held stays untouched.
			if (mPrinter != null) {
				//既にオープン済み
				responce = RESULT_ERROR;
				break;
			} else {
				responce = RESULT_ERROR;
			}
			
			BuildinPrinter printer = getDeviceInstance();
			int ret = printer.open(DeviceCommon.DEVICE_MODE_COMMON, DeviceCommon.DEVICE_HOST_LOCALHOST);
			if (ret != 0) {
				Log.e(this.getClass().getSimpleName(), "open() error " + ret);
				responce = RESULT_ERROR;
				// A DEVICE_STAT_POWER result becomes RESULT_POWERDOWN here as in every device call
				// below; any other nonzero code becomes RESULT_ERROR.
				if(ret == DeviceCommon.DEVICE_STAT_POWER) {
					// ロック失敗
					responce = RESULT_POWERDOWN;
				}
				break;
			}
			ret = printer.initPrint();
			if (ret != 0) {
				Log.e(this.getClass().getSimpleName(), "initPrint() error " + ret);
				// The local printer is closed directly because mPrinter is still null, and
				// this.close() would just return RESULT_UNOPENED without releasing it.
				printer.close();
				responce = RESULT_ERROR;
				if(ret == DeviceCommon.DEVICE_STAT_POWER) {
					// ロック失敗
					responce = RESULT_POWERDOWN;
				}
				break;
			}
			
			/* Ok */
			mPrinter = printer;
			
			// mPrinter must be set before the getStatus() call below, which returns
			// RESULT_UNOPENED while it is null.
			mbufferCnt = 0;
			
			mLastError = RESULT_SUCCESS;
			
			ret = getStatus();
			// RESULT_PAPERJAM (status byte 2, bit 0x01) is handled by initializing the cutter, and
			// open still succeeds if that works; any other non-success status closes the device
			// and is returned.
			if(ret == RESULT_PAPERJAM) {
				// カバーオープンの場合
				ret = mPrinter.initCutter();
				if(ret != 0) {
					responce = RESULT_ERROR;
					if(ret == DeviceCommon.DEVICE_STAT_POWER) {
						// ロック失敗
						responce = RESULT_POWERDOWN;
					}
					// This is the class's own close(), which releases the device and clears
					// mPrinter so a later open() can try again.
					close();
					break;
				}
			} else if(ret != RESULT_SUCCESS) {
				close();
				responce = ret;
				break;
			}
			
			responce = RESULT_SUCCESS;
		} while(false);
		return responce;
	}

	@Override
	public void init() throws IOException {
		int ret;
		byte[] rdata;
		
		// Every write below needs an open device.
		if (mPrinter == null) {
			mLastError = RESULT_UNOPENED;
			throw new IOException("The device is not open.");
		}
		
		ret = getStatus();
		if (ret != RESULT_SUCCESS) {
			mLastError = ret;
			throw new IOException();
		}
		
		// Fills the mLineChars cache that the margin calculation below reads.
		getLineChars();
		
		// Each branch sets the line display's power-on mode, code and table to match the multichar
		// mode, with its own open and close of a LineDisplay.
		if(mMulticharMode == LinePrinterDeviceBase.MultiCharMode.MULTICHARMODE_JISKANJI) {
			rdata = new byte[] {};
			write(rdata);
			rdata = new byte[] {};
			write(rdata);
			rdata = new byte[] {};
			write(rdata);
			
			LineDisplay ld = new LineDisplay();
			ld.open(DeviceCommon.DEVICE_MODE_COMMON, DeviceCommon.DEVICE_HOST_LOCALHOST);
			ld.setPowerDefault(LineDisplay.LCD_DEFAULT_MODE_CHINA, LineDisplay.LCD_DEFAULT_CODE_AMERICA, LineDisplay.LCD_DEFAULT_TABLE_EURO);
			ld.close();
		} else if(mMulticharMode == LinePrinterDeviceBase.MultiCharMode.MULTICHARMODE_SHIFTJIS) {
			rdata = new byte[] {};
			write(rdata);
			rdata = new byte[] {};
			write(rdata);
			rdata = new byte[] {};
			write(rdata);
			rdata = new byte[] {};
			write(rdata);
			
			LineDisplay ld = new LineDisplay();
			ld.open(DeviceCommon.DEVICE_MODE_COMMON, DeviceCommon.DEVICE_HOST_LOCALHOST);
			ld.setPowerDefault(LineDisplay.LCD_DEFAULT_MODE_JAPAN, LineDisplay.LCD_DEFAULT_CODE_JAPAN, LineDisplay.LCD_DEFAULT_TABLE_JAPAN);
			ld.close();
		} else {
			rdata = new byte[] {};
			write(rdata);
			rdata = new byte[] {};
			write(rdata);
			rdata = new byte[] {};
			write(rdata);
			rdata = new byte[] {};
			write(rdata);
			
			LineDisplay ld = new LineDisplay();
			ld.open(DeviceCommon.DEVICE_MODE_COMMON, DeviceCommon.DEVICE_HOST_LOCALHOST);
			ld.setPowerDefault(LineDisplay.LCD_DEFAULT_MODE_ANK, LineDisplay.LCD_DEFAULT_CODE_AMERICA, LineDisplay.LCD_DEFAULT_TABLE_EURO);
			ld.close();
		}
		
		rdata = new byte[] {};
		write(rdata);
		rdata = new byte[] {};
		write(rdata);
		
		//GS L nL nH : 印字幅が桁数より狭い場合の左マージン設定
		int margin = 0;
		// Margin is in units of 6 per unused column, with an odd width rounded up: mLineChars 48
		// and mWidth 35 give wWidth 36 and margin (48-36)*6 = 72; an unknown width or one at least
		// as wide as the line gives 0.
		if (mLineChars[0] != 0 && mWidth != 0){
			int wWidth = mWidth + (mWidth % 2);
			if (mLineChars[0] > wWidth) {
				margin = (mLineChars[0] - wWidth)* 6;
			}
		}

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(GS);
		data.write('L');
		// GS L takes the low byte then the high byte, so 300 is sent as 44, 1; values of 0xFFFF or
		// more are clamped to two 0xFF bytes.
		if (margin <= 0) {
			data.write(0x00);
			data.write(0x00);
		} else if (0xFFFF <= margin) {
			data.write(0xFF);
			data.write(0xFF);
		} else {
			data.write(margin % 256);
			data.write(margin / 256);
		}
		write(data.toByteArray());
		
		rdata = new byte[] {};
		write(rdata);
	}

	@Override
	public int close() {
		int responce;
		
		do{
			// Closing an unopened device returns RESULT_UNOPENED without touching the hardware.
			if (mPrinter == null) {
				responce = RESULT_UNOPENED;
				break;
			} else {
				responce = RESULT_ERROR;
			}
			
			// A failed page feed is only logged; closing goes on.
			if(mbufferCnt > 0){
				//改頁
				byte rdata[] = {ESC, FF};
				int ret = mPrinter.print(rdata, rdata.length);
				if (ret != 0) {
					Log.e(this.getClass().getSimpleName(), "print() error " + ret);
					if (ret != DeviceCommon.DEVICE_STAT_POWER) {
						//ロック中でない場合
						getStatus();
					}
				}
				mbufferCnt = 0;
			}
			
			//EndStatus
			responce = getEndStatus();
			if(responce != RESULT_SUCCESS) {
				mLastError = responce;
			}
			
			int ret = mPrinter.close();
			if (ret != 0) {
				Log.e(this.getClass().getSimpleName(), "close() error " + ret);
				responce = RESULT_ERROR;
				if(ret == DeviceCommon.DEVICE_STAT_POWER) {
					// ロック失敗
					responce = RESULT_POWERDOWN;
				}
			}
			
			// Cleared even when the close call failed, so open() can be called again.
			mPrinter = null;
		} while(false);
		return responce;
	}

	@Override
	public void write(byte[] data) throws IOException {
		int ret;
		
		if (mPrinter == null) {
			mLastError = RESULT_UNOPENED;
			throw new IOException("The device is not open.");
		}
		// Each write reports its own status, so an error that has cleared is not kept.
		mLastError = RESULT_SUCCESS;
		
		// An empty array resets mLastError but sends nothing.
		if (data.length == 0) {
			return;
		}
		
		ret = mPrinter.print(data, data.length);
		// Only a power-lock failure throws at once; other print errors go on to the status read
		// and throw at the end, with mLastError holding the status if that also failed, or
		// RESULT_ERROR.
		if (ret != 0) {
			Log.e(this.getClass().getSimpleName(), "print() error " + ret);
			mLastError = RESULT_ERROR;
			if(ret == DeviceCommon.DEVICE_STAT_POWER) {
				// ロック失敗
				mLastError = RESULT_POWERDOWN;
				throw new IOException();
			}
		}
		
		int status = getStatus();
		if (status != RESULT_SUCCESS) {
			mLastError = status;
		}
				
		// byteEquals is a prefix match, so any data starting with ESC J or ESC d counts as a feed
		// and clears mbufferCnt.
		final byte ESC_J []= {ESC, 'J'};
		final byte ESC_d []= {ESC, 'd'};
		if (byteEquals(data, new byte[]{})) {
			mbufferCnt = 0;
		} else if (byteEquals(data, ESC_J)) {
			mbufferCnt = 0;
		}  else if (byteEquals(data, ESC_d)) {
			mbufferCnt = 0;
		} else {
			mbufferCnt = 1;
		}
		
		if (mLastError != RESULT_SUCCESS) {
			throw new IOException();
		}
	}

	@Override
	public int getStatus() {
		int responce = RESULT_SUCCESS;
		
		do{
			if (mPrinter == null) {
				responce = RESULT_UNOPENED;
				break;
			} else {
				responce = RESULT_SUCCESS;
			}
			
			// Bits are tested in a fixed order and the first set bit decides, e.g. data[1] = 0x06
			// gives RESULT_PAPEREMPTY because 0x04 is tested first.
			byte[] data = {0, 0, 0, 0};
			int ret = mPrinter.getStatus(data);
			if (ret == 0) {
				if ((data[1] & 0x04) != 0) {
					//紙切れ
					responce = RESULT_PAPEREMPTY;
					break;
				}
				if ((data[1] & 0x02) != 0) {
					//用紙ニヤーエンド
					responce = RESULT_HEADOPEN;
					break;
				}
				if ((data[1] & 0x01) != 0) {
					//ヒータータイムアウト
					responce = RESULT_OVERHEAT;
					break;
				}
				if ((data[2] & 0x02) != 0) {
					//カッターエラー
					responce = RESULT_VPERROR;
					break;
				}
				if ((data[2] & 0x01) != 0) {
					//カバーを開いている
					responce = RESULT_PAPERJAM;
					break;
				}
			} else {
				Log.e(this.getClass().getSimpleName(), "getStatus() error " + ret);
				responce = RESULT_ERROR;
				if(ret == DeviceCommon.DEVICE_STAT_POWER) {
					// ロック失敗
					responce = RESULT_POWERDOWN;
				}
				break;
			}
		} while(false);
		return responce;
	}	

	@Override
	public int[] getLineChars() {
		// When closed, the width comes from IocService status byte 2, bit 0x08; when open, from
		// printer status byte 1, bit 0x08; a clear bit means 48 columns, a set bit 32. A failed
		// read leaves 0, so the next call tries again.
		if (mLineChars[0] == 0x00) {
			if (mPrinter == null) {
				byte data[] = (new byte[17]);
				IocService iocService = new IocService();
				iocService.open(DeviceCommon.DEVICE_MODE_COMMON, DeviceCommon.DEVICE_HOST_LOCALHOST);
				int ret = iocService.getStatus(data);
				iocService.close();
				if (ret != 0) {
					Log.e(this.getClass().getSimpleName(), "getLineChars()->IocService.getStatus() error " + ret);
				} else {				
					byte width = (byte)(data[2] & 0x08);
					if(width == 0){
						mLineChars[0] = 48;
					} else {
						mLineChars[0] = 32;
					}
				}
			} else {
				byte data[] = {0, 0, 0, 0};
				int ret = mPrinter.getStatus(data);
				if (ret != 0) {
					Log.e(this.getClass().getSimpleName(), "getLineChars()->BuildinPrinter.getStatus() error " + ret);
				} else {				
					byte width = (byte)(data[1] & 0x08);
					if(width == 0){
						mLineChars[0] = 48;
					} else {
						mLineChars[0] = 32;
					}
				}
			}
		}
		return mLineChars;
	}
	
	@Override
	public LinePrinterConvertBase getConverter() {
		// Returns mLinePrinterConvert if set; otherwise a new ConvertEx840 is built on each call
		// and not stored, using ISO-8859-1 for single-byte modes.
		LinePrinterConvertBase responce = mLinePrinterConvert;
		
		if(responce == null){
			String charEncode = "";
			switch(mMulticharMode){
			case MULTICHARMODE_JISKANJI:
				charEncode = "";
				break;
			case MULTICHARMODE_SHIFTJIS:
				charEncode = "";
				break;
			default:
				charEncode = "ISO-8859-1";
				break;
			}
			responce = new ConvertEx840(charEncode);
		}
		return responce;
	}
	
	/**
	 * Same bit-to-result order as getStatus(), but read from the end status; close() relies on it.
	 */
	public int getEndStatus() {
		int responce = RESULT_SUCCESS;
		do{
			if (mPrinter == null) {
				responce = RESULT_UNOPENED;
				break;
			} else {
				responce = RESULT_SUCCESS;
			}
			
			byte[] data = {0, 0, 0, 0};
			int ret = mPrinter.getEndStatus(data);
			if (ret != 0) {
				Log.e(this.getClass().getSimpleName(), "getEndStatus() error " + ret);
				responce = RESULT_ERROR;
				if(ret == DeviceCommon.DEVICE_STAT_POWER) {
					// ロック失敗
					responce = RESULT_POWERDOWN;
				}
			} else {
				if ((data[1] & 0x04) != 0) {
					//紙切れ
					responce = RESULT_PAPEREMPTY;
					break;
				}
				if ((data[1] & 0x02) != 0) {
					//用紙ニヤーエンド
					responce = RESULT_HEADOPEN;
					break;
				}
				if ((data[1] & 0x01) != 0) {
					//ヒータータイムアウト
					responce = RESULT_OVERHEAT;
					break;
				}
				if ((data[2] & 0x02) != 0) {
					//カッターエラー
					responce = RESULT_VPERROR;
					break;
				}
				if ((data[2] & 0x01) != 0) {
					//カバーを開いている
					responce = RESULT_PAPERJAM;
					break;
				}
			}
		} while (false);
			
		return responce;
	}

	public void setBufferMax(int bufferMax) {
		mBufferMax = bufferMax;
	}
	
	public int getBufferMax(){
		return mBufferMax;
	}
		
	/**
	 * Lets callers reset the cutter on an open device, with the same power-lock mapping as open().
	 */
	public int initCutter() {
		int responce;
		
		do{
			if (mPrinter == null) {
				responce = RESULT_UNOPENED;
				break;
			} else {
				responce = RESULT_SUCCESS;
			}
			
			{
				// カッター初期化
				int ret = mPrinter.initCutter();
				if(ret != 0) {
					responce = RESULT_ERROR;
					if(ret == DeviceCommon.DEVICE_STAT_POWER) {
						// ロック失敗
						responce = RESULT_POWERDOWN;
					}
				}
			}
		} while (false);
		return responce;
	}
	
	//BuildInPrinterにイメージデータを書き込む
	@Override
	public int setImage(byte[] data){
		int responce = RESULT_SUCCESS;
		// Image bytes go to the printer's graphic write, and its result is mapped the same way as
		// a print.
		int ret = mPrinter.writeGraphic(data, data.length);
		if (ret != 0) {
			responce = RESULT_ERROR;
			if(ret == DeviceCommon.DEVICE_STAT_POWER) {
				responce = RESULT_POWERDOWN;
			}
		}
		return responce;
	}
	
	/**
	 * True when in1 is at least as long as in2 and starts with it: {ESC, 'J', 5} against {ESC,
	 * 'J'} is true, and a shorter in1 is false.
	 */
	protected static boolean byteEquals(byte[] in1,byte[] in2){
		boolean res = false;

		if (in1.length >= in2.length) {
			res = true;
			for(int i=0;i<in2.length;i++){
				if (in1[i] != in2[i]) {
					res = false;
					break;
				}
			}
		}

		return res;
	}
	
	/**
	 * open() gets its device here, so a subclass can override this to supply another
	 * BuildinPrinter.
	 */
	protected BuildinPrinter getDeviceInstance() {
		return new BuildinPrinter();
	}
}
