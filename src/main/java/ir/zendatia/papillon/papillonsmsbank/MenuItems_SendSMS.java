/*
 * Runs a form that submits a text message, a subject picked from a fixed list and a sender name to
 * a web endpoint; it can also be opened by sharing plain text from another app, which prefills the
 * message. onCreate reads any shared text, styles the views, fills the subject spinner and starts
 * the entry animation of the top text. Send checks only the message; SendSmsTask then copies the
 * inputs, posts them off the UI thread and, on success, starts a chain of diagonal slides in which
 * each listener starts the next. After the chain, the user can close the screen or tap the row
 * that resets the form for another text.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONObject;

public class MenuItems_SendSMS extends Activity {

	/**
	 * Set in onCreate; SendSmsTask's constructor copies the message and name text from them on the
	 * UI thread.
	 */
	EditText messageField, nameField;
	Button sendButton;
	RelativeLayout topmatnLayout, messageSentLayout, backLayout,
			sendAnotherLayout;
	/**
	 * Shown by SendSmsTask.onPreExecute. onDestroy dismisses it and sets it to null, and
	 * onPostExecute returns early on null.
	 */
	ProgressDialog progressDialog;
	Spinner subjectSpinner;

	/**
	 * slideSide animations bring a view in from one parent width to the side and one parent height
	 * below. slideVertical ones move it one parent height down while shifting it one own width
	 * sideways. A, C and E go left, B and D go right, and all of them last 300 ms.
	 */
	TranslateAnimation slideSideA = null, slideSideB = null, slideSideC = null,
			slideSideD = null, slideSideE = null, slideVerticalA = null,
			slideVerticalB = null, slideVerticalC = null, slideVerticalD = null,
			slideVerticalE = null;

	SettingsStore settings = new SettingsStore();

	/**
	 * JSON key whose int value must be 1 for the server to count the text as taken.
	 */
	private final String successMessage = "success";
	String sendUrl = "http://apps-host.example/apps/smsbank/newSendsms/create_sendsms.php";

	/**
	 * Stays empty unless onCreate finds shared plain text. It is copied into messageField once, so
	 * later edits do not change it.
	 */
	String sharedText = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_sendsms);

		Intent receivedIntent = getIntent();
		String action = receivedIntent.getAction();
		String type = receivedIntent.getType();

		// Only an ACTION_SEND of type text/plain is read. A launch without it, another type, or a
		// missing EXTRA_TEXT leaves sharedText empty.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				String sharedData = receivedIntent
						.getStringExtra(Intent.EXTRA_TEXT);

				if (sharedData != null) {
					sharedText = sharedData;
				}

			}
		}

		Typeface tfnew = Typeface.createFromAsset(getAssets(),
				Ac_Splash.getFontAsset(getApplicationContext()));

		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setTypeface(tfnew, Typeface.BOLD);

		TextView topmatnTextView = (TextView) findViewById(R.id.sendsms_topmatn);
		topmatnTextView.setTypeface(tfnew);

		TextView messageSentTextView = (TextView) findViewById(R.id.sendsms_tv_messageSent);
		messageSentTextView.setTypeface(tfnew);

		TextView backTextView = (TextView) findViewById(R.id.sendsms_tv_back);
		backTextView.setTypeface(tfnew);

		TextView sendAnotherTextView = (TextView) findViewById(R.id.sendsms_tv_sendAntother);
		sendAnotherTextView.setTypeface(tfnew);

		messageField = (EditText) findViewById(R.id.sendsms_et_sms);
		messageField.setTypeface(tfnew);

		messageField.setText(sharedText);

		// Sets up the spinner before the remaining views; it builds its own Typeface from the same
		// font asset.
		initSubjectSpinner();

		nameField = (EditText) findViewById(R.id.sendsms_et_name);
		nameField.setTypeface(tfnew);

		sendButton = (Button) findViewById(R.id.sendsms_ersal);
		sendButton.setTypeface(tfnew, Typeface.BOLD);

		// With a chosen size of 20, the title is 20 sp, the four text rows and both fields are 15
		// sp, and the button is 18 sp.
		int size = Ac_Splash.getFontSize(getApplicationContext());
		tv_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		topmatnTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size - 5);
		messageSentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size - 5);
		backTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size - 5);
		sendAnotherTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size - 5);
		messageField.setTextSize(TypedValue.COMPLEX_UNIT_SP, size - 5);
		nameField.setTextSize(TypedValue.COMPLEX_UNIT_SP, size - 5);
		sendButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, size - 2);

		// convert the displayed texts when text fixing is enabled
		if (Ac_Splash.needsTextFix(getApplicationContext())) {
			tv_title.setText(TextFixer.fix(tv_title.getText().toString()));
			topmatnTextView.setText(TextFixer.fix(topmatnTextView.getText()
					.toString()));
			messageSentTextView.setText(TextFixer.fix(messageSentTextView
					.getText().toString()));
			backTextView.setText(TextFixer.fix(backTextView.getText().toString()));
			sendAnotherTextView.setText(TextFixer.fix(sendAnotherTextView
					.getText().toString()));
			// messageField may already hold the shared text, so that text is converted as well.
			messageField.setText(TextFixer.fix(messageField.getText().toString()));
			nameField.setText(TextFixer.fix(nameField.getText().toString()));
			sendButton.setText(TextFixer.fix(sendButton.getText().toString()));
		}

		sendButton.setOnClickListener(new SendSmsClickListener(this));
		messageSentLayout = (RelativeLayout) findViewById(R.id.sendsms_MessageSent);
		backLayout = (RelativeLayout) findViewById(R.id.sendsms_back);
		sendAnotherLayout = (RelativeLayout) findViewById(R.id.sendsms_sendAnother);
		topmatnLayout = (RelativeLayout) findViewById(R.id.sendsms_rel_topmatn);

		initAnimations();

		// Needs initAnimations to have run on the line above; slideSideA is also what
		// SendAnotherClickListener restarts.
		topmatnLayout.startAnimation(slideSideA);

		backLayout.setOnClickListener(new SendBackClickListener(this));

		sendAnotherLayout.setOnClickListener(new SendAnotherClickListener(this));

		RelativeLayout header_back = (RelativeLayout) findViewById(R.id.rel_back);
		header_back.setOnClickListener(new SendHomeClickListener(this));

	}

	@Override
	protected void onDestroy() {
		// Keeps a send that is still running from leaving its dialog on a destroyed activity; the
		// null is the signal onPostExecute checks.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		super.onDestroy();
	}

	private void initSubjectSpinner() {
		subjectSpinner = (Spinner) findViewById(R.id.spinner_subject);

		Typeface fontFace = Typeface.createFromAsset(getAssets(),
				Ac_Splash.getFontAsset(getApplicationContext()));

		// The array order is the dropdown order, so index 0, selected below, is the default
		// subject.
		String dat[] = { "سایر موضوعات", "خنده و سرگرمی", "عاشقانه",
				"جدید", "احساسات", "غمگین", "روابط", "زیبا",
				"فلسفی و پندآموز", "مذهبی", "رفاقت و دوستی", "شعر و ضرب المثل",
				"ورزشی", "تبریک و تسلیت", "مناسبت ها", "به زبان انگلیسی",
				"به زبان های دیگر" };
		// the same subject list serves as values and display names
		String[] datnames = dat;

		// The closed spinner uses box_sendsms, and the open list uses the platform's
		// simple_spinner_dropdown_item.
		ArrayAdapter<String> adapter = new FontArrayAdapter(this, this,
				R.layout.box_sendsms, dat, datnames, fontFace);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		subjectSpinner.setAdapter(adapter);
		subjectSpinner.setSelection(0);
	}

	/**
	 * Only the message is required: an empty name is sent as an empty string, and the subject
	 * always has a selection. Spaces alone pass, since only the empty string fails. A filled
	 * message gets its plain background back, clearing red left by an earlier try.
	 */
	protected boolean validateMessage() {
		boolean result = true;
		if (messageField.getText().toString().equals("")) {
			messageField.setBackgroundResource(R.drawable.normal_box_round_red);

			Toast.makeText(getApplicationContext(), "پیامک خود را وارد کنید",
					Toast.LENGTH_LONG).show();

			result = false;
		} else {
			messageField.setBackgroundResource(R.drawable.normal_box_round);
		}
		return result;
	}

	protected void sendSms() {
		// From API 11 on, the task runs on the thread pool so it does not wait behind other
		// AsyncTasks on the serial default executor.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			new SendSmsTask(MenuItems_SendSMS.this).execute();
		} else {
			new SendSmsTask(MenuItems_SendSMS.this)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * initVerticalAnimations builds the slideSide entry animations and initHorizontalAnimations
	 * builds the slideVertical exit ones; both must finish before onCreate starts slideSideA.
	 */
	private void initAnimations() {
		initVerticalAnimations();
		initHorizontalAnimations();

	}

	private void initHorizontalAnimations() {
		// Coordinates are (fromX, toX, fromY, toY): X goes from the view's place to minus its own
		// width, and Y goes from its place to one parent height lower, so the view leaves down and
		// to the left. D and B use plus one width instead.
		slideVerticalE = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_PARENT, 1.0f);
		slideVerticalE.setDuration(300);
		// Listener letters run against the animation letters: slideVerticalE gets
		// SendSlideListenerA, and slideVerticalA gets SendSlideListenerE.
		slideVerticalE.setAnimationListener(new SendSlideListenerA(this));

		slideVerticalD = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_PARENT, 1.0f);
		slideVerticalD.setDuration(300);
		slideVerticalD.setAnimationListener(new SendSlideListenerB(this));

		slideVerticalC = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_PARENT, 1.0f);
		slideVerticalC.setDuration(300);
		slideVerticalC.setAnimationListener(new SendSlideListenerC(this));

		slideVerticalB = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_PARENT, 1.0f);
		slideVerticalB.setDuration(300);
		slideVerticalB.setAnimationListener(new SendSlideListenerD(this));

		slideVerticalA = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_PARENT, 1.0f);
		slideVerticalA.setDuration(300);
		slideVerticalA.setAnimationListener(new SendSlideListenerE(this));
	}

	private void initVerticalAnimations() {
		// X starts one parent width to the left and Y one parent height below, and both end at the
		// view's place, so the view rises in diagonally. slideSideB and slideSideD start one width
		// to the right instead.
		slideSideA = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		slideSideA.setDuration(300);
		slideSideA.setAnimationListener(new SendSlideListenerF(this));

		slideSideB = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		slideSideB.setDuration(300);
		slideSideB.setAnimationListener(new SendSlideListenerG(this));

		slideSideC = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		slideSideC.setDuration(300);
		slideSideC.setAnimationListener(new SendSlideListenerH(this));

		slideSideD = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		slideSideD.setDuration(300);
		slideSideD.setAnimationListener(new SendSlideListenerI(this));

		slideSideE = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		slideSideE.setDuration(300);
		slideSideE.setAnimationListener(new SendSlideListenerJ(this));
	}
	/**
	 * Posts the text, its subject (the spinner's visible text) and the sender's name to sendUrl.
	 * The reply is a JSON object whose "success" is 1 when the text was taken. On success the form
	 * slides away part by part (SendSlideListenerE, D, C, B, A) and the sent notice, the "send
	 * another" row and the back row slide in (G, H).
	 */
	static class SendSmsTask extends AsyncTask<Void, Void, Boolean> {
		final MenuItems_SendSMS activity;
		/**
		 * Filled in the constructor on the UI thread, so the background post sends this copy even
		 * if the fields change afterwards.
		 */
		final HashMap<String, String> params = new HashMap<>();

		SendSmsTask(MenuItems_SendSMS activity) {
			this.activity = activity;
			params.put("sms", activity.messageField.getText().toString());
			// String.valueOf turns the selected item into text; initSubjectSpinner selects index
			// 0, so an item is selected from the start.
			params.put("subject", String.valueOf(activity.subjectSpinner.getSelectedItem()));
			params.put("name", activity.nameField.getText().toString());
		}

		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and not cancelable; it stays up until onPostExecute or
			// onDestroy dismisses it.
			activity.progressDialog = ProgressDialog.show(activity, null, "در حال ارسال پیامک...", true, false);
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			try {
				JSONObject reply = JSONParser.post(activity.sendUrl, params, activity);
				// Counts as sent only for a non-null reply whose success value is 1. A missing key
				// makes getInt throw, and the catch turns that into false, as it does any network
				// error.
				return reply != null && reply.getInt(activity.successMessage) == 1;
			} catch (Exception e) {
				PapillonUtils.printStackTrace(e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean sent) {
			// Null means onDestroy has run, so the task leaves the views alone.
			if (activity.progressDialog == null) {
				return;
			}
			activity.progressDialog.dismiss();
			if (sent) {
				// slideVerticalA's listener is SendSlideListenerE, so this starts the chain from
				// the top text.
				activity.topmatnLayout.startAnimation(activity.slideVerticalA);
			} else {
				// On failure the form keeps its text, so the user can press send again.
				Ac_Splash.showProblem(activity);
			}
		}
	}

	static class SendSmsClickListener implements View.OnClickListener {
		final MenuItems_SendSMS activity;

		SendSmsClickListener(MenuItems_SendSMS activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Sends only when the message is not empty; otherwise validateMessage has already
			// shown its toast and red box.
			if (activity.validateMessage()) {
				activity.sendSms();
			}
		}
	}

	/** The back row under the sent notice and the header's back both close the screen. */
	static class SendBackClickListener implements View.OnClickListener {
		final MenuItems_SendSMS activity;

		SendBackClickListener(MenuItems_SendSMS activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.finish();
		}
	}

	static class SendHomeClickListener extends SendBackClickListener {
		SendHomeClickListener(MenuItems_SendSMS activity) {
			super(activity);
		}
	}

	/** Brings back an empty form for the next text; subject and name stay as they were. */
	static class SendAnotherClickListener implements View.OnClickListener {
		final MenuItems_SendSMS activity;

		SendAnotherClickListener(MenuItems_SendSMS activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.messageField.setText("");
			// The three rows shown after success are set GONE before the form parts are made
			// visible again.
			for (View done : new View[]{activity.messageSentLayout, activity.sendAnotherLayout, activity.backLayout}) {
				done.setVisibility(View.GONE);
			}
			for (View part : new View[]{activity.topmatnLayout, activity.messageField,
					activity.subjectSpinner, activity.nameField, activity.sendButton}) {
				part.setVisibility(View.VISIBLE);
			}
			// Replays the same entry slide of the top text that onCreate starts.
			activity.topmatnLayout.startAnimation(activity.slideSideA);
		}
	}

	/** The form's slide listeners, each acting on this screen when its animation ends. */
	static class SendSlideListener extends SlideListener {
		final MenuItems_SendSMS activity;

		SendSlideListener(MenuItems_SendSMS activity) {
			this.activity = activity;
		}
	}

	/** slideVerticalE (the send button) ended: the sent notice slides in. */
	static class SendSlideListenerA extends SendSlideListener {
		SendSlideListenerA(MenuItems_SendSMS activity) {
			super(activity);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			next(activity.sendButton, activity.messageSentLayout, activity.slideSideB);
		}
	}

	/** slideVerticalD (the name field) ended. */
	static class SendSlideListenerB extends SendSlideListener {
		SendSlideListenerB(MenuItems_SendSMS activity) {
			super(activity);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			next(activity.nameField, activity.sendButton, activity.slideVerticalE);
		}
	}

	/** slideVerticalC (the subject) ended. */
	static class SendSlideListenerC extends SendSlideListener {
		SendSlideListenerC(MenuItems_SendSMS activity) {
			super(activity);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			next(activity.subjectSpinner, activity.nameField, activity.slideVerticalD);
		}
	}

	/** slideVerticalB (the text field) ended. */
	static class SendSlideListenerD extends SendSlideListener {
		SendSlideListenerD(MenuItems_SendSMS activity) {
			super(activity);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			next(activity.messageField, activity.subjectSpinner, activity.slideVerticalC);
		}
	}

	/** slideVerticalA (the top text) ended. */
	static class SendSlideListenerE extends SendSlideListener {
		SendSlideListenerE(MenuItems_SendSMS activity) {
			super(activity);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			next(activity.topmatnLayout, activity.messageField, activity.slideVerticalB);
		}
	}

	/** slideSideA: the top text entering when the form opens. */
	static class SendSlideListenerF extends SendSlideListener {
		SendSlideListenerF(MenuItems_SendSMS activity) {
			super(activity);
		}
	}

	/** slideSideB (the sent notice) ended: the "send another" row slides in. */
	static class SendSlideListenerG extends SendSlideListener {
		SendSlideListenerG(MenuItems_SendSMS activity) {
			super(activity);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The row is made visible before its slide starts; slideSideC's listener then brings
			// in the back row.
			activity.sendAnotherLayout.setVisibility(View.VISIBLE);
			activity.sendAnotherLayout.startAnimation(activity.slideSideC);
		}
	}

	/** slideSideC ("send another") ended: the back row slides in. */
	static class SendSlideListenerH extends SendSlideListener {
		SendSlideListenerH(MenuItems_SendSMS activity) {
			super(activity);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			activity.backLayout.setVisibility(View.VISIBLE);
			activity.backLayout.startAnimation(activity.slideSideD);
		}
	}

	/**
	 * Set on slideSideD, the back row's entry and the last animation of the success sequence; it
	 * overrides nothing from SlideListener.
	 */
	static class SendSlideListenerI extends SendSlideListener {
		SendSlideListenerI(MenuItems_SendSMS activity) {
			super(activity);
		}
	}

	static class SendSlideListenerJ extends SendSlideListener {
		SendSlideListenerJ(MenuItems_SendSMS activity) {
			super(activity);
		}
	}
}
