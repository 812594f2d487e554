/*
 * Converts print requests into printer byte commands and adds each command as a chunk to a list
 * the caller supplies. printNormal scans the text for escape sequences with the inherited
 * escAnalyze and tracks character width and height in mWidth and mHeight between calls. It encodes
 * the collected text once with getBytes. Bitmaps registered through setBitmap(int, Bitmap) are
 * converted and kept in imageMap, and printBitmap later sends them as raster commands, so
 * registration must come before printing. Numbers 1 to 10 that have no registered image fall back
 * to a stored-image command. Several commands first call addCrLf, which appends CR LF to the last
 * chunk already in the list.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * UP400デバイス用データ変換クラス
 *
 */

public class ConvertUp400 extends LinePrinterConvertBase {

    //**********************************************************
    // 定数宣言
    //**********************************************************
    private static final byte ESC = (byte) 0x1b;
    private static final byte FS = (byte) 0x1c;
    private static final byte GS = (byte) 0x1d;
    private static final byte LF = (byte) 0x0a;
    private static final byte CR = (byte) 0x0d;

    //**********************************************************
    // 内部クラス : イメージデータ
    //**********************************************************
    private static class ImageData {
    	/**
    	 * Raster bytes produced by gray2imgX; printBitmap sends them as they are, after its
    	 * header.
    	 */
    	public byte[] mData;
    	/**
    	 * Width in pixels; printBitmap divides it by 8 to get the bytes per row, so 384 gives 48.
    	 */
    	public int mWidth;
    	/**
    	 * Height in pixels, written as the row count of the raster header.
    	 */
    	public int mHeight;

    	public ImageData(byte[] data, int width, int height) {
    		mData = data;
    		mWidth = width;
    		mHeight = height;
    	}
    }

    //**********************************************************
    // メンバ変数宣言
    //**********************************************************
    protected HashMap<Integer, ImageData>   imageMap = new HashMap<Integer, ImageData>();

    /**
     * Current character magnification, 1 to 8 on each axis, kept between printNormal calls; ESC_HC
     * and ESC_VC combine it with mHeight into one size value.
     */
    private int mWidth = 1;
    private int mHeight = 1;
    /**
     * Holds 0 or 1, the value fontSelect writes after ESC M.
     */
    private int mFont = 0;


    //**********************************************************
    // コンストラクタ
    //**********************************************************
    /**
     * コンストラクタ
     * @param charsetName キャラクタセット文字列
     */
    public ConvertUp400(String charsetName) {
        super(charsetName);
        // The ISO-8859-1 charset turns on the PC858 setting of the inherited mEncoding.
        if (charsetName.equals("ISO-8859-1")) {
            mEncoding.setPC858(true);
        } else if (charsetName.equals("")) {
            mEncoding.setGB2312(true);
        }
    }


