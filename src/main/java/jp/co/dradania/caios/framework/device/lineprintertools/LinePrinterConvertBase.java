/*
 * Turns print text into printer command bytes and supplies the parsing and image helpers that
 * concrete converters build on. Most command methods are hooks that hand back the command list
 * unchanged; printCrLf is the only one here that appends bytes, a single two-byte CR LF entry.
 * escSplit cuts one token off the front of a string and returns its kind, its text and the
 * remainder. A token is plain text, a CR, CRLF or LF break, or an escape sequence starting with
 * ESC and '|', which escSplit hands to escAnalyze; escAnalyze parses symbols, digits, lowercase
 * letters and one uppercase letter, and for R and dL it also reads a counted data section through
 * analyzeR or analyzeDL. bmp2gray turns a bitmap into one luminance byte per pixel, and gray2imgX
 * or gray2imgY then thresholds those bytes into 1-bit data packed by rows or by columns. The only
 * instance state is mEncoding, fixed by the constructor and used by getBytes.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Internal Use Only
 *
 *
 */
public abstract class LinePrinterConvertBase {
    /**
     * 文字コード変換クラス
     */
    protected Encoding mEncoding = null;

    /**
     * This enumeration defines the ESC sequence type.
     */
    public enum EscType {
        /**
         * Returned by escSplit when the input starts with ESC but escAnalyze finds no valid
         * sequence; the token text is then empty and the remainder drops only that first ESC.
         */
        ESC_ERROR,
        /**
         * Plain text: escSplit returns the characters before the first ESC, CR or LF, or the whole
         * input with an empty remainder when none of them occurs.
         */
        ESC_NORMAL,
        /**
         * Used for a leading CR, a CR LF pair or a lone LF alike; the token text tells which one
         * it was.
         */
        ESC_CRLF,
        /**
         * The constants from here on name escape forms recognised by escAnalyze, written after ESC
         * and '|' as symbols, digits, lowercase letters and one uppercase letter; ESC_P is a bare
         * P, digits allowed, no symbols.
         */
        ESC_P,
        ESC_FP,
        ESC_SP,
        /**
         * Needs digits and no lowercase letters or symbols, e.g. ESC|3B.
         */
        ESC_B,
        /**
         * tL, bL and sL take neither symbols nor digits.
         */
        ESC_TL,
        ESC_BL,
        ESC_SL,
        /**
         * lF, uF and rF allow digits but no symbols.
         */
        ESC_LF,
        ESC_UF,
        ESC_RF,
        /**
         * The digits give the length of a data section parsed by analyzeR; the symbols may be
         * absent or a single '*'.
         */
        ESC_R,
        /**
         * Built from '*', a length and dL, followed by a data section parsed by analyzeDL.
         */
        ESC_DL,
        /**
         * fT with digits and no symbols.
         */
        ESC_FT,
        /**
         * bC, iC, rvC, tbC and tpC share one rule: no digits, and symbols either absent or a
         * single '!'.
         */
        ESC_BC,
        ESC_UC,
        ESC_IC,
        ESC_RC,
        ESC_RVC,
        ESC_SC,
        /**
         * 1C to 4C carry exactly one digit from 1 to 4 and no lowercase letters or symbols.
         */
        ESC_1C,
        ESC_2C,
        ESC_3C,
        ESC_4C,
        /**
         * hC and vC require digits and no symbols.
         */
        ESC_HC,
        ESC_VC,
        /**
         * fC with no digits, or with nine digits read as three values of at most 255 each.
         */
        ESC_FC,
        /**
         * cA, rA and lA take neither symbols nor digits.
         */
        ESC_CA,
        ESC_RA,
        ESC_LA,
        /**
         * A bare N with nothing between '|' and the letter.
         */
        ESC_N,
        ESC_TBC,
        ESC_TPC,
        ESC_STC,
        /**
         * bB whose symbols are exactly '|' or '|!', e.g. ESC||!bB; digits are allowed.
         */
        ESC_BB,
    }

    //コンストラクタ
    protected LinePrinterConvertBase(final String charsetName) {
        // getBytes encodes through this object, so the charset name given here governs every byte
        // array getBytes produces.
        mEncoding = new Encoding(charsetName);
    }

    /**
     * Internal Use Only
     * 文字列を設定された文字コードでバイト配列に変換する
     * @param str 変換する文字列
     * @return 変換後バイト配列
     */
    protected byte[] getBytes(final String str) {
        // Delegates straight to the Encoding built in the constructor.
        return mEncoding.getBytes(str);
    }

    /**
     * Internal Use Only
     * Normal print output
     * @param commands Command list
     * @param normal Normal print data
     * @return Command list
     */
    public List<byte[]> printNormal(final List<byte[]> commands, final String normal) { return commands; }

    /**
     * Internal Use Only
     * Paper cut
     * @param commands Command list
     * @param percentage Printed portion (0-100%)
     * @return Command list
     */
    public List<byte[]> cutPaper(final List<byte[]> commands, final int percentage) { return commands; }

    /**
     * Internal Use Only
     * Bit-image printing
     * @param commands Command list
     * @param number Bit-image index number
     * @return Command list
     */
    public List<byte[]> printBitmap(final List<byte[]> commands, final int number) { return commands; }

    /**
     * Internal Use Only
     * Define bit-image.
     * @param number Bit-image index number
     * @param bitMap Bit-image
     * @return Command list
     */
    public byte[] setBitmap(final int number, final Bitmap bitMap) { return new byte[0]; }

  /**
     * Internal Use Only
     * 複数のBitmapをまとめて登録
     * @param bitMaps bitMap の配列
     * @return Command list
     */
    public byte[] setBitmap(final Bitmap[] bitMaps) { return new byte[0];}

    /**
     * Internal Use Only
     * 用紙上部ロゴを印字
     * @param commands Command list
     * @return Command list
     */
    public List<byte[]> printTopLogo(final List<byte[]> commands) { return commands; }

    /**
     * Internal Use Only
     * 用紙下部ロゴを印字
     * @param commands Command list
     * @return Command list
     */
    public List<byte[]> printBottomLogo(final List<byte[]> commands) { return commands; }

    /**
     * Internal Use Only
     * 用紙上部スタンプを印字
     * @param commands Command list
     * @return Command list
     */
    public List<byte[]> printStamp(final List<byte[]> commands) { return commands; }

