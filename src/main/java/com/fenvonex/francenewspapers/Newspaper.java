/*
 * Holds the sort mode shared by every newspaper list as one static field.
 */
package com.fenvonex.francenewspapers;

public class Newspaper {

	// Sort mode of the lists: "az" by name, "usage" by counter, anything else by stored order.
	public static String sortMode = "order";

}
