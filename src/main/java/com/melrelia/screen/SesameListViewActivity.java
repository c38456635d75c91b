/*
 * Base activity that shows a nav bar layout and fills its content stub with a single-choice list
 * backed by a SesameListAdapter. onCreate sets the layout, lets the subclass build the nav bar,
 * and inflates the list layout. Only then does it wire the list, since getListView looks the list
 * up inside that inflated layout. Subclasses supply the adapter, optional header and footer views,
 * and handle item clicks.
 */
package com.melrelia.screen;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ListView.FixedViewInfo;
import android.widget.RelativeLayout;

import com.melrelia.R;

import java.util.ArrayList;

public abstract class SesameListViewActivity extends SesameActivity implements OnItemClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// load the OS layer.
		setContentView(R.layout.layout_with_navbar);
		
		// wire everything
		createNavBarUI();
		RelativeLayout topNavLayout = (RelativeLayout)findViewById(R.id.topNavLayout);
		topNavLayout.setBackgroundResource(getBackgroundResourceId());
	
		// load the list layout
		{
			ViewStub viewStub = (ViewStub)findViewById(R.id.contentStub);
			viewStub.setLayoutResource(R.layout.custom_challenge_list_activity);
			viewStub.inflate();
		}
		
		// and wire the list UI
		createListUI();
	}
	
	public ListView getListView()
	{
		return (ListView)findViewById(R.id.custom_challenge_list_activity_list);
	}
	
	protected int getBackgroundResourceId()
	{
		return R.drawable.modal_background;
	}
	
	protected ArrayList<FixedViewInfo> getHeaderListView()
	{
		// HeaderViewListAdapter treats null header or footer lists as empty, so by default the
		// list has neither.
		return null;
	}
	protected ArrayList<FixedViewInfo> getFooterListView()
	{
		return null;
	}
	
	// creates the UI for the list view.
	protected void createListUI()
	{
		ListView profileList = getListView();
		
		// hide the divider lines.
		profileList.setDividerHeight(0);
		profileList.setFadingEdgeLength(0);
		// A transparent cache hint keeps the list's scrolling cache from painting an opaque color
		// over the background.
		profileList.setCacheColorHint(Color.TRANSPARENT);
		
		
		profileList.setAdapter(new HeaderViewListAdapter(getHeaderListView(), getFooterListView(), getListAdapter())); 
		
		profileList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		
		profileList.setOnItemClickListener(this);
	}
	
	protected void updateListView()
	{
		// This cast holds only after createListUI has set the wrapping adapter; notifying the
		// wrapped adapter makes the list redraw its rows.
		HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)getListView().getAdapter();
		BaseAdapter adapter = (BaseAdapter)headerAdapter.getWrappedAdapter();
		adapter.notifyDataSetChanged();
	}
	
	// create the navBar UI
	protected abstract void createNavBarUI();	
	
	protected abstract SesameListAdapter getListAdapter();	
	
	/**
	 * Positions here count the header views, while the wrapped adapter's getView receives
	 * positions without them.
	 */
	public abstract void onItemClick(AdapterView<?> parent, View view, int position, long id);
}
