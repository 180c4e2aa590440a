/*
 * Declares an abstract activity on the shared base, with no members.
 */
package com.calrevex.ott.activity;

import app.ui.OttBaseActivity;

public abstract class SampleChooserActivity extends OttBaseActivity {
}
