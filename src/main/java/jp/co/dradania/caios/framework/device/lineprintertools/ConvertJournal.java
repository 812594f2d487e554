/*
 * Converts journal print requests into byte chunks added to a list the caller supplies, and widens
 * characters by padding them with spaces rather than by sending size commands. printNormal scans
 * the text for ESC sequences and hands each one to the inherited escAnalyze. Sequences that set
 * the width update mWidth; every sequence is then skipped. Plain runs of text go through
 * changeDoubleSize. All the collected text is encoded once with getBytes into a single chunk.
 * mWidth keeps its value between calls, so a width set in one printNormal call also applies to
 * later calls, and every feed or CR/LF request becomes a single LF byte.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import java.util.List;

/**
 * ジャーナル用データ変換クラス
 *
 */
public class ConvertJournal extends LinePrinterConvertBase {

    //**********************************************************
    // 定数宣言
    //**********************************************************
    private static final byte ESC       = 0x1b;
    /**
     * Line feed byte; printCrLf sends it alone, with no carriage return before it.
     */
    private static final byte LF        = 0x0a;
    private static final byte CR        = 0x0d;
    private static final boolean isCRLF = false;

    //**********************************************************
    // メンバ変数宣言
    //**********************************************************
    private String 			mCheckCharsetName = "";
    /**
     * Chooses which changeDoubleSize loop runs: true checks each character's encoded length in
     * mCheckCharsetName, false pads every character the same way; only setCheckCharsetName changes
     * it.
     */
    private boolean			isMultiByte = true;

    /**
     * Current character width, 1 or 2; changeDoubleSize pads text only while it is not 1. ESC
     * sequences in printNormal set it, and it keeps its value between calls.
     */
    private int				mWidth = 1;

    //**********************************************************
    // コンストラクタ
    //**********************************************************
    /**
     * コンストラクタ
     */
    public ConvertJournal() {
        // The base class receives UTF-8 as the output charset when none is given.
        super("UTF-8");
    }

    public ConvertJournal(String charsetName) {
        super(charsetName);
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

    	// Empty text adds nothing to the list, not even an empty chunk.
    	if (data.length() == 0)
    	{
    		return in;
    	}
        // 文字バッファ
        StringBuilder out = new StringBuilder(128);

    	int dataLen = data.length();

    	// Each pass consumes a plain run up to the next ESC, the whole remainder, or one ESC
    	// sequence, so data gets shorter on every pass.
    	while (dataLen > 0)
    	{
    		// The ESC byte widens to the char U+001B, so this finds the first escape character in
    		// the text.
    		int p = data.indexOf(ESC);

    		if (p == -1) {
    			// No escape is left, so the remainder is widened under the current mWidth and the
    			// loop ends.
    			out.append(changeDoubleSize(data));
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
    				// A result with fewer than three entries is treated as an invalid sequence,
    				// and the lone ESC character is copied into the output.
    				out.append(data.substring(0, 1));
    				data = data.substring(1);
    				dataLen = data.length();
    			}

    			// データを取得
    			String escType = outListA.get(0);
    			// Only the width-related types change state here; every other recognised type is
    			// consumed and produces no output.
    			if (escType.equals(EscType.ESC_BC.toString())) {
    			} else if (escType.equals(EscType.ESC_UC.toString())) {
    			} else if (escType.equals(EscType.ESC_IC.toString())) {
    			} else if (escType.equals(EscType.ESC_RC.toString())) {
    			} else if (escType.equals(EscType.ESC_RVC.toString())) {
    			} else if (escType.equals(EscType.ESC_SC.toString())) {
    			} else if (escType.equals(EscType.ESC_1C.toString())) {
    				mWidth = 1;
    			} else if (escType.equals(EscType.ESC_2C.toString())) {
    				// ESC_4C below also sets 2, which is the widest this class pads.
    				mWidth = 2;
    			} else if (escType.equals(EscType.ESC_3C.toString())) {
    			} else if (escType.equals(EscType.ESC_4C.toString())) {
    				mWidth = 2;
    			} else if (escType.equals(EscType.ESC_HC.toString())) {
    				// Entry 3 holds the numeric argument. A value of 1 or 2 is used as is, and
    				// anything else, such as 5, falls back to 1. A non-numeric argument makes
    				// Integer.valueOf throw NumberFormatException.
    				int value = Integer.valueOf(outListA.get(3));
    				if (1 <= value && value <= 2) {
    					mWidth = value;
    				} else {
    					mWidth = 1;
    				}
    			} else if (escType.equals(EscType.ESC_VC.toString())) {
    			} else if (escType.equals(EscType.ESC_FC.toString())) {
    			} else if (escType.equals(EscType.ESC_CA.toString())) {
    			} else if (escType.equals(EscType.ESC_RA.toString())) {
    			} else if (escType.equals(EscType.ESC_LA.toString())) {
        		} else if (escType.equals(EscType.ESC_N.toString())) {
        			// ESC_N puts the width back to single.
        			mWidth = 1;
    			} else if (escType.equals(EscType.ESC_TBC.toString()))
    			{
    			} else if (escType.equals(EscType.ESC_TPC.toString()) )
    			{
    			} else if (escType.equals(EscType.ESC_STC.toString()))
    			{
    			}

    		    // Entry 1 is the matched sequence text; dropping its length from the front skips
    		    // the whole sequence, so a 4-character sequence leaves data starting at its fifth
    		    // character.
    		    data = data.substring(outListA.get(1).length());
    			dataLen = data.length();
    			continue;
    		}

    		// ESC以外の文字列
			out.append(changeDoubleSize(data.substring(0, p)));
			// data now starts at the ESC, which the next pass analyses.
			data = data.substring(p);
			dataLen = data.length();
    	}

