/*
 * Builds the login screen: a toolbar, a progress dialog that cannot be cancelled, and click
 * listeners for sign-up, forgotten password, continuing without login and connecting, each given
 * this activity. The activity is also the text watcher for the email and password fields, so every
 * edit runs afterTextChanged, which enables the connect button only when both fields are
 * non-empty. The email field is prefilled from the "user_login" default preference, and the about
 * text shows the installed version name. A login task stored in loginTask is cancelled when the
 * activity is destroyed.
 */
package ch.drareren.naturalist.ui;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import app.actions.ForgotPasswordClickListener;
import app.actions.LoginButtonListener;
import app.actions.LoginTask;
import app.actions.SignUpClickListener;

import ch.drareren.naturalist.R;

import logging.AppLog;

import reporting.ErrorReporter;

/**
 * Displays the login screen.
 */

public class LoginActivity extends AppCompatActivity implements TextWatcher {
	
	public static final int defaultFlag = 0;
	/**
	 * Left null here and assigned from outside this class; onDestroy cancels it only when it has
	 * been set.
	 */
	public LoginTask loginTask;
	public ProgressDialog progressDialog;
	public final ErrorReporter logger = ErrorReporter.getInstance();

	@Override	
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);  
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);  
        getSupportActionBar().setLogo(R.drawable.ic_launcher);  
        getSupportActionBar().setTitle(R.string.login_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Shown by the connect button and dismissed when the login task ends
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.login_progressdialog_message));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);

        findViewById(R.id.login_button_signup).setOnClickListener(new SignUpClickListener(this));

        findViewById(R.id.login_textview_forget_password).setOnClickListener(new ForgotPasswordClickListener(this));

        // The second argument picks the behaviour of the shared listener class: 0 for the
        // observations-without-login button, 1 for connect.
        findViewById(R.id.login_button_observations_not_logged).setOnClickListener(new LoginButtonListener(this, 0));
		findViewById(R.id.login_button_connect).setOnClickListener(new LoginButtonListener(this, 1));

        // Disable the connect button until both email and password are filled in
        runOnUiThread(new Runnable() {
        	public void run() {
        		// afterTextChanged never reads its argument, so null works here.
        		afterTextChanged(null);
			}
        });

        TextView loginText = (EditText)findViewById(R.id.login_edittext_email);
        loginText.addTextChangedListener(this);

        TextView passwordText = (EditText)findViewById(R.id.login_edittext_password);
        passwordText.addTextChangedListener(this);

        // Load login (to use it next time)
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Setting the text fires the watcher attached just above, so a saved login re-evaluates
        // the connect button; this line must stay after addTextChangedListener for that to happen.
        loginText.setText(preferences.getString("user_login", ""));

        // Stays empty if the package lookup fails, which leaves the about view blank.
        String aboutText = "";
        TextView aboutView = (TextView) findViewById(R.id.login_textview_about);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = info.versionName;
            // The summary string is a format pattern that receives the version name.
            aboutText = String.format(getString(R.string.preference_about_summary), version);
        }
        catch (PackageManager.NameNotFoundException e) {
        	AppLog.d("Drareren", "Error NameNotFoundException:" + e.getMessage());
        	logger.recordException(e);
        }
        aboutView.setText(aboutText);
	}
	
	@Override
	public final void onDestroy() {
		super.onDestroy();
		if(loginTask!=null){
			loginTask.cancel(true);
		}
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public final void afterTextChanged(Editable s) {

		String email = ((EditText)findViewById(R.id.login_edittext_email)).getText().toString();
		String password = ((EditText)findViewById(R.id.login_edittext_password)).getText().toString();
		// Example: email "a@b" with an empty password gives false, so connect stays disabled until
		// a password is typed.
		findViewById(R.id.login_button_connect).setEnabled((!email.equals("") && !password.equals("")));
	}
}
