/*
 * Process-wide registry mapping string ids to list row holders, so one list's click handling can
 * find and update another list's row. add replaces any holder under the same id; get returns null
 * for unknown ids.
 */
package com.brabeno.core;

import com.brabeno.entity.AppListViewHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * 单例 持有所有列表的holder 为了方便列表互调点击事件更新视图而存在
 * 
 */
public class HolderList {

	private static HolderList holderList = null;
	private Map<String, AppListViewHolder> holderMap;

	private HolderList() {
		holderMap = new HashMap<String, AppListViewHolder>();
	}

	public static HolderList getInstence() {
		if (holderList == null) {
			holderList = new HolderList();
		}
		return holderList;
	}

	public AppListViewHolder get(String id) {
		return holderMap.get(id);
	}

	public void add(String id, AppListViewHolder holder) {
		holderMap.put(id, holder);
	}
}
