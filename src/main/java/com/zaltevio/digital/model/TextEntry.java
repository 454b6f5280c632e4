/*
 * Mutable pair of an address string and a value string, both null until set and stored exactly as
 * given.
 */
package com.zaltevio.digital.model;

public class TextEntry {
	private String address;
	private String value;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
