/*
 * Lets the user pick files one at a time through FileChooserActivity, lists them with check boxes,
 * and uploads the checked ones in one multipart POST. While isStart is still true, onCreate opens
 * the chooser at once. Each chooser result appends a SelectFile to mFiles, which the adapter reads
 * directly. Toggling a check box writes into that SelectFile and recounts the button label.
 * finishSelected starts the upload, and a JSON reply is handed back to the caller as the result
 * extra before the activity finishes.
 */
package com.example.minyu;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.file.fileselector.FileChooserActivity;
import com.file.fileselector.FileUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *文件列表窗口
 * 
 *
 */
public class FileListSelectorActivity extends Activity {

	private static final int REQUEST_CODE = 6384; // 0-0xffff
	private static final int REQUEST_FILE_URL_CODE = 6385;

	Button mBtnOk;

	ListView mListFiles;

	List<SelectFile> mFiles = new ArrayList<SelectFile>();

	BaseAdapter mAdapter;

	/**
	 * Stays true until the first activity result arrives, and gates the automatic chooser launch
	 * in initData.
	 */
	boolean isStart=true;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_file_list_selector);

		// initView must come first, because a chooser result calls refresh and
		// updateSelectedCount, which need mAdapter and mBtnOk.
		initView();
		initData();
	
		
	}

	private void initData() {
		if(isStart){
			// showChooser ignores its View argument, so a null current focus does no harm.
			showChooser(getCurrentFocus());
		}
	}

	private void initView() {
		mBtnOk = findViewById(R.id.btn_ok);

		mListFiles = findViewById(R.id.list_file_list_selecor);

		mAdapter = new FileAdapter(mFiles);
		mListFiles.setAdapter(mAdapter);
	}

	private void refresh() {
		mAdapter.notifyDataSetChanged();
	}

	// 打开文件选择器
	public void showChooser(View view) {
		Intent intent = new Intent(this, FileChooserActivity.class);
		try {
			startActivityForResult(intent, REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	// 点击确定按钮
	public void finishSelected(View view) {
		// Only starts the upload; the activity closes later, from the success callback through
		// returnFileUrls.
		uploadFiles();
	}

	/**
	 * 更新选中文件
	 * 
	 * @param v
	 */
	public void updateSelectedCount(View v) {
		// Counts the checked entries and ignores its View argument; for example, three files with
		// two checked gives the label 确定(2).
		int result = 0;
		for (SelectFile f : mFiles) {
			if (f.isSelect()) {
				result++;
			}
		}
		mBtnOk.setText("确定(" + result + ")");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		isStart=false;
		switch (requestCode) {
		case REQUEST_CODE:
			// If the file selection was successful
			if (resultCode == RESULT_OK) {
				if (data != null) {
					// Get the URI of the selected file
					final Uri uri = data.getData();

					try {
						// If the path cannot be resolved, either because getPath throws or because
						// new File receives null, the catch shows a toast and no entry is added.
						String path = FileUtils.getPath(this, uri);

						SelectFile f = new SelectFile();
						File file = new File(path);
						f.setFileName(file.getName());
						f.setFilePath(path);

						mFiles.add(f);
						refresh();
						updateSelectedCount(getCurrentFocus());

					} catch (Exception e) {
						Toast.makeText(this, "失败:"+e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			}

			break;

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	Dialog mDialog;

	
	/**
	 * 上传文件
	 */
	private void uploadFiles() {
		
		// The dialog is shown on the calling thread before the worker starts, and both callbacks
		// dismiss it.
		mDialog=MyDialog.createLoadingDialog(this,"正在上传中");
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Each checked file becomes one body part keyed by its file name, so two checked
				// files with the same name share a key.
				HttpUtils http = new HttpUtils();
				RequestParams params = new RequestParams();
				for (SelectFile f : mFiles) {
					if (f.isSelect()) {
						params.addBodyParameter(f.getFileName(),
								f.getRealFile());
					}
				}

				http.send(HttpRequest.HttpMethod.POST,
						getString(R.string.app_url_upload),
						params, new RequestCallBack<String>() {

							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								
								mDialog.dismiss();
								
								String result = responseInfo.result;
								try {
									// A non-JSON reply goes to the catch and the activity stays
									// open. A valid reply is returned whole before msg is read, so
									// a missing msg still finishes the activity, but with a
									// failure toast.
									JSONObject resultObj = new JSONObject(result);
									
									returnFileUrls(result);
								
									String msg = (String) resultObj.get("msg");
									Toast.makeText(
											FileListSelectorActivity.this,
											msg, Toast.LENGTH_LONG).show();
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(
											FileListSelectorActivity.this, "失败:"+e.getMessage(),
											Toast.LENGTH_LONG).show();
								}

							}

							@Override
							public void onFailure(HttpException error,
									String msg) {

								// On failure the activity and its list stay intact, so the user
								// can send again.
								mDialog.dismiss();
									Toast.makeText(
											FileListSelectorActivity.this, "失败:"+msg,
											Toast.LENGTH_LONG).show();
									
							}
						});
			}
		}).start();
		
	}

	/**
	 * 返回文件地址数组给网页回调
	 * 
	 * @param fileUrls
	 */
	private void returnFileUrls(String fileUrls) {
		// Passes the raw reply on unchanged; MinyuActivity later parses its data array.
		Intent i = new Intent();
		i.putExtra("result", fileUrls);
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	private class FileAdapter extends BaseAdapter {

		List<SelectFile> files;
		LayoutInflater layoutInf;

		private FileAdapter(List<SelectFile> files) {
			this.files = files;
			layoutInf = LayoutInflater
					.from(FileListSelectorActivity.this.getApplicationContext());
		}

		@Override
		public int getCount() {

			return mFiles.size();
		}

		@Override
		public SelectFile getItem(int position) {

			return mFiles.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			SelectFile file = getItem(position);

			ViewHolder viewHolder = null;

			// Rows are inflated once and then recycled; the ViewHolder kept in the tag avoids
			// repeated findViewById calls.
			if (convertView == null) {
				convertView = layoutInf.inflate(R.layout.item_list_files_selected,
						null);
				viewHolder = new ViewHolder();
				viewHolder.tvFileName = convertView
						.findViewById(R.id.tv_fileName);

				viewHolder.chSelectFiles = convertView
						.findViewById(R.id.ch_file);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.tvFileName.setText(file.getFileName());

			// The file goes into the check box tag, so the listener updates the right entry even
			// after the row is reused for another position.
			viewHolder.chSelectFiles.setTag(file);

			// setChecked runs before the new listener is attached, so on a recycled row it fires
			// the old listener. That listener reads the tag just set and writes this file's own
			// state back unchanged.
			if (file.isSelect()) {
				viewHolder.chSelectFiles.setChecked(true);
			} else {
				viewHolder.chSelectFiles.setChecked(false);
			}

			viewHolder.chSelectFiles
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							SelectFile file = (SelectFile) buttonView.getTag();
							// Storing the state in the model lets it survive row recycling, and
							// the upload loop reads it from here.
							file.setSelect(isChecked);

							updateSelectedCount(buttonView);
						}
					});

			return convertView;
		}

		private class ViewHolder {
			TextView tvFileName;
			CheckBox chSelectFiles;
		}

	}
}
