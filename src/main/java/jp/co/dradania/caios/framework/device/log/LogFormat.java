package jp.co.dradania.caios.framework.device.log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFormat {
	/**
	 * デバッグ用ログ文字列作成
	 @param tag 文字付加タグ
	 @param msg 出力文字列
	 @return 文字列変換したログ文字列
	 */
	public static String simple(String tag, String msg) {
		// The pattern opens the bracket; line 225 closes it after the tag, giving "[2024-01-02
		// 03:04:05.678 - TAG] msg".
		SimpleDateFormat sdf = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS");
		String date = sdf.format(new Date(System.currentTimeMillis()));
		date += " - " + tag + "] " + msg;
		return date;
	}
}
