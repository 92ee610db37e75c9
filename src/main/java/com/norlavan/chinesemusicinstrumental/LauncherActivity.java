/*
 * Lists every activity in this app's manifest except itself, each under its manifest label, and
 * starts the tapped one by class name. screens and titles are filled in the same loop, so a list
 * position is also an index into screens.
 */
package com.norlavan.chinesemusicinstrumental;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** Start screen: lists the player screens declared in the manifest; a tap opens one. */
public class LauncherActivity extends Activity {

    private final List<ActivityInfo> screens = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageManager packageManager = getPackageManager();
        List<String> titles = new ArrayList<>();
        try {
            // GET_ACTIVITIES fills activities from the manifest. The launcher itself is left out
            // by comparing class names.
            for (ActivityInfo info : packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (!info.name.equals(getClass().getName())) {
                    screens.add(info);
                    titles.add(info.loadLabel(packageManager).toString());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // This looks up the app's own package, so a miss is treated as an unrecoverable state
            // rather than handled.
            throw new IllegalStateException(e);
        }

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setClassName(Context, String) targets this app's own package.
                startActivity(new Intent().setClassName(LauncherActivity.this, screens.get(position).name));
            }
        });
        setContentView(listView);
    }
}
