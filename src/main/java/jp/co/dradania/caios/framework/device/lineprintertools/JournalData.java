/*
 * Indexes a journal byte image into records and gives a cursor over them. The constructor scans
 * the bytes once and keeps only the offset of each record start in mList: a byte 'S' at offset 0
 * or right after an LF. The move methods set mPos within that list. getHeader, getUserData and
 * getBody each re-read just the current record's byte range, from getStartPosition and getLength,
 * and pick lines by their first character ('H', 'U' or 'B'). The cursor must sit on a record for
 * those getters to return anything.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ジャーナルデータ情報のパースを行う
 *
 */
public class JournalData {

	/** LF */
	private static final byte LF = '\n';

	/** ポジション（-1:初期位置 n:行位置） */
	protected int mPos = -1;

	/** 行頭の位置リスト */
	protected List<Integer> mList;

	/** ファイル名 */
	protected String mFileName;

	/** イメージデータ */
	protected byte[] mFileImage;


	/**
	 * コンストラクタ
	 */
	public JournalData() {
		// This form leaves mFileImage null and the offset list empty, so mPos stays at -1 and the
		// record getters find no current record.
		mList = new ArrayList<Integer>();
		mFileName = "";
	}


	/**
	 * コンストラクタ
	 *
	 * @param fileName   ファイル名
	 * @param fileImage  ファイルデータ
	 */
	public JournalData(String fileName, byte[] fileImage) {
		mList = new ArrayList<Integer>();
		mFileName = fileName;
		mFileImage = fileImage;

		// 先頭列に、このファイルのヘッダ記号がある場合
		if(mFileImage.length > 0 && mFileImage[0] == 'S') {
			mList.add(0);
		}

		// 先頭ヘッダ以外の行push
		for(int p=0; p<mFileImage.length ; p++) {
			if(mFileImage[p] == LF) {
				// Steps onto the byte after the LF and tests it as a record start; the loop's own
				// p++ then moves past it. Example: "S1\nS2" yields offsets [0, 3].
				p++;
				if(p < mFileImage.length && mFileImage[p] == 'S') {
					mList.add(p);
				}
			}
		}

		// 1行目に移動
		moveToFirst();
	}


	/**
	 * ファイル名取得
	 *
	 * @return ファイル名
	 */
	public String getFileName() {
		return mFileName;
	}


	/**
	 * ヘッダー情報取得
	 *
	 * @return ヘッダ情報
	 */
	public Map<String, String> getHeader() {
		Map<String, String> response = new HashMap<String, String>();
		int start;
		ByteArrayInputStream inputStream;
		InputStreamReader inputStreamReader;
		BufferedReader bufferedReader;
		String line;
		String data;
		String[] key_value;
		int keyLen;

		start = getStartPosition();
		if (start != -1) {
			try {
				// The stream spans only getLength() bytes from the record start, so lines of the
				// next record are never read; InputStreamReader decodes them with the platform
				// default charset.
				inputStream = new ByteArrayInputStream(mFileImage, start, getLength());
				inputStreamReader = new InputStreamReader(inputStream);
				bufferedReader = new BufferedReader(inputStreamReader);
				line = bufferedReader.readLine();
				while (line != null) {
					if(line.charAt(0) == 'H') {
						data = line.substring(1);
						key_value = data.split("=");
						if(key_value != null && key_value.length > 0) {
							// Only the text before the first '=' is the key, and the value is cut
							// from data rather than taken from the split parts, so "Hname=a=b"
							// gives key "name" and value "a=b", while "Hname=" or "Hname" gives
							// "". A later H line with the same key replaces the earlier value.
							keyLen = key_value[0].length();
							if(data.length() > (keyLen + 1)) {
								response.put(key_value[0], data.substring(keyLen + 1));
							}
							else {
								response.put(key_value[0], "");
							}
						}
					}
					line = bufferedReader.readLine();
				}
				bufferedReader.close();
			}
			catch (IOException e) {
				// なにもしない。
			}
		}
		return response;
	}

	/**
	 * ユーザ情報取得
	 *
	 * @return ユーザ情報
	 */
	public List<String> getUserData() {
		List<String> response = new ArrayList<String>();
		int start;
		ByteArrayInputStream inputStream;
		InputStreamReader inputStreamReader;
		BufferedReader bufferedReader;
		String line;

		start = getStartPosition();
		if (start != -1) {
			try {
				inputStream = new ByteArrayInputStream(mFileImage, start, getLength());
				inputStreamReader = new InputStreamReader(inputStream);
				bufferedReader = new BufferedReader(inputStreamReader);
				line = bufferedReader.readLine();
				while (line != null) {
					// Lines are kept in record order with the leading 'U' removed; the record's
					// opening 'S' line never matches, and getBody does the same for 'B'.
					if(line.charAt(0) == 'U') {
						response.add(line.substring(1));
					}
					line = bufferedReader.readLine();
				}
				bufferedReader.close();
			}
			catch (IOException e) {
				// なにもしない。
			}
		}
		return response;
	}

