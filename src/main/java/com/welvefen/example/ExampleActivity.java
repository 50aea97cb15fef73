package com.welvefen.example;

import android.app.Activity;
import android.os.Bundle;

import com.welvefen.adlib_android.ImpressionAdView;

/**
 * Example app: a WelvefenAdView banner placed from res/layout/example.xml, set up by the layout's
 * attributes and the manifest's Welvefen_PID and Market_ID, and a popup ad from
 * ImpressionAdView.show with the same manifest settings.
 */
public class ExampleActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.example);
		ImpressionAdView.show(this, getWindow().getDecorView(), 0, 100, 48, 0xFFFFFF, false, 0);
	}
}
