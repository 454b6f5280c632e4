package com.zaltevio.digital.model;

public class DeviceInfo {
	private boolean enabled;
	private String description;
	private String url;
	private String version;
	private String checksum;
	private String title;
	private long updatedAt;
	private String fileName;

	public long getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getVersion() {
		return version;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getUrl() {
		return url;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFileName() {
		return fileName;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public String getTitle() {
		return title;
	}

}
