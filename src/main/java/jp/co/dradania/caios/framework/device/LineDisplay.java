/*
 * Drives a two-line display through a DeviceCommon connection. open creates the connection and
 * sets DevComFlag, and each display operation checks that flag first, returning
 * DeviceCommon.DEVICE_STAT_OPEN when nothing is open. Each setter checks its arguments against the
 * public constants, packs them into a 64-byte send buffer and passes the buffer with a command
 * code to DevCom.ioctl, returning that call's result code unchanged. close clears the flag only
 * when the device reports success. setCurrentCodepage picks code settings from the JVM default
 * locale, and it opens and closes the device itself if no connection was open.
 */
package jp.co.dradania.caios.framework.device;

import java.util.Locale;

/**
 * ライン表示制御クラス
 *
 */
public class LineDisplay {

    /**
     * Command codes passed as the first argument to DeviceCommon; each public device operation
     * sends one of them.
     */
    private static final int DEVICE_CMD_OPEN = 0x20;        // OPEN制御コマンド
    private static final int DEVICE_CMD_CLOSE = 0x21;       // CLOSE制御コマンド
    private static final int DEVICE_CMD_DISPLAY = 0x22;     // DISPLAYCTRL制御コマンド
    private static final int DEVICE_CMD_BACKLIGHT = 0x23;   // BACKLIGHT制御コマンド
    private static final int DEVICE_CMD_CONTRAST = 0x24;    // CONTRAST制御コマンド
    private static final int DEVICE_CMD_POWERDEFAULT = 0x25;// POWERDEFAULT制御コマンド
    private static final int DEVICE_CMD_SLEEP = 0x26;       // SLEEP制御コマンド

    // バックライト制御定数
    public static final int LCD_BACKLIGHT_OFF = 0x00;   // バックライトOFF
    public static final int LCD_BACKLIGHT_GREEN = 0x01; // バックライト(緑)灯
    public static final int LCD_BACKLIGHT_WHITE = 0x02; // バックライト(白)灯
    public static final int LCD_BACKLIGHT_EMEGREEN = 0x03;  // バックライト(EMEGREEN)灯

    // 表示設定定数
    public static final int LCD_CONTROL_NORMAL = 0x00;  // 通常表示
    /**
     * LCD_CONTROL_HEIGHT and LCD_CONTROL_REVERSE are separate bits that setText tests
     * independently, so they can be combined: a control value of 0x03 gives both double height and
     * reverse.
     */
    public static final int LCD_CONTROL_HEIGHT = 0x01;  // 倍角選択
    public static final int LCD_CONTROL_REVERSE = 0x02; // 反転表示

    // スリープ制御定数
    public static final int LCD_SLEEP_OFF = 0x01;   // スリープ制御OFF
    public static final int LCD_SLEEP_ON = 0x02;    // スリープ制御ON

    // コード体系定数
    public static final int LCD_DEFAULT_MODE_NORMAL = 0x00; // 漢字モード(通常)
    public static final int LCD_DEFAULT_MODE_ANK = 0x01;    // ANKモード
    public static final int LCD_DEFAULT_MODE_JAPAN = 0x02;  // 漢字モード(日本語)
    public static final int LCD_DEFAULT_MODE_CHINA = 0x03;  // 漢字モード(中国語)

    // ANK表外文字定数
    public static final int LCD_DEFAULT_CODE_NORMAL = 0x00; // 通常
    public static final int LCD_DEFAULT_CODE_AMERICA = 0x01;// アメリカ
    public static final int LCD_DEFAULT_CODE_FRANCE = 0x02; // フランス
    public static final int LCD_DEFAULT_CODE_GERMAN = 0x03; // ドイツ
    public static final int LCD_DEFAULT_CODE_ENGLAND = 0x04;// イギリス
    public static final int LCD_DEFAULT_CODE_DENMARK = 0x05;// デンマーク1
    public static final int LCD_DEFAULT_CODE_SWEDEN = 0x06; // スウェーデン
    public static final int LCD_DEFAULT_CODE_ITALY = 0x07;  // イタリア
    public static final int LCD_DEFAULT_CODE_SPAIN = 0x08;  // スペイン1
    public static final int LCD_DEFAULT_CODE_JAPAN = 0x09;  // 日本
    public static final int LCD_DEFAULT_CODE_NORWAY = 0x0A; // ノルウェー
    public static final int LCD_DEFAULT_CODE_DENMARK2 = 0x0B;// デンマーク2

