package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.msdict.viewer.content.ContentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.DateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsTheAgreementThenHomeWithTheWordOfTheDay() {
        MainActivity activity = Device.launch(Device.launcherIntent());
        assertTrue(Device.texts().contains("License agreement"));

        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();

        assertEquals(5, FirebaseRemoteConfig.getInstance().getLong("interstitial_interval"));
        assertEquals(4, ContentManager.from(activity).getDictionaries().length);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.details_pane) instanceof HomeFragment);
        assertFalse(((TextView) activity.findViewById(R.id.textWotdTitle)).getText().toString().isEmpty());
        assertEquals(DateFormat.getDateInstance().format(new Date()),
                ((TextView) activity.findViewById(R.id.textWotdDate)).getText().toString());
        assertTrue(Device.texts().contains("No recent words."));
        assertFalse(Device.texts().contains("License agreement"));
    }
}