	/**
	 * ボディ情報取得
	 *
	 * @return ボディ情報
	 */
	public List<String> getBody() {
		List<String> response = new ArrayList<String>();
		int start;
		ByteArrayInputStream inputStream;
		InputStreamReader inputStreamReader;
		BufferedReader bufferedReader;
		String line;

		start = getStartPosition();
		if (start != -1) {
			try {
				inputStream = new ByteArrayInputStream(mFileImage, start, getLength());
				inputStreamReader = new InputStreamReader(inputStream);
				bufferedReader = new BufferedReader(inputStreamReader);
				line = bufferedReader.readLine();
				while (line != null) {
					if(line.charAt(0) == 'B') {
						response.add(line.substring(1));
					}
					line = bufferedReader.readLine();
				}
				bufferedReader.close();
			}
			catch (IOException e) {
				// なにもしない。
			}
		}
		return response;
	}


	/**
	 * サイズ取得
	 * @return データサイズ
	 */
	public int getSize() {
		// Length of the whole image, not of the current record.
		return mFileImage.length;
	}


	/**
	 * データ取得
	 * @return データバイト列
	 */
	public byte[] getRawData() {
		// Returns the stored array itself, so changes made by the caller are seen by every later
		// getter.
		return mFileImage;
	}


	/**
	 * 現在レコードの位置取得
	 *
	 * @return レコード位置
	 */
	protected int getStartPosition() {
		int count = getCount();
		// -1 means no current record: mPos is -1 (before the first) or equal to getCount() (past
		// the last, which is also where moveToFirst leaves an empty list).
		return (mPos != -1 && mPos != count ? mList.get(mPos) : -1);
	}


	/**
	 * 現在レコードのレングス取得
	 *
	 * @return レコード長
	 */
	protected int getLength() {
		int count = getCount();
		int start = getStartPosition();
		// A record runs to the next record's start, or for the last record to one byte before the
		// end of the image. Example: "S1\nS2\n" (6 bytes, offsets [0, 3]) gives record 0 length 3
		// ("S1\n") and record 1 length 6 - 1 - 3 = 2 ("S2").
		return (start != -1
				? (mPos == (count -1) ? (mFileImage.length - 1) : mList.get(mPos + 1)) - start
				: -1);
	}


	/**
	 * レコード数取得
	 * @return レコード数
	 */
	public int getCount() {
		return mList.size();
	}


	/**
	 * 現レコード位置取得
	 * @return 現状態
	 */
	public int getPosition() {
		return mPos;
	}


	/**
	 * 指定レコードに移動
	 *
	 * @param position レコード位置
	 * @return true:成功 false:失敗
	 */
	public boolean moveToPosition(int position) {
		boolean response = false;
		int count = getCount();
		// Make sure position isn't past the end of the cursor
		if(position >= count) {
			mPos = count;
		}
		// Make sure position isn't before the beginning of the cursor
		else if(position < 0) {
			mPos = -1;
		}
		// Position is valid
		else {
			mPos = position;
			response = true;
		}
		return response;
	}


	/**
	 * 指定レコードに移動
	 *
	 * @param offset 移動量
	 * @return true:成功 false:失敗
	 */
	public boolean move(int offset) {
		// Relative to the current position, including the sentinels: from -1, move(1) lands on
		// record 0.
		return moveToPosition(mPos + offset);
	}


	/**
	 * 最初のレコードに移動（位置０）
	 * @return true:成功 false:失敗
	 */
	public boolean moveToFirst() {
		return moveToPosition(0);
	}


	/**
	 * 最後のレコードに移動（位置ｎ）
	 * @return true:成功 false:失敗
	 */
	public boolean moveToLast() {
		// With no records this asks for -1, so mPos becomes -1 and false is returned.
		return moveToPosition(getCount() - 1);
	}


	/**
	 * 次のレコードに移動（位置＋１）
	 * @return true:成功 false:失敗
	 */
	public boolean moveToNext() {
		return moveToPosition(mPos + 1);
	}


	/**
	 * 前のレコードに移動（位置－１）
	 * @return true:成功 false:失敗
	 */
	public boolean moveToPrevious() {
		return moveToPosition(mPos - 1);
	}


	/**
	 * 現在位置が最初のレコードか
	 * @return true:最初のレコード false:それ以外
	 */
	public boolean isFirst() {
		// The count test keeps this false for an empty list, where moveToFirst leaves mPos at 0.
		return (mPos == 0 && getCount() != 0);
	}


	/**
	 * 現在位置が最後のレコードか
	 * @return true:最後のレコード false:それ以外
	 */
	public boolean isLast() {
		int cnt = getCount();
		// With cnt 0 and mPos -1, mPos would equal cnt - 1, so cnt != 0 is needed to return false.
		return (mPos == (cnt - 1) && cnt != 0);
	}

}
