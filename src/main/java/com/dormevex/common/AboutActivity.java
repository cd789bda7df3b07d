/*
 * Shows the About screen, filling its version text with the app's label and the package's version
 * name.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.dormevex.johngbalite.R;

/**
 * The About screen: the app's name and version, read from the package.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_about);
		// Must come before the findViewById below, which finds the version text view only once
		// this layout is set.
		setContentView(R.layout.about);

		// Stays empty if the package lookup fails, so the text is the label and a trailing space.
		String version = "";
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		TextView text = (TextView) findViewById(R.id.textView_version);
		text.setText(getApplicationInfo().loadLabel(getPackageManager()) + " " + version);
	}
}
