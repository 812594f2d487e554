/*
 * Drives the built-in printer by sending command codes 0x60 to 0x68 through a DeviceCommon
 * instance, which owns the device handle and host name. open must succeed first: it creates a
 * fresh DeviceCommon and sets the open flag. While that flag is 0, every other method returns
 * DEVICE_STAT_OPEN (-3) without contacting the device. Each operation copies caller data into a
 * fresh buffer, passes it to DeviceCommon.ioctl with a 64-byte reply area, and returns ioctl's
 * status code unchanged. writeGraphic is the exception: it splits its data into 1080-byte pieces
 * and sends them between an exclusion command carrying 1 and one carrying 0.
 */
package jp.co.dradania.caios.framework.device;

/**
 * ビルトインプリンタ操作クラス
 */
public class BuildinPrinter {

    //! プリンタOpen
    private static final int DEVICE_CMD_OPEN = 0x60;
    //! プリンタClose
    private static final int DEVICE_CMD_CLOSE = 0x61;
    //! 印字実行
    private static final int DEVICE_CMD_PRINT = 0x62;
    //! グラフィック情報書き込み
    private static final int DEVICE_CMD_GRAPHIC = 0x63;
    //! ステータス情報取得
    private static final int DEVICE_CMD_STATUS = 0x64;
    //! 終了ステータス取得
    private static final int DEVICE_CMD_ENDSTATUS = 0x65;
    //! 印字バッファクリア
    private static final int DEVICE_CMD_BUFCLEAR = 0x66;
    //! 紙カッター初期化
    private static final int DEVICE_CMD_INIT = 0x67;
    //! グラフィック排他
    private static final int DEVICE_CMD_EXCLUSION = 0x68;

    //! データ長
    public static final int PRINT_LEN_72576 = 72576;

    //! データ長（1回の送信単位は1080）
    public static final int PRINT_LEN_1080  = 1080 ;
    public static final int PRINT_LEN_216   = 216;

    //! 『共通』デバイスライブラリクラス
    private DeviceCommon DevCom;
    //! Open状態フラグ
    private int          DevComFlag;

    /** 
     * コンストラクタ
     */
    public BuildinPrinter(){
        // The object starts closed, so every call before open reports DEVICE_STAT_OPEN.
        bpinit();
    }

    /** 
     * 初期化
     * @return Integer
     */
    private int bpinit(){
        //Open状態クリア
        DevComFlag  = 0;
        // Only the open flag is reset; the DeviceCommon reference is left in place and is replaced
        // by the next open.
        return 0;
    }   

