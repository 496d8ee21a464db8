/*
 * Shows the harm entries taken from the host MainActivity as a paged list, 15 rows per page,
 * filtered by a type spinner and a group spinner and searchable through an auto-complete box.
 * onViewCreated fills the spinners and the first page, then attaches the listeners, and every
 * later change goes through shared fields: harmsWSFinal holds the full list, harmTypeNeeded the
 * filtered list, and pageSelected, firstButton and pageCount the paging state. The three numbered
 * buttons form a sliding window of page numbers that starts at firstButton, moved by the prev and
 * next arrows. Tapping a row or a suggestion opens BugDetailFragment with the entry's id.
 */
package hu.zalroro.macrofarm.view.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.data.HarmTypesList;
import hu.zalroro.macrofarm.model.data.HarmsList;
import hu.zalroro.macrofarm.view.activity.MainActivity;
import hu.zalroro.macrofarm.view.adapters.BugsFragmentAutoCompleteAdapter;
import hu.zalroro.macrofarm.view.adapters.BugsFragmentListAdapter;
import hu.zalroro.macrofarm.view.adapters.HarmTypeListAdapter;

import java.util.ArrayList;
import java.util.List;

public class BugsFragment extends Fragment {
	
	/**
	 * Rows of the page on screen, cut from harmTypeNeeded by changeArrayListItems and rebuilt on
	 * every page or filter change.
	 */
	private List<HarmsList> arrayList;
	/**
	 * Current page, counted from 1; each paging handler and sortHarms reads and writes it.
	 */
	private int pageSelected = 1;
	private BugsFragmentListAdapter bugsListAdapter;
	private ListView bugsListView;
	/**
	 * First page of the unfiltered list (at most ITEMS_PER_PAGE rows), shown by setData before any
	 * filter runs.
	 */
	private List<HarmsList> harmsWSPage;
	/**
	 * Filtered list that all paging slices are cut from; it equals harmsWSFinal when neither
	 * spinner filters.
	 */
	private List<HarmsList> harmTypeNeeded;
	private BugsFragmentListAdapter bugsFragmentListAdapter;
	/**
	 * Full list from the activity; every filter in sortHarms starts again from it, so filters
	 * never stack.
	 */
	private List<HarmsList> harmsWSFinal;
	private AutoCompleteTextView autoCompleteTextView;

	private Spinner harmTypeSpinner;
	private Spinner harmGroupSpinner;
	/**
	 * Group list with the id -1 entry at index 0; the type spinner narrows groups from this copy
	 * each time.
	 */
	private List<HarmTypesList> harmGroupListStatic;
	/**
	 * Packs two strings into the arguments Bundle so they survive re-creation; onCreate reads them
	 * back under the same keys.
	 */
	public static BugsFragment newInstance( final String param1, final String param2 ) {
		final BugsFragment fragment = new BugsFragment();
		final Bundle args = new Bundle();
		args.putString( ARG_PARAM1, param1 );
		args.putString( ARG_PARAM2, param2 );
		fragment.setArguments( args );
		return fragment;
	}
	
	/**
	 * Page size used by every slice, by the pager visibility test and by setPageCount.
	 */
	private int ITEMS_PER_PAGE = 15;
	private int pageCount;
	/**
	 * Page number shown on no1Button; no2 and no3 show firstButton + 1 and firstButton + 2.
	 */
	private int firstButton = 1;
	private Button prevButton;
	private Button no1Button;
	private Button no2Button;
	private Button no3Button;
	private Button nextButton;
	/**
	 * Numbered button clicked last (1 to 3), or 0 after an arrow press or a filter reset.
	 */
	private int buttonPressed;
	private boolean isFirstTime = true;
	private LinearLayout buttonsLinearLayout;
	
	/**
	 * Selected type and group ids; -1 comes from the prepended spinner entry and means no filter
	 * on that field.
	 */
	private int typeId = -1;
	private int groupId = -1;
	
	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public BugsFragment() {
	}
	
