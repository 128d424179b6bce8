/*
 * Shows a catalogue of other games in a WebView laid over the app's main layout, next to an image
 * button that closes it. The catalogue is a zip that a low-priority background thread downloads
 * and unpacks into the app's cache directory. displayMoreGames only builds the overlay once that
 * cache holds an index.html; until then it reports a close to Unity at once and starts the
 * download. The updater compares a remote .md5 text with the stored md5 file, and only on a
 * mismatch downloads the zip, checks its MD5 and replaces the cache. The views live in static
 * fields that displayMoreGames fills and onPlayButtonClicked clears, both on the UI thread. init
 * must run first, so that platform is set and resume events reach this class.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.hg.android.cocos2dx.Application;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 *
 * Example Backend Data (optional):
 * <meta-data android:name="moregames.debug.logs" android:value="true"></meta-data>
 * <meta-data android:name="moregames.platform" android:value="android"></meta-data>
 *
 */
public class MoreGames implements IActivityLifecycleListener {
    /**
     * Backend key whose value becomes the zip's file name in the download URL; init defaults it to
     * "android".
     */
    public static final String BACKEND_KEY_PLATFORM = "moregames.platform";

    public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "moregames.debug.logs";
    public static final String TAG = "MoreGames";

    /**
     * Subdirectory of the Activity cache directory that holds the unpacked catalogue files and the
     * "md5" file.
     */
    public static final String CACHE_SUBDIR = "moregames";
    /**
     * Set by displayMoreGames and reset to null by onPlayButtonClicked; a non-null value means the
     * overlay is attached to the main layout.
     */
    static ViewGroup moreGamesLayout;
    static ImageButton playButton;
    static WebView webView;
    /**
     * Read from the backend data in init and concatenated into the catalogue URL.
     */
    static String platform;
    private static boolean enableDebugLogs;

    /**
     * Kept so that dispose can unregister the same listener object that init registered.
     */
    private static MoreGames moreGamesInstance;
    /**
     * Last updater thread started; displayMoreGames checks it so that a second download does not
     * begin while one is still running.
     */
    private static MoreGamesCacheUpdater cacheUpdater;

    /**
     * Stores the debug flag and platform from backendData, and creates the listener instance only
     * if none exists. The registry ignores an object that is already registered, so calling init
     * again keeps a single registration. Always returns true.
     */
    public static boolean init(final String moduleIdentifier, final String moduleClass, final HashMap<String, String> backendData) {
        enableDebugLogs = Utility.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
        if (moreGamesInstance == null)
            moreGamesInstance = new MoreGames();
        PluginRegistry.registerActivityLifecycleListener(moreGamesInstance);
        platform = Utility.getStringProperty(BACKEND_KEY_PLATFORM, backendData, "android");
        return true;
    }

    /**
     * Only drops the lifecycle registration; an open overlay, the platform and the cache are left
     * as they are, and the next init creates a new instance.
     */
    public static void dispose(final String moduleIdentifier) {
        PluginRegistry.unregisterActivityLifecycleListener(moreGamesInstance);
        moreGamesInstance = null;
    }

    /**
     * All work is posted to the UI thread because it creates and attaches views. moduleIdentifier
     * is passed back to Unity whenever the overlay closes.
     */
    public static void displayMoreGames(final String moduleIdentifier) {

        final Activity mainActivity = Application.getInstance();
        mainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The last path segment is the platform plus ".zip"; for example, platform
                // "android" gives a URL ending in "android.zip".
                final String webviewURL = String.format(Locale.US, "https://catalog.example/" + platform + ".zip", mainActivity.getPackageName());
                boolean loadWithUrl = true;
                if (webviewURL.toLowerCase(Locale.US).endsWith(".zip")) {
                    // Without a cached index.html, the close callback fires right away so the
                    // caller is not left waiting, and only a later call (after the download
                    // finishes) shows the overlay.
                    if (!isCacheAvailable()) {
                        onPlayButtonClicked(moduleIdentifier);
                        // One updater at a time writes the cache directory.
                        if (cacheUpdater == null || !cacheUpdater.isAlive()) {
                            cacheUpdater = new MoreGamesCacheUpdater(webviewURL);
                            cacheUpdater.start();
                        }
                        return;
                    }
                    loadWithUrl = false;
                }

                final RelativeLayout mainLayout = Application.getInstance().getLayout();
                LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent, then attached with addView only after the button,
                // listeners and WebView are configured.
                moreGamesLayout = (ViewGroup) inflater.inflate(R.layout.moregames, null, false);

                playButton = moreGamesLayout.findViewById(R.id.playButton);

                // Starts with the display metrics; on API 19 and later these are replaced by the
                // size of the content view when it exists.
                DisplayMetrics dm = mainActivity.getResources().getDisplayMetrics();
                int displayWidth = dm.widthPixels;
                int displayHeight = dm.heightPixels;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    View view = Application.getInstance().findViewById(android.R.id.content);
                    if (view != null) {
                        displayHeight = view.getHeight();
                        displayWidth = view.getWidth();
                    }
                }

