/*
 * Streams the bytes at a URL into a file in 8 KB chunks, creating missing parent directories
 * first. On an I/O error it deletes the partial file and rethrows.
 */
package com.evnotro.newImagtool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 把url指向的图片下载到本地文件
 */
public class HttpDownloadPic {

	/**
	 * 失败时抛出IOException，并删除写了一半的文件
	 */
	public void downloadPic(File file, String url) throws IOException {
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		try (InputStream in = new URL(url).openStream();
				OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			// Both streams are already closed when this catch runs, so no open handle blocks the
			// delete.
			file.delete();
			throw e;
		}
	}
}
