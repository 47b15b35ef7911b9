/*
 * Shows one ping looked up by id in the ping manager: its header fields, HTML body, optional
 * attachment and a reply area built at run time from the ping's JSON field list. Depending on
 * status and the reply flag, that area is a read-only list of answers, a short note, or a form of
 * text boxes, checkbox rows and radio groups whose view ids encode the field id. On submit the
 * form is read back into the shared id-to-answer map, and a background thread posts it with the
 * password. The result comes back through a Handler that closes the progress dialog and toasts the
 * server's message. Opening the attachment, or showing a ping without one, marks the ping read in
 * the background.
 */
package hk.dorlatra;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import hk.dorlatra.classes.AppHttpClient;
import hk.dorlatra.classes.Config;
import hk.dorlatra.teacher.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PingDetailAty extends ModuleAty {
    /**
     * Id of the shown ping, taken from the intent extra "id" on first creation and from the saved
     * state after a recreation.
     */
    private String msgId;
    /**
     * Field map of the ping from the ping manager; it stays null until setView runs, and setView
     * closes the screen if the lookup gives null.
     */
    private HashMap<String, String> msg;
    private LinearLayout layout;
    private EditText et_password;
    private Button view_submit;
    private TextView tv_attachment;
    /**
     * Field id to answer text, rebuilt on each submit and then read by ReplyRunnable on its own
     * thread; several checked choices of one field are joined with "+".
     */
    private HashMap<Integer, String> hm = new HashMap<Integer, String>();
    /**
     * A checkbox whose id equals this value is skipped when answers are collected.
     */
    private static final int checkboxId = 8000;
    private static final int btnId = 9000;
    /**
     * Set on the UI thread before the reply thread starts, then read by that thread.
     */
    private String passwd = "";
    ProgressBar progressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ping_detail);
        setTitle(getString(R.string.pingDetail));

        Log.i("schoolapp", "PingDetailAty onCreate ");
        // First creation reads the id from the launching intent; the extras are kept in the
        // inherited field.
        if (savedInstanceState == null) {
            extras = getIntent().getExtras();
            msgId = extras.getString("id");
        } else {
            msgId = savedInstanceState.getString("msgId");
            Log.i("schoolapp", "PingDetailAty savedInstanceState != null msgId=" + msgId);
        }
        setView();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saving the id lets a recreated screen look up the same ping without the intent extras.
        savedInstanceState.putString("msgId", msgId);
        super.onSaveInstanceState(savedInstanceState);
    }

    private void checkAttachment() {
        // setView calls this only when the attachment name is non-empty; the URL and the relative
        // folder are handed to Config.download.
        if (!msg.get("attachment").equals("")) {
            Log.i("schoolapp", "PingDetailAty downloading attachment: " + msg.get("attachmentUrl"));
            Config.download(msg.get("attachmentUrl"), msg.get("attachmentPath"));
        }
    }

    private View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // hide the virtual keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(et_password.getWindowToken(), 0);

            // An empty password shows a prompt and sends nothing.
            passwd = et_password.getText().toString();
            if (passwd.equals("")) {
                Toast.makeText(PingDetailAty.this, R.string.passwordConfirm, Toast.LENGTH_SHORT).show();
            } else {
                showProgressDialog();

                // Clearing drops the empty values seeded by setView and any earlier submit, so
                // only fields read from the views now are sent.
                hm.clear();
                // for each child of the linear layout
                for (int i = 0; i < layout.getChildCount(); i++) {
                    // extract the reference of each child
                    View child = layout.getChildAt(i);
                    if (child instanceof RadioGroup) {
                        RadioGroup radio = (RadioGroup) child;
                        // The checked id is -1 when nothing is chosen, so an unanswered radio
                        // group leaves its field out of the map.
                        if (radio.getCheckedRadioButtonId() >= 0) {
                            // The group id is the field id and each button id is its choice index,
                            // so getChoice turns the pair back into the choice text.
                            String value = getChoice(radio.getId(), radio.getCheckedRadioButtonId());
                            hm.put(radio.getId(), value);
                        }
                    } else if (child instanceof CheckBox) {
                        CheckBox cb = (CheckBox) child;
                        // Example: field 12 with choices "A+B+C" and boxes 1200 and 1202 checked
                        // gives "A" first, then "A+C" once the second box is joined on.
                        if (cb.getId() != checkboxId && cb.isChecked()) {
                            // checkbox ids are fieldId * 100 + choice index
                            int answer = cb.getId() % 100;
                            int fieldId = cb.getId() / 100;
                            String value = getChoice(fieldId, answer);
                            if (hm.containsKey(fieldId) && !hm.get(fieldId).equals("")) {
                                value = hm.get(fieldId) + "+" + value;
                            }
                            hm.put(fieldId, value);
                            Log.i("schoolapp", "CheckBox id=" + cb.getId() + " fieldId=" + fieldId + " answer=" + answer);
                        }
                    } else if (child instanceof EditText) {
                        EditText et = (EditText) child;
                        // The password box is left out because the password is sent as its own
                        // parameter.
                        if (et.getId() != R.id.passwd) {
                            hm.put(et.getId(), et.getText().toString());
                        }
                    }
                }

                // The network post runs off the UI thread; the progress dialog stays up until
                // msgHandler closes it.
                Thread replyThread = new Thread(new ReplyRunnable());
                replyThread.start();
            }
        }
    };

    private View.OnClickListener attachmentListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same folder and name that the download was given, under the app directory.
            String path = Config.appDir + msg.get("attachmentPath") + "/" + msg.get("attachment");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File file = new File(path);

            // The MIME type comes from the file extension only; MimeTypeMap gives null for an
            // extension it does not know.
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            intent.setDataAndType(Uri.fromFile(file), mimetype);
            startActivity(intent);
            // Opening the attachment is what counts as reading a ping that has one.
            setRead();
        }
    };

    /**
     * True if the text is one of the "+"-separated choices in the stored answer of the field, e.g.
     * "Yes" is found in "Yes+No" but not in "Yes please". Any parse error gives false.
     */
    private boolean existInAnswer(int fieldId, String findme) {
        boolean exist = false;
        try {
            String pingFieldAnswer = msg.get("pingFieldAnswer");
            JSONArray jsonAry = new JSONArray(pingFieldAnswer);
            // do your processing with the JSONObject
            for (int i = 0; i < jsonAry.length(); i++) {
                JSONObject jsonAnswer = jsonAry.getJSONObject(i);
                // Ids are stored as strings and parsed here; a non-numeric id throws, and the
                // catch returns the value found so far.
                int pingFieldId = Integer.valueOf(jsonAnswer.getString("id"));
                if (pingFieldId == fieldId) {
                    String answer = jsonAnswer.getString("answer");
                    exist = Arrays.asList(answer.split("\\+")).contains(findme);
                    if (exist)
                        Log.i("schoolapp", "findme: " + findme + " in " + answer);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return exist;
    }

    /**
     * Encodes a checkbox id that submit splits back with / 100 and % 100, e.g. field 12, choice 3
     * gives 1203; the split holds while a field has fewer than 100 choices.
     */
    private int genCbId(int pingFieldId, int j) {
        return pingFieldId * 100 + j;
    }

    /**
     * Returns the index-th "+"-separated piece of the field's fieldValue, e.g. "Red+Green+Blue"
     * with index 1 gives "Green"; no matching field gives "".
     */
    private String getChoice(int fieldId, int index) {
        String choice = "";
        try {
            String pingFieldAnswer = msg.get("pingFieldAnswer");
            JSONArray jsonAry = new JSONArray(pingFieldAnswer);
            // do your processing with the JSONObject
            for (int i = 0; i < jsonAry.length(); i++) {
                JSONObject jsonAnswer = jsonAry.getJSONObject(i);
                int pingFieldId = Integer.valueOf(jsonAnswer.getString("id"));
                String fieldValue = jsonAnswer.getString("fieldValue");
                if (pingFieldId == fieldId) {
                    String[] pieces = fieldValue.split("\\+");
                    // An index past the last piece throws, and the catch then returns "".
                    choice = pieces[index];
                    return choice;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return choice;
    }

    private void hideLayoutBtn() {
        LinearLayout llbtn = (LinearLayout) findViewById(R.id.layoutBtn);
        // INVISIBLE hides the submit row but keeps the space it takes in the layout.
        llbtn.setVisibility(View.INVISIBLE);
    }

    private void setRead() {
        // A ping already read or signed is left alone; otherwise MsgRunnable marks it on a new
        // thread.
        if (!msg.get("status").equals(cfg.getPingMgr().readStatus)
                && !msg.get("status").equals(cfg.getPingMgr().signedStatus)) {
            Thread readThread = new Thread(new MsgRunnable());
            readThread.start();
        }
    }

    private void setView() {
        // Looks the ping up again on every creation, including after recreation.
        msg = cfg.getPingMgr().getMessage(msgId);
        if (msg == null) {
            Log.i("schoolapp", "ping detail is null");
            finish();
        } else {
            Log.i("schoolapp", "ping detail is " + msg);
            et_password = (EditText) findViewById(R.id.passwd);
            view_submit = (Button) findViewById(R.id.submit);
            view_submit.setOnClickListener(submitListener);

            TextView tv_title = (TextView) findViewById(R.id.title);
            tv_title.setText(msg.get("title"));
            TextView tv_sender = (TextView) findViewById(R.id.sender);
            tv_sender.setText(msg.get("sender"));
            TextView tv_date = (TextView) findViewById(R.id.publishDate);
            tv_date.setText(msg.get("ItemDate"));

            TextView tv_needReply = (TextView) findViewById(R.id.needReply);
            // Only "1" shows Yes; any other value shows No.
            if (msg.get("needReply").equals("1"))
                tv_needReply.setText("Yes");
            else
                tv_needReply.setText("No");

            tv_attachment = (TextView) findViewById(R.id.attachment);
            // Without an attachment the ping counts as read once shown; with one, marking waits
            // until the attachment is opened.
            if (msg.get("attachment") == null || msg.get("attachment").equals("")) {
                // mark as read
                setRead();
            } else {
                checkAttachment();
                tv_attachment.setText(msg.get("fileName"));
                tv_attachment.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_download, 0, 0, 0);
                tv_attachment.setOnClickListener(attachmentListener);
            }

            WebView wv_content = (WebView) findViewById(R.id.pingContent);
            wv_content.setBackgroundColor(Color.TRANSPARENT);
            WebSettings webSettings = wv_content.getSettings();

            webSettings.setBuiltInZoomControls(true);
            // The body is plain HTML text loaded with no base URL, so relative links in it have
            // nothing to resolve against.
            wv_content.loadDataWithBaseURL(null, msg.get("content"), "text/html", "utf-8", null);

            // Form rows get 5 px top and bottom margins, while the read-only answers of a signed
            // ping get 10 px.
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.setMargins(0, 5, 0, 5); // llp.setMargins(left, top, right, bottom);
            LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp2.setMargins(0, 10, 0, 10); // llp.setMargins(left, top, right, bottom);

            layout = (LinearLayout) findViewById(R.id.LayoutNoticeReply);
            layout.setVerticalScrollBarEnabled(true);

            // A parse or lookup failure anywhere below jumps to the catch, leaving the header
            // shown and the reply area built only up to that point.
            String pingFieldAnswer = msg.get("pingFieldAnswer");
            try {
                JSONArray jsonAry = new JSONArray(pingFieldAnswer);
                TextView lb = new TextView(this);
                lb.setPadding(10, 20, 10, 30);
                lb.setTextColor(getResources().getColor(R.color.themeBgColor));
                lb.setTextSize(18);
                // A signed ping shows its answers read-only and hides the submit row.
                if (msg.get("status").equals(cfg.getPingMgr().signedStatus)) {
                    hideLayoutBtn();
                    lb.setText(R.string.noticeSigned);
                    layout.addView(lb);

                    for (int i = 0; i < jsonAry.length(); i++) {
                        // line separator
                        View sep = new View(this);
                        sep.setBackgroundColor(getResources().getColor(R.color.grayColor));
                        sep.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
                        layout.addView(sep);

                        // do your processing with the JSONObject
                        JSONObject jsonAnswer = jsonAry.getJSONObject(i);
                        String answer = jsonAnswer.getString("answer");
                        // A JSON null answer arrives as the text "null" and is shown as empty.
                        if (answer.equals("null"))
                            answer = "";

                        TextView tvLabel = new TextView(this);
                        tvLabel.setText(getString(R.string.question) + ": " + jsonAnswer.getString("label"));
                        tvLabel.setTextColor(Color.parseColor("#6a89de"));
                        tvLabel.setTextSize(18);
                        layout.addView(tvLabel);

                        TextView tvLabel1 = new TextView(this);
                        tvLabel1.setText(answer);
                        tvLabel1.setTextSize(18);
                        tvLabel1.setLayoutParams(llp2);
                        layout.addView(tvLabel1);
                    }
                } else if (msg.get("needReply").equals("0")) {
                    hideLayoutBtn();
                    lb.setText(R.string.noticeNoReply);
                    layout.addView(lb);
                } else {
                    lb.setText(R.string.noticeNotSigned);
                    layout.addView(lb);

                    for (int i = 0; i < jsonAry.length(); i++) {
                        // line separator
                        View sep = new View(this);
                        sep.setBackgroundColor(getResources().getColor(R.color.grayColor));
                        sep.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
                        layout.addView(sep);

                        // do your processing with the JSONObject
                        JSONObject jsonAnswer = jsonAry.getJSONObject(i);
                        int pingFieldId = Integer.valueOf(jsonAnswer.getString("id"));
                        String fieldType = jsonAnswer.getString("fieldType");
                        String answer = jsonAnswer.getString("answer");
                        if (answer.equals("null")) {
                            answer = "";
                        }
                        String fieldValue = jsonAnswer.getString("fieldValue");
                        // Each field starts with an empty answer here, though submit clears the
                        // map before reading the views back.
                        hm.put(pingFieldId, "");

                        TextView tvLabel = new TextView(this);
                        tvLabel.setText(jsonAnswer.getString("label"));
                        tvLabel.setId(jsonAnswer.getInt("id"));
                        tvLabel.setTextSize(18);
                        tvLabel.setLayoutParams(llp);
                        layout.addView(tvLabel);

                        // Only number, text, checkbox and radio fields get inputs; any other type
                        // shows just its label.
                        if (fieldType.equals("number") || fieldType.equals("text")) {
                            EditText et = new EditText(this);
                            et.setId(pingFieldId);
                            et.setLayoutParams(llp);
                            et.setText(answer);
                            layout.addView(et);
                        } else if (fieldType.equals("checkbox")) {
                            // Each choice becomes its own checkbox, pre-checked when the saved
                            // answer lists it, with an id from genCbId so submit can decode it.
                            String[] pieces = fieldValue.split("\\+");
                            CheckBox cb;

                            for (int j = 0; j < pieces.length; j++) {
                                cb = new CheckBox(this);
                                cb.setText(" " + pieces[j]);
                                cb.setTextColor(Color.DKGRAY);
                                if (existInAnswer(pingFieldId, pieces[j]))
                                    cb.setChecked(true);
                                cb.setId(genCbId(pingFieldId, j));
                                layout.addView(cb);
                            }
                        } else if (fieldType.equals("radio")) {
                            String[] pieces = fieldValue.split("\\+");
                            RadioButton[] rb = new RadioButton[pieces.length];
                            RadioGroup rg = new RadioGroup(this);
                            rg.setId(pingFieldId);
                            rg.setOrientation(RadioGroup.VERTICAL);
                            for (int j = 0; j < pieces.length; j++) {
                                rb[j] = new RadioButton(this);
                                rb[j].setText(" " + pieces[j] + "  ");
                                rb[j].setTextColor(Color.DKGRAY);
                                // The button id is the choice index, unique only within its group,
                                // whose id is the field id.
                                rb[j].setId(j);
                                if (existInAnswer(pingFieldId, pieces[j]))
                                    rb[j].setChecked(true);
                                rg.addView(rb[j]);
                            }
                            layout.addView(rg);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Keeps the keyboard closed on open even though the form holds text boxes.
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Hides progressBar once a page has finished loading.
     */
    public class myWebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }

    }

    class MsgRunnable implements Runnable {
        @Override
        public void run() {
            // Runs on its own thread and marks as read the id from the launching intent's extras.
            cfg.getPingMgr().setRead(extras.getString("id"));
        }
    }

    /**
     * Created with the activity on the main thread, so handleMessage runs there and can touch the
     * dialog and show the toast from the bundle's "msg".
     */
    Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            closeProgressDialog();
            Toast.makeText(PingDetailAty.this, msg.getData().getString("msg"), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Posts the collected answers and reports the server's reply; on success it updates the stored
     * ping and closes the screen.
     */
    class ReplyRunnable implements Runnable {
        @Override
        public void run() {
            Bundle bundle = new Bundle();
            Log.i("schoolapp", "Reply start");

            AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            // Each entry becomes a parameter named by field id, e.g. {12: "A+C", 13: "5"} gives
            // answer[12]=A+C and answer[13]=5.
            Set set = hm.entrySet();
            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                Log.i("schoolapp",  entry.getKey() + " : " + entry.getValue());
                nvps.add(new BasicNameValuePair("answer[" + entry.getKey() + "]", entry.getValue().toString()));
            }
            nvps.add(new BasicNameValuePair("password", passwd));
            nvps.add(new BasicNameValuePair("pingId", msg.get("id")));

            // The response is parsed as JSON with "code", "msg" and, on success, "ping".
            String ret = httpClient.doPost("ping/updateAnswer", nvps);
            try {
                JSONObject json_data = new JSONObject(ret);

                int code = json_data.getInt("code");
                Message message = new Message();
                bundle.putString("msg", json_data.getString("msg"));
                message.setData(bundle);
                // The message is sent before the code is checked, so the server's text is shown on
                // failure as well as success.
                msgHandler.sendMessage(message);

                if (code == 1) {
                    // Code 1 stores the returned ping as the new answer, refreshes the pending
                    // views and closes this screen.
                    cfg.getPingMgr().updateAnswer(msg.get("id"), json_data.getString("ping"));
                    cfg.setAllPendingPingViews();
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("schoolapp", e.getMessage() +"  Exception found");
                // A reply that failed before its message was sent still closes the dialog.
                if (!bundle.containsKey("msg")) {
                    bundle.putString("msg", getString(R.string.noNetwork));
                    Message message = new Message();
                    message.setData(bundle);
                    msgHandler.sendMessage(message);
                }
            }
        }
    }
}
