/*
 * Tests the session keep-alive that a device login starts. The first test reruns the
 * ACTION_CHECK_SESSION service intent and expects result 1 for the live token, then result 0 once
 * the token is replaced. The second test sends code 1003 to the receiver in that intent. It
 * expects the activity to show the relogin message, clear the config, open LoginActivity and stop
 * KeepSessionService. setUp calls Device.reset so each test logs in from a fresh state.
 */
package com.calrevex.ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import app.media.AaaClient;
import app.media.AppState;

import com.calrevex.ott.activity.CategoryActivity;
import com.calrevex.ott.activity.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class KeepSessionServiceTest {

    @Before
    public void setUp() throws Exception {
        Device.reset();
    }

    @Test
    public void checksInAtOnceWithTheLiveOrDeadToken() throws Exception {
        Device.login();
        Intent started = Device.startedService("ACTION_CHECK_SESSION");
        List<String> answers = new CopyOnWriteArrayList<>();
        // An AaaClient subclass records every postForm answer and still returns it. The list is
        // copy-on-write, so the test thread reads it without a lock.
        AppState.aaaClient = new AaaClient("aaa1.ottvendor.example", 443, "AAA") {
            @Override
            public String postForm(String url, Map<String, String> values) {
                String answer = super.postForm(url, values);
                answers.add(answer);
                return answer;
            }
        };
        // The first pass uses the token from login. Afterwards the token becomes dead, so the
        // second pass expects result 0.
        for (String expected : new String[]{"{\"result\":1}\r\n", "{\"result\":0}\r\n"}) {
            answers.clear();
            ServiceController<KeepSessionService> service = Robolectric.buildService(KeepSessionService.class, started).create().startCommand(0, 1);
            // Only the first answer of each run is compared before the service is destroyed.
            Device.until(() -> !answers.isEmpty());
            assertEquals(expected, answers.get(0));
            service.destroy();
            AppState.config.aaaToken = "dead";
        }
    }

    @Test
    public void thirdFailureSends1003AndTheActivityLogsInAgain() throws Exception {
        CategoryActivity activity = Device.login().get();
        Intent started = Device.startedService("ACTION_CHECK_SESSION");
        ((ResultReceiver) started.getParcelableExtra("receiver")).send(1003, new Bundle());
        Device.until(() -> activity.isFinishing());
        assertEquals(activity.getString(R.string.msg_relogin), ShadowToast.getTextOfLatestToast());
        assertNull(AppState.config);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        boolean stopped = false;
        // Every stopped service is drained, and the test passes if any of them is
        // KeepSessionService.
        for (Intent service; (service = shadowOf(activity.getApplication()).getNextStoppedService()) != null; ) {
            stopped |= KeepSessionService.class.getName().equals(service.getComponent().getClassName());
        }
        assertTrue(stopped);
    }
}
