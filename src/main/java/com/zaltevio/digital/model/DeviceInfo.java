/*
 * Mutable record for one downloadable item, with no logic: each field has a plain getter and
 * setter that stores or returns the value as given, with no checks or conversion.
 */
package com.zaltevio.digital.model;

public class DeviceInfo {
	/**
	 * Booleans start false and every String field starts null until its setter runs; nothing here
	 * fills defaults or validates values.
	 */
	private boolean enabled;
	private String description;
	private String url;
	private String version;
	private String checksum;
	private String title;
	/**
	 * updatedAt and id are primitive longs, so a record that never had them set reads as 0 rather
	 * than null.
	 */
	private long updatedAt;
	private String fileName;
	private long id;
	private String name;
	private boolean deletable;
	/**
	 * The five band fields are independent Strings; nothing links them to each other or to url,
	 * and each getter returns whatever its setter last stored.
	 */
	private String band20;
	private String band100;
	private String band1000;
	private String band5000;
	private String band10000;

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

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDeletable() {
		return deletable;
	}

	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
	}

	public String getBand20() {
		return band20;
	}

	public void setBand20(String band20) {
		this.band20 = band20;
	}

	public String getBand100() {
		return band100;
	}

	public void setBand100(String band100) {
		this.band100 = band100;
	}

	public String getBand1000() {
		return band1000;
	}

	public void setBand1000(String band1000) {
		this.band1000 = band1000;
	}

	public String getBand5000() {
		return band5000;
	}

	public void setBand5000(String band5000) {
		this.band5000 = band5000;
	}

	public String getBand10000() {
		return band10000;
	}

	public void setBand10000(String band10000) {
		this.band10000 = band10000;
	}
}
