/*
 * Logging stub: e accepts a tag and text and discards both.
 */
package com.velranor.android.SakuraKaika.utils;

public class DLog {

	public static void e(String name, String text) {
	}

}
