/*
 * Edits one profile field in a single-input dialog; dialogType selects it: 1 display name, 2
 * username, 3 bio, 4 email. onCreate fills the title, hint and current value from stored user
 * data. Confirming checks connectivity and closes without a request if the text is unchanged. It
 * then runs the type's validator and starts ProfileChangeTask. The task sends hid, token and the
 * new value to the type's endpoint, by GET for name and bio and POST for username and email. On
 * success it stores the value locally, refreshes the host activity's name or bio views, sets
 * RESULT_OK and reports the server's message.
 */
package ir.zendatia.papillon.papillonsmsbank.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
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

class ChangeProfileDialog extends Dialog {

	public Activity activity;
	/**
	 * Expected range is 1 to 4. Any other value dismisses the dialog in onCreate, and
	 * validateInput returns false for it.
	 */
	private int dialogType;
	/**
	 * Loaded in onCreate from stored user data and compared with the edited text on confirm to
	 * skip unchanged submissions.
	 */
	private String originalValue;
	/**
	 * Set on the UI thread when confirm is clicked. It is read by the task both on the worker
	 * thread and in showResult.
	 */
	private String newValue;

	ChangeProfileDialog(Activity activity, int dialogType) {
		super(activity);
		this.activity = activity;
		this.dialogType = dialogType;
	}

