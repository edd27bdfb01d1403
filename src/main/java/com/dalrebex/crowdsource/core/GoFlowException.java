/*
 * Checked exception that pairs its message with an integer error code, normally one of the
 * constants below; the code is set by the constructor and can be replaced later through setCode.
 */
package com.dalrebex.crowdsource.core;

public class GoFlowException extends Exception {
	private static final long serialVersionUID = -2838326165854335224L;
	
	/**
	 * Codes 400 and 401 match the HTTP status numbers for a bad request and an unauthorized one,
	 * while the remaining codes run from 601 to 620.
	 */
	public static final int INVALID_PARAMETERS = 400;
	public static final int NOT_AUTHORIZED = 401;
	public static final int UNDEFINED_SERVER_ERROR = 601;
	public static final int INVALID_SESSION = 602;
	public static final int NETWORK_ERROR = 603;
	public static final int OTHER_ERROR = 604;
	public static final int LOGIN_ERROR = 605;
	public static final int UNABLE_TO_PROCEED = 606;
	public static final int USER_ALREEADY_REGISTERED = 610;
	public static final int PWD_GENERATION_ERROR = 611;
	public static final int CANNOT_UPDATE_EXISTING_USER = 612;
	public static final int CANNOT_CREATE_USER = 613;
	public static final int NOT_INITIALIZED = 620;
	
	
	
	private int code;

	public GoFlowException(int code, String message){
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
	
	
}
