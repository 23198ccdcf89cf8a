package com.midaria.baseplatform.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebChromeClient;
import android.widget.EditText;

import com.midaria.baseplatform.CBaseActivity;
import com.midaria.baseplatform.lib.webview.CWebView;
import com.taltano.pda2.Page;
import com.taltano.plugins.CameraCalls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The bridge between the start page and the plugins, driven as the page and the system drive it. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private static final String INDEX = "file:///android_asset/www/index.html";
    private ActivityController<CBaseActivity> controller;
    private CBaseActivity activity;
    private CWebView web;

    @Before
    public void launch() throws Exception {
        controller = Page.launch();
        activity = controller.get();
        web = activity.getWebView();
    }

    @Test
    public void aCallReachesItsPluginAndTheAnswerComesBackToItsPort() {
        Page.Answer answer = Page.prompt(web, "JsBridge://PdaPrinter:7/setPrinterType?{\"printerType\":\"佳博\"}");

        assertEquals("null", answer.value);
        assertEquals("javascript:JsBridge.onComplete('7', {\"success\":true,\"msg\":\"\",\"data\":{}})",
                Page.lastLoaded(web));
    }

    @Test
    public void callsThatNameNoMethodOrPluginOrAnUnknownOneAreConfirmedWithAnError() {
        String empty = "方法名或插件别名为空，方法调用失败！";
        assertEquals(empty, Page.prompt(web, "JsBridge://PdaPrinter:1/").value);
        assertEquals(empty, Page.prompt(web, "JsBridge://:1/getPrinterConnectStatus").value);
        assertEquals("没有发现(Scanner.scan) 对应的插件，方法调用失败！",
                Page.prompt(web, "JsBridge://Scanner:1/scan?{}").value);
        assertEquals(INDEX, Page.lastLoaded(web));
    }

    @Test
    public void aCallWithoutArgumentsIsStillAnsweredAndOneWithoutAPortIsNot() {
        assertEquals("null", Page.prompt(web, "JsBridge://PdaPrinter/getPrinterConnectStatus").value);
        assertEquals(INDEX, Page.lastLoaded(web));

        assertEquals("null", Page.prompt(web, "JsBridge://PdaPrinter:3/getPrinterConnectStatus").value);
        assertTrue(Page.lastLoaded(web).startsWith("javascript:JsBridge.onComplete('3', {\"success\":"));
    }

    @Test
    public void aCallbackFromAnotherThreadReachesThePage() throws Exception {
        Thread worker = new Thread(() -> {
            try {
                CallbackContext.newInstance(web, "4").call(false, new JSONObject().put("n", 1), "失败");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        worker.start();
        worker.join();

        assertEquals("javascript:JsBridge.onComplete('4', {\"success\":false,\"msg\":\"失败\",\"data\":{\"n\":1}})",
                Page.lastLoaded(web));
    }

    @Test
    public void promptsThatAreNoBridgeCallsOpenATextDialog() {
        Page.Answer typed = Page.prompt(web, "数量？");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("12");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(typed.confirmed);
        assertEquals("12", typed.value);

        Page.Answer cancelled = Page.prompt(web, "数量？");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.cancelled());
    }

    @Test
    public void alertAndConfirmDialogsConfirmOrCancelThePage() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Page.Answer alert = new Page.Answer();
        chrome.onJsAlert(web, INDEX, "已保存", alert.result);
        assertEquals("已保存", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Page.Answer confirm = new Page.Answer();
        chrome.onJsConfirm(web, INDEX, "删除？", confirm.result);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        Page.Answer backedOut = new Page.Answer();
        chrome.onJsConfirm(web, INDEX, "删除？", backedOut.result);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(alert.confirmed);
        assertTrue(confirm.cancelled());
        assertTrue(backedOut.cancelled());

        CWebView inflated = new CWebView(activity, null);
        shadowOf(inflated).getWebChromeClient().onJsAlert(inflated, INDEX, "来自布局", new Page.Answer().result);
        assertEquals("来自布局", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aPluginCallsANamedPageFunctionWithEscapedStrings() {
        PluginManager.getInstance().getPlugins().get("PdaPrinter").callBack("onScan", "A-1", "箱'2\"");

        assertEquals("javascript:onScan('A-1','箱\\u00272\\u0022')", Page.lastLoaded(web));
    }

    @Test
    public void lifecycleEventsReachEveryPlugin() {
        final List<String> events = new ArrayList<>();
        PluginManager.getInstance().addPlugin("Recorder", new BasePlugin() {
            @Override
            public Object execute(String action, JSONObject args, CallbackContext callbackContext) {
                return null;
            }

            @Override
            public void onResume() { events.add("resume"); }

            @Override
            public void onPause() { events.add("pause"); }

            @Override
            public void onStop() { events.add("stop"); }

            @Override
            public void onRestart() { events.add("restart"); }

            @Override
            public void onDestroy() { events.add("destroy"); }

            @Override
            public void onNewIntent(Intent intent) { events.add("newIntent " + intent.getAction()); }

            @Override
            public void onConfigurationChanged(Configuration newConfig) { events.add("orientation " + newConfig.orientation); }
        });
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;

        controller.pause().stop().restart().start().resume();
        controller.newIntent(new Intent("scan"));
        controller.configurationChange(landscape);
        controller.pause().stop().destroy();

        assertEquals(Arrays.asList("pause", "stop", "restart", "resume", "newIntent scan",
                "orientation " + Configuration.ORIENTATION_LANDSCAPE, "pause", "stop", "destroy"), events);
    }

    @Test
    public void aRecreatedActivityDrivesPluginsOfItsOwn() {
        CBaseActivity recreated = controller.recreate().get();
        Page.prompt(recreated.getWebView(), "JsBridge://PdaPrinter:6/connectPrinter?{}");
        Intent enable = shadowOf(recreated).getNextStartedActivityForResult().intent;
        shadowOf(recreated).receiveResult(enable, Activity.RESULT_CANCELED, null);

        assertTrue(Page.lastLoaded(recreated.getWebView()).contains("蓝牙打开失败！"));
    }

    @Test
    public void activityResultsReachTheListenersAndOneMayRemoveItself() {
        final List<String> seen = new ArrayList<>();
        activity.addOnActivityResultListener(new PreferenceManager.OnActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                seen.add("once " + requestCode);
                activity.removeOnActivityResultListener(this);
                return false;
            }
        });
        activity.addOnActivityResultListener(new PreferenceManager.OnActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                seen.add("always " + requestCode);
                return false;
            }
        });
        Intent request = new Intent("pick");
        activity.startActivityForResult(request, 9);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);

        assertEquals(Arrays.asList("once 9", "always 9", "always 9"), seen);
    }

    @Test
    public void backGoesBackInThePageHistory() {
        activity.onBackPressed();

        assertEquals("javascript:window.history.go(-1)", Page.lastLoaded(web));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theRegistryKeepsTheFirstPluginUnderANameAndRemovesOnlyThatOne() {
        PluginManager manager = PluginManager.getInstance();
        BasePlugin first = manager.getPlugins().get("CameraCalls");

        assertFalse(manager.addPlugin("CameraCalls", new CameraCalls()));
        assertSame(first, manager.getPlugins().get("CameraCalls"));
        assertFalse(manager.removePlugin("CameraCalls", new CameraCalls()));
        assertTrue(manager.removePlugin("CameraCalls", first));
        assertNull(manager.getPlugins().get("CameraCalls"));

        PluginInfo abstractPlugin = new PluginInfo();
        abstractPlugin.setPluginName("Base");
        abstractPlugin.setClassName(BasePlugin.class.getName());
        manager.init(Collections.singletonList(abstractPlugin), web, activity);
        assertFalse(manager.getPlugins().containsKey("Base"));
    }
}
