/*
 * Holds one item's strings, blocked flag, icon, index and font settings as package-visible fields.
 */
package com.renrero.BuzzOff;

public class ActionItem {
	String s_data1;
	String s_data2;
	boolean b_blocked;
	String s_datetime;
	int i_icon;
	String s_name;
	String s_photo;
	String s_description;
	String s_description2;
	int index;
	int fontsize;
	int font_type;
	String s_display_name;

}
