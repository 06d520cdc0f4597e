package pelvara.com.apppoweredby_android;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * The web side shared by the barcode and number scanner modules: pages of the user's domain load
 * in the module's WebView, tel: links dial, other links open in the browser, and a redirect to the
 * session renewal URL logs in again with the saved credentials and reloads the page asked for.
 */
class ModulePageWebViewClient extends WebViewClient {

    private final PelvaRaActivity mActivity;
    private final WebView mWebView;
    private final ProgressBar mSpinner;
    // the last page of the domain asked for, reloaded after a session renewal
    String lastAttemptedUrl = "";

    ModulePageWebViewClient(PelvaRaActivity activity, WebView webView, ProgressBar spinner) {
        mActivity = activity;
        mWebView = webView;
        mSpinner = spinner;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
        if (urlStr.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(urlStr));
            mActivity.startActivity(intent);
            return true;
        }
        String currentDomain = UserSingleton.Instance(mActivity.getApplicationContext()).getDomain();
        String urlHost = Uri.parse(urlStr).getAuthority();
        boolean isInDomain = urlHost != null && urlHost.equals(currentDomain);

        if (urlStr.contains(AppConfig.Instance(mActivity).getApp_MainSessionRenewalCatch())) {
            // session expired: log in again, then reload the page that was asked for
            refreshLoginUser(UserSingleton.Instance(mActivity.getApplicationContext()).getUserCredentials());
            return true;
        }
        if (!isInDomain) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
            mActivity.startActivity(browserIntent);
            return true;
        }
        lastAttemptedUrl = urlStr;
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
        mSpinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        mSpinner.setVisibility(View.INVISIBLE);
    }

    private void refreshLoginUser(UserCredentials cred) {
        LoginTask loginTask = new LoginTask() {
            @Override
            protected void onPostExecute(LoginResponseResult result) {
                if (result.succeeded) {
                    if (result.requiresLocationPermissions) {
                        mActivity.checkPermissionLocation(mActivity);
                    }
                    UserSingleton.Instance(mActivity.getApplicationContext()).setLoginValues(result.userName, result.cred.domain, result.cred.password, result.firstName, result.lastName, result.modules, result.rawModules, result.userid, result.jwt, result.picture, result.email);
                    mWebView.loadUrl(lastAttemptedUrl);
                } else {
                    mSpinner.setVisibility(View.INVISIBLE);
                }
            }
        };
        loginTask.execute(cred);
    }
}
