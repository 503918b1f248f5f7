/*
 * Checks the very first launch: the licence agreement dialog is on show until its positive button
 * is clicked and the main looper idled. After that the test checks that the remote config value is
 * 5, that four dictionaries are loaded, and that HomeFragment shows a word of the day with today's
 * date and an empty recent list.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.msdict.viewer.content.ContentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

        Device.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();

        assertEquals(5, FirebaseRemoteConfig.getInstance().getLong("interstitial_interval"));
        assertEquals(4, ContentManager.from(activity).getDictionaries().length);
        assertTrue(Device.details() instanceof HomeFragment);
        assertFalse(((TextView) activity.findViewById(R.id.textWotdTitle)).getText().toString().isEmpty());
        // The expected date is formatted in the default locale when the assert runs, so it must
        // equal the date the screen shows for today.
        assertEquals(DateFormat.getDateInstance().format(new Date()),
                ((TextView) activity.findViewById(R.id.textWotdDate)).getText().toString());
        assertTrue(Device.texts().contains("No recent words."));
        assertFalse(Device.texts().contains("License agreement"));
    }
}
