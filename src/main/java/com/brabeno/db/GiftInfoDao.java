/*
 * Maps GiftInfo rows in the shared brabeno.db, using a new DBHelper per instance.
 */
package com.brabeno.db;

import android.content.Context;

import com.ab.db.orm.dao.AbDBDaoImpl;
import com.brabeno.entity.GiftInfo;

public class GiftInfoDao extends AbDBDaoImpl<GiftInfo>{

	public GiftInfoDao(Context context) {
		super(new DBHelper(context), GiftInfo.class);
	}

}
