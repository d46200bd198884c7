/*
 * Return wrapper holding the data plus the name of its generic type, which GenericBase reads to
 * rebuild the full type.
 */
package com.cyvolio.netty.soaserver.component;

/**
 * 面像前端SOA接口返回对象
 * 
 */
public class SOAResponse<T> {
	private T data;
	private String genericType;// 泛型类名

	public SOAResponse(Class<?> genericType) {
		// A null class leaves genericType null, so GenericBase reports no type names for this
		// response.
		if (genericType != null) {
			this.genericType = genericType.getName();
		}
	}

	/**
	 * 得到数据
	 * 
	 * @return
	 */
	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public String getGenericType() {
		return genericType;
	}
}
