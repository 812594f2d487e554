/*
 * Holds the state that one device session needs and turns open, close and control requests into
 * DeviceClient calls. open stores the host name, converts the mode to a header flag and sends the
 * device's open command. The handle returned in that reply is kept in fd and passed with every
 * later ioctl. close sends the close command and clears the stored state whatever the result. The
 * status codes and command values defined here are shared by the device classes and DeviceClient,
 * where 0 is success and negative statuses are errors.
 */
package jp.co.dradania.caios.framework.device;

/**
 * デバイス共通クラス
 */
public class DeviceCommon {
    //! 正常終了
    public  static final int DEVICE_STAT_SUCCESS    = 0;
    //! パラメータエラー
    public  static final int DEVICE_STAT_PARAMETER  = -1;
    //! システムErrors
    public  static final int DEVICE_STAT_SYSTEM     = -2;
    //! デバイスがOpenされていない
    public  static final int DEVICE_STAT_OPEN       = -3;
    //! ソケット通信エラー
    public  static final int DEVICE_STAT_SOCKET     = -4;
    //! 電源error発生
    public  static final int DEVICE_STAT_POWER      = -5;
    //! タイムアウトError発生
    public  static final int DEVICE_STAT_TIMEOUT    = -6;
    //! ioctlError発生
    public  static final int DEVICE_STAT_IOCIOCTL   = -7;
    //! CRC16Error発生
    public  static final int DEVICE_STAT_IOCCRC16   = -8;
    //! IOCがresponseなし状态
    public  static final int DEVICE_STAT_IOCRESPONSE   = -9;
    //! バッファサイズがsetデータより小さい
    public  static final int DEVICE_STAT_BUFFOVER      = - 10;
    //! Printer関係のError
    public  static final int DEVICE_STAT_PRINTER    = -11;
    //! Serial関係のError
    public  static final int DEVICE_STAT_SERIAL    = -12;

    //! 引き出し共通Open
    public  static final int DEVICE_CMD_DRAWER_OPEN      = 0x10;
    //! 引き出し共通Close
    public  static final int DEVICE_CMD_DRAWER_CLOSE     = 0x11;
    //! 引き出しオープンset
    public  static final int DEVICE_CMD_DRAWER_SET       = 0x12;
    //! 引き出しデータstatus取得
    public  static final int DEVICE_CMD_DRAWER_STATUS    = 0x13;

    //! IButton共通Open
    public  static final int DEVICE_CMD_IBUTTON_OPEN     = 0x40;
    //! IButton共通Close
    public  static final int DEVICE_CMD_IBUTTON_CLOSE    = 0x41;
    //! IButtonデータ読み出し
    public  static final int DEVICE_CMD_IBUTTON_DATAREAD = 0x42;

    //! COM1Open
    public  static final int DEVICE_CMD_COM_COM1_OPEN    = 0x50;
    //! COM2Open
    public  static final int DEVICE_CMD_COM_COM2_OPEN    = 0x51;
    //! COM3Open
    public  static final int DEVICE_CMD_COM_COM3_OPEN    = 0x52;
    //! COM4Open
    public  static final int DEVICE_CMD_COM_COM4_OPEN    = 0x53;
    //! COM5Open
    public  static final int DEVICE_CMD_COM_COM5_OPEN    = 0x54;
    //! COM6Open
    public  static final int DEVICE_CMD_COM_COM6_OPEN    = 0x55;
    //! COM共通Close
    public  static final int DEVICE_CMD_COM_CLOSE        = 0x56;
    //! COM接続
    public  static final int DEVICE_CMD_COM_CONNECT      = 0x57;
    //! COM切断
    public  static final int DEVICE_CMD_COM_DISCONNECT   = 0x58;
    //! COMデータwrite
    public  static final int DEVICE_CMD_COM_DATAWRITE    = 0x59;
    //! COMデータまとめread
    public  static final int DEVICE_CMD_COM_DATAREAD     = 0x5A;
    //! COM状態取得（まとめRead）
    public  static final int DEVICE_CMD_COM_ENDSTATUS    = 0x5B;
    //! COM I/O書き込み
    public  static final int DEVICE_CMD_COM_IOWRITE      = 0x5C;
    //! COM I/O読み出し
    public  static final int DEVICE_CMD_COM_IOREAD       = 0x5D;
    //! COMstatus取得
    public  static final int DEVICE_CMD_COM_STATUS       = 0x5E;

    //! MCROpen
    public  static final int DEVICE_CMD_MCR_OPEN         = 0x30;
    //! MCRClose
    public  static final int DEVICE_CMD_MCR_CLOSE        = 0x31;
    //! MCRデータread
    public  static final int DEVICE_CMD_MCR_DATAREAD     = 0x32;

