/*
 * Maps AppInfo rows in the shared brabeno.db, using a new DBHelper per instance.
 */
package com.brabeno.db;

import android.content.Context;

import com.ab.db.orm.dao.AbDBDaoImpl;
import com.brabeno.entity.AppInfo;

public class AppInfoDao extends AbDBDaoImpl<AppInfo>{

	public AppInfoDao(Context context) {
		super(new DBHelper(context), AppInfo.class);
	}

}
