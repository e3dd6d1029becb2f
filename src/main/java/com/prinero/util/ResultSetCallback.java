/*
 * Public class that declares no fields or methods.
 */
package com.prinero.util;

public class ResultSetCallback{
	
}
