/*
 * Singleton wrapper over UserInfoDao that opens the database for each insert, update or full query
 * and closes it after the single DAO call. Only the first context given to getInstence is used.
 */
package com.brabeno.dbManager;

import android.content.Context;

import com.brabeno.db.UserInfoDao;
import com.brabeno.entity.UserInfo;

import java.util.List;

public class UserInfoManager {
	
	private UserInfoDao infoDao;
	private static UserInfoManager manage = null;
	
	private UserInfoManager(Context context)
	{
		infoDao = new UserInfoDao(context);
	}
	
	public static UserInfoManager getInstence(Context context)
	{
		if(manage == null)
		{
			manage = new UserInfoManager(context);
		}
		return manage;
	}
	
	public void insert(UserInfo info)
	{
		infoDao.startWritableDatabase(false);
		// The new row id is copied into the entity, so the object carries its row key for later
		// calls.
		info.set_id((int)infoDao.insert(info));
		infoDao.closeDatabase(false);
	}
	
	public void update(UserInfo info)
	{
		infoDao.startWritableDatabase(false);
		infoDao.update(info);
		infoDao.closeDatabase(false);
	}
	
	public List<UserInfo> queryList()
	{
		infoDao.startWritableDatabase(false);
		List<UserInfo> list = infoDao.queryList();
		infoDao.closeDatabase(false);
		return list;
	}
	
}
