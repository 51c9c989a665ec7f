/*
 * Shows a titleless dialog with old and new password fields. On confirm it checks connectivity and
 * rejects blank fields with a toast. It then posts both passwords, with the stored user hid and
 * token, to the change-pass endpoint on a background thread. A non-cancelable spinner covers the
 * request, and the server's message is toasted afterwards. The dialog closes only when the server
 * reports success, so a failed attempt keeps the typed values for a retry.
 */
package ir.zendatia.papillon.papillonsmsbank.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.JSONParser;
import ir.zendatia.papillon.papillonsmsbank.NetUtil;
import ir.zendatia.papillon.papillonsmsbank.R;
import ir.zendatia.papillon.papillonsmsbank.UserFunction;

import java.util.HashMap;

import org.json.JSONObject;

class ChangePasswordDialog extends Dialog {

	public Activity activity;
	Typeface fontTypeface;

	ChangePasswordDialog(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.d_changepassword);

		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// Example: on a 1080x1920 portrait screen width is 972 and height 1728, so 90% width
		// stays. In landscape 1920x1080, 1728 exceeds 972 and width drops to 55% of 1920, which is
		// 1056 pixels.
		int width = (int) (metrics.widthPixels * 0.9);
		int height = (int) (metrics.heightPixels * 0.9);
		if (width > height) {
			width = (int) (metrics.widthPixels * 0.55);
		}
		// getWindow() may be null before the dialog is attached. Height wraps the layout's
		// content.
		if (getWindow() != null)
			getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);

		fontTypeface = Helper.getFontTypeFace(activity);

		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setTypeface(fontTypeface);
		final TextView tv_positive = (TextView) findViewById(R.id.tv_positive);
		tv_positive.setTypeface(fontTypeface);
		TextView tv_negetive = (TextView) findViewById(R.id.tv_negetive);
		tv_negetive.setTypeface(fontTypeface);
		tv_negetive.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		final EditText oldPassInput = (EditText) findViewById(R.id.et_oldpass);
		oldPassInput.setTypeface(fontTypeface);
		final EditText newPassInput = (EditText) findViewById(R.id.et_newpass);
		newPassInput.setTypeface(fontTypeface);

		tv_positive.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A failed connectivity check ends the click here, before any input is read or any
				// request is sent.
				if (!NetUtil.isConnected_ShowToast(activity))
					return;
				String oldPass = oldPassInput.getText().toString();
				String newPass = newPassInput.getText().toString();

				if (!validatePasswords(oldPass, newPass))
					return;

				// THREAD_POOL_EXECUTOR lets the task run in parallel instead of queuing behind
				// other AsyncTasks on the default serial executor.
				new PasswordChangeTask(oldPass, newPass).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
	}

	/**
	 * The old password is checked first, so a click that leaves both fields blank shows only one
	 * toast.
	 */
	private boolean validatePasswords(String oldPassword, String newPassword) {
		if (!requireField(oldPassword, "قدیمی"))
			return false;
		if (!requireField(newPassword, "جدید"))
			return false;
		return true;
	}

	private boolean requireField(String input, String fieldName) {
		// Only plain spaces are stripped before the emptiness test, so "   " counts as blank but a
		// field holding only tabs or newlines passes.
		if (input.replace(" ", "").equals("")) {
			Toast.makeText(activity, "لطفا رمز " + fieldName + " خود را وارد کنید", Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	/**
	 * success starts true and is cleared by a reply whose success is not 1, or by any exception.
	 * message stays null if the request throws before the reply is read.
	 */
	private class PasswordChangeTask extends AsyncTask<String, String, String> {
		boolean success = true;
		String message;
		ProgressDialog progressDialog;
		String oldPassword, newPassword;

		PasswordChangeTask(String oldPass, String newPass) {
			this.oldPassword = oldPass;
			this.newPassword = newPass;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(activity);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("لطفا صبر کنید ...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		/**
		 * Runs on the worker thread. It ignores args, reads the passwords captured in the
		 * constructor, and always returns null.
		 */
		protected String changePassword(String... args) {
			try {
				final HashMap<String, String> postParams = new HashMap<String, String>();
				postParams.put("hid", UserFunction.getUserHID(activity));
				postParams.put("token", UserFunction.getUserToken(activity));
				postParams.put("pass", oldPassword);
				postParams.put("new-pass", newPassword);
				// The reply must carry integer "success" and string "message" keys. A missing key
				// throws JSONException, which the catch below turns into a failure.
				JSONObject json = JSONParser.post("https://api.service.example/410/user/change-pass/", postParams, activity);

				if (json.getInt("success") != 1)
					success = false;
				message = json.getString("message");
			} catch (Exception e) {
				PapillonUtils.printStackTrace(e);
				success = false;
			}
			return null;
		}

		@Override
		protected String doInBackground(String... args) {
			return changePassword(args);
		}

		protected void onPostExecute(String fileUrl) {
			showResult(fileUrl);
		}

		/**
		 * Runs on the UI thread. A null message is replaced by a generic error text before
		 * toasting.
		 */
		protected void showResult(String fileUrl) {
			super.onPostExecute(fileUrl);
			if (success) {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
				progressDialog.dismiss();
				// This dismiss() closes the enclosing ChangePasswordDialog after its spinner is
				// closed.
				dismiss();
			} else {
				if (message == null)
					message = "مشکلی پیش آمده است.";
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
				progressDialog.dismiss();
			}
		}
	}
}
