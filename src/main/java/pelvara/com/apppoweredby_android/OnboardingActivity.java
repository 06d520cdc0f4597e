/*
 * Walks the user through the configured onboarding pages inside one activity. onCreate loads the
 * pages, wires the buttons and an activity-wide fling detector, then calls showPage for the
 * current index. currentPage is the shared state: Next, flings and back all change it through
 * showPage, and it survives recreation through the saved bundle. onboardingDone is the exit that
 * writes the seen flag and, for the first-run entry, starts the next screen before finishing.
 */
package pelvara.com.apppoweredby_android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

/**
 * Pre-login onboarding (config "on boarding" enabled). Started by SplashActivity on the first run
 * (extra nav_id = 1) and by the main web view's /xxopenonboardingxx hook (nav_id = 0). Shows the
 * pages of AppConfig.getApp_OnBoardingPages() one at a time (Next / Skip buttons, swipe left and
 * right), then records the SharedPreferences boolean "have_seen_onboarding" that the splash reads.
 * With nav_id 1 it then carries on with the start flow as the splash would (lock screen / confirm
 * user / main screen for a logged-in user, else welcome / login options / login); with nav_id 0 it
 * just closes.
 */
public class OnboardingActivity extends PelvaRaActivity {

    private static String TAG = "OnboardingActivity";
    /**
     * The file name and key must stay equal to those used wherever the flag is read, or the seen
     * state is lost and onboarding shows again.
     */
    private static final String PREFS_NAME = "com.pelvara.quickcheck_android.SharedPrefs";
    private static final String SEEN_KEY = "have_seen_onboarding";
    /**
     * Bundle key for currentPage, so a rotation or recreation reopens the same page.
     */
    private static final String PAGE_KEY = "onboardingPageKey";

    private Context mContext;
    /**
     * Time of the latest interaction, passed on to Application_PoweredBy on create and on every
     * touch or key.
     */
    private Date lastOnActivityDate;
    /**
     * Read from the intent with a default of 0, so a missing extra takes the close-only path; only
     * 1 continues the start flow.
     */
    private int navId;

    /**
     * The three lists are filled together and always have the same length; index i in each belongs
     * to the same page, and pageTitles.size() serves as the page count.
     */
    private ArrayList<String> pageTitles;
    private ArrayList<String> pageTexts;
    private ArrayList<String> pageImages;
    private int currentPage;

    private ImageView mImageView;
    private TextView mTitleTextView;
    private TextView mTextTextView;
    private TextView mDotsTextView;
    private Button mSkipButton;
    private Button mNextButton;
    /**
     * Stays null when there are no pages, because onCreate returns before creating it;
     * dispatchTouchEvent checks for that.
     */
    private GestureDetector mGestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One color drives the status bar, the page background and, through contrastTextColor, the
        // text color.
        int backgroundColor = AppConfig.Instance(this).getApp_SplashBackgroundColor();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(backgroundColor);

