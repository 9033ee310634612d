package com.renbevo.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Does Unity's part: starts UnityPluginActivity under Robolectric, makes the calls that the game's
 * scripts make, and prints what each call started and what the game objects received.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    private ActivityController<UnityPluginActivity> controller;

    @Test
    public void run() throws Exception {
        controller = Robolectric.buildActivity(UnityPluginActivity.class).setup();
        SharePlugin share = SharePlugin.instance();

        call("sendEmail(\"My score\", \"I scored 120\", \"Sign\", null)");
        share.sendEmail("My score", "I scored 120", "Sign", null);
        printStarted();
        call("sendEmail(\"My score\", \"I scored 120\", \"Sign\", \"/sdcard/score.png\")");
        share.sendEmail("My score", "I scored 120", "Sign", "/sdcard/score.png");
        printStarted();
        call("sendSMS(\"I scored 120\", \"Sign\")");
        share.sendSMS("I scored 120", "Sign");
        printStarted();

        String[][] apps = {{"com.facebook.katana", "ShareActivity"}, {"com.google.android.gm", "ComposeActivity"},
                {"com.whatsapp", "ContactPicker"}, {"com.android.email", "MessageCompose"},
                {"com.google.android.apps.docs", "UploadSharedItemActivity"}, {"com.example.notes", "NoteActivity"}};
        System.out.println("installed apps that take an image send:");
        for (String[] app : apps) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app[0];
            info.activityInfo.name = app[1];
            info.nonLocalizedLabel = app[0];
            shadowOf(controller.get().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), info);
            System.out.println("  " + app[0] + "/" + app[1]);
        }
        call("shareContent(\"Beat 120\", \"Sign\", \"My score\", \"I scored 120\", \"/sdcard/score.png\")");
        share.shareContent("Beat 120", "Sign", "My score", "I scored 120", "/sdcard/score.png");
        printStarted();

        call("copyToClipboard(\"score\", \"120\")");
        share.copyToClipboard("score", "120");
        ClipboardManager clipboard = (ClipboardManager) controller.get().getSystemService(Context.CLIPBOARD_SERVICE);
        System.out.println("  clipboard: " + clipboard.getPrimaryClip().getDescription().getLabel() + " = " + clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    private void call(String call) {
        System.out.println();
        System.out.println("> " + call);
    }

    private void printStarted() {
        for (Intent intent; (intent = shadowOf(controller.get()).getNextStartedActivity()) != null; ) {
            System.out.println("  started " + describe(intent, "    "));
        }
    }

    private static String describe(Intent intent, String indent) {
        StringBuilder text = new StringBuilder(intent.getAction() + " type=" + intent.getType());
        if (intent.getData() != null) text.append(" data=").append(intent.getData());
        if (intent.getPackage() != null) text.append(" package=").append(intent.getPackage());
        if (intent.getComponent() != null) text.append(" component=").append(intent.getComponent().flattenToShortString());
        if (intent instanceof LabeledIntent) text.append(" label=").append(((LabeledIntent) intent).getNonLocalizedLabel());
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? List.<String>of() : extras.keySet()) {
            Object value = extras.get(key);
            text.append('\n').append(indent).append(key).append(" = ");
            if (value instanceof Intent) {
                text.append(describe((Intent) value, indent + "  "));
            } else if (value instanceof Object[]) {
                text.append(((Object[]) value).length).append(" intents");
                for (Object item : (Object[]) value) {
                    text.append('\n').append(indent).append("  ").append(describe((Intent) item, indent + "    "));
                }
            } else {
                text.append(String.valueOf(value).replace("\n", "\\n"));
            }
        }
        return text.toString();
    }
}
