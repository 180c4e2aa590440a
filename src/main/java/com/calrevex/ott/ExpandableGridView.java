/*
 * A GridView that, when expanded, measures itself tall enough for every row and writes that height
 * into its layout params, so its own height covers all rows.
 */
package com.calrevex.ott;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.LinearLayout;

public class ExpandableGridView extends GridView {
	public boolean expanded = false;

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (expanded)
		{
			// Measure with a very large AT_MOST height so that all rows are laid out
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
			// The cast requires the parent to be a LinearLayout; any other parent throws
			// ClassCastException.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
			params.height = getMeasuredHeight();
	    }
	    else
	    {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }
	}

	public ExpandableGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		if (!isInEditMode()) {
			init();
		}
	}
	
	public final void init() {
	}

	public void setExpanded(boolean expanded)
	{
	    this.expanded = expanded;
	}
}