    //**********************************************************
    // 文字出力系 [public]
    //**********************************************************
    /**
     * 文字印字部分の処理を行う
     * @param	in	変換されるデータ
     * @param 	data 変換されるデータ
     * @return  変換後のデータ
     */
    @Override
    public List<byte[]> printNormal(List<byte[]> in, String data) {

    	// Empty text adds nothing to the list.
    	if (data.length() == 0)
    	{
    		return in;
    	}
        // 文字バッファ
        StringBuilder out = new StringBuilder(128);

    	int dataLen = data.length();

    	while (dataLen > 0)
    	{
    		int p = data.indexOf(ESC);

    		if (p == -1) {
    			// The text is copied without padding; the size is left to the state that the size
    			// sequences track.
    			out.append(data);
    			data = "";
    			dataLen = 0;
    			continue;
    		}

    		// ESCで始まる
    		if (p == 0) {

    			// ESCコードを判定
    			List<String> outListA = escAnalyze(data);

    			// 不正なESCコードは先頭のESC文字をそのまま出力する
    			if (outListA.size() < 3) {
    				out.append(data.substring(0, 1));
    				data = data.substring(1);
    				dataLen = data.length();
    			}

    			// データを取得
    			String escType = outListA.get(0);
    			if (escType.equals(EscType.ESC_BC.toString())) {
    				// c is 0 when entry 2 is "!" and 1 otherwise.
    				char c = (char)(outListA.get(2).equals("!") ? 0 : 1);
    				String text = String.format("", ESC, c);
    				out.append(text);
    			} else if (escType.equals(EscType.ESC_UC.toString())) {
    				char c = (char)0;
    				if (!outListA.get(2).equals("!")) {
    					String num = outListA.get(3);
        				if (num.length() > 0) {
        					// A numeric argument above 1 gives 2, and 1 or less gives 1, so 3
        					// gives 2; an empty argument also gives 1.
        					c = (char)((1 < Integer.valueOf(num)) ? 2 : 1);
        				} else {
        					c = (char)1;
        				}
    				}
					String text = String.format("", ESC, c);
					out.append(text);
    			} else if (escType.equals(EscType.ESC_IC.toString())) {
    			} else if (escType.equals(EscType.ESC_RC.toString())) {
    			} else if (escType.equals(EscType.ESC_RVC.toString())) {
    				char c = (char)(outListA.get(2).equals("!") ? 0 : 1);
    				String text = String.format("", GS, c);
    				out.append(text);
    			} else if (escType.equals(EscType.ESC_SC.toString())) {
    			} else if (escType.equals(EscType.ESC_1C.toString())) {
    				// ESC_1C to ESC_4C set fixed width-by-height pairs: 1x1, 2x1, 1x2 and 2x2.
    				mWidth = 1;
    				mHeight = 1;
    				String text = String.format("", GS, 0x00);
    				out.append(text);
    			} else if (escType.equals(EscType.ESC_2C.toString())) {
    				mWidth = 2;
    				mHeight = 1;
    				String text = String.format("", GS, 0x10);
    				out.append(text);
    			} else if (escType.equals(EscType.ESC_3C.toString())) {
    				mWidth = 1;
    				mHeight = 2;
    				String text = String.format("", GS, 0x01);
    				out.append(text);
    			} else if (escType.equals(EscType.ESC_4C.toString())) {
    				mWidth = 2;
    				mHeight = 2;
    				String text = String.format("", GS, 0x11);
    				out.append(text);
    			} else if (escType.equals(EscType.ESC_HC.toString())) {
    				// Entry 3 is the numeric width. A value from 1 to 8 is used and anything else
    				// becomes 1; a non-numeric argument throws NumberFormatException.
    				int value = Integer.valueOf(outListA.get(3));
    				if (1 <= value && value <= 8) {
    					mWidth = value;
    				} else {
    					mWidth = 1;
    				}
    				// Width minus 1 goes in the high nibble and height minus 1 in the low nibble,
    				// so width 3 and height 2 give (2<<4)|1 = 0x21.
    				char c = (char)(((mWidth-1) << 4) | (mHeight-1));
					String text = String.format("", GS, c);
					out.append(text);
    			} else if (escType.equals(EscType.ESC_VC.toString())) {
    				int value = Integer.valueOf(outListA.get(3));
    				if (1 <= value && value <= 8) {
    					// Height follows the same 1 to 8 rule, and the width set earlier is kept.
    					mHeight = value;
    				} else {
    					mHeight = 1;
    				}
    				char c = (char)(((mWidth-1) << 4) | (mHeight-1));
					String text = String.format("", GS, c);
					out.append(text);
    			} else if (escType.equals(EscType.ESC_FC.toString())) {
    			} else if (escType.equals(EscType.ESC_CA.toString())) {
    			} else if (escType.equals(EscType.ESC_RA.toString())) {
    			} else if (escType.equals(EscType.ESC_LA.toString())) {
    			} else if (escType.equals(EscType.ESC_N.toString())) {
        			// ESC_N resets both magnifications to 1.
        			mWidth = 1;
        			mHeight = 1;
					String text = String.format("", GS, 0x00);
					out.append(text);
					text = String.format("", ESC, 0x00);
					out.append(text);
					text = String.format("", ESC, 0x00);
					out.append(text);
					text = String.format("", GS, 0x00);
					out.append(text);
    			} else if (escType.equals(EscType.ESC_TBC.toString()))
    			{
    			} else if (escType.equals(EscType.ESC_TPC.toString()) )
    			{
    			} else if (escType.equals(EscType.ESC_STC.toString()))
    			{
    			}

    		    // Entry 1 is the matched sequence text, so dropping its length skips the whole
    		    // sequence.
    		    data = data.substring(outListA.get(1).length());
    			dataLen = data.length();
    			continue;
    		}

    		// ESC以外の文字列
			out.append(data.substring(0, p));
			data = data.substring(p);
			dataLen = data.length();
    	}

    	// The text from this call is encoded once and added as one chunk; if the encoded result is
    	// empty, nothing is added.
    	byte[] response = getBytes(out.toString());
        if (response.length > 0) {
            in.add(response);
        }

        return in;
    }