    // 文字コード定数
    public static final int LCD_DEFAULT_TABLE_NORMAL = 0x00;// 通常
    public static final int LCD_DEFAULT_TABLE_USA = 0x01;   // 米国・英国用
    public static final int LCD_DEFAULT_TABLE_JAPAN = 0x02; // 日本用
    public static final int LCD_DEFAULT_TABLE_EURO = 0x03;  // 欧州用
    public static final int LCD_DEFAULT_TABLE_ARABIC = 0x04;// アラビア語

    /**
     * Becomes 1 only after a successful open and returns to 0 through ldinit; the device methods
     * test it before touching DevCom.
     */
    private int DevComFlag;        // DevCom生成済み判定フラグ(0:未生成 1:生成済み)
    private DeviceCommon DevCom;    // DevCom専用インスタンス

/**
 * コンストラクタ<br>
 * 初期化処理を行う。
 */
public LineDisplay(){
    ldinit();
}

/**
 * 初期化処理<br>
 * @return 結果
 */
private int ldinit(){
    // Resets only the flag; DevCom keeps its reference, but the device methods do not reach it
    // while the flag is 0.
    DevComFlag = 0;
    return 0;
}

/**
 * ライン表示デバイスオープンコールライン表示デバイスの制御コマンドを実行する。<br>
 * @param mode                              //オープンモード
 * @param hostname                          //接続先ホスト名
 * @return ライン表示デバイスオープンコール制御コードの結果
 */
public int open(int mode,String hostname){
    int ret;

    // A new DeviceCommon is built on every call to open.
    DevCom = new DeviceCommon();

    ret = DevCom.open(DEVICE_CMD_OPEN,
            mode,hostname);
    // A nonzero result means the open failed; clearing the flag makes later calls return
    // DEVICE_STAT_OPEN instead of using this connection.
    if (ret != 0){
        ldinit();
    }
    else{
        DevComFlag = 1;
    }

    return ret;
}

/**
 * ライン表示デバイスクローズコールライン表示デバイスの制御を終了する。<br>
 * @return ライン表示デバイスクローズコール制御コードの結果
 */
public int close(){
    int ret;
    // Calling close before a successful open returns DEVICE_STAT_OPEN without contacting the
    // device.
    if(DevComFlag==0){
        ret = DeviceCommon.DEVICE_STAT_OPEN;
    }
    else{
        ret = DevCom.close(DEVICE_CMD_CLOSE);
        // On a nonzero result the flag stays 1, so the connection still counts as open and close
        // can be called again.
        if (ret == 0){
            ldinit();
        }
    }
    return ret;
}

/**
 * ライン表示デバイス表示クリア<br>
 * ライン表示デバイスの表示を空白でクリアする。<br>
 * @return デバイスクリア制御コードの結果
 */
public int clear(){
    int ret;
    if(DevComFlag==0){
        ret = DeviceCommon.DEVICE_STAT_OPEN;
    }
    else{
        byte byteSend[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];
        byte byteRecv[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];

        // Uses the same layout as setText: two attribute bytes (0 and 0 mean normal size, not
        // reversed), then 40 spaces (ASCII 32), 20 for each line.
        byteSend[0] = 0;
        byteSend[1] = 0;
        for(int i = 0; i < 40; i++){
            byteSend[i+2] = 32;
        }
        // Only the first 42 bytes of the 64-byte buffer are sent.
        ret = DevCom.ioctl(DEVICE_CMD_DISPLAY,DeviceCommon.DEVICE_FLAG_NORMAL,
                byteSend,42,byteRecv);
    }
    return ret;
}

/**
 * ライン表示デバイス表示設定<br>
 * ライン表示デバイスの表示設定を連携する。<br>
 * @param line1         //1行目文字列
 * @param line2         //2行目文字列
 * @param control       //属性
 * @return デバイス表示設定制御コードの結果
 */
public int setText(byte[] line1,byte[] line2,int control){
    int ret;
    if(DevComFlag==0){
        ret = DeviceCommon.DEVICE_STAT_OPEN;
    }
    else{
        byte byteSend[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];
        byte byteRecv[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];

        // Byte 0 holds the double-height flag and byte 1 the reverse flag, each normalised to 0 or
        // 1 whatever other bits control carries.
        if ((control & LCD_CONTROL_HEIGHT) == 0){
            byteSend[0] = 0;
        }
        else{
            byteSend[0] = 1;
        }

        if ((control & LCD_CONTROL_REVERSE) == 0){
            byteSend[1] = 0;
        }
        else{
            byteSend[1] = 1;
        }

        // Each line is cut or padded to 20 bytes, with line1 in bytes 2-21 and line2 in bytes
        // 22-41. A 5-byte line1 fills bytes 2-6 and leaves spaces in 7-21, while a 25-byte line2
        // loses its last 5 bytes. A null line throws NullPointerException on length.
        for(int i = 0; i < 20; i++){
            if(line1.length > i){
                byteSend[i+2] = line1[i];
            }
            else{
                byteSend[i+2] = 32;
            }
            if(line2.length > i){
                byteSend[i+22] = line2[i];
            }
            else{
                byteSend[i+22] = 32;
            }
        }
        ret = DevCom.ioctl(DEVICE_CMD_DISPLAY,DeviceCommon.DEVICE_FLAG_NORMAL,
                byteSend,42,byteRecv);
    }
    return ret;
}

/**
 * ライン表示デバイスバックライト制御<br>
 * ライン表示デバイスのバックライト制御を連携する。<br>
 * @param backlightStatus    //バックライト制御状態
 * @return バックライト制御コードの結果
 */
public int setBacklight(int backlightStatus){
    int ret;
    if(DevComFlag==0){
        ret = DeviceCommon.DEVICE_STAT_OPEN;
    }
    else{
        // Only the four LCD_BACKLIGHT values reach the device; any other value returns
        // DEVICE_STAT_PARAMETER and sends nothing.
        switch(backlightStatus){
        case LCD_BACKLIGHT_OFF:
        case LCD_BACKLIGHT_GREEN:
        case LCD_BACKLIGHT_WHITE:
        case LCD_BACKLIGHT_EMEGREEN:
            break;
        default:
            ret = DeviceCommon.DEVICE_STAT_PARAMETER;
            return ret;
        }
        byte byteSend[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];
        byte byteRecv[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];

        // The payload is the single status byte, and the flag argument is 0 rather than
        // DEVICE_FLAG_NORMAL.
        byteSend[0] = (byte)backlightStatus;
        ret = DevCom.ioctl(DEVICE_CMD_BACKLIGHT,
                0,
                byteSend,
                1,
                byteRecv);
    }
    return ret;
}

/**
 * コントラスト制御設定<br>
 * コントラスト制御の設定を連携する。<br>
 * @param contrastStatus     //コントラスト設定値
 * @return コントラスト制御コードの結果
 */
public int setContrast(int contrastStatus){
    int ret;
    if(DevComFlag==0){
        ret = DeviceCommon.DEVICE_STAT_OPEN;
    }
    else{
        byte byteSend[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];
        byte byteRecv[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];

        // The contrast value is not range-checked, and the cast keeps only its low 8 bits, so 300
        // (0x12C) is sent as 44 (0x2C).
        byteSend[0] = (byte)contrastStatus;
        ret = DevCom.ioctl(DEVICE_CMD_CONTRAST,
                0,
                byteSend,
                1,
                byteRecv);
    }
    return ret;
}

/**
 * デフォルト文字コードセット<br>
 * デフォルト文字コードの設定を連携する。<br>
 * @param mode    //コード体系
 * @param code    //ANK表外文字
 * @param table   //文字コード
 * @return デフォルト文字コード設定制御コードの結果
 */
public int setPowerDefault(int mode,int code, int table){
    int ret;
    if(DevComFlag==0){
        ret = DeviceCommon.DEVICE_STAT_OPEN;
    }
    else{
        // The three arguments are checked in order mode, code, table; the first value out of range
        // returns DEVICE_STAT_PARAMETER before any buffer is built or sent.
        switch(mode){
        case LCD_DEFAULT_MODE_NORMAL:
        case LCD_DEFAULT_MODE_ANK:
        case LCD_DEFAULT_MODE_JAPAN:
        case LCD_DEFAULT_MODE_CHINA:
            break;
        default:
            ret = DeviceCommon.DEVICE_STAT_PARAMETER;
            return ret;
        }
        switch(code){
        case LCD_DEFAULT_CODE_NORMAL:
        case LCD_DEFAULT_CODE_AMERICA:
        case LCD_DEFAULT_CODE_FRANCE:
        case LCD_DEFAULT_CODE_GERMAN:
        case LCD_DEFAULT_CODE_ENGLAND:
        case LCD_DEFAULT_CODE_DENMARK:
        case LCD_DEFAULT_CODE_SWEDEN:
        case LCD_DEFAULT_CODE_ITALY:
        case LCD_DEFAULT_CODE_SPAIN:
        case LCD_DEFAULT_CODE_JAPAN:
        case LCD_DEFAULT_CODE_NORWAY:
        case LCD_DEFAULT_CODE_DENMARK2:
            break;
        default:
            ret = DeviceCommon.DEVICE_STAT_PARAMETER;
            return ret;
        }
        switch(table){
        case LCD_DEFAULT_TABLE_NORMAL:
        case LCD_DEFAULT_TABLE_USA:
        case LCD_DEFAULT_TABLE_JAPAN:
        case LCD_DEFAULT_TABLE_EURO:
        case LCD_DEFAULT_TABLE_ARABIC:
            break;
        default:
            ret = DeviceCommon.DEVICE_STAT_PARAMETER;
            return ret;
        }
        byte byteSend[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];
        byte byteRecv[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];

        // The 3-byte payload follows the same order as the parameters.
        byteSend[0] = (byte)mode;
        byteSend[1] = (byte)code;
        byteSend[2] = (byte)table;
        ret = DevCom.ioctl(DEVICE_CMD_POWERDEFAULT,
                0,
                byteSend,
                3,
                byteRecv);

    }
    return ret;
}

/**
 * スリープ制御<br>
 * スリープ制御を設定する。<br>
 * @param mode     //状態
 * @return スリープ制御コードの結果
 */
public int setSleep(int mode){
    int ret;
    if(DevComFlag==0){
        ret = DeviceCommon.DEVICE_STAT_OPEN;
    }
    else{
        // The sleep constants are 1 and 2, so a value of 0 is rejected here.
        switch(mode){
        case LCD_SLEEP_OFF:
        case LCD_SLEEP_ON:
            break;
        default:
            ret = DeviceCommon.DEVICE_STAT_PARAMETER;
            return ret;
        }
        byte byteSend[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];
        byte byteRecv[] = new byte[DeviceCommon.DEVICE_BUFLEN_64];

        byteSend[0] = (byte)mode;
        ret = DevCom.ioctl(DEVICE_CMD_SLEEP,
                0,
                byteSend,
                1,
                byteRecv);
    }
    return ret;
}

/**
 * カレントデフォルトコードセット<br>
 * カレント状態に応じたデフォルト文字コードの設定を連携する。<br>
 * @return デフォルト文字コード設定制御コードの結果
 */
public int setCurrentCodepage(){
    int ret;
    // Records whether this method opened the device itself, so that only a connection opened here
    // is closed at the end.
    boolean openFlag = false;
    if(DevComFlag==0){
        // If this open fails, its code is returned at once and no code settings are sent.
        ret = open(DeviceCommon.DEVICE_MODE_COMMON,DeviceCommon.DEVICE_HOST_LOCALHOST);
        if(ret != 0){
            return ret;
        }
        openFlag = true;
    }
    // Only the language part of the default locale is compared; ja_JP yields "ja".
    // TRADITIONAL_CHINESE has the same language "zh" as CHINESE, so zh_TW and zh_CN both take the
    // second branch, and Korean "ko" joins them.
    String localeLang = Locale.getDefault().getLanguage();
    if (localeLang.equals(Locale.JAPANESE.getLanguage())) {
        // 日本語の場合
        ret = setPowerDefault(LCD_DEFAULT_MODE_JAPAN,
                LCD_DEFAULT_CODE_JAPAN,
                LCD_DEFAULT_TABLE_JAPAN);
    } else if (localeLang.equals(Locale.CHINESE.getLanguage()) || 
                localeLang.equals(Locale.TRADITIONAL_CHINESE.getLanguage()) ||
                localeLang.equals(Locale.KOREAN.getLanguage())){
        // 中国語(簡体・繁体)・韓国語の場合
        ret = setPowerDefault(LCD_DEFAULT_MODE_CHINA,
                LCD_DEFAULT_CODE_AMERICA,
                LCD_DEFAULT_TABLE_EURO);
    } else {
        // Every other language, English included, gets ANK mode with the America and Euro
        // settings.
        ret = setPowerDefault(LCD_DEFAULT_MODE_ANK,
                LCD_DEFAULT_CODE_AMERICA,
                LCD_DEFAULT_TABLE_EURO);
    }
    // The result of close is discarded; the caller receives setPowerDefault's result.
    if(openFlag){
        close();
    }
    return ret;
}
}
