/*
 * Sets up the login options screen. On API 23 and newer, the status bar is made transparent with
 * the content drawn underneath it, and its icon style is chosen from AppConfig. Older versions get
 * a full-screen theme instead. The layout is then inflated, AppConfig styles its root view, and
 * the login button is wired to open LoginActivity.
 */
package pelvara.com.apppoweredby_android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

/** Screen offering the login options. Its "Login" button opens the LoginActivity.
 */

public class LoginOptionsActivity extends PelvaRaActivity {
    private static String TAG = LoginOptionsActivity.class.getSimpleName();
    private Context mContext;

    private Button mLogInButton;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


            // Draw a transparent status bar over the content
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                Window window = this.getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

                // Read back the flags just set so the light-bar bit below is added or removed
                // without losing the layout flags.
                int mSystemUiFlags = window.getDecorView().getSystemUiVisibility();

                // A true setting clears SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, so the icons are light; a
                // false setting sets it, so the icons are dark.
                window.getDecorView().setSystemUiVisibility
                        (AppConfig.Instance(this).isApp_LoginOptionsUseLightStatusStyle() ?
                                mSystemUiFlags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : mSystemUiFlags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

            } else {
                // The theme must be set before setContentView below so that the inflated layout
                // picks it up.
                setTheme(R.style.AppThemeOldFull);
            }

        setContentView(R.layout.base_activity_login_options);

        mContext = this;


        // Styling needs the root view, so it can only run after setContentView.
        AppConfig.Instance(mContext).styleLoginOptions(findViewById(R.id.activity_login_options), this);

        mLogInButton = (Button) findViewById(R.id.login_options_login_button);

        mLogInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    Intent intent = new Intent(LoginOptionsActivity.this, LoginActivity.class);
                    // If a LoginActivity is already in the task, the activities above it are
                    // finished, so repeated taps don't stack more screens.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
            }
        });


    }


}
