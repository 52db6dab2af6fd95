/*
 * Deletes a directory tree depth-first, children before their parent, because a non-empty
 * directory cannot be removed; failed deletes are ignored.
 */
package com.evnotro.util;

import java.io.File;

/**
 * 删除文件夹及其中的全部内容。
 */
public class DeleteFile {

	public void deleteDir(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteDir(file);
				} else {
					file.delete();
				}
			}
		}
		dir.delete();
	}
}
