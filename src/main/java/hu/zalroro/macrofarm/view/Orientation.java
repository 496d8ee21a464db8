/*
 * Re-lays out the main activity's views for the new screen orientation and then refreshes the
 * visible fragment. In portrait the menu bar runs along the bottom and the action bar along the
 * top, each one action-bar height tall. In landscape both become vertical strips of that width, on
 * the end and start sides, turned 180 degrees. The method writes straight into the activity's
 * public views and fields, including its font sizes and isVertical. When a tag is given and the
 * activity's changed flag is false, the current fragment is rebuilt or reattached so it redraws
 * with the new sizes.
 */
package hu.zalroro.macrofarm.view;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.view.activity.MainActivity;
import hu.zalroro.macrofarm.view.fragment.CalendarFragment;
import hu.zalroro.macrofarm.view.fragment.MyLandDetailFragment;
import hu.zalroro.macrofarm.view.fragment.MyLandFragment;

public class Orientation
{

	public void change(Configuration newConfig, MainActivity activity, Fragment fragment, String fragmenttag)
	{
		// This is one action-bar height tall, and the upper ad bar gets it in both branches, with
		// different margins.
		LinearLayout.LayoutParams topLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.mActionBarHeightAsPixel);
		// Used only in the landscape branch.
		FrameLayout.LayoutParams menuLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			activity.mSmallFont = 12;
			activity.mMediumFont = 13;
			activity.mylandTableData = 16;
			// Portrait pushes the ad bar down below the top action bar; landscape keeps it at the
			// top and pads its sides to clear the two vertical strips.
			topLayoutParams.setMargins(0, activity.mActionBarHeightAsPixel, 0, 0);
			activity.upperAdBar.setLayoutParams(topLayoutParams);
			activity.upperAdBar.setPadding(0, 0, 0, 0);