    /** 
     * 接続要求（Open）
     * @param mode
     * @param hostname
     * @return Integer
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
            // A failed open puts the flag back to 0, so the error from DeviceCommon (for example
            // -1 for an unknown mode) leaves the printer closed; the flag stays 1 only on success.
            bpinit();
        }
        //ステータスセット
        return DevOpenFlag;
    }
    /** 
     * 切断要求（Close）
     * @return Integer
     */
    public int close(){
        //クローズフラグクリア
        int DevCloseFlag = DeviceCommon.DEVICE_STAT_SUCCESS;
        //Open済み？
        if (DevComFlag == 0){
            // Closing a printer that is not open is reported here rather than sent to the device.
            DevCloseFlag = DeviceCommon.DEVICE_STAT_OPEN;
        }else{
            //Close指示
            DevCloseFlag = DevCom.close(DEVICE_CMD_CLOSE);
            //正常終了の場合は情報クリア
            if (DevCloseFlag == DeviceCommon.DEVICE_STAT_SUCCESS){
                // The flag is cleared only when the close command succeeds; on failure it stays 1.
                bpinit();
            }
        }
        //ステータスセット
        return DevCloseFlag;
    }
    /** 
     * 印字実行（Print）
     * @param  data
     * @param  datlen
     * @return Integer
     */
    public int print(byte[] data,int datlen){
        //印字フラグクリア
        int DevPrintFlag = DeviceCommon.DEVICE_STAT_SUCCESS;
        //Open済み？
        if (DevComFlag == 0){
            DevPrintFlag = DeviceCommon.DEVICE_STAT_OPEN;
        }else{
            // The sent length is the smaller of datlen and the array length, so a datlen of 500
            // with a 300-byte array sends 300 bytes.
            int setlen = datlen;
            if (data.length < datlen){
                setlen = data.length;
            }
            //書き込みデータエリア
            byte[] setdata     = new byte[setlen];
            //読み込みデータエリア
            byte[] readdata    = new byte[DeviceCommon.DEVICE_BUFLEN_64];
            // Only the first setlen bytes are copied, so the buffer handed to ioctl is exactly as
            // long as the length written into the request header.
            for(int loopindex=0;loopindex< setlen;loopindex++){
                setdata[loopindex]   = data[loopindex];
            }
            //印字指示
            DevPrintFlag = DevCom.ioctl(DEVICE_CMD_PRINT,
                                        DeviceCommon.DEVICE_FLAG_NORMAL,
                                        setdata,
                                        setlen,
                                        readdata);
        }   
        //ステータスセット
        return DevPrintFlag;
    }
    /** 
     * グラフィック書き込み（WriteGraphic）
     * @param  data
     * @param  datlen
     * @return Integer
     */
    public int writeGraphic(byte[] data,int datlen){
        //書き込みフラグクリア
        int DevWriteFlag = DeviceCommon.DEVICE_STAT_SUCCESS;

        //Open済み？
        if (DevComFlag == 0){
            DevWriteFlag = DeviceCommon.DEVICE_STAT_OPEN;
        }else{
        
            //排他制御用データエリア
            byte[] exdata      = new byte[PRINT_LEN_1080];
            //読み込みデータエリア
            byte[] readdata    = new byte[DeviceCommon.DEVICE_BUFLEN_64];
            // Byte 0 set to 1 is the only payload byte of the first exclusion command (length 1);
            // the rest of the 1080-byte area is not sent.
            exdata[0]   = 1;
            DevWriteFlag = DevCom.ioctl(DEVICE_CMD_EXCLUSION,
                                        DeviceCommon.DEVICE_FLAG_NORMAL,
                                        exdata,
                                        1,
                                        readdata);
            // Graphic data is sent only if the exclusion command succeeded; otherwise its error is
            // returned and no release command follows.
            if (DevWriteFlag == DeviceCommon.DEVICE_STAT_SUCCESS){
                int setflag = DeviceCommon.DEVICE_FLAG_COMMON;
                // Uses the same clamp as print: totallen is min(datlen, data.length), and a
                // totallen of 0 skips the loop and goes straight to the release command.
                int totallen = datlen;
                if (data.length < datlen){
                    totallen = data.length;
                }
                int setlen;
                // nowlen counts the bytes the device has already accepted and is also the read
                // offset into data for the next piece.
                int nowlen = 0;
                
                // Each pass sends at most PRINT_LEN_1080 bytes and picks its flag from whether it
                // is the first piece and whether more than 1080 bytes remain; for 2500 bytes the
                // pieces are 1080 with START, 1080 with NORMAL and 340 with END.
                while(nowlen < totallen){
                    //初回データ送信?
                    if (nowlen == 0){
                        //残りが1080超？
                        if( ((totallen - nowlen) > PRINT_LEN_1080)){
                            setflag = DeviceCommon.DEVICE_FLAG_START;
                            setlen  = PRINT_LEN_1080;
                        }
                        else{
                            //1回で全データ送信
                            setflag = DeviceCommon.DEVICE_FLAG_END | DeviceCommon.DEVICE_FLAG_START;
                            // A transfer that fits in one piece carries START and END together
                            // (value 3); for example, 500 bytes are sent in a single call.
                            setlen = totallen - nowlen;
                        }
                    }else{
                        //残りが1080超？（超えなければ最終データ送信）
                        if( ((totallen - nowlen) > PRINT_LEN_1080) ){
                            setflag = DeviceCommon.DEVICE_FLAG_NORMAL;
                            setlen  = PRINT_LEN_1080;
                        }
                        else{
                            // The last piece of a multi-piece transfer carries END alone.
                            setflag = DeviceCommon.DEVICE_FLAG_END;
                            setlen = totallen - nowlen;
                        }
                    }
                
                    //書き込みデータエリア
                    byte[] setdata     = new byte[setlen];
                    // Copies data[nowlen .. nowlen+setlen) into a buffer of exactly setlen bytes.
                    for(int loopindex=0;loopindex< setlen;loopindex++){
                        setdata[loopindex]   = data[nowlen + loopindex];
                    }
                    //Command送信
                    DevWriteFlag = DevCom.ioctl(DEVICE_CMD_GRAPHIC,
                                                setflag,
                                                setdata,
                                                setlen,
                                                readdata);
                    // Stops at the first failed piece without advancing nowlen, and that error
                    // becomes the return value.
                    if (DevWriteFlag != DeviceCommon.DEVICE_STAT_SUCCESS){
                        break;
                    }
                    nowlen = nowlen + setlen;
                }
                // The release command (byte 0) is sent after the loop whether it finished or
                // broke. Its status is ignored, so the caller sees the graphic transfer's result.
                exdata[0]   = 0;
                DevCom.ioctl(DEVICE_CMD_EXCLUSION,
                             DeviceCommon.DEVICE_FLAG_NORMAL,
                             exdata,
                             1,
                             readdata);
            }
        }
        return DevWriteFlag;
    }

