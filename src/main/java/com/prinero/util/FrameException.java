/*
 * Unchecked exception for framework errors, built from a message with an optional cause.
 */
package com.prinero.util;

/**
 * 框架异常
 */
public class FrameException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FrameException(String msg) {
		super(msg);
	}
	
	public FrameException(String msg,Throwable p){
		super(msg,p);
	}
}
