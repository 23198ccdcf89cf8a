/*
 * Drives the app from tests the way the system and the page do. launch builds the manifest's
 * launcher activity. prompt feeds a message to the web view's chrome client and returns an Answer
 * that records how it ended. lastLoaded and await run the main looper, so work posted there, such
 * as page callbacks, takes effect before assertions.
 */
package com.taltano.pda2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.midaria.baseplatform.CBaseActivity;
import com.midaria.baseplatform.lib.PluginManager;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJsResult;

/** The app as its page uses it: launched from the manifest, prompts sent to its chrome client. */
public final class Page {
    private Page() {
    }

    /** Creates and resumes the manifest's MAIN/LAUNCHER activity, as a tap on the app's icon does. */
    @SuppressWarnings("unchecked")
    public static ActivityController<CBaseActivity> launch() throws ClassNotFoundException {
        // The plugin registry is a process-wide singleton that keeps the first plugin registered
        // under a name. It is emptied first so the new activity registers its own plugins.
        PluginManager.getInstance().getPlugins().clear();
        Context context = RuntimeEnvironment.getApplication();
        // The launcher is looked up in the manifest rather than named, so tests follow whichever
        // activity the manifest declares.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start and resume, so the web view has loaded its page when this
        // returns.
        return (ActivityController<CBaseActivity>) Robolectric.buildActivity(launcher, intent).setup();
    }

    /** Sends a prompt as the page's JavaScript does. */
    public static Answer prompt(WebView web, String message) {
        Answer answer = new Answer();
        shadowOf(web).getWebChromeClient().onJsPrompt(web, web.getUrl(), message, "", answer.result);
        return answer;
    }

    /** The last script or page the web view was given, once the main thread has run what was posted. */
    public static String lastLoaded(WebView web) {
        // Callbacks reach the web view through post. Without idling the main looper, the last URL
        // would still be the previous one.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Runs the main thread until the condition holds, as work from other threads reaches it. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Allows at most 500 rounds of 10 ms, about five seconds, before the final check fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** How the page's dialog or prompt was ended: confirmed, and with what text, or cancelled. */
    public static final class Answer implements JsResult.ResultReceiver {
        /**
         * The Answer is its own receiver, so ending the dialog fills confirmed and value.
         */
        public final JsPromptResult result = new JsPromptResult(this);
        public boolean confirmed;
        public String value;

        @Override
        public void onJsResultComplete(JsResult ended) {
            confirmed = ended.getResult();
            value = result.getStringResult();
        }

        /** Robolectric records a cancel instead of passing it on. */
        public boolean cancelled() {
            return ((ShadowJsResult) Shadow.extract(result)).wasCancelled();
        }
    }
}
