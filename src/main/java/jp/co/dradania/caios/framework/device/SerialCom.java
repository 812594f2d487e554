package jp.co.dradania.caios.framework.device;

public class SerialCom {

	// ＣＯＭ１
	public static final int SERIAL_TYPE_COM1 = 0x0001;
	// ＣＯＭ２
	public static final int SERIAL_TYPE_COM2 = 0x0002;
	// ＣＯＭ３
	public static final int SERIAL_TYPE_COM3 = 0x0003;
	// ＣＯＭ４
	public static final int SERIAL_TYPE_COM4 = 0x0004;
	// ＣＯＭ５
	public static final int SERIAL_TYPE_COM5 = 0x0005;
	// ＣＯＭ６
	public static final int SERIAL_TYPE_COM6 = 0x0006;

	// ＳＥＲＩＡＬ ２４００ｂｐｓ設定
	public static final int SERIAL_BOUDRATE_2400 = 0x0001;
	// ＳＥＲＩＡＬ ４８００ｂｐｓ設定
	public static final int SERIAL_BOUDRATE_4800 = 0x0002;
	// ＳＥＲＩＡＬ ９６００ｂｐｓ設定
	public static final int SERIAL_BOUDRATE_9600 = 0x0003;
	// ＳＥＲＩＡＬ １９２００ｂｐｓ設定
	public static final int SERIAL_BOUDRATE_19200 = 0x0004;
	// ＳＥＲＩＡＬ １１５２００ｂｐｓ設定
	public static final int SERIAL_BOUDRATE_115000 = 0x0005;
	// ＳＥＲＩＡＬ １２００ｂｐｓ設定
	public static final int SERIAL_BOUDRATE_1200 = 0x0080;
	// ＳＥＲＩＡＬ １４４００ｂｐｓ設定
	public static final int SERIAL_BOUDRATE_14400 = 0x0081;
	// ＳＥＲＩＡＬ ３８４００ｂｐｓ設定
	public static final int SERIAL_BOUDRATE_38400 = 0x0082;

	// ＳＥＲＩＡＬビット長設定（７ビット）
	public static final int SERIAL_BITLEN_7 = 0x0007;
	// ＳＥＲＩＡＬビット長設定（８ビット）
	public static final int SERIAL_BITLEN_8 = 0x0008;

	// ＳＥＲＩＡＬパリティ設定（ナシ）
	public static final int SERIAL_PARITY_NON = 0x0000;
	// ＳＥＲＩＡＬパリティ設定（偶数）
	public static final int SERIAL_PARITY_EVEN = 0x0001;
	// ＳＥＲＩＡＬパリティ設定（奇数）
	public static final int SERIAL_PARITY_ODD = 0x0002;

	// ＳＥＲＩＡＬストップ設定（１ビット）
	public static final int SERIAL_STOP_1 = 0x0000;
	// ＳＥＲＩＡＬストップ設定（２ビット）
	public static final int SERIAL_STOP_2 = 0x0001;
	// ＳＥＲＩＡＬストップ設定（１・５ビット）
	public static final int SERIAL_STOP_15 = 0x0002;

	// フロー制御なし
	public static final int SERIAL_FLOW_NON = 0x0000;
	// ＸＯＮ／ＸＯＦＦフロー制御あり
	public static final int SERIAL_FLOW_XONOFF = 0x0001;
	// ＲＳ／ＣＳフロー制御あり
	public static final int SERIAL_FLOW_RSCS = 0x0002;

	// ＳＥＲＩＡＬ制御線
	// なし
	public static final int SERIAL_IO_NON = 0x0000;
	// データ・ターミナル・レディ（ＤＴＲ）
	public static final int SERIAL_IO_DTR = 0x0001;
	// データ・セット・レディ（ＤＳＲ）
	public static final int SERIAL_IO_DSR = 0x0002;
	// クリア・トゥ・センド（ＣＴＳ）
	public static final int SERIAL_IO_CTS = 0x0004;
	// リクエスト・トゥ・センド（ＲＴＳ）
	public static final int SERIAL_IO_RTS = 0x0008;

