/*
 * Plain holder for one read card; its public fields are filled by the caller, and the photo is
 * preallocated at its fixed size.
 */
package com.pelvobex.reader;

/**
 * A card read through the server: its decoded fields, the 1024-byte WLT photo, and the number of
 * the reader that read it.
 */
public class IdentityCard2 {
	public String name;
	public String sex;
	public String nation;
	public String birthday;
	public String address;
	public String idNumber;
	public String issuer;
	/** Start and end date, "yyyyMMdd-yyyyMMdd". */
	public String validity;
	public String deviceNumber;
	public byte[] photo = new byte[1024];
}