	@Override
	public void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		if( getArguments() != null ) {
			mParam1 = getArguments().getString( ARG_PARAM1 );
			mParam2 = getArguments().getString( ARG_PARAM2 );
		}
	}
	
	@Override
	public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState ) {
		return inflater.inflate( R.layout.fragment_bugs, container, false );
	}
	
	/**
	 * initUI must run first because the data setters and listeners use the views it looks up;
	 * group data is set before the list so the type spinner can narrow harmGroupListStatic.
	 */
	@Override
	public void onViewCreated( @NonNull final View view, @Nullable final Bundle savedInstanceState ) {
		super.onViewCreated( view, savedInstanceState );
		
		initUI( view );
		
		setHarmTypeData( ( (MainActivity) getActivity() ).mHarmTypesList );
		
		setHarmGroupData( ( (MainActivity) getActivity() ).mHarmGroupList );
		
		setData( ( (MainActivity) getActivity() ).mHarmsList );
		
		setOnClickListeners();
	}
	
	/**
	 * Starts the pager on window 1–3 with page 1 highlighted and the prev arrow disabled, matching
	 * pageSelected and firstButton.
	 */
	private void initUI( final View view ) {
		buttonsLinearLayout = view.findViewById( R.id.fragment_bugs_buttons_linear_layout );
		prevButton = view.findViewById( R.id.fragment_bugs_prev_button );
		no1Button = view.findViewById( R.id.fragment_bugs_no_1_button );
		no2Button = view.findViewById( R.id.fragment_bugs_no_2_button );
		no3Button = view.findViewById( R.id.fragment_bugs_no_3_button );
		nextButton = view.findViewById( R.id.fragment_bugs_next_button );
		nextButton.setTextColor( getResources().getColor( R.color.textColor ) );
		prevButton.setText( "<" );
		prevButton.setEnabled( false );
		no1Button.setText( "1" );
		no2Button.setText( "2" );
		no3Button.setText( "3" );
		nextButton.setText( ">" );
		no1Button.setTextColor( getResources().getColor( R.color.btnSelectedTextColor ) );
		
		bugsListView = view.findViewById( R.id.fragment_bugs_list_view );
		harmTypeSpinner = view.findViewById( R.id.fragment_bugs_harm_type_spinner );
		harmGroupSpinner = view.findViewById( R.id.fragment_bugs_harm_groups_spinner );
		autoCompleteTextView = view.findViewById( R.id.fragment_bugs_auto_complete_text_view );
		( (MainActivity) getActivity() ).ProgressBar( false );
	}
	
	private void setOnClickListeners() {
		// Reads the HarmsList under the tapped row and passes its id under the key "id" to the
		// detail fragment via the activity.
		bugsListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( final AdapterView<?> listView, final View v, final int position, final long l ) {
				final HarmsList harm = (HarmsList) bugsListView.getItemAtPosition( position );
				final Bundle bundle = new Bundle();
				bundle.putInt( "id", harm.id );
				final BugDetailFragment bugFragment = new BugDetailFragment();
				( (MainActivity) getActivity() ).changeFragment( bugFragment, bundle, getString( R.string.bug_detail_fragment ) );
			}
		} );
		// Steps back one page; when the window does not start at page 1 the whole window shifts
		// back, keeping the highlighted button's position in step with pageSelected.
		prevButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( final View view ) {
				buttonPressed = 0;
				isFirstTime = true;
				// Example: labels 3,4,5 with page 4 selected become 2,3,4 with page 3, still on
				// no2. Reaching page 1 greys out the arrow.
				if( firstButton != 1 ) {
					firstButton--;
					pageSelected--;
					arrayList = changeArrayListItems( harmTypeNeeded, pageSelected, ITEMS_PER_PAGE );
					bugsListAdapter = new BugsFragmentListAdapter( getContext(), R.layout.item_plant_detail_list_view, arrayList );
					bugsListView.setAdapter( bugsListAdapter );
					setListViewHeightBasedOnChildren( bugsListView );
					nextButton.setEnabled( true );
					nextButton.setTextColor( getResources().getColor( R.color.textColor ) );
					no1Button.setText( firstButton + "" );
					no2Button.setText( ( firstButton + 1 ) + "" );
					no3Button.setText( ( firstButton + 2 ) + "" );
					if( pageSelected == 1 ) {
						prevButton.setEnabled( false );
						prevButton.setTextColor( getResources().getColor( R.color.calendar_gray_text_color ) );
					}
				} else {
					// Inside the first window only the selection moves; the page is re-sliced and
					// the highlight goes to no2 on page 2 or to no1 on page 1.
					if( firstButton == 1 && buttonPressed != 1 && pageSelected != 1 ) {
						nextButton.setEnabled( true );
						nextButton.setTextColor( getResources().getColor( R.color.textColor ) );
						pageSelected--;
						arrayList = changeArrayListItems( harmTypeNeeded, pageSelected, ITEMS_PER_PAGE );
						bugsListAdapter = new BugsFragmentListAdapter( getContext(), R.layout.item_plant_detail_list_view, arrayList );
						bugsListView.setAdapter( bugsListAdapter );
						setListViewHeightBasedOnChildren( bugsListView );
						if( pageSelected == 1 ) {
							prevButton.setEnabled( false );
							prevButton.setTextColor( getResources().getColor( R.color.calendar_gray_text_color ) );
						}
						if( pageSelected == 2 ) {
							no2Button.setTextColor( getResources().getColor( R.color.btnSelectedTextColor ) );
							no3Button.setTextColor( getResources().getColor( R.color.textColor ) );
						} else {
							no1Button.setTextColor( getResources().getColor( R.color.btnSelectedTextColor ) );
							no2Button.setTextColor( getResources().getColor( R.color.textColor ) );
						}
					}
				}
			}
		} );
		// Each numbered button shows page firstButton + offset (0, 1 or 2), recolours the three
		// buttons so only itself is highlighted, and records itself in buttonPressed.
		no1Button.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( final View view ) {
				final int page = firstButton;
				arrayList = changeArrayListItems( harmTypeNeeded, page, ITEMS_PER_PAGE );
				bugsListAdapter = new BugsFragmentListAdapter( getContext(), R.layout.item_plant_detail_list_view, arrayList );
				bugsListView.setAdapter( bugsListAdapter );
				setListViewHeightBasedOnChildren( bugsListView );
				pageSelected = page;
				no1Button.setText( pageSelected + "" );
				no1Button.setTextColor( getResources().getColor( R.color.btnSelectedTextColor ) );
				no2Button.setTextColor( getResources().getColor( R.color.textColor ) );
				no3Button.setTextColor( getResources().getColor( R.color.textColor ) );
				nextButton.setEnabled( true );
				nextButton.setTextColor( getResources().getColor( R.color.textColor ) );
				buttonPressed = 1;
			}
		} );
		// Enables both arrows because the middle page of a window always has a page on each side
		// once the window exists.
		no2Button.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( final View view ) {
				final int page = firstButton + 1;
				arrayList = changeArrayListItems( harmTypeNeeded, page, ITEMS_PER_PAGE );
				bugsListAdapter = new BugsFragmentListAdapter( getContext(), R.layout.item_plant_detail_list_view, arrayList );
				bugsListView.setAdapter( bugsListAdapter );
				setListViewHeightBasedOnChildren( bugsListView );
				pageSelected = page;
				no2Button.setText( pageSelected + "" );
				no2Button.setTextColor( getResources().getColor( R.color.btnSelectedTextColor ) );
				no1Button.setTextColor( getResources().getColor( R.color.textColor ) );
				no3Button.setTextColor( getResources().getColor( R.color.textColor ) );
				prevButton.setEnabled( true );
				prevButton.setTextColor( getResources().getColor( R.color.textColor ) );
				nextButton.setEnabled( true );
				nextButton.setTextColor( getResources().getColor( R.color.textColor ) );
				buttonPressed = 2;
			}
		} );
		// Re-enables the prev arrow; the next arrow keeps its current state here.
		no3Button.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( final View view ) {
				final int page = firstButton + 2;
				arrayList = changeArrayListItems( harmTypeNeeded, page, ITEMS_PER_PAGE );
				bugsListAdapter = new BugsFragmentListAdapter( getContext(), R.layout.item_plant_detail_list_view, arrayList );
				bugsListView.setAdapter( bugsListAdapter );
				setListViewHeightBasedOnChildren( bugsListView );
				pageSelected = page;
				no3Button.setText( pageSelected + "" );
				no3Button.setTextColor( getResources().getColor( R.color.btnSelectedTextColor ) );
				no1Button.setTextColor( getResources().getColor( R.color.textColor ) );
				no2Button.setTextColor( getResources().getColor( R.color.textColor ) );
				prevButton.setEnabled( true );
				prevButton.setTextColor( getResources().getColor( R.color.textColor ) );
				buttonPressed = 3;
			}
		} );
		// Shifts the window forward while its last button is before the last page. Once it is not,
		// the else branch moves only the selection and highlight inside the final window.
		nextButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( final View v ) {
				buttonPressed = 0;
				if( firstButton + 2 < pageCount ) {
					firstButton++;
					pageSelected++;
					arrayList = changeArrayListItems( harmTypeNeeded, pageSelected, ITEMS_PER_PAGE );
					bugsListAdapter = new BugsFragmentListAdapter( getContext(), R.layout.item_plant_detail_list_view, arrayList );
					bugsListView.setAdapter( bugsListAdapter );
					setListViewHeightBasedOnChildren( bugsListView );
					if( pageSelected == pageCount ) {
						nextButton.setEnabled( false );
						nextButton.setTextColor( getResources().getColor( R.color.calendar_gray_text_color ) );
					}
					prevButton.setEnabled( true );
					prevButton.setTextColor( getResources().getColor( R.color.textColor ) );
					no1Button.setText( firstButton + "" );
					no2Button.setText( ( firstButton + 1 ) + "" );
					no3Button.setText( ( firstButton + 2 ) + "" );
				} else {
					// Example with pageCount 5: after labels reach 3,4,5 on page 3, the first
					// press moves to page 4 on no2 and a second press moves to page 5 on no3 and
					// disables the arrow.
					if( pageSelected + 2 >= pageCount && buttonPressed != 3 && pageSelected != pageCount ) {
						prevButton.setEnabled( true );
						prevButton.setTextColor( getResources().getColor( R.color.textColor ) );
						pageSelected++;
						if( pageSelected == pageCount ) {
							nextButton.setEnabled( false );
							nextButton.setTextColor( getResources().getColor( R.color.calendar_gray_text_color ) );
						}
						arrayList = changeArrayListItems( harmTypeNeeded, pageSelected, ITEMS_PER_PAGE );
						bugsListAdapter = new BugsFragmentListAdapter( getContext(), R.layout.item_plant_detail_list_view, arrayList );
						bugsListView.setAdapter( bugsListAdapter );
						setListViewHeightBasedOnChildren( bugsListView );
						// The window's middle page belongs to no2 and the last one to no3; with two
						// pages the last one is on no2.
						if( pageSelected == firstButton + 1 ) {
							no1Button.setTextColor( getResources().getColor( R.color.textColor ) );
							no2Button.setTextColor( getResources().getColor( R.color.btnSelectedTextColor ) );
							no3Button.setTextColor( getResources().getColor( R.color.textColor ) );
						} else {
							no1Button.setTextColor( getResources().getColor( R.color.textColor ) );
							no2Button.setTextColor( getResources().getColor( R.color.textColor ) );
							no3Button.setTextColor( getResources().getColor( R.color.btnSelectedTextColor ) );
						}
					}
				}
			}
		} );
		// Stores the chosen type id, rebuilds the group spinner to show only groups of that type
		// (or all groups for id -1), then refilters the list.
		harmTypeSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected( final AdapterView<?> parent, final View view, final int position,
			                            final long id ) {
				final HarmTypesList item = (HarmTypesList) harmTypeSpinner.getItemAtPosition( position );
				typeId = item.id;
				if( typeId != -1 ) {
					List<HarmTypesList> newTypeFilterList = new ArrayList<>();
					// Starts at index 1 to skip the id -1 entry of harmGroupListStatic, which is
					// added back at index 0 below so "no group filter" stays selectable.
					for( int i = 1; i < harmGroupListStatic.size(); i++ ) {
						if( harmGroupListStatic.get( i ).harm_type_id == typeId ) {
							newTypeFilterList.add( harmGroupListStatic.get( i ) );
						}
					}
					final HarmTypesList mindTypesList = new HarmTypesList();
					mindTypesList.id = -1;
					mindTypesList.name = "Mind";
					newTypeFilterList.add( 0, mindTypesList );
					
					setHarmGroupAdapter( newTypeFilterList );
				} else {
					setHarmGroupAdapter( harmGroupListStatic );
				}
				sortHarms();
			}
			
			@Override
			public void onNothingSelected( final AdapterView<?> parent ) {
			
			}
		} );

		// Stores the chosen group id and refilters; -1 removes the group filter.
		harmGroupSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected( final AdapterView<?> parent, final View view, final int position,
			                            final long id ) {
				final HarmTypesList group = (HarmTypesList) harmGroupSpinner.getItemAtPosition( position );
				groupId = group.id;
				sortHarms();
			}
			
			@Override
			public void onNothingSelected( final AdapterView<?> parent ) {
			}
		} );
		// Hides the keyboard on Done; returning false leaves the event unconsumed so default
		// handling still runs.
		autoCompleteTextView.setOnEditorActionListener( new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction( final TextView v, final int actionId, final KeyEvent event ) {
				if( actionId == EditorInfo.IME_ACTION_DONE ) {
					( (MainActivity) getActivity() ).hideKeyboard( getView() );
				}
				return false;
			}
		} );
	}
	
	/**
	 * Picks one of four branches by which of typeId and groupId are set (not -1), keeps the
	 * matching entries of harmsWSFinal, shows page 1, hides the pager when everything fits on one
	 * page and recomputes pageCount.
	 */
	private void sortHarms() {
		// resetFirstPage runs before harmTypeNeeded is replaced, so it slices the previous list;
		// the slice just below replaces that with page 1 of the new list.
		if( typeId < 0 && groupId < 0 ) {
			resetFirstPage();
			harmTypeNeeded = harmsWSFinal;
			arrayList = changeArrayListItems( harmTypeNeeded, pageSelected, ITEMS_PER_PAGE );
			if( harmTypeNeeded.size() <= ITEMS_PER_PAGE ) {
				buttonsLinearLayout.setVisibility( View.GONE );
			} else {
				buttonsLinearLayout.setVisibility( View.VISIBLE );
			}
			bugsListAdapter = new BugsFragmentListAdapter( getContext(),
					R.layout.item_plant_detail_list_view, arrayList );
			bugsListView.setAdapter( bugsListAdapter );
			setListViewHeightBasedOnChildren( bugsListView );
			setPageCount( harmTypeNeeded );
		} else if( typeId >= 0 && groupId < 0 ) {
			resetFirstPage();
			final List<HarmsList> newList = new ArrayList<>();
			for( int i = 0; i < harmsWSFinal.size(); i++ ) {
				if( harmsWSFinal.get( i ).harm_type_id == typeId ) {
					newList.add( harmsWSFinal.get( i ) );
				}
			}
			harmTypeNeeded = newList;
			arrayList = changeArrayListItems( harmTypeNeeded, pageSelected, ITEMS_PER_PAGE );
			if( harmTypeNeeded.size() <= ITEMS_PER_PAGE ) {
				buttonsLinearLayout.setVisibility( View.GONE );
			} else {
				buttonsLinearLayout.setVisibility( View.VISIBLE );
			}
			bugsListAdapter = new BugsFragmentListAdapter( getContext(),
					R.layout.item_plant_detail_list_view, arrayList );
			bugsListView.setAdapter( bugsListAdapter );
			setListViewHeightBasedOnChildren( bugsListView );
			setPageCount( harmTypeNeeded );
		} else if( typeId < 0 && groupId >= 0 ) {
			resetFirstPage();
			final List<HarmsList> newList = new ArrayList<>();
			for( int i = 0; i < harmsWSFinal.size(); i++ ) {
				if( harmsWSFinal.get( i ).harm_group_id == groupId ) {
					newList.add( harmsWSFinal.get( i ) );
				}
			}
			harmTypeNeeded = newList;
			arrayList = changeArrayListItems( harmTypeNeeded, pageSelected, ITEMS_PER_PAGE );
			if( harmTypeNeeded.size() <= ITEMS_PER_PAGE ) {
				buttonsLinearLayout.setVisibility( View.GONE );
			} else {
				buttonsLinearLayout.setVisibility( View.VISIBLE );
			}
			bugsListAdapter = new BugsFragmentListAdapter( getContext(),
					R.layout.item_plant_detail_list_view, arrayList );
			bugsListView.setAdapter( bugsListAdapter );
			setListViewHeightBasedOnChildren( bugsListView );
			setPageCount( harmTypeNeeded );
		} else {
			resetFirstPage();
			final List<HarmsList> newList = new ArrayList<>();
			for( int i = 0; i < harmsWSFinal.size(); i++ ) {
				if( harmsWSFinal.get( i ).harm_group_id == groupId && harmsWSFinal.get( i ).harm_type_id == typeId ) {
					newList.add( harmsWSFinal.get( i ) );
				}
			}
			harmTypeNeeded = newList;
			arrayList = changeArrayListItems( harmTypeNeeded, pageSelected, ITEMS_PER_PAGE );
			if( harmTypeNeeded.size() <= ITEMS_PER_PAGE ) {
				buttonsLinearLayout.setVisibility( View.GONE );
			} else {
				buttonsLinearLayout.setVisibility( View.VISIBLE );
			}
			bugsListAdapter = new BugsFragmentListAdapter( getContext(),
					R.layout.item_plant_detail_list_view, arrayList );
			bugsListView.setAdapter( bugsListAdapter );
			setListViewHeightBasedOnChildren( bugsListView );
			setPageCount( harmTypeNeeded );
		}
	}
	
	/**
	 * Returns the pager to window 1–3 with page 1 selected and highlighted; setPageCount, called
	 * afterwards by sortHarms, decides whether no3 is visible.
	 */
	private void resetFirstPage() {
		buttonPressed = 0;
		firstButton = 1;
		arrayList = changeArrayListItems( harmTypeNeeded, firstButton, ITEMS_PER_PAGE );
		bugsListAdapter = new BugsFragmentListAdapter( getContext(), R.layout.item_plant_detail_list_view, arrayList );
		bugsListView.setAdapter( bugsListAdapter );
		setListViewHeightBasedOnChildren( bugsListView );
		pageSelected = 1;
		no1Button.setText( 1 + "" );
		no2Button.setText( 2 + "" );
		no3Button.setText( 3 + "" );
		no1Button.setTextColor( getResources().getColor( R.color.btnSelectedTextColor ) );
		no2Button.setTextColor( getResources().getColor( R.color.textColor ) );
		no3Button.setTextColor( getResources().getColor( R.color.textColor ) );
		prevButton.setEnabled( false );
		nextButton.setEnabled( true );
	}
	
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	
	private String mParam1;
	private String mParam2;
	
	private OnFragmentInteractionListener mListener;
	
	/**
	 * Forwards the Uri to the host activity only while the fragment is attached, since onDetach
	 * clears mListener.
	 */
	public void onButtonPressed( final Uri uri ) {
		if( mListener != null ) {
			mListener.onFragmentInteraction( uri );
		}
	}
	
	/**
	 * The host must implement OnFragmentInteractionListener; any other context makes attaching
	 * fail with a RuntimeException.
	 */
	@Override
	public void onAttach( final Context context ) {
		super.onAttach( context );
		if( context instanceof OnFragmentInteractionListener ) {
			mListener = (OnFragmentInteractionListener) context;
		} else {
			throw new RuntimeException( context.toString()
					+ " must implement OnFragmentInteractionListener" );
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
	
	/**
	 * Clears the search box each time the fragment returns to the foreground, for example after
	 * coming back from the detail screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		autoCompleteTextView.setText( "" );
	}
	
	/**
	 * Makes the list view tall enough to show every row at once: each row is inflated, measured
	 * unconstrained and summed, then dividers between rows are added. Example: 3 rows of 100 px
	 * with 2 px dividers gives 300 + 2 × 2 = 304.
	 */
	public static void setListViewHeightBasedOnChildren( final ListView listView ) {
		final ListAdapter listAdapter = listView.getAdapter();
		if( listAdapter == null ) {
			return;
		}
		int totalHeight = 0;
		// getView gets a null convertView, so a fresh row is built for each position just for
		// measuring.
		for( int i = 0; i < listAdapter.getCount(); i++ ) {
			final View view = listAdapter.getView( i, null, listView );
			view.measure( View.MeasureSpec.UNSPECIFIED,
					View.MeasureSpec.UNSPECIFIED );
			totalHeight += view.getMeasuredHeight();
		}
		final ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + ( listView.getDividerHeight() * ( listAdapter.getCount() - 1 ) );
		listView.setLayoutParams( params );
	}
	
	/**
	 * Returns rows (page − 1) × size up to page × size, cut short at the list end. Example with 40
	 * items: page 2 gives indexes 15–29, page 3 gives 30–39.
	 */
	private List<HarmsList> changeArrayListItems( final List<HarmsList> harmsList, final int pageSelected,
	                                              final int ITEMS_PER_PAGE ) {
		final int maxVal = ( pageSelected ) * ITEMS_PER_PAGE;
		final int minVal = maxVal - ITEMS_PER_PAGE;
		final List<HarmsList> fragmentList = new ArrayList<>();
		// The full-page loop runs only when more items follow the page; otherwise the loop stops
		// at the list end.
		if( harmsList.size() > ( pageSelected ) * ITEMS_PER_PAGE ) {
			for( int i = minVal; i < maxVal; i++ ) {
				fragmentList.add( harmsList.get( i ) );
			}
		} else {
			for( int i = minVal; i < harmTypeNeeded.size(); i++ ) {
				fragmentList.add( harmsList.get( i ) );
			}
		}
		return fragmentList;
	}
	
	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity and potentially other fragments contained in that
	 * activity.
	 */
	public interface OnFragmentInteractionListener {
		void onFragmentInteraction( Uri uri );
	}
	
	/**
	 * Expects a non-empty list; it adds the id -1 entry at index 0 of the activity's own list, and
	 * the id check keeps a second view creation from adding it twice.
	 */
	private void setHarmGroupData( final List<HarmTypesList> list ) {
		final HarmTypesList mindTypesList = new HarmTypesList();
		mindTypesList.id = -1;
		mindTypesList.name = "Mind";
		if( list.get( 0 ).id != -1 ) {
			list.add( 0, mindTypesList );
		}
		harmGroupListStatic = list;
		if( getContext() != null ) {
			setHarmGroupAdapter( list );
		}
	}
	
	/**
	 * The final true argument tells HarmTypeListAdapter this spinner holds groups; setHarmTypeData
	 * passes false for the type spinner.
	 */
	private void setHarmGroupAdapter( final List<HarmTypesList> harmTypesList ) {
		final HarmTypeListAdapter harmTypeListAdapter =
				new HarmTypeListAdapter(
						getContext(),
						R.layout.item_harm_type_spinner,
						harmTypesList,
						true );
		harmGroupSpinner.setAdapter( harmTypeListAdapter );
	}
	
	/**
	 * Same id -1 prepending as for groups, so selecting index 0 sets typeId to -1 and turns the
	 * type filter off.
	 */
	private void setHarmTypeData( final List<HarmTypesList> harmTypesList ) {
		final HarmTypesList mindTypesList = new HarmTypesList();
		mindTypesList.id = -1;
		mindTypesList.name = "Mind";
		if( harmTypesList.get( 0 ).id != -1 ) {
			harmTypesList.add( 0, mindTypesList );
		}
		if( getContext() != null ) {
			final HarmTypeListAdapter harmTypeListAdapter =
					new HarmTypeListAdapter(
							getContext(),
							R.layout.item_harm_type_spinner,
							harmTypesList,
							false );
			harmTypeSpinner.setAdapter( harmTypeListAdapter );
		}
	}
	
	/**
	 * Shows the first page of the full list, connects the search box to the whole list, and makes
	 * harmTypeNeeded the full list so paging works before any filter is chosen.
	 */
	private void setData( final List<HarmsList> harmsList ) {
		harmTypeNeeded = new ArrayList<>();
		harmsWSFinal = harmsList;
		harmsWSPage = new ArrayList<>();
		
		// Takes the first ITEMS_PER_PAGE entries, or all of them when the list is shorter.
		if( harmsList.size() > ITEMS_PER_PAGE ) {
			for( int i = 0; i < ITEMS_PER_PAGE; i++ ) {
				harmsWSPage.add( harmsList.get( i ) );
			}
		} else {
			for( int i = 0; i < harmsList.size(); i++ ) {
				harmsWSPage.add( harmsList.get( i ) );
			}
		}
		if( getContext() != null ) {
			bugsFragmentListAdapter = new BugsFragmentListAdapter( getContext(), R.layout.item_plant_detail_list_view,
					harmsWSPage );
			bugsListView.setAdapter( bugsFragmentListAdapter );
			setListViewHeightBasedOnChildren( bugsListView );
			
			// The suggestions adapter gets its own ArrayList copy, so its filtering cannot reorder
			// or shrink the list used for paging.
			final ArrayList<HarmsList> newList = new ArrayList<>( harmsList );
			final BugsFragmentAutoCompleteAdapter autoCompleteAdapter =
					new BugsFragmentAutoCompleteAdapter( getContext(), 0, newList );
			
			autoCompleteTextView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick( final AdapterView<?> parent, final View view, final int position,
				                         final long id ) {
					final HarmsList harm = autoCompleteAdapter.getItem( position );
					final Bundle bundle = new Bundle();
					if( harm != null ) {
						autoCompleteTextView.setText( harm.name );
						bundle.putInt( "id", harm.id );
						( (MainActivity) getActivity() ).changeFragment(
								new BugDetailFragment(), bundle, getActivity().getString( R.string.bug_detail_fragment ) );
						
						( (MainActivity) getActivity() ).hideKeyboard( getView() );
					}
				}
			} );
			
			autoCompleteTextView.setAdapter( autoCompleteAdapter );
			// Suggestions appear after the first typed character.
			autoCompleteTextView.setThreshold( 1 );
		}
		// Assigned outside the context check so pageCount is set even without a context.
		harmTypeNeeded = harmsWSFinal;
		setPageCount( harmTypeNeeded );
	}
	
	/**
	 * Ceiling division: 31 items at 15 per page gives 3 pages, 30 gives 2, and an empty list gives
	 * 0. The third page button shows only when there is a third page.
	 */
	private void setPageCount( final List<HarmsList> list ) {
		if( list.size() % ITEMS_PER_PAGE == 0 ) {
			pageCount = list.size() / ITEMS_PER_PAGE;
		} else {
			pageCount = ( list.size() / ITEMS_PER_PAGE ) + 1;
		}
		if( pageCount > 2 ) {
			no3Button.setVisibility( View.VISIBLE );
		} else {
			no3Button.setVisibility( View.GONE );
		}
	}
	
}
