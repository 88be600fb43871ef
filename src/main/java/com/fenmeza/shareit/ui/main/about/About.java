/*
 * Shows the layout's version line filled with the installed package's versionName, read from the
 * package manager.
 */
package com.fenmeza.shareit.ui.main.about;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmeza.shareit.R;

/**
 * Shows the app's name and version.
 */
public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView tvVersion = findViewById(R.id.tv_about_version);
        try {
            // Looking up the app's own package name; if it is not found, the text view keeps
            // whatever the layout gave it.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            tvVersion.setText("Version " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }
}