    //! IOCOpen
    public  static final int DEVICE_CMD_IOC_OPEN         = 0x70;
    //! IOCClose
    public  static final int DEVICE_CMD_IOC_CLOSE        = 0x71;
    //! IPL初期化
    public  static final int DEVICE_CMD_IOC_IPLINIT      = 0x72;
    //! IOC IPL
    public  static final int DEVICE_CMD_IOC_IPLIOC       = 0x73;
    //! CG IPL
    public  static final int DEVICE_CMD_IOC_IPLCG        = 0x74;
    //! 電源停止
    public  static final int DEVICE_CMD_IOC_RESETPOWER   = 0x78;
    //! 電源起動
    public  static final int DEVICE_CMD_IOC_SETPOWER     = 0x77;
    //! powerstatus取得
    public  static final int DEVICE_CMD_IOC_GETPOWER     = 0x79;
    //! verstatus取得
    public  static final int DEVICE_CMD_IOC_VERSION      = 0x7A;
    //! IOCstatus取得
    public  static final int DEVICE_CMD_IOC_STATUS       = 0x7B;
    //! 表示灯取得
    public  static final int DEVICE_CMD_IOC_GETINDICATION = 0x7C;
    //! 表示灯リセット
    public  static final int DEVICE_CMD_IOC_RESETINDICATION =0x7D;
    //! Check CG
    public  static final int DEVICE_CMD_IOC_CHECKCG = 0x76;
    //! Check IOC
    public  static final int DEVICE_CMD_IOC_CHECKIOC = 0x75;
    //! 表示灯マスク
    public  static final int DEVICE_CMD_IOC_MASKINDICATION = 0x7E;
    //! Reset IOC
    public  static final int DEVICE_CMD_IOC_IOCRESET = 0x81;
    //! Init IPL boot
    public  static final int DEVICE_CMD_IOC_IPLBOOTER = 0x80;
    //! GUI排他
    public  static final int DEVICE_CMD_IOC_EXCLUSION = 0x7F;

    //! LCDOpen
    public  static final int DEVICE_CMD_LCD_OPEN         = 0x20;
    //! LCDClose
    public  static final int DEVICE_CMD_LCD_CLOSE        = 0x21;
    //! LCDDisplay/消灯
    public  static final int DEVICE_CMD_LCD_DISPLAY      = 0x22;
    //! LCD背景光制御
    public  static final int DEVICE_CMD_LCD_BACKLIGHT    = 0x23;
    //! LCD浓度制御
    public  static final int DEVICE_CMD_LCD_CONTRAST     = 0x24;
    //! LCD電源on時の畫面制御
    public  static final int DEVICE_CMD_LCD_POWERDEFAULT = 0x25;
    //! LCD節電
    public  static final int DEVICE_CMD_LCD_SLEEP        = 0x26;

    //! インラインOpen
    public  static final int DEVICE_CMD_INLINE_OPEN       = 0xFA;
    //! インラインClose
    public  static final int DEVICE_CMD_INLINE_CLOSE      = 0xFB;
    //! インライン制御
    public  static final int DEVICE_CMD_INLINE_CONTROL    = 0xFC;
    //! サービス制御
    public  static final int DEVICE_CMD_SERV_CONTROL      = 0xFD;
    //! IOCD制御
    public  static final int DEVICE_CMD_IOCD_CONTROL      = 0xFE;

    //! Printer Open
    public  static final int DEVICE_CMD_PRINT_OPEN        = 0x60;
    //! Printer Close
    public  static final int DEVICE_CMD_PRINT_CLOSE       = 0x61;
    //! Printer 印字実行
    public  static final int DEVICE_CMD_PRINT_PRINT       = 0x62;
    //! Printer グラフィック情報書き込み
    public  static final int DEVICE_CMD_PRINT_GRAPHIC     = 0x63;
    //! Printer ステータス情報取得
    public  static final int DEVICE_CMD_PRINT_STATUS      = 0x64;
    //! Printer 終了ステータス取得
    public  static final int DEVICE_CMD_PRINT_ENDSTATUS   = 0x65;
    //! Printer 印字バッファクリア
    public  static final int DEVICE_CMD_PRINT_BUFCLEAR    = 0x66;
    //! Printer 紙カッター初期化
    public  static final int DEVICE_CMD_PRINT_INIT        = 0x67;
    //! Printer グラフィック排他
    public  static final int DEVICE_CMD_PRINT_EXCLUSION   = 0x68;

    //! 共通デバイスHandle
    public  static final int DEVICE_MODE_COMMON       = 1;
    //! 排他デバイスHandle
    public  static final int DEVICE_MODE_EXCLUSIVE    = 2;

