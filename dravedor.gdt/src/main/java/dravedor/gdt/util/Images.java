/*
 * Caches plugin images by resource path, and scaled copies under keys such as
 * "/icons/a.png@16x16"; nothing here removes or disposes an entry.
 */
package dravedor.gdt.util;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

/**
 * 插件图片资源
 */
public final class Images {

	private static Map<String, Image> images = new HashMap<>();

	private Images() {
	}

	/** 加载插件资源中的图片 */
	public static Image loadImage(String path) {
		return images.computeIfAbsent(path, p -> {
			try (InputStream in = Images.class.getResourceAsStream(p)) {
				return new Image(Display.getDefault(), in);
			} catch (Exception e) {
				Logger.getLogger(Images.class).error("加载图片" + p + "错误", e);
				// A missing resource gives a null stream, which the Image constructor rejects; the
				// null result records no map entry, so the load is tried again on every call.
				return null;
			}
		});
	}

	/** 加载插件资源中的图片并缩放到指定大小 */
	public static Image loadImage(String path, int width, int height) {
		Image image = loadImage(path);
		if (image == null) {
			return null;
		}
		return images.computeIfAbsent(path + "@" + width + "x" + height, p -> {
			ImageData data = image.getImageData().scaledTo(width, height);
			return new Image(Display.getDefault(), data);
		});
	}

	/** 加载图标（相对插件资源根目录的路径） */
	public static Image getIcon(String path) {
		// The leading slash makes getResourceAsStream search from the classpath root:
		// "icons/run.png" becomes "/icons/run.png".
		return loadImage("/" + path);
	}
}
