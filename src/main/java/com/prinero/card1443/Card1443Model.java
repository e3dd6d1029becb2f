package com.prinero.card1443;

import com.sun.jna.ptr.LongByReference;
import com.prinero.util.BaseModel;
import com.prinero.util.Config;

/**
 * The Class Card1443Model.<BR><B>功能:</B>IC卡序列号读取模块
 */
public class Card1443Model extends BaseModel implements Runnable {

	/**
	 * Instantiates a new card1443 model.
	 */
	public Card1443Model() {
		
	}

	/** The rd. */
	private Dcrf rd = Dcrf.INSTANCE;
	
	/** The l device. */
	private int lDevice=-1;
	
	public synchronized void open(){
		// This is read before the already-open check, so a missing or non-numeric port property
		// throws NumberFormatException even on a repeated open.
		int port = Integer.valueOf(Config.getProperty("lndx.studcard.port"));//读卡器连接串口
		if(thread!=null){//已经打开成功，不再重复打开
			return ;
		}
		// Polling starts even when dc_init fails (lDevice <= 0). Each failed read in run() calls
		// reinit(), so the port keeps being retried.
		lDevice = rd.dc_init(port, 115200);//打开指定串口连接，打开成功后返回值为一个索引值，在读取每张IC卡序列号时要用到该索引
		thread = new Thread(this);
		thread.start();
		if(lDevice<=0){
			//打开设备不成功
			log.error("Open card1443 device unsuccessfull, code:"+lDevice);
		}
	}
	
	private synchronized void reinit(){
		if(thread!=Thread.currentThread()){//已关闭，不再打开
			return ;
		}
		int port = Integer.valueOf(Config.getProperty("lndx.studcard.port"));//读卡器连接串口
		rd.dc_exit(lDevice);//先释放上次打开的连接
		lDevice = rd.dc_init(port, 115200);//打开指定串口连接，打开成功后返回值为一个索引值，在读取每张IC卡序列号时要用到该索引
	}
	
	private volatile Thread thread ;
	
	private String last = null;

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		try {
			while(true){
				if(thread!=Thread.currentThread()){//线程停止或已由新线程接替时，退出
					return ;
				}
				boolean success=false;
				try {
					short status = 0;
					LongByReference pSnr = new LongByReference();
					status = rd.dc_card(lDevice, (short) 1, pSnr);
					if (status != 0) {
						//读不到卡
						last = null;
						// continue still passes through the finally block, so having no card on
						// the reader causes a reinit and the 500 ms pause.
						continue;
					}
					success = true;
					// pSnr是读取出来的卡序列号的值，转换成十六进制大写字符串即是我们想要读的卡号
					String no = Long.toString(pSnr.getValue(), 16)
							.toUpperCase();
					// A card that stays on the reader is reported only once. success is already
					// true, so no reinit happens.
					if(no.equals(last)){
						//还是那张卡
						continue;
					}
					
					last = no;
					rd.dc_beep(lDevice, (short) 10);// 读卡成功后响
					fireEvent("lndx_card1443_read", no);

				} catch (Exception e) {
					log.debug("Read card1443 error cause:"+e.getMessage(), e);
				}finally{
					if(!success){
						reinit();
					}
					try {
						Thread.sleep(500);
					} catch (Exception e) {
						// An interrupt during the pause ends polling. The outer finally then
						// clears thread, so open() can start a new poller.
						return;
					}
				}
			}

		} finally{
			synchronized (this) {
				if(thread==Thread.currentThread()){
					thread = null;
				}
			}
		}
	}
	
	public synchronized void close(){
		// run() sees the null on its next pass, which can be up to one 500 ms pause later; a pass
		// that is under way no longer reopens the port.
		thread = null;
		try {
			rd.dc_exit(lDevice);
		} catch (Exception e) {
			
		}
	}

}
