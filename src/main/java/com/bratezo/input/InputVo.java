/*
 * Seven column header names kept in one shared static array.
 */
package com.bratezo.input;

public class InputVo {

	public static String[] headers = { "pattern", "replacement", "ext", "file_paths","remark","execution","scriptAdded" };

}
