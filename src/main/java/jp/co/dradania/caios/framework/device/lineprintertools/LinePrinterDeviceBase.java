package jp.co.dradania.caios.framework.device.lineprintertools;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class LinePrinterDeviceBase
{
	public static final int RESULT_SUCCESS			= 100;
	public static final int RESULT_ERROR			= 101;
	public static final int RESULT_UNOPENED			= 102;
	public static final int RESULT_PAPERJAM			= 103;
	public static final int RESULT_PAPEREMPTY		= 104;
	public static final int RESULT_HEADOPEN			= 105;
	public static final int RESULT_OVERHEAT			= 106;		// Head overheat
	public static final int RESULT_VPERROR			= 107;
	public static final int RESULT_OFFLINE			= 108;		// Offline
	public static final int RESULT_CONNECTERR		= 109;		// Connection error
	public static final int RESULT_SECURITYERR		= 110;		// Security error
	public static final int RESULT_PARAMERR			= 111;		// Parameter error
	public static final int RESULT_BUSY				= 112;		// Busy
	public static final int RESULT_CUTTERERR		= 113;		// Cutter error
	public static final int RESULT_POWERDOWN		= 114;		// Power down
	public static final int RESULT_BUFFERFULL		= 115;		// Buffer full
	
	public static final int PAGEMODE_PC437 			= 0;
	public static final int PAGEMODE_KANA 			= 1;
	public static final int PAGEMODE_PC850 			= 2;
	public static final int PAGEMODE_PC860 			= 3;
	public static final int PAGEMODE_PC863 			= 4;
	public static final int PAGEMODE_PC865 			= 5;
	public static final int PAGEMODE_PC866 			= 17;
	public static final int PAGEMODE_PC852 			= 18;
	public static final int PAGEMODE_PC858 			= 19;
	public static final int PAGEMODE_WPC1253 		= 24;
	public static final int PAGEMODE_PC737 			= 29;
	public static final int PAGEMODE_PC862 			= 32;
	public static final int PAGEMODE_WPC1257 		= 46;
	public static final int PAGEMODE_771 			= 47;
	public static final int PAGEMODE_PC720 			= 50;
	public static final int PAGEMODE_USER 			= 255;
	
	public static final int CHARACTERSET_USA 		= 0;
	public static final int CHARACTERSET_FRANCE 	= 1;
	public static final int CHARACTERSET_GERMANY 	= 2;
	public static final int CHARACTERSET_UK 		= 3;
	public static final int CHARACTERSET_DENMARK 	= 4;
	public static final int CHARACTERSET_SWEDEN 	= 5;
	public static final int CHARACTERSET_ITALY 		= 6;
	public static final int CHARACTERSET_SPAIN 		= 7;
	public static final int CHARACTERSET_JAPAN 		= 8;
	public static final int CHARACTERSET_NORWAY 	= 9;
	public static final int CHARACTERSET_DENMARK2 	= 10;
	public static final int CHARACTERSET_SPAIN2 	= 11;
	public static final int CHARACTERSET_LATINAMERICA = 12;
	public static final int CHARACTERSET_KOREA 		= 13;

	public static final int MULTICHARMODE_JIS 		= 0;
	public static final int MULTICHARMODE_JISKANJI 	= 1;
	public static final int MULTICHARMODE_SHIFTJIS 	= 2;

	public enum MultiCharMode
	{
		MULTICHARMODE_JIS,
		MULTICHARMODE_JISKANJI,
		MULTICHARMODE_SHIFTJIS,
	}
	
	public enum PageMode
	{
		PAGEMODE_PC437 ,
		PAGEMODE_KANA ,
		PAGEMODE_PC850 ,
		PAGEMODE_PC860 ,
		PAGEMODE_PC863 ,
		PAGEMODE_PC865 ,
		PAGEMODE_PC866 ,
		PAGEMODE_PC852 ,
		PAGEMODE_PC858 ,
		PAGEMODE_WPC1253 ,
		PAGEMODE_PC737 ,
		PAGEMODE_PC862 ,
		PAGEMODE_WPC1257 ,
		PAGEMODE_771 ,
		PAGEMODE_PC720 ,
		PAGEMODE_USER
	}
	
	public enum CharacterSet
	{
		CHARACTERSET_USA ,
		CHARACTERSET_FRANCE ,
		CHARACTERSET_GERMANY ,
		CHARACTERSET_UK ,
		CHARACTERSET_DENMARK ,
		CHARACTERSET_SWEDEN ,
		CHARACTERSET_ITALY ,
		CHARACTERSET_SPAIN ,
		CHARACTERSET_JAPAN ,
		CHARACTERSET_NORWAY ,
		CHARACTERSET_DENMARK2 ,
		CHARACTERSET_SPAIN2 ,
		CHARACTERSET_LATINAMERICA ,
		CHARACTERSET_KOREA,
	}
	
	protected CharacterSet mCharacterSet;
	protected PageMode mPageMode;
	protected MultiCharMode mMulticharMode;
	protected int[] mLineChars;				// Number of characters per line
	protected int mFeedLines;
	protected int mWidth;
	protected int mLastError = RESULT_SUCCESS;
	protected LinePrinterConvertBase mLinePrinterConvert;

	protected Map<CharacterSet, Integer> mCharacterSetTbl = new HashMap<CharacterSet, Integer>();
	protected Map<PageMode, Integer> mPageModeTbl = new HashMap<PageMode, Integer>();
	protected Map<MultiCharMode, Integer> mMultiCharModeTbl = new HashMap<MultiCharMode, Integer>();

	/**
	 * Open a port.<br>
	 * @return Can be obtained error code.<br>
	 */
	public abstract int open();

	public void init() throws IOException
	{
	}
	
	/**
	 * Close port.<br>
	 * @return Can be obtained error code.<br>
	 */
	public abstract int close();

	/**
	 * Get the printer status.<br>
	 * @return Can be obtained error code.<br>
	 */
	public int getStatus()
	{
		return RESULT_SUCCESS;

	}

	public abstract void write(byte[] data) throws IOException;
	
	// ---------- Image -------------------------------------
	/**
	 * Set the image for the given number.<br>
	 * @param bitmapNumber Image number
	 * @param data Image data
	 * @return Can be obtained error code.<br>
	 */
	public int setImage(int bitmapNumber, byte[] data)
	{
		return RESULT_SUCCESS;
	}

	/**
	 * Set the print image.<br>
	 * @param data Image data
	 * @return Can be obtained error code.<br>
	 */
	public int setImage(byte[] data)
	{
		return RESULT_SUCCESS;
	}

	// ---------- PrinterSetting ---------------------------
	/**
	 * Set the character set.<br>
	 * @param characterSet Character set
	 * @return Does it succeed?<br>
	 */
	public boolean setCharacterSet(int characterSet)
	{
		boolean response = false;
		Set<CharacterSet> tbl = this.mCharacterSetTbl.keySet();
		for(CharacterSet i : tbl)
		{
			if(this.mCharacterSetTbl.get(i).intValue() == characterSet) 
			{
				this.setCharacterSet(i);
				response = true;
				break;
			}
		}
		return response;
	}

	/**
	 * Set the character set.<br>
	 * @param characterSet Character set
	 * @return Does it succeed?<br>
	 */
	public boolean setCharacterSet(CharacterSet characterSet)
	{
		boolean response = false;
		if(this.mCharacterSetTbl.get(characterSet) != null)
		{
			this.mCharacterSet = characterSet;
			response = true;
		}
		return response;
	}
	
	/**
	 * Set the page mode.<br>
	 * @param pageMode Page mode
	 * @return Does it succeed?<br>
	 */
	public boolean setPageMode(int pageMode)
	{
		boolean response = false;
		Set<PageMode> tbl = this.mPageModeTbl.keySet();
		for(PageMode i : tbl)
		{
			if(this.mPageModeTbl.get(i).intValue() == pageMode) 
			{
				this.setPageMode(i);
				response = true;
				break;
			}
		}
		return response;
	}

	/**
	 * Set the page mode.<br>
	 * @param pageMode Page mode
	 * @return Does it succeed?<br>
	 */
	public boolean setPageMode(PageMode pageMode)
	{
		boolean response = false;
		if(this.mPageModeTbl.get(pageMode) != null)
		{
			this.mPageMode = pageMode;
			response = true;
		}
		return response;
	}

	/**
	 * Set the multi-byte mode.<br>
	 * JIS is initial value.<br>
	 * @param multicharMode Multi-byte mode
	 * @return Does it succeed?<br>
	 */
	public boolean setMulticharMode(int multicharMode)
	{
		boolean response = false;
		Set<MultiCharMode> tbl = this.mMultiCharModeTbl.keySet();
		for(MultiCharMode i : tbl)
		{
			if(this.mMultiCharModeTbl.get(i).intValue() == multicharMode) 
			{
				this.setMulticharMode(i);
				response = true;
				break;
			}
		}
		return response;
	}

	/**
	 * Set the multi-byte mode.<br>
	 * JIS is initial value.<br>
	 * @param multicharMode Multi-byte mode
	 * @return Does it succeed?<br>
	 */
	public boolean setMulticharMode(MultiCharMode multicharMode)
	{
		boolean response = true;
		this.mMulticharMode = multicharMode;
		return response;
	}

	/**
	 * Set the number of characters per line.<br>
	 * @param width Number of characters per line
	 */
	public void setLineChars(int width)
	{
		this.mWidth = width;
	}

	public abstract int[] getLineChars();
	
	public int getLastError()
	{
		return this.mLastError;
	}

	public int getFeedLines()
	{
		return mFeedLines;
	}
	
	public void setConverter(LinePrinterConvertBase converter)
	{
		mLinePrinterConvert = converter;
	}
	
	public abstract LinePrinterConvertBase getConverter();
	
	LinePrinterDeviceBase()
	{
		this.mMulticharMode = MultiCharMode.MULTICHARMODE_JIS;
		this.mMultiCharModeTbl.put(MultiCharMode.MULTICHARMODE_JIS, Integer.valueOf(MULTICHARMODE_JIS));
		this.mMultiCharModeTbl.put(MultiCharMode.MULTICHARMODE_JISKANJI, Integer.valueOf(MULTICHARMODE_JISKANJI));
		this.mMultiCharModeTbl.put(MultiCharMode.MULTICHARMODE_SHIFTJIS, Integer.valueOf(MULTICHARMODE_SHIFTJIS));
	}
}
