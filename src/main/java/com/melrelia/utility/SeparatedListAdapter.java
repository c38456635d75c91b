/*
 * Puts several adapters into one flat position space in which each section takes one title row
 * followed by its adapter's rows, all in the order addSection was called. getCount, locate and the
 * view-type methods walk the section list in that same order. locate turns a flat position into a
 * section index and an inner position, which getItem, getItemViewType and getView pass on to the
 * owning adapter. View type 0 is kept for titles, and each section's own types are shifted past
 * those of every earlier section.
 */
package com.melrelia.utility;

import java.util.ArrayList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melrelia.R;

/**
 * Lists several adapters one after the other, each under a title row. Title rows are disabled,
 * have their own view type and no item; each section's adapter sees positions counted from 0.
 */
public class SeparatedListAdapter extends BaseAdapter
{
	private static final int TYPE_SECTION_HEADER = 0;

	private final Context context;
	private final ArrayList<String> titles = new ArrayList<String>();
	private final ArrayList<Adapter> sections = new ArrayList<Adapter>();

	public SeparatedListAdapter(Context context)
	{
		this.context = context;
	}

	public void addSection(String title, Adapter adapter)
	{
		titles.add(title);
		sections.add(adapter);
	}

	@Override
	public int getCount()
	{
		int total = 0;
		for (Adapter adapter : sections)
		{
			// Each section adds its title row, so sections of 2 and 3 rows give (1 + 2) + (1 + 3)
			// = 7.
			total += 1 + adapter.getCount();
		}
		return total;
	}

	/**
	 * Finds the section that holds a position.
	 * @return {section index, position within the section}, where -1 is the section's title row.
	 */
	private int[] locate(int position)
	{
		for (int section = 0; section < sections.size(); section++)
		{
			int size = 1 + sections.get(section).getCount();
			if (position < size)
			{
				// Subtracting 1 makes a section's title row -1. For example, position 4 with
				// sections of 2 and 3 rows skips the first (size 3), leaves 1 and so maps to {1,
				// 0}.
				return new int[] { section, position - 1 };
			}
			position -= size;
		}
		// Only a position at or past getCount() gets here.
		return null;
	}

	@Override
	public Object getItem(int position)
	{
		int[] place = locate(position);
		return (place == null || place[1] < 0) ? null : sections.get(place[0]).getItem(place[1]);
	}

	@Override
	public long getItemId(int position)
	{
		// The flat position is the id, so ids move when rows are added ahead of it.
		return position;
	}

	@Override
	public int getViewTypeCount()
	{
		// Starts at 1 for the title type that all sections share.
		int total = 1;
		for (Adapter adapter : sections)
		{
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position)
	{
		int[] place = locate(position);
		if (place[1] < 0)
		{
			return TYPE_SECTION_HEADER;
		}
		// Offsets past the title type and every earlier section's types; if section 0 has 2 types,
		// section 1's type 0 becomes 1 + 2 + 0 = 3.
		int type = 1;
		for (int section = 0; section < place[0]; section++)
		{
			type += sections.get(section).getViewTypeCount();
		}
		return type + sections.get(place[0]).getItemViewType(place[1]);
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int[] place = locate(position);
		if (place[1] >= 0)
		{
			return sections.get(place[0]).getView(place[1], convertView, parent);
		}
		View header = convertView;
		if (header == null)
		{
			// A new title row is inflated only when no view is offered for reuse.
			header = LayoutInflater.from(context).inflate(R.layout.list_header_title_layout, parent, false);
		}
		((TextView)header.findViewById(R.id.headerTitleText)).setText(titles.get(place[0]));
		return header;
	}
}
