package hk.dorlatra;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import hk.dorlatra.classes.AppHttpClient;
import hk.dorlatra.teacher.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Base of the add forms. The fields are checked on the screen, then posted to the form's action on
 * a worker thread; the server's msg is shown, and code 1 returns RESULT_OK to the list screen.
 */
public abstract class AddAty extends ModuleAty {
	private String action;
	private List<NameValuePair> nvps;

	/**
	 * Returns the form's fields, or null after a toast when a required one is empty.
	 */
	protected abstract List<NameValuePair> getFields();

	protected void setForm(int layoutId, int titleId, String addAction) {
		setContentView(layoutId);
		setTitle(getString(R.string.add) + " " + getString(titleId));
		action = addAction;
		findViewById(R.id.submit).setOnClickListener(submitListener);
	}

	/** Lists the groups or subjects by name; the selected one is posted by its id. */
	protected void setSpinner(int viewId, ArrayList<HashMap<String, String>> choices) {
		SimpleAdapter adapter = new SimpleAdapter(this, choices, android.R.layout.simple_spinner_item,
				new String[] { "name" }, new int[] { android.R.id.text1 });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((Spinner) findViewById(viewId)).setAdapter(adapter);
	}

	/**
	 * Adds the id of the selected choice; false, after the isRequired toast, when there is none.
	 */
	@SuppressWarnings("unchecked")
	protected boolean addSelected(List<NameValuePair> fields, String name, int viewId, int labelId) {
		HashMap<String, String> choice = (HashMap<String, String>) ((Spinner) findViewById(viewId)).getSelectedItem();
		if (choice == null) {
			return required(labelId);
		}
		fields.add(new BasicNameValuePair(name, choice.get("id")));
		return true;
	}

	protected void addChecked(List<NameValuePair> fields, String name, int viewId) {
		fields.add(new BasicNameValuePair(name, ((CheckBox) findViewById(viewId)).isChecked() ? "1" : "0"));
	}

	/**
	 * Adds a required text field; false, after the isRequired toast, when it is empty.
	 */
	protected boolean addText(List<NameValuePair> fields, String name, int viewId, int labelId) {
		String text = ((EditText) findViewById(viewId)).getText().toString();
		if (text.equals("")) {
			return required(labelId);
		}
		fields.add(new BasicNameValuePair(name, text));
		return true;
	}

	/** Says that the field is required; returns false. */
	private boolean required(int labelId) {
		Toast.makeText(this, getString(labelId) + " " + getString(R.string.isRequired), Toast.LENGTH_LONG).show();
		return false;
	}

	private View.OnClickListener submitListener = new View.OnClickListener() {
		public void onClick(View v) {
			nvps = getFields();
			if (nvps != null) {
				showProgressDialog();
				Thread addThread = new Thread(new AddRunnable());
				addThread.start();
			}
		}
	};

	class AddRunnable implements Runnable {
		public void run() {
			Bundle bundle = new Bundle();
			String ret = AppHttpClient.getThreadSafeClient().doPost(action, nvps);
			try {
				JSONObject json = new JSONObject(ret);
				bundle.putInt("code", json.getInt("code"));
				bundle.putString("msg", json.getString("msg"));
			} catch (Exception e) {
				e.printStackTrace();
				Log.i("schoolapp", action + " Exception " + e.getMessage());
				bundle.putString("msg", getString(R.string.noNetwork));
			}
			Message message = new Message();
			message.setData(bundle);
			addHandler.sendMessage(message);
		}
	}

	Handler addHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			closeProgressDialog();
			Toast.makeText(AddAty.this, msg.getData().getString("msg"), Toast.LENGTH_LONG).show();
			if (msg.getData().getInt("code") == 1) {
				setResult(RESULT_OK);
				finish();
			}
		}
	};
}
