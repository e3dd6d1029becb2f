/*
 * Stand-in for JCom, the Windows COM bridge that drives Excel and Word, which no registry serves.
 * Excel and Word are not rebuilt: opening a document that is not there fails as COM would, and
 * printing reports what it printed and how on standard output.
 */
package jp.ne.so_net.ga2.no_ji.jcom;

/** Holds the COM objects made through it until release. */
public class ReleaseManager {
	public void release() {
	}
}
