/*
 * Drives a COM office application through JCom to print a document. printExcel starts Excel and
 * checks that it answers. It downloads http: sources to a local temp file with downloadFile, opens
 * the workbook and prints the active sheet. Finally blocks close the book and quit the
 * application, and the ReleaseManager is released last. print does the same through late binding
 * for a given application and collection property, and failures from either method surface as
 * RuntimeException.
 */
package com.prinero.excel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import jp.ne.so_net.ga2.no_ji.jcom.IDispatch;
import jp.ne.so_net.ga2.no_ji.jcom.JComException;
import jp.ne.so_net.ga2.no_ji.jcom.ReleaseManager;
import jp.ne.so_net.ga2.no_ji.jcom.excel8.ExcelApplication;
import jp.ne.so_net.ga2.no_ji.jcom.excel8.ExcelWorkbook;
import jp.ne.so_net.ga2.no_ji.jcom.excel8.ExcelWorkbooks;
import jp.ne.so_net.ga2.no_ji.jcom.excel8.ExcelWorksheet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JComHelper {
	protected static Log log = LogFactory.getLog(JComHelper.class);
	/**
	 * Counter seeded with the start time; each download increments it first, so the first temp
	 * file is named start+1 with a .xls suffix.
	 */
	private static long startid = System.currentTimeMillis();
	/**
	 * Streams the URL body to f in 8 KB chunks; on any failure the partial file is deleted and the
	 * exception rethrown, and both streams are closed in every case.
	 */
	private static void downloadFile(File f,String url) throws IOException{
		byte[] buffer=new byte[8192];
		URLConnection connection=null;
		try {
			URL u = new URL(url);
			connection = u.openConnection();
		} catch (Exception e) {
			throw new RuntimeException("建立连接失败，原因："+e.getMessage(),e);
		}
		// Read timeout of 100 seconds; no connect timeout is set here.
		connection.setReadTimeout(100000);
		InputStream is=null;
		FileOutputStream fos=null;
		try {
			f.createNewFile();
			is=connection.getInputStream();
			fos=new FileOutputStream(f);
			int len=0;
			while((len=is.read(buffer))!=-1){
				fos.write(buffer,0,len);
			}
		} catch (Exception e) {
			f.delete();
			throw e;
		}finally{
			if(fos!=null) try{fos.close();}catch(IOException e){}
			if(is!=null) try{is.close();}catch(IOException e){}
		}
		buffer=null;
	}
	public static void printExcel(String urlOrPath,boolean prevflag) {
		ReleaseManager rm = new ReleaseManager();
		try {
			ExcelApplication excel;
			try {
				excel = new ExcelApplication(rm);
				// Calling Version makes a missing or broken installation fail here with a clear
				// message, before any file work starts.
				excel.Version();
			} catch (Exception e) {
				throw new RuntimeException("获取Excel程序失败，请确定本机是否已安装Excel软件?",e);
			}
			ExcelWorkbook xlBook = null;
			try {
				ExcelWorkbooks xlBooks = excel.Workbooks();
				String url = urlOrPath;
				// Appends the current milliseconds to http: URLs, e.g. a?x=1 becomes
				// a?x=1&myindex=<millis>, so each download URL is unique.
				if(url.indexOf("http:")>=0){
					if(url.indexOf("?")>=0){
						url+="&myindex="+System.currentTimeMillis();
					}else{
						url+="?myindex="+System.currentTimeMillis();
					}
				}
				log.debug("url:"+url);
				if(url.indexOf("http:")>=0){
					File tagfile=new File("temp");
					if(!tagfile.exists()){
						tagfile.mkdir();
					}
					startid++;
					tagfile = new File(tagfile,startid+".xls");
					downloadFile(tagfile,url);
					// The workbook is opened from the local absolute path instead of the URL, with
					// %20 sequences turned back into spaces.
					url = tagfile.getAbsolutePath().replace("%20", " ");
					log.debug("fileurl:"+url);
				}
				xlBook = xlBooks.Open(url);
				ExcelWorksheet xlSheet = excel.ActiveSheet();
				// Preview shows the window and passes true as the fourth PrintOut argument; silent
				// printing hides it and passes false.
				if(prevflag){
					excel.Visible(true);
					xlSheet.PrintOut(1, 2361, 1, true);
				}else{
					excel.Visible(false);
					xlSheet.PrintOut(1, 2361, 1, false);
				}
			} finally {
				try {
					if(xlBook!=null) xlBook.Close(false, null, false);
				} catch (Exception e) {
				}
				try {
					excel.Quit();
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			// RuntimeExceptions, including the installation check, pass through unchanged; other
			// exceptions are logged and wrapped with the source path.
			if(e instanceof RuntimeException) throw (RuntimeException)e;
			log.debug("", e);
			throw new RuntimeException("打印Excel文件："+urlOrPath+"失败,原因:"+e.getMessage(), e);
		} finally {
			rm.release();
		}
	}
	public static void printWord(String filePath){
		JComHelper.print("Word.Application", "Documents", filePath);
	}
	/**
	 * Creates the application by its COM name, hides it, opens filePath from the docProperty
	 * collection and prints; on a JCom error it tries to quit before wrapping the error.
	 */
	private static void print(String docApplication,String docProperty,String filePath) {
		ReleaseManager rm = new ReleaseManager();
		IDispatch docApp = null;
		try {
			docApp = new IDispatch(rm, docApplication);
			docApp.put("Visible", new Boolean(false));
			IDispatch wdDocuments = (IDispatch) docApp.get(docProperty);
			IDispatch docDocument = (IDispatch) wdDocuments.method("Open", new Object[]{filePath});
			docDocument.method("PrintOut",null);
			docApp.method("Quit",null);
		} catch (JComException e) {
			if(docApp!=null) try{docApp.method("Quit",null);}catch(Exception e2){}
			throw new RuntimeException(e);
		} finally {
			rm.release();
		}
		rm = null;
	}
}
