/*
 * Builds a navigation drawer around an activity's layout and routes menu taps to other screens, a
 * contact mail or the login dialog. inflateWithDrawerLayout puts the activity layout inside the
 * drawer and fills its list from sItems, a static item list that buildItems creates once and every
 * activity shares, with the current choice kept in each item's selected flag. A tap closes the
 * drawer, then handleMenuItem acts on the item; when it reports the tap unhandled, the previous
 * selection comes back. buildItems must run, through inflateWithDrawerLayout, before
 * setSelectedItem or getSelectedItem, which read sItems.
 */
package com.cylerix.client.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.google.firebase.iid.FirebaseInstanceId;
import com.cylerix.client.AppData;
import com.cylerix.client.AppOperations;
import com.cylerix.client.BuyGooglePackagesActivity;
import com.cylerix.client.HelpActivity;
import com.cylerix.client.MainActivity;
import com.cylerix.client.MyAccountActivity;
import com.cylerix.client.MyRecordingsListActivity;
import com.cylerix.client.R;
import com.cylerix.client.SettingsActivity;
import com.cylerix.client.TermsActivity;
import com.cylerix.dialogs.LoginEvents;
import com.cylerix.dialogs.QueryDialog;
import com.cylerix.dialogs.RegisterDialog;
import com.cylerix.dialogs.UserDetails;

import java.util.ArrayList;
import java.util.List;

public class DrawerUtils
{
	/**
	 * Ids 0 to 4 equal the positions at which buildItems adds items, because setSelectedItem looks
	 * items up with sItems.get(id); MENU_PRICING_LIST has no item in that list.
	 */
	public static final int MENU_VIDEOS				= 0;
	public static final int MENU_CONTACT			= 1;
	public static final int MENU_TEARMS_AND_CONDITIONS	= 2;
	public static final int MENU_MY_ACCOUNT			= 3;
	public static final int MENU_HELP				= 4;
	public static final int MENU_PRICING_LIST       = 111;

