/*
 * List form of SOAResponse. getData takes the first element of dataList when the list is
 * non-empty, and otherwise returns whatever data was set.
 */
package com.cyvolio.netty.soaserver.component;

import java.util.List;

/**
 * 面像前端SOA接口返回对象(集合)
 * 
 */
public class SOAListResponse<T> extends SOAResponse<T> {
	private List<T> dataList;

	public SOAListResponse(Class<?> genericType) {
		super(genericType);
	}

	/**
	 * 列表数据
	 * 
	 * @return
	 */
	public List<T> getDataList() {
		return dataList;
	}

	public void setDataList(List<T> dataList) {
		this.dataList = dataList;
	}

	/**
	 * 得到数据
	 * 
	 * @return
	 */
	@Override
	public T getData() {
		// Each call copies the first element into data, so a value given to setData is overwritten
		// while the list has entries.
		if (this.dataList != null && this.dataList.size() > 0) {
			setData(dataList.get(0));
		}

		return super.getData();
	}
}
