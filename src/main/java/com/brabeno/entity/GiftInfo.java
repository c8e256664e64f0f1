/*
 * Holds one gift record, mapped by the annotations to the local_gift table, with each field stored
 * in a column of the same name. Unlike AppInfo, every field is a primitive or a String, so _id and
 * acId read 0 until they are set.
 */
package com.brabeno.entity;

import com.ab.db.orm.annotation.Column;
import com.ab.db.orm.annotation.Id;
import com.ab.db.orm.annotation.Table;

@Table(name = "local_gift")
public class GiftInfo {
	@Id
	@Column(name = "_id")
	private int _id;// 关键字
	@Column(name = "giftNo")
	private String giftNo;// 礼品No_id
	@Column(name = "acId")
	private int acId;// 活动id
	@Column(name = "localInfo")
	private String localInfo;// 礼品描述信息
	
	public int get_id() {
		return _id;
	}
	public void set_id(int _id) {
		this._id = _id;
	}
	public int getAcId() {
		return acId;
	}
	public void setAcId(int acId) {
		this.acId = acId;
	}
	public String getGiftNo() {
		return giftNo;
	}
	public void setGiftNo(String giftNo) {
		this.giftNo = giftNo;
	}
	public String getLocalInfo() {
		return localInfo;
	}
	public void setLocalInfo(String localInfo) {
		this.localInfo = localInfo;
	}


}
