package com.lanrodor.dealpad.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.lanrodor.dealpad.library.layouts.DealListAdapter;
import com.lanrodor.dealpad.library.layouts.EndlessDealListAdapter;
import com.lanrodor.dealpad.library.layouts.TodaysHottestDealsListAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

/**
 * Deal list for the left pane. When the setting is on, it also carries a header with a horizontal
 * list of today's hottest deals. Pull-to-refresh on the list is passed on to the host activity.
 */
public class DealListFragment extends SherlockListFragment implements OnRefreshListener, ViewDelegate{
	private static final String LOG_TAG = "DEAL_LIST_FRAGMENT";
	private OnDealSelectedListener dealSelectedListener;
	private PullToRefreshListener pullToRefreshListener;
	private EndlessDealListAdapter dealListAdapter;
	private TodaysHottestDealsListAdapter hottestDealListAdapter;
	private HListView todaysHottestList;
	private View headerView;
	private TextView todaysHottestTitle;
	private boolean showingBookmarks = false;    //flag to track if listview is currently showing bookmark items
												// and not deal list items
	private boolean todaysTopDealSelected = false;    // switch to track if the top 5 hottest items have been selected
													//  and we need to clear the choices in the list below
	private ListView listView;
	private PullToRefreshAttacher mPullToRefreshAttacher;
	/**
	 * Tracks whether headerView is attached to listView, so the header is added or removed only
	 * once.
	 */
	private boolean headerViewIsShowing;
	private AdView adView;
	private int savedScrollPosition;
	
	//interface to allow calling activity to update fragment with latest Deal information
	public interface OnDealSelectedListener{
		public void onDealSelected(Deal deal);
	}
	
	//interface to allow calling activity to refresh deal list on fragment
	public interface PullToRefreshListener{
		public void onPullToRefresh();
		public PullToRefreshAttacher getPullToRefreshAttacher();
	}
	
	/**
	 * The host activity does the actual refresh; this fragment only forwards the gesture.
	 */
	@Override
	public void onRefreshStarted(View view) {
		pullToRefreshListener.onPullToRefresh();
	}
	
