/*
 * Presents one log type's files, served by a content provider, as a single byte stream, and also
 * wraps the provider's insert and delete calls for that type. The constructor fetches the file
 * list, keeps non-empty file names with their summed size, and opens the first file. read() then
 * drains the files in list order, closing each at its end and opening the next. mList, mFileNo,
 * mInputStream and mTotalSize are shared by streamOpen(), read(), available() and close().
 */
package jp.co.dradania.caios.framework.device.log;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class DeviceLogStream extends InputStream {
	/** 動作ログファイルプロバイダのオーソリティ */
	private static final String PROVIDER = "jp.co.dradania.caios.framework.database.operationlogprovider";
	
	/** 接続コンテンツ */
	private ContentResolver mContentResolver;
	
	/** 動作ログタイプ */
	private String mType;
	
	/** 入力ストリーム */
	private InputStream mInputStream;
	
	/** 現在読み込み中のログファイル番号 */
	private int mFileNo = 0;
	
	/** ログファイルリスト */
	private ArrayList<String> mList = new ArrayList<String>();
	
	/** ログファイル合計サイズ */
	private int mTotalSize;
	
	/**
	 * 動作ログをストリームとして扱う
	 * @param contentResolver
	 * @param type 動作ログタイプ
	 */
	public DeviceLogStream(ContentResolver contentResolver, String type) {
		mContentResolver = contentResolver;
		mType = type;
		// If no file is listed or the first cannot be opened, mInputStream stays null and read()
		// returns -1 at once.
		streamOpen();
	}
	
	/**
	 * 動作ログに文字列を書き込む
	 * @param contentResolver
	 * @param type 動作ログタイプ
	 * @param text 書き込むテキスト
	 */
	public static boolean write(ContentResolver contentResolver, String type, String text) {
		// Only an IllegalArgumentException from insert yields false; any other outcome is reported
		// as success.
		boolean response = true;
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("content");
		builder.authority(PROVIDER);
		builder.path("/" + type);
		Uri uri = builder.build();
		ContentValues values = new ContentValues();
		values.put("text", text);
		try {
			contentResolver.insert(uri, values);
		}catch(IllegalArgumentException e){
			response = false;
		}
		return response;
	}
	
	/**
	 * 動作ログにデータを書き込む
	 * @param contentResolver
	 * @param type 動作ログタイプ
	 * @param data 書き込むデータ
	 */
	public static boolean write(ContentResolver contentResolver, String type, byte[] data) {
		boolean response = true;
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("content");
		builder.authority(PROVIDER);
		builder.path("/" + type);
		Uri uri = builder.build();
		ContentValues values = new ContentValues();
		// Same request as the text overload, but the value goes under the "data" key.
		values.put("data", data);
		try {
			contentResolver.insert(uri, values);
		}catch(IllegalArgumentException e){
			response = false;
		}
		return response;
	}
	
	/**
	 * 全てのログを削除
	 * @param contentResolver
	 * @param type 動作ログタイプ
	 */
	public static boolean deleteAll(ContentResolver contentResolver, String type) {
		boolean response = true;
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("content");
		builder.authority(PROVIDER);
		// The "ALL" segment after the type addresses every log of that type.
		builder.path("/" + type + "/" + "ALL");
		Uri uri = builder.build();
		try {
			contentResolver.delete(uri, null, null);
		}catch(IllegalArgumentException e){
			response = false;
		}
		return response;
	}
	
	/**
	 * ストリームオープン
	 */
	private void streamOpen() {
		mTotalSize = 0;
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("content");
		builder.authority(PROVIDER);
		// ファイルリスト取得
		builder.path("/" + mType + "/" + "FILELIST");
		Uri uri = builder.build();
		mFileNo = 0;
		Cursor cursor = mContentResolver.query(uri, null, null, null, null);
		if(cursor != null) {
			int count = cursor.getCount();
			int filename_index = cursor.getColumnIndex("FILENAME");
			int filesize_index = cursor.getColumnIndex("FILESIZE");
			// Rows are walked from last to first, so mList is in reverse cursor order; e.g. rows
			// A(10), B(0), C(5) give mList [C, A] and mTotalSize 15.
			cursor.moveToLast();
			for(int i=0;i<count;i++) {
				String sSize = cursor.getString(filesize_index);
				// Rows with no size, or a size of zero or less, are left out of both the list and
				// the total.
				if(sSize!=null) {
					int iSize = Integer.valueOf(sSize).intValue();
					if(0<iSize) {
						mList.add(cursor.getString(filename_index));
						mTotalSize += iSize;
					}
				}
				cursor.moveToPrevious();
			}
			cursor.close();
			// 先頭のファイルを取得
			if(mList.size() > 0) {
				try {
					// 先頭ファイルを開く
					builder.scheme("content");
					builder.authority(PROVIDER);
					// The builder is reused, so its path is replaced by the first file's name.
					builder.path("/" + mType + "/" + mList.get(mFileNo));
					uri = builder.build();
					mInputStream = mContentResolver.openInputStream(uri);
				} catch (FileNotFoundException e) {
				}
			}
		}
	}

	/* (非 Javadoc)
	 * @see java.io.InputStream#available()
	 */
	@Override
	public int available() throws IOException {
		// The total of all listed files as counted at open, less what read() has returned since.
		return mTotalSize;
	}

	/* (非 Javadoc)
	 * @see java.io.InputStream#close()
	 */
	@Override
	public void close() throws IOException {
		if(mInputStream!=null) {
			mInputStream.close();
			// Nulling makes later read() calls return -1 and a second close() do nothing.
			mInputStream = null;
		}
	}

	/* (非 Javadoc)
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read() throws IOException {
		int data = -1;
		while(mInputStream!=null) {
			data = mInputStream.read();
			// Only a real byte lowers the remaining count; a file's end falls through to open the
			// next file.
			if(data!=-1) {
				mTotalSize--;
				break;
			}
			mInputStream.close();
			mInputStream = null;
			mFileNo++;
			// Past the last file the loop ends with data still -1, signalling end of stream.
			if(mFileNo>=mList.size()){
				break;
			}
			try {
				// 次のファイルを開く
				Uri.Builder builder = new Uri.Builder();
				builder.scheme("content");
				builder.authority(PROVIDER);
				builder.path("/" + mType + "/" + mList.get(mFileNo));
				Uri uri = builder.build();
				mInputStream = mContentResolver.openInputStream(uri);
			} catch (FileNotFoundException e) {
				// A file that cannot be opened ends the stream, leaving mInputStream null so later
				// reads also return -1.
				break;
			}
		}
		return data;
	}
}
