/*
 * Shows help as swipeable pages with a circle indicator, with a message dialog opened on top.
 * onCreate reads the "first" extra, builds HelpPagerAdapter over PAGES, links the indicator to the
 * pager and shows HelpDialog. HelpPagerAdapter creates one HelpPage fragment per row of PAGES, and
 * each page renders its title and text in the app font. Page changes pass through the indicator to
 * HelpPageChangeListener, which sets the window title. onDestroy dismisses the dialog if it is
 * still showing.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import ir.zendatia.papillon.papillonsmsbank.dialogs.D_Message;

public class Help extends FragmentActivity {

    HelpPagerAdapter pagerAdapter;

    HelpDialog helpDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.a_help);

        // Stays false when the intent has no extras, has no "first" key, or reading it throws.
        boolean firstTime = false;

        try {

            Intent i = getIntent();

            if (i.getExtras() != null)
                firstTime = i.getExtras().getBoolean("first");

        } catch (Exception ex) {

        }

        this.pagerAdapter = new HelpPagerAdapter(getSupportFragmentManager());

        ViewPager myPager = (ViewPager) findViewById(R.id.myViewPager);
        myPager.setAdapter(this.pagerAdapter);

        CirclePageIndicator circleIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        circleIndicator.setViewPager(myPager);

        // Page changes reach HelpPageChangeListener through the indicator, which is attached to
        // the pager.
        circleIndicator.setOnPageChangeListener(new HelpPageChangeListener(this));

        HelpDialog hp = new HelpDialog(this, firstTime);
        // A transparent window background leaves only the dialog's own layout visible.
        hp.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        hp.show();
        this.helpDialog = hp;

    }

    @Override
    protected void onDestroy() {
        // Dismissing a dialog that is still showing before the activity goes away keeps its window
        // from outliving the activity.
        if (this.helpDialog != null && this.helpDialog.isShowing())
            this.helpDialog.dismiss();
        this.helpDialog = null;
        super.onDestroy();
    }

    /** The help pages, one title and one text each. */
    static final String[][] PAGES = {
            {"دسته بندی ها", "پیامک ها در دسته های گوناگون چیده شده اند. یک دسته را لمس کنید تا پیامک های آن را ببینید."},
            {"پیامک ها", "با لمس یک پیامک می توانید آن را کپی کنید، بفرستید یا به منتخب ها بیفزایید."},
            {"ارسال پیامک", "پیامک های خود را از بخش ارسال پیامک برای ما بفرستید تا پس از بررسی در برنامه قرار بگیرند."},
            {"تنظیمات", "نوع، اندازه و رنگ قلم و درست نمایی حروف را در تنظیمات انتخاب کنید."},
    };

    /**
     * Page count equals the number of rows in PAGES, and position i yields a new HelpPage for row
     * i.
     */
    static class HelpPagerAdapter extends FragmentPagerAdapter {

        HelpPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return HelpPage.newInstance(position);
        }

        @Override
        public int getCount() {
            return PAGES.length;
        }
    }

    /** One help page: its title and text in the chosen font. */
    public static class HelpPage extends Fragment {

        /**
         * The index goes into the arguments bundle, which the fragment manager keeps when it
         * recreates the fragment.
         */
        static HelpPage newInstance(int index) {
            HelpPage page = new HelpPage();
            Bundle args = new Bundle();
            args.putInt("index", index);
            page.setArguments(args);
            return page;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.b_help_page, container, false);
            // Row chosen by the stored index: element 0 is the title and element 1 is the text.
            String[] page = PAGES[getArguments().getInt("index")];
            Typeface font = Typeface.createFromAsset(inflater.getContext().getAssets(),
                    Ac_Splash.getFontAsset(inflater.getContext()));
            // When Ac_Splash.needsTextFix is true, both strings pass through TextFixer.fix before
            // they are shown.
            boolean fix = Ac_Splash.needsTextFix(inflater.getContext());
            TextView title = (TextView) view.findViewById(R.id.help_tv_title);
            title.setTypeface(font, Typeface.BOLD);
            title.setText(fix ? TextFixer.fix(page[0]) : page[0]);
            TextView text = (TextView) view.findViewById(R.id.help_tv_text);
            text.setTypeface(font);
            text.setText(fix ? TextFixer.fix(page[1]) : page[1]);
            return view;
        }
    }

    /** Names the shown page in the screen's title. */
    static class HelpPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        final Help help;

        HelpPageChangeListener(Help help) {
            this.help = help;
        }

        @Override
        public void onPageSelected(int position) {
            // Position i shows PAGES[i][0]; for example, swiping to position 1 titles the window
            // with the second page's heading.
            help.setTitle(PAGES[position][0]);
        }
    }

    /** Opens over the pages: a welcome on the first run, otherwise how to turn the pages. */
    static class HelpDialog extends D_Message {
        /**
         * Chooses the welcome text when first is true and the swipe hint otherwise, then passes it
         * to D_Message with the title and the same flag.
         */
        HelpDialog(Activity activity, boolean first) {
            super(activity, first
                    ? "به برنامه خوش آمدید. صفحه های راهنما را ورق بزنید تا با بخش های برنامه آشنا شوید."
                    : "صفحه ها را به چپ و راست بکشید تا همه راهنما را ببینید.", "راهنما", first);
        }
    }
}