			activity.bottomMenu.setOrientation(LinearLayout.HORIZONTAL);
			activity.isVertical = true;
			//Changes the height and width to the specified *pixels*
			FrameLayout.LayoutParams bottomLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, activity.mActionBarHeightAsPixel);
			bottomLayout.gravity = Gravity.BOTTOM;
			activity.accountMenu.setPadding(0, 0, 0, 0);
			// The content always clears the bottom menu, but it clears the top action bar only
			// when the ad bar is hidden. With a 56 px action bar, a visible ad bar gives top 0 and
			// bottom 56, and a hidden one gives 56 and 56.
			if (activity.upperAdBar.getVisibility() == View.VISIBLE)
			{
				activity.content.setPadding(0, 0, 0, activity.mActionBarHeightAsPixel);
			} else
			{
				activity.content.setPadding(0, activity.mActionBarHeightAsPixel, 0, activity.mActionBarHeightAsPixel);
			}
			activity.bottomMenu.setLayoutParams(bottomLayout);

			// One LayoutParams instance is shared by the lexicon, communication and my-farm menus
			// below, so editing it later changes all three together.
			FrameLayout.LayoutParams mybottomLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			mybottomLayoutParams.setMargins(0, activity.mActionBarHeightAsPixel, 0, activity.mActionBarHeightAsPixel);

			FrameLayout.LayoutParams accountlayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			accountlayout.gravity = Gravity.TOP;
			accountlayout.setMargins(0, activity.mActionBarHeightAsPixel, 0, activity.mActionBarHeightAsPixel);
			activity.accountMenu.setLayoutParams(accountlayout);

			for (int i = 0; i < activity.menubuttons.size(); i++)
			{
				activity.menubuttons.get(i).setRotation(0);

				// Zero width with weight 1 splits the bar's width equally: 4 buttons on a 1080 px
				// bar get 270 px each.
				LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
				activity.menubuttons.get(i).setLayoutParams(buttonParams);

			}
			// Rotation is reset because the landscape branch turns these bars by 180 degrees.
			activity.bottomMenu.setRotation(0);
			activity.actionBar.setRotation(0);
			FrameLayout.LayoutParams myactionbarLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, activity.mActionBarHeightAsPixel);
			myactionbarLayoutParams.gravity = Gravity.TOP;
			activity.actionBar.setLayoutParams(myactionbarLayoutParams);
			activity.actionBar.setOrientation(LinearLayout.HORIZONTAL);
			activity.actionBar.setWeightSum(3);
			mybottomLayoutParams.gravity = Gravity.BOTTOM;
			activity.lexiconMenu.setLayoutParams(mybottomLayoutParams);
			activity.communicationMenu.setLayoutParams(mybottomLayoutParams);
			activity.myFarmMenu.setLayoutParams(mybottomLayoutParams);
			// The fragment argument is only checked for null, and the tag alone decides what is
			// refreshed. A true changed flag on the activity skips the refresh.
			if (fragment != null && fragmenttag != null)
			{
				if (!activity.changed)
				{
					if (fragmenttag.equals(activity.getString(R.string.my_land_detail_fragment)))
					{


						// The detail fragment is rebuilt rather than reattached, with the
						// activity's last land, MyLandFragment's static day and plant selections,
						// and an empty focus as arguments.
						Bundle bdl = new Bundle();
						bdl.putInt("id", activity.lastLand);
						bdl.putInt("spinnerItem", MyLandFragment.DAY_SPINNER_ITEM);
						bdl.putString("plantName", MyLandFragment.SELECTED_PLANT);
						bdl.putString("focus", "");

						activity.changeFragment(new MyLandDetailFragment(), bdl, activity.getString(R.string.my_land_detail_fragment));
					} else if (fragmenttag.equals(activity.getString(R.string.calendar_fragment)))
					{
						Bundle bdl = new Bundle();
						activity.changeFragment(new CalendarFragment(), bdl, activity.getString(R.string.calendar_fragment));
					} else if (fragmenttag.contains("EDIT") || fragmenttag.contains("ADD"))
					{
					} else
					{
						// Tags containing EDIT or ADD are left untouched. Any other tag is
						// detached and attached in one transaction, which makes the fragment
						// rebuild its view under the new layout.
						Fragment taggedFragment = activity.getSupportFragmentManager().findFragmentByTag(fragmenttag);
						FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
						ft.detach(taggedFragment);
						ft.attach(taggedFragment);
						ft.commit();
					}
				}
			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			activity.isVertical = false;
			activity.mSmallFont = 13;
			activity.mMediumFont = 14;
			activity.mylandTableData = 15;
			topLayoutParams.setMargins(0, 0, 0, 0);
			activity.upperAdBar.setLayoutParams(topLayoutParams);
			activity.upperAdBar.setPadding(activity.mActionBarHeightAsPixel, 0, activity.mActionBarHeightAsPixel, 0);
			activity.bottomMenu.setOrientation(LinearLayout.VERTICAL);
			// Its width is one action-bar height and its height matches the parent, and with END
			// gravity this turns the menu into a side strip.
			FrameLayout.LayoutParams bottomLayout = new FrameLayout.LayoutParams(activity.mActionBarHeightAsPixel, FrameLayout.LayoutParams.MATCH_PARENT);
			bottomLayout.gravity = Gravity.END;
			activity.bottomMenu.setLayoutParams(bottomLayout);
			for (int i = 0; i < activity.menubuttons.size(); i++)
			{
				// Each button is turned 180 degrees, and so is the whole bar below. On the button
				// contents the two turns cancel, so they appear upright, while their order along
				// the strip is visually reversed.
				activity.menubuttons.get(i).setRotation(180);
				// Zero height with weight 1 now splits the strip's height equally among the
				// buttons.
				LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
				activity.menubuttons.get(i).setLayoutParams(buttonParams);
			}
			// Content is padded on both sides to clear the action-bar strip at the start and the
			// menu strip at the end.
			activity.content.setPadding(activity.mActionBarHeightAsPixel, 0, activity.mActionBarHeightAsPixel, 0);
			// These margins keep the three menus between the two strips.
			menuLayoutParams.setMargins(activity.mActionBarHeightAsPixel, 0, activity.mActionBarHeightAsPixel, 0);
			FrameLayout.LayoutParams accountlayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			accountlayout.gravity = Gravity.TOP;
			accountlayout.setMargins(activity.mActionBarHeightAsPixel, 0, activity.mActionBarHeightAsPixel, 0);
			activity.accountMenu.setLayoutParams(accountlayout);
			menuLayoutParams.gravity = Gravity.BOTTOM;
			activity.lexiconMenu.setLayoutParams(menuLayoutParams);
			activity.communicationMenu.setLayoutParams(menuLayoutParams);
			activity.myFarmMenu.setLayoutParams(menuLayoutParams);
			activity.bottomMenu.setRotation(180);
			activity.actionBar.setRotation(180);
			// The action bar becomes a vertical strip, one action-bar height wide, on the start
			// side, turned 180 degrees like the menu bar.
			FrameLayout.LayoutParams myactionbarLayoutParams = new FrameLayout.LayoutParams(activity.mActionBarHeightAsPixel, FrameLayout.LayoutParams.MATCH_PARENT);
			myactionbarLayoutParams.gravity = Gravity.START;
			activity.actionBar.setLayoutParams(myactionbarLayoutParams);
			activity.actionBar.setOrientation(LinearLayout.VERTICAL);
			activity.actionBar.setWeightSum(3);

			if (fragment != null && fragmenttag != null)
			{
				if (!activity.changed)
				{

					if (fragmenttag.equals(activity.getString(R.string.my_land_detail_fragment)))
					{

						Bundle bdl = new Bundle();
						bdl.putInt("id", activity.lastLand);
						bdl.putInt("spinnerItem", MyLandFragment.DAY_SPINNER_ITEM);
						bdl.putString("plantName", MyLandFragment.SELECTED_PLANT);
						bdl.putString("focus", "");

						activity.changeFragment(new MyLandDetailFragment(), bdl, activity.getString(R.string.my_land_detail_fragment));
					} else if (fragmenttag.equals(activity.getString(R.string.calendar_fragment)))
					{
						Bundle bdl = new Bundle();
						activity.changeFragment(new CalendarFragment(), bdl, activity.getString(R.string.calendar_fragment));
					} else if (fragmenttag.contains("EDIT") || fragmenttag.contains("ADD") || fragmenttag.equals(activity.getString(R.string.my_land_fragment)))
					{
					} else
					{
						// Unlike portrait, landscape also leaves the my-land fragment untouched,
						// alongside the EDIT and ADD tags. Every other tag is detached and
						// reattached to rebuild its view.
						Fragment taggedFragment = activity.getSupportFragmentManager().findFragmentByTag(fragmenttag);
						FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
						ft.detach(taggedFragment);
						ft.attach(taggedFragment);
						ft.commit();
					}
				}
			}
		}
	}
}
