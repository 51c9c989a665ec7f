package ir.zendatia.papillon.papillonsmsbank;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

/**
 * Help pages shown in a pager with a circle indicator. A HelpDialog opens every time the screen
 * does.
 */
public class Help extends FragmentActivity {

    HelpPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.a_help);

        boolean firstTime = false;

        // The "first" extra is optional. With no extras, or if the lookup throws, firstTime stays
        // false.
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

        // The listener goes on the indicator, because after setViewPager the indicator takes over
        // the pager's own page-change listener.
        circleIndicator.setOnPageChangeListener(new HelpPageChangeListener(this));

        HelpDialog hp = new HelpDialog(this, firstTime);
        // A transparent window background leaves only the dialog layout's own drawing visible.
        hp.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        hp.show();

    }

}
