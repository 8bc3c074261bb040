/*
 * Shows the three screen titles in a plain list view and starts the matching screen class by name
 * when a row is tapped.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the playlist screens by title and opens the chosen one. It is the screens'
 * Up parent (R.array.activity_000_classes).
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    /**
     * SCREENS and TITLES are parallel: row i shows TITLES[i] and opens SCREENS[i], so both must
     * keep the same order and length.
     */
    private static final String[] SCREENS = {"Audio604817", "Audio604822", "Audio604830"};
    private static final int[] TITLES = {R.string.Audio604817_activity_title, R.string.Audio604822_activity_title,
            R.string.Audio604830_activity_title};

    @Override
    protected void setContentView() {
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The class is looked up by name in the app's package: row 0 opens the package name plus
        // ".Audio604817".
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
