package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * A spinner adapter over values whose rows show the matching names in the given typeface, put
 * through TextFixer when the reshape setting is on. The row layouts must be TextViews.
 */
public class FontArrayAdapter extends ArrayAdapter<String> {

    private final Activity activity;
    private final String[] names;
    private final Typeface typeface;

    public FontArrayAdapter(Context context, Activity activity, int resource, String[] values,
                            String[] names, Typeface typeface) {
        super(context, resource, values);
        this.activity = activity;
        this.names = names;
        this.typeface = typeface;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return styled(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return styled(super.getDropDownView(position, convertView, parent), position);
    }

    private View styled(View row, int position) {
        TextView text = (TextView) row;
        String name = names[position];
        text.setText(Ac_Splash.needsTextFix(activity) ? TextFixer.fix(name) : name);
        text.setTypeface(typeface);
        return row;
    }
}
