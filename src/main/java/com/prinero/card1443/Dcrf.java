/*
 * Binds four functions of the native dcrf32 library through JNA; INSTANCE loads the library once,
 * when the interface is first used.
 */
package com.prinero.card1443;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.LongByReference;

/**
 * IC卡读卡器动态库dcrf32的JNA绑定
 */
public interface Dcrf extends Library {
	Dcrf INSTANCE = Native.load("dcrf32", Dcrf.class);

	int dc_init(int port, int baud);

	short dc_card(int icdev, short mode, LongByReference snr);

	short dc_beep(int icdev, short msec);

	short dc_exit(int icdev);
}
