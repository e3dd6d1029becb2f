/*
 * Stand-in for JCom, the Windows COM bridge that drives Excel and Word, which no registry serves.
 * Excel and Word are not rebuilt: opening a document that is not there fails as COM would, and
 * printing reports what it printed and how on standard output.
 */
package jp.ne.so_net.ga2.no_ji.jcom.excel8;

import jp.ne.so_net.ga2.no_ji.jcom.IDispatch;
import jp.ne.so_net.ga2.no_ji.jcom.JComException;
import jp.ne.so_net.ga2.no_ji.jcom.ReleaseManager;

public class ExcelWorksheet extends IDispatch {
	ExcelWorksheet(ReleaseManager rm, String path) throws JComException {
		super(rm, path);
	}

	public void PrintOut(int from, int to, int copies, boolean preview) {
		printOut(name, from + "-" + to, copies, preview);
	}
}
