/*
 * Decides in onCreate whether onboarding should appear, then runs a single-card pager over three
 * parallel lists that loadPages fills from the config. currentPage is the one shared cursor:
 * showPage sets it and redraws every view from it, while the Back and Next buttons, onBackPressed
 * and onSaveInstanceState read it. Skip, Next on the last page, Back on page one after login, and
 * the case with nothing to show all go through onboardingDone, which writes the seen flag before
 * routing onward. Back on page one outside the login flow closes with a plain finish.
 */
package pelvara.com.apppoweredby_android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

/**
 * Post-login onboarding (config "post login onboarding" enabled), started by LoginActivity with
 * nav_id = 1 after a successful login. Shown once per install: the SharedPreferences boolean
 * "have_seen_post_login_onboarding" records it, and later logins pass straight through to
 * MainActivity. Pages come from AppConfig.getApp_PostLoginOnboardingPages() and are shown as a
 * card with a progress bar and Back / Next / Get started buttons. With nav_id 1 the end is
 * MainActivity on a cleared task; with any other nav_id the screen just closes.
 */
public class OnboardingStyle2Activity extends PelvaRaActivity {

    private static String TAG = "OnboardingStyle2Activity";
    private static final String PREFS_NAME = "com.pelvara.quickcheck_android.SharedPrefs";
    private static final String SEEN_KEY = "have_seen_post_login_onboarding";
    /**
     * Bundle key under which onSaveInstanceState keeps currentPage so a recreated activity reopens
     * on the same page.
     */
    private static final String PAGE_KEY = "onboardingStyle2PageKey";

    private Context mContext;
    private Date lastOnActivityDate;
    private int navId;

    /**
     * Parallel lists: index i of each holds the title, text and image of page i. loadPages adds to
     * all three together, so they always have the same length.
     */
    private ArrayList<String> pageTitles;
    private ArrayList<String> pageTexts;
    private ArrayList<String> pageImages;
    /**
     * Zero-based index into the page lists. The button handlers, onBackPressed and the restore
     * clamp keep it within 0 to size - 1.
     */
    private int currentPage;

    private ImageView mImageView;
    private TextView mTitleTextView;
    private TextView mTextTextView;
    private TextView mCountTextView;
    private ProgressBar mProgressBar;
    private Button mBackButton;
    private Button mNextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same colour tints the status bar here and the header further down.
        int navColor = AppConfig.Instance(this).getApp_NavBackgroundColor();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(navColor);

