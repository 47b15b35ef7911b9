/*
 * Module screen that shows the chat layout, records itself as the current activity, and ignores
 * swipe-refresh toggling.
 */
package hk.dorlatra;

import android.os.Bundle;

import hk.dorlatra.teacher.R;

public class ChatAty extends ModuleAty {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		
		currentAty="ChatAty";
	}

	@Override
	public void setSwipeLayoutEnabled(boolean enable) {

	}
}
