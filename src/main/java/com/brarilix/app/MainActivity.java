/*
 * Builds a two-line list from StationHelper's stations: each row is a map whose "title" and
 * "description" keys SimpleAdapter binds to the platform layout's text1 and text2. A tap parcels
 * the station at that position into a nested bundle and starts StationActivity with it. After the
 * list is shown, RemoteConfigHelper is initialized with a callback. The callback compares the
 * fetched minimum version code with the installed one and shows the update prompt when the fetch
 * demands it.
 */
package com.brarilix.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.pm.PackageInfoCompat;

import com.brarilix.app.model.Station;
import com.brarilix.app.util.RemoteConfigHelper;
import com.brarilix.app.util.StationHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

/**
 * The launcher: lists the stations and opens the player for the one picked. At start it checks
 * whether this version must be updated.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Final so the click listener can index it; rows are built in the same order, so a row's
        // position is the station's index here.
        final ArrayList<Station> stations = StationHelper.INSTANCE.getStations(this);
        List<Map<String, String>> rows = new ArrayList<>();
        for (Station station : stations) {
            Map<String, String> row = new HashMap<>();
            row.put("title", station.getTitle());
            row.put("description", station.getDescription());
            rows.add(row);
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "description"}, new int[]{android.R.id.text1, android.R.id.text2}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // The station goes under "station" inside a bundle stored as the "bundle" extra,
                // so a reader must unwrap both levels.
                bundle.putParcelable("station", stations.get(position));
                startActivity(new Intent(MainActivity.this, StationActivity.class).putExtra("bundle", bundle));
            }
        });
        setContentView(listView);

        RemoteConfigHelper.INSTANCE.initialize(this, (forceUpdateRequired, minimumVersionCode) -> {
            // Both must hold: with minimum 5 and installed 4 the prompt shows; with the flag
            // false, or installed 5, it does not.
            if (forceUpdateRequired && minimumVersionCode > versionCode()) {
                RemoteConfigHelper.INSTANCE.showPrompt(this);
            }
            // The callback is a Kotlin function returning Unit, so the Java lambda must return
            // Unit.INSTANCE.
            return Unit.INSTANCE;
        });
    }

    private long versionCode() {
        try {
            return PackageInfoCompat.getLongVersionCode(getPackageManager().getPackageInfo(getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package can't be read, it counts as version 0, so any positive
            // forced minimum brings up the prompt.
            return 0;
        }
    }
}
