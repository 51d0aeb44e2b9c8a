/*
 * Holds a name, a path and four independent boolean flags for one item. Every flag starts false
 * and both strings start empty. The setters store values as given, with no check that an item
 * marked loaded is also ready or valid.
 */
package com.solsatra.microwidget.installer.utils;

/**
 * Package-private, so only classes in this package can create or use one.
 */
final class ItemStatus
{
	private String name;
	private String path;
	private boolean ready;
	private boolean loaded;
	private boolean active;
	private boolean valid;

	public ItemStatus()
	{
		ready = false;
		loaded = false;
		active = false;
		valid = false;
		name = "";
		path = "";
	}

	public final void setName(String name)
	{
		this.name = name;
	}

	public final void setReady(boolean ready)
	{
		this.ready = ready;
	}

	public final boolean isReady()
	{
		return ready;
	}

	public final void setPath(String path)
	{
		this.path = path;
	}

	public final void setLoaded(boolean loaded)
	{
		this.loaded = loaded;
	}

	public final boolean isLoaded()
	{
		return loaded;
	}

	public final void setActive(boolean active)
	{
		this.active = active;
	}

	public final boolean isActive()
	{
		return active;
	}

	public final void setValid(boolean valid)
	{
		this.valid = valid;
	}

	public final boolean isValid()
	{
		return valid;
	}

	public final String getName()
	{
		return name;
	}

	public final String getPath()
	{
		return path;
	}
}
