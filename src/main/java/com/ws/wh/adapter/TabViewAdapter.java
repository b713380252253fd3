/*
 * Supplies the tabbed screen's pages: statistics, setup and account fragments, created once in the
 * constructor, with titles read from string resources by position. The count is fixed at 3, which
 * matches the list built here.
 */
package com.ws.wh.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.ws.wh.R;
import com.ws.wh.fragment.AccountFragment;
import com.ws.wh.fragment.SetupFragment;
import com.ws.wh.fragment.StatsFragment;

import java.util.ArrayList;
import java.util.List;

public class TabViewAdapter extends FragmentStatePagerAdapter {

	/**
	 * Holds the same fragment instances for the adapter's whole lifetime. getItem returns these
	 * instances instead of creating new ones.
	 */
	private final List<Fragment> mFragmentList;
	private Context context;

	public TabViewAdapter(FragmentManager fm, Context context) {
		super(fm);
		this.context = context;
		mFragmentList = new ArrayList<>(3);
		mFragmentList.add(new StatsFragment());
		mFragmentList.add(new SetupFragment());
		mFragmentList.add(new AccountFragment());

	}

	@Override
	public Fragment getItem(int position) {
		return mFragmentList.get(position);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		String title = null;
		switch (position) {
			case 0:
				title = context.getResources().getString(R.string.nav_stats);
				break;
			case 1:
				title = context.getResources().getString(R.string.nav_setup);
				break;
			case 2:
				title = context.getResources().getString(R.string.nav_account);
				break;
		}
		return title;
	}

	@Override
	public int getCount() {
		return 3;
	}
}
