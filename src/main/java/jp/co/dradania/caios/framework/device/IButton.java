/*
 * Reads an iButton through a DeviceCommon session with commands 0x40 (open), 0x41 (close) and 0x42
 * (read), using the same open-flag guard as the other device classes. readData returns true only
 * when the read succeeds and bit 0 of the first reply byte is set. In that case it copies the
 * first nine reply bytes to the caller.
 */
package jp.co.dradania.caios.framework.device;

/**
 * iButton操作クラス
 */
public class IButton {

    //! IButton Open
    private static final int DEVICE_CMD_OPEN = 0x40;
    //! IButton Close
    private static final int DEVICE_CMD_CLOSE = 0x41;
    //! IButtonデータread
    private static final int DEVICE_CMD_READ = 0x42;

    //! IButtonデータlen（Byte）
    public static final int IBUTTON_LEN_DATA = 9;

    //! データstatusＯＦＦ
    public static final int IBUTTON_DATA_OFF = 0x00;
    //! データstatusＯＮ
    public static final int IBUTTON_DATA_ON = 0x01;

    //! 『共通』デバイスライブラリクラス
    private DeviceCommon DevCom;
    //! Open状態フラグ
    private int DevComFlag;

    /**
     * コンストラクタ
     */
    public IButton(){
        ibinit();
    }

    /**
     * 初期化
     * @return int
     */
    private int ibinit(){
        //Open状態クリア
        DevComFlag = 0;
        return 0;
    }

    /**
     * 接続要求（Open）
     * @param mode
     * @param hostname
     * @return int
     */
    public int open(int mode,String hostname){
        //Openフラグクリア
        int DevOpenFlag;
        //共通クラス生成
        DevCom = new DeviceCommon();
        //Open指示
        DevOpenFlag = DevCom.open(DEVICE_CMD_OPEN,mode,hostname);
        //Open状態セット
        DevComFlag = 1;
        //エラーの場合Openフラグ戻し
        if (DevOpenFlag != DeviceCommon.DEVICE_STAT_SUCCESS){
            // A failed open returns the flag to 0, so readData keeps returning false.
            ibinit();
        }
        //ステータスセット
        return DevOpenFlag;
    }

    /**
     * 切断要求（Close）
     * @return int
     */
    public int close(){
        //クローズフラグクリア
        int DevCloseFlag = DeviceCommon.DEVICE_STAT_SUCCESS;
        //Open済み？
        if (DevComFlag == 0){
            DevCloseFlag = DeviceCommon.DEVICE_STAT_OPEN;
        }else{
            //Close指示
            DevCloseFlag = DevCom.close(DEVICE_CMD_CLOSE);
            //正常終了の場合は情報クリア
            if (DevCloseFlag == DeviceCommon.DEVICE_STAT_SUCCESS){
                // The flag is cleared only when the close command succeeds.
                ibinit();
            }
        }
        //ステータスセット
        return DevCloseFlag;
    }

    /**
     * iButtonデータRead
     * @param  data
     * @return boolean
     */
    public boolean readData(byte[] data){
        //OPEN状況フラグをクリアして、Open済み？
        boolean DevReadFlag = false;
        // false is also returned when the device is not open or the read command fails, and the
        // caller cannot tell these cases apart.
        if (DevComFlag != 0){
            //送受信データエリア
            byte[] setdata      = new byte[DeviceCommon.DEVICE_BUFLEN_64];
            byte[] readdata     = new byte[DeviceCommon.DEVICE_BUFLEN_64];
            //データ読み出し指示
            int     DevCmdRead = DevCom.ioctl(DEVICE_CMD_READ,
                                        DeviceCommon.DEVICE_FLAG_NORMAL,
                                        setdata,
                                        0,
                                        readdata);
            //読み出し正常終了？
            if (DevCmdRead == DeviceCommon.DEVICE_STAT_SUCCESS){
                // Bit 0 of reply byte 0 marks that data is present; when it is clear, data is left
                // unchanged and false is returned.
                if ((readdata[0] & 0x01) != 0){
                    // Copies IBUTTON_LEN_DATA (9) bytes starting with the status byte itself, so
                    // data must hold at least 9 bytes and data[0] receives the status.
                    for(int loopindex=0;loopindex< IBUTTON_LEN_DATA;loopindex++){
                        data[loopindex]   = readdata[loopindex];
                    }
                    DevReadFlag   = true;
                }
            }
        }
        //ステータスセット
        return DevReadFlag;
    }
}
