/*
 * Progress reporter for downloads: it counts finished files against a total and sends each message
 * to a ProcessDialog on Windows when the GUI is enabled, and to standard output otherwise.
 */
package com.prinero.update;

public class UpdateProcess {
	private int total = 0;
	private int downloadpos = 0;
	private ProcessDialog dialog;

	public void start(int total) {
		this.total = total;
		showMsg("开始下载文件，总文件数:" + total);
	}

	public void addPos(int addnum, String title) {
		this.downloadpos += addnum;
		showMsg("已下载:" + this.downloadpos + ",共" + this.total + "个," + title);
	}
	 
	public void stop(){
		if(dialog!=null){
			dialog.dispose();
		}
	}
	private String lastmsg = null;
	public void showMsg(String msg){
		String osname = System.getProperty("os.name");
		this.lastmsg = msg;
		if (osname != null && osname.toLowerCase().indexOf("windows") >= 0&&!UpdateApplication.isNoGui()) {
			// The dialog is created and shown lazily on the first message, so stop and hideCancel
			// do nothing before then.
			if (dialog == null) {
				dialog = new ProcessDialog();
				dialog.showCenter();
			}
			dialog.getMsg().setText(msg);
		} else {
			System.out.println(msg);
		}
	}
	
	public void hideCancel(){
		if(dialog!=null&&dialog.getBtn()!=null){
			dialog.getBtn().setVisible(false);
		}
	}
}
