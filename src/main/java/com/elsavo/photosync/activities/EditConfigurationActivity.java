/*
 * Screen that lists the configured services in a RecyclerView under a toolbar with an up arrow.
 * The adapter receives the RecyclerView itself and supplies the rows; the activity only sets up
 * the list and handles the up arrow.
 */
package com.elsavo.photosync.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.adapters.EditConfigurationRecyclerViewAdapter;
import com.elsavo.photosync.settings.AppPreferences;
import com.elsavo.photosync.widgets.PhotoSyncLinearLayoutManager;

import java.util.ArrayList;

public class EditConfigurationActivity extends AppCompatActivity {
    private static final String TAG = "EditConfigurationActivity";

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private EditConfigurationRecyclerViewAdapter recylerViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so that the views inflated later pick up
        // its styles.
        setTheme(PhotoSyncApp.getApp().getThemeStyle(0));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_configuration_listview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.photosync_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.edit_configuration));
        // The up arrow is handled in onOptionsItemSelected, which closes the screen.
        actionBar.setDisplayHomeAsUpEnabled(true);

        new ArrayList<>(AppPreferences.INSTANCE.getAllServices());

        recyclerView = (RecyclerView)findViewById(R.id.configurationlist);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        layoutManager = new PhotoSyncLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is built from the RecyclerView itself, not from a data list passed in by the
        // activity.
        recylerViewAdapter = new EditConfigurationRecyclerViewAdapter(recyclerView);
        recyclerView.setAdapter(recylerViewAdapter);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes this screen and returns true so the event goes no further; other
        // items fall through to the default handling.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
