/*
 * Collects a license ID and an activation code, stores them, and opens the terms dialog. onCreate
 * marks the launch in the ActivationState preferences, loads stored values, manages lock task mode
 * for a device owner, and lets redirect() move elsewhere based on activation and provisioning
 * state. It then calls buildGUI, which picks a country spinner path or a direct entry path from
 * the static localization_result set by BaseLayoutActivity. onResume leaves for the main menu once
 * activated, and permission and result callbacks go to PreActPermController.
 */
package com.welrerel.mobileit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.android.quavarel.device.functions.NotificationHelper;
import com.android.quavarel.util.Logger2;
import com.welrerel.mobileit.utils.ActivationFormatter;
import com.welrerel.mobileit.utils.ActivationTNC;
import com.welrerel.mobileit.utils.CodeFormatter;
import com.welrerel.mobileit.utils.Navigation;
import com.welrerel.mobileit.utils.PreActPermController;
import com.welrerel.mobileit.work.ActivateDeviceOwnerActivity;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.activation.LoginUtils;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;
import com.welrerel.omadm.localization.Localization;
import com.welrerel.omadm.sharedprefs.PasswordPolicyPreferences;

@SuppressWarnings({"unused","unchecked"})
public class ActivationActivity extends BaseLayoutActivity {
	// Loaded from ActivationPreferences in onCreate and replaced with the trimmed field text on
	// each validate click; an empty string means no value.
	private String licenseID = "";

	private String activationCode = "";

	// Read by enableActivation, which enables the validate button only when both flags are true.
	public boolean licenseIDValid = false;
	public boolean activationCodeValid = false;

	public EditText licenseIdText;
	public EditText activationCodeText;
	// Set to 10 in onCreate; onBackPressed stops lock task only when this is below zero.
	private int stopScreenPinningCounter;
	PreActPermController preActPermController;

	public Button validateButton;
	public LinearLayout userLayout;
    private ActivationFormatter licenseFormatter;
    private CodeFormatter codeFormatter;

    public View divider1;
    public View divider2;
    public Spinner spinner;
    public Context context;


	public static final String TAG = ActivationActivity.class.getSimpleName();
	
	// Binds the supported_countries array to the spinner. Entry 0 acts as a hint and is kept out
	// of the open drop-down list.
	private void populateSpinner(){
		String supported_countries[] = getResources().getStringArray(R.array.supported_countries);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,R.layout.simple_spinner_item,supported_countries){
            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                View view;

                // The hint row gets a zero-height, gone TextView, so it takes no space in the open
                // list while still being the initial selection.
                if (position == 0) {
                    // The first view (hint) : It must not be displayed
                    // 1) We define the height of the item at zero :
                    final TextView tv = new TextView(getContext());
                    view = tv;
                    tv.setHeight(0);

                    // 2) We define his visibility :
                    tv.setVisibility(View.GONE);
                }else {
                    // convertView is passed as null, so a recycled zero-height hint view is never
                    // reused for a real row; each row is inflated fresh.
                    view = super.getDropDownView(position, null, parent);

                    // The currently selected country is tinted with the accent color. Row 1, the
                    // first real country, gets the down_arrow check-mark drawable.
                    if (position == spinner.getSelectedItemPosition()) {
                        ((TextView)view.findViewById(android.R.id.text1)).setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.accent));
                    }

