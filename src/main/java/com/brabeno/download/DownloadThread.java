/*
 * Downloads app.getResLocation() into saveFile on its own thread and resumes partial files. run
 * takes a resume offset from the recorded down length, clamped to the file's real size, and
 * requests the rest with a Range header. It then appends on a 206 reply or starts over on a 200
 * reply. Progress, cancellation, completion and failures go to DownloadListener with the byte
 * count reached, and FileDownloader is polled between reads to check for cancellation.
 */
package com.brabeno.download;

import android.util.Log;

import com.brabeno.entity.AppInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * 下载线程：支持断点续传，从已下载的长度继续
 */
public class DownloadThread extends Thread {

	private static final String TAG = "brabenoDown";
	private static final int BUFFER_SIZE = 8 * 1024;// 8KB缓冲
	private static final int TIMEOUT = 15 * 1000;// 超时15秒

	private File saveFile;// 存储文件
	private AppInfo app;// 应用信息
	private FileDownloader downloader;// 取消标识
	private DownloadListener listener;

	public DownloadThread(File saveFile, AppInfo app, FileDownloader downloader,
			DownloadListener listener) {
		this.saveFile = saveFile;
		this.app = app;
		this.downloader = downloader;
		this.listener = listener;
	}

	@Override
	public void run() {
		// 断点位置：记录的已下载长度，文件比记录短时以文件为准
		long start = app.getDownLength() == null ? 0 : app.getDownLength();
		// Example: a recorded length of 5000 with a 3000-byte file resumes from 3000, and a null
		// or negative record starts at 0.
		if (start < 0) {
			start = 0;
		}
		if (saveFile.length() < start) {
			start = saveFile.length();
		}
		long downLength = start;
		long total = -1;

		HttpURLConnection conn = null;
		InputStream is = null;
		RandomAccessFile raf = null;
		try {
			URL url = new URL(app.getResLocation());
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("GET");
			// "identity" asks for an uncompressed body, so Content-Length and the byte offsets
			// refer to the file's own bytes.
			conn.setRequestProperty("Accept-Encoding", "identity");
			if (start > 0) {
				conn.setRequestProperty("Range", "bytes=" + start + "-");
			}
			int code = conn.getResponseCode();
			Log.i(TAG, app.getResName() + " HTTP " + code + " from " + start);

			if (code == 416 && start > 0 && parseTotal(conn.getHeaderField("Content-Range")) == start) {
				// 上次已下载完整，只是没来得及完成
				listener.onDownloadFinish(saveFile, app);
				return;
			}
			if (code >= 400) {
				listener.onDownloadError(start, statusDesc(code, conn.getResponseMessage()), app);
				return;
			}

			long contentLength = getContentLength(conn);
			raf = new RandomAccessFile(saveFile, "rw");
			// For 206 the total comes from Content-Range if present, otherwise from start plus
			// Content-Length; for example, start 1000 with Content-Length 500 gives 1500.
			// setLength(start) drops any bytes past the resume point before appending.
			if (code == HttpURLConnection.HTTP_PARTIAL) {
				// 206：从断点追加
				long rangeTotal = parseTotal(conn.getHeaderField("Content-Range"));
				if (rangeTotal > 0) {
					total = rangeTotal;
				} else if (contentLength >= 0) {
					total = start + contentLength;
				}
				raf.setLength(start);
				raf.seek(start);
			} else if (code == HttpURLConnection.HTTP_OK) {
				// 200：服务器不支持续传，从头下载
				start = 0;
				// A 200 reply carries the whole file, so old bytes are truncated and counting
				// restarts at zero.
				downLength = 0;
				total = contentLength;
				raf.setLength(0);
				raf.seek(0);
			} else {
				// Any other status below 400 is also reported as an error with the original start.
				listener.onDownloadError(start, statusDesc(code, conn.getResponseMessage()), app);
				return;
			}

			is = conn.getInputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			while (true) {
				// Checked before every read, so a cancel takes effect within one buffer of data.
				if (downloader.isCancel()) {
					listener.onDownloadCancel(downLength, reportTotal(total, downLength), app);
					return;
				}
				int len = is.read(buffer);
				if (len == -1) {
					break;
				}
				raf.write(buffer, 0, len);
				downLength += len;
				listener.onDownloadSize(downLength, reportTotal(total, downLength), app);
			}
			// If the stream ends before a known total, it is reported as an error with the length
			// reached, so a later run can resume from there. When the total is unknown (0 or
			// less), this check is skipped.
			if (total > 0 && downLength < total) {
				listener.onDownloadError(downLength, "下载中断：已下载" + downLength + "/" + total + "字节", app);
				return;
			}
			// 完成前关闭文件，监听器会重命名它
			raf.close();
			raf = null;
			listener.onDownloadFinish(saveFile, app);
		} catch (SocketTimeoutException e) {
			listener.onDownloadError(downLength, "网络连接超时：" + e.getMessage(), app);
		} catch (UnknownHostException e) {
			listener.onDownloadError(downLength, "无法连接服务器：" + e.getMessage(), app);
		} catch (IOException e) {
			listener.onDownloadError(downLength, "网络连接失败：" + e.getMessage(), app);
		} catch (Exception e) {
			listener.onDownloadError(downLength, "下载失败：" + e, app);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
			}
			try {
				if (raf != null) {
					raf.close();
				}
			} catch (Exception e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 总长度未知时用已下载长度，避免监听器除以0
	 */
	private static long reportTotal(long total, long downLength) {
		// Example: with an unknown total (-1), 4096 bytes downloaded reports 4096 as the total,
		// and before the first byte it reports 1.
		if (total > 0) {
			return total;
		}
		return downLength > 0 ? downLength : 1;
	}

	/**
	 * Parses the Content-Length header as a long so sizes beyond the int range are kept. If the
	 * header is missing or bad, it falls back to getContentLength, which gives -1 when the length
	 * is unknown.
	 */
	private static long getContentLength(HttpURLConnection conn) {
		String value = conn.getHeaderField("Content-Length");
		if (value != null) {
			try {
				return Long.parseLong(value.trim());
			} catch (NumberFormatException e) {
			}
		}
		return conn.getContentLength();
	}

	/**
	 * 解析 Content-Range（如 bytes 100-999/1000）斜杠后的总长度，失败返回-1
	 */
	private static long parseTotal(String contentRange) {
		if (contentRange == null) {
			return -1;
		}
		// Uses the last slash, so "bytes 100-999/1000" gives 1000. A "*" after the slash fails to
		// parse and gives -1.
		int index = contentRange.lastIndexOf('/');
		if (index < 0) {
			return -1;
		}
		try {
			return Long.parseLong(contentRange.substring(index + 1).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Example: 404 with message "Not Found" gives "下载失败，文件不存在（HTTP 404 Not Found）". A null message
	 * leaves only the code inside the brackets.
	 */
	private static String statusDesc(int code, String message) {
		String reason;
		if (code == 404) {
			reason = "文件不存在";
		} else if (code == 416) {
			reason = "请求的范围无效";
		} else if (code >= 500) {
			reason = "服务器错误";
		} else {
			reason = "请求失败";
		}
		return "下载失败，" + reason + "（HTTP " + code + (message != null ? " " + message : "") + "）";
	}
}
