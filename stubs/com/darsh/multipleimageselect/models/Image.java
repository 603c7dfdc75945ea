/*
 * Stand-in for the Multiple Image Select library's picked image (no registry serves the library):
 * the file path of one image that AlbumSelectActivity hands back.
 */
package com.darsh.multipleimageselect.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Image implements Parcelable {

	public String path;

	public Image(String path) {
		this.path = path;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(path);
	}

	public static final Creator<Image> CREATOR = new Creator<Image>() {
		@Override
		public Image createFromParcel(Parcel source) {
			return new Image(source.readString());
		}

		@Override
		public Image[] newArray(int size) {
			return new Image[size];
		}
	};
}
