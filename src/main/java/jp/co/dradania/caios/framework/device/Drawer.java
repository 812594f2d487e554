/*
 * Controls cash drawers through a DeviceCommon session: open starts it with command 0x10, close
 * ends it with 0x11, setOpen sends 0x12 with the drawer number, and getStatus sends 0x13 and tests
 * a bit of the reply. As in the other device classes, an open flag that stays set only after a
 * successful open guards every other call. Without it, those calls return DEVICE_STAT_OPEN or
 * false. Only drawer numbers 1 and 2 pass the checks in setOpen and getStatus.
 */
package jp.co.dradania.caios.framework.device;

/**
 * 引き出し操作クラス
 */
public class Drawer {
    //! Open
    private static final int DEVICE_CMD_OPEN    = 0x10;
    //! close
    private static final int DEVICE_CMD_CLOSE   = 0x11;
    //! 引き出しオープン
    private static final int DEVICE_CMD_SET     = 0x12;
    //! 引き出しstatus取得
    private static final int DEVICE_CMD_STATUS  = 0x13;

    //! デバイスstatus（引き出しNo1）
    public static final int DEVICE_DRAWER_STATUS_NO1    = 0x01;
    //! デバイスstatus（引き出しNo2）
    public static final int DEVICE_DRAWER_STATUS_NO2    = 0x02;
    //! デバイスstatus（引き出しNo3）
    public static final int DEVICE_DRAWER_STATUS_NO3    = 0x04;
    //! デバイスstatus（引き出しNo4）
    public static final int DEVICE_DRAWER_STATUS_NO4    = 0x08;

    //! デバイス引き出しOpenset数値（引き出しNo1）
    public static final int DEVICE_DRAWER_NO1           = 0x01;
    //! デバイス引き出しOpenset数値（引き出しNo2）
    public static final int DEVICE_DRAWER_NO2           = 0x02;
    //! デバイス引き出しOpenset数値（引き出しNo3）
    public static final int DEVICE_DRAWER_NO3           = 0x03;
    //! デバイス引き出しOpenset数値（引き出しNo4）
    public static final int DEVICE_DRAWER_NO4           = 0x04;

    //! 『共通』デバイスライブラリクラス
    private DeviceCommon DevCom;
    //! Open状態フラグ
    private int          DevComFlag;

    /**
     * コンストラクタ
     */
    public Drawer(){
        // Starts closed, so setOpen and getStatus refuse until open succeeds.
        drinit();
    }

    /**
     * 初期化
     * @return int
     */
    private int drinit(){
        //Open状態クリア
        DevComFlag  = 0;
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
        DevComFlag  = 1;
        //エラーの場合Openフラグ戻し
        if (DevOpenFlag != DeviceCommon.DEVICE_STAT_SUCCESS){
            // A failed open clears the flag again and returns DeviceCommon's error, e.g. -1 for an
            // unknown mode.
            drinit();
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
            //コネクションClose指示
            DevCloseFlag = DevCom.close(DEVICE_CMD_CLOSE);
            //正常終了の場合は情報クリア
            if (DevCloseFlag == DeviceCommon.DEVICE_STAT_SUCCESS){
                // The flag is cleared only on success; a failed close leaves it at 1.
                drinit();
            }
        }
        //ステータスセット
        return DevCloseFlag;
    }

    /**
     * 引き出しオープン
     * @param  drawerNo
     * @return int
     */
    public int setOpen(int drawerNo){
        //オープンフラグクリア
        int DevSetOpenFlag = DeviceCommon.DEVICE_STAT_SUCCESS;
        //Open済み？
        if (DevComFlag == 0){
            DevSetOpenFlag = DeviceCommon.DEVICE_STAT_OPEN;
        }else{
            //Parameterチェック
            if ((drawerNo != DEVICE_DRAWER_NO1) && (drawerNo != DEVICE_DRAWER_NO2)){
                // Numbers other than 1 and 2, including 3 and 4, return -1 without contacting the
                // device.
                DevSetOpenFlag = DeviceCommon.DEVICE_STAT_PARAMETER;
            }else{
                // The request payload is the drawer number in byte 0 with length 1; the reply is
                // not examined.
                byte[] setdata      = new byte[DeviceCommon.DEVICE_BUFLEN_64];
                byte[] readdata     = new byte[DeviceCommon.DEVICE_BUFLEN_64];
                //作成
                setdata[0]   = (byte)drawerNo;
                //オープン指示
                DevSetOpenFlag = DevCom.ioctl(DEVICE_CMD_SET,
                                        DeviceCommon.DEVICE_FLAG_NORMAL,
                                        setdata,
                                        1,
                                        readdata);
            }
        }
        //ステータスセット
        return DevSetOpenFlag;
    }

    /**
     * 引き出しstatus取得
     * @param  drawerNo
     * @return boolean
     */
    public boolean getStatus(int drawerNo){
        //OPEN状況フラグをクリアして、Open済み？
        boolean DevStatusFlag = false;
        // false covers several cases: not open, a drawer number other than 1 or 2, a failed status
        // command, or the drawer's bit being clear.
        if (DevComFlag != 0){

            //Parameterチェック（引き出しNo1、No2のみ）
            if ((drawerNo == DEVICE_DRAWER_NO1) || (drawerNo == DEVICE_DRAWER_NO2)){
                byte[] setdata      = new byte[DeviceCommon.DEVICE_BUFLEN_64];
                byte[] readdata     = new byte[DeviceCommon.DEVICE_BUFLEN_64];
                //ステータス取得指示
                int     DevCmdStatus = DevCom.ioctl(DEVICE_CMD_STATUS,
                                        DeviceCommon.DEVICE_FLAG_NORMAL,
                                        setdata,
                                        0,
                                        readdata);
                //ステータス正常終了？
                if (DevCmdStatus == DeviceCommon.DEVICE_STAT_SUCCESS){
                    int      drawersts;
                    // Maps the drawer number to its bit in reply byte 0, so 1 maps to 0x01 and 2
                    // maps to 0x02.
                    switch (drawerNo){
                        case DEVICE_DRAWER_NO1:
                            drawersts = DEVICE_DRAWER_STATUS_NO1;
                            break;
                        case DEVICE_DRAWER_NO2:
                            drawersts = DEVICE_DRAWER_STATUS_NO2;
                            break;
                        case DEVICE_DRAWER_NO3:
                            drawersts = DEVICE_DRAWER_STATUS_NO3;
                            break;
                        case DEVICE_DRAWER_NO4:
                            drawersts = DEVICE_DRAWER_STATUS_NO4;
                            break;
                        default:
                            return DevStatusFlag;
                    }
                    // A set bit gives true; for drawer 2 and reply byte 0x03, 0x03 & 0x02 is
                    // non-zero.
                    if ((readdata[0] & drawersts) != 0){
                        DevStatusFlag = true;
                    }
                }
            }
        }
        //ステータスセット
        return DevStatusFlag;
    }
}
