/*
 * Shows a four-page swipeable tutorial whose bottom indicator image follows the selected page,
 * then records that the tutorial has been seen when the screen closes. onCreate wires the views
 * and the pager, and onResume opens the provider dialog on a launch flagged first_tutorial. Both
 * click handlers, like any other close, go through the overridden finish(), which stores the
 * firstStartUp preference and picks the result code. On a first_tutorial launch with no network,
 * finish() needs two calls: the first sets NG and shows a go-back dialog, and the second really
 * closes.
 */
package com.velranor.android.SakuraKaika.activitys;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.R;

public class TutorialActivity extends AppBaseActivity {

    ViewPager mTutorialPager;
    ImageView mPageCtrol;
    // Activityのライフサイクル

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        instance = this;

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first_tutorial extra marks the launch that follows first start-up; finish() reads
        // the same extra to decide whether a missing network blocks closing.
        if (getIntent().getBooleanExtra("first_tutorial", false)) {
            checkProviderDialog(true);
        }

    }

    private void init() {

        mTutorialPager = findViewById(R.id.tutorial_pager);
        mPageCtrol = findViewById(R.id.bottom_page_ctrl_img);

        makePager();

    }

    private void makePager() {
        TutorialPagerAdapter tutorialPagerAdapter = new TutorialPagerAdapter();
        mTutorialPager.setAdapter(tutorialPagerAdapter);

        // ViewPager does not report the starting page 0 as selected, so the indicator keeps
        // whatever image the layout gives it until the first swipe.
        mTutorialPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int pos) {
                // Positions match the adapter's four pages; any other position leaves the
                // indicator image unchanged.
                switch (pos) {
                    case 0:
                        mPageCtrol.setImageResource(R.drawable.ic_page1);
                        break;
                    case 1:
                        mPageCtrol.setImageResource(R.drawable.ic_page2);
                        break;
                    case 2:
                        mPageCtrol.setImageResource(R.drawable.ic_page3);
                        break;
                    case 3:
                        mPageCtrol.setImageResource(R.drawable.ic_page4);
                        break;
                }
            }
        });
    }

    class TutorialPagerAdapter extends PagerAdapter {
        final LayoutInflater mLayoutInflater;

        public TutorialPagerAdapter() {
            this.mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Fixed page count; the switches in instantiateItem and onPageSelected cover exactly
            // positions 0 to 3, so changing this count means adding cases to both.
            return 4;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // レイアウトXMLからViewを生成し、pagerImgに設定。
            final View view = mLayoutInflater.inflate(R.layout.pager_tutorial, null);
            ImageView pagerImg = view.findViewById(R.id.pager_img);
            // Hidden on every new page so that only the last page, case 3, turns the start button
            // back on.
            view.findViewById(R.id.start_btn).setVisibility(View.GONE);

            switch (position) {
                case 0:
                    pagerImg.setImageResource(R.drawable.img_tutorial1);
                    break;
                case 1:
                    pagerImg.setImageResource(R.drawable.img_tutorial2);
                    break;
                case 2:
                    pagerImg.setImageResource(R.drawable.img_tutorial3);
                    break;

                case 3:
                    pagerImg.setImageResource(R.drawable.img_tutorial4);
                    view.findViewById(R.id.start_btn).setVisibility(View.VISIBLE);
                    break;
            }

            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so a page matches only when
            // it is that same view object.
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    public void onClickStart(View view) {

        finish();

    }

    public void onClickCloseButton(View view) {
        finish();
    }

    /**
     * Set by the first blocked close, so a later call to finish() goes straight to super.finish()
     * instead of showing the dialog again.
     */
    boolean finishFlag = false;
    /**
     * The preference is written on every call, including a blocked one, so the tutorial counts as
     * seen even when the screen stays open.
     */
    @Override
    public void finish() {
        ((AppApplication) getApplication()).setPrefInteger("firstStartUp", 1);

        // Closing is only held back when both hold: this is the first-run tutorial and the app
        // reports no network connection right now.
        if (getIntent().getBooleanExtra("first_tutorial", false) && !((AppApplication) getApplication()).isNetworkConnectionNow()) {

            if (finishFlag) {
                super.finish();
                return;
            }
            finishFlag = true;
            setResult(NG);
            showDialog(getString(R.string.is_not_network_alert_text), CustomDialogFragment.DialogType.kDialogGoBack, this);
            return;
        }

        setResult(OK);
        super.finish();
    }
}
