/*
 * Shows a change-password form and sends the change to the server. The submit listener checks that
 * both fields are filled and that the new password has at least 6 characters. It copies the text
 * into currentPw and newPw, then starts ResetPwHandler on a worker thread. That thread posts both
 * values to "teacher/resetPasswd", reads the reply's "msg" from JSON and hands it to msgHandler.
 * msgHandler shows it as a toast and finishes the host activity. The checkbox switches both fields
 * between masked and plain text.
 */
package hk.dorlatra;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import hk.dorlatra.classes.AppHttpClient;
import hk.dorlatra.classes.Config;
import hk.dorlatra.teacher.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ResetPwFragment extends Fragment {
	private View rootView;

	Config cfg; // 設定档

	private EditText etCurrentPw;
	private EditText etNewPw;
	private Button view_submit;
	private CheckBox chkShowPassword;
	
	/**
	 * Snapshots of the field text taken on each submit; the worker thread reads these fields, not
	 * the EditTexts.
	 */
	private String currentPw;
	private String newPw;

	/** 按下『提交』 **/
	private View.OnClickListener submitListener = new View.OnClickListener() {
		public void onClick(View v) {
			currentPw = etCurrentPw.getText().toString();
			newPw = etNewPw.getText().toString();

			// The empty check runs first, so an empty new password gets the "required" toast
			// rather than "too short". Only the new password has a length rule: "abc" has length 3
			// < 6 and is rejected.
			if (currentPw.equals("") || newPw.equals("") ) {
				Toast.makeText(getActivity(), getString(R.string.password) + " " + getString(R.string.isRequired),
						Toast.LENGTH_LONG).show();
			}
			else if (newPw.length() < 6){
				Toast.makeText(getActivity(), getString(R.string.passwordTooShort), Toast.LENGTH_LONG).show();
			}
			else {
				// The network call runs off the UI thread; the listener returns at once and the
				// result arrives later through msgHandler.
				Thread resetPwThread = new Thread(new ResetPwHandler());
				resetPwThread.start();
			}
		}
	};

	/** 訊息處 **/
	Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The server text arrives under the key "reason". The activity is finished whatever
			// that text says, so success and failure replies both close the screen.
			Bundle b = msg.getData();
			Toast.makeText(getActivity(), b.getString("reason"), Toast.LENGTH_LONG).show();
			// close activity
			getActivity().finish();
		}
	};

	/** 重設密碼 **/
	class ResetPwHandler implements Runnable {
		public void run() {
			// 連接网络
			AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
			String ret; // 網頁傳来的字串
			Log.i("schoolapp", "teacher/resetPasswd start: " + Config.properties.getProperty("wsUrl")
					+ "teacher/resetPasswd");

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("currentPw", currentPw));
			nvps.add(new BasicNameValuePair("NewPw", newPw));
			// The log line above shows the full address as the wsUrl property followed by this
			// relative path.
			ret = httpClient.doPost("teacher/resetPasswd", nvps);
			// Any parse failure lands in the catch, which only logs. No message is sent, so no
			// toast appears and the screen stays open. This covers a reply that is not JSON or
			// lacks an integer "code" or a "msg".
			try {
				JSONObject json = new JSONObject(ret);
				json.getInt("code");
				String msg = json.getString("msg");
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("reason", msg);
				message.setData(bundle);
				msgHandler.sendMessage(message);

			} catch (Exception e) {
				e.printStackTrace();
				Log.i("schoolapp", "resetPasswd Exception " + e.getMessage());
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 載入設定档
		cfg = Config.getConfig();
		rootView = inflater.inflate(R.layout.reset_pw, container, false);
		// Keeps this fragment instance, and its fields, across configuration changes such as
		// rotation.
		setRetainInstance(true);
		findViewsById();
		setListener();
		return rootView;
	}

	/** 抓取画面物件 **/
	private void findViewsById() {
		etCurrentPw = (EditText) rootView.findViewById(R.id.currentPw);
		etNewPw = (EditText) rootView.findViewById(R.id.newPw);
		view_submit = (Button) rootView.findViewById(R.id.submit);

	}

	/** 設定按鍵監聽事件 **/
	private void setListener() {
		view_submit.setOnClickListener(submitListener);

		// This view is looked up here rather than in findViewsById, so setListener must run after
		// rootView is inflated.
		chkShowPassword = (CheckBox) rootView.findViewById(R.id.showPassword);
		chkShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked shows plain text via HideReturnsTransformationMethod; unchecked masks
				// both fields again with PasswordTransformationMethod.
				if (isChecked) {
					etCurrentPw.setTransformationMethod(new HideReturnsTransformationMethod());
					etNewPw.setTransformationMethod(new HideReturnsTransformationMethod());
				} else {
					etCurrentPw.setTransformationMethod(new PasswordTransformationMethod());
					etNewPw.setTransformationMethod(new PasswordTransformationMethod());
				}
			}
		});
	}
}