    /**
     * Internal Use Only
     * Feed (unit: paper feed length of 1 line)
     * @param commands Command list
     * @param lines Number of paper feed lines.
     * @return Command list
     */
    public List<byte[]> feedLines(final List<byte[]> commands, final int lines) { return commands; }

    /**
     * Internal Use Only
     * Feed by units
     * @param commands Command list
     * @param x1 Number of paper feed units.
     * @return Command list
     */
    public List<byte[]> feedUnits(final List<byte[]> commands, final int x1) { return commands; }

    /**
     * Internal Use Only
     * Reverse feed (unit: paper feed length of 1 line)
     * @param commands Command list
     * @param lines Number of paper feed lines.
     * @return Command list
     */
    public List<byte[]> feedReverse(final List<byte[]> commands, final int lines) { return commands; }

    /**
     * Internal Use Only
     * バーコード印字
     * @param commands Command list
     * @param symbology Bar code symbology.
     * @param widht Bar code width.
     * @param heigth Bar code height.
     * @param alignment Bar code alignment.
     * @param textPosition Bar code text position.
     * @param data Bar code data.
     * @return Command list
     */
    public List<byte[]> barCode(final List<byte[]> commands, final BarCodeSymbology symbology, final int widht, final int heigth, final BarCodeAlignment alignment,
                                final BarCodeTextPosition textPosition, final String data) { return commands; }

    /**
     * Internal Use Only
     * Rule line
     * @param commands Command list
     * @param positionS From position in line.
     * @param positionL Line length.
     * @param direction Line direction.
     * @param width Rule line width.
     * @param style Rule line style.
     * @param color Line color.
     * @return Command list
     */
    public List<byte[]> ruledLine(final List<byte[]> commands, final int positionS, final int positionL, final int direction, final int width, final int style, final int color) { return commands; }

    /**
     * Internal Use Only
     * Font selection
     * @param commands Command list
     * @param number Font number
     * @return Command list
     */
    public List<byte[]> fontSelect(final List<byte[]> commands, final int number) { return commands; }

    /**
     * Internal Use Only
     * Background
     * @param commands Command list
     * @param add Background addition
     * @param invert Chromatic invertion
     * @return Command list
     */
    public List<byte[]> background(final List<byte[]> commands, final boolean add, final int invert) { return commands; }

    /**
     * Internal Use Only
     * Print (carriage return followed by LF)
     * @param commands Command list
     * @return Command list
     */
    public List<byte[]> printCrLf(final List<byte[]> commands) {
        // Carriage return then line feed as one two-byte entry, so both stay together in list
        // order.
        final byte[] commandCrLf = { (byte) CR, (byte) LF };
        // The caller's list is changed in place and also returned, so calls can be chained on the
        // same list.
        commands.add(commandCrLf);

        return commands;
    }

    /**
     * Internal Use Only
     * Print (carriage return followed by LF)
     * @param commands Command list
     * @param escType ESC Type
     * @return Command list
     */
    public List<byte[]> printCrLf(final List<byte[]> commands, final String escType) { return commands; }

