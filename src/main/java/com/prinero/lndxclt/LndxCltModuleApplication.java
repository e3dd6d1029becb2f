/*
 * Switches both card readers on and off and routes their read events either to simulated
 * keystrokes or to a lndx_readcard_back event. The first menu item and the
 * lndx_readcard_open/close commands share openDevice and closeDevice, which register or remove one
 * handler for both read events and invoke each device's open or close command. The second menu
 * item flips keyborad, which that handler checks on every event. Menu labels hold the toggle
 * state: each click compares the current label with the open text.
 */
package com.prinero.lndxclt;

import com.alibaba.fastjson.JSONObject;
import com.prinero.run.CmdHandler;
import com.prinero.run.EventHandler;
import com.prinero.util.Module;
import com.prinero.util.ModuleApplication;

import java.awt.MenuItem;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

@Module
public class LndxCltModuleApplication extends ModuleApplication {
	public MenuItem openitem = null, openboarditem = null;
	public String open = "打开所有读卡设备";
	public String close = "关闭所有读卡设备";
	public String openboard = "启用读卡转键盘输入";
	public String closeboard = "关闭读卡转键盘输入";

	/**
	 * When true, read events are typed as keystrokes instead of being fired again.
	 */
	private boolean keyborad = false;

	@Override
	public void onInit() {
		openitem = addMenuItem(open, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				LndxCltModuleApplication.this.openOrClose();
			}
		});
		openboarditem = addMenuItem(openboard, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				LndxCltModuleApplication.this.openOrCloseBoard();
			}
		});

		// 上传照片
		addHandler("lndx_uploadidcardphoto", new CmdHandler() {
			@Override
			public String execute(String paramstr) {
				// Forwards to the idcard module's upload command and returns its reply unchanged.
				return LndxCltModuleApplication.this.invoke("lndx_idcard_uploadphoto", paramstr);
			}
		});
		addHandler("lndx_readcard_open", new CmdHandler() {
			@Override
			public String execute(String paramstr) {
				LndxCltModuleApplication.this.openDevice();
				return null;
			}
		});
		addHandler("lndx_readcard_close", new CmdHandler() {
			@Override
			public String execute(String paramstr) {
				LndxCltModuleApplication.this.closeDevice();
				return null;
			}
		});
	}

	/**
	 * Created on the first sendKeyPress and shared by all instances.
	 */
	private static Robot rb = null;

	/**
	 * rb must already exist; its only caller, sendKeyPress, creates it first.
	 */
	private static void pressKey(int key) {
		rb.keyPress(key);
		rb.delay(10);
		rb.keyRelease(key);
	}

	/**
	 * 键盘输入文本信息
	 * 
	 * @param str
	 *            要输入的文本信息
	 */
	public void sendKeyPress(String str, boolean withenter) {
		// The Robot is created before the empty check, so a creation failure, such as in a
		// headless environment, throws even for empty text.
		if (rb == null) {
			try {
				rb = new Robot();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		if (str == null || str.equals(""))
			return;
		// 遍历字符串的字符数组
		for (Character ch : str.toCharArray()) {
			pressKey(ch); // 输入数组中的每一个字符
		}
		if (withenter) {
			pressKey(KeyEvent.VK_ENTER); // 输入回车
		}
	}

	protected void openOrCloseBoard() {
		if (openboarditem.getLabel().equals(openboard)) { // 打开
			keyborad = true;
			openboarditem.setLabel(closeboard);
		} else {
			keyborad = false;
			openboarditem.setLabel(openboard);
		}
	}

	/**
	 * 打开或关闭
	 */
	protected void openOrClose() {
		// The label, not the devices' state, sets the direction; opening or closing through the
		// lndx_readcard commands leaves the label as it was.
		if (openitem.getLabel().equals(open)) { // 打开
			openDevice();
			openitem.setLabel(close);
		} else {
			closeDevice();
			openitem.setLabel(open);
		}
	}

	/**
	 * One instance serves both events so removeEvent can match the object registered. In keyboard
	 * mode the raw paramstr is typed, then Enter; otherwise blank input is dropped, text
	 * containing { is parsed as JSON and other text is passed as is, both wrapped by ReadData. It
	 * returns true in every case.
	 */
	private EventHandler readhander = new EventHandler() {
		@Override
		public boolean execute(String event, String paramstr) {
			if (LndxCltModuleApplication.this.keyborad) {
				LndxCltModuleApplication.this.sendKeyPress(paramstr, true);
				return true;
			}
			if (paramstr == null || paramstr.trim().equals(""))
				return true;
			String data = (paramstr.indexOf('{') >= 0 ? new ReadData(JSONObject.parseObject(paramstr)).toJson()
					: new ReadData(paramstr).toJson());
			LndxCltModuleApplication.this.fireEvent("lndx_readcard_back", data);
			return true;
		}
	};

	/**
	 * Handlers are registered before the devices open, so a read fired right after opening already
	 * has a listener.
	 */
	private void openDevice() {
		registerEvent("lndx_card1443_read", readhander);
		registerEvent("lndx_idcard_read", readhander);
		invoke("lndx_card1443_open", null);
		invoke("lndx_idcard_open", null);
	}

	/**
	 * Devices close before their handlers are removed, the reverse of openDevice.
	 */
	private void closeDevice() {
		invoke("lndx_card1443_close", null);
		invoke("lndx_idcard_close", null);
		removeEvent("lndx_card1443_read", readhander);
		removeEvent("lndx_idcard_read", readhander);
	}
}
