/*
 * Drives a line printer by turning a marked-up string into byte chunks for a device. open binds a
 * LinePrinterDeviceBase and takes its converter. printNormal then uses that converter to split the
 * input into plain text, which it buffers, and escape segments. Each escape segment first flushes
 * the buffer, then adds converted command bytes that write sends to the device in order. The first
 * print after open initialises the device, and close prints leftover text with a line end before
 * closing the device; resultConvert maps driver codes to this class's constants, and the static
 * getPrinterInfo lists built-in, serial and network printers.
 */
package jp.co.dradania.caios.framework.device;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.caios.framework.device.lineprintertools.BuildinEx840;
import jp.co.dradania.caios.framework.device.lineprintertools.LinePrinterConvertBase;
import jp.co.dradania.caios.framework.device.lineprintertools.LinePrinterDeviceBase;
import jp.co.dradania.caios.framework.device.lineprintertools.NetworkPrinterInfo;
import jp.co.dradania.caios.framework.device.lineprintertools.PrinterInfo;
import jp.co.dradania.caios.framework.device.lineprintertools.SerialPrinterInfo;

/**
 * ラインプリンタの制御を行うクラス.
 * プリンタの制御をESC/P相当のコマンド文字列により行う．
 *
 */
public class LinePrinter {

    /** リターンコード(成功) */
    public static final int     RESULT_SUCCESS           = 0;
    /** リターンコード(汎用エラー) */
    public static final int     RESULT_ERROR             = 1;
    /** リターンコード(未オープン) */
    public static final int     RESULT_UNOPENED          = 2;
    /** リターンコード(紙詰まり) */
    public static final int     RESULT_PAPERJAM          = 3;
    /** リターンコード(紙なし) */
    public static final int     RESULT_PAPEREMPTY        = 4;
    /** リターンコード(ヘッドオープン) */
    public static final int     RESULT_HEADOPEN          = 5;
    /** リターンコード(過昇温) */
    public static final int     RESULT_OVERHEAT          = 6;
    /** リターンコード(印字電圧低下) */
    public static final int     RESULT_VPERROR           = 7;
    /** リターンコード(オフライン) */
    public static final int     RESULT_OFFLINE           = 8;
    /** リターンコード(接続エラー) */
    public static final int     RESULT_CONNECTERR        = 9;
    /** リターンコード(セキュリティエラー) */
    public static final int     RESULT_SECURITYERR       = 10;
    /** リターンコード(プリンタビジー) */
    public static final int     RESULT_BUSY              = 12;
    /** リターンコード(カッタエラー) */
    public static final int     RESULT_CUTTERERR         = 13;
    /** リターンコード(パワーダウン) */
    public static final int     RESULT_POWERDOWN         = 14;
    /** リターンコード(バッファフル) */
    public static final int     RESULT_BUFFERFULL        = 15;


    /**
     * Non-null exactly while the printer is open: open refuses to run while it is set, and the
     * other instance methods return RESULT_UNOPENED while it is null.
     */
    private LinePrinterDeviceBase mDevice = null;
    /**
     * Converter taken from the device at open; it appends byte chunks for text and commands to a
     * caller's list and is cleared at close together with mDevice.
     */
    private LinePrinterConvertBase mConvert = null;
    /**
     * Plain text collected by printNormal(String) between escape segments; it is converted and
     * written only when an escape segment, printNormal(byte[]) or close flushes it, so text with
     * no following command can stay here across calls.
     */
    private StringBuilder mText = null;
    /**
     * True until device init succeeds after open; both printNormal overloads run init lazily on
     * their first call and leave this true on failure, so the next call tries init again.
     */
    private boolean mFirst = true;


    /**
     * コンストラクタ.
     *
     */
    public LinePrinter() {
    }

    /**
     * プリンタをオープンする
     *
     * @param device   制御オブジェクト
     *
     * @return         リターンコード
     */
    public int open(LinePrinterDeviceBase device) {

        int result = RESULT_SUCCESS;
        // A second open without close is rejected with RESULT_ERROR and leaves the current device
        // bound and the passed device unopened.
        if (mDevice != null) {
            result = RESULT_ERROR;
        } else {
            // Only the device's own open result decides success; on failure no field is set, so
            // the instance stays closed and open may be called again.
            result = resultConvert(device.open());
            if (result == RESULT_SUCCESS) {

                // A fresh buffer per session, so no text from an earlier session survives; mFirst
                // is reset so the next print initialises the new device.
                mText = new StringBuilder(128);
                mDevice = device;
                mConvert = mDevice.getConverter();
                mFirst = true;
            }
        }
        return result;
    }

