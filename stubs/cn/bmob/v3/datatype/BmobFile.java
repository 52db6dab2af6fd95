// Stand-in for the Bmob cloud SDK: in-process replacement (the cloud runs in this process), see README.
package cn.bmob.v3.datatype;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import cn.bmob.v3.listener.DeleteListener;
import cn.bmob.v3.listener.UploadFileListener;

/**
 * A file of the cloud. Uploading copies it into the stand-in's file store (files/bmob_files of
 * the app) and gives it a file: URL, which the app reads back as it would an http one.
 */
public class BmobFile {
	private File file;
	private String filename;
	private String url;

	public BmobFile() {
	}

	public BmobFile(File file) {
		this.file = file;
	}

	public void upload(Context context, UploadFileListener listener) {
		if (file == null || !file.isFile()) {
			listener.onFailure(9016, "file not found: " + file);
			return;
		}
		try {
			File dir = new File(context.getFilesDir(), "bmob_files");
			dir.mkdirs();
			File stored = File.createTempFile("bmob", "_" + file.getName(), dir);
			Files.copy(file.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
			filename = file.getName();
			url = stored.toURI().toString();
		} catch (IOException e) {
			listener.onFailure(9015, e.toString());
			return;
		}
		listener.onProgress(100);
		listener.onSuccess();
	}

	public String getFilename() {
		return filename;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFileUrl(Context context) {
		return url;
	}

	public void delete(Context context, DeleteListener listener) {
		File stored = storedFile();
		if (stored != null && stored.delete()) {
			listener.onSuccess();
		} else {
			listener.onFailure(9016, "file not found: " + url);
		}
	}

	/** Decodes the stored file into the view, sampled down to at most width x height. */
	public void loadImageThumbnail(Context context, ImageView view, int width, int height) {
		File stored = storedFile();
		if (stored == null) {
			return;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(stored.getPath(), options);
		int sample = 1;
		while (options.outWidth / sample > width || options.outHeight / sample > height) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(stored.getPath(), options);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		}
	}

	private File storedFile() {
		if (url == null || !url.startsWith("file:")) {
			return null;
		}
		File stored = new File(URI.create(url));
		return stored.isFile() ? stored : null;
	}
}
