/*
 * Shows a text or HTML document taken from the app's assets in a TextView. onCreate tries the
 * asset named by an intent extra, then about.html, then about.txt, moving on whenever a load
 * yields null. loadAsset turns read errors into null, readAsset copies the stream into a string in
 * memory, and openAsset looks in a language-specific folder first. Only names ending in .html are
 * rendered as HTML with clickable links.
 */
package org.dmfs.aboutbox;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class AboutBoxActivity extends Activity {

    private final static String TAG = "org.dmfs.aboutbox.AboutBoxActivity";
    private AssetManager assetManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AboutBoxLayouts.aboutLayout);

        // This must be set before any loadAsset call, since openAsset reads it.
        assetManager = getResources().getAssets();

        String fileName = getIntent().getStringExtra("org.dmfs.aboutbox.AboutBoxActivity.ABOUT_FILE");

        String content = loadAsset(fileName);

        // Fall back to about.html.
        if (content == null) {
            fileName = "about.html";
            content = loadAsset(fileName);

            // Fall back to about.txt.
            if (content == null) {
                fileName = "about.txt";
                content = loadAsset(fileName);
            }
        }

        TextView textView = (TextView) findViewById(AboutBoxIds.stringId);


        // If all three loads fail, the TextView keeps whatever the layout gave it.
        if (content != null) {

            if (fileName.endsWith(".html")) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                textView.setText(Html.fromHtml(content));
            } else {
                textView.setText(content);
            }
        }
    }

    /**
     * Returns null both when no name was given and when reading fails; onCreate treats either as a
     * cue to try the next fallback.
     */
    private String loadAsset(String fileName) {
        if (fileName != null) {
            try {
                return readAsset(fileName);
            } catch (IOException e) {
                Log.e(TAG, "could not read asset file '" + fileName + "'");
            }
        }
        return null;

    }

    private String readAsset(String assetName) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {

            inputStream = openAsset(assetName);

            outputStream = new ByteArrayOutputStream();


            byte[] buffer = new byte[1024];

            int length = inputStream.read(buffer, 0, 1024);

            // read returns -1 at end of stream, and the loop stops on any non-positive length.
            while (length > 0) {
                outputStream.write(buffer, 0, length);
                length = inputStream.read(buffer, 0, 1024);

            }
            inputStream.close();

            // The bytes are decoded with the platform default charset.
            return outputStream.toString();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }

        }


    }

    private InputStream openAsset(String assetName) throws IOException {
        InputStream inputStream;

        // language-specific asset?
        try {
            String language = Locale.getDefault().getLanguage();
            // For example, with a German locale, about.html is first looked up as de/about.html;
            // any failure falls back to the root-level asset.
            inputStream = assetManager.open(language + '/' + assetName);
        } catch (Exception e) {
            inputStream = assetManager.open(assetName);
        }
        return inputStream;
    }
}
