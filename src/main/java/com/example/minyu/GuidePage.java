/*
 * Shows the guide layout. When enter is invoked, it opens MinyuActivity and finishes itself only
 * if a network is available; otherwise it shows a toast and stays.
 */
package com.example.minyu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

public class GuidePage extends Activity {  
	  @Override  
	  public void onCreate(Bundle savedInstanceState) {  
	    super.onCreate(savedInstanceState);  
	    setContentView(R.layout.guide_page);  

	  }
	  //点击进入主页时的提示
	  public void enter(View view){
		  if (isNetworkAvailable()){
			  Intent i = new Intent(this, MinyuActivity.class);  
			  startActivity(i);  
			  //进入系统  
			    finish();  
		  }else{
			  Toast.makeText(this, "未开启网络连接，请开启!", Toast.LENGTH_LONG).show();
			  
		  }
	  }
	
	  //判断网络连接
	  private boolean isNetworkAvailable() {
		  ConnectivityManager cm = 
		            (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		    // With no active network this returns false; otherwise the active network's
		    // isAvailable decides.
		    return cm.getActiveNetworkInfo()!=null?cm.getActiveNetworkInfo().isAvailable():false;
		}
	  
	  
	}
