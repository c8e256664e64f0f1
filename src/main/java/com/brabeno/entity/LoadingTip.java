/*
 * ORM entity for one row of loading_tip. _id is the local key, id is the server's INTEGER id, and
 * content is the tip text; the class has only plain getters and setters.
 */
package com.brabeno.entity;

import com.ab.db.orm.annotation.Column;
import com.ab.db.orm.annotation.Id;
import com.ab.db.orm.annotation.Table;

/**
 * 加载页面时显示的提示语，对应loading_tip表
 */
@Table(name = "loading_tip")
public class LoadingTip {

	@Id
	@Column(name = "_id")
	private int _id;// 关键字
	@Column(name = "id", type = "INTEGER")
	private int id;// 服务器端提示id
	@Column(name = "content")
	private String content;// 提示内容

	public int get_id() {
		return _id;
	}
	public void set_id(int _id) {
		this._id = _id;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}

}
