/*
 * Extends a Capacitor bridge activity so the page in its WebView can print itself and email a PDF
 * it builds, through two objects registered as JavaScript globals in onCreate. Print requests move
 * to the UI thread and hand an adapter for the current WebView content to the system print
 * service. The share path decodes a Base64 PDF into a cache subfolder, exposes it through a
 * FileProvider URI and opens a send chooser with read access granted. Back presses walk the
 * WebView history before falling through to the system.
 */
package com.dorvovan.routecard;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class MainActivity extends BridgeActivity {

    /**
     * Exposes a print action to the page. Prints the WebView content under the
     * given job name, falling back to a default title when none is supplied.
     */
    public class PrintBridge {
        private final WebView webView;

        PrintBridge(WebView webView) {
            this.webView = webView;
        }

        @JavascriptInterface
        public void print(final String jobName) {
            // JavaScript interface methods are called off the UI thread, so the WebView work is
            // posted to it and the page's call returns before printing starts.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null or blank name becomes "Territory Manager", and " Route 5 " becomes
                    // "Route 5".
                    String name = (jobName == null || jobName.trim().isEmpty())
                            ? "Territory Manager" : jobName.trim();
                    PrintManager printManager =
                            (PrintManager) getSystemService(Context.PRINT_SERVICE);
                    // If the print service is unavailable, nothing happens and the page gets no
                    // signal.
                    if (printManager == null) {
                        return;
                    }
                    PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(name);
                    printManager.print(name, adapter, new PrintAttributes.Builder().build());
                }
            });
        }
    }

    public class ShareBridge {
        /**
         * Returns true once the chooser is queued, not when mail is sent; any exception, such as
         * bad Base64 or an unmatched FileProvider path, is logged and gives false.
         */
        @JavascriptInterface
        public boolean emailPdf(final String to, final String subject, final String body,
                                final String fileName, final String base64) {
            try {
                byte[] pdf = Base64.decode(base64, Base64.DEFAULT);
                File dir = new File(getCacheDir(), "mail");
                if (!dir.exists() && !dir.mkdirs()) return false;
                // Clearing the folder first leaves only the current attachment in it after a
                // successful write.
                File[] oldFiles = dir.listFiles();
                if (oldFiles != null) {
                    for (File oldFile : oldFiles) {
                        // Remove attachments left over from earlier shares.
                        oldFile.delete();
                    }
                }
                String safeName = (fileName == null || fileName.trim().isEmpty())
                        ? "Territory Manager.pdf" : fileName;
                // Runs of characters such as slashes and colons collapse to one dash, so
                // "A/B:C.pdf" becomes "A-B-C.pdf"; no extension is added to a supplied name.
                safeName = safeName.replaceAll("[\\\\/:*?\"<>|]+", "-");
                File out = new File(dir, safeName);
                FileOutputStream fos = new FileOutputStream(out);
                try { fos.write(pdf); } finally { fos.close(); }
                // The authority must match a provider declared for this package, and the mail
                // folder must lie under its configured paths, or this throws and the method
                // returns false.
                Uri uri = FileProvider.getUriForFile(
                    MainActivity.this,
                    getPackageName() + ".fileprovider",
                    out
                );
                ArrayList<String> recipients = new ArrayList<>();
                if (to != null) {
                    for (String r : to.split("[,;]")) {
                        if (!r.trim().isEmpty()) recipients.add(r.trim());
                    }
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("application/pdf");
                intent.putExtra(Intent.EXTRA_EMAIL, recipients.toArray(new String[0]));
                intent.putExtra(Intent.EXTRA_SUBJECT, subject == null ? "" : subject);
                intent.putExtra(Intent.EXTRA_TEXT, body == null ? "" : body);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // Putting the URI in ClipData lets the read grant carry through the chooser to the
                // app the user picks.
                intent.setClipData(ClipData.newRawUri("", uri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                final Intent chooser = Intent.createChooser(intent, "Send with");
                chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                runOnUiThread(new Runnable() {
                    @Override public void run() { startActivity(chooser); }
                });
                return true;
            } catch (Exception e) {
                Log.w("RouteCard", "emailPdf failed: " + e);
                return false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final WebView webView = getBridge().getWebView();
        webView.addJavascriptInterface(new PrintBridge(webView), "RCPrintBridge");
        webView.addJavascriptInterface(new ShareBridge(), "RCShareBridge");

        // Honor WebView history in-app; otherwise retain Android's system back behavior.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Log.i("RouteCard", "back: canGoBack=" + webView.canGoBack() + " url=" + webView.getUrl());
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // Disabling this callback before redispatching lets the next handler or the
                    // default behavior run instead of re-entering here; it is not enabled again
                    // afterward.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });
    }
}
