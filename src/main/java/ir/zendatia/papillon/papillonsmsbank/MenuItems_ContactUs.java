package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Contact form screen. Email, subject and message are all required; sending is done by
 * ContactSendTask.
 */
public class MenuItems_ContactUs extends Activity{
	EditText messageField, subjectField, emailField;
	Button sendButton;
	RelativeLayout topmatnLayout, messageSentLayout, backLayout;
	ProgressDialog progressDialog;

	TranslateAnimation slideUpA = null, slideUpB = null, slideUpC = null,
			slideUpD = null, slideUpE = null, slideDownA = null,
			slideDownB = null, slideDownC = null, slideDownD = null,
			slideDownE = null; 

	SettingsStore settings = new SettingsStore();


	
	private final String successMessage = "success";
	String contactUrl = "http://apps-host.example/apps/smsbank/newContact/create_contactus_v2.php";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_contactus);

		Typeface tfnew = Typeface.createFromAsset(getAssets(), Ac_Splash.getFontAsset(getApplicationContext()));

		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setTypeface(tfnew, Typeface.BOLD);
		int sizetitle = Ac_Splash.getFontSize(getApplicationContext());
		tv_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizetitle);

		TextView topmatnTextView = (TextView) findViewById(R.id.contactus_topmatn);
		topmatnTextView.setTypeface(tfnew);

		TextView messageSentTextView = (TextView) findViewById(R.id.contactus_tv_messageSent);
		messageSentTextView.setTypeface(tfnew);
		
		TextView backTextView = (TextView) findViewById(R.id.contactus_tv_back);
		backTextView.setTypeface(tfnew);

		messageField = (EditText)findViewById(R.id.contactus_et_message);
		messageField.setTypeface(tfnew);
		
		subjectField = (EditText)findViewById(R.id.contactus_et_subject);
		subjectField.setTypeface(tfnew);

		emailField = (EditText)findViewById(R.id.contactus_et_email);
		emailField.setTypeface(tfnew);

		sendButton = (Button)findViewById(R.id.contactus_ersal);
		sendButton.setTypeface(tfnew);


		// Sizes are offsets from the user's base size. For example, a base of 18 gives labels 13
		// sp, input fields 15 sp and the button 16 sp.
		int size = Ac_Splash.getFontSize(getApplicationContext());
		topmatnTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size - 5);
		messageSentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size - 5);
		backTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size - 5);
		messageField.setTextSize(TypedValue.COMPLEX_UNIT_SP, size - 3);
		subjectField.setTextSize(TypedValue.COMPLEX_UNIT_SP, size - 3);
		emailField.setTextSize(TypedValue.COMPLEX_UNIT_SP, size - 3);
		sendButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, size - 2);

		// convert the displayed texts when text fixing is enabled
		if(Ac_Splash.needsTextFix(getApplicationContext()))
		{
			// Field contents go through TextFixer as well, so any text the layout puts in the
			// inputs is converted too.
			tv_title.setText(TextFixer.fix(tv_title.getText().toString()));
			topmatnTextView.setText(TextFixer.fix(topmatnTextView.getText().toString()));
			messageSentTextView.setText(TextFixer.fix(messageSentTextView.getText().toString()));
			backTextView.setText(TextFixer.fix(backTextView.getText().toString()));
			messageField.setText(TextFixer.fix(messageField.getText().toString()));
			subjectField.setText(TextFixer.fix(subjectField.getText().toString()));
			emailField.setText(TextFixer.fix(emailField.getText().toString()));
			sendButton.setText(TextFixer.fix(sendButton.getText().toString()));
		}
		
		sendButton.setOnClickListener(new ContactSendClickListener(this));
		messageSentLayout = (RelativeLayout)findViewById(R.id.contactus_MessageSent);
		backLayout = (RelativeLayout)findViewById(R.id.contactus_back);
		topmatnLayout = (RelativeLayout) findViewById(R.id.contactus_rel_topmatn);
	

		// This must run before startAnimation below, because every animation field is null until
		// it does.
		initAnimations();
		
		topmatnLayout.startAnimation(slideUpA);

		backLayout.setOnClickListener(new ContactBackClickListener(this));

		RelativeLayout header_back = (RelativeLayout)findViewById(R.id.rel_back);
		header_back.setOnClickListener(new ContactHomeClickListener(this));
	}
	
	/**
	 * All three checks always run, with no early return. Every empty field turns red and shows its
	 * own toast. Only an exactly empty string fails, so whitespace-only input passes. Returns true
	 * only when all three fields are non-empty.
	 */
	final boolean validateInput()
	{
		boolean result = true;
		if (emailField.getText().toString().equals(""))
		{

			emailField.setBackgroundResource(R.drawable.normal_box_round_red);

			Toast.makeText(getApplicationContext(), "ایمیل وارد نشده است", Toast.LENGTH_LONG).show();

			result = false;
		}
		else {
			emailField.setBackgroundResource(R.drawable.normal_box_round);
		}

		if(subjectField.getText().toString().equals("")) {

			subjectField.setBackgroundResource(R.drawable.normal_box_round_red);

			Toast.makeText(getApplicationContext(), "موضوعی وارد نشده است", Toast.LENGTH_LONG).show();

			result = false;
		}
		else
		{
			subjectField.setBackgroundResource(R.drawable.normal_box_round);

		}

		if(messageField.getText().toString().equals("")) {

			messageField.setBackgroundResource(R.drawable.normal_box_round_red);

			Toast.makeText(getApplicationContext(), "پیام خود را وارد کنید", Toast.LENGTH_LONG).show();

			result = false;
		}
		else
		{
			messageField.setBackgroundResource(R.drawable.normal_box_round);

		}
		
		return result;
	}
		
	/**
	 * executeOnExecutor exists only from API 11. On newer versions the thread pool lets this task
	 * run alongside other AsyncTasks instead of queuing behind them.
	 */
	protected void sendMessage()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			new ContactSendTask(MenuItems_ContactUs.this).execute();
		}
		else{
			new ContactSendTask(MenuItems_ContactUs.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private void initAnimations() 
	{
		initSideAnimations();
		initBottomAnimations();
	}
	
	/**
	 * Each of these slides the view from its current spot down by one parent height in 300 ms. The
	 * letters do not line up with the listeners: slideDownE drives ContactSlideListenerA and
	 * slideDownA drives ContactSlideListenerE.
	 */
	private void initBottomAnimations() 
	{
	slideDownE = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.0f, 
			Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_PARENT, 1.0f);
	slideDownE.setDuration(300);
	slideDownE.setAnimationListener(new ContactSlideListenerA(this));

	slideDownB = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.0f, 
			Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_PARENT, 1.0f);
	slideDownB.setDuration(300);
	slideDownB.setAnimationListener(new ContactSlideListenerB(this));


	slideDownC = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.0f, 
			Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_PARENT, 1.0f);
	slideDownC.setDuration(300);
	slideDownC.setAnimationListener(new ContactSlideListenerC(this));

	slideDownD = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.0f, 
			Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_PARENT, 1.0f);
	slideDownD.setDuration(300);
	slideDownD.setAnimationListener(new ContactSlideListenerD(this));

	slideDownA = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.0f, 
			Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_PARENT, 1.0f);
	slideDownA.setDuration(300);
	slideDownA.setAnimationListener(new ContactSlideListenerE(this));


	}

	/**
	 * Despite the name, these move only vertically. Each starts one parent height below and ends
	 * at the view's own position, over 300 ms. Listeners F to J map to A, D, C, B, E in that
	 * order.
	 */
	private void initSideAnimations() 
	{
		slideUpA = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, 
				Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f); 
		slideUpA.setDuration(300);
		slideUpA.setAnimationListener(new ContactSlideListenerF(this));

		slideUpD = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, 
				Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f); 
		slideUpD.setDuration(300);
		slideUpD.setAnimationListener(new ContactSlideListenerG(this));


		slideUpC = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, 
				Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f); 
		slideUpC.setDuration(300);
		slideUpC.setAnimationListener(new ContactSlideListenerH(this));

		slideUpB = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, 
				Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f); 
		slideUpB.setDuration(300);
		slideUpB.setAnimationListener(new ContactSlideListenerI(this));

		slideUpE = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, 
				Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f); 
		slideUpE.setDuration(300);
		slideUpE.setAnimationListener(new ContactSlideListenerJ(this));

	}
}
