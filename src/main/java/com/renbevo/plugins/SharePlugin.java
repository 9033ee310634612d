/*
 * Exposes sharing actions to Unity through a lazily created singleton: an email chooser, an SMS
 * compose screen, a combined share chooser and a clipboard copy. onCreate must run before
 * shareContent or copyToClipboard, since both read the context field it stores. shareContent
 * queries the installed activities that accept an image send and keeps those whose package name
 * matches a substring list. It builds a send intent for each of them and adds them as extra
 * entries to a chooser built around an email intent. Every launch goes through the static
 * startActivity helper, which logs the call and ignores a null intent.
 */
package com.renbevo.plugins;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;
import com.word.balloons.android.R;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SharePlugin extends UnityPlugin {

    /**
     * Created on the first call to instance() without synchronization; later calls return the same
     * object.
     */
    private static SharePlugin instance;
    private Context context;
    /**
     * Package-name substrings checked by isShareApp; a package qualifies if it contains any of
     * them, not only if it equals one.
     */
    private String[] filterPackageName;

    // Singleton
    public static SharePlugin instance() {
        if (instance == null) {
            instance = new SharePlugin();
        }
        return instance;
    }

    private SharePlugin() {
        TAG = "SharePlugin";
        filterPackageName = new String[]{"android.mms", "android.apps.docs", "android.talk", "android.apps.plus", "android.email", "android.gm", "com.facebook", "com.twitter", "com.whatsapp", "android.apps.messaging"};
    }

    /**
     * Linear substring scan; for example, a package containing "android.gm" matches that entry. A
     * null packageName would throw on contains.
     */
    private boolean isShareApp(String packageName) {
        for (int i = 0; i < filterPackageName.length; i++) {
            if (packageName.contains(filterPackageName[i])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Activity activity, UnityPlayer unityPlayer) {
        super.onCreate(activity, unityPlayer);
        // Kept for shareContent and copyToClipboard, which read resources, the package manager and
        // the clipboard service from it.
        this.context = getRootContext();
    }

    public void sendEmail(String subject, String body, String sign, String filePath) {
        final Intent email = new Intent();
        email.setAction(Intent.ACTION_SEND);
        // Body and signature are joined with one newline; a null argument becomes the text "null"
        // through string concatenation.
        String bodyFinal = body + "\n" + sign;
        email.putExtra(Intent.EXTRA_TEXT, bodyFinal);
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.setType("message/rfc822");

        if(filePath != null) {
            // The file is handed on as a content URI of the manifest's FileProvider, which the
            // chosen app may read. When a path is supplied, the MIME type set above is replaced.
            final Uri file = FileProvider.getUriForFile(unityActivity, unityActivity.getPackageName() + ".fileprovider", new File(filePath));
            if (file != null) {
                email.setType("application/image");
                // put the resource image in email.
                email.putExtra(Intent.EXTRA_STREAM, file);
            }
        }

        startActivity(unityActivity, Intent.createChooser(email, "Send mail ..."));
    }

    public void sendSMS(String message, String sign) {
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        // An smsto: URI with no number opens the messaging app with the recipient left blank and
        // the text prefilled from the sms_body extra.
        sendIntent.setData(Uri.parse("smsto:"));
        String bodyFinal = message + "\n" + sign;
        sendIntent.putExtra("sms_body", bodyFinal);
        startActivity(unityActivity, sendIntent);
    }

    public void shareContent(String message, String sign, String subject, String body, String filePath) {
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();

        final Intent email = new Intent();
        email.setAction(Intent.ACTION_SEND);
        String bodyFinal = body + "\n" + sign;
        email.putExtra(Intent.EXTRA_TEXT, bodyFinal);
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.setType("message/rfc822");

        // The chooser wraps the email intent and is titled with the game_name string resource; the
        // per-app intents built below are added as its initial entries.
        Intent chooser = Intent.createChooser(email, context.getResources().getText(R.string.game_name));

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // Used only as a query to find activities that accept an image send; it is never launched.
        shareIntent.setType("image/*");

        Uri file = null;
        if(filePath != null) {
            // A raw file URI is built only below API 26; on newer versions file stays null, so
            // every per-app intent falls back to text/plain with no stream.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                file = Uri.parse("file://" + filePath);
            }
        }
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);

        if (!resInfo.isEmpty()) {
            for (ResolveInfo resInfoItem : resInfo) {
                String packageName = resInfoItem.activityInfo.packageName;
                Log.i(TAG, packageName + " " + resInfoItem.activityInfo.name);
                // Email packages are not added to the list; instead the chooser's own email intent
                // is bound to that package, and if several match, the last one seen wins.
                if (packageName.contains("android.email")) {
                    email.setPackage(packageName);
                } else if (isShareApp(packageName)) {
                    Log.i(TAG, "Share using: " + resInfoItem.activityInfo.name);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setComponent(new ComponentName(packageName, resInfoItem.activityInfo.name));


                    // For packages matched by this test only the signature is sent as plain text,
                    // with no subject, body or file.
                    if(packageName.contains("facebook")) {
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, sign);
                    } else {
                        if (file != null) {
                            intent.setType("image/jpeg");
                            intent.putExtra(Intent.EXTRA_STREAM, file);
                        } else {
                            intent.setType("text/plain");
                        }

                        // This upload activity is skipped after its type is set, so it never
                        // appears in the chooser.
                        if (packageName.contains("android.apps.docs") && resInfoItem.activityInfo.name.contains("UploadSharedItemActivity") ) {
                            continue;
                        }

                        // Packages containing "android.gm" get the email body; every other matched
                        // app gets message instead, both followed by the signature and the same
                        // subject.
                        if (packageName.contains("android.gm")) {
                            bodyFinal = body + "\n" + sign;
                            intent.putExtra(Intent.EXTRA_TEXT, bodyFinal);
                            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        } else {
                            bodyFinal = message + "\n" + sign;
                            intent.putExtra(Intent.EXTRA_TEXT, bodyFinal);
                            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        }
                    }

                    // The label and icon come from the resolved activity, so the extra entry looks
                    // like the app itself.
                    intentList.add(new LabeledIntent(intent, packageName, resInfoItem.loadLabel(pm), resInfoItem.icon));
                }
            }
        }

        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[intentList.size()]));
        startActivity(unityActivity, chooser);
    }

    public void copyToClipboard(final String label, final String text){
        Log.i(TAG, "copyToClipboard");

        // The clipboard write is posted to the UI thread, so it may happen after this method
        // returns.
        unityActivity.runOnUiThread (new Runnable() {
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(label, text);
                clipboard.setPrimaryClip(clip);
            }
        });
    }

    /* SafeDK: call start activity> Landroid/app/Activity;
     */
    public static void startActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }


}
