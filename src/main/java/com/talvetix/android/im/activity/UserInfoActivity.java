/*
 * Shows the session user's profile under a collapsing app bar whose dark overlay, title and info
 * block fade as it scrolls. initScrollHeights computes the expanded and collapsed heights in
 * pixels. onOffsetChanged turns each offset into a fraction of that range, and updateHeaderAlpha
 * maps the fraction to alphas. refreshUserInfo reads UserSessionManager.getUserInfo() and fills
 * both the header and the about tab. It runs on every onResume and whenever the manager calls
 * onUserInfo. The edit button sends visitors to phone login and everyone else to the profile
 * editor.
 */
package com.talvetix.android.im.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvetix.android.im.R;
import com.talvetix.android.im.UserBaseInfo;
import com.talvetix.android.im.UserSessionManager;
import com.talvetix.android.im.util.AppUtils;
import com.talvetix.android.im.util.LayoutHelper;
import com.talvetix.android.im.view.UserInfoAboutView;
import com.talvetix.android.im.view.UserInfoGamesView;
import com.talvetix.android.im.view.tab.TabItem;
import com.talvetix.android.im.view.tab.TabPagerAdapter;
import com.talvetix.android.im.view.magicindicator.MagicIndicator;
import com.talvetix.android.im.view.magicindicator.ViewPagerHelper;
import com.talvetix.android.im.view.magicindicator.buildins.commonnavigator.CommonNavigator;
import com.talvetix.android.im.adapter.TabIndicatorAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserInfoActivity extends BaseActivity implements AppBarLayout.OnOffsetChangedListener, View.OnClickListener, UserSessionManager.UserInfoListener {

    /**
     * Black overlay above the backdrop; only its alpha changes with scrolling.
     */
    private View coverView;
    private TextView titleView;
    private ViewGroup infoLayout;
    /**
     * Pixel heights set by initScrollHeights. Their difference is the scroll range onOffsetChanged
     * divides by.
     */
    private int expandedHeight;
    private int collapsedHeight;
    private UserSessionManager userManager;
    private ViewPager pager = null;
    private UserInfoGamesView detailPage;
    private UserInfoAboutView aboutView;

    /**
     * Shared by the page adapter and the indicator adapter. Its one entry holds aboutView, so both
     * show the same single tab.
     */
    private List<TabItem> tabs = new ArrayList<>();

    /**
     * val is the collapse fraction. The overlay alpha is 120 + 100·val: 0 gives 120, 0.5 gives
     * 170, 1 gives 220. The title stays invisible up to 0.7, then takes val as its alpha. The info
     * block fades as 1 − val, so 0.5 gives 0.5, and it drops straight to 0 once val passes 0.92.
     */
    private void updateHeaderAlpha(float val) {
        coverView.setBackgroundColor(Color.argb(120 + (int) (100 * val), 0, 0, 0));

        if (val > 0.7f) {
            titleView.setAlpha(val);
        } else {
            titleView.setAlpha(0.0f);
        }

        if (val > 0.92f) {
            infoLayout.setAlpha(0.0f);
        } else {
            infoLayout.setAlpha(1.0f - val);
        }


    }

    /**
     * Only looks up the backdrop view; refreshUserInfo loads its image.
     */
    private void initBackdrop() {
        ImageView backDropView = (ImageView) findViewById(R.id.backdrop);
    }


    /**
     * The locals shadow the fields, hence the this. prefixes. The collapsed height is the toolbar
     * scroll height plus the bottom height, each passed through LayoutHelper.scaleWidth. The
     * expanded height is the scaled backdrop height plus the status bar height.
     */
    private void initScrollHeights() {
        int statusBarHeight = AppUtils.getStatusBarHeight(this);
        int collapsedHeight = getResources().getDimensionPixelSize(R.dimen.toolbar_scoll_height);
        int collapsedBottomHeight = getResources().getDimensionPixelSize(R.dimen.toolbar_scoll_bottom_height);
        int baseHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_backdrop_height);
        this.collapsedHeight = LayoutHelper.scaleWidth(collapsedHeight) + LayoutHelper.scaleWidth(collapsedBottomHeight);
        this.expandedHeight = LayoutHelper.scaleWidth(baseHeight) + statusBarHeight;
    }

    /**
     * Does nothing when the manager has no info yet. It uses titleView and aboutView, so it needs
     * onCreate to have run.
     */
    public void refreshUserInfo() {
        UserBaseInfo userBaseInfo = userManager.getUserInfo();

        if (userBaseInfo != null) {
            ImageView backDropView = (ImageView) findViewById(R.id.backdrop);
            ImageLoader.getInstance().displayImage(userBaseInfo.getIcon(), backDropView, LayoutHelper.buildOptionsWithRadius(0));

            ImageView headView = (ImageView) findViewById(R.id.id_image_user_detail_head);
            // Same icon as the backdrop but with a rounded-corner option of 200 instead of 0.
            ImageLoader.getInstance().displayImage(userBaseInfo.getIcon(), headView, LayoutHelper.buildOptionsWithRadius(200));

            TextView userNickView = (TextView) findViewById(R.id.id_text_user_detail_nick);
            userNickView.setText(userBaseInfo.getNick());
            titleView.setText(userBaseInfo.getNick());

            LinearLayout ageSexLayout = (LinearLayout) findViewById(R.id.id_layout_user_detail_label);
            TextView sexView = (TextView) findViewById(R.id.id_text_user_detail_age_sex_man);
            // Sex 1 keeps the man label; any other value hides it and switches to the woman label.
            // The age text then goes into whichever label stays visible.
            if (userBaseInfo.getSex() == 1) {
                findViewById(R.id.id_text_user_detail_age_sex_woman).setVisibility(View.GONE);
            } else {
                sexView.setVisibility(View.GONE);
                sexView = (TextView) findViewById(R.id.id_text_user_detail_age_sex_woman);
            }

            sexView.setVisibility(View.VISIBLE);

            String ageText = null;
            Date btday = userBaseInfo.getBtday();
            if (btday != null) {
                DateFormat dateFormat = DateFormat.getDateInstance();
                // The label comes from the four-digit birth year. For example, 1997 gives 9
                // and 7 ≥ 5, so "95后"; 1992 gives "90后"; 2003 gives "00后".
                int birthYear = Integer.parseInt(new SimpleDateFormat("yyyy").format(btday));

                // Birth-year decade label such as "90后" or "95后"
                ageText = (birthYear % 100) / 10 + ((((birthYear % 100) % 10) / 5) >= 1 ? "5" : "0") + "后";

                sexView.setText(ageText);
                TextView constellationView = (TextView) findViewById(R.id.id_text_user_detail_constellation);
                constellationView.setVisibility(View.VISIBLE);
                constellationView.setText(userBaseInfo.getConstellation());
                // The about tab shows the decade label followed by a space and the constellation.
                TextView aboutAge = (TextView) aboutView.findViewById(R.id.id_about_age);
                aboutAge.setText(ageText + " " + userBaseInfo.getConstellation());
            } else {
                // Without a birthday, both the about tab and the header label read 未知 and the
                // constellation label is hidden.
                TextView aboutAge = (TextView) aboutView.findViewById(R.id.id_about_age);
                aboutAge.setText("未知");
                TextView constellationView = (TextView) findViewById(R.id.id_text_user_detail_constellation);
                constellationView.setVisibility(View.GONE);
                sexView.setText("未知");
            }

            TextView levelView = (TextView) findViewById(R.id.id_text_user_detail_level);
            levelView.setText("Lv." +  userBaseInfo.getLevel());

            String city = userBaseInfo.getCity();
            // A city that is null, empty or only whitespace hides the header city label.
            if (city != null && city.trim().length() != 0) {
                TextView cityView = (TextView) findViewById(R.id.id_text_user_detail_city);
                cityView.setVisibility(View.VISIBLE);
                cityView.setText(userBaseInfo.getCity());
            }else {
                findViewById(R.id.id_text_user_detail_city).setVisibility(View.GONE);
            }

            TextView aboutNumberView = (TextView) aboutView.findViewById(R.id.id_about_number);
            // Concatenating with "" turns the number into text; setText(int) would treat it as a
            // resource id.
            aboutNumberView.setText(userBaseInfo.getUid() + "");

            TextView aboutLevelView = (TextView) aboutView.findViewById(R.id.id_about_level);
            aboutLevelView.setText(userBaseInfo.getLevel() + "");

            TextView aboutSexView = (TextView) aboutView.findViewById(R.id.id_about_sex);
            // As in the header, any sex other than 1 is shown as 女.
            aboutSexView.setText(userBaseInfo.getSex() == 1 ? "男": "女");

            TextView aboutCityView = null;
            if(userBaseInfo.getRegion() != null || userBaseInfo.getCity() != null) {
                aboutCityView = (TextView) aboutView.findViewById(R.id.id_about_city);
                // The missing one of the two is left out rather than shown as "null".
                aboutCityView.setText((userBaseInfo.getRegion() == null ? "" : userBaseInfo.getRegion() + " ") + (userBaseInfo.getCity() == null ? "" : userBaseInfo.getCity()));
            } else {
                aboutCityView = (TextView) aboutView.findViewById(R.id.id_about_city);
                aboutCityView.setText("未知");
            }

            TextView aboutAutographView = (TextView) aboutView.findViewById(R.id.id_about_autograph);
            // Only a null signature gets the default text; an empty one is shown as empty.
            aboutAutographView.setText(userBaseInfo.getSign() == null ? "还没想到特别的个性签名。" : userBaseInfo.getSign());

        }
    }

    @Override
    public void onUserInfo(UserBaseInfo userBaseInfo) {
        // The callback's argument is ignored; the manager's current info is read again instead.
        refreshUserInfo();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Closes on back-key release with the exit animation, then lets super handle the event
        // too.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                finish();
                overridePendingTransition(R.anim.activity_anim_empty, R.anim.activity_out);
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_btn_edit_user_info:
                Intent intent = null;
                // Visitors cannot edit a profile, so the same button sends them to phone login.
                if (userManager.isVisitor()) {
                    intent = new Intent(this, PhoneRegisterLoginActivity.class);
                } else {
                    intent = new Intent(this, UserInfoEditActivity.class);
                }

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_in, R.anim.activity_anim_empty);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info_detail_layout);

        userManager = UserSessionManager.getInstance(this);
        // After registering, manager updates also refresh this screen.
        userManager.addUserInfoListener(this);

        Intent intent = getIntent();
        // This extra becomes the collapsing toolbar's title below; it is null if the starter did
        // not set it.
        String userName = intent.getStringExtra("cheese_name");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setTitle("");

        AppBarLayout appbarLayout = (AppBarLayout) findViewById(R.id.appbar);
        appbarLayout.addOnOffsetChangedListener(this);

        coverView = findViewById(R.id.id_user_info_cover_view);
        titleView = (TextView) findViewById(R.id.id_user_info_title_user_name);
        infoLayout = (ViewGroup) findViewById(R.id.id_user_info_include_layout);
        pager = (ViewPager) findViewById(R.id.id_user_info_view_pager);
        detailPage = new UserInfoGamesView(this);
        aboutView = new UserInfoAboutView(this);
        tabs.add(new TabItem("关于我", aboutView));

        // The pager needs its adapter before the indicator is bound to it.
        pager.setAdapter(new TabPagerAdapter(tabs));

        MagicIndicator magicIndicator = (MagicIndicator) findViewById(R.id.id_user_info_magic_indicator);
        magicIndicator.setBackgroundColor(Color.TRANSPARENT);
        CommonNavigator commonNavigator = new CommonNavigator(this);
        TabIndicatorAdapter indicatorAdapter = new TabIndicatorAdapter(pager, tabs);
        indicatorAdapter.setIndicatorColor(getResources().getColor(R.color.main_color));
        indicatorAdapter.setSelectedColor(getResources().getColor(R.color.main_color));
        indicatorAdapter.setNormalColor(Color.parseColor("#AA000000"));
        indicatorAdapter.setTextSize(14);
        commonNavigator.setAdapter(indicatorAdapter);
        magicIndicator.setNavigator(commonNavigator);
        ViewPagerHelper.bind(magicIndicator, pager);

        CollapsingToolbarLayout toolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        toolbarLayout.setTitle(userName);
        // Starts with the woman label hidden; refreshUserInfo decides which sex label to show.
        findViewById(R.id.id_text_user_detail_age_sex_woman).setVisibility(View.GONE);
        findViewById(R.id.id_btn_edit_user_info).setOnClickListener(this);
        initBackdrop();
        // Heights are read from resources only after the layout is set.
        initScrollHeights();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated; returning true still lets the options menu be shown.
        return true;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The offset is negative while collapsing. With an expanded height of 600 and a collapsed
        // height of 200, an offset of −200 gives 200/400 = 0.5.
        float val = Math.abs(verticalOffset) / ((float)(this.expandedHeight - this.collapsedHeight));
        updateHeaderAlpha(val);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.activity_anim_empty, R.anim.activity_out);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here brings the views back in line with the manager's info each time the
        // screen returns to the front.
        refreshUserInfo();
    }
}
