package com.teldafen.ui.activities.map;

import android.location.Location;

import com.zaldedor.library.ZaldeDor;

import java.text.DateFormat;
import java.util.Locale;

public class MapAnnotation
{

	private Location coordinate;
	private double abscissa;
	private int tag;
	private double speed;
	private double height;
	private String _title;

	/**
	 * The tag starts at -1; the title is built lazily.
	 */
	public MapAnnotation(Location coord, double abscissa)
	{
		this.coordinate = coord;
		this.abscissa = (abscissa);
		this.tag = -1;
		this._title = null;
	}

	public int getType()
	{
		return 0;
	}

	public String title()
	{
		// Computed once and cached until dispose() clears it. It is an English medium date,
		// formatted from the annotation's abscissa.
		if(this._title == null)
		{
			DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH);
			this._title = formatter.format(ZaldeDor.abscissaToDate(this.abscissa));
		}

		return _title;
	}

	public void dispose()
	{
		this._title = null;
	}
}
