/*
 * Wraps a value for transport as Gson JSON text, plus its class name and the names of its generic
 * types. The constructors serialize a value. getObject loads the class by name and deserializes
 * the JSON. When generic names are present, it uses a parameterized Type built by GenericBase.
 */
package com.cyvolio.netty.soaserver.component;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class DTOBase {
	private String objStr;// json string
	private String objType;// class name
	private String[] objGenericType;// generic type

	public String getObjStr() {
		return objStr;
	}

	public void setObjStr(String objStr) {
		this.objStr = objStr;
	}

	public String getObjType() {
		return objType;
	}

	public void setObjType(String objType) {
		this.objType = objType;
	}

	public String[] getObjGenericType() {
		return objGenericType;
	}

	public void setObjGenericType(String[] objGenericType) {
		this.objGenericType = objGenericType;
	}

	public DTOBase() {

	}

	/**
	 * A null object leaves all three fields null.
	 */
	public DTOBase(Object object) {
		if (object != null) {
			Gson gson = new Gson();
			this.objStr = gson.toJson(object);
			this.objType = object.getClass().getName();
			this.objGenericType = GenericBase.getGenericTypeStringByObject(object);
		}
	}
	
	/**
	 * The declared type replaces the runtime class name, so getObject rebuilds the value as that
	 * type. For example, an ArrayList passed with List.class is stored as "java.util.List". The
	 * generic names still come from the object itself.
	 */
	public DTOBase(Object object,Class<?> objType) {
		this(object);
		if(objType!=null){
			this.objType = objType.getName();
		}
	}

	/**
	 * 是否存在泛型
	 * 
	 * @return
	 */
	public boolean isObjGenericType() {
		return objGenericType != null && objGenericType.length > 0;
	}

	/**
	 * 获取对象类
	 * 
	 * @return
	 * @throws Exception
	 */
	public Class<?> getObjectClass() throws Exception {
		// Class.forName throws ClassNotFoundException when the receiving side lacks the named
		// class.
		return Class.forName(objType);
	}

	/**
	 * 获取对象
	 * 
	 * @return
	 * @throws Exception
	 */
	public Object getObject() throws Exception {
		Object obj = null;
		Gson gson = new Gson();
		Class<?> objClass = getObjectClass();

		if (this.isObjGenericType()) {// 存在泛型
			Type parameterizedType = GenericBase.getType(objClass, this.getObjGenericType());
			obj = gson.fromJson(this.objStr, parameterizedType);
		} else {
			obj = gson.fromJson(this.objStr, (Type) objClass);
		}

		return obj;
	}
}
