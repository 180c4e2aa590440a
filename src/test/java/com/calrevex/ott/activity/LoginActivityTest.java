package com.calrevex.ott.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.calrevex.ott.OTTApplication;
import com.calrevex.ott.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void launcherStartsWithItsViews() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof OTTApplication);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.findViewById(R.id.me_wifi_checkbox) instanceof CheckBox);
        assertTrue(activity.findViewById(R.id.ig_signin_button) instanceof ImageButton);
        assertTrue(activity.findViewById(R.id.wechat_signin_button) instanceof ImageButton);
        assertTrue(activity.findViewById(R.id.google_signin_button) instanceof ImageButton);
        assertTrue(((Spinner) activity.findViewById(R.id.loc)).getCount() > 1);
    }
}