                // Landscape: the button takes the full height on the right edge, with its width
                // scaled to the background's aspect ratio; a 200x400 drawable at height 1080 gives
                // width round(200*1080/400) = 540. Portrait: it takes the full width, its height
                // is scaled the same way, and it has no alignment rule.
                if (displayWidth > displayHeight) {
                    // The product is computed in int, then cast to float before the division so
                    // that Math.round rounds to the nearest pixel instead of truncating.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Math.round((float) (playButton.getBackground().getIntrinsicWidth() * displayHeight) / playButton.getBackground().getIntrinsicHeight()),
                            displayHeight);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    playButton.setLayoutParams(params);
                } else {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displayWidth,
                            Math.round((float) (playButton.getBackground().getIntrinsicHeight() * displayWidth) / playButton.getBackground().getIntrinsicWidth()));
                    playButton.setLayoutParams(params);
                }

                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onPlayButtonClicked(moduleIdentifier);
                    }
                });
                // The back key and gamepad buttons close the overlay. Each case falls through to
                // default only to reach its break. onPlayButtonClicked checks for null, so a
                // repeated key event just re-sends the callback.
                playButton.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean handled = false;
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                            case KeyEvent.KEYCODE_BUTTON_A:
                            case KeyEvent.KEYCODE_BUTTON_B:
                            case KeyEvent.KEYCODE_BUTTON_C:
                            case KeyEvent.KEYCODE_BUTTON_X:
                            case KeyEvent.KEYCODE_BUTTON_Y:
                            case KeyEvent.KEYCODE_BUTTON_Z:
                            case KeyEvent.KEYCODE_BUTTON_START:
                            case KeyEvent.KEYCODE_BUTTON_SELECT:
                                onPlayButtonClicked(moduleIdentifier);
                                handled = true;
                            default:
                                break;
                        }
                        return handled;
                    }
                });

                webView = moreGamesLayout.findViewById(R.id.webView);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setVerticalScrollbarOverlay(true);
                webView.setHorizontalScrollbarOverlay(true);
                // Load errors are shown as a short toast with the WebView's description text.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        Toast.makeText(mainActivity, description, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        boolean handled = false;
                        if (url == null || !url.startsWith("file://")) {
                            // external link-out
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                mainActivity.startActivity(i);
                                handled = true;
                            } catch (ActivityNotFoundException e) {
                                if (url != null && url.startsWith("market://")) {
                                    final String http_url = url.replace("market://", "http://");
                                    Intent i2 = new Intent(Intent.ACTION_VIEW, Uri.parse(http_url));
                                    i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    try {
                                        mainActivity.startActivity(i2);
                                        handled = true;
                                    } catch (ActivityNotFoundException e2) {
                                    }
                                }
                            }
                        }
                        // Stays false when no activity could be started, so the WebView then tries
                        // to load the URL itself.
                        return handled;
                    }
                });

                // Back inside the WebView closes the whole overlay instead of going back in the
                // page history.
                webView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean handled = false;
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                                onPlayButtonClicked(moduleIdentifier);
                                handled = true;
                            default:
                                break;
                        }
                        return handled;
                    }
                });

                mainLayout.addView(moreGamesLayout);

                if (loadWithUrl)
                    webView.loadUrl(webviewURL);
                else {
                    // A one-line page uses a meta refresh to jump to the cached index.html,
                    // passing the package name as source; "com.a.b" gives
                    // "index.html?source=com.a.b". Because the base URL is the cache directory,
                    // index.html and back.gif resolve to the unpacked files.
                    final String url = "index.html?source=" + mainActivity.getPackageName();
                    final String html = "<html><head><meta http-equiv=\"refresh\" content=\"0 ; URL=" + url
                            + "\"></head><body style=\"background-image: url('back.gif');\"></body></html>";
                    webView.loadDataWithBaseURL("file://" + getMoreGamesCacheDir() + "/", html, "text/html", "UTF-8", null);
                }

                // Opaque grey, in ARGB form with alpha 0xFF.
                webView.setBackgroundColor(0xFF7B7B7E);

                // These focus links let the D-pad move between the button and the WebView. Making
                // the button focusable in touch mode lets requestFocus succeed, so its key
                // listener receives gamepad keys.
                webView.setNextFocusLeftId(R.id.playButton);
                playButton.setNextFocusRightId(R.id.webView);
                playButton.setFocusableInTouchMode(true);
                playButton.requestFocus();
            }
        });
    }

    /**
     * Runs the same teardown as a button press, on the UI thread; Unity gets the callback even
     * when no overlay is open.
     */
    public static void close(final String moduleIdentifier) {
        final Activity mainActivity = Application.getInstance();
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onPlayButtonClicked(moduleIdentifier);
            }
        });
    }

    /**
     * Always notifies Unity first. If the overlay is attached, it removes it, destroys the WebView
     * and clears the static views, so the next displayMoreGames builds everything again. Must run
     * on the UI thread because it changes the view hierarchy.
     */
    static void onPlayButtonClicked(String callbackIdentifier) {
        fireOnPlayButtonClicked(callbackIdentifier);
        Activity mainActivity = Application.getInstance();
        if (moreGamesLayout != null) {
            final RelativeLayout mainLayout = Application.getInstance().getLayout();
            mainLayout.removeView(moreGamesLayout);
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            playButton = null;
            moreGamesLayout = null;

            Application.getInstance().getLayout().requestLayout();
        }
        // Gives focus back to the content view so that key input returns to the game.
        View view = mainActivity.findViewById(android.R.id.content);
        if (view != null)
            view.requestFocus();
    }

    /**
     * The cache counts as usable as soon as index.html exists; the md5 file is not checked here.
     */
    static boolean isCacheAvailable() {
        boolean available = false;
        final File cachedir = getMoreGamesCacheDir();
        if (cachedir.exists()) {
            final File htmlFile = new File(cachedir, "index.html");
            if (htmlFile.exists())
                available = true;
        }
        return available;
    }

    static File getMoreGamesCacheDir() {
        Activity mainActivity = Application.getInstance();
        return new File(mainActivity.getCacheDir(), CACHE_SUBDIR);
    }

    /**
     * Returns the md5 file's text, decoded with the default charset, lowercased and trimmed.
     * Returns "" when the directory is missing or the file cannot be read. The updater compares
     * this value with the remote hash.
     */
    public static String getCachedHash() {
        String hash;
        File cachedir = getMoreGamesCacheDir();
        if (!cachedir.exists())
            hash = "";
        else {
            try (FileInputStream in = new FileInputStream(new File(cachedir, "md5"))) {
                final byte[] data = readFromStream(in);
                hash = (new String(data)).toLowerCase(Locale.US).trim();
            } catch (IOException e) {
                Log.e(TAG, "get cached hash", e);
                hash = "";
            }
        }
        return hash;
    }

    /**
     * Reads 1 KB chunks until read returns -1 (or 0) and returns all bytes read; closing the input
     * stream is left to the caller.
     */
    private static byte[] readFromStream(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        while (true) {
            int len = in.read(buffer);
            if (len <= 0)
                break;
            out.write(buffer, 0, len);
        }
        final byte[] data = out.toByteArray();
        out.close();
        return data;
    }

    /**
     * Issues a GET and buffers the whole body in memory. Returns null on any IOException,
     * including the one getInputStream throws for HTTP error statuses. The connection is
     * disconnected whether or not reading succeeds.
     */
    private static byte[] download(final String url) {
        byte[] data;
        try {
            final URL u = new URL(url);
            final HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            try (final InputStream in = connection.getInputStream()) {
                data = readFromStream(in);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.e(MoreGames.TAG, "MoreGames WebActivity: download " + url, e);
            data = null;
        }
        return data;
    }

    /**
     * Returns the digest as 32 lowercase hex digits; "%02x" prints a negative byte unsigned, so
     * -85 becomes "ab". Returns "" if MD5 is unavailable.
     */
    private static String computeMd5(final byte[] data) {
        try {
            final MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(data);
            final StringBuilder hexString = new StringBuilder();
            for (final byte b : md5.digest())
                hexString.append(String.format("%02x", b));
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e(MoreGames.TAG, "compute MD5 Hash", e);
        }
        return "";
    }

    /**
     * Background thread at minimum priority that refreshes the cache once per start; each
     * displayMoreGames call that finds no cache may start a new one.
     */
    static class MoreGamesCacheUpdater extends Thread {

        private final String url;

        public MoreGamesCacheUpdater(final String url) {
            setPriority(MIN_PRIORITY);
            this.url = url;
        }

        @Override
        public void run() {
            if (enableDebugLogs)
                Log.i(TAG, "start downloading " + url);
            // The hash URL is the whole URL lowercased, with ".zip" replaced by ".md5";
            // "…/android.zip" becomes "…/android.md5".
            final byte[] md5data = download(url.toLowerCase(Locale.US).replace(".zip", ".md5"));
            if (md5data == null)
                Log.e(TAG, "failed to load moregames md5 hash.");
            else {
                final String md5_expected = (new String(md5data)).toLowerCase(Locale.US).trim();
                final String hash = getCachedHash();
                // If the remote hash equals the stored one, the cache is current and the zip is
                // not downloaded.
                if (md5_expected.equals(hash)) {
                    if (enableDebugLogs)
                        Log.i(TAG, "moregames hash is up to date.");
                } else {
                    final byte[] zipdata = download(url);
                    if (zipdata == null) {
                        Log.e(TAG, "failed to load moregames cache.");
                    } else {
                        // The zip is verified before the cache is touched, so a corrupt or partial
                        // download leaves the old files in place.
                        final String md5_computed = computeMd5(zipdata).toLowerCase(Locale.US).trim();
                        if (!md5_expected.equals(md5_computed)) {
                            Log.e(TAG, "md5 hash failed. Has " + md5_computed + ", expected: " + md5_expected);
                        } else {
                            // The old cache is cleared by deleting its top-level files and then
                            // the directory, and the directory is then created again empty.
                            final File cachedir = getMoreGamesCacheDir();
                            if (cachedir.exists()) {
                                final File[] files = cachedir.listFiles();
                                for (File file : files) {
                                    file.delete();
                                }
                                cachedir.delete();
                            }
                            cachedir.mkdirs();
                            try {
                                final ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipdata));
                                final byte[] buffer = new byte[1024];
                                ZipEntry entry;
                                // Writes each file entry under the cache directory. A failure on
                                // one entry is logged and the loop goes on to the next; only an
                                // IOException from reading the stream itself aborts extraction.
                                while ((entry = zip.getNextEntry()) != null) {
                                    if (!entry.isDirectory()) {
                                        try {
                                            final File file = new File(cachedir, entry.getName());
                                            // entries must stay inside the cache directory
                                            if (!file.getCanonicalPath().startsWith(cachedir.getCanonicalPath() + File.separator))
                                                throw new IOException("zip entry outside of cache directory");
                                            // Creates intermediate folders for nested entry names
                                            // such as "img/a.png".
                                            file.getParentFile().mkdirs();
                                            try (final FileOutputStream out = new FileOutputStream(file)) {
                                                while (true) {
                                                    int len = zip.read(buffer);
                                                    if (len <= 0)
                                                        break;
                                                    out.write(buffer, 0, len);
                                                }
                                            }
                                        } catch (IllegalArgumentException e) {
                                            Log.e(TAG, "store moregames zip #" + entry.getName(), e);
                                        } catch (IOException e) {
                                            Log.e(TAG, "store moregames zip #" + entry.getName(), e);
                                        }
                                    }
                                    zip.closeEntry();
                                }
                            } catch (IOException e) {
                                Log.e(TAG, "store moregames zip", e);
                                return;
                            }
                            // The md5 file is written last, so getCachedHash reports the new hash
                            // only after extraction has run. A stream-level failure returns before
                            // this step, and the next update tries again. The raw bytes are
                            // stored; getCachedHash trims them when it reads them.
                            try {
                                final FileOutputStream out = new FileOutputStream(new File(cachedir, "md5"));
                                out.write(md5data);
                                out.close();
                            } catch (IOException e) {
                                Log.e(TAG, "store moregames md5", e);
                                return;
                            }
                            if (enableDebugLogs)
                                Log.i(TAG, "stored moregames cache. hash=" + md5_computed + ", size=" + zipdata.length);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the module identifier to Unity's "hgutil::MoreGamesManager" object, which receives it
     * in its fireOnPlayButtonClicked method.
     */
    public static void fireOnPlayButtonClicked(final String moduleIdentifier) {
        UnityPlayer.UnitySendMessage("hgutil::MoreGamesManager", "fireOnPlayButtonClicked", moduleIdentifier);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onRestart() {
    }

    /**
     * While the overlay is open, focus goes back to the close button after resume, so gamepad keys
     * keep reaching its key listener.
     */
    @Override
    public void onResume() {
        if (playButton != null)
            playButton.requestFocus();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }
}
