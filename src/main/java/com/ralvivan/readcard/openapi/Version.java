/*
 * Holds the SDK version string in a public, mutable static field.
 */
package com.ralvivan.readcard.openapi;

public class Version {
	public static String name = "2.0.4.4";
}
