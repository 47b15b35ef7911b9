/*
 * Action-bar navigation between the module screens: attendance, messages, notices, homework,
 * leave, calendar, ping and sdu. Every switch is skipped when currentAty already names the target.
 * A screen that sets currentAty to its own name therefore never starts itself again; onCreate sets
 * "ModuleAty". The overflow item opens a popup that lists only the modules the school manager
 * reports as enabled. populate, the tab callbacks and setSwipeLayoutEnabled are defaults that do
 * little or nothing here.
 */
package hk.dorlatra;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.Toast;

import hk.dorlatra.teacher.R;

import java.lang.reflect.Method;

public class ModuleAty extends SchoolAppAty {
	final int actionbarItemRefresh=30;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentAty = "ModuleAty";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(toString(), "onActivityResult requestCode="+requestCode+" resultCode="+resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 2 is handled, and its result code is not checked.
		// FLAG_ACTIVITY_CLEAR_TOP brings back an existing MainActivity and drops the activities
		// above it in the task.
		switch(requestCode){
			case 2:
				Intent intent = new Intent();
				intent.setClass(this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			break;
		}
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		Log.i("schoolapp","featureId="+featureId);
		// Calls setOptionalIconsVisible(true) by reflection when the menu's class is named
		// "MenuBuilder", so overflow items show their icons. A missing method is only logged; any
		// other reflection failure is rethrown as a RuntimeException.
		if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
			Log.i("schoolapp","featureId == Window.FEATURE_ACTION_BAR");
			if (menu.getClass().getSimpleName().equals("MenuBuilder")){
				try {
					Method m = menu.getClass().getDeclaredMethod(
							"setOptionalIconsVisible", Boolean.TYPE);
					m.setAccessible(true);
					m.invoke(menu, true);
				} catch (NoSuchMethodException e) {
					Log.i("schoolapp", "onMenuOpened", e);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		return super.onMenuOpened(featureId, menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.modules, menu);
		return super.onCreateOptionsMenu(menu);
	}
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // startAty stays false when the chosen module is already the current screen, so no
        // duplicate activity is started.
        boolean startAty = false;
		Intent intent = new Intent();
		switch(item.getItemId()){
			case R.id.menu_overflow:
				// The overflow item's action-bar view shares the menu id and serves as the popup's
				// anchor.
				View menuItemView = findViewById(R.id.menu_overflow); // SAME ID AS MENU ID
				PopupMenu popupMenu = new PopupMenu(this, menuItemView);
				popupMenu.setOnMenuItemClickListener(popupListener);
				popupMenu.inflate(R.menu.menu_overflow);
				// Each entry is removed by the module name passed to enabledModule. The calendar,
				// ping and sdu entries are never removed.
				if(!cfg.getSchoolMgr().enabledModule("message")){
					popupMenu.getMenu().removeItem(R.id.menu_msg);
				}
				if(!cfg.getSchoolMgr().enabledModule("notice")){
					popupMenu.getMenu().removeItem(R.id.menu_ntc);
				}
				if(!cfg.getSchoolMgr().enabledModule("attendance")){
					popupMenu.getMenu().removeItem(R.id.menu_att);
				}
				if(!cfg.getSchoolMgr().enabledModule("homework")){
					popupMenu.getMenu().removeItem(R.id.menu_hwk);
				}
				if(!cfg.getSchoolMgr().enabledModule("leave")){
					popupMenu.getMenu().removeItem(R.id.menu_lve);
				}
				popupMenu.show();
	        	break;
			case R.id.menu_att:
				if(!currentAty.equals("AttAty")){
					intent.setClass(this, AttAty.class);
					startAty=true;
				}
				break;
	    	case R.id.menu_msg:
				if(!currentAty.equals("MsgAty")){
	        		intent.setClass(this, MsgAty.class);
	        		startAty=true;
	        	}
	    		break;
	    	case R.id.menu_ntc:
	    		if(!currentAty.equals("NtcAty")){
	        		intent.setClass(this, NtcAty.class);
	        		startAty=true;
	        	}
	    		break;
			case R.id.menu_hwk:
				if(!currentAty.equals("HwkAty")){
					// Homework opens WebviewActivity when the "customHomeworkSchool" property
					// equals the current school id, and HwkAty otherwise.
					if(cfg.getProperty("customHomeworkSchool").equals(cfg.getSchoolMgr().getSchoolId())){
		    			intent.setClass(this, WebviewActivity.class);
					}else{
						intent.setClass(this, HwkAty.class);
					}
	        		startAty=true;
	        	}
	    		break;
			case R.id.menu_lve:
				if(!currentAty.equals("LveAty")){
					intent.setClass(this, LveAty.class);
					startAty=true;
				}
				break;
			case R.id.menu_cal:
				if(!currentAty.equals("CalAty")){
					intent.setClass(this, CalAty.class);
					startAty=true;
				}
				break;
			case R.id.menu_ping:
				if(!currentAty.equals("PingAty")){
	        		intent.setClass(this, PingAty.class);
	        		startAty=true;
	        	}
	    		break;
			case R.id.menu_sdu:
				if(!currentAty.equals("SduAty")){
	        		intent.setClass(this, SduAty.class);
	        		startAty=true;
	        	}
	    		break;
	        case android.R.id.home:
	        	NavUtils.navigateUpFromSameTask(this);
	        	break;
	        // Any unmatched item finishes this activity.
	        default:
	        	Log.i("schoolapp","ModuleAty onOptionsItemSelected nothing to do");
	        	finish();
		}
		if(startAty){
			startActivity(intent);
		}
		return true;
    }
    
    /**
     * Each popup item leads to the same target as in the action-bar switch, with the same
     * current-screen check. An unknown item is only logged here, whereas the action-bar default
     * finishes the activity.
     */
    private PopupMenu.OnMenuItemClickListener popupListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            boolean startAty = false;
    		Intent intent = new Intent();
 		    switch(item.getItemId()){
 		    	case R.id.menu_att:
 					if(!currentAty.equals("AttAty")){
 						intent.setClass(ModuleAty.this, AttAty.class);
 						startAty=true;
 					}
 		    		break;
 		    	case R.id.menu_cal:
 		    		if(!currentAty.equals("CalAty")){
 						intent.setClass(ModuleAty.this, CalAty.class);
 						startAty=true;
 					}
 		    		break;
 		    	case R.id.menu_hwk:
 		    		if(!currentAty.equals("HwkAty")){
 		    			if(cfg.getProperty("customHomeworkSchool").equals(cfg.getSchoolMgr().getSchoolId())){
 		    				intent.setClass(ModuleAty.this, WebviewActivity.class);
 						}else{
 							intent.setClass(ModuleAty.this, HwkAty.class);
 						}
 						startAty=true;
 					}
 		    		break;
 		    	case R.id.menu_lve:
 					if(!currentAty.equals("LveAty")){
 						intent.setClass(ModuleAty.this, LveAty.class);
 						startAty=true;
 					}
 		    		break;
 				case R.id.menu_msg:
 		    		if(!currentAty.equals("MsgAty")){
 		    			intent.setClass(ModuleAty.this, MsgAty.class);
 		    			startAty=true;
 					}
 		    		break;
 				case R.id.menu_ntc:
 					if(!currentAty.equals("NtcAty")){
 		    			intent.setClass(ModuleAty.this, NtcAty.class);
 		    			startAty=true;
 					}
 		    		break;
 				case R.id.menu_ping:
 					if(!currentAty.equals("PingAty")){
 		        		intent.setClass(ModuleAty.this, PingAty.class);
 		        		startAty=true;
 		        	}
 		    		break;
 				case R.id.menu_sdu:
 					if(!currentAty.equals("SduAty")){
 		        		intent.setClass(ModuleAty.this, SduAty.class);
 		        		startAty=true;
 		        	}
 		    		break;
 		    	default:
 		        	Log.i("schoolapp", "onMenuItemClick nothing to do");
			}
			if(startAty){
				startActivity(intent);
			}
        	return true;
        }
    };
    
	/**
	 * Default refresh that only reports that there are no updates.
	 */
	protected void populate(){
		Log.i("schoolapp", "ModuleAty populate");
		Toast.makeText(this, getString(R.string.noUpdates), Toast.LENGTH_LONG).show();
	}

	/**
	 * Tab callbacks here do nothing.
	 */
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}

	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}

	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}

	public void setSwipeLayoutEnabled(boolean stat) {
	}
}
