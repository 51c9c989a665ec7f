/*
 * Shows a help dialog that lists post actions, each with an icon and a title, and closes when the
 * OK text is tapped. onCreate sizes the window like the other dialogs, then builds two parallel
 * arrays. OptionsAdapter pairs the arrays by position and fills recycled rows through a
 * ViewHolder.
 */
package ir.zendatia.papillon.papillonsmsbank.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.R;

public class D_Help extends Dialog {

    public Activity activity;

    public D_Help(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.d_help);
        DisplayMetrics displaymetrics = this.activity.getResources().getDisplayMetrics();
        // Example on a 1080x1920 portrait screen: width 972 and height 1728, so the width stays
        // 972. Only the width is fixed; the height wraps the content.
        int width = (int) (displaymetrics.widthPixels * 0.9);
        int height = (int) (displaymetrics.heightPixels * 0.9);
        // narrower dialog on wide (landscape) screens
        if (width > height)
            width = (int) (displaymetrics.widthPixels * 0.55);
        if (this.getWindow() != null) {
            this.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }


        Typeface fontTypeFace = Helper.getFontTypeFace(activity);

        // Index i here pairs with optionIcons[i]. The two arrays must keep the same order and
        // length, because the adapter counts rows from the titles and reads icons at the same
        // index.
        String[] optionTitles = {
                "منتخب کردن",
                "تعداد نظرات",
                "اشتراک گذاری",
                "کپی کردن",
                "گزارش تخلف",
                "ذخیره پست",
        };
        int[] optionIcons = {
                R.drawable.heart,
                R.drawable.comments,
                R.drawable.share,
                R.drawable.copy,
                R.drawable.report,
                R.drawable.save,
        };

        ListView listView = (ListView) findViewById(R.id.listview);
        OptionsAdapter adapter = new OptionsAdapter(optionTitles, optionIcons);
        listView.setAdapter(adapter);

        TextView tvMainTitle = (TextView) findViewById(R.id.tv_topTitle);
        tvMainTitle.setTypeface(fontTypeFace, Typeface.BOLD);

        TextView tvGotIt = (TextView) findViewById(R.id.tv_ok);
        tvGotIt.setTypeface(fontTypeFace, Typeface.BOLD);
        tvGotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                D_Help.this.dismiss();
            }
        });
    }

    /**
     * Backs the ListView with the two arrays. getItem returns null and getItemId returns 0, so
     * only getView and getCount give real data.
     */
    private class OptionsAdapter extends BaseAdapter {

        private LayoutInflater li;
        Typeface font;
        String[] labels;
        int[] icons;

        OptionsAdapter(String[] labels, int[] icons) {
            this.labels = labels;
            this.icons = icons;
            // The inflater and font are looked up once per adapter rather than once per row.
            li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            font = Helper.getFontTypeFace(activity);
        }

        @Override
        public int getCount() {
            // The row count comes from labels alone, so a shorter icons array would fail in
            // getView.
            return labels.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when the ListView has none to recycle. Its child views
            // are cached in a ViewHolder tag so reuse skips findViewById.
            if (view == null) {
                view = li.inflate(R.layout.b_help, parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) view.findViewById(R.id.tv_help);
                holder.iconView = (ImageView) view.findViewById(R.id.help_img);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Text, font and icon are set on every call, because a recycled row still holds the
            // previous position's content.
            holder.textView.setText(labels[position]);
            holder.textView.setTypeface(font);
            holder.iconView.setImageResource(icons[position]);
            return view;
        }

        class ViewHolder {
            TextView textView;
            ImageView iconView;
        }
    }
}
