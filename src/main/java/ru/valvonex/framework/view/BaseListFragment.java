/*
 * A BaseFragment whose view is a ListView built in code. The fragment registers itself as the
 * list's item-click and scroll listener, so the base class's fetcher pausing applies to the list.
 * Item clicks reach subclasses through onListItemClick.
 */
package ru.valvonex.framework.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Random;

public class BaseListFragment extends BaseFragment implements AdapterView.OnItemClickListener{
	
	@Override
	public int getName() {
		return 0;
	}
	
    private ListView listView = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	listView = new ListView(getActivity());    
    	listView.setOnItemClickListener(this);
    	listView.setOnScrollListener(this);
    	// The id is random and non-negative, from 0 to Integer.MAX_VALUE - 1.
    	listView.setId(new Random().nextInt(Integer.MAX_VALUE));
    	listView.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
    	listView.setItemsCanFocus(true);
    	return listView;
    }

    public ListView getListView(){
    	return listView;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// Passes the fragment's own list on, not the parent the listener received.
    	onListItemClick(listView, view, position, id);
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    /**
     * Only valid after onCreateView; before that listView is null.
     */
    public void setListAdapter(ListAdapter adapter) {
    	listView.setAdapter(adapter);
    }

    public void onStart(){
    	super.onStart();
    	GrandActivity activity = getActivity();
    	if (activity.getSlidingMenuMain() != null){
    		if (activity.getSlidingMenuMain().isBehindShowing()){
    			activity.showAboveMain();
    		}
    	}
    	if (activity.getSlidingMenuContext() != null){
    		if (activity.getSlidingMenuContext().isBehindShowing()){
    			activity.showAboveContext();
    		}
    	}
    }

	

}
