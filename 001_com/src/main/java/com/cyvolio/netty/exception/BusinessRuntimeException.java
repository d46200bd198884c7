package com.cyvolio.netty.exception;

/**
 * Business-level failure. CatServerInterceptor records it as a Cat success instead of an error,
 * but still closes the call with INTERNAL.
 */
public class BusinessRuntimeException extends BaseRuntimeException{

	private static final long serialVersionUID = 1L;

	public BusinessRuntimeException(String errorMsg){  
        super(errorMsg);  
    } 
	
	public BusinessRuntimeException(Exception e){
		super(e);
	}
	
	public BusinessRuntimeException(String errorCode,String errorMsg){
		super(errorCode,errorMsg);
	}
	
	public BusinessRuntimeException(String errorCode,String errorMsg,Exception e){
		super(errorCode,errorMsg,e);
	}
	
	public BusinessRuntimeException(String errorCode,Exception e){
		super(errorCode,e);
	}
}
