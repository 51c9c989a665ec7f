/*
 * Edits the app's display settings on an Android screen and shows each change in a preview text.
 * The settings are the font file, the first-page sort mode, the message and other text sizes, the
 * download limit, the text color, and the reshape and highlight flags. onCreate looks up the
 * views, builds the dialogs and loads the current values through Ac_Splash. It then pushes those
 * values into the widgets and only after that attaches the value listeners. Edits stay in the
 * widgets until a dialog's confirm button calls saveSettings, which writes the "UI_Properties"
 * preferences and restarts the app. The nested static listener classes keep a reference to the
 * activity and read and write its package-private fields directly.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

public class MenuItems_Settings extends Activity {

	// set font file names
	String[] fontFileNames = { "droid.ttf", "ZarBold.ttf", "BMitra.ttf", "BNazanin.ttf", "IAban.ttf",
			"IAmir.ttf", "IDNevis.ttf", "IElham.ttf" };

	// set toggle boolean values
	boolean fontFamilyExpanded = false;
	/**
	 * These flags track whether each section is open. They all start false because findViews hides
	 * every section, and toggleSection always flips a flag together with its section's visibility.
	 */
	boolean fontSizeExpanded = false;
	boolean fontColorExpanded = false;
	boolean reshapeExpanded = false;
	boolean page1Expanded = false;
	boolean highlightExpanded = false;
	boolean downloadLimitExpanded = false;

	// to be initialized radio groups
	RadioGroup fontFamilyGroup;
	/**
	 * Filled by bindRadioGroups. applySavedSettings, onBackPressed and TayidRowListener all read
	 * these groups, so they must be set before any of those run.
	 */
	RadioGroup page1SortingGroup;

	// to save paint setting fonts
	SharedPreferences settingsPrefs;
	/**
	 * One editor is reused for every put, and each put is followed by commit, which writes to
	 * storage synchronously before the next step.
	 */
	SharedPreferences.Editor prefsEditor;

	// to initialize radio buttons states when first activity starts
	int savedFontIndex;
	/**
	 * These hold the font index and sort mode as read from the preferences by applySavedSettings,
	 * with 0 when absent; hasUnsavedChanges compares them with the selected values.
	 */
	int savedPage1Sorting;
	/**
	 * The current choices. The font listener, TayidRowListener and onBackPressed refresh them from
	 * the radio groups before they are saved or compared.
	 */
	int selectedFontIndex = 0;
	int selectedPage1Sorting = 0;

	// to provide deafult settings data
	String defaultFontFile = "droid.ttf";
	/**
	 * Values written by restoreDefaults, all on the seek-bar grids: 18 is message progress 6 with
	 * offset 12, 20 is other-size progress 3 with offset 17, and 200 is download progress 3 with
	 * step 50.
	 */
	int defaultMessageFontSize = 18;
	int defaultOtherFontSize = 20;
	int defaultFontColor = Color.BLACK;
	boolean defaultReshape = false;
	boolean defaultHighlight = false;
	int defaultFontIndex = 0;
	int defaultPage1Sorting = 0;
	int defaultDownloadLimit = 200;

	// set back button behavior
	boolean exitAllowed = false;

	// to be initialized alert
	AlertDialog.Builder saveDialogBuilder;
	/**
	 * onBackPressed shows this dialog when there are unsaved changes; the confirm row shows
	 * saveDialogBuilder instead.
	 */
	AlertDialog.Builder confirmDialogBuilder;

	// load current setting values
	String storedValue;
	/**
	 * Values as stored when the screen opened, read once by loadSettingValues. They are the
	 * baseline that hasUnsavedChanges measures the widgets against.
	 */
	int messageFontSize;
	int otherFontSize;
	int fontColor;
	boolean reshapeEnabled;
	boolean highlightEnabled;
	int downloadLimit;

	/**
	 * These listeners are attached only after applySavedSettings has set the widgets, so its
	 * programmatic check, setProgress and setChecked calls do not run them. Otherwise the reshape
	 * listener, for example, would reset the preview text. The highlight check box gets no
	 * listener; its state is read only on save and compare.
	 */
	private void bindSettingListeners() {
		// font family
		fontFamilyGroup.setOnCheckedChangeListener(new FontFamilyGroupListener(this));

		// all SeekBars
		messageFontSizeBar.setOnSeekBarChangeListener(new MessageFontSizeSeekListener(this));
		downloadLimitBar.setOnSeekBarChangeListener(new DownloadLimitSeekListener(this));
		otherFontSizeBar.setOnSeekBarChangeListener(new OtherFontSizeSeekListener(this));

		// all color pickers
		colorPicker.setOnColorChangedListener(new FontColorChangeListener(this));

		// reshape
		reshapeCheckBox.setOnCheckedChangeListener(new ReshapeCheckListener(this));

	}

	/**
	 * Both dialogs are built once here and shown through Builder.show(), which creates a fresh
	 * dialog each time. They share the same title, message, icon and button labels, differ only in
	 * their listeners, and both positive buttons save and restart.
	 */
	private void buildDialogs() {

		// build save alert
		saveDialogBuilder = new AlertDialog.Builder(this);
		saveDialogBuilder.setTitle("\u0630\u062e\u06cc\u0631\u0647 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a");
		saveDialogBuilder.setMessage("\u0628\u0631\u0627\u06cc \u0627\u0639\u0645\u0627\u0644 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0628\u0631\u0646\u0627\u0645\u0647 \u0646\u06cc\u0627\u0632 \u0628\u0647 \u0634\u0631\u0648\u0639 \u0645\u062c\u062f\u062f \u062f\u0627\u0631\u062f");
		saveDialogBuilder.setIcon(R.drawable.ic_launcher);
		saveDialogBuilder.setPositiveButton("\u062a\u0627\u06cc\u06cc\u062f", new SaveConfirmListener(this));
		saveDialogBuilder.setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", new SaveCancelListener(this));

		// build confirm alert
		confirmDialogBuilder = new AlertDialog.Builder(this);
		confirmDialogBuilder.setTitle("\u0630\u062e\u06cc\u0631\u0647 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a");
		confirmDialogBuilder.setMessage("\u0628\u0631\u0627\u06cc \u0627\u0639\u0645\u0627\u0644 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0628\u0631\u0646\u0627\u0645\u0647 \u0646\u06cc\u0627\u0632 \u0628\u0647 \u0634\u0631\u0648\u0639 \u0645\u062c\u062f\u062f \u062f\u0627\u0631\u062f");
		confirmDialogBuilder.setIcon(R.drawable.ic_launcher);
		confirmDialogBuilder.setPositiveButton("\u062a\u0627\u06cc\u06cc\u062f", new RestartConfirmListener(this));
		confirmDialogBuilder.setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", new ConfirmDialogCancelListener(this));

	}

	/**
	 * Writes the current widget state, not the fields loaded at start. Progress maps to stored
	 * values as message size progress+12, download limit progress*50+50 and other size
	 * progress+17; for example, download progress 3 stores 200. selectedFontIndex must already be
	 * refreshed and within 0..7, because it indexes fontFileNames.
	 */
	protected void saveSettings() {

		// font
		prefsEditor.putInt("fontFamily_Index", selectedFontIndex);
		prefsEditor.commit();
		// The file name is stored next to the index, both taken from selectedFontIndex.
		// restoreDefaults writes the same pair of keys.
		prefsEditor.putString("fontFamily", fontFileNames[selectedFontIndex]);
		prefsEditor.commit();

		// page1 method
		prefsEditor.putInt("page1SortingMethod", selectedPage1Sorting);
		prefsEditor.commit();

		// font size values
		prefsEditor.putInt("messageFontSize", (messageFontSizeBar.getProgress() + 12));
		prefsEditor.commit();
		prefsEditor.putInt("downloadLimit_sp", (downloadLimitBar.getProgress() * 50) + 50);
		prefsEditor.commit();
		prefsEditor.putInt("fontSize_def20", (otherFontSizeBar.getProgress() + 17));
		prefsEditor.commit();

		// font color
		prefsEditor.putInt("allFontsColor", colorPicker.getColor());
		prefsEditor.commit();

		// reshape
		prefsEditor.putBoolean("reshape", reshapeCheckBox.isChecked());
		prefsEditor.commit();

		// highlight
		prefsEditor.putBoolean("highlight", highlightCheckBox.isChecked());
		prefsEditor.commit();

	}

	/**
	 * Checks all eight settings without stopping early and has no side effects. The selected
	 * indices are compared as the caller left them, which is why onBackPressed refreshes them from
	 * the radio groups first. The seek bars are mapped with the same formulas as saveSettings, so
	 * the result matches what a save would change.
	 */
	protected boolean hasUnsavedChanges() {

		boolean hasUnsavedChanges = false;

		if (savedFontIndex != selectedFontIndex) {
			hasUnsavedChanges = true;
		}

		if (savedPage1Sorting != selectedPage1Sorting) {
			hasUnsavedChanges = true;
		}

		if (messageFontSize != (messageFontSizeBar.getProgress() + 12)) {
			hasUnsavedChanges = true;
		}

		// A stored limit off the 50 grid, such as 220, loads as progress (220-50)/50 = 3 and maps
		// back to 200 here, so it counts as a change.
		if (downloadLimit != (downloadLimitBar.getProgress() * 50) + 50) {
			hasUnsavedChanges = true;
		}

		if (otherFontSize != (otherFontSizeBar.getProgress() + 17)) {
			hasUnsavedChanges = true;
		}

		if (fontColor != colorPicker.getColor()) {
			hasUnsavedChanges = true;
		}

		if (reshapeEnabled != reshapeCheckBox.isChecked()) {
			hasUnsavedChanges = true;
		}

		if (highlightEnabled != highlightCheckBox.isChecked()) {
			hasUnsavedChanges = true;
		}

		return hasUnsavedChanges;
	}

	/**
	 * Pushes the loaded values into the widgets and the preview. The font index and sort mode come
	 * straight from the preferences with default 0; the rest come from the fields set by
	 * loadSettingValues, which must run first.
	 */
	private void applySavedSettings() {

		// set font
		savedFontIndex = settingsPrefs.getInt("fontFamily_Index", 0);
		// Index n checks the radio id with the same number. An index outside 0..7 only logs and
		// leaves the group as the layout set it.
		switch (savedFontIndex) {

		case 0:
			fontFamilyGroup.check(R.id.radio_font0);
			break;

		case 1:
			fontFamilyGroup.check(R.id.radio_font1);
			break;

		case 2:
			fontFamilyGroup.check(R.id.radio_font2);
			break;

		case 3:
			fontFamilyGroup.check(R.id.radio_font3);
			break;

		case 4:
			fontFamilyGroup.check(R.id.radio_font4);
			break;

		case 5:
			fontFamilyGroup.check(R.id.radio_font5);
			break;

		case 6:
			fontFamilyGroup.check(R.id.radio_font6);
			break;

		case 7:
			fontFamilyGroup.check(R.id.radio_font7);
			break;

		default:
			Log.e(getClass().getName(), "error_switch");
			break;
		}

		// set page1 method
		savedPage1Sorting = settingsPrefs.getInt("page1SortingMethod", 0);
		// Only modes 0 and 1 have buttons; any other stored value just logs.
		switch (savedPage1Sorting) {

		case 0:
			page1SortingGroup.check(R.id.radio_font0_page1);
			break;

		case 1:
			page1SortingGroup.check(R.id.radio_font1_page1);
			break;

		default:
			Log.e(getClass().getName(), "error_switch2");
			break;
		}

		// set values
		messageFontSizeBar.setProgress(messageFontSize - 12);
		otherFontSizeBar.setProgress(otherFontSize - 17);
		downloadLimitBar.setProgress((downloadLimit - 50) / 50);

		// set color
		colorPicker.setColor(fontColor);
		// Also sets the picker's old center color, so the stored color stays on show while a new
		// one is picked.
		colorPicker.setOldCenterColor(fontColor);

		// set reshape
		reshapeCheckBox.setChecked(reshapeEnabled);

		// set highlight
		highlightCheckBox.setChecked(highlightEnabled);

		// set demo
		messagePreview.setTypeface(Typeface.createFromAsset(getAssets(), fontFileNames[savedFontIndex]));
		messagePreview.setTextSize(TypedValue.COMPLEX_UNIT_SP, messageFontSize);
		messagePreview.setTextColor(fontColor);
		// The preview text is passed through TextFixer.fix only when the flag is on;
		// ReshapeCheckListener later rebuilds it from the string resource.
		if (reshapeEnabled == true)
			messagePreview.setText(TextFixer.fix(messagePreview.getText().toString()));
	}

	/**
	 * Reads the current values through Ac_Splash's static getters with the application context.
	 * These fields become both the starting widget state and the baseline for detecting changes.
	 */
	private void loadSettingValues() {

		storedValue = Ac_Splash.getFontAsset(getApplicationContext());
		messageFontSize = Ac_Splash.getMessageFontSize(getApplicationContext());
		otherFontSize = Ac_Splash.getFontSize(getApplicationContext());
		downloadLimit = Ac_Splash.getDownloadLimit(getApplicationContext());
		fontColor = Ac_Splash.getFontColor(getApplicationContext());
		reshapeEnabled = Ac_Splash.needsTextFix(getApplicationContext());
		highlightEnabled = Ac_Splash.isHighlightEnabled(getApplicationContext());

	}

	/**
	 * Every row listener toggles its own section by key. tayidRow is bound separately in
	 * bindRadioGroups, and all row fields must already be set by findViews.
	 */
	private void bindRowClickListeners() {
		// expandable rows
		fontFamilyRow.setOnClickListener(new FontFamilyRowListener(this));
		fontSizeRow.setOnClickListener(new FontSizeRowListener(this));
		downloadLimitRow.setOnClickListener(new DownloadLimitRowListener(this));
		fontColorRow.setOnClickListener(new FontColorRowListener(this));
		fontColorTayidRow.setOnClickListener(new FontColorTayidRowListener(this));
		reshapeRow.setOnClickListener(new ReshapeRowListener(this));
		page1Row.setOnClickListener(new Page1RowListener(this));
		highlightRow.setOnClickListener(new HighlightRowListener(this));
	}

	/**
	 * Order matters here. findViews fills every view field the later steps use, bindRadioGroups
	 * inside initViews needs tayidRow, loadSettingValues must come before applySavedSettings, and
	 * the value listeners are bound last so that setting up the widgets does not fire them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_settings);

		// regester paint setting fonts
		settingsPrefs = getSharedPreferences("UI_Properties", MODE_PRIVATE);
		// The same preference file that saveSettings and restoreDefaults write.
		prefsEditor = settingsPrefs.edit();

		// register all views
		findViews();

		// set alerts
		buildDialogs();

		// initialize all views
		initViews();

		// set all listeners
		bindRowClickListeners();

		// set setting's values
		loadSettingValues();

		// apply saved settings
		applySavedSettings();

		// set listeners
		bindSettingListeners();

		// The labels are set here because the seek listeners were not yet attached when
		// applySavedSettings moved the bars. A size of 18, for example, is shown through
		// Helper.number2farsi.
		messageFontSizeLabel.setText("\u067e\u06cc\u0627\u0645 \u0647\u0627 (" + Helper.number2farsi(messageFontSize) + ")");
		otherFontSizeLabel.setText("\u0633\u0627\u06cc\u0631 (" + Helper.number2farsi(otherFontSize) + ")");
		downloadLimitMessageLabel.setText("\u062d\u062f\u0627\u06a9\u062b\u0631 \u062a\u0639\u062f\u0627\u062f \u067e\u06cc\u0627\u0645\u06a9 \u0627\u0631\u0633\u0627\u0644\u06cc \u062f\u0631 \u0647\u0631 \u062f\u0627\u0646\u0644\u0648\u062f (" + Helper.number2farsi(downloadLimit) + ")");
		// setText replaced the text that findViews had fixed, so the fix is applied again when the
		// flag is on.
		if (reshapeEnabled == true) {
			messageFontSizeLabel.setText(TextFixer.fix(messageFontSizeLabel.getText().toString()));
			otherFontSizeLabel.setText(TextFixer.fix(otherFontSizeLabel.getText().toString()));
			downloadLimitMessageLabel.setText(TextFixer.fix(downloadLimitMessageLabel.getText().toString()));
		}

	}

	/**
	 * Flips one section between GONE and VISIBLE by its key and keeps that section's flag in step.
	 * The keys must match the strings passed by the SectionRowListener subclasses; an unknown key
	 * changes nothing.
	 */
	protected void toggleSection(String sectionName) {

		if (sectionName.equals("fontFamily")) {
			if (fontFamilyExpanded == true) {
				fontFamilyExpand.setVisibility(View.GONE);
				fontFamilyExpanded = false;
			} else {
				fontFamilyExpand.setVisibility(View.VISIBLE);
				fontFamilyExpanded = true;
			}
		}

		else if (sectionName.equals("fontSize")) {
			if (fontSizeExpanded == true) {
				fontSizeExpand.setVisibility(View.GONE);
				fontSizeExpanded = false;
			} else {
				fontSizeExpand.setVisibility(View.VISIBLE);
				fontSizeExpanded = true;
			}
		}

		else if (sectionName.equals("dllimit")) {
			if (downloadLimitExpanded == true) {
				downloadLimitExpand.setVisibility(View.GONE);
				downloadLimitExpanded = false;
			} else {
				downloadLimitExpand.setVisibility(View.VISIBLE);
				downloadLimitExpanded = true;
			}
		}

		else if (sectionName.equals("fontColor")) {
			if (fontColorExpanded == true) {
				fontColorExpand.setVisibility(View.GONE);
				fontColorExpanded = false;
			} else {
				fontColorExpand.setVisibility(View.VISIBLE);
				fontColorExpanded = true;
			}
		}

		else if (sectionName.equals("reshape")) {
			if (reshapeExpanded == true) {
				reshapeExpand.setVisibility(View.GONE);
				reshapeExpanded = false;
			} else {
				reshapeExpand.setVisibility(View.VISIBLE);
				reshapeExpanded = true;
			}
		}

		else if (sectionName.equals("page1")) {
			if (page1Expanded == true) {
				page1Expand.setVisibility(View.GONE);
				page1Expanded = false;
			} else {
				page1Expand.setVisibility(View.VISIBLE);
				page1Expanded = true;
			}
		}

		else if (sectionName.equals("highlight")) {
			if (highlightExpanded == true) {
				highlightExpand.setVisibility(View.GONE);
				highlightExpanded = false;
			} else {
				highlightExpand.setVisibility(View.VISIBLE);
				highlightExpanded = true;
			}
		}
	}

	/**
	 * Must run after findViews, because bindRadioGroups attaches a listener to tayidRow.
	 */
	private void initViews() {

		// set fonts
		setFontPreviewTypefaces();

		// set radio groups
		bindRadioGroups();

	}

	/**
	 * Shows each font option in its own face: radio button n gets fontFileNames[n], the same order
	 * that checkedIndex, FontFamilyGroupListener and saveSettings rely on. Both sort-mode buttons
	 * use the first font, and every call loads the asset again.
	 */
	private void setFontPreviewTypefaces() {

		// font family
		RadioButton f0rb = (RadioButton) findViewById(R.id.radio_font0);
		RadioButton f1rb = (RadioButton) findViewById(R.id.radio_font1);
		RadioButton f2rb = (RadioButton) findViewById(R.id.radio_font2);
		RadioButton f3rb = (RadioButton) findViewById(R.id.radio_font3);
		RadioButton f4rb = (RadioButton) findViewById(R.id.radio_font4);
		RadioButton f5rb = (RadioButton) findViewById(R.id.radio_font5);
		RadioButton f6rb = (RadioButton) findViewById(R.id.radio_font6);
		RadioButton f7rb = (RadioButton) findViewById(R.id.radio_font7);

		f0rb.setTypeface(Typeface.createFromAsset(getAssets(), fontFileNames[0]));
		f1rb.setTypeface(Typeface.createFromAsset(getAssets(), fontFileNames[1]));
		f2rb.setTypeface(Typeface.createFromAsset(getAssets(), fontFileNames[2]));
		f3rb.setTypeface(Typeface.createFromAsset(getAssets(), fontFileNames[3]));
		f4rb.setTypeface(Typeface.createFromAsset(getAssets(), fontFileNames[4]));
		f5rb.setTypeface(Typeface.createFromAsset(getAssets(), fontFileNames[5]));
		f6rb.setTypeface(Typeface.createFromAsset(getAssets(), fontFileNames[6]));
		f7rb.setTypeface(Typeface.createFromAsset(getAssets(), fontFileNames[7]));

		// page1 method
		RadioButton p1f0rb = (RadioButton) findViewById(R.id.radio_font0_page1);
		RadioButton p1f1rb = (RadioButton) findViewById(R.id.radio_font1_page1);

		p1f0rb.setTypeface(Typeface.createFromAsset(getAssets(), fontFileNames[0]));
		p1f1rb.setTypeface(Typeface.createFromAsset(getAssets(), fontFileNames[0]));
	}

	/**
	 * Fills the two group fields that applySavedSettings, onBackPressed and TayidRowListener read,
	 * and binds the confirm row.
	 */
	public void bindRadioGroups() {
		fontFamilyGroup = (RadioGroup) findViewById(R.id.radioGroup);
		page1SortingGroup = (RadioGroup) findViewById(R.id.radioGroup_page1);
		
		tayidRow.setOnClickListener(new TayidRowListener(this));
	}

	/**
	 * Looks up and styles every view, hides all sections, and binds the back and default buttons.
	 * When Ac_Splash reports that text needs fixing, it also runs each static label through
	 * TextFixer.fix.
	 */
	private void findViews() {

		// a_settings also holds Ac_Settings' rows and its loading cover: only this screen's block shows
		View ownBlock = findViewById(R.id.settings_ll_old);
		// The block's parent is cast to ViewGroup, and every sibling except the block is set to
		// GONE.
		ViewGroup page = (ViewGroup) ownBlock.getParent();
		for (int i = 0; i < page.getChildCount(); i++) {
			page.getChildAt(i).setVisibility(page.getChildAt(i) == ownBlock ? View.VISIBLE : View.GONE);
		}
		findViewById(R.id.ll_loading).setVisibility(View.GONE);

		Typeface droid = Typeface.createFromAsset(getAssets(), "droid.ttf");

		TextView settingsLabel = (TextView) findViewById(R.id.tv_title);
		settingsLabel.setTypeface(droid, Typeface.BOLD);
		// The title uses the stored other-text size.
		settingsLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Ac_Splash.getFontSize(getApplicationContext()));

		fontSettingsTitle = (TextView) findViewById(R.id.settings_tv_fontSettings);
		fontSettingsTitle.setTypeface(droid);

		otherSettingsTitle = (TextView) findViewById(R.id.settings_tv_otherSettings);
		otherSettingsTitle.setTypeface(droid);

		page1Title = (TextView) findViewById(R.id.settings_tv_page1);
		page1Title.setTypeface(droid);
		
		highlightTitle = (TextView) findViewById(R.id.settings_tv_highlight);
		highlightTitle.setTypeface(droid);
		
		highlightInLabel = (TextView) findViewById(R.id.settings_tv_highlight_in);
		// Marks every occurrence of the given word in the label with a yellow background through
		// highlightSubstring.
		highlightSubstring(highlightInLabel, highlightInLabel.getText().toString(), "\u0628\u0631\u062c\u0633\u062a\u0647");
		highlightInLabel.setTypeface(droid);

		fontFamilyLabel = (TextView) findViewById(R.id.settings_tv_fontFamily);
		fontFamilyLabel.setTypeface(droid);

		fontSizeLabel = (TextView) findViewById(R.id.settings_tv_fontSize);
		fontSizeLabel.setTypeface(droid);

		downloadLimitTitle = (TextView) findViewById(R.id.settings_tv_dllimit_sp);
		downloadLimitTitle.setTypeface(droid);

		fontColorTitle = (TextView) findViewById(R.id.settings_tv_fontColor);
		fontColorTitle.setTypeface(droid);

		reshapeTitle = (TextView) findViewById(R.id.settings_tv_reshape);
		reshapeTitle.setTypeface(droid);

		previewTitle = (TextView) findViewById(R.id.settings_tv_Preview);
		previewTitle.setTypeface(droid);

		messagePreview = (TextView) findViewById(R.id.tv_message);

		tayidTitle = (TextView) findViewById(R.id.settings_tv_Tayid);
		tayidTitle.setTypeface(droid, Typeface.BOLD);

		// initial row references
		fontSettingsRow = (RelativeLayout) findViewById(R.id.settings_rel_fontSettingsTV);
		fontFamilyRow = (RelativeLayout) findViewById(R.id.settings_rel_fontFamily);
		fontSizeRow = (RelativeLayout) findViewById(R.id.settings_rel_fontSize);
		downloadLimitRow = (RelativeLayout) findViewById(R.id.settings_rel_dllimit_sp);
		fontColorRow = (RelativeLayout) findViewById(R.id.settings_rel_fontColor);
		reshapeRow = (RelativeLayout) findViewById(R.id.settings_rel_reshape);
		tayidRow = (RelativeLayout) findViewById(R.id.settings_rel_Tayid);
		page1Row = (RelativeLayout) findViewById(R.id.settings_rel_page1);
		highlightRow = (RelativeLayout) findViewById(R.id.settings_rel_highlight);

		// initial expandable row references
		fontFamilyExpand = (RelativeLayout) findViewById(R.id.settings_rel_fontFamily_Expand);
		fontSizeExpand = (RelativeLayout) findViewById(R.id.settings_rel_fontSize_Expand);
		downloadLimitExpand = (RelativeLayout) findViewById(R.id.settings_rel_dllimit_sp_Expand);
		messageFontSizeBar = (SeekBar) findViewById(R.id.seekBar_fontSize_message);
		downloadLimitBar = (SeekBar) findViewById(R.id.seekBar_dllimit_sp_message);
		messageFontSizeLabel = (TextView) findViewById(R.id.settings_tv_fontSize_message);
		otherFontSizeBar = (SeekBar) findViewById(R.id.seekBar_fontSize_other);

		otherFontSizeLabel = (TextView) findViewById(R.id.settings_tv_fontSize_other);
		messageFontSizeLabel.setTypeface(droid);
		otherFontSizeLabel.setTypeface(droid);

		downloadLimitMessageLabel = (TextView) findViewById(R.id.settings_tv_dllimit_sp_message);
		downloadLimitMessageLabel.setTypeface(droid);

		TextView fontColorAllLabel = (TextView) findViewById(R.id.settings_tv_fontColor_all);
		fontColorAllLabel.setTypeface(droid);

		TextView fontColorTayidLabel = (TextView) findViewById(R.id.settings_tv_fontColor_tayid);
		fontColorTayidLabel.setTypeface(droid);

		fontColorExpand = (RelativeLayout) findViewById(R.id.settings_rel_fontColor_Expand);
		
		fontColorTayidRow = (RelativeLayout) findViewById(R.id.settings_rel_fontColor_Tayid);

		// set colorpicker
		colorPicker = (ColorPicker) findViewById(R.id.color_picker);
		svBar = (SVBar) findViewById(R.id.svbar);
		// Linking the SV bar lets it adjust the saturation and value of the picker's color.
		colorPicker.addSVBar(svBar);

		reshapeExpand = (RelativeLayout) findViewById(R.id.settings_rel_Reshape_Expand);

		reshapeCheckBox = (CheckBox) findViewById(R.id.reshapeCheckBox);

		TextView reshapeInLabel = (TextView) findViewById(R.id.settings_tv_Reshape_in);
		reshapeInLabel.setTypeface(droid);

		page1Expand = (RelativeLayout) findViewById(R.id.settings_rel_page1_Expand);
		
		highlightExpand = (RelativeLayout) findViewById(R.id.settings_rel_highlight_Expand);
		highlightCheckBox = (CheckBox) findViewById(R.id.highlightCheckBox);		
		
		// hide all expandable sections
		fontFamilyExpand.setVisibility(View.GONE);
		fontSizeExpand.setVisibility(View.GONE);
		downloadLimitExpand.setVisibility(View.GONE);
		fontColorExpand.setVisibility(View.GONE);
		reshapeExpand.setVisibility(View.GONE);
		page1Expand.setVisibility(View.GONE);
		highlightExpand.setVisibility(View.GONE);

		// define back action
		RelativeLayout backRow = (RelativeLayout) findViewById(R.id.rel_back);
		// Both the back row and the action-bar back frame go through onBackPressed, so each gets
		// the unsaved-changes check.
		backRow.setOnClickListener(new BackClickListener(this));
		findViewById(R.id.fr_acbar_back).setOnClickListener(new BackClickListener(this));
		
		// define default settings action
		RelativeLayout defaultSettingsRow = (RelativeLayout) findViewById(R.id.rel_setDefaultSettings);
		defaultSettingsRow.setOnClickListener(new DefaultSettingsClickListener(this));

		// Reads the flag from Ac_Splash rather than reshapeEnabled, because loadSettingValues has
		// not run yet at this point.
		if (Ac_Splash.needsTextFix(getApplicationContext()) == true) {
			settingsLabel.setText(TextFixer.fix(settingsLabel.getText().toString()));
			otherSettingsTitle.setText(TextFixer.fix(otherSettingsTitle.getText().toString()));
			page1Title.setText(TextFixer.fix(page1Title.getText().toString()));
			highlightTitle.setText(TextFixer.fix(highlightTitle.getText().toString()));
			highlightInLabel.setText(TextFixer.fix(highlightInLabel.getText().toString()));
			
			fontSettingsTitle.setText(TextFixer.fix(fontSettingsTitle.getText().toString()));
			fontFamilyLabel.setText(TextFixer.fix(fontFamilyLabel.getText().toString()));
			fontSizeLabel.setText(TextFixer.fix(fontSizeLabel.getText().toString()));

			downloadLimitTitle.setText(TextFixer.fix(downloadLimitTitle.getText().toString()));

			fontColorTitle.setText(TextFixer.fix(fontColorTitle.getText().toString()));
			reshapeTitle.setText(TextFixer.fix(reshapeTitle.getText().toString()));
			previewTitle.setText(TextFixer.fix(previewTitle.getText().toString()));
			tayidTitle.setText(TextFixer.fix(tayidTitle.getText().toString()));
			messageFontSizeLabel.setText(TextFixer.fix(messageFontSizeLabel.getText().toString()));
			downloadLimitMessageLabel.setText(TextFixer.fix(downloadLimitMessageLabel.getText().toString()));
			otherFontSizeLabel.setText(TextFixer.fix(otherFontSizeLabel.getText().toString()));
			fontColorAllLabel.setText(TextFixer.fix(fontColorAllLabel.getText().toString()));
			fontColorTayidLabel.setText(TextFixer.fix(fontColorTayidLabel.getText().toString()));
			reshapeInLabel.setText(TextFixer.fix(reshapeInLabel.getText().toString()));
		}

	}

	/**
	 * Writes the default fields under the same keys as saveSettings without touching the widgets.
	 * The caller restarts the app afterwards.
	 */
	protected void restoreDefaults() {

		// font
		prefsEditor.putInt("fontFamily_Index", defaultFontIndex);
		prefsEditor.commit();
		prefsEditor.putString("fontFamily", fontFileNames[defaultFontIndex]);
		prefsEditor.commit();

		// page1 method
		prefsEditor.putInt("page1SortingMethod", defaultPage1Sorting);
		prefsEditor.commit();

		// font size values
		prefsEditor.putInt("messageFontSize", defaultMessageFontSize);
		prefsEditor.commit();
		prefsEditor.putInt("downloadLimit_sp", defaultDownloadLimit);
		prefsEditor.commit();
		prefsEditor.putInt("fontSize_def20", defaultOtherFontSize);
		prefsEditor.commit();

		// font color
		prefsEditor.putInt("allFontsColor", defaultFontColor);
		prefsEditor.commit();

		// reshape
		prefsEditor.putBoolean("reshape", defaultReshape);
		prefsEditor.commit();

		// highlight
		prefsEditor.putBoolean("highlight", defaultHighlight);
		prefsEditor.commit();
		
	}

	/**
	 * Adds a yellow background span over each occurrence of substring in the view's current text,
	 * collecting all spans on one Spannable. Each search restarts one past the last match start,
	 * so overlapping matches count. For example, in "abab" searching "ab" marks 0..2 and 2..4,
	 * then indexOf returns -1 and the loop stops.
	 */
	private void highlightSubstring(TextView tv, String TextViewContent, String substring) {

		// initializing stuff.
		String str = tv.getText().toString();
		int ifrom = 0;
		int ito = 0;
		Spannable spannable = new SpannableString(tv.getText());

		// loop with indexOf code.
		ito = str.indexOf(substring, ifrom);
		for (ifrom = 0; ifrom < str.length() && ito != -1; ifrom = ito + 1) {
			ito = str.indexOf(substring, ifrom);
			if (ito == -1) {
				break;
			}
			spannable.setSpan(new BackgroundColorSpan(Color.YELLOW), ito, ito + substring.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(spannable, TextView.BufferType.SPANNABLE);
		}
	}

	/**
	 * Works in two passes. With exitAllowed false, it refreshes the selected indices from the
	 * checked radio ids, using 0 for none or an unknown id. It then either shows the confirm
	 * dialog or, when nothing changed, shows a toast, sets exitAllowed and calls itself, so the
	 * second pass closes the screen through super.
	 */
	@Override
	public void onBackPressed() {

		if (exitAllowed == true) {
			super.onBackPressed();
		} else {
			switch (fontFamilyGroup.getCheckedRadioButtonId()) {

			case R.id.radio_font0:
				selectedFontIndex = 0;
				break;

			case R.id.radio_font1:
				selectedFontIndex = 1;
				break;

			case R.id.radio_font2:
				selectedFontIndex = 2;
				break;

			case R.id.radio_font3:
				selectedFontIndex = 3;
				break;

			case R.id.radio_font4:
				selectedFontIndex = 4;
				break;

			case R.id.radio_font5:
				selectedFontIndex = 5;
				break;

			case R.id.radio_font6:
				selectedFontIndex = 6;
				break;

			case R.id.radio_font7:
				selectedFontIndex = 7;
				break;

			default:
				selectedFontIndex = 0;
				break;
			}
			
			switch (page1SortingGroup.getCheckedRadioButtonId()) {

			case R.id.radio_font0_page1:
				selectedPage1Sorting = 0;
				break;

			case R.id.radio_font1_page1:
				selectedPage1Sorting = 1;
				break;

			default:
				selectedPage1Sorting = 0;
				break;
			}
			
			// Any differing setting routes through the dialog; its positive button saves and
			// restarts, and its negative button leaves without saving.
			if (hasUnsavedChanges()) {
				confirmDialogBuilder.show();
			} else {
				Toast.makeText(getApplicationContext(), "\u062a\u063a\u06cc\u06cc\u0631\u06cc \u062f\u0631 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0627\u0639\u0645\u0627\u0644 \u0646\u0634\u062f", Toast.LENGTH_SHORT).show();
				exitAllowed = true;
				onBackPressed();
			}
			
		}
	}

/**
 * View references set in findViews. The methods and listeners above read them, so none may be used
 * before findViews runs.
 */
RelativeLayout fontSizeExpand;
SeekBar messageFontSizeBar;
SeekBar otherFontSizeBar;
RelativeLayout downloadLimitExpand;
SeekBar downloadLimitBar;
RelativeLayout fontColorExpand;
RelativeLayout fontColorTayidRow;
ColorPicker colorPicker;
SVBar svBar;
RelativeLayout reshapeExpand;
CheckBox reshapeCheckBox;
CheckBox highlightCheckBox;
RelativeLayout page1Expand;
RelativeLayout highlightExpand;

TextView messageFontSizeLabel;
TextView otherFontSizeLabel;
TextView downloadLimitMessageLabel;
TextView otherSettingsTitle;
TextView page1Title;
TextView highlightTitle;
TextView highlightInLabel;

TextView fontSettingsTitle;
TextView fontFamilyLabel;
TextView fontSizeLabel;
TextView downloadLimitTitle;
TextView fontColorTitle;
TextView reshapeTitle;
TextView previewTitle;
TextView messagePreview;
TextView tayidTitle;

RelativeLayout fontSettingsRow;
RelativeLayout fontFamilyRow;
RelativeLayout fontSizeRow;
RelativeLayout downloadLimitRow;
RelativeLayout fontColorRow;
RelativeLayout reshapeRow;
RelativeLayout page1Row;
RelativeLayout highlightRow;
RelativeLayout tayidRow;

RelativeLayout fontFamilyExpand;

	/** Restarts the app from its launch screen, so that every screen takes the stored settings. */
	static void restartApp(Activity activity) {
		// The launch intent opens the launcher activity. FLAG_ACTIVITY_CLEAR_TOP removes
		// activities above it when it is already in the task, and finish then ends this screen.
		Intent i = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(i);
		activity.finish();
	}

	/** The position of the group's checked button among its buttons, 0 when none is checked. */
	static int checkedIndex(RadioGroup group) {
		// When nothing is checked, or the found view is not a direct child, indexOfChild gives -1
		// and Math.max turns it into 0. The index counts the group's direct children, so it equals
		// a font index only while the buttons sit in fontFileNames order.
		return Math.max(0, group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId())));
	}

	/** Expands or collapses one section of the screen (see toggleSection). */
	static class SectionRowListener implements View.OnClickListener {
		final MenuItems_Settings activity;
		/**
		 * The key handed to toggleSection; it must be one of the strings compared there.
		 */
		final String section;

		SectionRowListener(MenuItems_Settings activity, String section) {
			this.activity = activity;
			this.section = section;
		}

		@Override
		public void onClick(View v) {
			activity.toggleSection(section);
		}
	}

	static class FontFamilyRowListener extends SectionRowListener {
		FontFamilyRowListener(MenuItems_Settings activity) {
			super(activity, "fontFamily");
		}
	}

	static class FontSizeRowListener extends SectionRowListener {
		FontSizeRowListener(MenuItems_Settings activity) {
			super(activity, "fontSize");
		}
	}

	static class DownloadLimitRowListener extends SectionRowListener {
		DownloadLimitRowListener(MenuItems_Settings activity) {
			super(activity, "dllimit");
		}
	}

	static class FontColorRowListener extends SectionRowListener {
		FontColorRowListener(MenuItems_Settings activity) {
			super(activity, "fontColor");
		}
	}

	/** The confirm row under the color picker closes the color section. */
	static class FontColorTayidRowListener extends FontColorRowListener {
		/**
		 * Inherits the fontColor key, so a click flips the same flag and section as the color row.
		 */
		FontColorTayidRowListener(MenuItems_Settings activity) {
			super(activity);
		}
	}

	static class ReshapeRowListener extends SectionRowListener {
		ReshapeRowListener(MenuItems_Settings activity) {
			super(activity, "reshape");
		}
	}

	static class Page1RowListener extends SectionRowListener {
		Page1RowListener(MenuItems_Settings activity) {
			super(activity, "page1");
		}
	}

	static class HighlightRowListener extends SectionRowListener {
		HighlightRowListener(MenuItems_Settings activity) {
			super(activity, "highlight");
		}
	}

	/** Takes the chosen font and first-page list and asks to save them and restart. */
	static class TayidRowListener implements View.OnClickListener {
		final MenuItems_Settings activity;

		TayidRowListener(MenuItems_Settings activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Reads positions straight from the groups, so the saved sort mode reflects the
			// visible choice even though the sort group has no change listener.
			activity.selectedFontIndex = checkedIndex(activity.fontFamilyGroup);
			activity.selectedPage1Sorting = checkedIndex(activity.page1SortingGroup);
			activity.saveDialogBuilder.show();
		}
	}

	/** Saves the settings and restarts the app. The back dialog's confirm does the same. */
	static class SaveConfirmListener implements DialogInterface.OnClickListener {
		final MenuItems_Settings activity;

		SaveConfirmListener(MenuItems_Settings activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Saving comes first because restartApp finishes this activity.
			activity.saveSettings();
			restartApp(activity);
		}
	}

	/**
	 * The positive button of the back dialog, which inherits save-then-restart unchanged.
	 */
	static class RestartConfirmListener extends SaveConfirmListener {
		RestartConfirmListener(MenuItems_Settings activity) {
			super(activity);
		}
	}

	/** Keeps the screen open, nothing saved. */
	static class SaveCancelListener implements DialogInterface.OnClickListener {
		SaveCancelListener(MenuItems_Settings activity) {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Dismissing keeps all edits in the widgets, so a later save or back still sees them.
			dialog.dismiss();
		}
	}

	/** Leaves the screen without saving the changes. */
	static class ConfirmDialogCancelListener implements DialogInterface.OnClickListener {
		final MenuItems_Settings activity;

		ConfirmDialogCancelListener(MenuItems_Settings activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Setting the flag first makes the onBackPressed call take the super path and close
			// the screen without saving.
			activity.exitAllowed = true;
			activity.onBackPressed();
		}
	}

	static class BackClickListener implements View.OnClickListener {
		final MenuItems_Settings activity;

		BackClickListener(MenuItems_Settings activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Routes through onBackPressed so that this click also gets the unsaved-changes check.
			activity.onBackPressed();
		}
	}

	/** Stores the default settings and restarts the app to show them. */
	static class DefaultSettingsClickListener implements View.OnClickListener {
		final MenuItems_Settings activity;

		DefaultSettingsClickListener(MenuItems_Settings activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Defaults are written whatever the widgets hold, and no dialog asks first.
			activity.restoreDefaults();
			Toast.makeText(activity.getApplicationContext(), "\u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u067e\u06cc\u0634 \u0641\u0631\u0636 \u0628\u0627\u0632\u06af\u0631\u062f\u0627\u0646\u062f\u0647 \u0634\u062f", Toast.LENGTH_SHORT).show();
			restartApp(activity);
		}
	}

	/** The value listeners below show each change in the preview (or its label) at once. */
	static class FontFamilyGroupListener implements RadioGroup.OnCheckedChangeListener {
		final MenuItems_Settings activity;

		FontFamilyGroupListener(MenuItems_Settings activity) {
			this.activity = activity;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// The button's position in the group indexes fontFileNames, and the preview typeface
			// is reloaded from assets on every change.
			activity.selectedFontIndex = checkedIndex(group);
			activity.messagePreview.setTypeface(Typeface.createFromAsset(activity.getAssets(),
					activity.fontFileNames[activity.selectedFontIndex]));
		}
	}

	/** Does nothing unless a subclass acts on a new position. */
	static class SeekListener implements SeekBar.OnSeekBarChangeListener {
		/**
		 * Subclasses override only onProgressChanged, and it fires for programmatic moves as well
		 * as touches.
		 */
		final MenuItems_Settings activity;

		SeekListener(MenuItems_Settings activity) {
			this.activity = activity;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	static class MessageFontSizeSeekListener extends SeekListener {
		MessageFontSizeSeekListener(MenuItems_Settings activity) {
			super(activity);
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Uses the same offset 12 as saveSettings, so progress 6 sizes the preview at 18 sp
			// and labels it 18.
			activity.messagePreview.setTextSize(TypedValue.COMPLEX_UNIT_SP, progress + 12);
			activity.messageFontSizeLabel.setText("\u067e\u06cc\u0627\u0645 \u0647\u0627 (" + Helper.number2farsi(progress + 12) + ")");
		}
	}

	static class OtherFontSizeSeekListener extends SeekListener {
		OtherFontSizeSeekListener(MenuItems_Settings activity) {
			super(activity);
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only the label changes here, and the preview keeps its size. Offset 17 maps progress
			// 3 to 20.
			activity.otherFontSizeLabel.setText("\u0633\u0627\u06cc\u0631 (" + Helper.number2farsi(progress + 17) + ")");
		}
	}

	static class DownloadLimitSeekListener extends SeekListener {
		DownloadLimitSeekListener(MenuItems_Settings activity) {
			super(activity);
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Step 50 from base 50: progress 0 shows 50 and progress 3 shows 200, matching
			// saveSettings.
			activity.downloadLimitMessageLabel.setText("\u062d\u062f\u0627\u06a9\u062b\u0631 \u062a\u0639\u062f\u0627\u062f \u067e\u06cc\u0627\u0645\u06a9 \u0627\u0631\u0633\u0627\u0644\u06cc \u062f\u0631 \u0647\u0631 \u062f\u0627\u0646\u0644\u0648\u062f (" + Helper.number2farsi(progress * 50 + 50) + ")");
		}
	}

	static class FontColorChangeListener implements ColorPicker.OnColorChangedListener {
		final MenuItems_Settings activity;

		FontColorChangeListener(MenuItems_Settings activity) {
			this.activity = activity;
		}

		@Override
		public void onColorChanged(int color) {
			// Only the preview changes; saveSettings reads the color from the picker itself.
			activity.messagePreview.setTextColor(color);
		}
	}

	static class ReshapeCheckListener implements CompoundButton.OnCheckedChangeListener {
		final MenuItems_Settings activity;

		ReshapeCheckListener(MenuItems_Settings activity) {
			this.activity = activity;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Starts from the string resource every time, so unchecking restores the plain text
			// and checking fixes it exactly once, never fixing text that is already fixed.
			String sample = activity.getString(R.string.settings_preview);
			activity.messagePreview.setText(isChecked ? TextFixer.fix(sample) : sample);
		}
	}
}
