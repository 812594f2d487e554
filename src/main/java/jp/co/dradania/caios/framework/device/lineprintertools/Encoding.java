/*
 * Turns text into printer bytes in one of three ways, chosen by two flags. With the PC858 flag,
 * each character listed in PC858TBL is first replaced by a character in U+0080..U+00FF (U+00A0
 * becomes a plain space), and then the string is encoded with the charset name given at
 * construction. With ISO-8859-1, each replaced character becomes the single byte equal to its
 * code: 'é' U+00E9 becomes U+0082 and then byte 0x82. The GB2312 flag does the same substitution
 * using GB2312TBL, and with neither flag the text is encoded unchanged.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * 文字コード変換するユーティリティクラスです。
 * 
 */
public class Encoding {

	/** UTF8->PC858変換テーブル
	 * 
	 */
	private static final HashMap<Character,Character> PC858TBL=new HashMap<Character,Character>(){
		private static final long serialVersionUID = 2452700780465630321L;
	{
        // Keys are Unicode characters and values are code positions stored as chars; any character
        // not in the map is left as it is.
        put('\u00A0',' ');
        
        put('\u00C7','\u0080');
        put('\u00FC','\u0081');
        put('\u00E9','\u0082');
        put('\u00E2','\u0083');
        put('\u00E4','\u0084');
        put('\u00E0','\u0085');
        put('\u00E5','\u0086');
        put('\u00E7','\u0087');
        put('\u00EA','\u0088');
        put('\u00EB','\u0089');
        put('\u00E8','\u008A');
        put('\u00EF','\u008B');
        put('\u00EE','\u008C');
        put('\u00EC','\u008D');
        put('\u00C4','\u008E');
        put('\u00C5','\u008F');
        
        put('\u00C9','\u0090');
        put('\u00E6','\u0091');
        put('\u00C6','\u0092');
        put('\u00F4','\u0093');
        put('\u00F6','\u0094');
        put('\u00F2','\u0095');
        put('\u00FB','\u0096');
        put('\u00F9','\u0097');
        put('\u00FF','\u0098');
        put('\u00D6','\u0099');
        put('\u00DC','\u009A');
        put('\u00F8','\u009B');
        put('\u00A3','\u009C');
        put('\u00D8','\u009D');
        put('\u00D7','\u009E');
        put('\u0192','\u009F');
        
        put('\u00E1','\u00A0');
        put('\u00ED','\u00A1');
        put('\u00F3','\u00A2');
        put('\u00FA','\u00A3');
        put('\u00F1','\u00A4');
        put('\u00D1','\u00A5');
        put('\u00AA','\u00A6');
        put('\u00BA','\u00A7');
        put('\u00BF','\u00A8');
        put('\u00AE','\u00A9');
        put('\u00AC','\u00AA');
        put('\u00BD','\u00AB');
        put('\u00BC','\u00AC');
        put('\u00A1','\u00AD');
        put('\u00AB','\u00AE');
        put('\u00BB','\u00AF');
        
        put('\u00C1','\u00B5');
        put('\u00C2','\u00B6');
        put('\u00C0','\u00B7');
        put('\u00A9','\u00B8');
        put('\u00A2','\u00BD');
        put('\u00A5','\u00BE');
        
        put('\u00E3','\u00C6');
        put('\u00C3','\u00C7');
        put('\u00A4','\u00CF');
        
        put('\u00F0','\u00D0');
        put('\u00D0','\u00D1');
        put('\u00CA','\u00D2');
        put('\u00CB','\u00D3');
        put('\u00C8','\u00D4');
        // U+20AC has no ISO-8859-1 byte of its own; this entry maps it to 0xD5, as U+0192 and the
        // box-drawing keys are mapped to bytes below 0x100.
        put('\u20AC','\u00D5');
        put('\u00CD','\u00D6');
        put('\u00CE','\u00D7');
        put('\u00CF','\u00D8');
        put('\u00A6','\u00DD');
        
        put('\u00CC','\u00DE');
        put('\u00D3','\u00E0');
        put('\u00DF','\u00E1');
        put('\u00D4','\u00E2');
        put('\u00D2','\u00E3');
        put('\u00F5','\u00E4');
        put('\u00D5','\u00E5');
        put('\u00B5','\u00E6');
        put('\u00FE','\u00E7');
        put('\u00DE','\u00E8');
        put('\u00DA','\u00E9');
        put('\u00DB','\u00EA');
        put('\u00D9','\u00EB');
        put('\u00FD','\u00EC');
        put('\u00DD','\u00ED');
        put('\u00AF','\u00EE');
        put('\u00B4','\u00EF');
        
        put('\u00B1','\u00F1');
        
        put('\u00BE','\u00F3');
        put('\u00B6','\u00F4');
        put('\u00A7','\u00F5');
        put('\u00F7','\u00F6');
        put('\u00B8','\u00F7');
        put('\u00B0','\u00F8');
        put('\u00A8','\u00F9');
        put('\u00B7','\u00FA');
        put('\u00B9','\u00FB');
        put('\u00B3','\u00FC');
        put('\u00B2','\u00FD');
                
        // 罫線文字
        put('\u2502','\u00B3');
        put('\u2524','\u00B4');
        
        put('\u2510','\u00BF');
        put('\u2514','\u00C0');
        put('\u2534','\u00C1');
        put('\u252C','\u00C2');
        put('\u251C','\u00C3');
        put('\u2500','\u00C4');
        put('\u253C','\u00C5');
        put('\u2518','\u00D9');
        put('\u250C','\u00DA');
        
        // Double-line box characters are mapped the same way, for example U+2550 to 0xCD.
        put('\u2551','\u00BA');
        put('\u2563','\u00B9');
        put('\u2557','\u00BB');
        put('\u255A','\u00C8');
        put('\u2569','\u00CA');
        put('\u2566','\u00CB');
        put('\u2560','\u00CC');
        put('\u2550','\u00CD');
        put('\u256C','\u00CE');
        put('\u255D','\u00BC');
        put('\u2554','\u00C9');
	}};

