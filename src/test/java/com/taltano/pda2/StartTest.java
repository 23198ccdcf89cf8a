/*
 * Launches the app through Page and records which page the web view loaded and which plugin names
 * the registry holds. It then checks those, along with the web view's file-URL access settings.
 */
package com.taltano.pda2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.midaria.baseplatform.CBaseActivity;
import com.midaria.baseplatform.lib.PluginManager;

import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the launcher activity that the manifest names, created and resumed in Robolectric; it
 * prints the page it loaded and the plugins it registered.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsThePageAndRegistersThePlugins() throws Exception {
        CBaseActivity activity = Page.launch().get();
        String url = shadowOf(activity.getWebView()).getLastLoadedUrl();
        // Sorting the names in a TreeSet makes the string independent of the registry's order,
        // giving e.g. [CameraCalls, PdaPrinter].
        String plugins = new TreeSet<>(PluginManager.getInstance().getPlugins().keySet()).toString();
        // Printed so a run shows what started even if a later assertion fails.
        System.out.println("page: " + url + "\nplugins: " + plugins);

        assertEquals("file:///android_asset/www/index.html", url);
        assertEquals("[CameraCalls, PdaPrinter]", plugins);
        assertFalse("the page's script may not read other files", activity.getWebView().getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(activity.getWebView().getSettings().getAllowUniversalAccessFromFileURLs());
    }
}
