package pelvara.com.apppoweredby_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Shared steps of the shell tests: a fresh session, logging in, the WebView's network side, menu taps. */
public abstract class ShellTestBase extends AppTestBase {

    protected String site() {
        return "http://" + backend.domain();
    }

    protected void config(Object... keyValues) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            json.put((String) keyValues[i], keyValues[i + 1]);
        }
        AppConfig.Instance(app).setConfigFromData(json);
    }

    /** The connectivity check pings this host: a name that does not resolve means offline. */
    protected void setOffline(boolean offline) throws Exception {
        config("APIConnectivityString", offline ? "http://offline.invalid" : "http://127.0.0.1");
    }

    /** Logs in on the login screen and returns the main screen it opens. */
    protected ActivityController<MainActivity> login(String identity, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username_editText)).setText(identity);
        ((EditText) login.findViewById(R.id.login_password_editText)).setText(password);
        login.findViewById(R.id.login_login_button).performClick();
        return next(MainActivity.class);
    }

    /** Waits for the app to start this activity (skipping others) and creates it. */
    protected <T extends Activity> ActivityController<T> next(Class<T> type) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                found[0] = i;
            }
            return found[0] != null;
        });
        return Robolectric.buildActivity(type, found[0]).setup();
    }

    /** Next started activity intent of this class or action, skipping others; null if none. */
    protected Intent started(String classOrAction) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            String name = i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
            if (classOrAction.equals(name)) {
                return i;
            }
        }
        return null;
    }

    /**
     * Does what the WebView's network side does for the URL the app last loaded: onPageStarted,
     * fetch with the session cookie, redirects offered to shouldOverrideUrlLoading, onPageFinished.
     * Returns the page text ("" when the client took over a redirect).
     */
    protected String load(WebView view) throws Exception {
        WebViewClient client = shadowOf(view).getWebViewClient();
        String url = shadowOf(view).getLastLoadedUrl();
        client.onPageStarted(view, url, null);
        for (int hops = 0; hops < 5; hops++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                c.setRequestProperty("Cookie", cookie);
            }
            int status = c.getResponseCode();
            if (status / 100 == 3) {
                url = new URI(url).resolve(c.getHeaderField("Location")).toString();
                if (client.shouldOverrideUrlLoading(view, url)) {
                    return "";
                }
                continue;
            }
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            client.onPageFinished(view, url);
            return out.toString(StandardCharsets.UTF_8);
        }
        throw new AssertionError("too many redirects");
    }

    /** Taps a link in the page: the client decides; if it lets the WebView go, the page loads. */
    protected boolean tapLink(WebView view, String url) {
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /** Taps the menu row with this title, as a finger on the list would. */
    protected void tapRow(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((ModuleData) list.getAdapter().getItem(i)).title)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no menu row " + title);
    }
}