    /**
     * Internal Use Only
     * エスケープシーケンスを検出して、エスケープ文字列と通常文字列を分割する
     * @param str 入力文字列
     * @return リスト。要素リスト０：識別文字列、要素リスト１：エスケープ文字列、要素リスト２：分割後の文字列
     * EscType={ESC_NORMAL：通常文字列、ESC_CRLF：改行のみ、ESC_P：ESC Pの開始のみ、ESC_B：ESC Bの開始のみ, ....}
     */
    public List<String> escSplit(final String str) {
        // Filled with exactly three strings for any non-empty input: the token kind as an EscType
        // name, the token text, and the unconsumed remainder, so repeated calls on the remainder
        // walk the input token by token.
        List<String> response = new ArrayList<>();
        String valStr;              //入力文字列
        int valLen;                 //入力文字列Len

        valStr = str;
        valLen = str.length();

        //循環変数
        int idx_str;

        // 入力文字列が０文字なら、何もせずリターン
        if (valLen == 0) {
            // An empty input gives an empty list rather than three entries, so callers must check
            // the size before reading the first entry.
            return response;
        }

        //インサート文字
        StringBuilder strLine = new StringBuilder();

        //循環する
        for (idx_str = 0; idx_str < valLen; idx_str++) {
            // The scan stops at the first ESC, CR or LF; ordinary characters are buffered in
            // strLine until then.
            String str_1 = String.valueOf(valStr.charAt(idx_str));
            char chNewLine = str_1.charAt(0);

            // escだ
            if (chNewLine == ESC) {
                //その前に普通文字があるか
                if (strLine.length() > 0) {
                    //区分名称
                    response.add(EscType.ESC_NORMAL.toString());
                    //エスケープ前文字列
                    response.add(strLine.toString());
                    //エスケープ文字列
                    response.add(str.substring(idx_str));

                    // Text before an ESC is returned first and the ESC stays at the start of the
                    // remainder, so the next call parses the sequence; "ab" followed by ESC|N
                    // gives ESC_NORMAL, "ab" and ESC|N.
                    break;
                } else {
                    //エスケープ解析
                    List<String> strLst = escAnalyze(str);

                    // 解析結果あり
                    if (strLst.size() > 2) {
                        //区分名称
                        response.add(strLst.get(0));

                        //エスケープ文字列
                        String strEsc = strLst.get(1);
                        // This branch runs only with the ESC at the first position, so the
                        // analysed text starts at the beginning of str and its length marks where
                        // the remainder begins; the symbols, digits and any parameter values
                        // escAnalyze returns are not copied into this result.
                        response.add(strEsc);

                        //エスケープ以降の文字列
                        response.add(str.substring(strEsc.length()));
                    }

                    // When escAnalyze returns too few entries nothing is added here, and the
                    // fallback after the loop reports ESC_ERROR with an empty token and the
                    // remainder from the second character, so only the ESC itself is skipped and
                    // the next call sees the rest as text or controls.
                    break;
                }
                // CRだ
            } else if (chNewLine == CR) {
                //その前に普通文字があるか
                if (strLine.length() > 0) {
                    //区分名称
                    response.add(EscType.ESC_NORMAL.toString());
                    //エスケープ前文字列
                    response.add(strLine.toString());
                    //エスケープ文字列
                    response.add(str.substring(idx_str));

                    // As with ESC, text before a CR is returned first and the CR is left at the
                    // front of the remainder for the next call.
                    break;
                } else {
                    //区分名称
                    response.add(EscType.ESC_CRLF.toString());
                    // 最後CRのみ
                    if (valLen == 1) {
                        //エスケープ文字列
                        response.add(str);
                        //エスケープ以降の文字列
                        response.add("");
                    } else {
                        //次の文字
                        String str_2 = String.valueOf(valStr.charAt(idx_str + 1));
                        // Reached only when the CR is the first character and at least one more
                        // follows, so the next index is in range; CR LF "ab" yields the token CR
                        // LF and remainder "ab", while CR "ab" yields CR and "ab".
                        char chNextNewLine = str_2.charAt(0);

                        // 次LF
                        if (chNextNewLine == LF) {
                            //エスケープ文字列（CRLF)
                            response.add(str.substring(0, 2));
                            //エスケープ以降の文字列
                            response.add(str.substring(2));
                        } else {
                            //エスケープ文字列（CRのみ)
                            response.add(str.substring(0, 1));
                            //エスケープ以降の文字列
                            response.add(str.substring(1));
                        }
                    }

                    break;
                }
                // LFだ
            } else if (chNewLine == LF) {
                //その前に普通文字があるか
                if (strLine.length() > 0) {
                    //区分名称
                    response.add(EscType.ESC_NORMAL.toString());
                    //エスケープ前文字列
                    response.add(strLine.toString());
                    //エスケープ文字列
                    response.add(str.substring(idx_str));

                    break;
                } else {
                    //区分名称
                    response.add(EscType.ESC_CRLF.toString());
                    //エスケープ文字列（LFのみ)
                    response.add(str.substring(0, 1));
                    //エスケープ以降の文字列
                    response.add(str.substring(1));

                    // A lone LF is reported as ESC_CRLF too; an LF is never paired with a
                    // following CR, so LF CR takes two calls.
                    break;
                }
            } else {
                // 普通文字を保存
                strLine.append(chNewLine);
            }
        }

        //循環で見つけられない = 文字は何もみつからない
        if (response.size() == 0) {
            // 文字だけ
            if (strLine.length() > 0) {
                //区分名称
                response.add(EscType.ESC_NORMAL.toString());
                //エスケープ前文字列
                response.add(str);
                //エスケープ文字列
                response.add("");
            } else {
                //区分名称
                response.add(EscType.ESC_ERROR.toString());
                //エスケープ文字列（なし)
                response.add("");
                //エスケープ以降の文字列
                response.add(str.substring(1));
            }
        }
        // Input without any ESC, CR or LF leaves the loop with every character in strLine, which
        // the fallback above returns as ESC_NORMAL with an empty remainder.
        return response;
    }
    /**
     * Internal Use Only
     * 冒頭は「ESC + 「EscType + 文字列」」のパターンかどうかチェックする
     * @param str 入力文字列
     * @return リスト。要素リスト０：識別文字列、要素リスト１：エスケープ文字列、要素リスト２、３：パラメータ
     */
    public List<String> escAnalyze(final String str) {
        // Stays empty on any failure; on success it holds the type name, the escape text, the
        // symbols and the digits, plus six parameter values for R and dL sequences.
        List<String> response = new ArrayList<>();

        //入力文字列
        String valStr;
        //入力文字列Len
        int valLen;
        //作業文字
        char chWork;
        //作業文字ステータス
        int intStep = 1;

        valStr = str;
        valLen = str.length();

        //バッファ
        StringBuilder cbf1 = new StringBuilder();
        // cbf1 collects the leading symbols (|, ! or *), cbf2 the decimal digits, cbf3 up to two
        // lowercase letters and cbf4 the uppercase letters; intStep records which group was filled
        // last, 1 to 4, so an earlier group cannot reopen once a later one has started.
        StringBuilder cbf2 = new StringBuilder();
        StringBuilder cbf3 = new StringBuilder();
        StringBuilder cbf4 = new StringBuilder();
        String valSw1;
        String valSw2;
        String wTmp;
        String wTmp2;
        String wTmp3;

        // 冒頭は「ESC + 「EscType + 文字列」」ではないだと、中断
        if (valLen < 2 || valStr.charAt(0) != ESC || valStr.charAt(1) != '|') {
            // Anything that does not begin with ESC followed by '|' is not a sequence here, and
            // escSplit then falls back to ESC_ERROR.
            return response;
        }

        //循環変数
        int idx_str;

        // Scanning starts after the two fixed lead characters.
        for (idx_str = 2; idx_str < valLen; idx_str++) {
            //次の一文字
            chWork = valStr.charAt(idx_str);

            // Step 5 is set only by R or dL and ends the scan here with idx_str on the first data
            // character. An uppercase letter matching no branch below leaves intStep at 4, so any
            // later symbol, digit or lowercase letter stops the scan, and a later uppercase letter
            // only lengthens cbf4, which then matches no single letter; such sequences give an
            // empty list.
            if (intStep > 4) {
                //データ部に到達したら、循環を停止
                break;
            } else if (chWork == '|' || chWork == '!' || chWork == '*') {
                //記号より後の要素が既にある場合、それ以上処理しない
                if (intStep > 1) {
                    // Symbols must come first; one appearing after digits or letters ends the
                    // parse with no result.
                    break;
                }
                //文字列を追加
                cbf1.append(chWork);
                //最初の "|" の後には記号がもう1文字続けられるので、ステータスを進めない
                if (chWork != '|' || cbf1.length() > 1) {
                    // A leading '|' keeps intStep at 1 so one more symbol can follow; any other
                    // symbol, or a second one, moves to step 2 and closes the group. So "!" and
                    // "|!" are valid groups, while "!|" stops at its second symbol with no result.
                    intStep = 2;
                }
            } else if ((chWork >= (char) 0x30) && (chWork <= (char) 0x39)) {    //0-9回数

                //数字より後の要素が既にある場合、それ以上処理しない
                if (intStep > 2) {
                    // Digits are allowed while only symbols or digits have been read; cbf2 keeps
                    // them as text, and some forms use it as a count or a colour value.
                    break;
                }
                //文字列を追加
                cbf2.append(chWork);
                //ステータス
                intStep = 2;
            } else if ((chWork >= (char) 0x61) && (chWork <= (char) 0x7a)) {    //a-z区分
                //小文字より後の要素が既にある場合、それ以上処理しない
                if (intStep > 3) {
                    // Lowercase letters may follow symbols and digits but not an uppercase letter.
                    break;
                }
                //文字列を追加
                cbf3.append(chWork);
                //ステータス
                intStep = 3;
                //小文字は2文字まで
                if (cbf3.length() > 2) {
                    // A third lowercase letter ends the parse, so two-letter forms such as rv, tb,
                    // tp and st are the longest.
                    break;
                }
            } else if ((chWork >= (char) 0x41) && (chWork <= (char) 0x5a)) {        //A-Z
                //文字列を追加
                cbf4.append(chWork);
                //ステータス
                intStep = 4;

                //**************************************************************************************************
                valSw1 = cbf4.toString();
                //**************************************************************************************************
                if (valSw1.equals("A")) {   // 最後の文字を判断
                    valSw2 = cbf3.toString();
                    // Each uppercase branch first chooses a type from cbf3 and the other buffers,
                    // then appends the common tail only if a type was chosen, and leaves the loop,
                    // except where R or dL goes on into data.
                    if (valSw2.equals("c")) {
                        //条件を備える場合、加入
                        if (cbf2.length() == 0 && cbf1.length() == 0) {
                            response.add((EscType.ESC_CA).toString());
                        }
                    } else if (valSw2.equals("r")) {
                        //条件を備える場合、加入
                        if (cbf2.length() == 0 && cbf1.length() == 0) {
                            response.add((EscType.ESC_RA).toString());
                        }
                    } else if (valSw2.equals("l")) {
                        //条件を備える場合、加入
                        if (cbf2.length() == 0 && cbf1.length() == 0) {
                            response.add((EscType.ESC_LA).toString());
                        }
                    }

                    ////エスケープが有効の結果
                    if (response.size() > 0) {

                        // The escape text runs from the ESC through this letter; e.g. ESC|rA gives
                        // ESC_RA, ESC|rA, an empty symbol string and an empty digit string.
                        response.add(valStr.substring(0, (idx_str + 1)));

                        response.add(cbf1.toString());

                        response.add(cbf2.toString());
                    }
                    break;
                } else if (valSw1.equals("B")) {
                    //装飾、反転のチェック
                    if (cbf3.toString().length() == 0) {
                        //回数あるが、装飾はない場合
                        if (cbf2.length() > 0 && cbf1.length() == 0) {
                            //エスケープを追加
                            response.add((EscType.ESC_B).toString());
                        }
                    } else if (cbf3.toString().equals("b")) {
                        //b |となる場合
                        if (cbf1.toString().equals("|") || cbf1.toString().equals("|!")) {
                            // The symbols must be exactly "|" or "|!", e.g. ESC||bB or ESC||!bB;
                            // the digit string is not checked.
                            response.add((EscType.ESC_BB).toString());
                        }
                    }
                    ////エスケープが有効の結果
                    if (response.size() > 0) {

                        response.add(valStr.substring(0, (idx_str + 1)));

                        response.add(cbf1.toString());

                        response.add(cbf2.toString());
                    }
                    break;
                } else if (valSw1.equals("C")) {
                    //ステータスチェック
                    if (cbf3.toString().length() == 0) {
                        //1C
                        if (cbf2.toString().equals("1")) {
                            // With no lowercase letter, C needs the digit string to be exactly 1,
                            // 2, 3 or 4 and no symbols; a string such as 12, or no digits, matches
                            // nothing.
                            if (cbf1.length() == 0) {
                                response.add((EscType.ESC_1C).toString());
                            }
                        } else if (cbf2.toString().equals("2")) {
                            //2C
                            if (cbf1.length() == 0) {
                                response.add((EscType.ESC_2C).toString());
                            }
                        } else if (cbf2.toString().equals("3")) {
                            //3C
                            if (cbf1.length() == 0) {
                                response.add((EscType.ESC_3C).toString());
                            }
                        } else if (cbf2.toString().equals("4")) {
                            //4C
                            if (cbf1.length() == 0) {
                                response.add((EscType.ESC_4C).toString());
                            }
                        }
                    } else if ((cbf3.toString().equals("b"))) { //b
                        //条件を備える場合、加入
                        if (cbf2.length() == 0 && ((cbf1.length() == 0) || (cbf1.toString().equals("!")))) {
                            response.add((EscType.ESC_BC).toString());
                        }
                    } else if ((cbf3.toString().equals("u"))) { //u
                        //条件を備える場合、加入
                        if ((cbf1.length() == 0) || (cbf1.toString().equals("!"))) {
                            // uC and stC accept digits with symbols absent or '!', while rC and sC
                            // accept digits only when there are no symbols.
                            response.add((EscType.ESC_UC).toString());
                        }
                    } else if ((cbf3.toString().equals("i"))) { //i
                        //条件を備える場合、加入
                        if (cbf2.length() == 0 && ((cbf1.length() == 0) || (cbf1.toString().equals("!")))) {
                            response.add((EscType.ESC_IC).toString());
                        }
                    } else if ((cbf3.toString().equals("r"))) { //r
                        //条件を備える場合、加入
                        if (cbf1.length() == 0) {
                            response.add((EscType.ESC_RC).toString());
                        }
                    } else if ((cbf3.toString().equals("rv"))) { //rv
                        //条件を備える場合、加入
                        if (cbf2.length() == 0 && ((cbf1.length() == 0) || (cbf1.toString().equals("!")))) {
                            response.add((EscType.ESC_RVC).toString());
                        }
                    } else if ((cbf3.toString().equals("s"))) { //s
                        //条件を備える場合、加入
                        if (cbf1.length() == 0) {
                            response.add((EscType.ESC_SC).toString());
                        }
                    } else if ((cbf3.toString().equals("h"))) { //h
                        //条件を備える場合、加入
                        if (cbf2.length() > 0 && cbf1.length() == 0) {
                            response.add((EscType.ESC_HC).toString());
                        }
                    } else if ((cbf3.toString().equals("v"))) { //v
                        //条件を備える場合、加入
                        if (cbf2.length() > 0 && cbf1.length() == 0) {
                            response.add((EscType.ESC_VC).toString());
                        }
                    } else if ((cbf3.toString().equals("f"))) { //f
                        //条件を備える場合、加入
                        if (cbf1.length() == 0) {
                            if (cbf2.length() == 0) {
                                response.add((EscType.ESC_FC).toString());
                            } else if (cbf2.length() == 9) {
                                // Nine digits are read as three three-digit fields, each of which
                                // must be at most 255.
                                boolean isContinue = true;
                                //RGBの取得
                                wTmp = cbf2.substring(0, 3);
                                wTmp2 = cbf2.substring(3, 6);
                                wTmp3 = cbf2.substring(6, 9);

                                // Each slice holds exactly three digits, so it parses to 0-999;
                                // 255000128 passes as 255, 0 and 128, while 256000000 fails on the
                                // first field and yields no type.
                                if (Integer.valueOf(wTmp).intValue() > 255) {
                                    isContinue = false;
                                }
                                if (isContinue) {
                                    if (Integer.valueOf(wTmp2).intValue() > 255) {
                                        isContinue = false;
                                    }
                                }
                                if (isContinue) {
                                    if (Integer.valueOf(wTmp3).intValue() > 255) {
                                        isContinue = false;
                                    }
                                }
                                if (isContinue) {
                                    response.add((EscType.ESC_FC).toString());
                                }
                            }
                        }
                    } else if ((cbf3.toString().equals("tb"))) { //tb
                        //条件を備える場合、加入
                        if (cbf2.length() == 0 && ((cbf1.length() == 0) || (cbf1.toString().equals("!")))) {
                            response.add((EscType.ESC_TBC).toString());
                        }
                    } else if ((cbf3.toString().equals("tp"))) { //tp
                        //条件を備える場合、加入
                        if (cbf2.length() == 0 && ((cbf1.length() == 0) || (cbf1.toString().equals("!")))) {
                            response.add((EscType.ESC_TPC).toString());
                        }
                    } else if ((cbf3.toString().equals("st"))) { //st
                        //条件を備える場合、加入
                        if (((cbf1.length() == 0) || (cbf1.toString().equals("!")))) {
                            response.add((EscType.ESC_STC).toString());
                        }
                    }
                    ////エスケープが有効の結果
                    if (response.size() > 0) {
                        response.add(valStr.substring(0, (idx_str + 1)));

                        response.add(cbf1.toString());

                        response.add(cbf2.toString());
                    }

                    break;
                } else if (valSw1.equals("F")) {   //F
                    // lF, uF and rF ignore the digit string, so ESC|3lF matches with digits 3.
                    if ((cbf3.toString().equals("l"))) {
                        //条件を備える場合、加入
                        if (cbf1.length() == 0) {
                            response.add((EscType.ESC_LF).toString());
                        }
                    } else if ((cbf3.toString().equals("u"))) {
                        //UF
                        //条件を備える場合、加入
                        if (cbf1.length() == 0) {
                            response.add((EscType.ESC_UF).toString());
                        }
                    } else if ((cbf3.toString().equals("r"))) {
                        //条件を備える場合、加入
                        if (cbf1.length() == 0) {
                            response.add((EscType.ESC_RF).toString());
                        }
                    }

                    ////エスケープが有効の結果
                    if (response.size() > 0) {
                        response.add(valStr.substring(0, (idx_str + 1)));

                        response.add(cbf1.toString());

                        response.add(cbf2.toString());
                    }
                    break;
                } else if (valSw1.equals("L")) {
                    //dL
                    if ((cbf3.toString().equals("d"))) {
                        //条件を備える場合、次の文字からデータ部を解析
                        if (cbf2.length() > 0 && (cbf1.toString().equals("*"))) {
                            // dL needs the symbols to be exactly '*' plus a length, e.g.
                            // ESC|*15dL; with them, parsing moves on to the data section instead
                            // of finishing here.
                            intStep = 5;
                            // continue advances idx_str to the first data character, and the next
                            // iteration breaks at the intStep check with idx_str still there; if L
                            // ends the string the loop exits with idx_str equal to the length and
                            // nothing is returned.
                            continue;
                        } else {
                            //条件を備えない場合、解析停止
                            break;
                        }
                    } else if ((cbf3.toString().equals("t"))) { //tL
                        //条件を備える場合、加入
                        if (cbf2.length() == 0 && cbf1.length() == 0) {
                            response.add((EscType.ESC_TL).toString());
                        }
                    } else if ((cbf3.toString().equals("b"))) { //bL
                        //条件を備える場合、加入
                        if (cbf2.length() == 0 && cbf1.length() == 0) {
                            response.add((EscType.ESC_BL).toString());
                        }
                    } else if ((cbf3.toString().equals("s"))) { //sL
                        //条件を備える場合、加入
                        if (cbf2.length() == 0 && cbf1.length() == 0) {
                            response.add((EscType.ESC_SL).toString());
                        }
                    }
                    ////エスケープが有効の結果
                    if (response.size() > 0) {
                        response.add(valStr.substring(0, (idx_str + 1)));

                        response.add(cbf1.toString());

                        response.add(cbf2.toString());
                    }
                    break;
                } else if (valSw1.equals("N")) {
                    //N
                    if ((cbf3.length() == 0) && (cbf2.length() == 0) && (cbf1.length() == 0)) {
                        // N must stand alone: any symbol, digit or lowercase letter before it
                        // rejects the sequence.
                        response.add((EscType.ESC_N).toString());
                    }
                    ////エスケープが有効の結果
                    if (response.size() > 0) {
                        response.add(valStr.substring(0, (idx_str + 1)));

                        response.add(cbf1.toString());

                        response.add(cbf2.toString());
                    }
                    break;
                } else if (valSw1.equals("P")) {   //P
                    if ((cbf3.toString().length() == 0)) {
                        //回数、装飾、反転のチェック
                        if (cbf1.length() == 0) {
                            // P, fP and sP accept digits but no symbols.
                            response.add((EscType.ESC_P).toString());
                        }
                    } else if (cbf3.toString().equals("f")) {   // fP
                        if (cbf1.length() == 0) {
                            response.add((EscType.ESC_FP).toString());
                        }
                    } else if (cbf3.toString().equals("s")) {   // sP
                        if (cbf1.length() == 0) {
                            response.add((EscType.ESC_SP).toString());
                        }
                    }

                    ////エスケープが有効の結果
                    if (response.size() > 0) {
                        response.add(valStr.substring(0, (idx_str + 1)));

                        response.add(cbf1.toString());

                        response.add(cbf2.toString());
                    }
                    break;
                } else if (valSw1.equals("R")) {        //R
                    //条件を備える場合、次の文字からデータ部を解析
                    if ((cbf3.length() == 0) && (cbf2.length() > 0) && (cbf1.toString().length() == 0 || (cbf1.toString().equals("*")))) {
                        // R needs no lowercase letter, a length in digits, and symbols absent or
                        // '*'; it then reads its data section the same way dL does.
                        intStep = 5;
                        continue;
                    } else {
                        //条件を備えない場合、解析停止
                        break;
                    }
                } else if (valSw1.equals("T")) {   //T
                    if (cbf3.toString().equals("f")) {
                        if (cbf2.length() > 0 && cbf1.length() == 0) {
                            // fT requires digits and no symbols.
                            response.add((EscType.ESC_FT).toString());
                        }
                    }

                    ////エスケープが有効の結果
                    if (response.size() > 0) {
                        response.add(valStr.substring(0, (idx_str + 1)));

                        response.add(cbf1.toString());

                        response.add(cbf2.toString());
                    }
                    break;
                }
            } else {
                //規定外の文字の場合、解析停止
                break;
            }
        }

        // ステータスは ５で、データ部がある場合、文字データの追加する
        if (intStep == 5 && idx_str < valLen) {
            //回数変換
            int inttmp = Integer.valueOf(cbf2.toString());

            //残り文字数 換算 / 残りの文字は指定された回数より短いか
            if (valLen >= (idx_str + inttmp)) {
                //文字列の抽出
                String strtmp = valStr.substring(idx_str, (idx_str + inttmp));

                // Only R and dL reach step 5, so cbf4 is R or L here; the data section is the next
                // inttmp characters after the letter, and fewer remaining characters yield an
                // empty list. The escape text returned includes the data, so the remainder in
                // escSplit starts after it.
                if (cbf4.toString().equals("R")) {
                    //回数/区分名称
                    response.add((EscType.ESC_R).toString());

                    //エスケープ文字列
                    response.add(valStr.substring(0, (idx_str + inttmp)));

                    //エスケープ文字列
                    response.add(cbf1.toString());

                    //エスケープ文字列
                    response.add(cbf2.toString());

                    //解析を追加
                    analyzeR(strtmp, response);

                } else if (cbf4.toString().equals("L")) {   //L
                    //回数/区分名称
                    response.add((EscType.ESC_DL).toString());

                    //エスケープ文字列
                    response.add(valStr.substring(0, (idx_str + inttmp)));

                    //エスケープ文字列
                    response.add(cbf1.toString());

                    //エスケープ文字列
                    response.add(cbf2.toString());

                    //解析を追加
                    analyzeDL(strtmp, response);
                }
            }
        }

        // For R and dL the list holds ten entries on success; analyzeR or analyzeDL clears it
        // completely when the data fails their checks, so the caller sees an empty list.
        return response;
    }