    /** 
     * ステータス取得（ステータス）
     * @param  data
     * @return Integer
     */
    public int getStatus(byte[] data){
        //ステータス取得フラグクリア
        int DevGetStatusFlag = DeviceCommon.DEVICE_STAT_SUCCESS;
        //Open済み？
        if (DevComFlag == 0){
            DevGetStatusFlag = DeviceCommon.DEVICE_STAT_OPEN;
        }else{
            //書き込みデータエリア
            byte[] setdata      = new byte[DeviceCommon.DEVICE_BUFLEN_64];
            //読み込みデータエリア
            byte[] readdata     = new byte[DeviceCommon.DEVICE_BUFLEN_64];
            //ステータス取得指示
            DevGetStatusFlag = DevCom.ioctl(DEVICE_CMD_STATUS,
                                            DeviceCommon.DEVICE_FLAG_NORMAL,
                                            setdata,
                                            0,
                                            readdata);
            // On success the first four reply bytes are copied into data, which must hold at least
            // four bytes; on failure data is left as it was.
            if (DevGetStatusFlag == DeviceCommon.DEVICE_STAT_SUCCESS){
                for(int loopindex=0;loopindex< 4;loopindex++){
                    data[loopindex]   = readdata[loopindex];
                }
            }
        }
        return DevGetStatusFlag;
    }

    /** 
     * ステータス取得（終了ステータス）
     * @param  data
     * @return Integer
     */
    public int getEndStatus(byte[] data){
        //ステータス取得フラグクリア
        int DevGetStatusFlag = DeviceCommon.DEVICE_STAT_SUCCESS;
        //Open済み？
        if (DevComFlag == 0){
            DevGetStatusFlag = DeviceCommon.DEVICE_STAT_OPEN;
        }else{
            //書き込みデータエリア
            byte[] setdata      = new byte[DeviceCommon.DEVICE_BUFLEN_64];
            //読み込みデータエリア
            byte[] readdata     = new byte[DeviceCommon.DEVICE_BUFLEN_64];
            //ステータス取得指示
            DevGetStatusFlag = DevCom.ioctl(DEVICE_CMD_ENDSTATUS,
                                            DeviceCommon.DEVICE_FLAG_NORMAL,
                                            setdata,
                                            0,
                                            readdata);
            // Makes the same 4-byte copy as getStatus, taken from the end-status reply.
            if (DevGetStatusFlag == DeviceCommon.DEVICE_STAT_SUCCESS){
                for(int loopindex=0;loopindex< 4;loopindex++){
                    data[loopindex]   = readdata[loopindex];
                }
            }
        }
        return DevGetStatusFlag;
    }



    /** 
     * 印字バッファクリア（InitPrint）
     * @return Integer
     */
    public int initPrint(){
        //Buffer Clearフラグクリア
        int DevBufferClearFlag = DeviceCommon.DEVICE_STAT_SUCCESS;

        //Open済み？
        if (DevComFlag == 0){
            DevBufferClearFlag = DeviceCommon.DEVICE_STAT_OPEN;
        }else{
            //書き込みデータエリア
            byte[] setdata      = new byte[DeviceCommon.DEVICE_BUFLEN_64];
            //読み込みデータエリア
            byte[] readdata     = new byte[DeviceCommon.DEVICE_BUFLEN_64];
            //バッファクリア指示
            DevBufferClearFlag = DevCom.ioctl(DEVICE_CMD_BUFCLEAR,
                                              DeviceCommon.DEVICE_FLAG_NORMAL,
                                              setdata,
                                              0,
                                              readdata);
       }
       // Buffer clear sends a zero-length request; the reply bytes are discarded and only the
       // status code, or -3 when not open, is returned.
       return DevBufferClearFlag;
    }

    /** 
     * 紙カッター初期化（InitCutter）
     * @return Integer
     */
    public int initCutter(){
        //InitCutterフラグクリア
        int DevInitCutterFlag = DeviceCommon.DEVICE_STAT_SUCCESS;

        //Open済み？
        if (DevComFlag == 0){
            DevInitCutterFlag = DeviceCommon.DEVICE_STAT_OPEN;
        }else{
            //書き込みデータエリア
            byte[] setdata      = new byte[DeviceCommon.DEVICE_BUFLEN_64];
            //読み込みデータエリア
            byte[] readdata     = new byte[DeviceCommon.DEVICE_BUFLEN_64];
            //カッター初期化指示
            DevInitCutterFlag = DevCom.ioctl(DEVICE_CMD_INIT,
                                             DeviceCommon.DEVICE_FLAG_NORMAL,
                                             setdata,
                                             0,
                                             readdata);
       }
       // As with buffer clear, the reply is discarded and only the status reaches the caller.
       return DevInitCutterFlag;
    }


}