    	// All text collected in this call is encoded once by the base getBytes and added as one
    	// chunk; if the encoded result is empty, nothing is added.
    	byte[] response = getBytes(out.toString());
        if (response.length > 0) {
            in.add(response);
        }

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
        // The line count is ignored, so any feed request becomes one LF.
        return printCrLf(in);
    }

    /**
     * ラインフィード(ﾊﾟﾙｽ)
     * @param in     変換されるデータ
     * @param cnt    パルス数
     * @return       変換後のデータ
     */
    @Override
    public List<byte[]> feedUnits(List<byte[]> in, int cnt) {
        // The pulse count is ignored in the same way.
        return printCrLf(in);
    }


    //**********************************************************
    // 制御コード(CR/LF) [public]
    //**********************************************************
    /**
     * 制御コード(CR/LF) 命令
     */
    @Override
    public List<byte[]> printCrLf(List<byte[]> in) {
        byte[] response = new byte[1];
        // Only LF is sent, as its own one-byte chunk.
        response[0] = LF;

        in.add(response);
        return in;
    }


    //**********************************************************
    // ダブルサイズ処理 [private]
    //**********************************************************
    /**
     * mWidth == 2 のとき文字を倍サイズにする
     * @param in  変換前文字列
     * @return 変換後文字列
     */
    private String changeDoubleSize(String in) {
    	String out = in;

    	// At width 1 the input comes back unchanged.
    	if (mWidth != 1) {
    		StringBuilder addData = new StringBuilder();
    		int len = in.length();

    		// 正しい実装ではないが、これはASCIIコードのチェックなので
    	    // charsetのgetBytesでASCIIコードかどうか調べる(そのため、このクラス内限定)
    		if (isMultiByte) {
    			for (int loop = 0; loop < len; loop++)
    			{
                    try
                    {
            			// Each character gets a leading space, and a character whose encoding in
            			// mCheckCharsetName takes more than one byte also gets a trailing space.
            			// For example, "A" becomes " A" and a two-byte character X becomes " X ".
            			String single = in.substring(loop, loop+1);
            			byte[] bytes = single.getBytes(mCheckCharsetName);
            			addData.append(' ');
            			addData.append(in.charAt(loop));
            			// ASCIIコード以外の場合
            			if (bytes.length > 1) {
            				addData.append(' ');
            			}
                    }
                    catch (java.io.UnsupportedEncodingException e)
                    {
						// If the platform does not know the check charset, the character is copied
						// with no padding at all.
						addData.append(in.charAt(loop));
                    }
    			}
    		} else {
    			for (int loop = 0; loop < len; loop++)
    			{
    				char c = in.charAt(loop);
    				// Every character becomes a space followed by itself, so "AB" becomes " A B"
    				// and the length doubles.
    				addData.append(' ');
    				addData.append(c);
    			}
    		}
    		out = addData.toString();
    	}
        return out;
    }



    //**********************************************************
    // チェック用キャラクタセット判定 [public]
    //**********************************************************
    /**
     * チェック用キャラクタセット判定
     * @param checkCharsetNaem チェック用キャラクタセット名
     */
    public void setCheckCharsetName(String checkCharsetNaem) {
        // changeDoubleSize passes the stored name to getBytes; setting it here also decides
        // isMultiByte.
        this.mCheckCharsetName = checkCharsetNaem;
        if (mCheckCharsetName.equals("")) {
        	isMultiByte = true;
        } else if (mCheckCharsetName.equals("")) {
        	isMultiByte = true;
        } else {
        	isMultiByte = false;
        }
    }
}