	/**
	 * Null until the first buildItems call, then kept for the life of the process, so a selection
	 * made in one activity's drawer is what the next drawer shows.
	 */
	private static List<MenuItem> sItems = null;

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	public static DrawerLayout inflateWithDrawerLayout( final Activity aActivity, int aActivityLayoutId, int aOpenDrawerButtonId, int aSelectedMenuIteamId )
	{
		// Inflated without a parent; the caller receives this DrawerLayout as the root that holds
		// both the activity content and the menu.
		final DrawerLayout drawerLayout = (DrawerLayout) LayoutInflater.from( aActivity ).inflate( R.layout.drawer_layout, null );

		// Passing the container as root attaches the activity layout to R.id.main, so its views,
		// including the open-drawer button, are found through drawerLayout.
		LayoutInflater.from( aActivity ).inflate( aActivityLayoutId, (ViewGroup) drawerLayout.findViewById( R.id.main ) );

		// The array holds the same MenuItem objects as sItems, so later changes to their selected
		// flags show up after notifyDataSetChanged.
		final List<MenuItem> itemsList = buildItems( aActivity );
		final MenuItem []    items     = new MenuItem[ itemsList.size() ];
			 				 		  		  itemsList.toArray( items );

		final View frame = drawerLayout.findViewById( R.id.drawerFrame );

		final ListView     drawerList    = (ListView) drawerLayout.findViewById( R.id.drawerList );
		final View         layoutTurnOff = drawerLayout.findViewById( R.id.layoutTurnOff );

		// The header is added as not selectable, which shifts list positions by one; position 1 is
		// the first menu item.
		final View header = LayoutInflater.from( aActivity ).inflate( R.layout.menu_header, null );
		header.findViewById( R.id.lblHeaderTitle ).setVisibility( View.INVISIBLE );
		header.findViewById( R.id.circleCreditCountParent ).setVisibility( View.INVISIBLE );
		header.setClickable( false );
		drawerList.addHeaderView( header, null, false );

		// Runs after buildItems because it indexes sItems.
		setSelectedItem( aSelectedMenuIteamId );

		header.findViewById( R.id.btnClose ).setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick( View v )
			{
				drawerLayout.closeDrawer( frame );
			}
		});

		final ArrayAdapter<MenuItem> adapter = new MenuItemAdapter( aActivity, R.layout.menu_item, R.id.lblName, items );
		drawerList.setDividerHeight( 0 );
		drawerList.setAdapter( adapter );
		// Stored on the list so setSelectedItem(Activity, int) can find this adapter later and
		// refresh it.
		drawerList.setTag( adapter );

		drawerList.setOnItemClickListener( new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick( AdapterView<?> parent, View view, int pos, long id )
			{
				// Asked of the list rather than the adapter so the header offset is taken into
				// account.
				final MenuItem item               = (MenuItem) drawerList.getItemAtPosition( pos );
				// Captured before any change so an unhandled tap can put the selection back.
				final MenuItem recentSelectedItem = getSelectedItem();

				// Tapping the item that is already selected only closes the drawer.
				if ( item.enableSelection && item.selected )
				{
					drawerLayout.closeDrawer( frame );
				}
				else if ( item.notAvailable )
				{
					Toast.makeText( aActivity, item.toString() + " will be available in the future", Toast.LENGTH_SHORT ).show();
					
					drawerLayout.closeDrawer( frame );
				}
				else
				{
					if ( item.enableSelection )
					{
						DrawerUtils.setSelectedItem( item.id );
						adapter.notifyDataSetChanged();
					}

					drawerLayout.closeDrawer( frame );

					// Runs handleMenuItem after this click handler returns and the drawer has
					// started closing. Example: on the Videos screen a logged-out user taps My
					// Account; selection moves to My Account, signin opens the login dialog and
					// returns true, handleMenuItem returns false, and Videos is selected again.
					drawerList.postDelayed( new Runnable(){

						public void run()
						{
							boolean handled = handleMenuItem( aActivity, item );

							if ( !handled && recentSelectedItem != null )
							{
								DrawerUtils.setSelectedItem( recentSelectedItem.id );
								adapter.notifyDataSetChanged();
							}

							// Leaving a screen whose item has closeActivityOnUnselect finishes the
							// current activity, so it is not kept behind the new one. An item that
							// takes no selection, such as Contact, leaves the screen open.
							if ( handled && item.enableSelection && recentSelectedItem != null && recentSelectedItem.closeActivityOnUnselect )
							{
								aActivity.finish();
							}

						}
					}, 1);					
				}
			}
		});

		// aOpenDrawerButtonId must name a view in the activity layout; tapping it opens the
		// drawer.
		View btnOpenDrawer = drawerLayout.findViewById( aOpenDrawerButtonId );
		btnOpenDrawer.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick( View v )
			{
				drawerLayout.openDrawer( frame );
			}
		});

		// A tap asks for confirmation before closing the app.
		layoutTurnOff.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick( View v )
			{
				closeAppWithQuery( aActivity );
			}
		});
		// A long press copies the Firebase instance token to the clipboard, or the text "not
		// exists" when no token is available yet.
		layoutTurnOff.setOnLongClickListener( new View.OnLongClickListener(){
			@Override
			public boolean onLongClick( View v )
			{
				String token = FirebaseInstanceId.getInstance().getToken();
				if ( token == null )
				{
					token = "not exists";
				}

				Utils.copyTextIntoClipboard( aActivity, token );
				return true;
			}
		});

		return drawerLayout;
	}


	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	public static void closeAppWithQuery( final Activity aActivity )
	{
		// closeApp runs only when the user confirms the dialog.
		QueryDialog dialog = new QueryDialog( aActivity );
		dialog.setMessage( R.string.lbl_are_you_sure_quit_message );
		dialog.setOnConfirmListener( new Runnable(){
			@Override
			public void run()
			{
				closeApp( aActivity );
			}
		});

		dialog.show();
	}


	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	public static void closeApp( Activity aActivity )
	{
		// Stops the recording service and cancels uploads before broadcasting the "EXIT" action
		// and finishing this activity.
		AppOperations.stopRecordingService( aActivity, true );
		AppOperations.cancelUploadingService( aActivity );

		Intent intent = new Intent( "EXIT" );
		aActivity.sendBroadcast( intent );

		aActivity.finish();
	}


	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	private static boolean handleMenuItem( Context aContext, MenuItem aItem )
	{
		// Returns true when the tap was acted on, false for an unknown id or when My Account is
		// blocked by the login dialog or the missing-site alert.
		boolean handled = true;

		final int id = aItem.id;
		Class<?> destinationActivityClass = null;
		Bundle extras = new Bundle();

		switch ( id )
		{
			case MENU_VIDEOS:
				destinationActivityClass = MyRecordingsListActivity.class;
				break;

			case MENU_CONTACT:
				// Contact opens a mail to the support address and starts no activity, so the
				// extras and flags below are not used.
				openContactUs( aContext );
				return handled;

			case MENU_TEARMS_AND_CONDITIONS:
				destinationActivityClass = TermsActivity.class;
				break;

			case MENU_HELP:
				destinationActivityClass = HelpActivity.class;
				break;


			case MENU_MY_ACCOUNT:
				// signin returns true when the user is not logged in and the login dialog was
				// shown instead.
				if ( signin(aContext) )
				{
					handled = false;
					break;
				}

				// The account screen needs a selected site, whose id goes into the extras below.
				if ( alertForSite( aContext ) )
				{
					handled = false;
					break;
				}

				destinationActivityClass = MyAccountActivity.class;

				String siteId = AppData.getInstance().getSelectedSite().siteId;
				extras.putString("site-id", siteId );
				break;

			default:
				handled = false;
				break;
		}

		if ( destinationActivityClass != null )
		{
			Intent		intent = new Intent( aContext, destinationActivityClass );
			intent.putExtras( extras );
			// SINGLE_TOP with REORDER_TO_FRONT brings an existing instance of the screen forward
			// instead of stacking a new one.
			intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
			aContext.startActivity( intent );
		}

		return handled;
	}


	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	public static void openPricingListActivity( Context aContext, String aPricesForSiteId )
	{
		// Opens the package purchase screen with the site whose prices to show under the "site-id"
		// extra, using the same flags as the menu screens.
		Intent intent = new Intent( aContext, BuyGooglePackagesActivity.class );
		intent.putExtra("site-id", aPricesForSiteId);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		aContext.startActivity(intent);
	}

	/**
	 * Same intent as openPricingListActivity, but the result comes back to aActivity's
	 * onActivityResult with aRequestCode.
	 */
	public static void openPricingListActivityForResult( Activity aActivity, String aPricesForSiteId, int aRequestCode )
	{
		Intent intent = new Intent( aActivity, BuyGooglePackagesActivity.class );
		intent.putExtra("site-id", aPricesForSiteId);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		aActivity.startActivityForResult(intent, aRequestCode);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	private static int sDefaultTextColor  = 0;
	/**
	 * Both colors stay 0 until buildItems reads them from the first context it gets;
	 * MenuItemAdapter reads them for every row.
	 */
	private static int sSelectedTextColor = 0;
	private static List<MenuItem> buildItems( Context aContext )
	{
		// Later calls ignore aContext and return the list built the first time, names and colors
		// included.
		if ( sItems != null )
		{
			return sItems;
		}

		sItems = new ArrayList<MenuItem>();
		// Arguments after the name are enableSelection, notAvailable and closeActivityOnUnselect;
		// Contact takes no selection, and Videos is not finished when left.
		sItems.add( new MenuItem( MENU_VIDEOS,              aContext.getString(R.string.menu_drawer_videos),                true, false, false ) );
		sItems.add( new MenuItem( MENU_CONTACT,             aContext.getString(R.string.menu_drawer_contact),               false, false, false ) );

		sItems.add( new MenuItem( MENU_TEARMS_AND_CONDITIONS, aContext.getString(R.string.menu_drawer_tearms_and_conditions), true, false, true ) );
		sItems.add( new MenuItem( MENU_MY_ACCOUNT,          aContext.getString(R.string.menu_drawer_account),               true, false, true ) );
		sItems.add( new MenuItem( MENU_HELP,                aContext.getString(R.string.menu_drawer_help),                  true, false, true ) );

		sDefaultTextColor  = aContext.getResources().getColor( R.color.menu_text_color );
		sSelectedTextColor = aContext.getResources().getColor( R.color.menu_text_color_selected );

		return sItems;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	public static void setSelectedItem( int aSelectedMenuIteamId )
	{
		// The selection only moves to an item that takes selection. Example:
		// setSelectedItem(MENU_CONTACT) changes nothing, since Contact has enableSelection false,
		// while MENU_HELP selects Help and clears every other flag.
		boolean couldSelect = sItems.get( aSelectedMenuIteamId ).enableSelection;

		if ( couldSelect )
		{
			for ( MenuItem item : sItems )
			{
				item.selected = ( item.id == aSelectedMenuIteamId );
			}
		}
	}
	
	/**
	 * Returns the first item with its selected flag set, or null when none is.
	 */
	private static MenuItem getSelectedItem()
	{
		for ( MenuItem i : sItems )
		{
			if ( i.selected )
			{
				return i;
			}
		}
		
		return null;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	public static void setBackButton( final Activity aActivity )
	{
		// The activity layout must contain a view with id left; it is shown and acts as the back
		// key.
		View btnBack = aActivity.findViewById( R.id.left );
		btnBack.setVisibility( View.VISIBLE );
		btnBack.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick( View v )
			{
				aActivity.onBackPressed();
			}
		});
	}


	public static void unsetMenuButton( final Activity aActivity )
	{
		View 	 btnMenu 	= aActivity.findViewById( R.id.right );
		// INVISIBLE hides the view but keeps its space in the layout.
		btnMenu.setVisibility( View.INVISIBLE );
	}


	/**
	 * Returns true and shows an alert when AppData has no selected site yet; false lets the caller
	 * go on.
	 */
	private static boolean alertForSite( Context aContext )
	{
		if ( AppData.getInstance().hasSelectedSite() )
		{
			return false;
		}

		
		String msg = "Nearest site was not detected yet, please try again in a few moments";
		Utils.showAlert( aContext, null, msg );
		return true;
	}


	public static boolean signin( Context aContext )
	{
		if ( AppData.getInstance().isUserLoggedIn(aContext) )
		{
			return false;
		}

		// Opens the login dialog without a skip option and returns true so the caller stops.
		openLogin( aContext, null, false );
		return true;
	}


	public static void openContactUs( Context aContext )
	{
		Utils.mail( aContext, aContext.getString( R.string.contact_us_email_support ) );
	}


	private static void showTermsOfService( Context aContext )
	{
		// Opens the terms address from the string resource in whatever app handles ACTION_VIEW for
		// it.
		Intent browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( aContext.getString( R.string.site_terms_of_service ) ) );
		aContext.startActivity( browserIntent );
	}


	private static void openLogin( final Context aContext, final LoginEvents loginEvents, final boolean aWithSkipOption )
	{
		// loginEvents may be null, as every call in this class passes it; aWithSkipOption is
		// handed to show.
		RegisterDialog dlg = new RegisterDialog( aContext );
		dlg.setInterfaceListner( loginEvents );
		dlg.show( aWithSkipOption );
	}


	public static void setSelectedItem( Activity aActivity, int aMenuId )
	{
		// Needs a drawer built by inflateWithDrawerLayout in aActivity, since the adapter is read
		// from the list's tag.
		setSelectedItem( aMenuId );

		ListView           drawerList    = (ListView) aActivity.findViewById( R.id.drawerList );
		MenuItemAdapter    adapter       = (MenuItemAdapter) drawerList.getTag();
		adapter.notifyDataSetChanged();		
	}


	public static void singoutFromFacebook( Context aContex )
	{
		// close the facebook session and clear all facebook related preferences
		Session session = Session.getActiveSession();
		// With no active session only the stored keys below are cleared.
		if ( session != null )
		{
			session.closeAndClearTokenInformation();
			Session.setActiveSession( null );
		}

		SettingsActivity.setString( aContex, "fbToken",      null );
		SettingsActivity.setString( aContex, "fbUserId",     null );
		SettingsActivity.setString( aContex, "fbName",       null );
		SettingsActivity.setString( aContex, "fb_connected", null );
	}


	public static void signout( Context aContex )
	{
		// Clears Facebook data first, then the stored ticket, user name, Dropbox and YouTube
		// tokens, and resets the download id and video order number to 0.
		DrawerUtils.singoutFromFacebook( aContex );

		// clear user authentication data
		UserDetails.saveUserATicket( aContex, null );
		UserDetails.saveUserName( aContex, null );
	
		// clear user dropbox preferences
		UserDetails.saveDropboxToken(aContex, null);
				
		// clear user youtube preferences
		UserDetails.saveYoutubeAccessToken( aContex, null );
		UserDetails.saveYoutubeRefreshToken( aContex, null );
	
		UserDetails.saveDownloadId( aContex, 0L );
		UserDetails.saveVideoOrderNumber( aContex, 0 );
	
		// clear video lists
		MainActivity.deleteRecentVideosList();
	
		// The recordings screen is refreshed only when getInstance returns an instance.
		MyRecordingsListActivity activity = MyRecordingsListActivity.getInstance();
		if ( activity != null )
		{
			activity.refreshScreen();
		}
		
		// This login dialog opens with a skip option, unlike the one shown from the menu.
		openLogin( aContex, null, true );		
	}


	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
