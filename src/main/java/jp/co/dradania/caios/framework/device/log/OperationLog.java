package jp.co.dradania.caios.framework.device.log;

import android.content.ContentResolver;

import java.io.InputStream;

public class OperationLog {
	/** 動作ログ種別 */
	private static final String TYPE_OPERATION = "operation";

	/**
	 * 動作ログをインプットストリームで取得する
	 * @param contentResolver
	 */
	public static InputStream getInputStream(ContentResolver contentResolver) {
		// Each call opens a new stream at the first file; the caller must close it.
		return new DeviceLogStream(contentResolver, TYPE_OPERATION);
	}
	
	/**
	 * 動作ログに文字列を書き込む
	 * @param text 書き込む文字列
	 */
	public static boolean write(ContentResolver contentResolver, String text) {
		return DeviceLogStream.write(contentResolver, TYPE_OPERATION, text);
	}
	
	/**
	 * すべてのログを削除する
	 * @param contentResolver
	 */
	public static boolean deleteAll(ContentResolver contentResolver) {
		// false when the provider refused the delete.
		return DeviceLogStream.deleteAll(contentResolver, TYPE_OPERATION);
	}
}