	// 送信バッファ・受信バッファのサイズ
	public static final int SERIAL_BUFFLEN_256 = 0x0100;
	public static final int SERIAL_BUFFLEN_1280 = 0x0500;

	// シリアルＯＰＥＮコマンド番号  ＣＯＭ１
	private static final int DEVICE_CMD_OPEN1 = 80;
	// シリアルＯＰＥＮコマンド番号  ＣＯＭ２
	private static final int DEVICE_CMD_OPEN2 = 81;
	// シリアルＯＰＥＮコマンド番号  ＣＯＭ３
	private static final int DEVICE_CMD_OPEN3 = 82;
	// シリアルＯＰＥＮコマンド番号  ＣＯＭ４
	private static final int DEVICE_CMD_OPEN4 = 83;
	// シリアルＯＰＥＮコマンド番号  ＣＯＭ５
	private static final int DEVICE_CMD_OPEN5 = 84;
	// シリアルＯＰＥＮコマンド番号  ＣＯＭ６
	private static final int DEVICE_CMD_OPEN6 = 85;
	// シリアルＣＬＯＳＥコマンド番号
	private static final int DEVICE_CMD_CLOSE = 86;
	// シリアルＣＯＮＮＥＣＴコマンド番号
	private static final int DEVICE_CMD_CONNECT = 87;
	// シリアルＤＩＳＣＯＮＮＥＣＴコマンド番号
	private static final int DEVICE_CMD_DISCONNECT = 88;
	// シリアルＷＲＩＴＥコマンド番号
	private static final int DEVICE_CMD_WRITE = 89;
	// シリアルＲＥＡＤコマンド番号
	private static final int DEVICE_CMD_READ = 90;
	// シリアルＥＮＤＳＴＡＴＵＳコマンド番号
	private static final int DEVICE_CMD_ENDSTATUS = 91;
	// シリアルＩＯＷＲＩＴＥコマンド番号
	private static final int DEVICE_CMD_IOWRITE = 92;
	// シリアルＩＯＲＥＡＤコマンド番号
	private static final int DEVICE_CMD_IOREAD = 93;
	// シリアルＳＴＡＴＵＳコマンド番号
	private static final int DEVICE_CMD_STATUS = 94;

	private DeviceCommon DevCom;
	private int comNo;
	private int DevComFlag;

	public SerialCom() {
		// 初期化
		cominit();
	}

	private int cominit() {
		// デバイス・フラグ
		DevComFlag = 0;
		// シリアルのタイプ
		comNo = 0;

		return 0;
	}

	/**
	 * ＯＰＥＮメソッド
	 * @param    type    ：ＳＥＲＩＡＬのタイプ
	 * @param    mode    ：ＯＰＥＮのモード
	 * @param    hostaddress    ：ＣＯＭＭデバイスアドレス
	 * @return    0 ：正常終了
	 * @return    0以外 ：エラーコード
	 */
	public int open(int type, int mode, String hostaddress) {
		int result = DeviceCommon.DEVICE_STAT_PARAMETER;
		int device_cmd = -1;

		switch (type) {
			case SERIAL_TYPE_COM1:
				device_cmd = DEVICE_CMD_OPEN1;
				break;
			case SERIAL_TYPE_COM2:
				device_cmd = DEVICE_CMD_OPEN2;
				break;
			case SERIAL_TYPE_COM3:
				device_cmd = DEVICE_CMD_OPEN3;
				break;
			case SERIAL_TYPE_COM4:
				device_cmd = DEVICE_CMD_OPEN4;
				break;
			case SERIAL_TYPE_COM5:
				device_cmd = DEVICE_CMD_OPEN5;
				break;
			case SERIAL_TYPE_COM6:
				device_cmd = DEVICE_CMD_OPEN6;
				break;
			default:
				 return result;
		}

		DevCom = new DeviceCommon();
		// シリアルタイプを保存
		comNo = type;

		result = DevCom.open(device_cmd,mode,hostaddress);

		if (result != 0) {
			// 異常終了の場合初期化
			cominit();
		} else {
			// デバイス・フラグを設定
			DevComFlag = 1;
		}

		return result;
	}

