/*
 * Position-indexed data source: a size, plus an item, a type and an id for each position.
 */
package com.renlelia.qixin.model.datasource;

/**
 * 通用的底层数据源规范类
 *
 */
public interface IDataSource<T> {

	public int getSize();

	public T getItem(int position);

	public int getItemType(int position);

	public long getItemId(int position);
}
