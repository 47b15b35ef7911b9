/*
 * Shows one homework record and lets the user open its attachment. onCreate gets the homework id
 * from the launching intent's "id" extra, or from saved state after recreation. setView then
 * fetches the record map from HwkMgr and fills the views. Only after that does checkAttachment
 * start the download, because both it and the click listener read the hwk map that setView sets.
 * The attachment row becomes clickable only when the record's "attachment" value is non-empty.
 */
package hk.dorlatra;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.HwkMgr;
import hk.dorlatra.teacher.R;

import java.io.File;
import java.util.HashMap;

public class HwkDetailAty extends ModuleAty {
	private HwkMgr hwkMgr;
	private HashMap<String,String> hwk;
	private TextView tv_attachment;
	private String hwkId;
	/**
	 * Builds the local path from Config.appDir, attachmentPath and attachment, so attachmentPath
	 * "hwk/7" with attachment "a.pdf" gives appDir + "hwk/7/a.pdf". The extension "pdf" is mapped
	 * to a MIME type through MimeTypeMap, and the file goes to an app that handles ACTION_VIEW.
	 */
	private View.OnClickListener attachmentListener = new View.OnClickListener() {
        public void onClick(View v) {
            String filePath = Config.appDir + hwk.get("attachmentPath") + "/" + hwk.get("attachment");
          
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File file = new File(filePath);
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            intent.setDataAndType(Uri.fromFile(file), mimetype);
            
            startActivity(intent);
        }
    };
    
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hwk_detail);
        setTitle(getString(R.string.homeworkDetail));
        
        hwkMgr = cfg.getHwkMgr();
        
		// A null bundle means a fresh start, so the id comes from the intent; otherwise the id
		// saved in onSaveInstanceState is used.
		if (savedInstanceState == null) {
			extras = getIntent().getExtras();
			hwkId = extras.getString("id");
        } else {
        	hwkId = savedInstanceState.getString("hwkId");
        	Log.i("schoolapp", "NtcDetailAty savedInstanceState != null hwkId=" + hwkId);
        }
        
        setView();
        checkAttachment();
	}
	@Override public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("hwkId", hwkId);
        super.onSaveInstanceState(savedInstanceState);
    }
	
	private void checkAttachment() {
		// Expects the "attachment" key to be present; an empty value means there is no attachment,
		// so nothing is downloaded. The same attachmentPath is used later to find the file.
		if(!hwk.get("attachment").equals("")) {
        	Log.i("schoolapp", "HwkMgr downloading attachment: " + hwk.get("attachmentUrl"));
        	Config.download(hwk.get("attachmentUrl"), hwk.get("attachmentPath"));
        }
	}
	
	private void setView() {
		hwk = hwkMgr.getHomework(hwkId);
		
		TextView tv_to = (TextView) findViewById(R.id.to);
        tv_to.setText(hwk.get("groupName"));
        
        TextView tv_bgColor = (TextView) findViewById(R.id.bgColor);
        // bgColor must be in a form Color.parseColor accepts, such as "#RRGGBB".
        tv_bgColor.setBackgroundColor(Color.parseColor(hwk.get("bgColor")));
        
        TextView tv_code = (TextView) findViewById(R.id.code);
        tv_code.setText(hwk.get("code"));
        
        TextView tv_title = (TextView) findViewById(R.id.hwkTitle);
        tv_title.setText(hwk.get("title"));
        
        TextView tv_publishDate = (TextView) findViewById(R.id.publishDate);
        tv_publishDate.setText(hwk.get("publishDate"));
        
        TextView tv_handinDate = (TextView) findViewById(R.id.handinDate);
        tv_handinDate.setText(hwk.get("handinDate"));
        
        TextView tv_subjectName = (TextView) findViewById(R.id.subjectName);
        tv_subjectName.setText(hwk.get("subjectName"));
        
        tv_attachment = (TextView) findViewById(R.id.attachment);
        if(!hwk.get("attachment").equals("")) {
        	tv_attachment.setText(hwk.get("fileName"));
            tv_attachment.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_download, 0, 0, 0);
            tv_attachment.setOnClickListener(attachmentListener);
        }
	}
}
