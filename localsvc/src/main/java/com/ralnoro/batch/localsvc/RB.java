/*
 * Looks up localized strings in the "Resources" bundle through one shared instance created when
 * the class loads. Every static method delegates to it; the two-key forms join their keys before
 * the lookup.
 */
package com.ralnoro.batch.localsvc;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.ResourceBundle;

public final class RB extends com.ralnoro.util.RBBase
{
	private static RB rb = new RB();

	public RB()
	{
		super("Resources");
	}

	public static String getStringResource(String key1, String key2)
	{
		// The keys are joined with no separator, so ("err.", "open") looks up "err.open".
		return rb._getStringResource(key1 + key2);
	}

	public static String getStringResource(String key1, String key2, Locale locale)
	{
		return rb._getStringResource(key1 + key2, locale);
	}

	public static String getStringResource(String key)
	{
		return rb._getStringResource(key);
	}

	public static String getStringResource(String key, Locale locale)
	{
		return rb._getStringResource(key, locale);
	}

	public static ResourceBundle getResources()
	{
		return rb._getResources();
	}
}
