package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/** The older screens' menu: the app's menu (R.layout.menu, wired by MenuInit) in a SlidingMenu. */
class SlidingMenuBuilder {

    private final Activity activity;

    SlidingMenuBuilder(Activity activity) {
        this.activity = activity;
    }

    SlidingMenu build() {
        SlidingMenu menu = new SlidingMenu(activity);
        menu.setMenu(activity.getLayoutInflater().inflate(R.layout.menu, null));
        menu.attachToActivity(activity);
        new MenuInit(activity).initMenu();
        return menu;
    }
}
