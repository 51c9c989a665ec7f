/*
 * Runs a contact form that posts an email, a subject and a message to a web endpoint, and animates
 * the form away once the server accepts it. onCreate styles every text view with the font and size
 * Ac_Splash supplies, wires the listeners and slides the top text in. A click on send validates
 * the three fields and, when all are filled, starts ContactSendTask, which copies the fields,
 * posts them off the UI thread and on success starts a chain of slides in which each listener
 * starts the next. The task and the listeners share the activity's view and animation fields, so
 * onCreate must assign them before any of them runs, and onDestroy clears progressDialog so that a
 * late task result leaves the screen alone.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONObject;

public class MenuItems_ContactUs extends Activity{
	/**
	 * Set in onCreate and read both by validateInput and by ContactSendTask's constructor, which
	 * copies their text on the UI thread.
	 */
	EditText messageField, subjectField, emailField;
	Button sendButton;
	RelativeLayout topmatnLayout, messageSentLayout, backLayout;
	/**
	 * Created by ContactSendTask.onPreExecute. onDestroy dismisses it and sets it to null, and
	 * onPostExecute treats null as a sign that the screen is gone.
	 */
	ProgressDialog progressDialog;

	/**
	 * The slideUp animations raise a view from one parent height below its place up to its place.
	 * The slideDown ones drop it from its place by one parent height. All of them last 300 ms and
	 * are built once by initAnimations.
	 */
	TranslateAnimation slideUpA = null, slideUpB = null, slideUpC = null,
			slideUpD = null, slideUpE = null, slideDownA = null,
			slideDownB = null, slideDownC = null, slideDownD = null,
			slideDownE = null; 

	SettingsStore settings = new SettingsStore();


	
	/**
	 * Key read from the JSON reply; its int value must be 1 for a send to count as accepted.
	 */
	private final String successMessage = "success";
	String contactUrl = "http://apps-host.example/apps/smsbank/newContact/create_contactus_v2.php";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_contactus);

		// One Typeface, built from the asset path Ac_Splash chooses, serves every text view and
		// field on this screen.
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


		// Sizes are offsets from the user's chosen size. With 20, the title is 20 sp, the top
		// text, the sent notice and the back row are 15 sp, the three fields are 17 sp and the
		// button is 18 sp.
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
			tv_title.setText(TextFixer.fix(tv_title.getText().toString()));
			topmatnTextView.setText(TextFixer.fix(topmatnTextView.getText().toString()));
			messageSentTextView.setText(TextFixer.fix(messageSentTextView.getText().toString()));
			backTextView.setText(TextFixer.fix(backTextView.getText().toString()));
			// The fields are rewritten too, so any text they hold from the layout is converted
			// before the user edits it.
			messageField.setText(TextFixer.fix(messageField.getText().toString()));
			subjectField.setText(TextFixer.fix(subjectField.getText().toString()));
			emailField.setText(TextFixer.fix(emailField.getText().toString()));
			sendButton.setText(TextFixer.fix(sendButton.getText().toString()));
		}
		
		// The send listener is set before the layouts below are looked up, but no click can reach
		// it until onCreate returns, and by then every view field that it and the task touch is
		// assigned.
		sendButton.setOnClickListener(new ContactSendClickListener(this));
		messageSentLayout = (RelativeLayout)findViewById(R.id.contactus_MessageSent);
		backLayout = (RelativeLayout)findViewById(R.id.contactus_back);
		topmatnLayout = (RelativeLayout) findViewById(R.id.contactus_rel_topmatn);
	

		// Must run before slideUpA is started on the next line, since the animation fields are
		// null until then.
		initAnimations();
		
		topmatnLayout.startAnimation(slideUpA);

		backLayout.setOnClickListener(new ContactBackClickListener(this));

		RelativeLayout header_back = (RelativeLayout)findViewById(R.id.rel_back);
		header_back.setOnClickListener(new ContactHomeClickListener(this));
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps a send that is still running from leaving the dialog attached to a
		// destroyed activity. The null that follows is what ContactSendTask.onPostExecute checks.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		super.onDestroy();
	}
	
	final boolean validateInput()
	{
		// Every check runs even after one fails, so each empty field turns red and gets its own
		// toast, while a filled field gets its plain background back, clearing red left by an
		// earlier try. Only the empty string fails, so spaces alone pass. Example: email and
		// message filled with the subject empty gives one toast, a red subject box and false.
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
		
	protected void sendMessage()
	{
		// Before API 11, execute() is the only way to run the task. From API 11 on, execute()
		// queues tasks one after another, so the thread pool is named to let this send run without
		// waiting behind other AsyncTasks.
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
	
	private void initBottomAnimations() 
	{
	// Coordinates are (fromX, toX, fromY, toY): X stays at 0 and Y moves from the view's place to
	// one full parent height lower.
	slideDownE = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.0f, 
			Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_PARENT, 1.0f);
	slideDownE.setDuration(300);
	// The letters cross over: slideDownE gets ContactSlideListenerA and slideDownA gets
	// ContactSlideListenerE, so follow the listener classes, not the letters, when tracing the
	// order.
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

	private void initSideAnimations() 
	{
		// Each slideUp starts one full parent height below the view's place and ends at it with no
		// sideways move, so the view rises into position.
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
	/**
	 * Posts email, subject and message to contactUrl. The reply is a JSON object whose "success"
	 * is 1 when the message was taken. On success the form slides away field by field
	 * (ContactSlideListenerE, B, C, D, A) and the sent notice and the back row slide in.
	 */
	static class ContactSendTask extends AsyncTask<Void, Void, Boolean> {
		final MenuItems_ContactUs activity;
		/**
		 * Filled in the constructor, which runs on the UI thread inside sendMessage, so
		 * doInBackground posts this copy and never reads the EditTexts itself.
		 */
		final HashMap<String, String> params = new HashMap<>();

		ContactSendTask(MenuItems_ContactUs activity) {
			this.activity = activity;
			params.put("email", activity.emailField.getText().toString());
			params.put("subject", activity.subjectField.getText().toString());
			params.put("message", activity.messageField.getText().toString());
		}

		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and not cancelable, so back does not dismiss it; it
			// stays up until onPostExecute or onDestroy removes it.
			activity.progressDialog = ProgressDialog.show(activity, null, "در حال ارسال پیام...", true, false);
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			try {
				JSONObject reply = JSONParser.post(activity.contactUrl, params, activity);
				// A null reply, a missing or non-numeric success key (getInt throws and the catch
				// returns false) or any value other than 1 counts as a failure; a reply of
				// {"success":0} returns false.
				return reply != null && reply.getInt(activity.successMessage) == 1;
			} catch (Exception e) {
				PapillonUtils.printStackTrace(e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean sent) {
			// Null means onDestroy already ran, so the views and animations are not touched.
			if (activity.progressDialog == null) {
				return;
			}
			activity.progressDialog.dismiss();
			if (sent) {
				activity.topmatnLayout.startAnimation(activity.slideDownA);
			} else {
				// Network errors and refusals by the server end here alike, and the form keeps its
				// text for another try.
				Ac_Splash.showProblem(activity);
			}
		}
	}

	static class ContactSendClickListener implements View.OnClickListener {
		final MenuItems_ContactUs activity;

		ContactSendClickListener(MenuItems_ContactUs activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Sends only when validateInput reports all three fields filled; otherwise its toasts
			// and red boxes are the only response.
			if (activity.validateInput()) {
				activity.sendMessage();
			}
		}
	}

	/** The back row under the sent notice and the header's back both close the screen. */
	static class ContactBackClickListener implements View.OnClickListener {
		final MenuItems_ContactUs activity;

		ContactBackClickListener(MenuItems_ContactUs activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.finish();
		}
	}

	static class ContactHomeClickListener extends ContactBackClickListener {
		ContactHomeClickListener(MenuItems_ContactUs activity) {
			super(activity);
		}
	}

	/** The form's slide listeners, each acting on this screen when its animation ends. */
	static class ContactSlideListener extends SlideListener {
		final MenuItems_ContactUs activity;

		ContactSlideListener(MenuItems_ContactUs activity) {
			this.activity = activity;
		}
	}

	/** slideDownE (the send button) ended: the sent notice slides in. */
	static class ContactSlideListenerA extends ContactSlideListener {
		ContactSlideListenerA(MenuItems_ContactUs activity) {
			super(activity);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			next(activity.sendButton, activity.messageSentLayout, activity.slideUpB);
		}
	}

	/** slideDownB (the email field) ended. */
	static class ContactSlideListenerB extends ContactSlideListener {
		ContactSlideListenerB(MenuItems_ContactUs activity) {
			super(activity);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			next(activity.emailField, activity.subjectField, activity.slideDownC);
		}
	}

	/** slideDownC (the subject field) ended. */
	static class ContactSlideListenerC extends ContactSlideListener {
		ContactSlideListenerC(MenuItems_ContactUs activity) {
			super(activity);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			next(activity.subjectField, activity.messageField, activity.slideDownD);
		}
	}

	/** slideDownD (the message field) ended. */
	static class ContactSlideListenerD extends ContactSlideListener {
		ContactSlideListenerD(MenuItems_ContactUs activity) {
			super(activity);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			next(activity.messageField, activity.sendButton, activity.slideDownE);
		}
	}

	/** slideDownA (the top text) ended. */
	static class ContactSlideListenerE extends ContactSlideListener {
		ContactSlideListenerE(MenuItems_ContactUs activity) {
			super(activity);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			next(activity.topmatnLayout, activity.emailField, activity.slideDownB);
		}
	}

	/** slideUpA: the top text entering when the screen opens. */
	static class ContactSlideListenerF extends ContactSlideListener {
		ContactSlideListenerF(MenuItems_ContactUs activity) {
			super(activity);
		}
	}

	static class ContactSlideListenerG extends ContactSlideListener {
		ContactSlideListenerG(MenuItems_ContactUs activity) {
			super(activity);
		}
	}

	/**
	 * Set on slideUpC, the back row's entry and the last animation of the success sequence; it
	 * overrides nothing from SlideListener.
	 */
	static class ContactSlideListenerH extends ContactSlideListener {
		ContactSlideListenerH(MenuItems_ContactUs activity) {
			super(activity);
		}
	}

	/** slideUpB (the sent notice) ended: the back row slides in under it. */
	static class ContactSlideListenerI extends ContactSlideListener {
		ContactSlideListenerI(MenuItems_ContactUs activity) {
			super(activity);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			activity.backLayout.setVisibility(View.VISIBLE);
			activity.backLayout.startAnimation(activity.slideUpC);
		}
	}

	static class ContactSlideListenerJ extends ContactSlideListener {
		ContactSlideListenerJ(MenuItems_ContactUs activity) {
			super(activity);
		}
	}
}