    //**********************************************************
    // 切紙系処理 [public]
    //**********************************************************
    /**
     * 指定の処理を行う
     * @param in  変換されるデータ
     * @param percentage 切紙の割合
     * @return 変換後のデータ
     */
    @Override
    public List<byte[]> cutPaper(List<byte[]> in, int percentage) {
    	// An empty chunk is added whatever the percentage is, so the list still grows by one
    	// entry.
    	byte[] response = {};

        in.add(response);
        return in;
    }


    //**********************************************************
    // ビットイメージ印字系 [public]
    //**********************************************************
    /**
     * 指定のビットパターンを印字する
     * @param in  変換されるデータ
     * @param bitmapNumber ビットイメージ番号(1～10)
     * @return 変換後のデータ
     */
    @Override
    public List<byte[]> printBitmap(List<byte[]> in, int bitmapNumber) {
    	// A bitmap registered with setBitmap(int, Bitmap) takes priority over the stored-image
    	// command.
    	if (imageMap.containsKey(bitmapNumber)) {
    		// 先にCR/LFを送る
    		int size = in.size();
    		// The last pending chunk is ended with CR LF so the image starts on a new line; an
    		// empty list has nothing to end.
    		if (size > 0) {
    			in = addCrLf(in);
    		}
    		ImageData imageData = imageMap.get(bitmapNumber);
    		ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The header is GS 0x76 0x30 0x30, then the bytes per row and the row count, each
            // written low byte first. For a 384 by 300 image this gives 48, 0, 44, 1, since 300 =
            // 1*256 + 44.
            out.write(GS);
            out.write(0x76);
            out.write(0x30);
            out.write(0x30);
            out.write(imageData.mWidth / 8 % 256);
            out.write(imageData.mWidth / 8 / 256);
            out.write(imageData.mHeight % 256);
            out.write(imageData.mHeight / 256);
			try {
				// If the write throws IOException, the exception is caught and no chunk is added
				// for this image.
				out.write(imageData.mData);
	            in.add(out.toByteArray());
			} catch (IOException e) {
			}
    	} else if (1 <= bitmapNumber && 10 >= bitmapNumber) {
	    	// ESCコード作成
	        byte[] response = new byte[4];
	        // Numbers 1 to 10 with no registered image become FS 0x70 n 0x30; numbers outside that
	        // range add nothing.
	        response[0] = FS;
	        response[1] = 0x70;
	        response[2] = (byte)bitmapNumber;
	        response[3] = 0x30;
	        in.add(response);
    	}

    	return in;
    }

    /**
     * 上部にロゴを印字する
     * @param in  変換されるデータ
     * @return 変換後のデータ
     */
    @Override
    public List<byte[]> printTopLogo(List<byte[]> in) {
    	// An empty chunk is always added, so the list grows by one entry.
    	byte[] response = {};

        in.add(response);
        return in;
    }

    /**
     * 下部にロゴを印字する
     * @param in  変換されるデータ
     * @return 変換後のデータ
     */
    @Override
    public List<byte[]> printBottomLogo(List<byte[]> in) {
    	// An empty chunk is always added, as for the top logo.
    	byte[] response = {};

        in.add(response);
        return in;
    }