    /**
     * Internal Use Only
     * 下記単位とパラメータのパターンかチェックする
     * 解析仕様：s(start location), h(height), w(width), a(Alignment), t(Text Position), d(data, 末尾は「e」)
     * @param strParam パラメータ
     * @param response 解析結果を追加するリスト。s,h,w,a,t,dの順に追加、異常時はクリアする
     */
    protected void analyzeR(final String strParam, final List<String> response) {
        //s（起動位置）
        StringBuilder strBrS = new StringBuilder();
        //h（高さ）
        StringBuilder strBrH = new StringBuilder();
        //w（幅員）
        StringBuilder strBrW = new StringBuilder();
        //a（位置）
        StringBuilder strBrA = new StringBuilder();
        //t（テキスト位置）
        StringBuilder strBrT = new StringBuilder();
        //文字列
        StringBuilder strBrD = new StringBuilder();

        //入力文字列
        String valStr;
        //入力文字列Len
        int valLen;

        valStr = strParam;
        valLen = strParam.length();

        //チェック状態
        int intSwStep = 0;

        //循環変数
        int idx_str;
        char chWork;

        //パラメータ無の場合、戻る
        if (valLen == 0) {
            // Empty data clears the whole list, including the four entries escAnalyze already
            // added, so the sequence counts as unrecognised.
            response.clear();
            return;
        } else {
            //S,H,W,A,T文字解析と抜き出し
            for (idx_str = 0; idx_str < valLen; idx_str++) {
                //次の一文字
                chWork = valStr.charAt(idx_str);
                // The marker letters must appear in the order s, h, w, a, t, d, each once; an
                // out-of-order or repeated marker stops the scan, and so does a first character
                // other than s.
                if (chWork == 's') {
                    if (intSwStep != 0) {
                        break;
                    } else {
                        intSwStep = 1;
                    }
                } else if (chWork == 'h') {
                    if (intSwStep != 1) {
                        break;
                    } else {
                        intSwStep = 2;
                    }
                } else if (chWork == 'w') {
                    if (intSwStep != 2) {
                        break;
                    } else {
                        intSwStep = 3;
                    }
                } else if (chWork == 'a') {
                    if (intSwStep != 3) {
                        break;
                    } else {
                        intSwStep = 4;
                    }
                } else if (chWork == 't') {
                    if (intSwStep != 4) {
                        break;
                    } else {
                        intSwStep = 5;
                    }
                } else if (chWork == 'd') {
                    if (intSwStep != 5) {
                        break;
                    } else {
                        // Everything between d and the last character becomes the data, but only
                        // if the last character is e; "d123e" gives 123, while data without a
                        // final e stays empty and the checks below reject it.
                        intSwStep = 6;
                        //文字列の解析：データ文字列の終了は「e」、
                        if ((valStr.charAt(valLen - 1)) == 'e') {
                            //保存
                            strBrD.append(valStr.substring(idx_str + 1, (valLen - 1)));
                        }
                    }
                } else if (intSwStep == 1) {
                    // Characters between markers are kept as they are, so a value cannot contain
                    // any marker letter: one inside a value ends the scan.
                    strBrS.append(chWork);
                } else if (intSwStep == 2) {
                    strBrH.append(chWork);
                } else if (intSwStep == 3) {
                    strBrW.append(chWork);
                } else if (intSwStep == 4) {
                    strBrA.append(chWork);
                } else if (intSwStep == 5) {
                    strBrT.append(chWork);
                } else {
                    // After d, the next character lands here or on a marker check and ends the
                    // scan, since the data was already taken as a whole.
                    break;
                }
            }
            //S，H，W，Dのいずれか抜き出されない場合、異常
            if ((strBrS.length() <= 0) ||
                    (strBrH.length() <= 0) ||
                    (strBrW.length() <= 0) ||
                    (strBrD.length() <= 0)) {
                // s, h, w and the data must be non-empty; a and t are checked below by value.
                response.clear();
            } else {
                // Compared as text, so a must be exactly -1, -2 or -3 and t exactly -11, -12 or
                // -13; a value such as -01 is rejected.
                if (!(strBrA.toString().equals("-1") || strBrA.toString().equals("-2") || strBrA.toString().equals("-3"))) {
                    //位置は規定外の場合、異常
                    response.clear();
                } else if (!(strBrT.toString().equals("-11") || strBrT.toString().equals("-12") || strBrT.toString().equals("-13"))) {
                    //テキスト位置は規定外の場合、異常
                    response.clear();
                } else {
                    //返すリスト
                    response.add(strBrS.toString());
                    // Worked example: the data s0h50w2a-2t-12d123e, 19 characters after ESC|19R,
                    // appends 0, 50, 2, -2, -12 and 123 after the four entries from escAnalyze.
                    response.add(strBrH.toString());
                    response.add(strBrW.toString());
                    response.add(strBrA.toString());
                    response.add(strBrT.toString());
                    response.add(strBrD.toString());
                }
            }
        }
    }

