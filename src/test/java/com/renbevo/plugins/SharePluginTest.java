/*
 * Tests the share plug-in through UnityPluginActivity under Robolectric. Each call is checked by
 * the intent it starts, taken from the shadow activity's queue, or by the clipboard. install
 * registers activities that answer an image send so shareContent has targets. offered flattens a
 * chooser's initial intents into "class type text" strings for comparison.
 */
package com.renbevo.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.os.StrictMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SharePluginTest {
    private UnityPluginActivity activity;

    @Before
    public void start() {
        // setup() runs onCreate, which hands this activity to SharePlugin.instance() before any
        // test calls it.
        activity = Robolectric.buildActivity(UnityPluginActivity.class).setup().get();
    }

    private Intent started() {
        // Pops the oldest started intent not yet read, giving null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void install(String packageName, String activityName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = activityName;
        info.nonLocalizedLabel = packageName;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), info);
    }

    private List<String> offered(Intent chooser) {
        List<String> offered = new ArrayList<>();
        // Fails if the chooser lacks the initial-intents extra; an empty array gives an empty
        // list.
        for (Parcelable intent : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            Intent share = (Intent) intent;
            offered.add(share.getComponent().getClassName() + " " + share.getType() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
        }
        return offered;
    }

    @Test
    public void sendEmailOpensAChooserAndAttachesAGivenFile() {
        SharePlugin.instance().sendEmail("Score", "I scored 120", "Sign", null);
        // The email intent is wrapped in a chooser and read back from EXTRA_INTENT.
        Intent email = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        // Body and signature are joined with a newline.
        assertEquals("I scored 120\nSign", email.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Score", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNull(email.getParcelableExtra(Intent.EXTRA_STREAM));

        // As Android does for apps that target API 24 or newer.
        StrictMode.enableDeathOnFileUriExposure();
        SharePlugin.instance().sendEmail("Score", "I scored 120", "Sign", new File(activity.getFilesDir(), "score.png").getPath());
        email = started().getParcelableExtra(Intent.EXTRA_INTENT);
        // With an attachment, the type changes from message/rfc822 to application/image. The file
        // under the files dir maps to the provider's files path.
        assertEquals("application/image", email.getType());
        assertEquals(Uri.parse("content://com.word.balloons.android.fileprovider/files/score.png"), email.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sendSmsLeavesTheRecipientOpen() {
        SharePlugin.instance().sendSMS("I scored 120", "Sign");
        Intent sms = started();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // smsto: carries no number, so the recipient is left for the user to fill in.
        assertEquals(Uri.parse("smsto:"), sms.getData());
        assertEquals("I scored 120\nSign", sms.getStringExtra("sms_body"));
    }

    @Test
    public void shareContentOffersOneIntentPerShareApp() {
        // Registered in a different order from the expected offer list.
        install("com.facebook.katana", "ShareActivity");
        install("com.google.android.apps.docs", "UploadSharedItemActivity");
        install("com.google.android.gm", "ComposeActivity");
        install("com.whatsapp", "ContactPicker");
        install("com.android.email", "MessageCompose");
        install("com.example.notes", "NoteActivity");

        // With no image path, the chooser is expected to wrap the email app's intent and offer
        // three text intents in the listed order. The first carries only the signature, the second
        // the body with the signature, and the third the short message with the signature; the
        // other three apps are left out.
        SharePlugin.instance().shareContent("Beat 120", "Sign", "Score", "I scored 120", null);
        Intent chooser = started();
        // The title is fixed as "Game" and is not taken from any argument.
        assertEquals("Game", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.android.email", email.getPackage());
        assertEquals(List.of(
                "ShareActivity text/plain Sign",
                "ComposeActivity text/plain I scored 120\nSign",
                "ContactPicker text/plain Beat 120\nSign"), offered(chooser));
    }

    @Test
    public void shareContentWithNoShareAppOffersAnEmptyList() {
        install("com.example.notes", "NoteActivity");

        SharePlugin.instance().shareContent("Beat 120", "Sign", "Score", "I scored 120", "/sdcard/score.png");
        Intent chooser = started();
        // Only an unrelated app is installed, so nothing is offered and the wrapped intent names
        // no package.
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        assertNull(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
    }

    @Test
    public void copyToClipboardSetsThePrimaryClip() {
        SharePlugin.instance().copyToClipboard("score", "120");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip's first item holds the text, and its description label is the first argument.
        assertEquals("120", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("score", clipboard.getPrimaryClip().getDescription().getLabel().toString());
    }
}
