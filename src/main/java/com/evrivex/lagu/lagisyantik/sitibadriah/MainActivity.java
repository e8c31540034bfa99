/*
 * Lists the strings of the main_titles array under the toolbar, and on a click starts the activity
 * whose class name has the same position in main_classes. The two arrays are matched only by
 * index, so they must have the same order and length. Each entry must be the full class name of an
 * activity in this app.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toolbar;

/**
 * The launcher: lists the audio screens by their titles and starts the one picked.
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        setActionBar((Toolbar) findViewById(R.id.toolbar));

        final ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.main_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.main_classes)[position]));
    }
}
