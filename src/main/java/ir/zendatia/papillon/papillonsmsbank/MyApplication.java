package ir.zendatia.papillon.papillonsmsbank;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.a.a;

@a(C = R.string.crash_toast_text,
F = 300000,
e = { ReportField.APP_VERSION_CODE, 
ReportField.ANDROID_VERSION, 
ReportField.PHONE_MODEL, 
ReportField.CUSTOM_DATA,
ReportField.USER_CRASH_DATE, 
ReportField.TOTAL_MEM_SIZE,
ReportField.AVAILABLE_MEM_SIZE,
ReportField.USER_COMMENT,
ReportField.BRAND,
ReportField.INSTALLATION_ID,
ReportField.STACK_TRACE,
ReportField.LOGCAT
},
j = "", 
k = "http://www.apps-host.example/apps/smsbank/crash_reports/create_crashreport.php",
r = ReportingInteractionMode.DIALOG,
s = R.string.crash_dialog_comment_prompt,
u = android.R.drawable.ic_dialog_info,
v = R.string.crash_dialog_ok_toast,
w = R.string.crash_dialog_text,
x = R.string.crash_dialog_title
)

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		// ACRA.init is called right after super.onCreate so crash reporting is active before any
		// activity or receiver runs. Its settings come from the annotation on this class.
		ACRA.init(this);

	}
}
