/*
 * Hosts the app's web page in a WebView and links it to native features through a JavaScript
 * object named mobile, which can start file selection, downloads and an external chat link.
 * onCreate first starts a background update check, then loads the page. Links on the home host
 * stay in the WebView, and other links go to an external viewer. File selection goes through
 * FileListSelectorActivity, whose JSON reply becomes three JavaScript arrays passed to the page's
 * reciveFiles. Downloads from the bridge or from the download listener share one lazily created
 * MyDownloadManager.
 */
package com.example.minyu;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MinyuActivity extends Activity {
	
	/**
	 * onActivityResult uses this code to recognise the file selector's reply.
	 */
	public static final int REQUEST_CODE_CHOOSE_FILE=1000;
	
	@SuppressWarnings("deprecation")
	private  WebView mWebView = null;  
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
       //检查更新
        checkAPPUpdate();
        
        showWebView();
        
    }
    
    //加载网页
    @SuppressWarnings("deprecation")
	private void showWebView(){
    	   this.setContentView(R.layout.main);  
    	   mWebView = findViewById(R.id.Toweb);
    	   // Uses the same resource URL that isAppPage takes the home host from.
    	   mWebView.loadUrl(getString(R.string.app_url));     
    	   
         mWebView.setWebViewClient(new  WebViewClient());  
         WebSettings webSettings = mWebView.getSettings();  
         webSettings.setJavaScriptEnabled(true);
         webSettings.setDefaultTextEncodingName("utf-8");
         //不想跳转，留在此页，则写下面代码
         mWebView.setWebViewClient(new   WebViewClient(){
             @Override
             public  boolean  shouldOverrideUrlLoading(WebView view, String url) {
                 // For example, an https link on the home host reloads in place. A link to another
                 // host, or one with a non-http scheme, goes to whatever app handles ACTION_VIEW.
                 if (isAppPage(Uri.parse(url))) {
                     view.loadUrl(url);
                 } else {
                     try {
                         startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                     } catch (ActivityNotFoundException e) {
                         Toast.makeText(MinyuActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                     }
                 }
                 return   true ;  //没有这个返回值的话，webview会找一个浏览器打开网页
             }
        });
         //添加js调用接口
         mWebView.addJavascriptInterface(new WebAppInterface(this), "mobile");
         
         //添加下载
         mWebView.setDownloadListener(new WebDownloadListener());
    }

    private boolean isAppPage(Uri uri) {
        Uri home = Uri.parse(getString(R.string.app_url));
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null || home.getHost() == null) {
            return false;
        }
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && host.equalsIgnoreCase(home.getHost());
    }
   
    
    //应用内下载文件
    MyDownloadManager mDownloadManager;
    /**
     * Building the manager registers its completion receiver, so it is created once and reused.
     * Each call replaces its single listener, so any completion reports to the latest caller's
     * callbacks.
     */
    public void downloadFile(String url,String fileName){
    	
    	if(mDownloadManager==null){
    		mDownloadManager=new MyDownloadManager(getApplicationContext());
    	}
    	
		mDownloadManager.downloadFile(url, fileName, new MyDownloadManager.DownloadStateListener() {
			
			@Override
			public void onDownloadSuccess(MyDownloadManager.DownloadFile file) {
                //打开文件
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_VIEW);
				Uri uri = Uri.fromFile(new File(file.fileDesPath));
				// Opens the saved file with the MIME type the download service recorded for it.
				intent.setDataAndType(uri , file.fileType );
				startActivity(intent);
			}
			
			@Override
			public void onDownloadError(String reason) {
				Toast.makeText(MinyuActivity.this, reason, Toast.LENGTH_LONG).show();
			}
		});
    }
    
    
    //导网页入文件
    public void startSelectFiles(){
    	
    	Intent i=new Intent(this,FileListSelectorActivity.class);
    	i.putExtra("isStart", true);
       startActivityForResult(i, REQUEST_CODE_CHOOSE_FILE);	
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled selection or any other code is ignored. A null data intent or a malformed
		// reply throws inside the try and ends in a toast.
		if(resultCode==Activity.RESULT_OK && requestCode==REQUEST_CODE_CHOOSE_FILE){

			try {
				String result=data.getStringExtra("result");
				setFilesToWeb(result);
			} catch (Exception e) {
				Toast.makeText(this, "失败:"+e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}
    
    
    /**
	 * 检查更新
	 */
	private void checkAPPUpdate() {
		
		// Sends the installed version name as a query parameter, from a worker thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				HttpUtils http=new HttpUtils();
				RequestParams params=new RequestParams();
				
				try {
					
					params.addQueryStringParameter("version", 
						UpdateUtils.getVersionName(getApplicationContext()));
					
							http.send(HttpRequest.HttpMethod.GET, getResources().getString(
									R.string.app_url_check_update), 
									params, new RequestCallBack<String>() {

										@Override
										public void onSuccess(ResponseInfo<String> responseInfo) {
										
											String result=responseInfo.result;
											try {
												JSONObject resultObj=new JSONObject(result);
												
												// The reply must contain a boolean CheckFlag. When
												// it is true, AppUrl is required and the dialog
												// shows a fixed message. Parse errors are only
												// logged.
												boolean isUpdate=resultObj.getBoolean("CheckFlag");
												
												if(isUpdate){
													String appUrl=resultObj.getString("AppUrl");
													String updateContent="有新的内容更新";
													UpdateUtils.showUpdateDialog(MinyuActivity.this, appUrl, updateContent);
												}
												
											} catch (JSONException e) {
												e.printStackTrace();
											}
											
										}

										// A failed check is dropped, so the app runs on without an
										// update prompt.
										@Override
										public void onFailure(HttpException error, String msg) {
										
											
										}
							});
					
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
    
	
	/**
	 * Builds three parallel array literals from data, with names first. For example, one entry
	 * {Url:u, Name:n, Type:t} gives javascript:reciveFiles(["n"],["u"],["t"]), and an empty data
	 * array gives reciveFiles([],[],[]).
	 */
	private void setFilesToWeb(String result) throws JSONException{
		
		JSONObject obj= new JSONObject(result);
		JSONArray datas=obj.getJSONArray("data");
		
		StringBuffer sbFileUrls=new StringBuffer("[");
		StringBuffer sbFileNames=new StringBuffer("[");
		StringBuffer sbTypes=new StringBuffer("[");
		
		for(int i=0;i<datas.length();i++){
			JSONObject fileObj=(JSONObject) datas.get(i);
			String url=fileObj.getString("Url");
			String name=fileObj.getString("Name");
			String type=fileObj.getString("Type");
			
			// A comma goes only before items after the first, so each literal stays a valid array.
			if(i!=0){
				sbFileUrls.append(",");
				sbFileNames.append(",");
				sbTypes.append(",");
			}
			
			// 转义为JS字符串字面量
			sbFileUrls.append(JSONObject.quote(url));
			sbFileNames.append(JSONObject.quote(name));
			sbTypes.append(JSONObject.quote(type));
		}
		
		sbFileUrls.append("]");
		sbFileNames.append("]");
		sbTypes.append("]");
		
		//调用网页接口
		String url="javascript:reciveFiles("+sbFileNames.toString()+
				","+sbFileUrls.toString()+","+sbTypes.toString()+")";
		
		mWebView.loadUrl(url);
	}
	
	  // Web视图,可以添加JavaScript调用
    public class WebAppInterface {
        Context mContext;
        WebAppInterface(Context c) {
            mContext = c;
        }

        /** 打开QQ会话 */
        @JavascriptInterface
        public void invokeQQ(String url) {
            
       	 String chatUri="mqqwpa://im/chat?chat_type=wpa&uin=123456789";  
        	// If no app handles the chat URI's scheme, the toast reports the exception.
        	try {
        		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(chatUri)));  
        	} catch (ActivityNotFoundException e) {
        		Toast.makeText(MinyuActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
        	}
        }
        
        @JavascriptInterface
        public void chooseFiles(){
       	 startSelectFiles();
        }
        @JavascriptInterface
        public void download(String url,String fileName){
       	 downloadFile(url, fileName);
        }
        
    }

    
    public class WebDownloadListener implements DownloadListener{

		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// guessFileName derives a name from the URL, Content-Disposition and MIME type, and
			// downloadFile then saves the file under Downloads.
			downloadFile(url, URLUtil.guessFileName(url, contentDisposition, mimetype));
		}
    	
    }
    
    /*
     * 点击返回上一页面而不是退出浏览器
     */
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){   
        // Back steps through WebView history first, and falls to default handling, which closes
        // the activity, only when no earlier page exists.
        if(keyCode == KeyEvent.KEYCODE_BACK){ 
            // 判断网页是否能返回上一页面，避免直接退出
            if(mWebView.canGoBack()){ // 表示按返回键时的操作   
                mWebView.goBack(); // 后退
                return true;
           }else {
        	   return super.onKeyDown(keyCode, event);
           }
        } 
        return super.onKeyDown(keyCode, event);   
    } 
    
}