    /**
     * プリンタをクローズする
     *
     * @return          リターンコード
     */
    public int close() {
        int result = RESULT_SUCCESS;
        // Closing an instance that is not open returns RESULT_UNOPENED and touches no device.
        if (mDevice == null) {
            result = RESULT_UNOPENED;
        } else {
            // Buffered text that no escape segment flushed is printed here with a plain line end
            // so it is not lost on close.
            if (mText.length() > 0) {
                List<byte[]> out = new ArrayList<byte[]>();
                out = mConvert.printNormal(out, mText.toString());
                out = mConvert.printCrLf(out);
                try {
                    out = write(out);
                } catch (IOException e) {
                    // A write failure becomes RESULT_ERROR unless the device's last error converts
                    // to a more specific code, which then replaces it.
                    result = RESULT_ERROR;
                    int ei = resultConvert(mDevice.getLastError());
                    if (ei != RESULT_SUCCESS) {
                        result = ei;
                    }
                }
            }

            // The device is closed even when the flush failed; its close error is reported only if
            // nothing failed earlier, so the first failure is the one returned.
            int ei = resultConvert(mDevice.close());
            if (ei != RESULT_SUCCESS && result == RESULT_SUCCESS) {
                result = ei;
            }
            // Clearing the fields lets the same instance be opened again; mFirst is not touched
            // here because open resets it.
            mDevice = null;
            mConvert = null;
            mText = null;
        }
        return result;
    }