private static class MenuItem
	{
		/**
		 * id doubles as the position in sItems and as the case in handleMenuItem.
		 */
		public int id;
		public String name;
		public boolean selected;
		public boolean enableSelection;
		/**
		 * notAvailable makes a tap only show a toast and close the drawer.
		 */
		public boolean notAvailable;
		/**
		 * When the user leaves this item for another selectable one and the tap is handled, the
		 * activity showing this item is finished.
		 */
		public boolean closeActivityOnUnselect;

		public MenuItem( int aId, String aName, boolean aEnableSelection, boolean aNotAvailable, boolean aCloseActivityOnUnselect )
		{
			id 						  		 = aId;
			name                             = aName;
			enableSelection                  = aEnableSelection;
			notAvailable                     = aNotAvailable;
			closeActivityOnUnselect 		 = aCloseActivityOnUnselect;
		}

		@Override
		public String toString()
		{
			// ArrayAdapter puts this text in the row label, and the toast uses it too.
			return name;
		}
	}


	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	private static class MenuItemAdapter extends ArrayAdapter<MenuItem>
	{
		public MenuItemAdapter( Context aContext, int menuResId, int lblResId, MenuItem []items )
		{
			super( aContext, menuResId, lblResId, items );
		}

		@Override
		public View getView( int pos, View convertView, ViewGroup parent )
		{
			// The base adapter has already written the item's name into lblName.
			View view = super.getView( pos, convertView, parent );

			MenuItem item = getItem( pos );
			boolean  selected = item.selected;

			((TextView) view.findViewById( R.id.lblName )).setTextColor( selected ? sSelectedTextColor : sDefaultTextColor );
			// Label and line both get a color on every call, because recycled row views would
			// otherwise keep the previous row's colors.
			view.findViewById( R.id.line ).setBackgroundColor( selected ? sSelectedTextColor : sDefaultTextColor );

			return view;
		}
	}

}
