package com.ralnoro.batch.metadata.deleteobjects;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.ResourceBundle;

public final class RB extends RBBase {

	/**
	 * The single shared instance that backs all the static accessors.
	 */
	private static RB rb = new RB();

	/**Creates the accessor for the Resources bundle of this package.
	 */
	public RB(){ 
		// All lookups go to the bundle named "Resources".
		super("Resources");
	}
	/**Gets a string from the resource bundle using the concatenated key.
	 * @param msgKey first part of the key
	 * @param msgSubKey second part of the key, appended to msgKey
	 * @return a String
	 */
	public static String getStringResource (String msgKey,String msgSubKey) {
		// The two key parts are joined with no separator, so "A.Desc." and "txt" look up
		// "A.Desc.txt".
		return rb._getStringResource(msgKey+msgSubKey);
	}
	public static String getStringResource (String msgKey,String msgSubKey,Locale locale) {
		return rb._getStringResource(msgKey+msgSubKey, locale);
	}
	/**Gets a string from the resource bundle.
	 * @param msgKey key of the line in the resource bundle
	 * @return a String
	 */
	public static String getStringResource (String msgKey) {
		return rb._getStringResource(msgKey);
	}
	public static String getStringResource (String msgKey,Locale locale){
		return rb._getStringResource(msgKey, locale);
	}
	/**Gets the resource bundle.
	 * @return ResourceBundle
	 */
	public static ResourceBundle getResources(){
		return rb._getResources();
	}
	
}
