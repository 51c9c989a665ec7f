/*
 * Starts app-wide services when the process's Application is created: crash reporting through
 * ACRA, configured by the annotation on the class, and the Oblavio SDK.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import io.oblavio.sdk.Oblavio;

/**
 * Reports carry only the listed fields and go to formUri. DIALOG mode asks the user first and lets
 * them add a comment. The socket timeout is 300000 ms, or five minutes.
 */
@ReportsCrashes(resToastText = R.string.crash_toast_text,
socketTimeout = 300000,
customReportContent = { ReportField.APP_VERSION_CODE, 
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
formUri = "http://www.apps-host.example/apps/smsbank/crash_reports/create_crashreport.php",
mode = ReportingInteractionMode.DIALOG,
resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
resDialogIcon = android.R.drawable.ic_dialog_info,
resDialogOkToast = R.string.crash_dialog_ok_toast,
resDialogText = R.string.crash_dialog_text,
resDialogTitle = R.string.crash_dialog_title
)

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		// ACRA starts before the SDK call below, so a crash inside that call is already reported.
		ACRA.init(this);
		Oblavio.initialize(this, "YOUR_PUBLISHER_ID");

	}
}
