/*
 * A mutable bean with no logic. DownService reads id, dataType, link, savePath and saveFileName
 * from it. id and dataType must be non-null, because isSame calls equals on them.
 */
package com.welrerio.ge.bean;

/**
 * One download: what to fetch (link) and where to store it (savePath + saveFileName). id and
 * dataType together name its row in DownloadAPKThreadDBAdapter.
 */
public class DownBean {
	private String id;
	private String packageName;
	private String postfix;
	/**
	 * A folder; DownService creates it, and any missing parents, before writing.
	 */
	private String savePath;
	private String title;
	/**
	 * DownTask probes this once for status and length; it must answer 200 or 206 with a known
	 * length.
	 */
	private String link;
	/**
	 * Stored in the data_type column; DownloadAPKThreadDBAdapter defines DATA_TYPE_APK and
	 * DATA_TYPE_MPK as its values.
	 */
	private String dataType;
	private String saveFileName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPostfix() {
		return postfix;
	}

	public void setPostfix(String postfix) {
		this.postfix = postfix;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getSaveFileName() {
		return saveFileName;
	}

	public void setSaveFileName(String saveFileName) {
		this.saveFileName = saveFileName;
	}
}
