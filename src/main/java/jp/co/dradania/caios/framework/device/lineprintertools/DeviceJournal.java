package jp.co.dradania.caios.framework.device.lineprintertools;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceJournal extends LinePrinterDeviceBase
{
	// ---------------------------------------------------------------
	//
	//  Constants
	//
	// ---------------------------------------------------------------
	/** interface for raw data storage */
	private final static String PROVIDER = "jp.co.dradania.caios.framework.database.journalprovider";
	/** CRLF code */
	private final static byte CR = 0x0d;
	private final static byte LF = 0x0a;
	private final static String CHARSETNAME = "UTF-8";
	private final static String FILEPATTERN = "^[0-9a-zA-Z_\\-]+$";

	// ---------------------------------------------------------------
	//
	//  Members
	//
	// ---------------------------------------------------------------
	/** base file name */
	private String mName = null;
	/** file name prefix */
	private String mFilePrefix = "";
	/** file name suffix */
	private String mFileSuffix = "";
	/** subfolder name for SD card */
	private String mSubFolder = "";
	/** real file name */
	private String mFileName = null;
	/** header data */
	private TreeMap<String, String> mHeaderData = null;
	/** user data */
	private List<String> mUserData = null;
	/** line data */
	private ArrayList<byte[]> mWriteData = null;
	/** CRLF flag */
	private boolean isCRLF;
	/** use SD card flag */
	private boolean isSd = false;
	/** ContentResolver instance */
	private ContentResolver mContentResolver = null;
	
	// ---------------------------------------------------------------
	//
	//  Public methods
	//
	// ---------------------------------------------------------------
	/**
	 * Constructor
	 */
	public DeviceJournal(ContentResolver contentResolver, String name)
	{
		mContentResolver = contentResolver;
		mName = name;
		mHeaderData = new TreeMap<String, String>();
		mUserData = new ArrayList<String>();
	}
	
	/**
	 * set SD mode
	 */
	public void setSdMode()
	{
		isSd = true;
	}

	/**
	 * open the device instance
	 * 
	 * @return 100:normal open<br>
	 * 		101:already open or internal error<br>
	 */
	@Override
	public int open()
	{
		int response = RESULT_SUCCESS;
		
		// A non-null mFileName marks the instance as open. close() resets it to null.
		if (mFileName != null)
		{
			response = RESULT_ERROR;
		}
		else
		{
			// makeFileName returns "" when any part fails FILEPATTERN. It also returns "" when the
			// name is empty, which is why an empty name fails to open.
			String fileName = makeFileName(mName, mFilePrefix, mFileSuffix);
			if (fileName.length() == 0)
			{
				response = RESULT_ERROR;
			}
			else
			{
				mFileName = fileName;
				mWriteData = new ArrayList<byte[]>();
				isCRLF = true;
				LinePrinterConvertBase converter = getConverter();
				List<byte []> crlfList = new ArrayList<byte []>();
				crlfList = converter.printCrLf(crlfList);
				// The converter's line terminator decides the line ending used for the whole file.
				// A one-byte terminator means LF only; any other length keeps CR LF. The same
				// choice applies to the S/H/U/E records and to the endings added by write().
				if(crlfList.size() > 0 && (crlfList.get(0).length == 1))
				{
					isCRLF = false;
				}
			}
		}
		
		return response;
	}
	
	/**
	 * close the device instance<br>
	 * <br>
	 * after open, you can use write().<br>
	 * write data to the file when close.<br>
	 * 
	 * @return 100:normal close<br>
	 * 		102:not opened instance<br>
	 * 		101:internal error<br>
	 */
	@Override
	public int close()
	{
		OutputStream ostream;
		int response = RESULT_SUCCESS;
		
		if (mFileName == null)
		{
			response = RESULT_UNOPENED;
		}
		else
		{
			BufferedOutputStream bostream;
			try
			{
				Uri.Builder builder = new Uri.Builder();
				builder.scheme(ContentResolver.SCHEME_CONTENT);
			    builder.authority(PROVIDER);
			    builder.path("/" + mFileName);
			    Uri uri = builder.build();
			    ostream = mContentResolver.openOutputStream(uri);
				bostream = new BufferedOutputStream(ostream);
			}
			catch(FileNotFoundException fne)
			{
				Log.e(getClass().getSimpleName(), "FileNotFoundException FileOutputStream");
				return RESULT_ERROR;
			}

			// File layout in order: an "S" line, then one "H key=value" line per header (in key
			// order, because mHeaderData is a TreeMap), then one "U" line per non-empty user
			// entry, then each buffered line prefixed with "B", then an "E" line.
			try
			{
				bostream.write('S');
				if(isCRLF)
				{
					bostream.write(CR);
				}
				bostream.write(LF);
				for(Map.Entry<String, String> entry: mHeaderData.entrySet())
				{
					StringBuilder str = new StringBuilder(32);
					str.append("H");
					str.append(entry.getKey());
					str.append("=");
					str.append(entry.getValue());
					if(isCRLF)
					{
						str.append("\r");
					}
					str.append("\n");
					bostream.write(str.toString().getBytes(CHARSETNAME));
				}
				for(String out: mUserData)
				{
					if(out.length() > 0)
					{
						StringBuilder str = new StringBuilder(32);
						str.append("U");
						str.append(out);
						if(isCRLF)
						{
							str.append("\r");
						}
						str.append("\n");
						bostream.write(str.toString().getBytes(CHARSETNAME));
					}
				}
				// Each entry already ends with a line terminator added by write(), so no separator
				// is written here.
				for(byte[] out: mWriteData)
				{
					bostream.write('B');
					bostream.write(out);
				}
				bostream.write('E');
				if(isCRLF)
				{
					bostream.write(CR);
				}
				bostream.write(LF);
			}
			catch(UnsupportedEncodingException e)
			{
				Log.e(getClass().getSimpleName(), "UnsupportedEncodingException");
				response = RESULT_ERROR;
			}
			catch(IOException e)
			{
				Log.e(getClass().getSimpleName(), "IOException write");
				response = RESULT_ERROR;
			}

			try
			{
				bostream.flush();
			}
			catch(IOException e)
			{
				Log.e(getClass().getSimpleName(), "IOException flush");
				response = RESULT_ERROR;
			}

			try
			{
				bostream.close();
				// mWriteData is cleared only after a successful close. mFileName is cleared in
				// every case, so the instance can be opened again even when the write failed.
				mWriteData = null;
			}
			catch(IOException e)
			{
				Log.e(getClass().getSimpleName(), "IOException close");
				response = RESULT_ERROR;
			}
			
			mFileName = null;
		}
		
		return response;
	}
	
	/**
	 * Write to the device<br>
	 * 
	 * @param data
	 * 		data to print<br>
	 * 
	 * @throws IOException if failed to write
	 */
	@Override
	public void write(byte[] data) throws IOException
	{
		if (mWriteData == null)
		{
			Log.e(getClass().getSimpleName(), "The device is not open.");
			throw new IOException();
		}
		else if(data.length > 0)
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			int dataLength = data.length;
			// 3 bytes over
			if(dataLength > 2)
			{
				stream.write(data);
				if(data[dataLength - 1] != LF)
				{
					if(isCRLF)
					{
						stream.write(CR);
					}
					stream.write(LF);
				}
				mWriteData.add(stream.toByteArray());
			}
			// 2 bytes
			else if(dataLength == 2)
			{
				if(data[0] != CR)
				{
					stream.write(data);
					if(data[1] != LF)
					{
						if(isCRLF)
						{
							stream.write(CR);
						}
						stream.write(LF);
					}
					mWriteData.add(stream.toByteArray());
				}
			}
			// 1 byte
			else if(dataLength == 1)
			{
				if(data[0] != LF)
				{
					stream.write(data);
					if(isCRLF)
					{
						stream.write(CR);
					}
					stream.write(LF);
					mWriteData.add(stream.toByteArray());
				}
			}
			// 0 byte
			else
			{
				stream.write(data);
				if(isCRLF)
				{
					stream.write(CR);
				}
				stream.write(LF);
				mWriteData.add(stream.toByteArray());
			}
		}
	}
	
	/**
	 * get the printer status<br>
	 * :wrong interface
	 * 
	 * @return 100:success<br>
	 * 		102:no name set<br>
	 */
	@Override
	public int getStatus()
	{
		int response = RESULT_SUCCESS;
		
		if (mName == null)
		{
			response = RESULT_UNOPENED;
		}
		else
		{
			//nop
		}
		
		return response;
	}

	/**
	 * get the character counts per line available in auto printing mode<br>
	 * :wrong interface
	 * 
	 * @return character counts per line
	 */
	@Override
	public int[] getLineChars()
	{
		// This device has no line width, so a single 0 is returned.
		int[] response = new int[]{0};
		return response;
	}
	/**
	 * get a instance of sub classes of LinePrinterConvertBase
	 * <br>
	 * It is used to get each encoding JapaneseConvert.<br>
	 */
	@Override
	public LinePrinterConvertBase getConverter()
	{
		LinePrinterConvertBase response = mLinePrinterConvert;
		
		if (response == null)
		{
			ConvertJournal convert = new ConvertJournal(CHARSETNAME);
			if(mMulticharMode == MultiCharMode.MULTICHARMODE_JISKANJI)
			{
				convert.setCheckCharsetName("GB2312");
			}
			else if(mMulticharMode == MultiCharMode.MULTICHARMODE_SHIFTJIS)
			{
				convert.setCheckCharsetName("MS932");
			}
			else
			{
				// 日本語しか対応できないので、日本語でないと判断されるようにする
				convert.setCheckCharsetName("ISO-8859-1");
			}
			response = convert;
		}
		
		return response;
	}

	/**
	 * delete journal file
	 * 
	 * @return 100:success<br>
	 * 		109:invalid argument<br>
	 * 		101:internal error<br>
	 */
	public int delete()
	{
		int response = RESULT_SUCCESS;

		// Deleting is refused while the instance is open, and in SD mode, where this method
		// removes nothing. Deletion goes through the provider's /FILE/ path; a delete count of 0
		// is reported as 101.
		if (mFileName != null)
		{
			response = RESULT_ERROR;
		}
		else if(isSd)
		{
			response = RESULT_ERROR;
		}
		else
		{
			String fileName = makeFileName(mName, mFilePrefix, mFileSuffix);
			if (fileName.length() == 0)
			{
				response = RESULT_ERROR;
			}
			else
			{
				Uri.Builder builder = new Uri.Builder();
				builder.scheme(ContentResolver.SCHEME_CONTENT);
			    builder.authority(PROVIDER);
			    builder.path("/FILE/" + fileName);
			    Uri uri = builder.build();
			    try
			    {
			    	if(mContentResolver.delete(uri, null, null) == 0)
			    	{
			    		response = RESULT_ERROR;
			    	}
			    }
			    catch(IllegalArgumentException e)
			    {
			    	response = RESULT_CONNECTERR;
			    }
			}
		}
		
		return response;
	}

	/**
	 * get last data in JournalData class.
	 * 
	 * @param contentResolver
	 * 		ContentResolver instance to access content provider
	 * @param filePrefix
	 * 		file prefix
	 * @param fileSuffix
	 * 		file suffix
	 * 
	 * @return last file data
	 */
	public static JournalData getLastData(ContentResolver contentResolver, String filePrefix, String fileSuffix)
	{
		String[] list = getFileList(contentResolver, filePrefix, fileSuffix);
		JournalData data;

		if(list.length > 0)
		{
			// The scan runs from the highest name in ascending order, so the newest journal that
			// holds at least one record is returned. If none qualifies, an empty JournalData is
			// returned.
			for(int i = list.length - 1; i >= 0; i--)
			{
				FileJournal journalFile = new FileJournal(contentResolver, list[i]);
				journalFile.setPrefix(filePrefix);
				journalFile.setSuffix(fileSuffix);
				data = journalFile.readAll();
				if(data.getCount() > 0)
				{
					data.moveToLast();
					return data;
				}
			}
		}
		data = new JournalData();
		return data;
	}

	/**
	 * get last data in JournalData class.
	 * 
	 * @param contentResolver
	 * 		ContentResolver instance to access content provider
	 * @param filePrefix
	 * 		file prefix
	 * @param fileSuffix
	 * 		file suffix
	 * @param subFolder
	 * 		sub folder for SD save
	 * 
	 * @return last file data
	 */
	public static JournalData getLastData(ContentResolver contentResolver, String filePrefix, String fileSuffix, String subFolder)
	{
		String[] local = getFileList(contentResolver, filePrefix, fileSuffix);
		String[] sd = getFileListSd(contentResolver, filePrefix, fileSuffix, subFolder);
		HashMap<String, Boolean> map = new HashMap<String, Boolean>();
		JournalData data;

		for(int i = 0; i < local.length; i++)
		{
			// Local files take priority. A name that exists both locally and on SD is read
			// locally, because the SD entry is added only when the name is absent.
			map.put(local[i], false);
		}
		for(int i = 0; i < sd.length; i++)
		{
			if(!map.containsKey(sd[i]))
			{
				map.put(sd[i], true);
			}
		}
		ArrayList<String> list = new ArrayList<String>();
		list.addAll(map.keySet());
		// Descending order, so that the newest name, by string comparison, is tried first.
		Collections.sort(list, new DescComparator());

		for(String fileName: list)
		{
			FileJournal journalFile = new FileJournal(contentResolver, fileName);
			if(map.get(fileName))
			{
				journalFile.setSdMode();
			}
			journalFile.setPrefix(filePrefix);
			journalFile.setSuffix(fileSuffix);
			data = journalFile.readAll();
			if(data.getCount() > 0)
			{
				data.moveToLast();
				return data;
			}
			else
			{
				//nop
			}
		}
		data = new JournalData();
		return data;
	}

	/**
	 * create full file name with suffix and prefix<br>
	 * 
	 * @param name
	 * 		file name
	 * @param filePrefix
	 * 		file prefix
	 * @param fileSuffix
	 * 		file suffix
	 * 
	 * @return file name added with suffix and prefix
	 */
	protected static String makeFileName(String name, String filePrefix, String fileSuffix)
	{
		String response = name;
		// The do/while(false) lets each failed check break out with "" as the result. Prefix and
		// suffix may be empty, but an empty name returns "".
		do
		{
			if(filePrefix.length() > 0)
			{
				Pattern p = Pattern.compile(FILEPATTERN);
				Matcher m = p.matcher(filePrefix);
				if(!m.find())
				{
					response = "";
					break;
				}
			}
			if(fileSuffix.length() > 0)
			{
				Pattern p = Pattern.compile(FILEPATTERN);
				Matcher m = p.matcher(fileSuffix);
				if(!m.find())
				{
					response = "";
					break;
				}
			}
			if(name.length() > 0)
			{
				Pattern p = Pattern.compile(FILEPATTERN);
				Matcher m = p.matcher(name);
				if(!m.find())
				{
					response = "";
					break;
				}
				StringBuilder builder = new StringBuilder();
				builder.append(filePrefix);
				builder.append(name);
				if(fileSuffix.length() > 0)
				{
					builder.append(".");
					builder.append(fileSuffix);
				}

				// For example, prefix "J", name "001" and suffix "txt" build "J001.txt", which
				// must match ^J[0-9a-zA-Z_\-]+\.txt$.
				Pattern pattern = makePattern(filePrefix, fileSuffix);
				Matcher matcher = pattern.matcher(builder);
				if(!matcher.find())
				{
					response = "";
					break;
				}
				response = builder.toString();
			}
		}
		while(false);
		
		return response;
	}

	/**
	 * create Pattern with suffix and prefix<br>
	 * 
	 * @param filePrefix
	 * 		file prefix
	 * @param fileSuffix
	 * 		file suffix
	 * 
	 * @return pattern added with suffix and prefix
	 */
	protected static Pattern makePattern(String filePrefix, String fileSuffix)
	{
		StringBuilder str = new StringBuilder();
		str.append("^");
		str.append(filePrefix);
		// The substring removes the ^ and $ from FILEPATTERN so the character class can sit
		// between the prefix and the suffix. The prefix and suffix are inserted unquoted; this is
		// only sound because they are limited to FILEPATTERN characters elsewhere.
		str.append(FILEPATTERN.substring(1, FILEPATTERN.length() - 1));
		if(fileSuffix.length() > 0)
		{
			str.append("\\.");
			str.append(fileSuffix);
		}
		str.append("$");
		return Pattern.compile(str.toString());
	}

	/**
	 * set header data
	 * 
	 * @param key
	 * 		key name
	 * @param val
	 * 		value
	 */
	public void setHeaderData(String key, String val)
	{
		mHeaderData.put(key, val);
	}
	/**
	 * set user data
	 * 
	 * @param userData
	 * 		user data list
	 */
	public void setUserData(List<String> userData)
	{
		mUserData = userData;
	}
	/**
	 * set file name prefix
	 * 
	 * @param filePrefix
	 * 		file name prefix
	 */
	public void setPrefix(String filePrefix)
	{
		mFilePrefix = filePrefix;
	}
	/**
	 * set file name suffix
	 * 
	 * @param fileSuffix
	 * 		file name suffix
	 */
	public void setSuffix(String fileSuffix)
	{
		mFileSuffix = fileSuffix;
	}
	/**
	 * set subfolder for SD save
	 * 
	 * @param subFolder
	 * 		folder name
	 */
	public void setSubFolder(String subFolder)
	{
		mSubFolder = subFolder;
	}

	/**
	 * get local file name list with filter
	 * 
	 * @param contentResolver
	 * 		ContentResolver instance
	 * @param filePrefix
	 * 		file prefix
	 * @param fileSuffix
	 * 		file suffix
	 * 
	 * @return array of filenames
	 */
	public static String[] getFileList(ContentResolver contentResolver, String filePrefix, String fileSuffix)
	{
		String[] response = null;
		TreeSet<String> files = new TreeSet<String>();
		Cursor cursor;
		final String ILLEGAL_FILENAME = "";

		Uri.Builder builder = new Uri.Builder();
		builder.scheme(ContentResolver.SCHEME_CONTENT);
	    builder.authority(PROVIDER);
	    builder.path("/FILELIST");
	    Uri uri = builder.build();
	    cursor = contentResolver.query(uri, null, null, null, null);
	    if(cursor == null)
		{
	    	response = new String[0];
		}
	    else
	    {
			Pattern p = makePattern(filePrefix, fileSuffix);
			int filename_index = cursor.getColumnIndex("FILENAME");
			int count = cursor.getCount();
			// Matching names are returned without prefix, dot and suffix. For example, with prefix
			// "J" and suffix "txt", "J001.txt" gives substring(1, 8 - 4) = "001". The TreeSet
			// sorts the names ascending and removes duplicates.
			int start = filePrefix.length();
			cursor.moveToFirst();

			for(int i = 0; i < count; i++)
			{
				String fileName = cursor.getString(filename_index);
				Matcher m = p.matcher(fileName);
				if(!m.find())
				{
					fileName = ILLEGAL_FILENAME;
				}
				// Reference comparison works here because a rejected name is replaced by this
				// exact constant instance.
				if(fileName != ILLEGAL_FILENAME)
				{
					int end = fileName.length();
					if(fileSuffix.length() > 0)
					{
						end = end - (fileSuffix.length() + 1);
					}
					files.add(fileName.substring(start, end));
				}
				cursor.moveToNext();
			}

			cursor.close();
			response = files.toArray(new String[0]);
	    }

	    return response;
	}
	
	/**
	 * get SD card file name list with filter
	 * 
	 * @param contentResolver
	 * 		ContentResolver instance
	 * @param filePrefix
	 * 		file prefix
	 * @param fileSuffix
	 * 		file suffix
	 * @param subFolder
	 * 		subfolder name
	 * 
	 * @return array of filenames
	 */
	public static String[] getFileListSd(ContentResolver contentResolver, String filePrefix, String fileSuffix, String subFolder)
	{
		String[] response = null;

		if(checkSdCard())
		{
			final String ILLEGAL_FILENAME = "";
			String folderName = Environment.getExternalStorageDirectory().getAbsolutePath();
			if(subFolder.length() > 0)
			{
				folderName = folderName + "/" + subFolder;
			}

			File folder = new File(folderName);
			String[] fileList = folder.list();
			Pattern p = makePattern(filePrefix, fileSuffix);
			int start = filePrefix.length();
			if(fileList == null)
			{
				response = new String[0];
			}
			else
			{
				TreeSet<String> files = new TreeSet<String>();
				for(int i = 0; i < fileList.length; i++)
				{
					String fileName = fileList[i];
					Matcher m = p.matcher(fileName);
					if(!m.find())
					{
						fileName = ILLEGAL_FILENAME;
					}
					if(fileName != ILLEGAL_FILENAME)
					{
						int end = fileName.length();
						if(fileSuffix.length() > 0)
						{
							end = end - (fileSuffix.length() + 1);
						}
						files.add(fileName.substring(start, end));
					}
				}

				response = files.toArray(new String[0]);
			}
		}
		else
		{
			response = new String[0];
		}
		return response;
	}

	/**
	 * write journal data on the SD card
	 * 
	 * @param data
	 * 		JournalData instance to write
	 * @param filePrefix
	 * 		file prefix
	 * @param fileSuffix
	 * 		file suffix
	 * @param subFolder
	 * 		subfolder name
	 * 
	 * @return true:success<br>
	 * 		false:failure<br>
	 */
	public static boolean writeSd(JournalData data, String filePrefix, String fileSuffix, String subFolder)
	{
		boolean response = true;

		do
		{
			if(!checkSdCard())
			{
				response = false;
				break;
			}
			// getSdFreeSize caps its result at Integer.MAX_VALUE, so a journal larger than that
			// always fails this check. If the card is not mounted, the size is 0.
			if(getSdFreeSize() < data.getSize())
			{
				response = false;
				break;
			}
			String folderName = Environment.getExternalStorageDirectory().getAbsolutePath();
			if(subFolder.length() > 0)
			{
				folderName = folderName + "/" + subFolder;
			}
			File folder = new File(folderName);
			if(!folder.exists())
			{
				if(!folder.mkdirs())
				{
					response = false;
					break;
				}
			}
			// If the name fails validation, makeFileName returns "" and the target path becomes
			// the folder followed by "/". The file open below then fails and the method returns
			// false.
			String fileName = makeFileName(data.getFileName(), filePrefix, fileSuffix);

			// Any existing .bak is deleted first, then the current file is renamed to .bak before
			// it is rewritten, so that only one previous copy is kept. Neither delete() nor
			// renameTo() is checked, so a failure there does not stop the write.
			String fileNameTmp = folder.getPath() + "/" + fileName;
			String fileNameBak = fileNameTmp + ".bak";
			File fileBak = new File(fileNameBak);
			if(fileBak.exists())
			{
				fileBak.delete();
			}
			File file = new File(fileNameTmp);
			file.renameTo(new File(fileNameBak));
			FileOutputStream stream;
			try
			{
				stream = new FileOutputStream(fileNameTmp);
			}
			catch(FileNotFoundException e)
			{
				return false;
			}

			try
			{
				byte[] rawdata = data.getRawData();
				if(rawdata != null && rawdata.length > 0)
				{
					//last zero removal
					stream.write(rawdata, 0, rawdata.length - 1);
				}
				else
				{
					response = false;
				}
			}
			catch (IOException e)
			{
				response = false;
			}

			try
			{
				stream.close();
			}
			catch (IOException e)
			{
				response = false;
			}
		}
		while(false);

		return response;
	}

	/**
	 * check SD card
	 * 
	 * @return true:SD card ready<br>
	 * 		false:no SD card<br>
	 */
	protected static boolean checkSdCard()
	{
		boolean response = false;
		String external = Environment.getExternalStorageState();

		if(external.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
		{
			response = true;
		}
		return response;
	}

	/**
	 * get free SD memory size
	 * 
	 * @return free size of SD card
	 */
	protected static int getSdFreeSize()
	{
		int response = 0;

		if(!checkSdCard())
		{
			//nop
		}
		else
		{
			String path = Environment.getExternalStorageDirectory().getAbsolutePath();
			StatFs fs = new StatFs(path);
			int size = fs.getBlockSize();
			int count = fs.getFreeBlocks();
			// capped so that large cards do not overflow the int result
			response = (int) Math.min((long) size * count, Integer.MAX_VALUE);
		}
		return response;
	}

	/**
	 * read file and construct JournalData instance
	 * 
	 * @return JournalData instance
	 */
	public JournalData readAll()
	{
		JournalData data;

		// An open instance returns empty data instead of reading a file that is still being
		// written.
		if(mFileName != null)
		{
			data = new JournalData();
		}
		else
		{
			StringBuilder fileNameBuild = new StringBuilder();
			fileNameBuild.append(mFilePrefix);
			// The name is not validated here, unlike in open() and delete().
			fileNameBuild.append(mName);
			if(mFileSuffix.length() > 0)
			{
				fileNameBuild.append(".");
				fileNameBuild.append(mFileSuffix);
			}
			String fileName = fileNameBuild.toString();

			if(isSd)
			{
				if(!checkSdCard())
				{
					data = new JournalData();
				}
				else
				{
					try
					{
						String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
						if(mSubFolder.length() > 0)
						{
							filePath += mSubFolder + "/";
						}
						filePath += fileName;

						FileInputStream stream = new FileInputStream(filePath);
						// available() is called twice, here and in the next line; the buffer holds
						// the reported size plus one trailing zero byte, and a single read() call
						// may fill less than the reported size. The same pattern is used on the
						// provider branch below.
						byte[] fileImage = new byte[stream.available() + 1];
						fileImage[stream.available()] = 0;
						int readLen = stream.read(fileImage);

						stream.close();

						if(readLen > 0)
						{
							data = new JournalData(mName, fileImage);
						}
						else
						{
							data = new JournalData();
						}
					}
					catch(FileNotFoundException e)
					{
						data = new JournalData();
					}
					catch(IOException e)
					{
						data = new JournalData();
					}
				}
			}
			else
			{
				Uri.Builder builder = new Uri.Builder();
				builder.scheme(ContentResolver.SCHEME_CONTENT);
			    builder.authority(PROVIDER);
			    builder.path("/" + fileName);
			    Uri uri = builder.build();
			    try
			    {
			    	InputStream stream = mContentResolver.openInputStream(uri);
					byte[] fileImage = new byte[stream.available() + 1];
					fileImage[stream.available()] = 0;
					int readLen = stream.read(fileImage);

					stream.close();

					if(readLen > 0)
					{
						data = new JournalData(mName, fileImage);
					}
					else
					{
						data = new JournalData();
					}
			    }
			    catch(FileNotFoundException e)
			    {
			    	data = new JournalData();
			    }
				catch (IOException e)
				{
					data = new JournalData();
				}
			}
		}
		return data;
	}

	/**
	 * Descending comparator
	 */
	private static class DescComparator implements Comparator<String>
	{
		@Override
		public int compare(String str1, String str2)
		{
			// Negating compareTo reverses the order. compareTo never returns Integer.MIN_VALUE, so
			// the negation cannot overflow.
			return str1.compareTo(str2) * -1;
		}
	}
}