	Typeface typeface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.d_changeprofile);

		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		int width = (int) (metrics.widthPixels * 0.9);
		int height = (int) (metrics.heightPixels * 0.9);
		// Same sizing as the password dialog: 90% of the width, or 55% when the screen is wider
		// than tall.
		if (width > height) {
			width = (int) (metrics.widthPixels * 0.55);
		}
		if (getWindow() != null)
			getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);

		typeface = Helper.getFontTypeFace(activity);

		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setTypeface(typeface);
		TextView tv_positive = (TextView) findViewById(R.id.tv_positive);
		tv_positive.setTypeface(typeface);
		TextView tv_negetive = (TextView) findViewById(R.id.tv_negetive);
		tv_negetive.setTypeface(typeface);
		tv_negetive.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		final EditText et_input = (EditText) findViewById(R.id.et_tochange);
		et_input.setTypeface(typeface);

		switch (dialogType) {
			case 1 :
				tv_title.setText("ویرایش نام نمایشی");
				et_input.setHint("نام نمایشی");
				originalValue = UserFunction.getUserDisplayName(activity);
				et_input.setText(originalValue);
				et_input.setMaxLines(1);
				break;
			case 2 :
				tv_title.setText("ویرایش نام کاربری");
				et_input.setHint("نام کاربری");
				originalValue = UserFunction.getUser_UserName(activity);
				// A stored username of the literal text "null" is shown as an empty field, so the
				// user starts from blank.
				if (originalValue != null && originalValue.equals("null"))
					originalValue = "";
				et_input.setText(originalValue);
				et_input.setMaxLines(1);
				break;
			case 3 :
				tv_title.setText("توضیحات کوتاه پروفایل");
				et_input.setHint("توضیحات کوتاه ( bio )");
				originalValue = UserFunction.getUserBio(activity);
				et_input.setText(originalValue);
				et_input.setMaxLines(3);
				break;
			case 4 :
				tv_title.setText("تغییر ایمیل");
				et_input.setHint("ایمیل جدید");
				originalValue = UserFunction.getUserMail(activity);
				// A user without an email (registered by mobile) starts from an empty field.
				if (originalValue == null)
					originalValue = "";
				et_input.setText(originalValue);
				et_input.setMaxLines(1);
				et_input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				break;
			// An unknown type closes the dialog as soon as it is created.
			default : {
				dismiss();
			}
		}

		tv_positive.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!NetUtil.isConnected_ShowToast(activity))
					return;
				newValue = et_input.getText().toString();

				// This is an exact comparison, so adding only a trailing space still counts as a
				// change and goes on to validation.
				if (originalValue.equals(newValue)) {
					dismiss();
					return;
				}

				if (!validateInput(newValue))
					return;

				new ProfileChangeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
	}

	/**
	 * Routes to the validator for dialogType. Each validator shows its own toast before returning
	 * false.
	 */
	private boolean validateInput(String newValue) {
		switch (dialogType) {
			case 1 :
				return validateDisplayName(newValue);
			case 2 :
				return validateUsername(newValue);
			case 3 :
				return validateBio(newValue);
			case 4 :
				return validateEmail(newValue);
		}
		return false;
	}

	private boolean validateEmail(String email) {
		if (email.replace(" ", "").equals("")) {
			PapillonUtils.showLongToast(activity, "لطفا ایمیل خود را وارد کنید");
			return false;
		}
		if (!Helper.isEmailValid(email)) {
			PapillonUtils.showLongToast(activity, "لطفا ایمیل خود را صحیح وارد کنید");
			return false;
		}
		// A semicolon is rejected even when Helper.isEmailValid accepts the address.
		if (email.contains(";")) {
			PapillonUtils.showLongToast(activity, "ایمیل نامعتبر");
			return false;
		}
		// Matching the stored address closes the dialog without a request. If no address is
		// stored, equals is false and the check passes.
		if (email.equals(UserFunction.getUserMail(activity))) {
			dismiss();
			return false;
		}
		return true;
	}

	/**
	 * Limits the bio to 400 non-space characters and at most 7 digits. Example: "ab 12" strips to
	 * "ab12", so length is 4. The loop then checks "a", "b", " " and "1" and counts one digit.
	 */
	private boolean validateBio(String bio) {
		String newBio = bio.replace(" ", "");
		int length = newBio.length();

		if (length > 400) {
			Toast.makeText(activity, "توضیحات طولانی است", Toast.LENGTH_LONG).show();
			return false;
		}

		// digits are counted in the first "length" characters of the original text
		int counter = 0;
		for (int i = 0; i < length; i++) {
			char ch = bio.charAt(i);
			if (Character.isDigit(ch))
				counter++;
		}

		if (counter > 7) {
			Toast.makeText(activity, "توضیحات معتبر نمی باشد", Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}

	private boolean validateUsername(String username) {
		// At least 3 non-space characters are needed, so "ab c" passes. Newlines and semicolons
		// are rejected.
		int length = username.replace(" ", "").length();
		if (length < 3) {
			Toast.makeText(activity, "نام کاربری باید بیشتر از ۳ حرف باشد", Toast.LENGTH_LONG).show();
			return false;
		} else if (username.contains("\n") || username.contains(";")) {
			Toast.makeText(activity, "نام کاربری معتبر نمی باشد", Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	private boolean validateDisplayName(String displayName) {
		// The non-space length must be 2 to 14. Example: "a b" gives 2 and passes, while "a" gives
		// 1 and is rejected.
		int length = (displayName.replace(" ", "")).length();
		if (length < 2) {
			Toast.makeText(activity, "نام نمایشی باید بیشتر از ۲ حرف باشد", Toast.LENGTH_LONG).show();
			return false;
		} else if (length > 14) {
			Toast.makeText(activity, "نام نمایشی انتخاب شده طولانی است", Toast.LENGTH_LONG).show();
			return false;
		} else if (displayName.contains("\n") || displayName.contains(";")) {
			Toast.makeText(activity, "نام نمایشی نامعتبر می باشد", Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	/**
	 * Like the password task, success starts true and message stays null unless a reply is parsed.
	 * It reads dialogType and newValue from the enclosing dialog.
	 */
	private class ProfileChangeTask extends AsyncTask<String, String, String> {
		boolean success = true;
		String message;
		ProgressDialog progressDialog;

		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(activity);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("لطفا صبر کنید ...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		protected String changeProfile(String... args) {
			try {
				String apiURL = null;
				// get selects JSONParser.get over JSONParser.post. Every valid type assigns it
				// explicitly below.
				boolean get = true;
				final HashMap<String, String> postParams = new HashMap<String, String>();
				postParams.put("hid", UserFunction.getUserHID(activity));
				postParams.put("token", UserFunction.getUserToken(activity));

				switch (dialogType) {
					case 1 : {
						apiURL = "https://api.service.example/410/user/change-name/";
						postParams.put("name", newValue);
						get = true;
						break;
					}
					case 2 : {
						apiURL = "https://api.service.example/410/user/change-username/";
						postParams.put("username", newValue);
						get = false;
						break;
					}
					case 3 : {
						apiURL = "https://api.service.example/410/user/change-bio/";
						postParams.put("bio", newValue);
						get = true;
						break;
					}
					case 4 : {
						apiURL = "https://api.service.example/410/user/change-email/";
						postParams.put("email", newValue);
						get = false;
						break;
					}
					// An unknown type leaves apiURL null, so no request is made and showResult
					// takes the failure branch.
					default :
						success = false;
				}

				if (apiURL != null) {
					JSONObject json = get ? JSONParser.get(apiURL, postParams, false, activity) : JSONParser.post(apiURL, postParams, activity);
					// The reply must carry integer "success" and string "message" keys. A missing
					// key throws and is caught as a failure.
					if (json.getInt("success") != 1)
						success = false;
					message = json.getString("message");
				}
			} catch (Exception e) {
				PapillonUtils.printStackTrace(e);
				success = false;
			}
			return null;
		}

		@Override
		protected String doInBackground(String... args) {
			return changeProfile(args);
		}

		protected void onPostExecute(String fileUrl) {
			showResult(fileUrl);
		}

		/**
		 * Runs on the UI thread. The local store and visible views change only on success, so a
		 * failed request leaves the old stored value.
		 */
		protected void showResult(String fileUrl) {
			super.onPostExecute(fileUrl);
			if (success) {
				try {
					switch (dialogType) {
						case 1 : {
							// If the host activity lacks these view ids, findViewById returns
							// null. The resulting exception is caught below, and the dialog still
							// closes.
							UserFunction.setUserName(activity, newValue);
							((TextView) activity.findViewById(R.id.profile_tv_name)).setText(newValue);
							((TextView) activity.findViewById(R.id.tv_title)).setText(newValue);
							break;
						}
						case 2 : {
							UserFunction.setUser_UserName(activity, newValue);
							break;
						}
						case 3 : {
							UserFunction.setUserBio(activity, newValue);
							TextView tv_bio = (TextView) activity.findViewById(R.id.profile_tv_bio);

							// Falls back to 3 if getMaxLines throws. A value of 0 is treated as
							// meaning the bio should stay hidden.
							int maxLines = 3;
							try {
								maxLines = tv_bio.getMaxLines();
							} catch (Exception e) {
								PapillonUtils.printStackTrace(e);
							}
							// An empty bio hides the profile bio view instead of showing blank
							// text.
							if (newValue.equals("")) {
								tv_bio.setVisibility(View.GONE);
							} else {
								if (maxLines == 0) {
									tv_bio.setVisibility(View.GONE);
								} else {
									tv_bio.setText(newValue);
									tv_bio.setTypeface(typeface);
									tv_bio.setVisibility(View.VISIBLE);
								}
							}
							break;
						}
						case 4 : {
							UserFunction.setUserMail(activity, newValue);
							break;
						}
					}

					// Tells the activity's eventual caller that profile data changed.
					activity.setResult(Activity.RESULT_OK);
					if (dialogType != 4) {
						Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
					} else {
						// For email, the server's message appears in a D_Message dialog with a
						// transparent background instead of a toast. It is shown only when that
						// dialog has a window.
						D_Message dialog = new D_Message(activity, message, "تایید ایمیل", false);
						if (dialog.getWindow() != null) {
							dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
							dialog.show();
						}
					}
				} catch (Exception e) {
					PapillonUtils.printStackTrace(e);
				}

				// dismiss progressDialog and close the dialog
				progressDialog.dismiss();
				// Closes the edit dialog only after a success. The failure branch keeps it open
				// with the typed value.
				dismiss();
			} else {
				// A null message, from an exception or an unknown type, is replaced by a generic
				// error text.
				if (message == null)
					message = "مشکلی پیش آمده است.";
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
				progressDialog.dismiss();
			}
		}
	}
}
