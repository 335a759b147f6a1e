/*
 * Wraps the system DownloadManager to save files into the public Downloads directory and report
 * completion through a single DownloadStateListener. The constructor registers a receiver for
 * ACTION_DOWNLOAD_COMPLETE on the given context. Each completion broadcast is resolved by
 * queryFile into a DownloadFile and passed to whichever listener downloadFile set last. destroy
 * unregisters that receiver.
 */
package com.example.minyu;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 文件下载管理器
 * 
 * 
 */
public class MyDownloadManager {

	DownloadManager mDownloadManager;
	Context context;

	public void setDownloadStateListener(DownloadStateListener listener) {
		downloadStateListener = listener;
	}

	/**
	 * One listener is shared by all requests, so after two downloadFile calls both completions go
	 * to the second call's listener.
	 */
	private DownloadStateListener downloadStateListener;

	public MyDownloadManager(Context context) {

		this.context = context;
		mDownloadManager = (DownloadManager) this.context
				.getSystemService(Context.DOWNLOAD_SERVICE);

		startListenDownComplete();
	}

	/**
	 * 下载文件
	 * 
	 * @param url
	 *            文件路径
	 * @param fileName
	 *            文件名
	 */
	public void downloadFile(String url, String fileName,
			DownloadStateListener stateListener) {

		Uri uri = Uri.parse(url);
		// Only the last path segment of fileName is kept, so a/b.pdf is saved as Downloads/b.pdf.
		DownloadManager.Request request = new DownloadManager.Request(uri);

		// 保存到公共下载目录
		request.setDestinationInExternalPublicDir(
				Environment.DIRECTORY_DOWNLOADS, new File(fileName).getName());

		setDownloadStateListener(stateListener);
		// The id that enqueue returns is not kept; completions are matched only by querying the id
		// carried in the broadcast.
		mDownloadManager.enqueue(request);

	}

	/**
	 * 开始监听下载完成
	 */
	public void startListenDownComplete() {

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

		context.registerReceiver(receiver, intentFilter);
	}

	public void cancelListenDownComplete() {

		context.unregisterReceiver(receiver);
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// 下载完成广播，取出下载ID
			long refId = intent
					.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

			// An absent id extra gives -1, which matches no row, so an error is reported. A null
			// listener makes onDownloadSuccess throw, and the catch then finds it null and stays
			// silent.
			try {
				DownloadFile file = queryFile(refId);

				downloadStateListener.onDownloadSuccess(file);

			} catch (Exception e) {
				if (downloadStateListener != null) {
					downloadStateListener.onDownloadError(e.getMessage());
				}
			}

		}
	};

	/**
	 * 查询文件信息
	 * 
	 * @throws FileNotFoundException
	 */
	public DownloadFile queryFile(long refId) throws FileNotFoundException {

		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(refId);

		Cursor cursor = mDownloadManager.query(query);

		// Reads only the first row, since the filter is a single id, and closes the cursor on both
		// branches.
		if (cursor.moveToFirst()) {
			String fileDesPath = cursor.getString(cursor
					.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
			String fileUrl = cursor.getString((cursor
					.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
			String fileType=cursor.getString((cursor
					.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE)));
			cursor.close();
			
			DownloadFile file = new DownloadFile();
			file.fileDesPath = fileDesPath;
			file.fileType=fileType;
			file.fileUrl = fileUrl;
			// The name is the last path segment of the local file, for example b.pdf.
			file.fileName = new File(fileDesPath).getName();
			return file;
			
		} else {
			cursor.close();
			throw new FileNotFoundException("文件无法正常找到");
		}

	}
	
	

	/**
	 * MinyuActivity reads fileDesPath and fileType from this holder to open the downloaded file.
	 */
	class DownloadFile {
		public String fileName;
		public String fileType;
		public String fileDesPath;
		public String fileUrl;
	}

	interface DownloadStateListener {

		public void onDownloadSuccess(DownloadFile file);

		public void onDownloadError(String reason);

	}
	
	//释放资源
	public void destroy(){
		cancelListenDownComplete();
	}
}