    /**
     * 通常文字列出力
     *
     * @param data      印字文字列（制御コードを含む）
     *
     * @return          リターンコード
     */
    public int printNormal(String data) {

        int res = RESULT_SUCCESS;

        if (mDevice == null) {
            res = RESULT_UNOPENED;
        } else {
            // Lazy initialisation: the device is set up on the first print after open rather than
            // in open itself.
            if (mFirst) {
                try {
                    mDevice.init();
                    mFirst = false;
                } catch (IOException e) {
                    res = RESULT_ERROR;
                    int ei = resultConvert(mDevice.getLastError());
                    if (ei != RESULT_SUCCESS) {
                        res = ei;
                    }
                    // Returns before any of data is handled, so nothing from this call is printed
                    // and mFirst stays true for the next attempt.
                    return res;
                }
            }

            // One chunk list serves the whole call; write prints and empties it after each escape
            // segment, so the next segment starts with an empty list.
            List<byte[]> out = new ArrayList<byte[]>();
            List<String> outListS = null;
            String escType = null;
            List<String> outListA = null;
            try {
                // The loop variable is never read; the loop runs while the remaining data is
                // non-empty, and data shrinks to the remainder from escSplit at the end of each
                // round.
                for (int i = data.length(); i > 0; i = data.length()) {

                    // The split result holds the segment type at index 0, the segment text at
                    // index 1 and the still unparsed rest at index 2.
                    outListS = mConvert.escSplit(data);
                    // A split with fewer than three elements ends the call with the current
                    // result; the remaining data is not printed, and text already in mText stays
                    // buffered.
                    if (outListS.size() < 3) {
                        return res;
                    }
                    escType = outListS.get(0);

                    // Every escape branch first flushes buffered text, passing escType to
                    // printCrLf so the converter can choose the line ending per command; text
                    // written before a command thus prints before the command takes effect.
                    if (escType.equals(LinePrinterConvertBase.EscType.ESC_P.toString())) {
                        if (mText.length() > 0) {
                            out = mConvert.printNormal(out, mText.toString());
                            mText.setLength(0);
                            out = mConvert.printCrLf(out, escType);
                        }
                        // escAnalyze parses the segment into fields; index 3 is the numeric
                        // argument, and an empty one keeps the default 100. An argument of 50
                        // gives cutPaper(out, 50).
                        int isel = 100;
                        outListA = mConvert.escAnalyze(outListS.get(1));
                        String num = outListA.get(3);
                        if (num.length() > 0) {
                            isel = Integer.valueOf(num);
                        }
                        out = mConvert.cutPaper(out, isel);
                        out = write(out);
                    } else if (escType.equals(LinePrinterConvertBase.EscType.ESC_FP.toString())) {
                        if (mText.length() > 0) {
                            out = mConvert.printNormal(out, mText.toString());
                            mText.setLength(0);
                            out = mConvert.printCrLf(out, escType);
                        }

                        // Unlike the plain cut above, this branch first feeds the device's
                        // configured number of lines; zero or a negative value skips the feed.
                        int cutOffset = mDevice.getFeedLines();
                        if (cutOffset > 0) {
                            out = mConvert.feedLines(out, cutOffset);
                        }

                        int isel = 100;
                        outListA = mConvert.escAnalyze(outListS.get(1));
                        String num = outListA.get(3);
                        if (num.length() > 0) {
                            isel = Integer.valueOf(num);
                        }
                        out = mConvert.cutPaper(out, isel);
                        out = write(out);
                    } else if (escType.equals(LinePrinterConvertBase.EscType.ESC_SP.toString())) {
                        if (mText.length() > 0) {
                            out = mConvert.printNormal(out, mText.toString());
                            mText.setLength(0);
                            out = mConvert.printCrLf(out, escType);
                        }

                        int cutOffset = mDevice.getFeedLines();
                        if (cutOffset > 0) {
                            out = mConvert.feedLines(out, cutOffset);
                        }

                        int isel = 100;
                        outListA = mConvert.escAnalyze(outListS.get(1));
                        String num = outListA.get(3);
                        if (num.length() > 0) {
                            isel = Integer.valueOf(num);
                        }
                        out = mConvert.cutPaper(out, isel);
                        // Same feed and cut as the previous branch, followed by a stamp command;
                        // all of it goes out in one write.
                        out = mConvert.printStamp(out);
                        out = write(out);
                    } else if (escType.equals(LinePrinterConvertBase.EscType.ESC_B.toString())) {
                        if (mText.length() > 0) {
                            out = mConvert.printNormal(out, mText.toString());
                            mText.setLength(0);
                            out = mConvert.printCrLf(out, escType);
                        }

                        outListA = mConvert.escAnalyze(outListS.get(1));
                        // Parameters are used only when the analysed type equals the split type;
                        // otherwise just the flushed text, if any, is written.
                        if (outListA.size() > 0 && escType.equals(outListA.get(0))) {
                            // No default applies: index 3 must parse as an integer, and since only
                            // IOException is caught in this method, a NumberFormatException from
                            // Integer.valueOf leaves the method.
                            int bnum = Integer.valueOf(outListA.get(3));
                            out = mConvert.printBitmap(out, bnum);
                            mText.setLength(0);
                        }
                        out = write(out);
                    } else if (escType.equals(LinePrinterConvertBase.EscType.ESC_TL.toString())) {
                        if (mText.length() > 0) {
                            out = mConvert.printNormal(out, mText.toString());
                            mText.setLength(0);
                            out = mConvert.printCrLf(out, escType);
                        }

                        // The logo and stamp branches take no parameters, so their segment is
                        // never analysed.
                        out = mConvert.printTopLogo(out);
                        out = write(out);
                    } else if (escType.equals(LinePrinterConvertBase.EscType.ESC_BL.toString())) {
                        if (mText.length() > 0) {
                            out = mConvert.printNormal(out, mText.toString());
                            mText.setLength(0);
                            out = mConvert.printCrLf(out, escType);
                        }

                        out = mConvert.printBottomLogo(out);
                        out = write(out);
                    } else if (escType.equals(LinePrinterConvertBase.EscType.ESC_SL.toString())) {
                        if (mText.length() > 0) {
                            out = mConvert.printNormal(out, mText.toString());
                            mText.setLength(0);
                            out = mConvert.printCrLf(out, escType);
                        }

                        out = mConvert.printStamp(out);
                        out = write(out);
                    } else if (escType.equals(LinePrinterConvertBase.EscType.ESC_LF.toString())) {
                        if (mText.length() > 0) {
                            out = mConvert.printNormal(out, mText.toString());
                            mText.setLength(0);
                            out = mConvert.printCrLf(out, escType);
                        }

                        outListA = mConvert.escAnalyze(outListS.get(1));
                        if (outListA.size() > 0 && escType.equals(outListA.get(0))) {
                            // An empty argument feeds one line and "3" feeds three; the unit feed
                            // and reverse feed branches below follow the same pattern.
                            int lineNum = 1;
                            String num = outListA.get(3);
                            if (num.length() > 0) {
                                lineNum = Integer.valueOf(num);
                            }
                            out = mConvert.feedLines(out, lineNum);
                            mText.setLength(0);
                        }
                        out = write(out);
                    } else if (escType.equals(LinePrinterConvertBase.EscType.ESC_UF.toString())) {
                        if (mText.length() > 0) {
                            out = mConvert.printNormal(out, mText.toString());
                            mText.setLength(0);
                            out = mConvert.printCrLf(out, escType);
                        }

                        outListA = mConvert.escAnalyze(outListS.get(1));
                        if (outListA.size() > 0 && escType.equals(outListA.get(0))) {
                            int unitNum = 1;
                            String num = outListA.get(3);
                            if (num.length() > 0) {
                                unitNum = Integer.valueOf(num);
                            }
                            out = mConvert.feedUnits(out, unitNum);
                            mText.setLength(0);
                        }
                        out = write(out);
                    } else if (escType.equals(LinePrinterConvertBase.EscType.ESC_RF.toString())) {
                        if (mText.length() > 0) {
                            out = mConvert.printNormal(out, mText.toString());
                            mText.setLength(0);
                            out = mConvert.printCrLf(out, escType);
                        }

                        outListA = mConvert.escAnalyze(outListS.get(1));
                        if (outListA.size() > 0 && escType.equals(outListA.get(0))) {
                            int lineNum = 1;
                            String num = outListA.get(3);
                            if (num.length() > 0) {
                                lineNum = Integer.valueOf(num);
                            }
                            out = mConvert.feedReverse(out, lineNum);
                            mText.setLength(0);
                        }
                        out = write(out);
                    } else if (escType.equals(LinePrinterConvertBase.EscType.ESC_R.toString())) {
                        if (mText.length() > 0) {
                            out = mConvert.printNormal(out, mText.toString());
                            mText.setLength(0);
                            out = mConvert.printCrLf(out, escType);
                        }

                        outListA = mConvert.escAnalyze(outListS.get(1));
                        if (outListA.size() > 0 && escType.equals(outListA.get(0))) {

                            LinePrinterConvertBase.BarCodeSymbology sym = null;
                            // Index 4 holds the symbology code; values not listed in this switch
                            // leave sym null.
                            switch (Integer.valueOf(outListA.get(4))) {
                            case 0x65:
                                sym = LinePrinterConvertBase.BarCodeSymbology.BAR_UPCA;
                                break;
                            case 0x66:
                                sym = LinePrinterConvertBase.BarCodeSymbology.BAR_UPCE;
                                break;
                            case 0x67:
                                sym = LinePrinterConvertBase.BarCodeSymbology.BAR_JAN8;
                                break;
                            case 0x68:
                                sym = LinePrinterConvertBase.BarCodeSymbology.BAR_JAN13;
                                break;
                            case 0x6A:
                                sym = LinePrinterConvertBase.BarCodeSymbology.BAR_ITF;
                                break;
                            case 0x6B:
                                sym = LinePrinterConvertBase.BarCodeSymbology.BAR_CODABER;
                                break;
                            case 0x6C:
                                sym = LinePrinterConvertBase.BarCodeSymbology.BAR_CODE39;
                                break;
                            case 0x6D:
                                sym = LinePrinterConvertBase.BarCodeSymbology.BAR_CODE93;
                                break;
                            case 0x6e:
                                sym = LinePrinterConvertBase.BarCodeSymbology.BAR_CODE128;
                                break;
                            default:
                                break;
                            }
                            // Index 5 is read into ret and index 6 into bwid; barCode receives
                            // them in the order bwid, then ret.
                            int ret = Integer.valueOf(outListA.get(5));
                            int bwid = Integer.valueOf(outListA.get(6));
                            LinePrinterConvertBase.BarCodeAlignment posi = null;
                            // Index 7 selects alignment: -3 right, -2 center, -1 left; any other
                            // value leaves posi null.
                            switch (Integer.valueOf(outListA.get(7))) {
                            case -3:
                                posi = LinePrinterConvertBase.BarCodeAlignment.BAR_RIGHT;
                                break;
                            case -2:
                                posi = LinePrinterConvertBase.BarCodeAlignment.BAR_CENTER;
                                break;
                            case -1:
                                posi = LinePrinterConvertBase.BarCodeAlignment.BAR_LEFT;
                                break;
                            default:
                                break;
                            }
                            LinePrinterConvertBase.BarCodeTextPosition hriPos = null;
                            // Index 8 selects where the human-readable text goes: -13 below, -12
                            // above, -11 none; any other value leaves hriPos null.
                            switch (Integer.valueOf(outListA.get(8))) {
                            case -13:
                                hriPos = LinePrinterConvertBase.BarCodeTextPosition.BAR_BELOW;
                                break;
                            case -12:
                                hriPos = LinePrinterConvertBase.BarCodeTextPosition.BAR_ABOVE;
                                break;
                            case -11:
                                hriPos = LinePrinterConvertBase.BarCodeTextPosition.BAR_NONE;
                                break;
                            default:
                                break;
                            }
                            String nbdata = outListA.get(9);

                            // If any of the three mappings failed, no barcode is added, and only
                            // the flushed text, if any, is written.
                            if (sym != null && posi != null && hriPos != null) {
                                out = mConvert.barCode(out, sym, bwid, ret, posi, hriPos, nbdata);
                            }
                        }
                        out = write(out);
                    } else if (escType.equals(LinePrinterConvertBase.EscType.ESC_DL.toString())) {
                        if (mText.length() > 0) {
                            out = mConvert.printNormal(out, mText.toString());
                            mText.setLength(0);
                            out = mConvert.printCrLf(out, escType);
                        }

                        outListA = mConvert.escAnalyze(outListS.get(1));
                        if (outListA.size() > 0 && escType.equals(outListA.get(0))) {
                            // Indexes 4 through 9 are passed through to ruledLine in the same
                            // order and are not checked; each must parse as an integer.
                            int bgPosiS = Integer.valueOf(outListA.get(4));
                            int bgPosiL = Integer.valueOf(outListA.get(5));
                            int id = Integer.valueOf(outListA.get(6));
                            int thickness = Integer.valueOf(outListA.get(7));
                            int style = Integer.valueOf(outListA.get(8));
                            int color = Integer.valueOf(outListA.get(9));
                            out = mConvert.ruledLine(out, bgPosiS, bgPosiL, id, thickness, style, color);
                        }
                        out = write(out);
                    } else if (escType.equals(LinePrinterConvertBase.EscType.ESC_FT.toString())) {
                        if (mText.length() > 0) {
                            out = mConvert.printNormal(out, mText.toString());
                            mText.setLength(0);
                            out = mConvert.printCrLf(out, escType);
                        }

                        outListA = mConvert.escAnalyze(outListS.get(1));
                        if (outListA.size() > 0 && escType.equals(outListA.get(0))) {
                            // As with the bitmap branch, the font number at index 3 has no default
                            // and must parse as an integer.
                            int fontnumber = Integer.valueOf(outListA.get(3));
                            out = mConvert.fontSelect(out, fontnumber);
                            mText.setLength(0);
                        }
                        out = write(out);
                    } else if (escType.equals(LinePrinterConvertBase.EscType.ESC_BB.toString())) {
                        if (mText.length() > 0) {
                            out = mConvert.printNormal(out, mText.toString());
                            mText.setLength(0);
                            out = mConvert.printCrLf(out, escType);
                        }

                        outListA = mConvert.escAnalyze(outListS.get(1));
                        if (outListA.size() > 0 && escType.equals(outListA.get(0))) {
                            // The marker "|!" at index 2 selects the non-inverse form and anything
                            // else selects inverse; an empty saturation argument means 0.
                            boolean isInverse = true;
                            if (outListA.get(2).equals("|!")) {
                                isInverse = false;
                            }
                            int saturation = 0;
                            String num = outListA.get(3);
                            if (num.length() > 0) {
                                saturation = Integer.valueOf(num);
                            }
                            out = mConvert.background(out, isInverse, saturation);
                        }
                        out = write(out);
                    } else if (escType.equals(LinePrinterConvertBase.EscType.ESC_CRLF.toString())) {
                        // Unlike the other branches, this one converts the buffer and adds a line
                        // end without checking the buffer's length, so an empty buffer still
                        // produces a line end from printCrLf.
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out);
                        out = write(out);
                    } else if (escType.equals(LinePrinterConvertBase.EscType.ESC_ERROR.toString())) {
                        // DO NOTHING
                    } else {
                        // Plain text is only buffered; it reaches the device when a later escape
                        // segment, printNormal(byte[]) or close flushes it.
                        mText.append(outListS.get(1));
                    }

                    // Continue with the unparsed rest; an empty rest ends the loop.
                    data = outListS.get(2);
                }
            } catch (IOException e) {
                // An IOException from any write ends the loop, so the rest of data is dropped; the
                // result is RESULT_ERROR unless the device's last error converts to a more
                // specific code.
                res = RESULT_ERROR;
                int ei = resultConvert(mDevice.getLastError());
                if (ei != RESULT_SUCCESS) {
                    res = ei;
                }
            }
        }
        return res;
    }

    /**
     * 通常印字（内部処理用）
     *
     * @param data   印字データ
     *
     * @return       リターンコード
     */
    protected int printNormal(byte[] data) {
        int res = RESULT_SUCCESS;
        if (mDevice == null) {
            res = RESULT_UNOPENED;
        } else {
            if (mFirst) {
                try {
                    mDevice.init();
                    mFirst = false;
                } catch (IOException e) {
                    res = RESULT_ERROR;
                    int ei = resultConvert(mDevice.getLastError());
                    if (ei != RESULT_SUCCESS) {
                        res = ei;
                    }
                    return res;
                }
            }

            List<byte[]> out = new ArrayList<byte[]>();

            // Buffered text is converted without a line end and placed ahead of the raw bytes, so
            // both go out in one write in the order they were given.
            if (mText.length() > 0) {
                out = mConvert.printNormal(out, mText.toString());
                mText.setLength(0);
            }

            // The raw bytes are added as they are, with no conversion by the converter.
            out.add(data);
            try {
                out = write(out);
            } catch (IOException e) {
                res = RESULT_ERROR;
                int ei = resultConvert(mDevice.getLastError());
                if (ei != RESULT_SUCCESS) {
                    res = ei;
                }
            }
        }

        return res;
    }

    /**
     * 制御オブジェクトへの出力
     *
     * @param in       出力データ
     *
     *
     * @return         出力データ
     */
    protected List<byte[]> write(List<byte[]> in) throws IOException {

        // Chunks go to the device in list order; if a write throws, the exception leaves before
        // the clear, so the list keeps its chunks, but every caller drops its list after a
        // failure.
        for (byte[] out : in) {
            mDevice.write(out);
        }
        // The same list object is returned empty, so callers can keep appending the next command's
        // chunks to it.
        in.clear();
        return in;
    }

    /**
     * プリンタのステータス取得
     *
     *
     * @return         リターンコード
     */
    public int getStatus() {

        // 0 equals RESULT_SUCCESS; the value is replaced on both branches below.
        int res = 0;
        if (mDevice == null) {
            res = RESULT_UNOPENED;
        } else {
            // Queries the device directly; no init is needed and buffered text is not flushed.
            res = resultConvert(mDevice.getStatus());
        }
        return res;
    }

    /**
     * ビットマップデータの登録
     *
     * @param      bitmapNumber  登録番号
     * @param data               ビットマップデータ
     *
     *
     * @return                   リターンコード
     */
    public int setBitmap(int bitmapNumber, Bitmap data) {

        int res = RESULT_SUCCESS;
        if (mDevice == null) {
            res = RESULT_UNOPENED;
        } else {
            // The converter builds the image bytes for bitmapNumber and the device stores them
            // under that number; neither init nor the text buffer is involved.
            byte[] out = mConvert.setBitmap(bitmapNumber, data);
            res = resultConvert(mDevice.setImage(bitmapNumber, out));
        }
        return res;
    }

    /**
     * ビットマップデータの登録
     *
     * @param data     ビットマップデータ
     *
     *
     * @return         リターンコード
     */
    public int setBitmap(Bitmap data[]) {

        int res = RESULT_SUCCESS;
        if (mDevice == null) {
            res = RESULT_UNOPENED;
        } else {
            // All bitmaps in the array are converted into one byte array and registered with the
            // device in a single call, without a number.
            byte[] out = mConvert.setBitmap(data);
            res = resultConvert(mDevice.setImage(out));
        }
        return res;
    }


    /**
     * プリンタ情報の取得
     * 
     * @return         プリンタ情報
     */
    public static List<PrinterInfo> getPrinterInfo() {

        // Results are collected in the order built-in, serial, network; the list is empty when
        // none of the three probes finds a printer.
        List<PrinterInfo> ret = new ArrayList<PrinterInfo>();

        // The built-in printer is probed by asking for its line character counts; a nonzero first
        // element counts as present. The probe object is closed before the result is checked.
        BuildinEx840 pd = new BuildinEx840();
        int[] ret1 = pd.getLineChars();
        pd.close();
        if(ret1[0] != 0) {
            PrinterInfo pi = new PrinterInfo();
            pi.setConnectType(PrinterInfo.ConnectType.CONNECTTYPE_BUILDIN);
            pi.setDevModel(PrinterInfo.DevModel.DEVMODEL_EX841);
            ret.add(pi);
        }

        // Serial and network searches are appended as they are, with no de-duplication against
        // earlier entries.
        SerialPrinterInfo serial = new SerialPrinterInfo();
        List<PrinterInfo> ret2 = serial.search();
        ret.addAll(ret2);

        NetworkPrinterInfo network = new NetworkPrinterInfo();
        List<PrinterInfo> ret3 = network.search();
        ret.addAll(ret3);
        return ret;
    }

    /**
     * プリンタドライバのエラーコードをラインプリンタ用エラーコードに変換する
     *
     * @param in       エラーコード(ドライバ)
     * @return         エラーコード(アプリ)
     */
    protected int resultConvert(int in) {
        int out;

        // Each known driver code maps to the constant of the same name, and any other value
        // becomes RESULT_ERROR, so RESULT_ERROR also stands for an unrecognised driver code.
        switch(in) {
        case LinePrinterDeviceBase.RESULT_SUCCESS:
            out = RESULT_SUCCESS;
            break;
        case LinePrinterDeviceBase.RESULT_UNOPENED:
            out = RESULT_UNOPENED;
            break;
        case LinePrinterDeviceBase.RESULT_PAPERJAM:
            out = RESULT_PAPERJAM;
            break;
        case LinePrinterDeviceBase.RESULT_PAPEREMPTY:
            out = RESULT_PAPEREMPTY;
            break;
        case LinePrinterDeviceBase.RESULT_HEADOPEN:
            out = RESULT_HEADOPEN;
            break;
        case LinePrinterDeviceBase.RESULT_OVERHEAT:
            out = RESULT_OVERHEAT;
            break;
        case LinePrinterDeviceBase.RESULT_VPERROR:
            out = RESULT_VPERROR;
            break;
        case LinePrinterDeviceBase.RESULT_OFFLINE:
            out = RESULT_OFFLINE;
            break;
        case LinePrinterDeviceBase.RESULT_CONNECTERR:
            out = RESULT_CONNECTERR;
            break;
        case LinePrinterDeviceBase.RESULT_SECURITYERR:
            out = RESULT_SECURITYERR;
            break;
        case LinePrinterDeviceBase.RESULT_BUSY:
            out = RESULT_BUSY;
            break;
        case LinePrinterDeviceBase.RESULT_CUTTERERR:
            out = RESULT_CUTTERERR;
            break;
        case LinePrinterDeviceBase.RESULT_POWERDOWN:
            out = RESULT_POWERDOWN;
            break;
        case LinePrinterDeviceBase.RESULT_BUFFERFULL:
            out = RESULT_BUFFERFULL;
            break;
        default:
            out = RESULT_ERROR;
            break;
        }
        return out;
    }
}