	/**
	 * ＣＬＯＳＥメソッド
	 * @return    0（成功）
	 * @return    <0 ：エラーコード
	 */
	public int close() {
		int result = 0;
		// デバイスのオープンを確認
		if (DevComFlag == 0) {
			// オープン失敗の場合、デバイス未オープンのエラーを返す
			result = DeviceCommon.DEVICE_STAT_OPEN;
		} else {
			// デバイス・クローズ
			result = DevCom.close(DEVICE_CMD_CLOSE);
			if(result == 0) {
				// デバイス初期化
				cominit();
			}
		}

		return result;
	}

	/**
	 * 通信接続条件の設定
	 * @param    boundrate   ：ビットレート指定
	 * @param    bitlen   ：データ長指定
	 * @param    parity   ：パリティ条件指定
	 * @param    stopbit   ：ストップビット長指定
	 * @param    flow   ：フロー制御指定
	 * @return    true（成功）
	 * @return    false（失敗）
	 */
	public boolean connectCom(
			int boundrate,
			int bitlen,
			int parity,
			int stopbit,
			int flow
		) {

		boolean result = false;
		if( DevComFlag == 0 ) {// 未オープンである
			// ＯＰＥＮ失敗の場合、ＦＡＬＳＥを返す
			return result;
		}

		byte[]  send = new byte[DeviceCommon.DEVICE_BUFLEN_64];
		byte[]  recv = new byte[DeviceCommon.DEVICE_BUFLEN_64];

		// ＳＥＲＩＡＬのタイプ
		send[0] =  (byte)comNo;

		// バッファ長設定
		setBuffLength(send);

		// 接続条件

		switch( boundrate )// ビットレート
		{
		case SERIAL_BOUDRATE_2400://== 0x0001:
		case SERIAL_BOUDRATE_4800://== 0x0002:
		case SERIAL_BOUDRATE_9600://== 0x0003:
		case SERIAL_BOUDRATE_19200://== 0x0004:
		case SERIAL_BOUDRATE_115000://== 0x0005:
		case SERIAL_BOUDRATE_1200://== 0x0080:
		case SERIAL_BOUDRATE_14400://== 0x0081:
		case SERIAL_BOUDRATE_38400://== 0x0082:
			send[5] = (byte)boundrate;
			break;
		default:
			return result;
		}

		switch( bitlen )// ビット長
		{
		case SERIAL_BITLEN_7://== 0x0007:
		case SERIAL_BITLEN_8://== 0x0008:
			send[6] = (byte)bitlen;
			break;
		default:
			return result;
		}

		switch( parity )// パリティ条件
		{
		case SERIAL_PARITY_NON://== 0x0000:
		case SERIAL_PARITY_EVEN://== 0x0001:
		case SERIAL_PARITY_ODD://== 0x0002:
			send[7] = (byte)parity;
			break;
		default:
			return result;
		}

		switch( stopbit )// ストップビット長
		{
		case SERIAL_STOP_1://== 0x0000:
		case SERIAL_STOP_2://== 0x0001:
			send[8] = (byte)stopbit;
			break;
		default:
			return result;
		}

		switch( flow )// フロー制御（フロー制御なしのみ受け付ける）
		{
		case SERIAL_FLOW_NON://== 0x0000:
			send[9] = (byte)flow;
			break;
		default:
			return result;
		}

		int ioresult = DevCom.ioctl(
				DEVICE_CMD_CONNECT,
				0,
				send,
				9,
				recv);

		if( ioresult == 0 ) {// ＩＯＣＴＬの場合、０が成功となる
			result = true;
		}

		return result;
	}

