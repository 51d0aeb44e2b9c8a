/*
 * Holds one setting's text value and an enabled flag; a new instance is enabled with an empty
 * value.
 */
package com.solsatra.microwidget.installer.utils;

final class SettingState
{
	private boolean enabled = true;
	private String value = "";

	public final void setValue(String value)
	{
		this.value = value;
	}

	public final void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public final boolean isEnabled()
	{
		return enabled;
	}

	public final String getValue()
	{
		return value;
	}
}