    /**
     * Internal Use Only
     * 解析仕様：p(開始位置), ","(長さ), d(方向), w(幅), s(スタイル), c(色)
     * @param strParam パラメータ
     * @param response 解析結果を追加するリスト。開始位置、長さ、方向、幅、スタイル、色の順に追加、異常時はクリアする
     */
    protected void analyzeDL(final String strParam, final List<String> response) {
        //p（開始位置）
        StringBuilder strDx1 = new StringBuilder();
        //,（長さ）
        StringBuilder strDy1 = new StringBuilder();
        //d（方向）
        StringBuilder strDx2 = new StringBuilder();
        //w（幅）
        StringBuilder strDy2 = new StringBuilder();
        //s（スタイル）
        StringBuilder strDsd = new StringBuilder();
        //c（色）
        StringBuilder strDColor = new StringBuilder();

        //入力文字列
        String valStr;
        //入力文字列Len
        int valLen;

        valStr = strParam;
        valLen = valStr.length();

        //チェック状態
        int intSwStep = 0;

        //循環変数
        int idx_str;

        char chWork;

        //パラメータ無の場合、戻る
        if (valLen == 0) {
            // Empty data clears the whole list, as in analyzeR.
            response.clear();
            return;
        } else {

            for (idx_str = 0; idx_str < valLen; idx_str++) {
                //次の一文字
                chWork = valStr.charAt(idx_str);
                // Markers run p, comma, d, w, s, c in that order; the data must start with p, and
                // an out-of-order or repeated marker ends the scan.
                if (chWork == 'p') {
                    if (intSwStep != 0) {
                        break;
                    } else {
                        intSwStep = 1;
                    }
                } else if (chWork == ',') {
                    if (intSwStep != 1) {
                        break;
                    } else {
                        intSwStep = 2;
                    }
                } else if (chWork == 'd') {
                    if (intSwStep != 2) {
                        break;
                    } else {
                        intSwStep = 3;
                    }
                } else if (chWork == 'w') {
                    if (intSwStep != 3) {
                        break;
                    } else {
                        intSwStep = 4;
                    }
                } else if (chWork == 's') {
                    if (intSwStep != 4) {
                        break;
                    } else {
                        intSwStep = 5;
                    }
                } else if (chWork == 'c') {
                    if (intSwStep != 5) {
                        break;
                    } else {
                        // c is the last marker; unlike the data of analyzeR, its value is gathered
                        // character by character up to the end or up to another marker letter.
                        intSwStep = 6;
                    }
                } else if (intSwStep == 1) {
                    strDx1.append(chWork);
                } else if (intSwStep == 2) {
                    strDy1.append(chWork);
                } else if (intSwStep == 3) {
                    strDx2.append(chWork);
                } else if (intSwStep == 4) {
                    strDy2.append(chWork);
                } else if (intSwStep == 5) {
                    strDsd.append(chWork);
                } else if (intSwStep == 6) {
                    strDColor.append(chWork);
                } else {
                    // Only a non-marker character before the first p reaches here.
                    break;
                }
            }
            //開始位置、長さ、幅、色のいずれか抜き出されない場合、異常
            if ((strDx1.length() <= 0) ||
                    (strDy1.length() <= 0) ||
                    (strDy2.length() <= 0) ||
                    (strDColor.length() <= 0)) {
                // The values of p, the comma, w and c must be non-empty; d and s are checked by
                // value below.
                response.clear();
            } else {
                // d must be exactly 1 or 2 and s one of 1 to 4. Worked example: the data
                // p10,200d1w2s1c0, 15 characters after ESC|*15dL, appends 10, 200, 1, 2, 1 and 0.
                if (!(strDx2.toString().equals("1") || strDx2.toString().equals("2"))) {
                    //dの値は1、2ではない場合、異常
                    response.clear();
                } else if (!(strDsd.toString().equals("1") || strDsd.toString().equals("2") || strDsd.toString().equals("3") ||
                        strDsd.toString().equals("4"))) {
                    //sの値は規定外の場合、異常
                    response.clear();
                } else {
                    //戻すリストを追加する
                    //開始位置
                    response.add(strDx1.toString());

                    //長さ
                    response.add(strDy1.toString());

                    //方向
                    response.add(strDx2.toString());

                    //幅
                    response.add(strDy2.toString());

                    //スタイル
                    response.add(strDsd.toString());

                    //色
                    response.add(strDColor.toString());
                }
            }
        }
    }

