/*
 * Robolectric tests that launch MainActivity with its Capacitor bridge and check its two
 * JavaScript bridges, resource naming, PDF emailing, printing and back navigation. Two shadows
 * stand in for the print manager and the service worker controller, and the @Before method
 * registers a fake WebView package before building the activity, so each test gets a new activity
 * and its WebView. Tests call the bridge objects directly and read the results from shadows: the
 * recorded print job name, started activities and WebView history.
 */
package com.dorvovan.routecard;

import static android.content.Intent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.print.*;
import android.util.Base64;
import android.webkit.*;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.ShadowPrintManager.class, MainActivityTest.ShadowServiceWorkerController.class})
public class MainActivityTest {
    /** Stands in for the device's print service, which Robolectric lacks: records the job name. */
    @Implements(PrintManager.class)
    public static class ShadowPrintManager {
        /**
         * Name passed to the last print call; null until print runs, and read by tests through
         * Shadow.extract.
         */
        String jobName;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobName = name;
            return null;
        }
    }

    /** Robolectric has no WebView provider to give Capacitor a service worker controller. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Anonymous controller whose settings getter returns null and whose client setter does
            // nothing.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        // Robolectric has no installed WebView package either; Capacitor reads its version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() runs the activity through its start-up lifecycle, so the bridge and its WebView
        // exist before getBridge is called.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void startsWithBothBridgesAndTheResourceIdsOfR() throws Exception {
        assertTrue(shadowOf(webView).getJavascriptInterface("RCPrintBridge") instanceof MainActivity.PrintBridge);
        assertTrue(shadowOf(webView).getJavascriptInterface("RCShareBridge") instanceof MainActivity.ShareBridge);
        // For every nested R class and each of its fields, the id must resolve back to
        // "package:type/field"; dots become underscores, so a field x in R.string must give
        // "com_dorvovan_routecard:string/x".
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                int id = field.getInt(null);
                assertEquals("com_dorvovan_routecard:" + type.getSimpleName() + "/" + field.getName(),
                        activity.getResources().getResourceName(id).replace('.', '_'));
            }
        }
    }

    @Test
    public void emailPdfSharesOneDecodedFileThroughTheChooser() throws Exception {
        MainActivity.ShareBridge share =
                (MainActivity.ShareBridge) shadowOf(webView).getJavascriptInterface("RCShareBridge");
        File mail = new File(activity.getCacheDir(), "mail");
        // A blank file name and empty data still succeed, and the default title supplies the file
        // name.
        assertTrue(share.emailPdf(null, null, null, " ", ""));
        assertArrayEquals(new String[] {"Territory Manager.pdf"}, mail.list());
        // Consumes the chooser from the first call so the next lookup sees the second one.
        shadowOf(activity).getNextStartedActivity();

        byte[] pdf = {'%', 'P', 'D', 'F'};
        // Recipients split on separators with empty parts dropped, and the slash and colon in the
        // name become dashes, giving "week-3-north.pdf"; only that file is left in the folder
        // afterwards.
        assertTrue(share.emailPdf("a@x.org; , b@y.org", "Week 3", "Attached.", "week/3:north.pdf",
                Base64.encodeToString(pdf, Base64.DEFAULT)));
        assertArrayEquals(new String[] {"week-3-north.pdf"}, mail.list());
        assertArrayEquals(pdf, Files.readAllBytes(new File(mail, "week-3-north.pdf").toPath()));
        // Runs queued main-thread work before looking for the started chooser.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(EXTRA_INTENT);
        assertEquals(ACTION_CHOOSER + ACTION_SEND + "application/pdf",
                chooser.getAction() + send.getAction() + send.getType());
        assertArrayEquals(new String[] {"a@x.org", "b@y.org"}, send.getStringArrayExtra(EXTRA_EMAIL));
        assertEquals("Week 3", send.getStringExtra(EXTRA_SUBJECT));
        assertEquals("Attached.", send.getStringExtra(EXTRA_TEXT));
        // The "mail" path segment maps the cache subfolder through the app's FileProvider
        // authority.
        assertEquals(Uri.parse("content://com.dorvovan.routecard.fileprovider/mail/week-3-north.pdf"),
                send.getParcelableExtra(EXTRA_STREAM));
        // The AND is nonzero only when both the chooser and the inner send intent carry the
        // read-grant flag.
        assertNotEquals(0, send.getFlags() & chooser.getFlags() & FLAG_GRANT_READ_URI_PERMISSION);

        // Data that is not valid Base64 makes the call return false, and no chooser is started
        // even after idling.
        assertFalse(share.emailPdf("a@x.org", "s", "b", "a.pdf", "not base64!"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void printUsesTheTrimmedJobNameOrTheDefaultTitle() {
        MainActivity.PrintBridge print =
                (MainActivity.PrintBridge) shadowOf(webView).getJavascriptInterface("RCPrintBridge");
        ShadowPrintManager printManager = Shadow.extract(activity.getSystemService(PrintManager.class));
        // Surrounding spaces are trimmed; a null name falls back to "Territory Manager".
        print.print("  Week 3 ");
        assertEquals("Week 3", printManager.jobName);
        print.print(null);
        assertEquals("Territory Manager", printManager.jobName);
    }

    @Test
    public void backFollowsWebViewHistoryThenFinishes() {
        // Two history entries let the first back press go back one page with the activity still
        // open; the second press, with no page left to return to, finishes it.
        shadowOf(webView).pushEntryToHistory("https://localhost/");
        shadowOf(webView).pushEntryToHistory("https://localhost/next");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("https://localhost/", webView.getUrl());
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
