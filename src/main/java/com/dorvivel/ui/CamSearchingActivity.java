/*
 * An activity that, each time it returns to the foreground, posts a delayed REFRESH_OVER message
 * due SEARCH_TIME milliseconds (two seconds) later. The isForeground flag, set in onResume and
 * cleared in onPause, lets the handler tell whether the screen is still showing when that message
 * arrives.
 */
package com.dorvivel.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CamSearchingActivity extends Activity {
    
    private final int REFRESH=0;
    private final int REFRESH_OVER=1;
  
    private final int SEARCH_TIME=2000;
    
    RelativeLayout dialogLayout;
    
    TextView tipTx;
    
    Button refresh;
    
    private boolean isForeground=false;
    
    private Handler handler=new Handler(){

        @Override
        public void handleMessage(Message msg) {
            
            // The delayed message from onResume stays queued when the activity pauses, so a
            // message delivered after onPause is dropped here.
            if (!isForeground)
            {
                return;
            }
            
        }
    };
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
        
	    super.onResume();
	    
	    isForeground=true;
	    
	    handler.sendEmptyMessageDelayed(REFRESH_OVER, SEARCH_TIME);
	    
	}
	
	@Override
    protected void onPause() {
	    
        super.onPause();
        
        isForeground=false;
        
    }
	
	public void onClick(View v){
		
	}
	
}
