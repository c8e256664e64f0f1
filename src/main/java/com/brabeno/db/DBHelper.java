package com.brabeno.db;

import android.content.Context;

import com.ab.db.orm.AbDBHelper;
import com.brabeno.entity.AppInfo;
import com.brabeno.entity.GiftInfo;
import com.brabeno.entity.LoadingTip;
import com.brabeno.entity.UserInfo;

/**
 * Every DAO opens the same brabeno.db; clazz lists the entity classes mapped to its tables.
 */
public class DBHelper extends AbDBHelper {
	
	private final static String DBNAME = "brabeno.db";
	private final static int DBVERSION = 3;
	private final static Class<?> clazz[] = {
		UserInfo.class,
		AppInfo.class,
		GiftInfo.class,
		LoadingTip.class
	};
	public DBHelper(Context context) {
		super(context, DBNAME, null, DBVERSION, clazz);
	}

}
