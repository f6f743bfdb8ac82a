/*
 * Pairs an integer error code with the message so callers can branch on the kind of failure. The
 * 400 and 401 values match the HTTP status numbers for the same conditions; the 6xx values are
 * local codes. They are not declared in numeric order, so look them up by name.
 */
package com.dalrebex.crowdsource.core;

/**
 * Generic exception of the crowdsourcing API 
 */
public class GoFlowException extends Exception {

	private static final long serialVersionUID = -2838326165854335224L;
	/**
	 * Set by the constructor and changeable through setCode; any int is accepted, not only the
	 * constants below.
	 */
	private int code;
	
	public static final int INVALID_PARAMETERS=400;
	public static final int NOT_AUTHORIZED=401;
	
	public static final int UNDEFINED_SERVER_ERROR=601;
	public static final int INVALID_SESSION=602;
	public static final int NETWORK_ERROR=603;
	public static final int OTHER_ERROR=604;
	public static final int LOGIN_ERROR=605;
	public static final int UNABLE_TO_PROCEED=606;
	public static final int PWD_GENERATION_ERROR=611;
	public static final int CANNOT_CREATE_USER=613;
	public static final int CANNOT_UPDATE_EXISTING_USER=612;
	public static final int USER_ALREEADY_REGISTERED=610;
	public static final int NOT_INITIALIZED=620;
	
	public GoFlowException(int code, String msg) {
		super(msg);
		this.code=code;		
	}
	
	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
	
}