	/** UTF8->GB2312変換テーブル
	 * 
	 */
	private static final HashMap<Character,Character> GB2312TBL=new HashMap<Character,Character>(){
		private static final long serialVersionUID = -1194016896448785879L;
	};
	    
	/**
	 * The constructor always overwrites this default. A charset name that Java does not support
	 * only shows up in getBytes, as an empty result.
	 */
	private String mCharsetName      = "ISO-8859-1";
	private boolean isPC858          = false;
	private boolean isGB2312         = false;
	
	public Encoding( String charsetName ){
		mCharsetName=charsetName;
	}
	
	// UTF8からPC858に変換します
	static public String UTF8toPC858( String in ){
		// The builder starts as a copy of the input and setCharAt never changes its length, so
		// index i matches the input. A character outside the BMP is looked up as two surrogate
		// halves, which are not keys, so it is left alone.
		StringBuilder out = new StringBuilder( in );
		for( int i=0; i<in.length(); i++ ){
			Character c = out.charAt( i );
			Character a = PC858TBL.get( c );
			if( a != null ){
				out.setCharAt( i, a );
			}
		}
		
		return out.toString();
	}
	
	// UTF8からGB2312に変換します
	static public String UTF8toGB2312( String in ){
		// GB2312TBL is given no entries, so this loop replaces nothing and returns text equal to
		// its input.
		StringBuilder out = new StringBuilder( in );
		for( int i=0; i<in.length(); i++ ){
			Character c = out.charAt( i );
			Character a = GB2312TBL.get( c );
			if( a != null ){
				out.setCharAt( i, a );
			}
		}
		
		return out.toString();
	}
	
    /**
     * Each setter clears the other flag, so the last call decides the mode: setPC858(false) after
     * setGB2312(true) leaves both flags off.
     */
    public void setPC858( boolean pc858 ){
    	isPC858  = pc858;
    	isGB2312 = false;
    }
    
    public void setGB2312( boolean gb2312 ){
    	isPC858  = false;
    	isGB2312 = gb2312;
    }
    
	public byte[] getBytes( String in ){
		// Stays empty if the charset name is unsupported, so callers get a zero-length array
		// instead of an exception.
		byte[] response = new byte[0];
		try {
			if( isPC858 ){
				// Any character the charset still cannot represent after substitution is encoded
				// as that charset's replacement byte, which is '?' for ISO-8859-1.
				response = UTF8toPC858(in).getBytes( mCharsetName );
			}else if( isGB2312 ){
				response = UTF8toGB2312(in).getBytes( mCharsetName );
			}else{
				response = in.getBytes( mCharsetName );
			}
		} catch (UnsupportedEncodingException e) {
			// 規定外の文字コード
			Log.e(getClass().getSimpleName(),"UnsupportedEncodingException");
		}
		return response;
	}	
	   
	public String getCharsetName(){
		return mCharsetName;
	}
}
