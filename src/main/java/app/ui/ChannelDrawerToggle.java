/*
 * Drawer toggle that passes activity1 as the host activity to ActionBarDrawerToggle. It replaces
 * the slide, open, close and state-change callbacks with empty bodies. Because none call super,
 * the base toggle's own indicator updates for those events do not run.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.calrevex.ott.activity.CategoryActivity;

public class ChannelDrawerToggle extends ActionBarDrawerToggle {
    public ChannelDrawerToggle(CategoryActivity activity, Activity activity1, DrawerLayout channelDrawerLayout, int drawer_open, int drawer_close) {
        super(activity1, channelDrawerLayout, drawer_open, drawer_close);
    }

    @Override
    public void onDrawerSlide(View view, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View view) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public void onDrawerClosed(View view) {
    }
}
