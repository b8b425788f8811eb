/*
 * Immutable summary of one url's download, fixed in the constructor: the file's total size and how
 * many of its bytes are done.
 */
package com.leon.download;

/**
 * A download's whole size and what of it is done.
 */
public class LoadInfo {
	private int fileSize;
	private int completeSize;
	private String url;

	public LoadInfo(int fileSize, int completeSize, String url) {
		this.fileSize = fileSize;
		this.completeSize = completeSize;
		this.url = url;
	}

	public int getFileSize() {
		return fileSize;
	}

	public int getCompleteSize() {
		return completeSize;
	}

	public String getUrl() {
		return url;
	}
}
