/*
 * Builds ESC/POS-style command bytes for a line printer and sets this device's code tables. The
 * constructor fills the inherited mCharacterSetTbl and mPageModeTbl with the codes this printer
 * uses, and sets five feed lines and two line widths, 44 and 64. initCmd reads mMulticharMode,
 * mWidth and mLineChars[0] and writes one sequence: reset, character tables for the multi-byte
 * mode, plain size and styles, a left margin set by how far mWidth falls short of mLineChars[0],
 * and font 0. getConverter picks a Java charset from the same mMulticharMode, so the bytes it
 * makes follow whatever mode is set when it is called.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import java.io.ByteArrayOutputStream;

/**
 * 
 * ESC/POS系ラインプリンタ用のプリンタデバイスベースクラスです。<br>
 * 
 */
public abstract class DeviceUp400 extends LinePrinterDeviceBase {

	/**
	 * Command prefix bytes 0x1B, 0x1C and 0x1D; every command that initCmd writes starts with one
	 * of them.
	 */
	private final static byte ESC = 0x1B;
	private final static byte FS  = 0x1C;
	private final static byte GS  = 0x1D;

	/**
	 * コンストラクタ
	 */
	public DeviceUp400() {
		// USA is the default, and its table value 0 is the same ESC R argument that initCmd sends
		// in the JIS and ASCII branches.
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

		// initCmd does not read this table; it writes 0x13 (the value listed for PAGEMODE_PC858)
		// or 0x01 (the value listed for PAGEMODE_KANA) directly.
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

		mFeedLines                 = 5;

		// initCmd uses index 0 for the margin. getLineChars returns this same array, so a caller
		// that changes an element also changes the margin computed by the next initCmd.
		mLineChars    = new int[2];
		mLineChars[0] = 44;
		mLineChars[1] = 64;
	}
	
	/**
	 * このデバイス用の初期化コマンドを取得します。<br>
	 * 
	 * @return 初期化コマンド
	 */
	protected byte[] initCmd() {
		 // ByteArrayOutputStream.write(int) keeps only the low eight bits and never throws, so the
		 // bytes come out in exactly the order written.
		 ByteArrayOutputStream data = new ByteArrayOutputStream();

		 // 初期化
	     data.write(ESC);
	     // ESC @ resets the printer, so it comes first and every later setting is applied to a
	     // known state.
	     data.write( '@');
	     data.write(GS );
	     data.write( 'P');
	     data.write(0  );
	     data.write(0  );

		 // カットラインリセット
		 data.write(GS );
		 data.write('a');
		 data.write(0  );

		 // 文字コードテーブル
		 if( mMulticharMode == MultiCharMode.MULTICHARMODE_JISKANJI ) {
			 // JIS漢字の場合
		     data.write(ESC);
		     // Sends international set 0 and table 0x13, as the ASCII branch does, then FS C 0 and
		     // FS &; the final FS & is the only difference from the ASCII output.
		     data.write('R' );
		     data.write(0x00);
		     data.write(ESC);
		     data.write('t' );
		     data.write(0x13);
		     data.write(FS );
		     data.write('C' );
		     data.write(0x00);
		     data.write(FS );
		     data.write('&' );
		 }
		 else if( mMulticharMode == MultiCharMode.MULTICHARMODE_SHIFTJIS ) {
			 // SHIFT_JISの場合
		     data.write(ESC);
		     // Sends international set 8, the CHARACTERSET_JAPAN value, then table 0x01, FS C 1
		     // and FS .
		     data.write('R' );
		     data.write(0x08);
		     data.write(ESC);
		     data.write('t' );
		     data.write(0x01);
		     data.write(FS );
		     data.write('C' );
		     data.write(0x01);
		     data.write(FS );
		     data.write('.' );
		 }
		 else {
			 // ASCIIの場合
		     data.write(ESC);
		     // Any mode other than the two above ends up here, including null, because the checks
		     // use ==.
		     data.write('R' );
		     data.write(0x00);
		     data.write(ESC);
		     data.write('t' );
		     data.write(0x13);
		     data.write(FS );
		     data.write('.' );
		 }

		 // 文字サイズ
		 data.write(GS );
		 // GS ! 0, ESC E 0, ESC - 0 and GS B 0 clear size, bold, underline and reverse printing,
		 // so text starts plain whatever was set before.
		 data.write('!');
		 data.write(0x00);

		 // 文字装飾(太字、アンダーライン)
		 data.write(ESC); 
		 data.write('E' );
		 data.write(0x00);
		 data.write(ESC); 
		 data.write('-' );
		 data.write(0x00);

		 // 反転印字
		 data.write(GS );
		 data.write('B');
		 data.write(0 );

		 // 左限リセット
		 int offset = 0;
		 // The margin stays 0 when either width is zero or when mWidth is at least mLineChars[0].
		 // For example, 44 and 40 give (4/2)*13 = 26, and 44 and 41 give 3/2 = 1 by integer
		 // division, so 13.
		 if( mLineChars[0] != 0 &&
	     	 mWidth        != 0 ) {
			if( mLineChars[0] > mWidth ) {
				offset = ((mLineChars[0] - mWidth)/2 )*13;
			}
		 }
		 data.write(GS );
		 data.write('L' );

		 // GS L takes a 16-bit value, low byte first. Offsets of 0xFFFF or more are clamped to
		 // 0xFF 0xFF.
		 if(offset<=0) {
			 data.write(0x00);
			 data.write(0x00);
		 } else if( 0xFFFF<=offset ) {
			 data.write(0xFF);
			 data.write(0xFF);
		 } else {
			 byte dta;
			 // 26 is sent as 26, 0; 300 would be sent as 44, 1 (1*256 + 44).
			 dta = (byte)(offset % 256);
			 data.write(dta);
			 dta = (byte)(offset / 256);
			 data.write(dta);
		 }

		 // フォント選択
		 data.write(ESC);
		 data.write('M' );
		 data.write(0  );

		 return data.toByteArray();

	}

	//**************************************************************************
	// protected override method
	//**************************************************************************

	//**************************************************************************
	/**
	 * 印字可能文字数を取得します。<br>
	 * このプロパティの配列順は、要素番号が0は標準フォントを表し、
	 * 要素番号が1は倍幅フォントを表します。<br>
	 *
	 * @return	印字可能文字数の配列
	 * @exception なし
	 */
	@Override
	public int[]  getLineChars(){
		return this.mLineChars;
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
		// An existing converter is returned as is. Otherwise a new ConvertUp400 is built on every
		// call, because it is not stored back into mLinePrinterConvert.
		LinePrinterConvertBase response = this.mLinePrinterConvert;
		if( response == null ) {
			String charsetName;
			switch( this.mMulticharMode ) {
			case MULTICHARMODE_SHIFTJIS:
		        charsetName = "MS932";
				break;
			case MULTICHARMODE_JISKANJI:
		        charsetName = "GB2312";
				break;
			default:
		        // Any mode other than the two multi-byte ones, such as ASCII, encodes one byte per
		        // character with ISO-8859-1.
		        charsetName = "ISO-8859-1";
				break;
			}
			response = new ConvertUp400( charsetName );
		}
		return response;
	}
}
