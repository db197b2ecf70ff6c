/*
 * An exception that carries an HTTP status, its own message and an optional nested throwable. The
 * status defaults to 500 when it is not given. The message and nested throwable live in this
 * class's fields rather than being passed to Exception, so callers read them through the getters
 * here.
 */
package com.ibm.rational.cm.rest.response;

import javax.servlet.http.HttpServletResponse;

/**
 * 
 * A general exception class useful in a REST environment.  
 * Exception types with specific HTTP result types should
 * be created as extensions of this class.
 * The default status is 500.
 *
 */
public class RestException extends Exception {

	private static final long serialVersionUID = -7665663584971712711L;

	private int fStatus;
	private String fMessage;
	private Throwable fNestedException;
	
	public RestException() {
		fStatus = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		fMessage = null;
		fNestedException = null;
	}

	public RestException(int status) {
		fStatus = status;
		fMessage = null;
		fNestedException = null;
	}
	
	public RestException(int status, String msg) {
		fStatus = status;
		fMessage = msg;
		fNestedException = null;
	}
	
	public RestException(int status, String msg, Throwable th) {
		fStatus = status;
		fMessage = msg;
		fNestedException = th;
	}
	
	/**
	 * The message is copied from the throwable's getMessage at construction time. A null throwable
	 * throws NullPointerException here.
	 */
	public RestException(Throwable th) {
		fStatus = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		fMessage = message(th);
		fNestedException = th;
	}
	
	
	public RestException(int status, Throwable th) {
		fStatus = status;
		fMessage = message(th);
		fNestedException = th;
	}
	
	public int getStatus() {
		return fStatus;
	}
	
	public void setStatus(int status) {
		fStatus = status;
	}
	
	/**
	 * Overrides Throwable's getMessage to return the stored field. It returns null for the
	 * status-only constructors unless setMessage is called.
	 */
	public String getMessage() {
		return fMessage;
	}
	
	public void setMessage(String msg) {
		fMessage = msg;
	}
	
	public Throwable getNestedException() {
		return fNestedException;
	}
	
	public void setNestedException(Throwable t) {
		fNestedException = t;
	}
	
	private String message(Throwable t) {
		return t.getMessage();
	}
	
	/**
	 * Use for HTTP 501 - method not implemented 
	 */
	public final static RestException NOT_IMPLEMENTED = 
		new RestException(HttpServletResponse.SC_NOT_IMPLEMENTED);

}