	@Override
	public boolean isReadyForPull(View view, float x, float y) {
		return false;
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated(Bundle savedInstance)
	{		
		// Runs each time the view is created again. Adapters kept in fields from an earlier view
		// are attached again below.
		super.onActivityCreated(savedInstance);
		listView = getListView();
		if (mPullToRefreshAttacher != null)
			mPullToRefreshAttacher.addRefreshableView(listView, this);
		// right_fragment_container exists only in the dual-pane layout. There the clicked row
		// stays checked to show which deal is open.
		if (getActivity().findViewById(R.id.right_fragment_container) != null)
		{
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_LEFT);
		}
		// The adapter is cleared before addHeaderView, because older platforms reject a header
		// added after an adapter is set.
		setListAdapter(null);

		//adding header with today's hottest deals if user has selected as such in settings
		if (DealPadActivity.showTopDeals)
		{
			Log.i(LOG_TAG, "SHOWING TODAYS HOTTEST DEALS");
			LayoutInflater inflater = getLayoutInflater(savedInstance);
		
			headerView = inflater.inflate(R.layout.deal_list_header, 
											(ViewGroup) getActivity().findViewById(R.id.header_layout_root));
			todaysHottestTitle = (TextView) headerView.findViewById(R.id.deal_list_header_title);
			todaysHottestTitle.setText("TODAY'S TOP 5 " + DealPadActivity.forum.toUpperCase());
			listView.addHeaderView(headerView, null, true);
			headerViewIsShowing=true;
		
			todaysHottestList = (HListView) getActivity().findViewById(R.id.todays_hottest_list);
			
			if (getActivity().findViewById(R.id.right_fragment_container) != null)
			{
				todaysHottestList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			}
		}
		
		if (dealListAdapter != null)
		{
			setListAdapter(dealListAdapter);
		}
		
		// The hottest adapter outlives the view, so it and its click handler are set again on the
		// new list.
		if (hottestDealListAdapter != null)
		{
			todaysHottestList.setAdapter(hottestDealListAdapter);
			
			//Single choice mode in dual-pane layout
			if (getActivity().findViewById(R.id.right_fragment_container) != null)
			{
				todaysHottestList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			}
			
			todaysHottestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Log.i(LOG_TAG, "onItemSelected: " + position);
					// Only the first tap after a main-list tap clears the main list's checked row.
					// onListItemClick resets the flag.
					if (!todaysTopDealSelected)
					{
						listView.clearChoices();
						listView.requestLayout();						
						todaysTopDealSelected = true;
					}
					dealSelectedListener.onDealSelected((Deal) todaysHottestList.getItemAtPosition(position));
				  }
				
			});
		}
		
		
		// In bookmarks mode the header is hidden even when the setting is on. headerViewIsShowing
		// stops it being removed twice.
		if (showingBookmarks && DealPadActivity.showTopDeals && headerViewIsShowing)
		{
			//removing top 5 hottest deals in bookmarks view
			todaysHottestList.setAdapter(null);
			getListView().removeHeaderView(headerView);
			headerViewIsShowing=false;
			
		}
		
	}

	@Override
	public void onDestroyView() {
      super.onDestroyView();
	}
	
	
	//Creates listview to display just bookmarks without paging functionality
	@SuppressLint("NewApi")
	public void displayBookmarkedDealsOnly(ArrayList<Deal> dealList){
		// This local shadows the field, so the endless adapter kept in the field is left
		// untouched. The bookmark adapter has no paging.
		DealListAdapter dealListAdapter = new DealListAdapter(getActivity(), R.layout.deal_list_item, dealList);
		setListAdapter(dealListAdapter);
		
		//Removing hottest deals header if set so in settings
		if (DealPadActivity.showTopDeals && headerViewIsShowing)
		{
			listView.removeHeaderView(headerView);
			todaysHottestList.setAdapter(null);	
			headerViewIsShowing=false;
		}
		listView = getListView();
		if (getActivity().findViewById(R.id.right_fragment_container) != null)
		{
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_LEFT);
		}
		// Makes the next updateDealList build a fresh endless adapter instead of refilling the old
		// one.
		showingBookmarks = true;
	}
	
	//refreshes list using latest deal list
	@SuppressLint("NewApi")
	public void updateDealList(ArrayList<Deal> dealList, ArrayList<Deal> todaysHottestDeals)
	{
		//check which view is currently displayed
		if (showingBookmarks)
			Log.d("UPDATE_DEAL_LIST", "showing bookmarks");
		
		// The existing endless adapter is refilled only while showing deals and while it reports
		// more pages. Every other case falls to the else branch.
		if (dealListAdapter != null && !showingBookmarks && dealListAdapter.moreDealsToDownload())
		{
			dealListAdapter.setPage(2);
			setListAdapter(dealListAdapter);	
			dealListAdapter.getDealListAdapter().clear();    //add only the new deals to list
			dealListAdapter.notifyDataSetChanged();
			for (Deal d : dealList)
			{
				dealListAdapter.getDealListAdapter().add(d);
				Log.d("UPDATE_DEAL_LIST", "added " + d.title);
			}
			dealListAdapter.notifyDataSetChanged();

			//Jump to the first deal below the header
			if (headerViewIsShowing && listView != null)
			{
				listView.setSelectionAfterHeaderView();			}
			
			Log.d("UPDATE_DEAL_LIST", "Notified list " + dealListAdapter.getCount());
		}
		else{
			// Covers the first load, a return from bookmarks, and an adapter with no more pages.
			dealListAdapter = new EndlessDealListAdapter(getActivity(), R.layout.deal_list_item, dealList);
			setListAdapter(dealListAdapter);
			listView = getListView();
			if (getActivity().findViewById(R.id.right_fragment_container) != null)
			{
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				listView.setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_LEFT);
			}
			showingBookmarks = false;
			dealListAdapter.notifyDataSetChanged();
			Log.d("UPDATE_DEAL_LIST", "Notified list  created new" + dealListAdapter.getCount());
		}
		
		//If hottest deals are enabled in settings, update the header list
		if (DealPadActivity.showTopDeals)
		{
			todaysHottestTitle = (TextView) headerView.findViewById(R.id.deal_list_header_title);
			
			// A null or empty hottest list removes the header.
			if (todaysHottestDeals != null && todaysHottestDeals.size() != 0)
			{
				// The title uses the real count. For example, 3 deals in forum "deals" gives
				// "TODAY'S TOP  3 DEALS".
				todaysHottestTitle.setText("TODAY'S TOP  " + todaysHottestDeals.size() + " " + DealPadActivity.forum.toUpperCase());
				hottestDealListAdapter = new TodaysHottestDealsListAdapter(getActivity(), R.layout.hottest_deal_item, todaysHottestDeals);
				
				if (!headerViewIsShowing)
				{
					// The adapter is dropped and set again around addHeaderView, because older
					// platforms reject adding a header after an adapter is set.
					listView.setAdapter(null);
					listView.addHeaderView(headerView, null, true);
					listView.setAdapter(dealListAdapter);
					headerViewIsShowing = true;
				}
				todaysHottestList.setAdapter(hottestDealListAdapter);	
				
				
				//Single choice mode in dual-pane layout
				if (getActivity().findViewById(R.id.right_fragment_container) != null)
				{
					todaysHottestList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				}
				
				//Once item is clicked, update the list on the activity using OnDealSelectedListener 
				todaysHottestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Log.i(LOG_TAG, "onItemSelected: " + position);
						if (!todaysTopDealSelected)
						{
							listView.clearChoices();
							listView.requestLayout();						
							todaysTopDealSelected = true;
						}
						dealSelectedListener.onDealSelected((Deal) todaysHottestList.getItemAtPosition(position));
					  }
					
				});		
			}
			else{
				//Hide hottest deals list if no deals returned
				Log.i(LOG_TAG, "removing hottest deals header");
				todaysHottestList.setAdapter(null);
				listView.removeHeaderView(headerView);
				headerViewIsShowing =false;
			}
			
			if (hottestDealListAdapter != null)
				hottestDealListAdapter.notifyDataSetChanged();
			// Both lists are laid out again after the header or its contents change.
			todaysHottestList.requestLayout();
			listView.requestLayout();
		}

	}
	
	//Inflates fragment layout and fetches the pull to refresh attacher
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.deal_list_fragment, container, false);
	    // onAttach runs before this, so pullToRefreshListener is already set.
	    mPullToRefreshAttacher = pullToRefreshListener.getPullToRefreshAttacher();
	    return view;
	}
	
	@Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View adHolder = view.findViewById(R.id.adView2);
        // A layout with no AdView under this id skips ad loading.
        if (adHolder != null && adHolder instanceof AdView) {
        	AdView adView = (AdView) adHolder;
        	AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
        }
    }
	
	//Once item is clicked, update the list on the activity using OnDealSelectedListener 
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// Clears the hottest list's checked item, so only one of the two lists shows a selection.
		if (todaysTopDealSelected && todaysHottestList != null)
		{
			todaysHottestList.clearChoices();		
			todaysHottestList.requestLayout();		}
		todaysTopDealSelected = false;
	    dealSelectedListener.onDealSelected((Deal) getListView().getItemAtPosition(position));
	    l.setItemChecked(position, true);
	    Log.i(LOG_TAG, "MAIN LIST CLICKED");
	}
	
	/**
	 * The host activity must implement both listener interfaces. Otherwise attaching fails with a
	 * message naming the activity.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		//Make sure that attached activity has implemented OnDealSelectedListener interface
		try{
			dealSelectedListener = (OnDealSelectedListener) activity;
			pullToRefreshListener = (PullToRefreshListener) activity;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnDealSelectedListener & PullToRefreshListener!");
		}
	}
	
    //loads first item in selected list
    public void selectFirstDealInList()
    {
    	boolean getFromTopDeals = false;
    	// While the top deals header is showing, it takes position 0, so the first deal sits at
    	// position 1.
    	if (DealPadActivity.showTopDeals && headerViewIsShowing)
    	{
    		getFromTopDeals=true;
    	}
    	
    	Object ob;
    	if (getFromTopDeals)
    		ob=listView.getItemAtPosition(1);
    	else
			ob=listView.getItemAtPosition(0);		

    	// Nothing is selected or reported when no item is found.
    	if (ob != null)
    	{	    
			dealSelectedListener.onDealSelected((Deal) ob);
			if (getFromTopDeals)
				listView.setItemChecked(1, true);
			else
				listView.setItemChecked(0, true);
			
			// Scrolls to the top so the header is visible again.
			listView.setSelection(0);
    	}

    }
}
