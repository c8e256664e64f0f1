/*
 * Serves bundled asset files through openAssetFile. That method strips the leading slash from the
 * URI path, maps the requested .css and .js names to the .xmf and .imy names they are stored
 * under, and opens the asset. The query, insert, update, delete and type methods do nothing and
 * return 0 or null.
 */
package com.brabeno.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;

public class HtmlProvider extends ContentProvider {

	private static final String URI_PREFIX = "content://brabeno.local";

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return super.openFile(uri, mode);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
	
	
	/**
	 * css、js 文件在 assets 中分别以 .xmf、.imy 扩展名存放
	 */
	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		 AssetManager am =  getContext().getResources().getAssets();
	        // Drops the leading slash, so "/html/a.css" becomes "html/a.css" and then
	        // "html/a.xmf". The suffix checks are case-sensitive, and other extensions pass
	        // through unchanged.
	        String path=uri.getPath().substring(1);
	        try {
	            if (path.endsWith(".css")){
	                    path=path.substring(0,path.length()-4)+".xmf";
	            } else if (path.endsWith(".js")){
	                    path=path.substring(0,path.length()-3)+".imy";
	            }
	            // AssetManager.openFd only opens assets stored uncompressed in the package.
	            return am.openFd(path);
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        // Reached only after an IOException. The default ContentProvider implementation
	        // delegates to openFile, which by default throws FileNotFoundException.
	        return super.openAssetFile(uri, mode);
	}
}
