/*
 * Map annotation for a blog post that reports type 1 instead of the base 0 and carries the post
 * and its blog type, which setters fill after construction.
 */
package com.teldafen.ui.activities.map;

import android.location.Location;

import com.teldafen.models.blog.TKBlogObject;

public class BlogAnnotation extends MapAnnotation
{

    /**
     * Stays 0 until setBlogType is called.
     */
    private int blogType;
    private TKBlogObject blog;

	public BlogAnnotation(Location coord, double abscissa)
	{
		super(coord, abscissa);
	}	

    public int geType()
    {
    		return 1;
    }

    public int getType()
    {
    		return geType();
    }
    
    public int getBlogType()
    {
    		return blogType;
    }
    
    public void setBlogType(int blogType)
    {
    		this.blogType = blogType;
    }
    
    public TKBlogObject getBlog()
    {
	    return blog;
    }

	public void setBlog(TKBlogObject blog)
	{
		this.blog = blog;
	}

}
