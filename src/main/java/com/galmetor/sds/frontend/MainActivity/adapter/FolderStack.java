package com.galmetor.sds.frontend.MainActivity.adapter;

import com.galmetor.sds.pdf.DocumentHelper;

import java.util.ArrayList;

/**
 * The folders opened from the root, the current one on top.
 */
public class FolderStack {

	private final ArrayList<DocumentHelper> folders = new ArrayList<DocumentHelper>();

	public void push(DocumentHelper folder) {
		folders.add(folder);
	}

	/** Leaves the current folder: drops it and returns the folder it was opened from, null at the root. */
	public DocumentHelper pop() {
		if (!folders.isEmpty())
			folders.remove(folders.size() - 1);
		return folders.isEmpty() ? null : folders.get(folders.size() - 1);
	}

	public boolean isEmpty() {
		return folders.isEmpty();
	}
}
