package com.tl.easb.crtl.safeCtrl.enc;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Finds a settings file of the config folder, which is the classpath resource root.
 */
public class GetFilePath {

	/**
	 * @return the path of the named settings file, or the name under config/ when the classpath
	 *         does not hold it
	 */
	public static String getFilePath(String fileName) {
		URL url = GetFilePath.class.getClassLoader().getResource(fileName);
		try {
			return url != null ? new File(url.toURI()).getPath() : "config/" + fileName;
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(fileName, e);
		}
	}
}
