/*
 * VideoView subclass that adds only the constructor used by layout inflation.
 */
package com.calrevex.ott.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class HISVideoView extends VideoView {
    public HISVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
