/*
 * Lists the stations in STATIONS order. Each title is the activity's manifest label, or the
 * class's simple name when the package manager does not know the activity. Tapping a row starts
 * the activity at the same position.
 */
package com.FenriDex;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the station screens by title and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity
{
	/**
	 * The array order is both the list order and the mapping from a tapped row to its activity.
	 */
	static final Class<?>[] STATIONS = {Radio249243.class, Radio249245.class, Radio249250.class, Radio249252.class, Radio249254.class,
		Radio249257.class, Radio249259.class, Radio249260.class, Radio249261.class, Radio249262.class, Radio249263.class};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final CharSequence[] titles = new CharSequence[STATIONS.length];
		final PackageManager packageManager = getPackageManager();
		for (int i = 0; i < STATIONS.length; i++)
		{
			try
			{
				titles[i] = packageManager.getActivityInfo(new ComponentName(this, STATIONS[i]), 0).loadLabel(packageManager);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				titles[i] = STATIONS[i].getSimpleName();
			}
		}

		final ListView list = new ListView(this);
		list.setId(android.R.id.list);
		list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The adapter was built from titles, which has one entry per STATIONS class in the
				// same order, so a row position indexes STATIONS directly.
				startActivity(new Intent(MainActivity.this, STATIONS[position]));
			}
		});
		setContentView(list);
	}
}
