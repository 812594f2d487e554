package jp.co.dradania.caios.framework.device.lineprintertools;

import android.graphics.Bitmap;

import java.util.List;

/**
 * ConvertDummyクラス<br>
 */
public class ConvertDummy extends LinePrinterConvertBase {

	/* --------------------------------------------------------------------- */
	/* 定数宣言                                                              */
	/* --------------------------------------------------------------------- */
	/**
	 * ESC
	 */
	private final static char ESC = 0x1b;

	/**
	 * LF
	 */
	private final static String LF = "\r\n";

	/* --------------------------------------------------------------------- */
	/* コンストラクタ                                                        */
	/* --------------------------------------------------------------------- */
	/**
	 * コンストラクタ
	 */
	public ConvertDummy() {
		super("UTF-8");
	}

	/**
	 * コンストラクタ
	 *
	 * @param	charsetName	[in] String 文字セット
	 */
	public ConvertDummy(String charsetName) {
		super(charsetName);
	}

	/* --------------------------------------------------------------------- */
	/* メソッド                                                       public  */
	/* --------------------------------------------------------------------- */
	/* --------------------------------------------------------------------- */
	/* 印字系                                                                */
	/* --------------------------------------------------------------------- */
	/**
	 * 印字のExコマンド生成
	 *
	 * @param	in		[in]  List<byte[]> バイト配列
	 * @param	data	[in]  String       入力(印字データ)
	 * @return	List<byte[]> バイト配列
	 */
	@Override
	public List<byte[]> printNormal(List<byte[]> in, String data) {
		int pos = 0;
		int len = data.length();
		List<String> parsing = null;

		if (len != 0) {
			StringBuilder out = new StringBuilder(128);

			for (pos = data.length(); pos > 0; ) {
				int index = data.indexOf(ESC);
				if (index == -1) {
					// ESC無しの文字列処理
					out.append(data);
					out.append(LF);

					// 文字列操作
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

						// 文字列操作
						data = data.substring(1);
						pos = data.length();
						continue;
					}

					String cmd = parsing.get(0);
					if (cmd.equals(EscType.ESC_BC.toString())) {
						String txt = String.format("", parsing.get(2), parsing.get(3));
						out.append(txt);
						out.append(LF);

					} else if (cmd.equals(EscType.ESC_UC.toString())) {
						// ESC拡張 アンダーライン有効/無効指定コマンド
						String txt = String.format("", parsing.get(2), parsing.get(3));
						out.append(txt);
						out.append(LF);

					} else if (cmd.equals(EscType.ESC_IC.toString())) {
						String txt = String.format("", parsing.get(2), parsing.get(3));
						out.append(txt);
						out.append(LF);

					} else if (cmd.equals(EscType.ESC_RC.toString())) {
						String txt = String.format("", parsing.get(2), parsing.get(3));
						out.append(txt);
						out.append(LF);

					} else if (cmd.equals(EscType.ESC_RVC.toString())) {
						// ESC拡張 反転白黒有効/無効指定コマンド
						String txt = String.format("", parsing.get(2), parsing.get(3));
						out.append(txt);
						out.append(LF);

					} else		if (cmd.equals(EscType.ESC_SC.toString())) {
						String txt = String.format("", parsing.get(2), parsing.get(3));
						out.append(txt);
						out.append(LF);

					} else		if (cmd.equals(EscType.ESC_1C.toString())) {
						// ESC拡張 標準モード設定（垂直、水平拡大） コマンド
						String txt = String.format("", parsing.get(2), parsing.get(3));
						out.append(txt);
						out.append(LF);

					} else		if (cmd.equals(EscType.ESC_2C.toString())) {
						// ESC拡張 横2倍指定 コマンド
						String txt = String.format("", parsing.get(2), parsing.get(3));
						out.append(txt);
						out.append(LF);

					} else		if (cmd.equals(EscType.ESC_3C.toString())) {
						// ESC拡張 縦2倍指定 コマンド
						String txt = String.format("", parsing.get(2), parsing.get(3));
						out.append(txt);
						out.append(LF);

					} else		if (cmd.equals(EscType.ESC_4C.toString())) {
						// ESC拡張 縦横2倍指定 コマンド
						String txt = String.format("", parsing.get(2), parsing.get(3));
						out.append(txt);
						out.append(LF);

					} else		if (cmd.equals(EscType.ESC_HC.toString())) {
						// ESC拡張 横拡大指定(1～2) コマンド
						String txt = String.format("", parsing.get(2), parsing.get(3));
						out.append(txt);
						out.append(LF);

					} else		if (cmd.equals(EscType.ESC_VC.toString())) {
						// ESC拡張 縦拡大指定(1～2) コマンド
						String txt = String.format("", parsing.get(2), parsing.get(3));
						out.append(txt);
						out.append(LF);

					} else		if (cmd.equals(EscType.ESC_FC.toString())) {
						// ESC拡張 フォント選択コマンド
						String txt = String.format("", parsing.get(2), parsing.get(3));
						out.append(txt);
						out.append(LF);

					} else		if (cmd.equals(EscType.ESC_CA.toString())) {
						// ESC拡張 中央寄せ指定 コマンド
						String txt = String.format("", parsing.get(2), parsing.get(3));
						out.append(txt);
						out.append(LF);

					} else		if (cmd.equals(EscType.ESC_RA.toString())) {
						// ESC拡張 右寄せ指定 コマンド
						String txt = String.format("", parsing.get(2), parsing.get(3));
						out.append(txt);
						out.append(LF);

					} else		if (cmd.equals(EscType.ESC_LA.toString())) {
						// ESC拡張 左寄せ指定 コマンド
						String txt = String.format("", parsing.get(2), parsing.get(3));
						out.append(txt);
						out.append(LF);

					} else		if (cmd.equals(EscType.ESC_N.toString())) {
						// ESC拡張 文字幅設定（標準モード） コマンド
						String txt = String.format("", parsing.get(2), parsing.get(3));
						out.append(txt);
						out.append(LF);

					} else		if (cmd.equals(EscType.ESC_TBC.toString())) {
						String txt = String.format("", parsing.get(2), parsing.get(3));
						out.append(txt);
						out.append(LF);

					} else		if (cmd.equals(EscType.ESC_TPC.toString())) {
						String txt = String.format("", parsing.get(2), parsing.get(3));
						out.append(txt);
						out.append(LF);

					} else		if (cmd.equals(EscType.ESC_STC.toString())) {
						String txt = String.format("", parsing.get(2), parsing.get(3));
						out.append(txt);
						out.append(LF);

					}

					// 文字列操作
					data = data.substring(parsing.get(1).length());
					pos = data.length();
				} else {
					// ESCより前までをStringに追加
					out.append(data.substring(0, index));
					out.append(LF);

					// 文字列操作
					data = data.substring(index);
					pos = data.length();
					continue;
				}
			}
			byte[] response = getBytes(out.toString());
			if (response.length > 0) {
				in.add(response);
			}
		}
		return in;
	}

	/**
	 * オートカッター コマンド生成
	 *
	 * @param	in			[in]  List<byte[]> バイト配列
	 * @param	percentage	[in]  int          カット率
	 * @return	List<byte[]> バイト配列
	 */
	@Override
	public List<byte[]> cutPaper(List<byte[]> in, int percentage) {
		String out = "" + percentage + ")" + LF;
		byte[] response = getBytes(out);
		in.add(response);
		return in;
	}

	/**
	 * ラスターイメージ印字 コマンド
	 *
	 * @param	in			[in]  List<byte[]> バイト配列
	 * @param	bitmapNumber[in]  int          画像No
	 * @return	List<byte[]> バイト配列
	 */
	@Override
	public List<byte[]> printBitmap(List<byte[]> in, int bitmapNumber) {
		String out = "ESC printBitmap(" + bitmapNumber + ")" + LF;
		byte[] response = getBytes(out);
		in.add(response);
		return in;
	}

	/**
	 * ラスターイメージ設定コマンド生成
	 *
	 * @param	bitmapNumber[in]  int          イメージの番号
	 * @param	data		[in]  Bitmap       変換対象の画像
	 * @return	byte[]	変換後のデータ
	 */
	@Override
	public byte[] setBitmap(int bitmapNumber, Bitmap data) {
		String out = "ESC setBitmap(" + bitmapNumber + ")" + LF;
		out += " " + data.getWidth() + "" + data.getHeight() + " " + data.getConfig() + LF;
		return getBytes(out);
	}

	/**
	 * ラスターイメージ設定コマンド 生成
	 *
	 * @param	data		[in]  Bitmap       変換対象の画像配列
	 * @return	byte[]	変換後のデータ
	 */
	@Override
	public byte[] setBitmap(Bitmap[] data) {
		StringBuilder out = new StringBuilder(50);
		String txt = null;

		out.append("ESC setBitmap()");
		out.append(LF);
		for (int loop = 0; loop < data.length; loop++) {
			txt = String.format("",
					loop,
					data[loop].getWidth(),
					data[loop].getHeight(),
					data[loop].getConfig());
			out.append(txt);
			out.append(LF);
		}
		return getBytes(out.toString());
	}

	/**
	 * ロゴ印字コマンド(ヘッダ) 生成
	 *
	 * @param	in			[in]  List<byte[]> バイト配列
	 * @return	List<byte[]> バイト配列
	 */
	@Override
	public List<byte[]> printTopLogo(List<byte[]> in) {
		String out = "ESC printTopLogo()" + LF;
		byte[] response = getBytes(out);
		in.add(response);
		return in;
	}

	/**
	 * ロゴ印字コマンド（フッター） 生成
	 *
	 * @param	in			[in]  List<byte[]> バイト配列
	 * @return	List<byte[]> バイト配列
	 */
	@Override
	public List<byte[]> printBottomLogo(List<byte[]> in) {
		String out = "ESC printBottomLogo()" + LF;
		byte[] response = getBytes(out);
		in.add(response);
		return in;
	}

	/**
	 * スタンプ印字コマンド 生成
	 *
	 * @param	in			[in]  List<byte[]> バイト配列
	 * @return	List<byte[]> バイト配列
	 */
	@Override
	public List<byte[]> printStamp(List<byte[]> in) {
		String out = "ESC printStamp()" + LF;
		byte[] response = getBytes(out);
		in.add(response);
		return in;
	}

	/**
	 * 改行コマンド 生成（何も追加しない）
	 *
	 * @param	in			[in] List<byte[]> バイト配列
	 * @return	List<byte[]> バイト配列
	 */
	@Override
	public List<byte[]> printCrLf(List<byte[]> in) {
		return in;
	}

	/* --------------------------------------------------------------------- */
	/* 改行系                                                                */
	/* --------------------------------------------------------------------- */
	/**
	 * 給紙（n行分の改行をする）コマンド 生成
	 *
	 * @param	in			[in]  List<byte[]> バイト配列
	 * @param	lines		[in]  int          改行する行数
	 * @return	List<byte[]> バイト配列
	 */
	@Override
	public List<byte[]> feedLines(List<byte[]> in, int lines) {
		String out = "ESC feedLines(" + lines + ")" + LF;
		byte[] response = getBytes(out);
		in.add(response);
		return in;
	}

	/**
	 * 給紙(ユニット)コマンド 生成
	 *
	 * @param	in			[in]  List<byte[]> バイト配列
	 * @param	cnt			[in]  int          ユニット数
	 * @return	List<byte[]> バイト配列
	 */
	@Override
	public List<byte[]> feedUnits(List<byte[]> in, int cnt) {
		String out = "ESC feedUnits(" + cnt + ")" + LF;
		byte[] response = getBytes(out);
		in.add(response);
		return in;
	}

	/**
	 * 逆給紙コマンド 生成
	 *
	 * @param	in			[in]  List<byte[]> バイト配列
	 * @param	lines		[in]  int          逆給紙ライン数
	 * @return	List<byte[]> バイト配列
	 */
	@Override
	public List<byte[]> feedReverse(List<byte[]> in, int lines) {
		String out = "ESC feedReverse(" + lines + ")" + LF;
		byte[] response = getBytes(out);
		in.add(response);
		return in;
	}

	/* --------------------------------------------------------------------- */
	/* ファンクション系                                                      */
	/* --------------------------------------------------------------------- */
	/**
	 * バーコード印字コマンド 生成
	 *
	 * @param	in			[in]  List<byte[]> バイト配列
	 * @param	symbology	[in]  BarCodeSymbology        バーコード種別
	 * @param	widht		[in]  int          バー線幅
	 * @param	heigth		[in]  int          バー高さ
	 * @param	alignment	[in]  BarCodeAlignment        バー位置
	 * @param	textPosition	[in]  BarCodeTextPosition 印字位置
	 * @param	data		[in]  String       印字データ
	 * @return	List<byte[]> バイト配列
	 */
	@Override
	public List<byte[]> barCode(
		List<byte[]> in,
		BarCodeSymbology symbology,
		int widht,
		int heigth,
		BarCodeAlignment alignment,
		BarCodeTextPosition textPosition,
		String data) {
		String out = "";

		out += " widht        = " + widht + LF;
		out += " heigth       = " + heigth + LF;
		out += " alignment    = " + alignment + LF;
		out += " textPosition = " + textPosition + LF;
		out += " data         = [" + data + "]" + LF;
		in.add(getBytes(out));
		return in;
	}

	/**
	 * ライン描画コマンド 生成
	 *
	 * @param	in			[in]  List<byte[]> バイト配列
	 * @param	positionS   [in]  int          位置(始点)
	 * @param	positionL   [in]  int          長さ
	 * @param	direction   [in]  int          方向
	 * @param	width       [in]  int          ライン幅
	 * @param	style       [in]  int          描画形式
	 * @param	color       [in]  int          描画階調
	 * @return	List<byte[]> バイト配列
	 */
	@Override
	public List<byte[]> ruledLine(
		List<byte[]> in,
		int positionS ,
		int positionL ,
		int direction ,
		int width ,
		int style ,
		int color) {
		String out = "ESC ruledLine()" + LF;
		out += " positionStart = " + positionS + LF;
		out += " positionLen   = " + positionL + LF;
		out += " direction     = " + direction + LF;
		out += " width         = " + width + LF;
		out += " style         = " + style + LF;
		out += " color         = " + color + LF;

		byte[] response = getBytes(out);
		in.add(response);
		return in;
	}

	/**
	 * フォント変更コマンド 生成
	 *
	 * @param	in			[in]  List<byte[]> バイト配列
	 * @param	number		[in]  int          フォント変更種別
	 * @return	List<byte[]> バイト配列
	 */
	@Override
	public List<byte[]> fontSelect(List<byte[]> in, int number) {
		String out = "ESC fontSelect(" + number + ")" + LF;
		byte[] response = getBytes(out);
		in.add(response);
		return in;
	}

	/**
	 * 背景画設定 コマンド 生成
	 *
	 * @param	in			[in]  List<byte[]> バイト配列
	 * @param	on			[in]  boolean      true: 有効状態 false: 無効状態
	 * @param	number		[in]  int          背景画イメージ番号
	 * @return	List<byte[]> バイト配列
	 */
	@Override
	public List<byte[]> background(List<byte[]> in, boolean on, int number) {
		String out = "ESC background(" + on + ", " + number + ")" + LF;
		byte[] response = getBytes(out);
		in.add(response);
		return in;
	}
}
