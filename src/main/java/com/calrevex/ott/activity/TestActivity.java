/*
 * Inflates the test layout and sets itself as the base class's context, with no other behavior.
 */
package com.calrevex.ott.activity;

import android.os.Bundle;

import app.ui.OttBaseActivity;

import com.calrevex.ott.R;

public class TestActivity extends OttBaseActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = this;
    setContentView(R.layout.test_activity);
  }
}
