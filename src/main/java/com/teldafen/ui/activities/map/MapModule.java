/*
 * Contract for a map feature module: it receives a MapComponent, is switched active, loaded and
 * unloaded, names itself and hears when map visibility changes.
 */
package com.teldafen.ui.activities.map;

public abstract interface MapModule
{

	public abstract void setActive(boolean active);

	public abstract void setMap(MapComponent map);

	public abstract void load();

	public abstract void unload();

	public abstract String getModuleName();

	void mapVisibilityChangedTo(boolean visible);

}
