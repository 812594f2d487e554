/*
 * Converts print requests into printer byte commands, adding each command as a byte array to the
 * caller's list and returning that same list. printNormal walks the text from the front: it copies
 * plain runs and parses each leading ESC extension through escAnalyze, and the size extensions
 * update mWidth and mHeight. Those two fields keep their values between calls, so one instance
 * carries the character size from line to line. The other methods build fixed-shape commands such
 * as ESC d, ESC J, GS k and FS p, clamping arguments into the ranges a single byte allows.
 * setBitmap packs up to six bitmaps into one image buffer.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class ConvertEx840 extends LinePrinterConvertBase {
    /**
     * Control bytes used as command prefixes; LF here is the single newline byte that printCrLf
     * appends.
     */
    private final static byte ESC = 0x1b;
    private final static byte GS  = 0x1d;
    private final static byte FS  = 0x1c;
    private final static byte FF  = 0x0c;
    private final static byte LF  = 0x0a;
    /**
     * Current horizontal and vertical magnification, each kept in 1..2 by printNormal and packed
     * as ((width-1)<<4)|(height-1), so width 2 with height 1 gives 0x10 and 2 with 2 gives 0x11.
     */
    private int mWidth  = 1;
    private int mHeight = 1;

	/**
	 * After the base class takes the charset, ISO-8859-1 switches the base encoder to PC858
	 * handling; a null name fails at the equals call.
	 */
	public ConvertEx840(String charsetName) {
        super(charsetName);
        if(charsetName.equals("ISO-8859-1")){
            mEncoding.setPC858(true);
        }else if(charsetName.equals("")){
            mEncoding.setGB2312(true);
        }
    }

    @Override
    public List<byte[]> printNormal(List<byte[]> in, String data) {
        int pos = 0;
        int len = data.length();
        List<String> parsing = null;

        if (len != 0) {
            StringBuilder out = new StringBuilder(128);
            // Holds only the printable text appended in this call; whether it is empty decides if
            // the vertical size may still change.
            StringBuilder plainText = new StringBuilder(128); //文字だけのバッファ

            for (pos = data.length(); pos > 0; ) {
                int index = data.indexOf(ESC);
                if (index == -1) {
                    // ESC無しの文字列処理
                    out.append(data);
                    plainText.append(data);
                    data = "";
                    pos = 0;
                    continue;
                }

                // 先頭にESCがある場合
                if (index == 0) {
                    // 印字データ解析
                    parsing = escAnalyze(data);

                    // 解析失敗の場合
                    if (parsing.size() < 3) {
                        // ESCのみ追加
                        out.append(data.substring(0, 1));
                        plainText.append(data.substring(0, 1));

                        // 文字列操作
                        data = data.substring(1);
                        pos = data.length();
                        continue;
                    }

                    // Part 0 is the command name and part 1 the whole matched sequence, whose
                    // length is cut from data after the branch.
                    String cmd = parsing.get(0);
                    if(cmd.equals(EscType.ESC_BC.toString())) {
                    } else if(cmd.equals(EscType.ESC_UC.toString())) {
                        // ESC拡張 アンダーライン有効/無効指定コマンド
                    } else if(cmd.equals(EscType.ESC_IC.toString())) {
                    } else if(cmd.equals(EscType.ESC_RC.toString())) {
                    } else		if(cmd.equals(EscType.ESC_RVC.toString())) {
                        // ESC拡張 反転白黒有効/無効指定コマンド
                    } else		if(cmd.equals(EscType.ESC_SC.toString())) {
                    } else		if(cmd.equals(EscType.ESC_1C.toString())) {
                        // ESC拡張 標準モード設定（垂直、水平拡大） コマンド
                        mWidth  = 1;
                        if (plainText.length() > 0) {
                            char ch = (char)(((mWidth - 1) << 4) | (mHeight-1));
                            String txt = String.format("", GS, ch);
                            out.append(txt);
                        }else{
                            mHeight = 1;
                            String txt = String.format("", GS, 0x00);
                            out.append(txt);
                        }
                    } else		if(cmd.equals(EscType.ESC_2C.toString())) {
                        // ESC拡張 横2倍指定 コマンド
                        mWidth  = 2;
                        if (plainText.length() > 0) {
                            char ch = (char)(((mWidth - 1) << 4) | (mHeight-1));
                            String txt = String.format("", GS, ch);
                            out.append(txt);
                        }else{
                            mHeight = 1;
                            String txt = String.format("", GS, 0x10);
                            out.append(txt);
                        }
                    } else		if(cmd.equals(EscType.ESC_3C.toString())) {
                        // ESC拡張 縦2倍指定 コマンド
                        mWidth  = 1;
                        if (plainText.length() > 0) {
                            char ch = (char)(((mWidth - 1) << 4) | (mHeight-1));
                            String txt = String.format("", GS, ch);
                            out.append(txt);
                        }else{
                            mHeight = 2;
                            String txt = String.format("", GS, 0x01);
                            out.append(txt);
                        }
                    } else		if(cmd.equals(EscType.ESC_4C.toString())) {
                        // ESC拡張 縦横2倍指定 コマンド
                        mWidth  = 2;
                        if (plainText.length() > 0) {
                            char ch = (char)(((mWidth - 1) << 4) | (mHeight-1));
                            String txt = String.format("", GS, ch);
                            out.append(txt);
                        }else{
                            mHeight = 2;
                            String txt = String.format("", GS, 0x11);
                            out.append(txt);
                        }
                    } else		if(cmd.equals(EscType.ESC_HC.toString())) {
                        // ESC拡張 横拡大指定(1～2) コマンド
                        int mag = Integer.valueOf(parsing.get(3));
                        if(1 <= mag && mag <= 2){
                            mWidth = mag;
                        }else{
                            mWidth = 1;
                        }
                        char ch = (char)(((mWidth - 1) << 4) | (mHeight-1));
                        String txt = String.format("", GS, ch);
                        out.append(txt);
                    } else		if(cmd.equals(EscType.ESC_VC.toString())) {
                        // ESC拡張 縦拡大指定(1～2) コマンド
                        if (plainText.length() == 0) {
                            int mag = Integer.valueOf(parsing.get(3));
                            if (1 <= mag && mag <= 2) {
                                mHeight = mag;
                            } else {
                                mHeight = 1;
                            }
                            char ch = (char)(((mWidth - 1) << 4) | (mHeight-1));
                            String txt = String.format("", GS, ch);
                            out.append(txt);
                        }
                    } else		if(cmd.equals(EscType.ESC_FC.toString())) {
                        // ESC拡張 フォント選択コマンド
                    } else		if(cmd.equals(EscType.ESC_CA.toString())) {
                        // ESC拡張 中央寄せ指定 コマンド
                    } else		if(cmd.equals(EscType.ESC_RA.toString())) {
                        // ESC拡張 右寄せ指定 コマンド
                    } else		if(cmd.equals(EscType.ESC_LA.toString())) {
                        // ESC拡張 左寄せ指定 コマンド
                    } else		if(cmd.equals(EscType.ESC_N.toString())) {
                        // ESC拡張 文字幅設定（標準モード） コマンド
                        mWidth  = 1;
                        if (plainText.length() > 0) {
                            char ch = (char)(((mWidth - 1) << 4) | (mHeight-1));
                            String txt = String.format("", GS, ch);
                            out.append(txt);
                        }else{
                            mHeight = 1;
                            String txt = String.format("", GS, 0x00);
                            out.append(txt);
                        }
                    } else		if(cmd.equals(EscType.ESC_TBC.toString())) {
                    } else		if(cmd.equals(EscType.ESC_TPC.toString())) {
                    } else		if(cmd.equals(EscType.ESC_STC.toString())) {
                    }
                    // 文字列操作
                    data = data.substring(parsing.get(1).length());
                    pos  = data.length();
                } else {
                    // ESCより前までをStringに追加
                    out.append(data.substring(0, index));
                    plainText.append(data.substring(0, index));

                    // 文字列操作
                    data = data.substring(index);
                    pos  = data.length();
                    continue;
                }
            }
            byte[] response = getBytes(out.toString());
            if(response.length > 0){
                in.add(response);
            }
        }
        return in;
    }
    @Override
    public List<byte[]> cutPaper(List<byte[]> in, int percentage) {
        in.add(new byte[]{});
        in.add(new byte[]{});
        return in;
    }
    @Override
    public List<byte[]> printBitmap(List<byte[]> in, int bitmapNumber) {
        // Only image numbers 1 to 4 produce anything; any other number leaves the list unchanged.
        if((1 <= bitmapNumber) && (4 >= bitmapNumber)){
            in.add(new byte[]{});

            // Four-byte FS 'p' command naming the stored image, with a trailing zero byte.
            byte[] response = new byte[4];
            response[0] = FS;
            response[1] = 'p';
            response[2] = (byte)bitmapNumber;
            response[3] = 0x00;
            in.add(response);

            in.add(new byte[]{});
        }
        return in;
    }
    @Override
    public List<byte[]> printTopLogo(List<byte[]> in){
        in.add(new byte[]{});
        in.add(new byte[]{});
        in.add(new byte[]{});
        return in;
    }
    @Override
    public List<byte[]> printBottomLogo(List<byte[]> in){
        in.add(new byte[]{});
        in.add(new byte[]{});
        in.add(new byte[]{});
        return in;
    }

    @Override
    public List<byte[]> feedLines(List<byte[]> in, int lines) {
        byte[] response = new byte[3];
        response[0] = ESC;
        response[1] = 'd';
        // Clamped to 0..255 so the count fits in one byte; 300 becomes 255 and is stored as 0xFF.
        if(lines <= 0){
            lines = 0;
        }else{
            if(lines >= 255){
                lines = 255;
            }
        }
        response[2] = (byte)(int)(Integer.valueOf(lines));
        in.add(response);
        return in;
    }
    @Override
    public List<byte[]> feedUnits(List<byte[]> in, int cnt) {
        byte[] response = new byte[3];
        // 28ドット単位に切り上げ
        cnt = ((cnt / 28) + (((cnt % 28) == 0) ? 0 : 1));
        response[0] = ESC;
        response[1] = 'J';
        if(cnt <= 0) {
            cnt = 0;
        }else{
            if (cnt >= 9) {
                cnt = 9;
            }
        }
        response[2] = (byte)(cnt * 28);
        in.add(response);
        return in;
    }
    @Override
    public List<byte[]> barCode(
            List<byte[]> in,
            BarCodeSymbology symbology,
            int width,
            int height,
            BarCodeAlignment alignment,
            BarCodeTextPosition textPosition,
            String data) {
        byte   typeCode = 0;
        byte[] buffer   = getBytes(data);
        Integer length  = data.length();

        // Only JAN13 data of exactly 13 characters gets type code 67; any other symbology or
        // length leaves typeCode 0, and nothing is added.
        switch(symbology){
            case BAR_JAN13:
            if(13 <= length && length <= 13){
                typeCode = 67;
            }
            default:
                break;
        }
        if(typeCode != 0){
            // GS 'k' type length followed by the data bytes; length counts characters while the
            // bytes come from getBytes, and the two agree for digits.
            byte[] response = new byte[length + 4];
            response[0] = GS;
            response[1] = 'k';
            response[2] = typeCode;
            response[3] = length.byteValue();
            for(int loop = 0; loop < length; loop++){
                // Any byte outside '0'..'9' replaces response with an empty array and stops the
                // copy; that empty array is still added to the list.
                boolean err = true;
                switch(typeCode){
                    case 67:
                        if(('0' > buffer[loop]) || (buffer[loop] > '9')){

                        } else {
                            err = false;
                        }
                        break;
                }
                if(err){
                    // 異常時は何も出さない。
                    response = new byte[0];
                    break;
                }
                response[loop + 4] = buffer[loop];
            }
            in.add(new byte[]{});
            in.add(response);
            in.add(new byte[]{});
        }
        return in;
    }
    @Override
    public List<byte[]> background(List<byte[]> in, boolean on, int number){
        in.add(new byte[]{});
        byte[] response = new byte[4];
        response[0] = FS;
        response[1] = 'p';
        // When enabled, number 2 selects image 6 and every other number selects image 5; disabling
        // sends image 0.
        if(on){
            switch (number){
                case 2:
                    response[2] = 6;
                    break;
                default:
                    response[2] = 5;
                    break;
            }
        }else{
            response[2] = 0;
        }
        response[3] = 0;
        in.add(response);
        return in;
    }

    @Override
    public List<byte[]> printCrLf(List<byte[]> in) {
        //戻りのListのサイズを取得
        int size = in.size();

        // Appends the newline to the last entry instead of adding a new one, so it ends the
        // previous command's data; with an empty list it adds a single LF.
        if(size > 0){
            //最後の一行に改行コードを追加
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // ByteArrayOutputStream keeps the IOException signature inherited from OutputStream,
            // so the catch is only needed to compile.
            try {
                out.write(in.get(size - 1));
            }catch(IOException e){

            }
            out.write(LF);
            in.set(size - 1, out.toByteArray());
        }else{
            byte[] out = new byte[]{LF};
            in.add(out);
        }
        return in;
    }
    /* --------------------------------------------------------------------- */
    /* メソッド                                                       public  */
    /* --------------------------------------------------------------------- */
    @Override
    public byte[] setBitmap(Bitmap[] data) {
        byte[] response = null;
        // At most six images are converted; extra array entries are ignored, and fewer than six
        // are all used in order.
        int length      = 6;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        if (data.length < 6) {
            length = data.length;
        }
        for(int loop = 0; loop < length; loop++){
            try {
                // Images at indices 2 and 3 that are not 576x168 are rotated 90 degrees, converted
                // with width and height swapped, then zero-padded up to 576*168 = 96768 pixels;
                // for example 168x400 is 67200 pixels, so (96768-67200)/8 = 3696 zero bytes
                // follow.
                if (loop == 2 || loop == 3) {
                    //2番目・3番目の画像は576x168以外なら回転を行う
                    int width = data[loop].getWidth();
                    int height = data[loop].getHeight();
                    if (width == 576 && height == 168) {
                        out.write(gray2imgX(data[loop].getWidth(), data[loop].getHeight(), bmp2gray(data[loop]), 200));
                    } else {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(90);

                        Bitmap newData = Bitmap.createBitmap(data[loop], 0, 0, width, height, matrix, true);

                        out.write(gray2imgX(height, width, bmp2gray(newData), 200));

                        int makeLength = (96768 - (width * height)) / 8;
                        byte[] tmp = new byte[makeLength];
                        out.write(tmp);
                    }
                } else {
                    // Every other image is converted at its own size, and the results are
                    // concatenated in array order.
                    out.write(gray2imgX(data[loop].getWidth(), data[loop].getHeight(), bmp2gray(data[loop]), 200));
                }
            }catch (IOException e) {

            }
        }
        response = out.toByteArray();

        return response;
    }

}
