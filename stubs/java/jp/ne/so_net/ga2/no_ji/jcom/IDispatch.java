/*
 * Stand-in for JCom, the Windows COM bridge that drives Excel and Word, which no registry serves.
 * Excel and Word are not rebuilt: opening a document that is not there fails as COM would, and
 * printing reports what it printed and how on standard output.
 */
package jp.ne.so_net.ga2.no_ji.jcom;

import java.io.File;

/** A COM object: an application, a collection or an open document (its name is then the path). */
public class IDispatch {
	protected final ReleaseManager rm;
	protected final String name;

	public IDispatch(ReleaseManager rm, String name) throws JComException {
		this.rm = rm;
		this.name = name;
	}

	public void put(String property, Object value) throws JComException {
	}

	public Object get(String property) throws JComException {
		return new IDispatch(rm, property);
	}

	public Object method(String method, Object[] args) throws JComException {
		if (method.equals("Open")) {
			return new IDispatch(rm, open(args[0].toString()));
		} else if (method.equals("PrintOut")) {
			printOut(name, "all", 1, false);
		} else if (!method.equals("Quit")) {
			throw new JComException(name + " has no method " + method);
		}
		return null;
	}

	/** Gives the document's full path, or fails as COM does when it is not there. */
	protected String open(String path) throws JComException {
		File f = new File(path);
		if (!f.isFile()) {
			throw new JComException("Cannot open " + path + ": the file was not found");
		}
		return f.getAbsolutePath();
	}

	protected static void printOut(String document, String pages, int copies, boolean preview) {
		System.out.println((preview ? "Preview " : "Print ") + document + ", pages " + pages + ", copies " + copies);
	}
}
