// Stand-in for the bither native JPEG library's NativeUtil: compresses with Bitmap.compress
// instead of native libjpeg.
package net.bither.util;

import java.io.FileOutputStream;
import java.io.IOException;

import android.graphics.Bitmap;

public class NativeUtil {

	// optimize 在替身中不起作用
	public static void compressBitmap(Bitmap bit, int quality, String fileName, boolean optimize) {
		try {
			FileOutputStream out = new FileOutputStream(fileName);
			bit.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