    //**********************************************************
    // フィード系 [public]
    //**********************************************************
    /**
     * ラインフィード(行)
     * @param in     変換されるデータ
     * @param lines  行数
     * @return       変換後のデータ
     */
    @Override
    public List<byte[]> feedLines(List<byte[]> in, int lines) {
        // 引数チェック(0以上255以下)
        if (lines <= 0) {
            // The count is clamped to 0..255 so it fits the single argument byte; 300 becomes 255
            // and -3 becomes 0.
            lines = 0;
        } else if (lines >= 255) {
            lines = 255;
        }

        // ESCコード作成
        byte[] response = new byte[3];
        response[0] = ESC;
        // The command byte 0x64 is followed by the clamped count.
        response[1] = 0x64;
        response[2] = Integer.valueOf(lines).byteValue();

        in.add(response);
        return in;
    }


    /**
     * ラインフィード(ﾊﾟﾙｽ)
     * @param in     変換されるデータ
     * @param cnt    パルス数
     * @return       変換後のデータ
     */
    @Override
    public List<byte[]> feedUnits(List<byte[]> in, int cnt) {
        // 引数チェック(0以上255以下)
        if (cnt <= 0) {
            // The count is clamped to 0..255 the same way, before it goes after command byte 0x4a.
            cnt = 0;
        } else if (cnt >= 255) {
            cnt = 255;
        }

        // ESCコード作成
        byte[] response = new byte[3];
        response[0] = ESC;
        response[1] = 0x4a;
        response[2] = Integer.valueOf(cnt).byteValue();

        in.add(response);
        return in;
    }