                    if(position == 1){
                        CheckedTextView textView = (CheckedTextView)view.findViewById(android.R.id.text1);
                        textView.setCheckMarkDrawable(androidx.core.content.ContextCompat.getDrawable(view.getContext(),R.drawable.down_arrow));
                    }
                }

                // Remove vertical bar
				parent.setVerticalScrollBarEnabled(false);

                return view;
            }
        };

        spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(spinnerAdapter);
	}

	// Finds the input views, disables validation, and then configures the fields for one of two
	// cases chosen by localization_result. It must run after setContentView and after licenseID
	// and activationCode are loaded, since both cases read them.
	private void buildGUI(){
        Logger2.writeErrorToFile(TAG,"Building GUI", this.context);
		licenseIdText = (EditText) findViewById(R.id.editText1);
		activationCodeText = (EditText) findViewById(R.id.editText2);
		validateButton = (Button) findViewById(R.id.validate);
        divider1 = (findViewById(R.id.first_divider));
        divider2 = (findViewById(R.id.second_divider));
		userLayout = (LinearLayout) findViewById(R.id.lt_user_id);
		spinner = (Spinner) findViewById(R.id.sp_countries);
		validateButton.setEnabled(false);
		// When the operator flavor is selected, populate a spinner instead of user layout
		if(this.getResources().getBoolean(R.bool.feature_flag_is_orange_flavor)) {
            Logger2.writeErrorToFile(TAG,"We are Acme in buildGUI", this.context);
			this.populateSpinner();

			// Choosing a country updates the locale. Only when that update reports a change is the
			// login layout shown and the license field rebuilt for that country's format.
			this.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    // Position 0 is the hint row, so it is ignored. A null view is ignored too,
                    // because the country name is read from it.
                    if(position > 0) {
                        String countryName;
                        if (view != null) {
                            countryName = ((TextView) view).getText().toString();
                            if (Localization.updateLocaleForCountry(context, countryName)) {
                                Logger2.logFmWp("Locale did update.");
                                // At this point if the Localization is updated, we can display the usual login GUI connected to the backend
                                if (userLayout.getVisibility() != View.VISIBLE) {
                                    userLayout.setVisibility(View.VISIBLE);
                                }
                                // Handle the formatting
                                Logger2.writeErrorToFile(TAG, "hint: " + getString(R.string.hint_format), context);
                                licenseIdText.setHint(getString(R.string.hint_format));
                                // The length limit equals the length of the format template; for
                                // example, a 12-character template caps the field at 12
                                // characters.
                                licenseIdText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getString(R.string.hint_format).length())});
                                // Replace the formatter of the license ID
                                licenseIdText.removeTextChangedListener(licenseFormatter);
                                licenseFormatter = new ActivationFormatter(ActivationActivity.this, getString(R.string.hint_format));
                                licenseIdText.addTextChangedListener(licenseFormatter);
                                // Reset the activation code formatter
                                activationCodeText.removeTextChangedListener(codeFormatter);
                                // The code formatter gets an empty template, the same as in the
                                // SIM-present path.
                                codeFormatter = new CodeFormatter(ActivationActivity.this, "");
                                activationCodeText.addTextChangedListener(codeFormatter);

                                // If the license ID isn't empty, place its value
                                if (!licenseID.equals("")) {
                                    // If the locale is the same for the MSISDN format as for the one which we currently selected, show the MSISDN formatted
                                    Logger2.writeErrorToFile(TAG, "LicenseID: " + licenseID, context);
                                    // Use the current selected country here and show the MSISDN in the formatted from
                                    Localization.CountryConfigs locMSISDN = Localization.getConfByMsisdn(context, licenseID);
                                    // The stored number is shown formatted only if its country
                                    // matches the selected one, and a mismatch clears the field.
                                    // If either lookup returns null, the field is left as it is.
                                    Localization.CountryConfigs locSelected = Localization.getConfByCountryName(context, countryName);
                                    if (locSelected != null && locMSISDN != null) {
                                        if (locSelected.name.equalsIgnoreCase(locMSISDN.name)) {
                                            licenseIdText.setText(LoginUtils.getMsisdnFormatted(licenseID, getString(R.string.hint_format)));
                                        } else {
                                            licenseIdText.setText("");
                                        }
                                    }
                                } else {
                                    licenseIdText.setText("");
                                }
                                // If the activationCode isn't empty, place the value
                                if (!activationCode.equals("")) {
                                    activationCodeText.setText(activationCode);
                                }
                            } else {
                                Logger2.logFmWp("No update locale needed.");
                            }
                        }
                    } else{
                        return;
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
		} else {
            Logger2.writeErrorToFile(TAG,"Not Acme in build GUI", this.context);
        }

		    // No sim case!
            if(BaseLayoutActivity.localization_result == -1){
                // localization_result is the static value set by BaseLayoutActivity.localize(); -1
                // is the case reported there with the no-SIM message.
                Logger2.logFmWp("No Sim card present" );
                // We have a non empty licenseID
                if(!licenseID.equals("")){
                    userLayout.setVisibility(View.VISIBLE);

                    // A MSISDN was entered, we display the user login layout, let's extract its country of origin to select it in the spinner
                    Localization.CountryConfigs lconf = Localization.getConfByMsisdn(this, licenseID);
                    // The loop starts at 1 to skip the hint entry. A match selects that country,
                    // and in the flavor build the listener set above then fills the fields. If
                    // several names match, the last one stays selected.
                    if (lconf != null) {
                        String supported_countries[] = getResources().getStringArray(R.array.supported_countries);

                        for (int i = 1; i < supported_countries.length; i++) {
                            if (supported_countries[i].equalsIgnoreCase(lconf.name)) {
                                spinner.setSelection(i);
                            }
                        }
                    }
                // We have no licenseID, hide the user layout
                }else{
                    userLayout.setVisibility(View.GONE);
                }
            }else{
                Logger2.logFmWp("A sim is present" );
                // With a SIM present, the spinner is hidden and the license field is configured
                // directly.
                this.spinner.setVisibility(View.GONE);
                this.validateButton.setEnabled(false);
                // The flavor build formats the license field with the hint_format template;
                // otherwise a fixed eight-character template is used.
                licenseFormatter = this.getResources().getBoolean(R.bool.feature_flag_is_orange_flavor)?
                        new ActivationFormatter(ActivationActivity.this,getString(R.string.hint_format)):
                        new ActivationFormatter(ActivationActivity.this,"XXXXXXXX");
                codeFormatter = new CodeFormatter(ActivationActivity.this,"");
                // Formatters and stored values are applied only if the user layout is visible at
                // this point, which depends on its state in the layout.
                if(this.userLayout.getVisibility() == View.VISIBLE) {
                    if (this.getResources().getBoolean(R.bool.feature_flag_is_orange_flavor)){
                        licenseIdText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getString(R.string.hint_format).length())});
                        licenseIdText.addTextChangedListener(licenseFormatter);
                    }else{
                        // Making sure that the hint says License ID
                        licenseIdText.setHint(getString(R.string.license_id));
                        // Outside the flavor build, the length limit comes from the
                        // license_id_length integer resource.
                        licenseIdText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(context.getResources().getInteger(R.integer.license_id_length))});
                    }
                    licenseIdText.addTextChangedListener(licenseFormatter);
                    activationCodeText.addTextChangedListener(codeFormatter);
                    if (!licenseID.equals("")) {
                        Logger2.writeErrorToFile(TAG, "Setting MSISDN", this.context);
                        String value = licenseID;
                        if (this.getResources().getBoolean(R.bool.feature_flag_is_orange_flavor)){
                            // Show the MSISDN in its formatted form
                            value = LoginUtils.getMsisdnFormatted(licenseID, getString(R.string.hint_format));
                            licenseIdText.setText(value);
                        }else{
                            licenseIdText.setText(value);
                        }
                        // The button is enabled here only when both stored values are present;
                        // otherwise it stays disabled from the start of this method.
                        if (!activationCode.equals("")) {
                            this.validateButton.setEnabled(true);
                        }
                    }
                    // Autofill fields if we find some data locally
                    if (!activationCode.equals("")) {
                        activationCodeText.setText(activationCode);
                    }
                }
            }
		// On click, both fields are trimmed, and if either is empty nothing happens. Otherwise the
		// unformatted MSISDN, the code and the base URL are stored in ActivationPreferences before
		// the terms dialog opens.
		validateButton.setOnClickListener(view -> {
            Logger2.writeErrorToFile("Rica",this.context.getString(R.string.activation_url), this.context);
            Logger2.logFmWp(this.context.getString(R.string.activation_url));
            // The base URL is the activation_url string without its last 15 characters; for
            // example, a 40-character string keeps its first 25. The string must have at least 15
            // characters, or substring throws.
            String baseUrl = this.context.getString(R.string.activation_url).substring(0,this.context.getString(R.string.activation_url).length()-15);
            Logger2.writeErrorToFile("Rica base url",baseUrl, this.context);
            LoginUtils.hideSoftKeyboard(this, view);
            // licenseID is replaced with the typed text, so a later spinner change reformats what
            // the user entered.
            licenseID = licenseIdText.getText().toString().trim();
            String code = activationCodeText.getText().toString().trim();

            if(licenseID != null && !licenseID.equals("") && code!=null && !code.equals("")) {
                String msisdn = LoginUtils.getMsisdnUnformatted(licenseID);
                Logger2.logFmWp("Storing license: " + msisdn);
                // store in preferences
                ActivationPreferences preferences = new ActivationPreferences(view.getContext());
                preferences.setMsisdn(msisdn);
                preferences.setActivationCode(code);
                preferences.setWPActivationUrl(baseUrl);
                ActivationTNC.showDialog(this, msisdn);
            }
        });
	}

    @Override
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Logger2.logFlow("ActivationActivity entered");

        this.context = this;

        this.setContentView(R.layout.main_layout);

		Intent intent = getIntent();
		// An EXIT extra finishes the activity at once, before any preference is written or stored
		// values are loaded.
		if (intent.getBooleanExtra("EXIT", false)) {
            Logger2.writeErrorToFile(TAG, "We are finishing early cuz this is the setup wizard and launching in 10 sec", this.context);
			finish();
			return;
		}
		// DoNotAutoLaunch stays true while this activity exists and is reset in onDestroy.
		// LastLaunchTime records this launch in epoch milliseconds.
		SharedPreferences prefs = this.context.getSharedPreferences("ActivationState",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("DoNotAutoLaunch", true);
        editor.putLong("LastLaunchTime", System.currentTimeMillis());
        editor.apply();

		showGraphicIfOrange();

        // Stored values are loaded before redirect and buildGUI, because both read licenseID.
        this.licenseID = new ActivationPreferences(this).getMsisdn();
        this.activationCode = new ActivationPreferences(this).getActivationCode();

        preActPermController = new PreActPermController(this);
        Logger2.writeErrorToFile(TAG,"LicenseID: "+this.licenseID+"activationCode: ", this.context);
		// On Android O and later, a device-owner app pins the screen with lock task mode while not
		// activated, if lock task is permitted, and releases it once activated. Any exception
		// while doing so also releases it.
		if (ProvisioningStateUtil.isDPCDeviceOwner(this.context)) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				try {
				    Logger2.writeErrorToFile(TAG,"lock task is permitted", this.context);
                    if(!ActivationUtils.isActivated(this.context)) {
                        if (ProvisioningStateUtil.isLockTaskPermitted(this.context)) {
                            Logger2.writeErrorToFile(TAG,"Starting lock task", this.context);
                            startLockTask();
                        }
                    }else if(ActivationUtils.isActivated(this.context)){
                        Logger2.writeErrorToFile(TAG,"Stop lock task", this.context);
                        stopLockTask();
                    }else{
                        Logger2.writeErrorToFile(TAG,"lock task not permitted", this.context);
                    }
				}catch (Exception e){
				    Logger2.writeErrorToFile("LockTask","Exception in lock task", this.context);
					stopLockTask();
				}

			}
		}
		// The result only drives a log line. onCreate goes on to build the GUI even when redirect
		// has already finished the activity.
		if(this.redirect()){
            Logger2.writeErrorToFile(TAG,"Let us not return and see",this.context);
        }
        Logger2.writeErrorToFile(TAG,"LicenseID: "+this.licenseID+"After redirect", this.context);
        NotificationHelper.createChannel(this.context, this.context.getString(R.string.channel_default_id),
		this.context.getString(R.string.channel_default_descr),this.context.getResources().getBoolean(R.bool.feature_flag_silent_not_session_notification));

		// Make sure we use up to date password policy at the beginning
		PasswordPolicyPreferences pp = new PasswordPolicyPreferences(this);
		pp.reset();

        buildGUI();

        this.stopScreenPinningCounter = 10;
    }

    @Override
	protected void onDestroy() {
        // Resets the DoNotAutoLaunch flag that onCreate wrote as true.
        Logger2.writeErrorToFile(TAG,"destroy called1", this.context);
        super.onDestroy();
        Logger2.writeErrorToFile(TAG,"destroy called2", this.context);
        SharedPreferences prefs = this.context.getSharedPreferences("ActivationState",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("DoNotAutoLaunch", false);
        editor.apply();
    }

    /*
        Navigates away depending on the activation and provisioning state.
        Returns true when a redirection took place.
    * */
	private boolean redirect() {
        // Checks run in priority order and the first match wins: activation, then device-owner
        // provisioning, then profile-owner activation, then a return to the work-side DPC.
        if (ActivationUtils.isActivated(this)) {
            Logger2.writeErrorToFile(TAG,"We are activated, we go to MainMenuActivity()", this.context);
            Navigation.showActivity(this, MainMenuActivity.class);
            finish();
            return true;
        } else {
            Logger2.writeErrorToFile(TAG,"Not activated, we do not redirect to MainMenu", this.context);
            // Device-owner activation is chosen when managed-device provisioning is allowed. It is
            // also chosen when the app is already device owner and the preferences report no AfW
            // environment support and an activation mode other than WORK.
            if(ProvisioningStateUtil.isProvisioningAllowed(this.context, "android.app.action.PROVISION_MANAGED_DEVICE") ||
                    (ProvisioningStateUtil.isDPCDeviceOwner(this.context) && !new ActivationPreferences(this.context).getAfwEnvSupported() && !new ActivationPreferences(this.context).getAppActivationMode().equals("WORK"))){
                Logger2.writeErrorToFile(TAG,"Provisioning is allowed, starting for Device Owner", this.context);
                Intent i = new Intent(this.context, ActivateDeviceOwnerActivity.class);
                startActivity(i);
                finish();
                return true;
            } else if (!ProvisioningStateUtil.isProfileOwner(this.context) && new ActivationPreferences(this.context).getAfwProfileOwner()) {
                Logger2.writeErrorToFile(TAG,"Navigate to Profile owner activation", this.context);
                Navigation.showProfileActActivity(this);
                finish();
                return true;
            } else if(ProvisioningStateUtil.isProfileOwner(this.context) && !licenseID.equals("")){
                // When returning from provisioning to work side DPC, we navigate to LoadingActivity
                Logger2.writeErrorToFile(TAG,"Work side DPC activation.", this.context);
                // Only a launch_activation extra set to true leads to the loading screen. Unlike
                // the other branches, this one does not call finish() itself.
                Bundle b = getIntent().getExtras();
                if(b != null){
                    boolean launchActivation = b.getBoolean("launch_activation", false);
                    if(launchActivation) {
                        Navigation.showLoadingActivity(this, licenseID, true);
                        return true;
                    }
                }
            } else{
                Logger2.logFlow("No redirection at all.");
            }
        }
		return false;
	}

	// Clears the bitmap of imageView, so no graphic is shown whatever the build flavor.
	void showGraphicIfOrange(){
		Logger2.logFmWp("Hiding graphic cuz not acme");
		ImageView image = (ImageView) findViewById(R.id.imageView);
		image.setImageBitmap(null);
	}

	public void enableActivation(){
		// Validation is enabled only when both public validity flags are true.
		this.validateButton.setEnabled(this.licenseIDValid&&this.activationCodeValid);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		// Every activity result is forwarded to PreActPermController after the superclass handles
		// it.
		preActPermController.onActivityResult(requestCode,resultCode,data);
	}

	@Override
	public void onBackPressed() {
		// Back presses are consumed, because super is never called. Lock task is stopped only when
		// stopScreenPinningCounter is below zero, which is not the case right after onCreate sets
		// it to 10.
		if (this.stopScreenPinningCounter < 0) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				stopLockTask();
			}
		}

	}

	@Override
	protected void onPause() {
        Logger2.logFmWp("ActivationActivity Paused");
		// The controller is paused before the superclass pauses the activity.
		preActPermController.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
        Logger2.logFmWp("Resuming activation activity");
		// An activated device leaves for the main menu on every resume, releasing lock task first
		// if the app is device owner. A failure there is logged and does not block navigation.
		// Otherwise the permission controller resumes.
		if(ActivationUtils.isActivated(this)) {
		    try {
				if (ProvisioningStateUtil.isDPCDeviceOwner(this.context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)  {
					Logger2.writeErrorToFile(TAG,"Attempting to stop screen pinning", this.context);
					stopLockTask();
				}
            }catch (Exception e){
            	Logger2.writeErrorToFile(TAG,"Failed to stop screen pinning in on resume", this.context);
			}
            Logger2.logFmWp("We are activated, we go to MainMenuActivity()");
            Navigation.showActivity(this, MainMenuActivity.class);
            finish();

        }else {
            preActPermController.onResume();
        }
    }

	@Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Permission results are forwarded to PreActPermController after the superclass handles
		// them.
		preActPermController.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }
}
