/*
 * Binds the native termb library through JNA. GetIdCardTxtInfo takes an IdCardTxtInfo, a structure
 * whose byte arrays the library fills in place. JNA lays the structure out in native memory by its
 * FieldOrder and by each array's length, so renaming, reordering or resizing a field shifts every
 * field after it.
 */
package com.prinero.idcard;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Structure;

/**
 * 身份证读卡器动态库termb的JNA绑定
 */
public interface Termb extends Library {
	Termb INSTANCE = Native.load("termb", Termb.class);

	int InitComm(int port);

	int CloseComm();

	int Authenticate();

	int Read_Content(int active);

	int GetIdCardTxtInfo(IdCardTxtInfo info);

	/**
	 * 身份证文字信息，GB18030编码，以0结尾
	 */
	@Structure.FieldOrder({ "name", "Sex", "nation", "borndate", "address", "idno", "department", "StartDate",
			"EndDate", "AppAddress1", "Reserve" })
	class IdCardTxtInfo extends Structure {
		public byte[] name = new byte[32];
		public byte[] Sex = new byte[4];
		public byte[] nation = new byte[20];
		public byte[] borndate = new byte[10];
		public byte[] address = new byte[72];
		public byte[] idno = new byte[20];
		public byte[] department = new byte[32];
		public byte[] StartDate = new byte[10];
		public byte[] EndDate = new byte[10];
		public byte[] AppAddress1 = new byte[72];
		public byte[] Reserve = new byte[40];
	}
}