    //**********************************************************
    // 印字系 [public]
    //**********************************************************
    /**
     * バーコード印字
     * @param in       	変換されるデータ
     * @param symbology バーコード種別(0:UPCA, 1:UPCE, 2:JAN13, 3:JAN8, 4:CODE39, 5:ITF, 6:CODABER, 7:CODE93, 8:CODE128)
     * @param width    	バーコード幅(1～3)
     * @param height	バーコード高さ(1～255)
     * @param alignment 位置(0:指定なし, 1:左寄せ, 2:センタリング, 3:右寄せ)
     * @param textPosition テキスト印字(0:なし, 1:上, 2:下)
     * @param data  	印字データ
     * @return       	変換後のデータ
     */
    @Override
    public List<byte[]> barCode(List<byte[]> in,
    		BarCodeSymbology symbology,
    		int width,
    		int height,
    		BarCodeAlignment alignment,
    		BarCodeTextPosition textPosition,
    		String data) {
        // codel stays 0 when the symbology or length is rejected, and then nothing at all is
        // added.
        byte codel = 0;
        byte[] dataBytes = getBytes(data);
        // Length checks use the character count of data, while the content checks read the encoded
        // bytes.
        Integer dataLen = data.length();

        // バーコード種別を判定
        switch (symbology) {
            case BAR_UPCA:
            	// Each symbology gets its type byte only when the length fits. JAN13 accepts 12 or
            	// 13 characters, and ITF accepts any non-zero even length.
            	if (11 <= dataLen && dataLen <= 12) codel = 0x41;
                break;
            case BAR_UPCE:
            	if (11 <= dataLen && dataLen <= 12) codel = 0x42;
                break;
            case BAR_JAN13:
            	if (12 <= dataLen && dataLen <= 13) codel = 0x43;
                break;
            case BAR_JAN8:
            	if (7 <= dataLen && dataLen <= 8) codel = 0x44;
                break;
            case BAR_CODE39:
            	if (1 <= dataLen) codel = 0x45;
                break;
            case BAR_ITF:
            	if (1 <= dataLen && dataLen % 2 == 0) codel = 0x46;
                break;
            case BAR_CODABER:
            	if (1 <= dataLen) codel = 0x47;
                break;
            case BAR_CODE93:
            	if (1 <= dataLen) codel = 0x48;
                break;
            case BAR_CODE128:
            	if (1 <= dataLen) codel = 0x49;
                break;
            default:
                break;
        }

    	if (codel != 0) {
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            // The command starts with the fixed prefix GS 0x66 0x00, then GS 0x48 with the text
            // position 1 for above, 2 for below or 0 otherwise.
            response.write(GS);
            response.write(0x66);
            response.write(0x00);
            response.write(GS);
            response.write(0x48);
	        switch (textPosition) {
		        case BAR_ABOVE:
		            response.write(1);
		            break;
		        case BAR_BELOW:
		            response.write(2);
		            break;
		        default:
		            response.write(0);
		            break;
	        }
            // byteValue keeps only the low 8 bits of the height, so 256 becomes 0.
            Integer value = height;
            response.write(GS);
            response.write(0x68);
            response.write(value.byteValue());
            response.write(GS);
            response.write(0x6b);
            response.write(codel);
            // The character count is written as one byte, followed by the data bytes that pass the
            // checks.
            response.write(dataLen.byteValue());
            for (int loop = 0; loop < dataLen; loop++) {
            	// Each byte must suit the symbology. Digits are needed for UPC, JAN and ITF, while
            	// CODE39 takes digits, capitals, space and $ % + - . /. Type 0x47 takes digits, A
            	// to D and $ % + - . / :. CODE93 and CODE128 accept any byte from 0 to 0x7F.
            	boolean errFlag = true;
                switch (codel) {
		            case 0x41:
		            case 0x42:
		            case 0x43:
		            case 0x44:
		            case 0x46:
		            	// ASCIIコードで数字のみかチェック
		            	if (0x30 <= dataBytes[loop] && dataBytes[loop] <= 0x39) {
		            		errFlag = false;
		            	}
		            	break;
		            case 0x45:
		            	if (0x30 <= dataBytes[loop] && dataBytes[loop] <= 0x39) {
		            		errFlag = false;
		            	} else if (0x41 <= dataBytes[loop] && dataBytes[loop] <= 0x5a) {
		            		errFlag = false;
		            	} else if (dataBytes[loop] == 0x20 || dataBytes[loop] == 0x24 || dataBytes[loop] == 0x25 ||
		            			dataBytes[loop] == 0x2b || dataBytes[loop] == 0x2d || dataBytes[loop] == 0x2e ||
		            			dataBytes[loop] == 0x2f) {
		            		errFlag = false;
		            	}
		            	break;
		            case 0x47:
		            	if (0x30 <= dataBytes[loop] && dataBytes[loop] <= 0x39) {
		            		errFlag = false;
		            	} else if (0x41 <= dataBytes[loop] && dataBytes[loop] <= 0x44) {
		            		errFlag = false;
		            	} else if (dataBytes[loop] == 0x24 || dataBytes[loop] == 0x25 || dataBytes[loop] == 0x2b ||
		            			dataBytes[loop] == 0x2d || dataBytes[loop] == 0x2e || dataBytes[loop] == 0x2f ||
		            			dataBytes[loop] == 0x3a) {
		            		errFlag = false;
		            	}
		            	break;
		            case 0x48:
		            case 0x49:
		            	if (dataBytes[loop] >= 0) {
		            		errFlag = false;
		            	}
		            	break;
		            default:
		                break;
		        }
                if (errFlag) {
	            	// One bad character clears everything built so far, including the header, and
	            	// ends the loop; an empty chunk is still added below.
	            	response.reset();
	            	break;
                }
                response.write(dataBytes[loop]);
        	}

    		// 先にCR/LFを送る
    		int size = in.size();
    		// The last pending chunk gets CR LF so the barcode starts on a new line.
    		if (size > 0) {
    			in = addCrLf(in);
    		}

	        in.add(response.toByteArray());

    		return in;
    	}
        return in;

    }


    //**********************************************************
    // フォント操作系 [public]
    //**********************************************************
    /**
     * フォント指定を行う
     * @param in     変換されるデータ
     * @param number フォントNo(1～2)
     * @return       変換後のデータ
     */
    @Override
    public List<byte[]> fontSelect(List<byte[]> in, int number) {
        // フォント指定処理
        if (number < 1 || number > 2) return in;

        // コマンド作成
        byte[] response = new byte[3];
        // ESC 0x4d is followed by 0 for font 1 or 1 for font 2. Numbers outside 1..2 return before
        // this point and add nothing.
        response[0] = ESC;
        response[1] = 0x4d;
        switch (number) {
            case 1:
            	mFont = 0;
                break;
            case 2:
            	mFont = 1;
                break;
            default:
            	mFont = 0;
                break;
        }
        response[2] = (byte)mFont;


        in.add(response);
        return in;
    }


