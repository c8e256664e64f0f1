/*
 * Reacts to package-install broadcasts by reporting the installed package name to GameListManage,
 * then, when the "delete" setting is on, asking FileUtil to delete files named after that package
 * in the download directory. Removal broadcasts take no action.
 */
package com.brabeno.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brabeno.core.GameListManage;
import com.brabeno.core.BrabenoApplication;
import com.brabeno.utils.DirProvider;
import com.brabeno.utils.FileUtil;

import java.io.File;

public class MyInstalledReceiver extends BroadcastReceiver {
	 
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        try{ 
	        // The cast needs the application object to be a BrabenoApplication; any other type
	        // throws here and ends up in the catch below.
	        BrabenoApplication app = (BrabenoApplication) context.getApplicationContext();
	        if(intent.getAction().equals("android.intent.action.PACKAGE_ADDED")){
	        	// "package:" prefix is stripped to get the package name
	        	String packageName=intent.getDataString().substring(8);
    			GameListManage.getInstence(app).InstallCompelete(packageName);
    			
    			// 判断是否要删除安装包
    			SharedPreferences pref = context.getSharedPreferences("setting_data",Context.MODE_PRIVATE);
    			// Defaults to true, as SettingActivity shows it.
    			boolean isDelete =pref.getBoolean("delete", true);
    			if(isDelete){
    				File rootDir = new File(DirProvider.getInstance().getDownloadDir());
		        	// The package name is passed as the name to delete, searched under the
		        	// download directory.
		        	FileUtil.deleteFileByName(context, rootDir, packageName);

		    	}
	        }else if(intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")){
	        	// nothing to do on removal
	        }   
	        }catch(Exception e){
	        	// Failures are only printed, so onReceive always returns normally.
	        	e.printStackTrace();
	        }
	    }
 
}
