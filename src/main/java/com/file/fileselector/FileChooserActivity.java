package com.file.fileselector;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.minyu.R;

import java.io.File;
import java.util.Arrays;

/**
 * 文件选择器：列出当前文件夹，点文件夹进入，点文件返回其Uri
 * 
 *
 */
public class FileChooserActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, R.string.storage_removed, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		showFiles(Environment.getExternalStorageDirectory());
	}

	// 列出文件夹中的文件
	private void showFiles(File dir) {
		setTitle(dir.getPath());
		File[] files = dir.listFiles();
		// listFiles gives null when a folder can't be read, so an empty array stands in; that also
		// triggers the empty-folder toast below.
		if (files == null) {
			files = new File[0];
		}
		// File ordering compares path names, so on Unix-like storage the entries sort
		// case-sensitively: "B.txt" comes before "a.txt".
		Arrays.sort(files);
		setListAdapter(new ArrayAdapter<File>(this, R.layout.file, files) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView inflates R.layout.file as a TextView and sets the File's toString,
				// the full path, so the name is written over it.
				TextView view = (TextView) super.getView(position, convertView, parent);
				File file = getItem(position);
				view.setText(file.getName());
				view.setCompoundDrawablesWithIntrinsicBounds(file.isDirectory()
						? R.drawable.ic_folder : R.drawable.ic_file, 0, 0, 0);
				return view;
			}
		});
		if (files.length == 0) {
			Toast.makeText(this, R.string.empty_directory, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = (File) l.getItemAtPosition(position);
		if (file.isDirectory()) {
			showFiles(file);
		} else {
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
			finish();
		}
	}
}