    //**********************************************************
    // 制御コード(CR/LF) [public]
    //**********************************************************
    /**
     * 制御コード(CR/LF) 命令
     */
    @Override
    public List<byte[]> printCrLf(List<byte[]> in) {

    	// 先にCR/LFを送る
		int size = in.size();
		// A non-empty list gets CR LF appended to its last chunk; an empty list gets an empty
		// chunk instead, so no bytes are sent.
		if (size > 0) {
			in = addCrLf(in);
		} else {
			byte[] response = {};
			in.add(response);
		}

        return in;
    }

    /**
     * CR/LFを送る
     */
    @Override
    public List<byte[]> printCrLf(List<byte[]> in, String escType) {

    	// Each listed escape type gets the same CR LF handling; any other type leaves the list
    	// unchanged.
    	if (escType.equals(EscType.ESC_P.toString())) {
			in = printCrLf(in);
    	} else if (escType.equals(EscType.ESC_FP.toString())) {
			in = printCrLf(in);
    	} else if (escType.equals(EscType.ESC_SP.toString())) {
			in = printCrLf(in);
    	} else if (escType.equals(EscType.ESC_LF.toString())) {
			in = printCrLf(in);
    	} else if (escType.equals(EscType.ESC_UF.toString())) {
			in = printCrLf(in);
    	} else if (escType.equals(EscType.ESC_B.toString())) {
			in = printCrLf(in);
    	} else if (escType.equals(EscType.ESC_TL.toString())) {
			in = printCrLf(in);
    	} else if (escType.equals(EscType.ESC_BL.toString())) {
			in = printCrLf(in);
    	}

        return in;
    }

    //**********************************************************
    // ビットイメージ設定系 [public]
    //**********************************************************
    @Override
    public byte[] setBitmap(Bitmap[] data) {

    	ByteArrayOutputStream out = new ByteArrayOutputStream();
    	// FS 0x71 comes first, then the image count as one byte. Each image then adds its width in
    	// bytes and its height in units of 8, both low byte first, followed by gray2imgY data
    	// computed with 200.
    	out.write(FS);
    	out.write((byte)0x71);
    	out.write((byte)data.length);

    	for (int i=0; i<data.length; i++) {
    		try {
    			int gWidth = data[i].getWidth();
    			int gHeight = data[i].getHeight();
    			out.write(gWidth / 8 % 256);
				out.write(gWidth / 8 / 256);
				// The height is stored divided by 8, so 160 gives 20.
				out.write(gHeight / 8 % 256);
				out.write(gHeight / 8 / 256);
				out.write(gray2imgY(gWidth, gHeight, bmp2gray(data[i]), 200));
			} catch (IOException e) {
			}
    	}
    	return out.toByteArray();
    }

    @Override
    public byte[] setBitmap(int bitmapNumber, Bitmap data) {

    	// A null bitmap removes the registration, so printBitmap then uses the stored-image
    	// command or adds nothing.
    	if (data == null) {
    		imageMap.remove(bitmapNumber);
    	} else {
    		int gWidth = data.getWidth();
    		int gHeight = data.getHeight();
    		// The image is converted now and kept with its pixel size; nothing is sent, which is
    		// why an empty array comes back.
    		imageMap.put(bitmapNumber, new ImageData(
    				gray2imgX(gWidth, gHeight, bmp2gray(data), 200),
    				gWidth,
    				gHeight));
    	}

    	return new byte[0];
    }



    //**********************************************************
    // 可変 [private]
    //**********************************************************
    /**
     * CR/LFを送る
     */
    private List<byte[]> addCrLf(List<byte[]> in)
    {
    	// The list must not be empty. The last chunk is copied with CR (13) and LF (10) appended,
    	// and the result replaces that chunk rather than being added, so [A, B] becomes [A, B CR
    	// LF].
    	int size = in.size();

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
			out.write(in.get(size-1));
		} catch (IOException e) {
		}
        out.write((byte)13);
        out.write((byte)10);
        in.set(size-1, out.toByteArray());

        return in;
    };
}
