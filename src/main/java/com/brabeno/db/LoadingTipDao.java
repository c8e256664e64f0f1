/*
 * Maps LoadingTip rows in the shared brabeno.db, using a new DBHelper per instance.
 */
package com.brabeno.db;

import android.content.Context;

import com.ab.db.orm.dao.AbDBDaoImpl;
import com.brabeno.entity.LoadingTip;

public class LoadingTipDao extends AbDBDaoImpl<LoadingTip>{

	public LoadingTipDao(Context context) {
		super(new DBHelper(context), LoadingTip.class);
	}

}
