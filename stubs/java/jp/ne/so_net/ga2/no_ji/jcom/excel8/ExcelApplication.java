/*
 * Stand-in for JCom, the Windows COM bridge that drives Excel and Word, which no registry serves.
 * Excel and Word are not rebuilt: opening a document that is not there fails as COM would, and
 * printing reports what it printed and how on standard output.
 */
package jp.ne.so_net.ga2.no_ji.jcom.excel8;

import jp.ne.so_net.ga2.no_ji.jcom.IDispatch;
import jp.ne.so_net.ga2.no_ji.jcom.JComException;
import jp.ne.so_net.ga2.no_ji.jcom.ReleaseManager;

public class ExcelApplication extends IDispatch {
	private final ExcelWorkbooks workbooks;

	public ExcelApplication(ReleaseManager rm) throws JComException {
		super(rm, "Excel.Application");
		workbooks = new ExcelWorkbooks(rm);
	}

	public String Version() {
		return "8.0";
	}

	public ExcelWorkbooks Workbooks() {
		return workbooks;
	}

	public ExcelWorksheet ActiveSheet() throws JComException {
		if (workbooks.active == null) {
			throw new JComException("No workbook is open");
		}
		return new ExcelWorksheet(rm, workbooks.active);
	}

	public void Visible(boolean visible) {
	}

	public void Quit() {
	}
}
