/*
 * Singleton wrapper over GiftInfoDao whose methods open the database, make one DAO call and close
 * it. Only the first context passed to getInstence is used.
 */
package com.brabeno.dbManager;

import android.content.Context;

import com.brabeno.db.GiftInfoDao;
import com.brabeno.entity.GiftInfo;

import java.util.List;

public class GiftInfoManager {
	
	private GiftInfoDao infoDao;
	private static GiftInfoManager manage = null;
	
	private GiftInfoManager(Context context)
	{
		infoDao = new GiftInfoDao(context);
	}
	
	public static GiftInfoManager getInstence(Context context)
	{
		if(manage == null)
		{
			manage = new GiftInfoManager(context);
		}
		return manage;
	}
	
	public void insert(GiftInfo info)
	{
		infoDao.startWritableDatabase(false);
		// The new row id is stored back into the entity's _id.
		info.set_id((int)infoDao.insert(info));
		infoDao.closeDatabase(false);
	}
	
	public List<GiftInfo> queryList()
	{
		infoDao.startReadableDatabase(false);
		List<GiftInfo> list = infoDao.queryList();
		infoDao.closeDatabase(false);
		return list;
	}

}