            View view = window.getDecorView();
            int flags = view.getSystemUiVisibility();
            // With the light style set, the light-status-bar flag is cleared so the system draws
            // light icons; otherwise it draws dark icons for a light background.
            if (AppConfig.Instance(this).isApp_SplashUseLightStatusStyle()) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            view.setSystemUiVisibility(flags);
        } else {
            setTheme(R.style.AppThemeOldFull);
        }
        setContentView(R.layout.base_activity_onboarding);

        mContext = this;

        // A fresh instance always has a null date here, so opening the screen counts as an
        // interaction.
        if (lastOnActivityDate == null) {
            lastOnActivityDate = new Date();
            Application_PoweredBy.onUserInteraction(lastOnActivityDate);
        }

        navId = getIntent().getIntExtra("nav_id", 0);

        loadPages();
        // With no usable pages the screen finishes at once, still marking onboarding as seen; the
        // return keeps showPage from indexing empty lists.
        if (pageTitles.size() == 0) {
            Log.d(TAG, "no onboarding pages configured");
            onboardingDone();
            return;
        }

        currentPage = 0;
        if (savedInstanceState != null) {
            // Clamped in case fewer pages load than before: a saved index of 4 with 3 pages gives
            // 2.
            currentPage = Math.min(savedInstanceState.getInt(PAGE_KEY, 0), pageTitles.size() - 1);
        }

        int textColor = contrastTextColor(backgroundColor);
        findViewById(R.id.onboarding_parent_layout).setBackgroundColor(backgroundColor);

        mImageView = (ImageView) findViewById(R.id.onboarding_image_imageview);
        mTitleTextView = (TextView) findViewById(R.id.onboarding_title_textview);
        mTextTextView = (TextView) findViewById(R.id.onboarding_text_textview);
        mDotsTextView = (TextView) findViewById(R.id.onboarding_dots_textview);
        mTitleTextView.setTextColor(textColor);
        mTextTextView.setTextColor(textColor);
        mDotsTextView.setTextColor(AppConfig.Instance(mContext).getApp_IndicatorViewColor());

        mSkipButton = (Button) findViewById(R.id.onboarding_skip_button);
        mSkipButton.setTextColor(textColor);
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onboardingDone();
            }
        });

        mNextButton = (Button) findViewById(R.id.onboarding_next_button);
        mNextButton.setTextColor(textColor);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last page Next acts as Done.
                if (currentPage < pageTitles.size() - 1) {
                    showPage(currentPage + 1);
                } else {
                    onboardingDone();
                }
            }
        });

        mGestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || e2 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // Thresholds are raw px, not dp. A fling counts only if mostly horizontal, over
                // 100 px and faster than 100 px/s: dx = -150, dy = 40 moves to the next page.
                if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > 100 && Math.abs(velocityX) > 100) {
                    // A left fling advances and a right fling goes back; at either end nothing
                    // happens, with no wrap-around.
                    if (dx < 0 && currentPage < pageTitles.size() - 1) {
                        showPage(currentPage + 1);
                        return true;
                    } else if (dx > 0 && currentPage > 0) {
                        showPage(currentPage - 1);
                        return true;
                    }
                }
                return false;
            }
        });

        showPage(currentPage);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(PAGE_KEY, currentPage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every touch before the child views, so flings work over the image and
        // buttons too, while the event still reaches them as usual.
        if (mGestureDetector != null) {
            mGestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onUserInteraction() {
        Log.d(TAG, "onUserInteraction");
        lastOnActivityDate = new Date();
        Application_PoweredBy.onUserInteraction(lastOnActivityDate);
    }

    @Override
    public void onBackPressed() {
        // Back steps to the previous page before it leaves the screen.
        if (pageTitles != null && currentPage > 0) {
            showPage(currentPage - 1);
        } else {
            // leaving the first page does not count as seen: the splash shows it again next time
            finish();
        }
    }

    //----------------------------------------------------------------------------------------------
    //  PAGES
    //----------------------------------------------------------------------------------------------

    /**
     * Pages come from the config: objects with "title", "text" and "image" (an http(s) URL or a
     * file:///android_asset/ path, loaded with Glide). Pages without title, text and image are
     * skipped.
     */
    private void loadPages() {
        pageTitles = new ArrayList<String>();
        pageTexts = new ArrayList<String>();
        pageImages = new ArrayList<String>();

        JSONArray pages = AppConfig.Instance(mContext).getApp_OnBoardingPages();
        // A missing config array leaves the lists empty, which onCreate treats as no pages.
        if (pages == null) {
            return;
        }
        for (int i = 0; i < pages.length(); i++) {
            // Entries that are not JSON objects yield null and are skipped.
            JSONObject page = pages.optJSONObject(i);
            if (page == null) {
                continue;
            }
            // Missing keys become empty strings, so a page needs only one of the three fields:
            // {"image": ...} alone is kept, with title and text hidden later.
            String title = page.optString("title", "");
            String text = page.optString("text", "");
            String image = page.optString("image", "");
            if (title.length() == 0 && text.length() == 0 && image.length() == 0) {
                continue;
            }
            // Added to all three lists together to keep their indices aligned.
            pageTitles.add(title);
            pageTexts.add(text);
            pageImages.add(image);
        }
    }

    private void showPage(int index) {
        // Set first, so the button and fling handlers read the index now shown.
        currentPage = index;

        mTitleTextView.setText(pageTitles.get(index));
        // GONE lets the layout close up around a missing title or text.
        mTitleTextView.setVisibility(pageTitles.get(index).length() > 0 ? View.VISIBLE : View.GONE);
        mTextTextView.setText(pageTexts.get(index));
        mTextTextView.setVisibility(pageTexts.get(index).length() > 0 ? View.VISIBLE : View.GONE);

        String image = pageImages.get(index);
        if (image.length() > 0) {
            mImageView.setVisibility(View.VISIBLE);
            Glide.with(mContext).load(image).into(mImageView);
        } else {
            // Clearing the drawable stops the previous page's picture from lingering; INVISIBLE
            // keeps its space, so the text does not jump between pages.
            mImageView.setImageDrawable(null);
            mImageView.setVisibility(View.INVISIBLE);
        }

        // One dot per page, filled for the current one and hollow otherwise, two spaces apart: 3
        // pages at index 1 give "○  ●  ○".
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < pageTitles.size(); i++) {
            if (i > 0) {
                dots.append("  ");
            }
            dots.append(i == index ? "\u25CF" : "\u25CB");
        }
        mDotsTextView.setText(dots.toString());

        // On the last page Next reads Done and Skip is hidden, keeping its place in the layout.
        boolean last = (index == pageTitles.size() - 1);
        mNextButton.setText(last ? R.string.onboarding_done_string : R.string.onboarding_next_string);
        mSkipButton.setVisibility(last ? View.INVISIBLE : View.VISIBLE);
    }

    //----------------------------------------------------------------------------------------------
    //  DONE
    //----------------------------------------------------------------------------------------------

    private void onboardingDone() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SEEN_KEY, true);
        // apply writes to disk in the background, but the new value is visible at once to later
        // reads of the same preferences.
        editor.apply();

        // The next screen is started before finish, so the task is not left without an activity.
        if (navId == 1) {
            continueStartFlow();
        }
        finish();
    }

    /**
     * What SplashActivity.actionMoveOn does once onboarding has been seen (no push extras reach
     * this screen).
     */
    private void continueStartFlow() {
        UserSingleton user = UserSingleton.Instance(mContext.getApplicationContext());
        AppConfig config = AppConfig.Instance(mContext);

        // A logged-in user goes to the lock screen first if biometrics are on, then to user
        // confirmation, then to the first module or the main screen.
        if (user.isThereALoggedInUser()) {
            if (config.isApp_BiometricsScreenEnabled()) {
                Intent intent = new Intent(this, LockScreenActivity.class);
                intent.putExtra("fromSplash", true);
                startActivity(intent);
            } else if (config.isApp_ConfirmUserEnabled()) {
                Intent intent = new Intent(this, UserConfirmActivity.class);
                // Clearing the task makes user confirmation the root, so back cannot return to
                // onboarding.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                ArrayList<ModuleData> theModules = new ArrayList<ModuleData>(user.getModuleArray());
                // Routing by the first module only: a native first module goes through the
                // config's navigation, anything else opens MainActivity.
                if (theModules.size() > 0 && theModules.get(0).nativeModule > 0) {
                    config.handleNonMainScreenMenuNavigation(mContext, theModules.get(0));
                } else {
                    startActivity(new Intent(this, MainActivity.class));
                }
            }
        } else if (config.isApp_WelcomeEnabled()) {
            startActivity(new Intent(this, WelcomeActivity.class));
        } else if (config.isApp_LoginOptionsEnabled()) {
            Intent intent = new Intent(this, LoginOptionsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Black or white, whichever reads better on the given background.
     */
    private static int contrastTextColor(int background) {
        // Weighted luma in 0..1: white gives 1.0 and black text, mid grey (128,128,128) gives
        // about 0.50 and white text.
        double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background)
                + 0.114 * Color.blue(background)) / 255.0;
        return (luminance > 0.6) ? Color.BLACK : Color.WHITE;
    }
}
