/*
 * Data holder for one phone contact; most fields start empty or zero, and photo_bitmap starts
 * null.
 */
package com.symbol.wsm.android.phone;

public class Contact {
  public long person_id = 0;
  public String lookup_key = "";
	public String name = "";
	public String phoneNumber = "";
	public String phoneLabel = "";
	public int numberType = 0;
	public String numberLabel = "";
	public int photoResource = 0;
	public boolean needUpdate = false;
  public Object photo_bitmap = null;

	public Contact(String phoneNumber, String name) {
		this.phoneNumber = phoneNumber;

		if (name != null) {
			// Strips every double-quote character; a null name keeps the default empty string.
			this.name = name.replaceAll("\"","");
		}
	}
}
