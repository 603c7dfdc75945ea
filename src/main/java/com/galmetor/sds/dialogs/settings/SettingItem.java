package com.galmetor.sds.dialogs.settings;

/**
 * One row of the PDF settings list: a text row that opens a dialog, or a checkbox row.
 */
public class SettingItem {

	private final int type;
	private final String info;
	private final String details;
	private final Boolean isCheck;

	public SettingItem(int type, String info, String details, Boolean isCheck) {
		this.type = type;
		this.info = info;
		this.details = details;
		this.isCheck = isCheck;
	}

	public int getType() {
		return type;
	}

	public String getInfo() {
		return info;
	}

	public String getDetails() {
		return details;
	}

	public Boolean getIsCheck() {
		return isCheck;
	}
}
