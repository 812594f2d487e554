package jp.co.dradania.caios.framework.device;

/**
 * マグネティックカード(MCR)を制御するためのクラス.
 *
 *
 */
public class Mcr {


    /**
     * These sizes also fix where each track sits in the read buffer, one after another.
     */
    public static final int MCR_LEN_TRACK1 = 78;        // トラック1の読み取りバッファサイズ(byte)
    public static final int MCR_LEN_TRACK2 = 39;        // トラック2の読み取りバッファサイズ(byte)
    public static final int MCR_LEN_TRACK3 = 71;        // トラック3の読み取りバッファサイズ(byte)




    private DeviceCommon DevCom;
    // デバイスオープンフラグ
    // open 時 1, close 時 0 で設定される
    private int DevComFlag;

    /*--------------------*
     *          定数      *
     *--------------------*/

    /* デバイスドライバに渡すコマンド・オプションコード */
    private static final int  DEVICE_CMD_OPEN    = 0x30;
    private static final int  DEVICE_CMD_CLOSE   = 0x31;
    private static final int  DEVICE_CMD_READ    = 0x32;

    /*--------------------*
     *          関数      *
     *--------------------*/

    /**
     * コンストラクタ.
     *
     */
    public Mcr() {

        // 初期化
        mcrinit();
    }


    /*
     * MCR_init
     * 機能   ：MCR のクラスメンバー変数使用フラグを初期化する。
     * 返値   ：0 = 成功
     */
    private int mcrinit() {

        // デバイスオープンフラグの初期化
        DevComFlag = 0;

        return 0;
    }


    /**
     * デバイスのオープン（デバイス共通クラスのオープンを行う）
     *
     * @param mode     オープンモード
     * @param hostname ホスト名
     *
     * @return          オープン結果
     *                  0 = 成功
     *                 非0 = エラー
     */
    public int open(int mode, String hostname) {


        // デバイスコモンクラスの生成
        DevCom = new DeviceCommon();


        int res = DevCom.open(DEVICE_CMD_OPEN, mode, hostname);

        if (res != 0) {
            // 変数を初期化
            mcrinit();
            return res;
        }

        // デバイスオープンフラグを１にする
        DevComFlag = 1;

        return res;
    }


    /**
     * デバイスのクローズ（デバイス共通クラスのクローズを行う）
     *
     * @return               クローズ結果
     *                       0 = 成功
     *                      非0 = エラー
     *
     */
    public int close() {

        // -3 is returned when close is called without a successful open.
        int res = DeviceCommon.DEVICE_STAT_OPEN;

        // デバイスオープンを確認する
        // 変数使用フラグが0の場合、そのまま終了する
        if (DevComFlag == 0) {
            return res;
        }

        // デバイスコモンクラスのクローズ
        res = DevCom.close(DEVICE_CMD_CLOSE);


        // If the close fails, the open flag stays set, so close can be retried.
        if (res == 0) {
            // 変数を初期化
            mcrinit();
        }

        return res;
    }


    /**
     * リードコマンド発行
     *
     * @param trk1      取得したトラック１情報
     * @param trk2      取得したトラック２情報
     * @param trk3      取得したトラック３情報
     *
     * @return          読み取り結果
     *                  true = 成功
     *                  false = 未オープンまたは読み取りエラー
     */
    public boolean readData(byte[] trk1, byte[] trk2, byte[] trk3) {

        // The send buffer is all zeros, and the receive buffer must hold 78+39+71=188 bytes. 256
        // covers that.
        final int sbuffsize = DeviceCommon.DEVICE_BUFLEN_64;
        final int rbuffsize = DeviceCommon.DEVICE_BUFLEN_256;
        final int trk1p = 0;
        final int trk2p = MCR_LEN_TRACK1;
        // Track 3 starts at 78+39=117, and track 2 starts at 78.
        final int trk3p = MCR_LEN_TRACK1 + MCR_LEN_TRACK2;


        // デバイスオープンフラグを確認する
        // 使用フラグが0の場合、エラー
        if (DevComFlag == 0) {
            return false;
        }
        // 送受信バッファ
        byte [] sbuff = new byte [sbuffsize];
        byte [] rbuff = new byte [rbuffsize];

        // データ読み込み
        int res = DevCom.ioctl(DEVICE_CMD_READ, DeviceCommon.DEVICE_FLAG_NORMAL, sbuff, 0, rbuff);
        // On failure the caller's arrays are left untouched.
        if (res != 0) {
            return false;
        } else {
            // The caller's arrays must be at least MCR_LEN_TRACK1/2/3 bytes long, or this throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < MCR_LEN_TRACK1; i++) {
                trk1[i] = rbuff[i + trk1p];
            }
            for (int i = 0; i < MCR_LEN_TRACK2; i++) {
                trk2[i] = rbuff[i + trk2p];
            }
            for (int i = 0; i < MCR_LEN_TRACK3; i++) {
                trk3[i] = rbuff[i + trk3p];
            }
            return true;
        }
    }

}