    //! データwriteなし
    public  static final int DEVICE_FLAG_NORMAL         = 0;
    //! データwrite（デバイスhandle解放しない）
    public  static final int DEVICE_FLAG_START          = 1;
    //! データwrite（デバイスhandle解放あり）
    public  static final int DEVICE_FLAG_END            = 2;
    //! デバイス共通handleか否かのチェック
    public  static final int DEVICE_FLAG_COMMON         = 4;

    //! ステータス出力データ長
    public  static final int DEVICE_BUFLEN_64    = 64;
    //! 256バイトバッファ長
    public  static final int DEVICE_BUFLEN_256   = 256;

    //! ローカルホスト
    public  static final String DEVICE_HOST_LOCALHOST = "localhost";

    /**
     * Device handle, which is 0 until an open reply provides one; DeviceClient refuses non-open
     * commands while it is 0.
     */
    private int    fd;
    /**
     * Target host for each socket: null until open, and "localhost" when open was given null.
     */
    private String hostname;
    /**
     * Reply data length from the most recent ioctl.
     */
    private int    responseLen;

    /** 
     * コンストラクタ
     */
    public DeviceCommon(){
        // A new instance has no handle and no host, so open must come first.
        cominit();
    }
    /** 
     * 初期化
     * @return Integer
     */
    private int cominit(){
        // Runs after a failed open and after every close, returning the instance to the state of a
        // new one.
        hostname    = null;
        fd          = 0;
        responseLen = 0;
        return 0;
    }
    /** 
     * 接続要求（Open）
     * @param command
     * @param mode
     * @param hostname
     * @return Integer
     */
    public int open(int command, int mode, String hostname){
        //変数宣言
        int flg;
        //フラグセット
        switch (mode){
            // Common mode sends flag 4 (DEVICE_FLAG_COMMON) with the open command, while exclusive
            // mode sends flag 0.
            case DEVICE_MODE_COMMON:
                flg = DEVICE_FLAG_COMMON;
                break;
            case DEVICE_MODE_EXCLUSIVE:
                flg = DEVICE_FLAG_NORMAL;
                break;
            default:
                // Any other mode fails with -1 before anything is stored or sent.
                return DEVICE_STAT_PARAMETER;
        }
        //コネクションOpenの為のパラメータ情報を準備
        byte[]  senddata = new byte[DEVICE_BUFLEN_64];
        // Open sends no payload (length 0); the 64-byte reply area is used only for ioctl's
        // parsing and is not returned.
        byte[]  recvdata = new byte[DEVICE_BUFLEN_64];
        //ホスト名未指定の場合、localhostとみなす
        if (hostname == null){
            // With "localhost", DeviceClient marks the request as local (source byte 0); any other
            // name marks it as host.
            this.hostname = DEVICE_HOST_LOCALHOST;
        }
        else{
            this.hostname = hostname;
        }
        // fd is 0 on a new instance, so this ioctl stores the handle from the open reply when it
        // succeeds.
        int stat = ioctl(command,flg,senddata,0,recvdata);
        if ( stat != DEVICE_STAT_SUCCESS){
            // On failure the host and any handle are cleared, so a later call acts as on a new
            // instance.
            cominit();
        }
        return stat;
    }
    /** 
     * 切断要求（Close）
     * @param command
     * @return Integer
     */
    public int close(int command){
        //コネクションCloseの為のパラメータ情報を準備
        byte[]  senddata = new byte[DEVICE_BUFLEN_64];
        byte[]  recvdata = new byte[DEVICE_BUFLEN_64];
        int stat;
        // The close command carries the current handle and no payload.
        stat = ioctl(command,DEVICE_FLAG_NORMAL,senddata,0,recvdata);
        // State is cleared even when close fails, so the old handle is not sent again.
        cominit();
        return stat;
    }
    /** 
     * デバイスsocket送信
     * @param command
     * @param flg
     * @param senddata
     * @param sendlen
     * @param recvdata
     * @return Integer
     */
    public int ioctl(int command,int flg,byte[] senddata, int sendlen,byte[] recvdata){
        int                 retcode = DEVICE_STAT_SUCCESS;
        //クライアント生成
        DeviceClient client = new DeviceClient();
        // Each call makes a new DeviceClient, so nothing survives between calls except what is
        // copied back here.
        retcode = client.writeCommand(this.fd,command,flg,senddata,sendlen,recvdata,this.hostname);
        // responseLen is copied on every call; it is 0 when DeviceClient parsed no reply.
        this.responseLen = client.getresponseLen();
        // The handle is taken only while none is stored, and once set it is kept until cominit.
        // getfdsave returns 0 unless the command was an open, so other commands leave fd
        // unchanged.
        if ((retcode == DEVICE_STAT_SUCCESS) && (fd ==0)){
            this.fd  = client.getfdsave();
        }
        return retcode;
    }
    /** 
     * 応答データ長取得
     * @return Integer
     */
    public int getresponseLen(){
        return (responseLen);
    }
}
