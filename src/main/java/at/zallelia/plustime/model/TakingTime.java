/*
 * Maps each meal-relative timing to two string resources and a sort number, and converts back from
 * either a displayed text or that number. fromResourceString rebuilds the text of BEFORE, DURING,
 * AFTER and EQUAL from their two resources through the given Context and compares it
 * case-insensitively. fromOrder inverts getOrder. Input that matches neither way yields NONE.
 */
package at.zallelia.plustime.model;

import android.content.Context;

import at.zallelia.plustime.R;

public enum TakingTime
{
	/**
	 * BEFORE and AFTER share the same meal resource. The order numbers run EQUAL=1, BEFORE=2,
	 * DURING=3, AFTER=4, so getOrder differs from ordinal().
	 */
	BEFORE (R.string.taking_time_before, R.string.taking_time_meal_3, 2), 
	DURING (R.string.taking_time_during, R.string.taking_time_meal_2, 3), 
	AFTER (R.string.taking_time_after, R.string.taking_time_meal_3, 4), 
	EQUAL (R.string.taking_time_equal, R.string.taking_time_meal_from, 1),
	NONE (R.string.empty, R.string.empty, 0);
	
	private int resTakingTime;
	private int resTakingTimeMeal;
	private int order;
	
	private TakingTime (int resTakingTime, int resTakingTimeMeal, int order)
	{
		this.resTakingTime = resTakingTime;
		this.resTakingTimeMeal = resTakingTimeMeal;
		this. order= order;
	}
	
	public int getTakingTime ()
	{
		return resTakingTime;
	}
	
	public int getTakingTimeMeal ()
	{
		return resTakingTimeMeal;
	}
	
	public int getOrder ()
	{
		return order;
	}
	
	private String getResourceString (Context context)
	{
		// Both texts are joined with no separator, so the displayed string must equal this exact
		// concatenation, ignoring case.
		String resourceString = context.getString (getTakingTime ()) + context.getString (getTakingTimeMeal ());
		return resourceString;	
	}
	
	public static TakingTime fromResourceString (Context context, String resourceString)
	{
		TakingTime tt = TakingTime.NONE;
		// Tested in the sequence BEFORE, DURING, AFTER, EQUAL, and the first match wins. NONE is
		// never compared and is only reached as the fallback.
		if (BEFORE.getResourceString (context).equalsIgnoreCase (resourceString))
			tt = BEFORE;
		else if (DURING.getResourceString (context).equalsIgnoreCase (resourceString))
			tt = DURING;
		else if (AFTER.getResourceString (context).equalsIgnoreCase (resourceString))
			tt = AFTER;
		else if (EQUAL.getResourceString (context).equalsIgnoreCase (resourceString))
			tt = EQUAL;
		return tt;
	}
	
	public static TakingTime fromOrder (int order)
	{
		TakingTime time = TakingTime.NONE;
		switch (order)
		{
		case 1:
			time = EQUAL;
			break;
		case 2:
			time = BEFORE;
			break;
		case 3:
			time = DURING;
			break;
		case 4:
			time = AFTER;
			break;
		default:
			time = NONE;
			break;
		}
		return time;
	}
}
