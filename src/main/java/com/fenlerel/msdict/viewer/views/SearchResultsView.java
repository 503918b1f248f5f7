/*
 * Shows search results in a list, with optional scope and category spinners, all driven by one
 * static SearchResultsAdapter that every instance shares. setup must run after the child views
 * exist, because it looks them up by id. It points the adapter at the default dictionary, hides
 * the keyboard on list touches, re-runs the stored query when a category is picked, and registers
 * an observer. search picks a filter mode from the query and the ContentManager, then applies the
 * filter. updateScopeAndCategories uses a second observer to wait until the adapter's query
 * matches the ContentManager's before it sets up the spinners, and both observers are removed when
 * the view leaves its window.
 */
package com.fenlerel.msdict.viewer.views;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.SearchResultsAdapter;
import com.fenlerel.msdict.viewer.content.ContentManager;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsView extends LinearLayout {
	/**
	 * Holds the last text passed to search, which is re-used when the category selection changes.
	 */
	String			query;
	/**
	 * Null when no category list applies; otherwise index 0 is the all-categories entry.
	 */
	List<String>	categories			= null;
	/**
	 * Spinner position, restored each time the category spinner is rebuilt.
	 */
	int				selectedCategory	= 0;
	String			scopeName			= null;

	private ListView listView;

	/**
	 * True while scopeObserver is registered on the shared adapter, so it is never registered
	 * twice and can be removed on detach.
	 */
	private boolean observingScope;
	
	public SearchResultsView( Context context )
	{
		this( context, null );
	}	
	
	public SearchResultsView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}

	private void setupCategoriesSpinner(Spinner categoriesSpinner)
	{
		// With a null list the spinner keeps its current adapter and visibility.
		if ( this.categories != null )
		{
			ArrayAdapter<String> aa = new ArrayAdapter<String>( getContext(), R.layout.search_category_spinner_text, this.categories );
			aa.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
			categoriesSpinner.setVisibility(View.VISIBLE);
			categoriesSpinner.setAdapter( aa );
			categoriesSpinner.setSelection(selectedCategory);
		}
	}
	
	void refreshEmptyState() {
		if (
				(searchAdapter.getFilterMode() == -1) 
				&& 
				(searchAdapter.isEmpty()))
		{
		}
	}
	
	public void setActivity(Activity activity){
		this.searchAdapter.setActivity(activity);
	}
	public void setup(final Context context)
	{
		observingScope = false;
		
		// setQuery is skipped when the adapter's query already equals the default dictionary.
		if ( !MSDictApp.getDefaultDictionary( context ).equals( searchAdapter.getQuery() ) )
			searchAdapter.setQuery( MSDictApp.getDefaultDictionary( context ) );

		listView = ( ListView )findViewById( android.R.id.list );
		listView.setAdapter( searchAdapter );
		
		listView.setOnTouchListener( new OnTouchListener() {
			
			@Override
			public boolean onTouch( View view, MotionEvent event ) {
				InputMethodManager imm =
						(InputMethodManager)view.getContext()
							.getSystemService( Context.INPUT_METHOD_SERVICE );
				// The token comes from this view's window, not the touched list; returning false
				// leaves the touch to the list, so scrolling and clicks still work.
				imm.hideSoftInputFromWindow( getWindowToken(), 0 );
				return false;
			}
		} );
				
		AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected( AdapterView< ? > parent, View view, int pos, long id )
			{
				if ( searchAdapter.getSearchFilter() == null )
				{
					searchAdapter.setFilterMode( 2 );
				}
	
				SearchResultsView.this.selectedCategory = pos;
	
				String categoryStr = null;				
	
				// Position 0 is the all-categories entry, so it yields a null category; with the
				// list [all, A, B], position 2 gives "B".
				if ( pos > 0 )
					categoryStr = ( ( ArrayAdapter< String >)parent.getAdapter() ).getItem( pos );
				
				searchAdapter.setFilterQuery( categoryStr );
				
				String queryStr = SearchResultsView.this.query;
				// search calls contains on the query when no filter text is set, so a null query
				// is replaced by the empty string.
				if ( queryStr == null )
					queryStr = "";
	
				SearchResultsView.this.search( queryStr );
			}
	
			@Override
			public void onNothingSelected( AdapterView<?> parent ) {
	
			}
		};
		
		Spinner categoriesSpinner = ( Spinner )findViewById( R.id.category );
		categoriesSpinner.setOnItemSelectedListener( listener );	

		updateScopeAndCategories();
		
		searchAdapter.registerDataSetObserver( adapterObserver );
		
		refreshEmptyState();
	}
	
	final DataSetObserver adapterObserver = new DataSetObserver()
	{
		@Override
		public void onChanged() {
			listView.invalidate();
			refreshEmptyState();
		}
		
		@Override
		public void onInvalidated() {
			refreshEmptyState();
		}
	};
	
	/**
	 * Fires on each adapter change while updateScopeAndCategories waits for the queries to match;
	 * that method unregisters it before doing anything else.
	 */
	final DataSetObserver scopeObserver = new DataSetObserver()
	{
		@Override
		public void onChanged() {
			updateScopeAndCategories();
		}
		
		@Override
		public void onInvalidated() {
			updateScopeAndCategories();
		}
	};
	
	public void search( String query )
	{
		this.query = query;

		// Without an adapter query nothing is filtered, though the query is still stored.
		if ( searchAdapter != null && searchAdapter.getQuery() != null )
		{
			// The mode checks run only when no filter text is set, and each later check overrides
			// an earlier one: in limited mode "ab*" ends at 3, while "" ends at -1.
			if ( searchAdapter.getFilterText() == null )
			{
				ContentManager cm =
						ContentManager.getInstance( getContext() );

				if ( cm.isLimitedMode() )
				{
					searchAdapter.setFilterMode( 4 );
				}

				if ("".equals(query)){
					searchAdapter.setFilterMode( -1 );
				}

				// Wildcard query
				if ( query.contains( "?" ) || query.contains( "*" ) )
					searchAdapter.setFilterMode( 3 );				
			}

			searchAdapter.applyListFilter( this.query );

		}
	}

	

	void updateScopeAndCategories()
	{
		// Removing the observer first stops the registration below from adding it twice; if
		// unregistering throws, the flag stays true.
		if ( observingScope )
		{
			try
			{
				searchAdapter.unregisterDataSetObserver( scopeObserver );
				observingScope = false;
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}

		ContentManager cm = ContentManager.getInstance( getContext() );

		// Until the adapter's query equals the ContentManager's, the spinners are left alone and
		// this method runs again on the next adapter change.
		if ( !searchAdapter.getQuery().equals( cm.getQuery() ) )
		{			
			// Setup observer
			searchAdapter.registerDataSetObserver( scopeObserver );
			observingScope = true;
			
			return;
		}

		this.categories = null;

		Spinner scopeSpinner = ( Spinner )findViewById( R.id.scope_spinner );
		 
		Spinner categoriesSpinner = ( Spinner )findViewById( R.id.category );
		if ( !cm.hasCategories() )
		{
			// With exactly one scope outside limited mode, the scope spinner's visibility is not
			// changed.
			if ( ContentManager.getInstance( getContext() ).isLimitedMode() )
			{
				scopeSpinner.setVisibility( View.GONE );
			}
			else if ( cm.getScopes().length > 1 )
			{
				scopeSpinner.setVisibility( View.VISIBLE );
			}

			categoriesSpinner.setVisibility( View.GONE );
			// Clearing the adapter drops any category list set by an earlier call.
			categoriesSpinner.setAdapter( null );
		}
		else
		{
			// With a zero count, categories stays null and setupCategoriesSpinner leaves the
			// spinner untouched.
			if ( cm.getCategoryCount() > 0 )
			{
				this.categories = new ArrayList< String >();
				this.categories.add( getContext().getString(
						R.string.menu_all_categories ) );
				for ( int i = 0; i < cm.getCategoryCount(); i++ )
					this.categories.add( cm.getCategoryName( i ) );
			}

			searchAdapter.setFilterMode( 2 );

			// Several scopes hide just the scope spinner; a single scope hides the whole scope
			// bar.
			if ( cm.getScopes().length > 1 ) {
		        scopeSpinner.setVisibility( View.GONE );
		    }
		    else
		    {
		        findViewById(R.id.scope_bar).setVisibility(View.GONE);
		    }
							    
		    setupCategoriesSpinner( categoriesSpinner );
		}
	}

	// Shared by all instances
	static SearchResultsAdapter	searchAdapter	= new SearchResultsAdapter();

	/**
	 * The shared adapter outlives this view, so the view's observers leave it with the view.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		searchAdapter.unregisterDataSetObserver( adapterObserver );
		// scopeObserver is removed only if it is still registered, as tracked by observingScope.
		if ( observingScope )
		{
			searchAdapter.unregisterDataSetObserver( scopeObserver );
			observingScope = false;
		}
		super.onDetachedFromWindow();
	}

	public SearchResultsAdapter getAdapter()
	{
		// Every instance returns the same static adapter.
		return searchAdapter;
	}
	
    @Override
    protected void onLayout (boolean changed, int l, int t, int r, int b) {
        try {
            // A NullPointerException thrown by the superclass layout is logged rather than
            // propagated.
            super.onLayout(changed, l, t, r, b);
        } catch (NullPointerException e) {
            Log.e("MSDict.SRView", "onLayout NPE");
        }
    }
	
	public void setOnItemClickListener( AdapterView.OnItemClickListener listener ) {
		// listView is assigned in setup, so this must be called after setup.
		listView.setOnItemClickListener( listener );
	}
	
	

	public void setScopeBarVisible( boolean visible )
	{
		// Check language bar
		View relativeLanguageBar = findViewById( R.id.relativeLanguageBar );
		// The scope bar is shown only when requested and the language bar exists and is visible; a
		// true request with the language bar hidden still hides the scope bar.
		if ( relativeLanguageBar != null )
			visible &= ( relativeLanguageBar.getVisibility() == View.VISIBLE );
		else
			visible = false;
		
		View scopeBar = findViewById( R.id.scope_bar );
		
		if ( visible )
		{
			scopeBar.setVisibility( View.VISIBLE );
		}
		else
		{
			scopeBar.setVisibility( View.GONE );
		}
	}

}