            View view = window.getDecorView();
            int flags = view.getSystemUiVisibility();
            // A light style means light status icons, so the flag that asks for dark icons is
            // cleared. The heading text further down follows the same rule and turns white.
            if (AppConfig.Instance(this).isApp_NavCommonUseLightStatusStyle()) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            view.setSystemUiVisibility(flags);
        } else {
            // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23, so earlier versions get a
            // fixed theme instead of a tinted bar.
            setTheme(R.style.AppThemeOldFull);
        }

        mContext = this;
        // A missing extra reads as 0, which skips the seen check and ends with a plain close
        // instead of opening MainActivity.
        navId = getIntent().getIntExtra("nav_id", 0);

        if (lastOnActivityDate == null) {
            lastOnActivityDate = new Date();
            Application_PoweredBy.onUserInteraction(lastOnActivityDate);
        }

        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Pages must be loaded before the check below, because an empty page list also ends the
        // screen at once.
        loadPages();
        // The seen flag only short-circuits the post-login entry (nav_id 1). With zero pages, any
        // entry passes straight through, and the flag is still written.
        if ((navId == 1 && prefs.getBoolean(SEEN_KEY, false)) || pageTitles.size() == 0) {
            Log.d(TAG, "already seen or no pages: straight on");
            onboardingDone();
            return;
        }

        // The layout is inflated only after the early return, so the skip path never builds views.
        // showPage and the listeners below depend on the views found after this.
        setContentView(R.layout.base_activity_onboarding_style2);

        currentPage = 0;
        if (savedInstanceState != null) {
            // Clamped to the last page in case the list is shorter than when the state was saved.
            // For example, a saved 4 with 3 pages gives 2. pageTitles is non-empty here, so size -
            // 1 is at least 0.
            currentPage = Math.min(savedInstanceState.getInt(PAGE_KEY, 0), pageTitles.size() - 1);
        }

        View header = findViewById(R.id.onboarding2_header_layout);
        header.setBackgroundColor(navColor);
        TextView headingTextView = (TextView) findViewById(R.id.onboarding2_heading_textview);
        headingTextView.setText(AppConfig.Instance(mContext).getApp_AlertMainTitle());
        headingTextView.setTextColor(AppConfig.Instance(mContext).isApp_NavCommonUseLightStatusStyle() ? Color.WHITE : Color.BLACK);

        mImageView = (ImageView) findViewById(R.id.onboarding2_image_imageview);
        mTitleTextView = (TextView) findViewById(R.id.onboarding2_title_textview);
        mTextTextView = (TextView) findViewById(R.id.onboarding2_text_textview);
        mCountTextView = (TextView) findViewById(R.id.onboarding2_count_textview);
        mProgressBar = (ProgressBar) findViewById(R.id.onboarding2_progressbar);
        // The maximum is the page count and showPage sets progress to index + 1. With 4 pages, the
        // first page shows 1 of 4 and the last fills the bar.
        mProgressBar.setMax(pageTitles.size());
        // SRC_IN replaces the bar's own colour with the configured indicator colour while keeping
        // its shape.
        mProgressBar.getProgressDrawable().setColorFilter(AppConfig.Instance(mContext).getApp_IndicatorViewColor(), PorterDuff.Mode.SRC_IN);

        mBackButton = (Button) findViewById(R.id.onboarding2_back_button);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guard against going below page 0. The button is also hidden on the first page by
                // showPage.
                if (currentPage > 0) {
                    showPage(currentPage - 1);
                }
            }
        });

        mNextButton = (Button) findViewById(R.id.onboarding2_next_button);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last page, Next acts as Get started and ends onboarding.
                if (currentPage < pageTitles.size() - 1) {
                    showPage(currentPage + 1);
                } else {
                    onboardingDone();
                }
            }
        });

        Button skipButton = (Button) findViewById(R.id.onboarding2_skip_button);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onboardingDone();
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
    public void onUserInteraction() {
        Log.d(TAG, "onUserInteraction");
        lastOnActivityDate = new Date();
        Application_PoweredBy.onUserInteraction(lastOnActivityDate);
    }

    @Override
    public void onBackPressed() {
        // The system Back key steps back through pages first, like the on-screen Back button.
        if (currentPage > 0) {
            showPage(currentPage - 1);
        } else if (navId == 1) {
            // after login this is the only screen of the task: Back counts as skipping
            onboardingDone();
        } else {
            // This path does not write the seen flag.
            finish();
        }
    }

    /**
     * Pages come from the config: objects with "title", "text" and "image" (an http(s) URL or a
     * file:///android_asset/ path, loaded with Glide). Empty pages are skipped.
     */
    private void loadPages() {
        // Fresh lists on every call, so reloading never appends to old pages.
        pageTitles = new ArrayList<String>();
        pageTexts = new ArrayList<String>();
        pageImages = new ArrayList<String>();

        JSONArray pages = AppConfig.Instance(mContext).getApp_PostLoginOnboardingPages();
        // Without a pages array the lists stay empty and onCreate ends the screen.
        if (pages == null) {
            return;
        }
        for (int i = 0; i < pages.length(); i++) {
            // Entries that are not JSON objects are skipped and do not take up a page.
            JSONObject page = pages.optJSONObject(i);
            if (page == null) {
                continue;
            }
            String title = page.optString("title", "");
            String text = page.optString("text", "");
            String image = page.optString("image", "");
            // A page is dropped only when all three fields are empty. A page with only an image is
            // kept.
            if (title.length() == 0 && text.length() == 0 && image.length() == 0) {
                continue;
            }
            pageTitles.add(title);
            pageTexts.add(text);
            pageImages.add(image);
        }
    }

    private void showPage(int index) {
        // Set first, since the handlers and onSaveInstanceState read the cursor rather than the
        // views.
        currentPage = index;

        mTitleTextView.setText(pageTitles.get(index));
        // GONE removes the empty title's space so the text moves up.
        mTitleTextView.setVisibility(pageTitles.get(index).length() > 0 ? View.VISIBLE : View.GONE);
        mTextTextView.setText(pageTexts.get(index));
        mTextTextView.setVisibility(pageTexts.get(index).length() > 0 ? View.VISIBLE : View.GONE);

        String image = pageImages.get(index);
        if (image.length() > 0) {
            mImageView.setVisibility(View.VISIBLE);
            Glide.with(mContext).load(image).into(mImageView);
        } else {
            // Clears the previous page's picture, since the same ImageView serves every page.
            mImageView.setImageDrawable(null);
            mImageView.setVisibility(View.GONE);
        }

        mProgressBar.setProgress(index + 1);
        // Passes a one-based position and the total, for example 2 and 4 for the second of four
        // pages.
        mCountTextView.setText(getString(R.string.onboarding2_count_string, index + 1, pageTitles.size()));

        boolean last = (index == pageTitles.size() - 1);
        mNextButton.setText(last ? R.string.onboarding2_get_started_string : R.string.onboarding_next_string);
        // INVISIBLE instead of GONE keeps the Back button's space in the layout on page one.
        mBackButton.setVisibility(index > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    private void onboardingDone() {
        // The flag is written on every call, for any nav_id. apply() saves in the background.
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SEEN_KEY, true);
        editor.apply();

        if (navId == 1) {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TASK with NEW_TASK makes MainActivity the only activity in the task, so Back
            // from it cannot return to login or this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        // Runs in both branches. Outside the login flow, closing simply returns to the caller.
        finish();
    }
}