	/**
	 * バッファ長の設定
	 *
	 * @return    true（成功）
	 */
	private boolean setBuffLength(
			byte[] send
			) {
		int ioresult = SERIAL_BUFFLEN_256 ;

		// データ長
		switch( comNo ) {
		case SERIAL_TYPE_COM1:
			ioresult = SERIAL_BUFFLEN_1280;
			break;

		default:
			break;
		}

		int high = ioresult/256;
		int low = ioresult%256;

		// 送信／受信バッファ長
		send[1] =  (byte)high;
		send[2] =  (byte)low;
		send[3] =  (byte)high;
		send[4] =  (byte)low;

		return true;
	}

	/**
	 * 通信切断
	 *
	 * @param    なし
	 * @return    true（成功）
	 * @return    false（失敗）
	 */
	public boolean disconnectCom() {
		boolean result = false;
		if( DevComFlag == 0) {// 未オープン
			//  失敗の場合、ＦＡＬＳＥを返す
			return result;
		}

		byte[]  send = new byte[DeviceCommon.DEVICE_BUFLEN_64];
		byte[]  recv = new byte[DeviceCommon.DEVICE_BUFLEN_64];

		// ＳＥＲＩＡＬのタイプ
		send[0] =  (byte)comNo;

		int ioresult = DevCom.ioctl(
				DEVICE_CMD_DISCONNECT,
				0,
				send,
				1,
				recv);

		if( ioresult == 0 ) {// ＩＯＣＴＬの場合、０が成功となる
			result = true;
		}

		return result;
	}

