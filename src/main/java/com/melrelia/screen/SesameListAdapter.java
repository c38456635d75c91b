/*
 * Builds table-style list rows. Each row is a shared cell frame whose stub is filled with a
 * subclass's content layout, and getView styles it by its place in the list. getView reuses or
 * creates the row, resets the content border margins, then sets the background, height and margins
 * for a first, last or middle row. Subclasses supply the content layout and data methods, and may
 * override hasDivider.
 */
package com.melrelia.screen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.melrelia.R;
import com.evrator.jcube.DisplayUtil;
import com.evrator.jcube.cGlobal;

public abstract class SesameListAdapter extends BaseAdapter
{
	/**
	 * Chooses between the with-divider and plain background selectors in getView; subclasses
	 * return false to get the plain ones.
	 */
	protected Boolean hasDivider()
	{
		return true;
	}
	
	protected View newView(int position, ViewGroup parent)
	{
		LayoutInflater layoutInflater =
				(LayoutInflater) cGlobal.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The frame is inflated against parent without attaching, so it gets list layout params
		// while the list itself adds it later.
		View view = layoutInflater.inflate(R.layout.row_cell, parent, false);
		ViewStub viewStub = (ViewStub)view.findViewById(R.id.cellContentStub);
		// The stub must get its layout before inflate, which swaps the stub for the subclass
		// content inside the frame.
		viewStub.setLayoutResource(getCellContentLayoutID());
		viewStub.inflate();
		return view;
	}
	
	protected abstract int getCellContentLayoutID();
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view;
		if (convertView == null)
		{
			view = newView(position, parent);
		}
		else
		{
			view = convertView;
		}
		
		// convertView may be being reused, so make sure that stale properties are set to the defaults.
		RelativeLayout contentBorderView = (RelativeLayout)view.findViewById(R.id.contentBorderView);
		RelativeLayout.LayoutParams contentBorderLayoutParams = (RelativeLayout.LayoutParams)contentBorderView.getLayoutParams();
		contentBorderLayoutParams.bottomMargin = DisplayUtil.displayPixelsToPixels(0);
		contentBorderLayoutParams.topMargin = DisplayUtil.displayPixelsToPixels(0);

		// Example with three rows: position 0 gets the top background, 114 tall with a 28 top
		// margin; position 1 gets the middle background, 80 tall; position 2 gets the bottom
		// background, 114 tall with a 28 bottom margin.
		if (position == 0)
		{
			contentBorderLayoutParams.topMargin = DisplayUtil.displayPixelsToPixels(28);
			// A lone row is both first and last, so it is caught here and gets the single shadow,
			// 100 tall, with 28 margins top and bottom.
			if (getCount() == 1)
			{
				// top and bottom of table
				view.setBackgroundResource(R.drawable.shadow_table_single);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayUtil.displayPixelsToPixels(100));
				view.setLayoutParams(params);					
				contentBorderLayoutParams.bottomMargin = DisplayUtil.displayPixelsToPixels(28);
			}
			else
			{
				view.setBackgroundResource(hasDivider() ? R.drawable.cell_top_background_with_divider_selector : R.drawable.cell_top_background_selector);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayUtil.displayPixelsToPixels(114));
				view.setLayoutParams(params);					
			}
		}
		else if (position == getCount() - 1)
		{
			view.setBackgroundResource(hasDivider() ? R.drawable.cell_bottom_background_with_divider_selector : R.drawable.cell_bottom_background_selector);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayUtil.displayPixelsToPixels(114));
			view.setLayoutParams(params);					
			
			contentBorderLayoutParams.bottomMargin = DisplayUtil.displayPixelsToPixels(28);
		}
		else
		{
			view.setBackgroundResource(hasDivider() ? R.drawable.cell_middle_background_with_divider_selector : R.drawable.cell_middle_background_selector);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayUtil.displayPixelsToPixels(80));
			view.setLayoutParams(params);		
		}
		// reapply the margins to the border view
		contentBorderView.setLayoutParams(contentBorderLayoutParams);
		return view;
	}
}
