/*
 * Singleton over LoadingTipDao that stores loading tips and keeps a lazily loaded copy of all rows
 * for getList. Tips are matched by their id column, which is separate from the _id row key the DAO
 * assigns.
 */
package com.brabeno.dbManager;

import android.content.Context;

import com.brabeno.db.LoadingTipDao;
import com.brabeno.entity.LoadingTip;

import java.util.List;

public class LoadingTipManager {
	
	private LoadingTipDao infoDao;
	private static LoadingTipManager manage = null;
	private List<LoadingTip> list = null;
	
	private LoadingTipManager(Context context)
	{
		infoDao = new LoadingTipDao(context);
	}
	
	public static LoadingTipManager getInstence(Context context)
	{
		if(manage == null)
		{
			manage = new LoadingTipManager(context);
		}
		return manage;
	}
	
	public void insert(LoadingTip info)
	{
		infoDao.startWritableDatabase(false);
		info.set_id((int)infoDao.insert(info));
		infoDao.closeDatabase(false);
	}
	
	public void insertOrUpdate(LoadingTip info)
	{
		infoDao.startWritableDatabase(false);
		List<LoadingTip> tempList = infoDao.queryList("id = ?", new String[]{String.valueOf(info.getId())});
		if(tempList != null && tempList.size() > 0)
		{
			// Copying the stored _id onto the incoming tip makes update overwrite that row instead
			// of adding a second one.
			info.set_id(tempList.get(0).get_id());
			infoDao.update(info);
		}else{
			infoDao.insert(info);
		}
		infoDao.closeDatabase(false);
	}
	
	public List<LoadingTip> queryList()
	{
		infoDao.startReadableDatabase(false);
		List<LoadingTip> list = infoDao.queryList();
		infoDao.closeDatabase(false);
		return list;
	}
	
	public LoadingTip query(int id)
	{
		infoDao.startReadableDatabase(false);
		List<LoadingTip> tempList = infoDao.queryList("id = ?",new String[]{String.valueOf(id)});
		infoDao.closeDatabase(false);
		return tempList != null && tempList.size() > 0 ? tempList.get(0) :null;
	}
	
	public void setList()
	{
		list = queryList();
	}
	
	public List<LoadingTip> getList()
	{
		// The cache is filled once, so later inserts do not appear here until setList is called
		// again.
		if(list == null)
		{
			setList();
		}
		return list;
	}

}
