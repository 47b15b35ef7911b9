/*
 * Signs a teacher in with area code, phone number and password. The submit listener checks the
 * input, shows a progress dialog and runs login on a worker thread. login posts the three values
 * as a form to the "teacher/login" path under the wsUrl property and reads the JSON reply. Code 1
 * stores the teacher profile and school and finishes with RESULT_OK. Code 2 finishes with result 2
 * and the raw reply, and any other outcome goes through loginHandler to a toast. The fields
 * areaCode, tel, password, ret, msg and isNetError carry state between the UI thread and the
 * worker.
 */
package hk.dorlatra;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import hk.dorlatra.classes.AppHttpClient;
import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.UserMgr;
import hk.dorlatra.teacher.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginActivity extends SchoolAppAty implements View.OnClickListener, AlertDialogListener{

	private UserMgr userManager;
	
	/**
	 * Copied from the input fields on each submit and read by login on the worker thread.
	 */
	private String areaCode, tel, password;
	private EditText view_areaCode, view_tel, view_password;
	private CheckBox chkShowPassword;

	private Button view_loginSubmit;
	private boolean isNetError;
	/**
	 * ret holds the raw first line of the reply and msg holds the server's "msg" text; login sets
	 * both.
	 */
	private String ret,msg;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		userManager = cfg.getUserMgr();
		findViewsById();
		setListener();
	}
	/**
	 * Back asks for confirmation through a dialog instead of leaving at once. A positive answer
	 * calls finish in onDialogPositiveClick, and a negative one does nothing.
	 */
	@Override public void onBackPressed() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		DialogFragment dialog = AlertDialogFragment.newInstance(getString(R.string.quit));
		dialog.show(ft, "ALERT_DIALOG_TAG");
	}
	@Override public void onDialogPositiveClick(DialogFragment dialog) {	finish();}
	@Override public void onDialogNegativeClick(DialogFragment dialog) {}
	
	private void findViewsById() {
		view_areaCode = (EditText) findViewById(R.id.areaCode);
		view_tel = (EditText) findViewById(R.id.tel);
		view_password = (EditText) findViewById(R.id.passwd);
		view_loginSubmit = (Button) findViewById(R.id.ok);
	}

	private View.OnClickListener submitListener = new View.OnClickListener() {
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view_password.getWindowToken(), 0);
			
			areaCode = view_areaCode.getText().toString();
			tel = view_tel.getText().toString();
			password = view_password.getText().toString();
			
			// Checks run in order and only the first failing one is reported. An empty phone with
			// an empty password shows only the phone message, and "abc12" fails the six-character
			// minimum. The area code is not checked.
			if(tel.equals("")) {
				Toast.makeText(
						LoginActivity.this,
						getString(R.string.phone)+ " "
								+ getString(R.string.isRequired),
						Toast.LENGTH_LONG).show();
			} else if (password.equals("")) {
				Toast.makeText(
						LoginActivity.this,
						getString(R.string.password) + " "
								+ getString(R.string.isRequired),
						Toast.LENGTH_LONG).show();
			} else if (password.length() < 6) {
				Toast.makeText(
						LoginActivity.this,
						getString(R.string.passwordTooShort),
						Toast.LENGTH_LONG).show();
			} else {
				// The dialog is closed by LoginRunnable once login returns.
				showProgressDialog();
				Thread loginThread = new Thread(new LoginRunnable());
				loginThread.start();
			}
		}
	};
	
	private void setListener() {
		view_loginSubmit.setOnClickListener(submitListener);
		
		chkShowPassword = (CheckBox) findViewById(R.id.showPassword);
        chkShowPassword.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the password as plain text; unchecked masks it again.
                if (isChecked) {
                    view_password.setTransformationMethod(new HideReturnsTransformationMethod());
                } else {
                    view_password.setTransformationMethod(new PasswordTransformationMethod());
                }
            }
        });
	}
	
	private void clearSharePassword() {
		// Writes an empty string under "password" and commits synchronously. It is called only
		// when the server rejects the login, not on a network error.
		settings.edit().putString("password", "").commit();
	}

	AlertDialog alert;

	public void onClick(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Do you really want to exit?").setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						LoginActivity.this.finish();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		alert = builder.create();
	}

	/**
	 * Runs on the LoginRunnable worker thread. Returns the server's "code", or 0 with isNetError
	 * set if an exception occurs before it is read. On code 1 the teacher profile and school are
	 * stored before returning.
	 */
	public int login() {
		int code = 0;
		isNetError = false;
		DefaultHttpClient httpClient = AppHttpClient.getThreadSafeClient();
		HttpPost httpPost = new HttpPost(Config.properties.getProperty("wsUrl")
				+ "teacher/login");
		Log.i("schoolapp","Login start: " + Config.properties.getProperty("wsUrl") + "teacher/login");
		
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("areaCode", areaCode));
		nvps.add(new BasicNameValuePair("tel", tel));
		nvps.add(new BasicNameValuePair("password", password));

		try {
			// Values are form-encoded as UTF-8 so non-ASCII input survives.
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			BufferedReader in = new BufferedReader(new InputStreamReader(entity.getContent()));
			
			// Only the first line is read, so the whole JSON reply must arrive on one line.
			ret = in.readLine();
			Log.i("schoolapp", "Login response: " + ret);
			in.close();
			
			JSONObject json = new JSONObject(ret);
			// A missing "msg" reads as "", so the profile and school of code 1 are still stored.
			code = json.getInt("code");
			msg = json.optString("msg");
			
			if(code == 1) {
				userManager.setProfile(json.getString("teacher"));
				// The "school" value is taken as a string and parsed again into a JSONObject for
				// addSchool.
				cfg.getSchoolMgr().addSchool(new JSONObject(json.getString("school")));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("schoolapp","validateLogin Exception " + e.getMessage());
			// No readable reply came, so the user is told of a network problem.
			isNetError = true;
		}
		return code;
	}

	class LoginRunnable implements Runnable {
		public void run() {
			int code = login();
			// The progress dialog is closed on every outcome before the result is acted on.
			closeProgressDialog();
			
			if (code == 1) {
				Log.i("schoolapp", "Login success");
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("status", "Login success");
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
			else if(code == 2){
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("ret", ret);
				intent.putExtras(bundle);
				setResult(2, intent);
				finish();
			} else {
				Log.i("schoolapp", "Login failed");
				
				// Other codes, including the 0 returned after an exception, go to loginHandler
				// with the error flag and the server's reason.
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putBoolean("isNetError", isNetError);
				bundle.putString("reason", msg);
				message.setData(bundle);
				loginHandler.sendMessage(message);
			}
		}
	}

	Handler loginHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The parameter msg shadows the field of the same name, so the reason is read from the
			// bundle. On a rejection the server's reason is shown and the saved password is
			// cleared; a network error only shows a fixed message.
			isNetError = msg.getData().getBoolean("isNetError");
			if(isNetError) {
				Log.i("schoolapp", "isNetError");
				Toast.makeText(LoginActivity.this,"Network problem", Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(LoginActivity.this,msg.getData().getString("reason") , Toast.LENGTH_LONG).show();
				clearSharePassword();
			}
		}
	};
}
