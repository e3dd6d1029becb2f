/*
 * Launches the tray application in a child JVM: gathers every .jar found one level inside the
 * entries of build/lib, joins them with ";" into a classpath, runs build/jdk/bin/java.exe on
 * TrayApplication2 with the console inherited, and waits for it to exit, showing a dialog if
 * starting fails.
 */
package com.prinero.run;

import java.io.File;

import javax.swing.JOptionPane;

public class SearchJarAndRunApp {
	
	public static void main(String[] args){
		String prefix = "build/";
		

		File dir = new File(prefix+"lib");
		String s = "";
		for(File d : dir.listFiles()){
			for(File f : d.listFiles()){
				if(!f.getName().endsWith(".jar")) continue;
				String item = f.getAbsolutePath().replace("%20", " ");
				if(s.equals("")){
					s = item;
				}else{
					s += ";"+item;
				}
			}
		}
		File java = new File(prefix+"jdk/bin/java.exe");
		
		// Only printed; the process below gets the same values as separate arguments, so the
		// quotes here are never parsed.
		String cmd = "\""+java.getAbsolutePath().replace("%20", " ")+"\" "+" -classpath"+" \""+s+"\" "+"com.prinero.run.TrayApplication2";
		try{
			System.out.println(cmd);
			Process p = new ProcessBuilder(java.getAbsolutePath().replace("%20", " "), "-classpath", s,
					"com.prinero.run.TrayApplication2").inheritIO().start();
			p.waitFor();
		}catch(Exception e){
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "启动程序时出错，原因："+e.getMessage());
		}
	}

}
