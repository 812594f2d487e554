/*
 * Configures a DeviceJournal to use fixed naming: prefix "log_", suffix "txt" and subfolder "ej",
 * applied in the constructor. open records the current mWidth and mMulticharMode as header entries
 * under the underscore-prefixed keys, then passes control to the base open. The static methods
 * forward to the base class's static versions with the same constants, so listing, SD writing and
 * last-entry lookup use the naming set on instances. The other HEADERKEY constants name header
 * fields that this class does not fill itself.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import android.content.ContentResolver;

/**
 * 
 * ジャーナルライブラリのクラスです。<br>
 * 
 */
public class FileJournal extends DeviceJournal {

	/** DEFAULT_PREFIX */
	public static final String	DEFAULT_PREFIX         = "log_";
	/** DEFAULT_SUFFIX */
	public static final String	DEFAULT_SUFFIX         = "txt";
	/** SUBFOLDER */
	public static final String	SUBFOLDER              = "ej";

	/** HEADERKEY_USERCODE */
	public static final String HEADERKEY_USERCODE        = "USERCODE";
	/** HEADERKEY_INVOICENUMBER */
	public static final String HEADERKEY_INVOICENUMBER   = "INVOICENUMBER";
	/** HEADERKEY_INVOICEDATE */
	public static final String HEADERKEY_INVOICEDATE     = "INVOICEDATE";
	/** HEADERKEY_INVOICETIME */
	public static final String HEADERKEY_INVOICETIME     = "INVOICETIME";
	/** HEADERKEY_CONSECNUMBER */
	public static final String HEADERKEY_CONSECNUMBER    = "CONSECNUMBER";
	/** HEADERKEY_AUTO_MULTICHARMODE */
	public static final String HEADERKEY_AUTO_MULTICHARMODE = "_MULTICHARMODE";
	/** HEADERKEY_AUTO_WIDTH */
	public static final String HEADERKEY_AUTO_WIDTH      = "_WIDTH";

	/**
	 * コンストラクタ<br>
	 * 
	 * @param contentResolver ContentResolver
	 * @param name 名前
	 */
	public FileJournal(ContentResolver contentResolver, String name) {
		super(contentResolver, name);
		// Set after the base constructor has run, so these values replace whatever the base chose,
		// and they are in place before any open.
		super.setPrefix(DEFAULT_PREFIX);
		super.setSuffix(DEFAULT_SUFFIX);
		super.setSubFolder(SUBFOLDER);
	}

	/**
	 * ファイルを開きます。<br>
	 */
	@Override
	public int open(){
		// Stored just before delegating, so the header reflects the width and mode at the moment
		// of opening; mMulticharMode must not be null, or toString throws.
		setHeaderData( HEADERKEY_AUTO_WIDTH         , String.valueOf(mWidth                  ) );
		setHeaderData( HEADERKEY_AUTO_MULTICHARMODE , String.valueOf(mMulticharMode.toString()) );
		return super.open();
	}

	//**************************************************************************
	/**
	 * ファイルリストを取得します（内部ストレージ）。
	 *
	 * @param contentResolver ContentResolver
	 * @return ファイルリスト
	 */
	public static String[] getFileList(ContentResolver contentResolver) {
		// The internal-storage lookup passes only the prefix and suffix, while the SD variants
		// below also pass the "ej" subfolder.
		return getFileList(contentResolver, DEFAULT_PREFIX, DEFAULT_SUFFIX);
	}

	//**************************************************************************
	/**
	 * ファイルリストを取得します（SDカード）。
	 *
	 * @param contentResolver ContentResolver
	 * @return ファイルリスト
	 */
	public static String[] getFileListSd(ContentResolver contentResolver) {
		return getFileListSd(contentResolver, DEFAULT_PREFIX, DEFAULT_SUFFIX, SUBFOLDER);
	}

	//**************************************************************************
	/**
	 * ジャーナルデータをSDカードに書き込みます。
	 *
	 * @param jdata ジャーナルデータ
	 * @return 戻り値
	 */
	public static boolean writeSd(JournalData jdata) {
		return writeSd(jdata, DEFAULT_PREFIX, DEFAULT_SUFFIX, SUBFOLDER);
	}

	//**************************************************************************
	/**
	 * 最新ジャーナルデータを取得します。<br>
	 *
	 * @param contentResolver ContentResolver
	 * @return 最新ジャーナルデータ
	 */
	public static JournalData getLastData(ContentResolver contentResolver) {
		return getLastData(contentResolver, DEFAULT_PREFIX, DEFAULT_SUFFIX, SUBFOLDER);
	}
}
