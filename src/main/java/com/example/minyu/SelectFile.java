/*
 * Holds one file picked for upload: a display name, a path, and a select flag that starts true.
 */
package com.example.minyu;

import java.io.File;

/**
 * 选中的文件
 * 
 *
 */
public class SelectFile {

	private String fileName;
	private String filePath;
	// 刚加入的文件默认选中
	private boolean select = true;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}

	/**
	 * Builds a new File on each call; if no path was ever set, the File constructor throws
	 * NullPointerException.
	 */
	public File getRealFile() {
		return new File(filePath);
	}
}
