package fm.soundtracker.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An item with an image at a URL. The image is fetched on the calling thread the first time
 * getImage asks for it and kept (not serialized) until clearImage or recicleBitmaps.
 */
public abstract class AbsImageitem implements Serializable {

	private static final long serialVersionUID = 1L;

	private transient Bitmap mImage;

	public abstract String getImageUrl();

	public abstract String getImageUrlQuality(String quality);

	public Bitmap getImage(Context context) {
		if (mImage == null || mImage.isRecycled()) {
			mImage = requestImage(context, getImageUrl());
		}
		return mImage;
	}

	/**
	 * Downloads and decodes the image at the URL; null when there is no URL or it cannot be read.
	 */
	public static Bitmap requestImage(Context context, String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public void clearImage() {
		mImage = null;
	}

	public void recicleBitmaps() {
		if (mImage != null && !mImage.isRecycled()) {
			mImage.recycle();
		}
		mImage = null;
	}
}
