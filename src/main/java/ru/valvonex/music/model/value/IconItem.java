/*
 * Pairs an int icon value with a display name. Both are set by the constructor but stay public and
 * mutable.
 */
package ru.valvonex.music.model.value;

public class IconItem {

	public int icon;
	public String name;
	
	public IconItem(int icon, String name) {
		this.icon = icon;
		this.name = name;
	}
}
