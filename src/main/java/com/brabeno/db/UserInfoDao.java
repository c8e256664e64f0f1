/*
 * Maps UserInfo rows in the shared brabeno.db, using a new DBHelper per instance.
 */
package com.brabeno.db;

import android.content.Context;

import com.ab.db.orm.dao.AbDBDaoImpl;
import com.brabeno.entity.UserInfo;

public class UserInfoDao extends AbDBDaoImpl<UserInfo> {

	public UserInfoDao(Context context) {
		super(new DBHelper(context), UserInfo.class);
	}
	
}
