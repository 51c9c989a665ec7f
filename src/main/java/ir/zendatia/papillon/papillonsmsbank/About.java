/*
 * Sets up the about screen: loads the typeface named by Ac_Splash.getFontAsset from the assets,
 * applies it in bold to the three text views, and when Ac_Splash.needsTextFix says so, replaces
 * each view's text with its TextFixer.fix form.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

public class About extends Activity{
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_about);
		Typeface type = Typeface.createFromAsset(getAssets(),Ac_Splash.getFontAsset(getApplicationContext()));
		TextView tv = (TextView) findViewById(R.id.about_MIDTV);
		tv.setTypeface(type, Typeface.BOLD);
		tv = (TextView) findViewById(R.id.about_VerTv);
		tv.setTypeface(type, Typeface.BOLD);
		tv = (TextView) findViewById(R.id.about_mail);
		tv.setTypeface(type, Typeface.BOLD);
		
		// Each view is looked up again because tv was last left pointing at the mail view; the
		// typeface set above stays when only the text is replaced.
		if(Ac_Splash.needsTextFix(getApplicationContext())) {
			tv = (TextView) findViewById(R.id.about_MIDTV);
			tv.setText(TextFixer.fix(tv.getText().toString()));
			tv = (TextView) findViewById(R.id.about_VerTv);
			tv.setText(TextFixer.fix(tv.getText().toString()));
			tv = (TextView) findViewById(R.id.about_mail);
			tv.setText(TextFixer.fix(tv.getText().toString())); 
		}
	}
}