	/**
	 * 送信
	 *
	 * @param    data：送信データバッファ
	 * @param   length ：送信データの長さ
	 * @return    ＩＯＣＴＬの結果
	 * @return    ＜0 ：エラーコード
	 */
	public int writeData(
	 			byte[] data,
	 			int length
	 		) {
		int ioresult = DeviceCommon.DEVICE_STAT_PARAMETER;

		if( DevComFlag == 0 ) {// 未オープン
			// オープン失敗の場合、エラーを返す
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		if ((length > data.length)||(length>SERIAL_BUFFLEN_1280)) {
			return ioresult;
		}

		byte[]  send = new byte[length + 3];
		byte[]  recv = new byte[DeviceCommon.DEVICE_BUFLEN_64];

		// データー長を設定
		setLength(send, length);

		for (int i = 0; i < length; i++) {
			send[i + 3] = data[i];
		}

		ioresult = DevCom.ioctl(
				DEVICE_CMD_WRITE,
				0,
				send,
				length + 3,
				recv);

		return ioresult;
	}

	/**
	 * データー長設定
	 *
	 * @return    true（成功）
	 */
	private boolean setLength(byte[] send, int length) {
		// ＳＥＲＩＡＬのタイプ
		send[0] =  (byte)comNo;
		send[1] =  (byte)(length/256);
		send[2] =  (byte)(length%256);

		return true;
	}

	/**
	 * 受信
	 *
	 * @param   data ：受信データバッファ
	 * @return 0＜  ：受信したバイト数
	 * @return 0   ：正常（バイト数０）
	 * @return    ＜0 ：エラーコード
	 */
	public int readData(byte[] data) {
		int ioresult = DeviceCommon.DEVICE_STAT_PARAMETER;
		if( DevComFlag == 0) {// 未オープン
			// オープン失敗の場合、エラーを返す
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		byte[]  send = new byte[DeviceCommon.DEVICE_BUFLEN_64];
		byte[]  recv = new byte[1300];

		// ＳＥＲＩＡＬのタイプ
		send[0] =  (byte)comNo;

		ioresult = DevCom.ioctl(
				DEVICE_CMD_READ,
				0,
				send,
				1,
				recv);

			if (ioresult == 0) {
				ioresult = getLength(recv);

				if (ioresult > data.length) {
					ioresult = data.length;
				}

				for (int i = 0; i < ioresult; i++) {
					data[i] = recv[i + 2];
				}
			}

		return ioresult;
	}

	private int getLength(byte[] recv) {
		// データ長
		int result = ((recv[1]&0xff) + (recv[0]&0xff)*256);

		return result;
	}

	/**
	 * デバイスもしくは通信ステータス情報格列の取得
	 *
	 * @param   data ：ステータス情報格列（６バイト）
	 * @return    0（成功）
	 * @return    0以外 ：エラーコード
	 */
	public int getStatus(byte[] data) {

		if( DevComFlag == 0) {// 未オープン
			// ＯＰＥＮ失敗の場合、エラーを返す
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		byte[]  send = new byte[DeviceCommon.DEVICE_BUFLEN_64];
		byte[]  recv = new byte[DeviceCommon.DEVICE_BUFLEN_64];

		int ioresult = DeviceCommon.DEVICE_STAT_PARAMETER;

		// ＳＥＲＩＡＬのタイプ
		send[0] =  (byte)comNo;

		ioresult = DevCom.ioctl(
				DEVICE_CMD_STATUS,
				0,
				send,
				1,
				recv);
		if( ioresult ==  0) {// ＩＯＣＴＬの場合、０が成功となる
			// 取得したバイト情報を設定する
			for (int i = 0; i < 6; i++) {
				data[i] = recv[i];
			}
		}

		return ioresult;
	}

	/**
	 * 通信エラーの情報の取得
	 *
	 * @param   なし
	 * @return    ＩＯＣＴＬの結果
	 * @return    -3 ：デバイス未オープン
	 */
	public int getEndStatus() {
		int result;

		if( DevComFlag == 0) {// 未オープン
			// Open失敗の場合、エラーを返す
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		byte[]  send = new byte[DeviceCommon.DEVICE_BUFLEN_64];
		byte[]  recv = new byte[DeviceCommon.DEVICE_BUFLEN_64];

		// ＳＥＲＩＡＬのタイプ
		send[0] =  (byte)comNo;

		result = DevCom.ioctl(
				DEVICE_CMD_ENDSTATUS,
				0,
				send,
				1,
				recv);
		return result;
	}

	/**
	 * シリアル通信の制御線を設定
	 *
	 * @param    ctrlinfo   ：ＳＥＲＩＡＬの制御線の出力（ｂｉｔに対応）
	 * @return    0（成功）
	 * @return    <0 ：エラーコード
	 */
	public int setControl(
		int ctrlinfo
		) {
		int result;
		if( DevComFlag == 0) {// 未オープン
			// ＯＰＥＮ失敗の場合、エラーを返す
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		byte[]  send = new byte[DeviceCommon.DEVICE_BUFLEN_64];
		byte[]  recv = new byte[DeviceCommon.DEVICE_BUFLEN_64];

		// ＳＥＲＩＡＬのタイプ
		send[0] =  (byte)comNo;

		// データー設定（ＤＴＲ・ＲＴＳのみ）
		send[1] =  (byte)(ctrlinfo& (SERIAL_IO_DTR | SERIAL_IO_RTS));

		result = DevCom.ioctl(
				DEVICE_CMD_IOWRITE,
				0,
				send,
				2,
				recv);

		return result;
	}

	/**
	 * シリアル通信の制御線を取得（ｂｉｔに対応）
	 *
	 * @param    なし
	 * @return    0<=    ：制御線信号情報
	 * @return    <0 ：エラーコード
	 */
	public int getControl() {
		int result;
		int ioresult;

		if( DevComFlag == 0 ) {// 未オープン
			// 失敗の場合、デバイス未オープンのエラーを返す
			return DeviceCommon.DEVICE_STAT_OPEN;
		}

		byte[]  send = new byte[DeviceCommon.DEVICE_BUFLEN_64];
		byte[]  recv = new byte[DeviceCommon.DEVICE_BUFLEN_64];

		// ＳＥＲＩＡＬのタイプ
		send[0] =  (byte)comNo;

		ioresult = DevCom.ioctl(
				DEVICE_CMD_IOREAD,
				0,
				send,
				1,
				recv);


		if( ioresult == 0) {// ＩＯＣＴＬの場合、０が成功となる
			result = recv[4]&0xFF;
		} else {
			// 失敗の場合、
			result = ioresult;
		}

		return result;
	}

}
