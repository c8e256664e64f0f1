/*
 * Wraps AppInfoDao in a lazily created singleton. Each method opens the database, makes its DAO
 * calls and closes it again. Rows are selected by their downState column, and the download list
 * combines stored state with the live DownloadQueue. Only the two state queries catch failures,
 * and they return an empty list when one occurs.
 */
package com.brabeno.dbManager;

import android.content.Context;

import com.brabeno.core.Config;
import com.brabeno.core.DownloadQueue;
import com.brabeno.db.AppInfoDao;
import com.brabeno.entity.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class AppInfoManager {
	
	private AppInfoDao infoDao;
	private static AppInfoManager manage = null;
	
	private AppInfoManager(Context context)
	{
		infoDao = new AppInfoDao(context);
	}
	
	/**
	 * Only the first caller's context is kept, and contexts passed later are ignored.
	 */
	public static AppInfoManager getInstence(Context context)
	{
		if(manage == null)
		{
			manage = new AppInfoManager(context);
		}
		return manage;
	}
	
	public void insert(AppInfo info)
	{
		infoDao.startWritableDatabase(false);
		// The row id returned by the DAO is written back into the entity as its _id.
		info.set_id((int)infoDao.insert(info));
		infoDao.closeDatabase(false);
	}
	
	public List<AppInfo> queryList()
	{
		infoDao.startReadableDatabase(false);
		List<AppInfo> list = infoDao.queryList();
		infoDao.closeDatabase(false);
		return list;
	}
	
	public void delete(int _id)
	{
		infoDao.startWritableDatabase(false);
		infoDao.delete(_id);
		infoDao.closeDatabase(false);
	}
	
	public void deleteAll()
	{
		infoDao.startWritableDatabase(false);
		infoDao.deleteAll();
		infoDao.closeDatabase(false);
	}

	public void update(AppInfo appInfo) {
		infoDao.startWritableDatabase(false);
		infoDao.update(appInfo);
		infoDao.closeDatabase(false);
	}

	public List<AppInfo> queryDownloadAppList() {
		List<AppInfo> list;
		try {
			infoDao.startReadableDatabase(false); 
			list = infoDao.queryList("downState = ? or downState = ? or downState = ?", new String[]{String.valueOf(Config.undownLoad),String.valueOf(Config.downLoadPause),String.valueOf(Config.downInProgress)});
			infoDao.closeDatabase(false);
			
			DownloadQueue queue = DownloadQueue.getInstence();
			// Each row's state is replaced in memory only and never saved. For example, a row
			// stored as undownLoad that the queue is not downloading comes back as downLoadPause.
			for(AppInfo appInfo : list)
			{
				if(queue.isDownloading(appInfo.getResId()))
				{
					appInfo.setDownState(Config.downInProgress);
				}else{
					appInfo.setDownState(Config.downLoadPause);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Closing here also covers failures that happen after the database was opened, and the
			// caller gets an empty list.
			infoDao.closeDatabase(false);
			list = new ArrayList<AppInfo>();
		}
		return list;
	}

	public List<AppInfo> queryAppListByState(int state) {
		List<AppInfo> list;
		try {
			infoDao.startReadableDatabase(false); 
			list = infoDao.queryList("downState = ?", new String[]{String.valueOf(state)});
			infoDao.closeDatabase(false);
		} catch (Exception e) {
			e.printStackTrace();
			infoDao.closeDatabase(false);
			list = new ArrayList<AppInfo>();
		}
		return list;
	}

	public void deleteAllByState(int state) {
		infoDao.startWritableDatabase(false);
		infoDao.delete("downState = ?", new String[]{String.valueOf(state)});
		infoDao.closeDatabase(false);
	}
}
