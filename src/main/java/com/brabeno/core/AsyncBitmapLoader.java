/*
 * Loads bitmaps through three levels. The first is a process-wide memory cache of soft references
 * keyed by URL. The second is a file cache in DirProvider's cache directory, named by
 * StrUtil.getEncoderByMd5 of the URL. The third is a download on a new thread. loadBitmap returns
 * a hit from either cache at once. On a miss it returns null, and the thread writes the file
 * cache, fills the memory cache and posts the callback to the main looper. The cache helpers
 * synchronize on imageCache because download threads write to it while callers read it.
 */
package com.brabeno.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.brabeno.utils.DirProvider;
import com.brabeno.utils.StrUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * 异步加载图片：内存缓存 -> 文件缓存 -> 网络
 */
public class AsyncBitmapLoader {

	private static final String TAG = "AsyncBitmapLoader";
	/**
	 * Milliseconds, used for both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 15 * 1000;

	// 内存缓存，key为图片地址
	private static HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();

	/**
	 * 图片下载完成回调，在主线程调用
	 */
	public interface ImageCallBack {
		void imageLoad(ImageView imageView, Bitmap bitmap);
	}

	/**
	 * 有缓存时直接返回图片；否则返回null，后台下载完成后回调
	 */
	public Bitmap loadBitmap(final ImageView imageView, final String imageUrl,
			final ImageCallBack imageCallBack) {
		if (imageUrl == null || "".equals(imageUrl)) {
			return null;
		}
		// 内存缓存
		Bitmap bitmap = getFromMemory(imageUrl);
		if (bitmap != null) {
			return bitmap;
		}
		// 文件缓存
		final File cacheFile = getCacheFile(imageUrl);
		// A cache file must exist and be non-empty to be used. If it cannot be decoded it is
		// deleted, and the download below replaces it.
		if (cacheFile != null && cacheFile.isFile() && cacheFile.length() > 0) {
			bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
			if (bitmap != null) {
				putToMemory(imageUrl, bitmap);
				return bitmap;
			}
			cacheFile.delete();
		}
		// 网络下载
		final Handler handler = new Handler(Looper.getMainLooper());
		// Each miss starts its own thread, so two requests for the same URL before it is cached
		// start two downloads.
		new Thread() {
			@Override
			public void run() {
				final Bitmap result = download(imageUrl, cacheFile);
				if (result == null) {
					return;
				}
				// The bitmap is cached before the callback is posted, so a later loadBitmap for
				// the same URL hits memory even if the callback has not run yet.
				putToMemory(imageUrl, result);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// imageCallBack may be null. The download still fills both caches.
						if (imageCallBack != null) {
							imageCallBack.imageLoad(imageView, result);
						}
					}
				});
			}
		}.start();
		return null;
	}

	private static Bitmap getFromMemory(String imageUrl) {
		synchronized (imageCache) {
			SoftReference<Bitmap> ref = imageCache.get(imageUrl);
			if (ref == null) {
				return null;
			}
			Bitmap bitmap = ref.get();
			// The garbage collector may have cleared the soft reference. The stale entry is then
			// removed so the map does not keep empty references.
			if (bitmap == null) {
				imageCache.remove(imageUrl);
			}
			return bitmap;
		}
	}

	private static void putToMemory(String imageUrl, Bitmap bitmap) {
		synchronized (imageCache) {
			imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
		}
	}

	/**
	 * 缓存文件：缓存目录 + 地址的MD5，不同目录下的同名图片不会冲突
	 */
	private static File getCacheFile(String imageUrl) {
		// Without a cache directory there is no file caching, and download decodes straight from
		// the stream.
		String dir = DirProvider.getInstance().getCacheDir();
		if (dir == null) {
			return null;
		}
		return new File(dir, StrUtil.getEncoderByMd5(imageUrl));
	}

	/**
	 * 下载图片，保存到缓存文件后解码；失败返回null
	 */
	private static Bitmap download(String imageUrl, File cacheFile) {
		URLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		File tmpFile = null;
		try {
			conn = new URL(imageUrl).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Only HTTP connections get a status check. Any other URL scheme is read directly.
			if (conn instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) conn;
				http.setRequestMethod("GET");
				int code = http.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					Log.w(TAG, "load " + imageUrl + " failed: HTTP " + code);
					return null;
				}
			}
			is = conn.getInputStream();
			if (cacheFile == null) {
				// 没有缓存目录时直接解码
				return BitmapFactory.decodeStream(is);
			}
			// 先写临时文件，完整后再改名，避免留下半个文件
			File dir = cacheFile.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			// The temp file is created in the target's own directory, so the later rename stays
			// inside that directory.
			tmpFile = File.createTempFile("img", ".tmp", dir);
			os = new FileOutputStream(tmpFile);
			byte[] buffer = new byte[8 * 1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			os.close();
			os = null;
			// Decoding happens before the rename, so a body that cannot be decoded never becomes a
			// cache file; the finally block deletes the temp file.
			Bitmap bitmap = BitmapFactory.decodeFile(tmpFile.getAbsolutePath());
			if (bitmap == null) {
				return null;
			}
			// If the first rename fails, the existing target is deleted and the rename is tried
			// once more. The decoded bitmap is returned either way.
			if (!tmpFile.renameTo(cacheFile)) {
				cacheFile.delete();
				tmpFile.renameTo(cacheFile);
			}
			return bitmap;
		} catch (Exception e) {
			Log.w(TAG, "load " + imageUrl + " failed", e);
			return null;
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
			}
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
			}
			if (conn instanceof HttpURLConnection) {
				((HttpURLConnection) conn).disconnect();
			}
			// After a successful rename the temp path no longer exists, so this only removes
			// leftovers from failed or aborted downloads.
			if (tmpFile != null && tmpFile.exists()) {
				tmpFile.delete();
			}
		}
	}
}