    /**
     * Internal Use Only
     * Bitmap to Gray Value
     * @param bitMap bitMap
     * @return Gray Value
     */
    protected byte[] bmp2gray(final Bitmap bitMap) {
        int w = bitMap.getWidth();
        int h = bitMap.getHeight();
        byte[] out;

        // Both dimensions must be multiples of 8, otherwise an empty array is returned.
        if (((w % 8) != 0) || ((h % 8) != 0)) {
            out = new byte[0];
        } else {
            int[] pixels = new int[w * h];

            // Reads all pixels row by row with stride w, so the entry at y*w + x is the pixel at
            // column x of row y.
            bitMap.getPixels(pixels, 0, w, 0, 0, w, h);

            out = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int col = pixels[(y * w) + x];
                    // Alpha is not read, so a transparent pixel counts by its RGB values alone.
                    int r = Color.red(col);
                    int g = Color.green(col);
                    int b = Color.blue(col);

                    // Weighted luminance with integer weights summing to 1000; pure red 255,0,0
                    // gives 76245/1000 = 76 and white gives 255.
                    final int yuv_y = ((r * 299) + (g * 587) + (b * 114)) / 1000;

                    int clip_y = yuv_y;
                    if (clip_y < 0) {
                        clip_y = 0;
                    } else if (clip_y > 0xff) {
                        clip_y = 0xff;
                    }

                    // One byte per pixel in row-major order; values above 127 read as negative
                    // Java bytes, so readers mask with 0xff as the packers below do.
                    out[(y * w) + x] = (byte) clip_y;
                }
            }
        }
        return out;
    }

    /**
     * Internal Use Only
     * 1dot=1bit image data
     * @param width width
     * @param height height
     * @param src Gray Value
     * @param threshold Threshold value for conversion bitmap to image data
     * @return image data
     */
    protected byte[] gray2imgX(final int width, final int height, final byte[] src, final int threshold) {
        int bbyte;
        int idx_src;
        int idx_dst;
        int idx_x;
        int idx_y;
        byte value;
        byte[] dst;

        // Width must be a multiple of 8 so each row fills whole bytes; height is not checked, and
        // src must hold width*height values.
        if ((width % 8) != 0) {
            dst = new byte[0];
        } else {
            // Each row takes width/8 bytes; width 16 and height 2 give 4 bytes, the first holding
            // row 0, columns 0-7.
            dst = new byte[(width / 8) * height];

            idx_dst = 0;

            for (idx_y = 0; idx_y < height; idx_y++) {

                // Bit position and byte restart for each row; since width is a multiple of 8, the
                // last byte of a row is always complete.
                bbyte = 8;
                value = 0;

                for (idx_x = 0; idx_x < width; idx_x++) {

                    // Values at or below the threshold become 1 and brighter ones 0; with
                    // threshold 128, gray 128 gives 1 and 129 gives 0.
                    if ((src[(idx_y * width) + idx_x] & 0xff) > threshold) {
                        idx_src = 0;
                    } else {
                        idx_src = 1;
                    }
                    bbyte--;
                    // bbyte counts down from 7, so the leftmost pixel of each group of eight lands
                    // in the high bit; eight dark pixels give 0xFF.
                    value |= idx_src << bbyte;

                    if (bbyte == 0) {

                        // A byte is stored only once all eight of its pixels are in.
                        dst[idx_dst] = value;

                        idx_dst++;

                        bbyte = 8;
                        value = 0;
                    }

                }
            }
        }

        return dst;
    }

    /**
     * Internal Use Only
     * 1dot=1bit image data
     * @param width　目標画像の幅
     * @param height　目標画像の高さ
     * @param src　Grey値
     * @param threshold　　2値化の閾値
     * @return 　保存バイト配列
     */
    protected byte[] gray2imgY(final int width, final int height, final byte[] src, final int threshold) {
        int bbyte;

        int idx_src;
        int idx_dst;

        int idx_x;
        int idx_y;
        byte value;
        byte[] dst;

        // Height must be a multiple of 8, because here the packing runs down each column.
        if ((height % 8) != 0) {
            dst = new byte[0];
        } else {
            // Column-major: for width 2 and height 16, dst[0] holds column 0 rows 0-7, dst[1]
            // column 0 rows 8-15 and dst[2] column 1 rows 0-7.
            dst = new byte[(height / 8) * width];

            idx_dst = 0;

            for (idx_x = 0; idx_x < width; idx_x++) {

                bbyte = 8;

                value = 0;

                for (idx_y = 0; idx_y < height; idx_y++) {
                    // src is still row-major, so each step in y moves width entries through it;
                    // the threshold rule is the same as in gray2imgX.
                    if ((src[(idx_y * width) + idx_x] & 0xff) > threshold) {
                        idx_src = 0;
                    } else {
                        idx_src = 1;
                    }

                    bbyte--;

                    // The topmost pixel of each group of eight lands in the high bit.
                    value |= idx_src << bbyte;

                    if (bbyte == 0) {
                        dst[idx_dst] = value;
                        idx_dst++;

                        bbyte = 8;
                        value = 0;
                    }
                }
            }
        }

        return dst;
    }

    /**
     * <p>
     * This enumeration defines the barcode symbologies.
     * </p>
     */
    public enum BarCodeSymbology {
        /**
         * Only the parameters of the barCode hook use these enums; nothing in this class reads
         * their values.
         */
        BAR_UPCA,
        BAR_UPCE,
        BAR_JAN8,
        BAR_JAN13,
        BAR_ITF,
        BAR_CODABER,
        BAR_CODE39,
        BAR_CODE93,
        BAR_CODE128
    }

    /**
     *
     * <p>
     * This enumeration defines the barcode allignments.
     * </p>
     *
     */
    public enum BarCodeAlignment {
        BAR_LEFT,
        BAR_CENTER,
        BAR_RIGHT
    }

    /**
     * <p>
     * This enumeration defines the barcode text positions.
     * </p>
     *
     */
    public enum BarCodeTextPosition {
        BAR_NONE,
        BAR_ABOVE,
        BAR_BELOW
    }

    //制御文字
    private static final char CR = 0x0d;
    /**
     * CR and LF end a text token in escSplit, and printCrLf sends them as a pair.
     */
    private static final char LF = 0x0a;
    /**
     * Starts an escape token in escSplit; escAnalyze also requires '|' right after it.
     */
    private static final char ESC = 0x1b;
}
