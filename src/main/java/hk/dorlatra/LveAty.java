/*
 * Hosts a LveFragment in msg_container. The fragment is added only when there is no saved state,
 * since after recreation the fragment manager restores it. setSwipeLayoutEnabled is overridden
 * empty, so calls to it do nothing here.
 */
package hk.dorlatra;

import android.os.Bundle;

import hk.dorlatra.teacher.R;

public class LveAty extends ModuleAty {
	private LveFragment lveFragment;

    @Override protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_activity);
        setTitle(getString(R.string.leave));
        currentAty = "LveAty";
        
        if (savedInstanceState == null) {
        	lveFragment = new LveFragment();
        	lveFragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction()
                    .add(R.id.msg_container, lveFragment).commit();
        }
    }
    
    @Override
	public void setSwipeLayoutEnabled(boolean stat) {
	}
    
}
