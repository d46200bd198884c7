/*
 * Carries the outcome of an RPC call: the return value wrapped in a DTOBase, an error and a
 * success flag that starts as true. setException clears the flag only for errors that are not
 * business errors.
 */
package com.cyvolio.netty.soaserver.component;

/**
 * RPC执行请求
 * 
 */
public class RpcInput extends RpcObjectBase {
	private DTOBase retObjBase;// 返回对象JSON
	private DTOException error;// 错误
	private Boolean isSuccess = true;// 是否执行成功

	public DTOBase getRetObjBase() {
		return retObjBase;
	}

	public void setRetObjBase(DTOBase retObjBase) {
		this.retObjBase = retObjBase;
	}

	public DTOException getError() {
		return error;
	}

	public void setError(DTOException error) {
		this.error = error;
	}

	public Boolean getIsSuccess() {
		return isSuccess;
	}

	public void setIsSuccess(Boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	/**
	 * A null result does not clear a retObjBase set earlier.
	 */
	public void setRetObj(Object retObj) {
		if (retObj != null) {
			this.retObjBase = new DTOBase(retObj);
		}
	}

	public Object getRetObj() throws Exception {
		Object retObj = null;

		if (retObjBase != null) {
			retObj = retObjBase.getObject();
		}

		return retObj;
	}

	public void setException(Exception e) {
		if (e != null) {
			this.error = new DTOException(e);

			// Business errors leave isSuccess true, so the caller sees a successful call that
			// still carries an error.
			if (!error.getIsBusinessErr()) {// 系统错误
				this.isSuccess = false;
			}
		}
	}
}
