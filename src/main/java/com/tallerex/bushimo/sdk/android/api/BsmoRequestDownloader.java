/*
 * Starts HTTP requests and file downloads by configuring a fresh BsmoRequestDownloaderImpl and
 * handing the work to it. Each public startRequestResponse method sets one typed listener on a new
 * impl, plus a response key where given, and goes through startRequestImpl, which turns a relative
 * path into a full URL. A separate private queue path (restList, startProcess, startDownload,
 * onFinishDownload) downloads items one at a time. It copies the notify target and reflective
 * callback methods onto each impl and keeps counts that downloadingInformation reports. Only impls
 * from the queue path are tracked in downloaders.
 */
package com.tallerex.bushimo.sdk.android.api;

import com.tallerex.bushimo.sdk.android.impl.util.BsmoLogUtil;
import com.tallerex.bushimo.sdk.android.impl.util.BsmoRequestDownloaderImpl;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class BsmoRequestDownloader {

	public BsmoRequestDownloader()
	{
		BsmoLogUtil.d("BushimoSDK", "MultiFileDownloader.constract");
	}
	
	
    /**
     * Impls started by the queue path. Entries whose isUsing() is false are pruned before each new
     * one is added and when isUsing() here is checked.
     */
    public ArrayList<BsmoRequestDownloaderImpl> downloaders = new ArrayList<BsmoRequestDownloaderImpl>();
    

	/**
	 * notifyTarget and the reflective Methods below are copied onto each queued impl when its
	 * download starts, so changes affect later downloads only.
	 */
	public Object notifyTarget;
    public Method notifyAction;
    public Method notifyErrorAction;
    /**
     * Consumed and reset to null by startDownloadWithUrl, so it has to be set again for each
     * download.
     */
    public String  saveFile;
    boolean isNotify;
    
    boolean continueDownload;
    
    /**
     * Pending queue items. Each map holds "contents", "contentsSize" (a Long), "url" and
     * "saveFile". The head is the download in progress.
     */
    ArrayList<HashMap<String, Object>> restList = new ArrayList<HashMap<String,Object>>();
    
    /**
     * 現在ダウンロード中の保存先ファイル
     */
    protected String curSaveFile;
    /**
     * countFile is the queue length at start or at the last addItem; countFileComplete counts
     * finished downloads.
     */
    int countFile;
    int countFileComplete;
    /**
     * ダウンロード中の途中経過を取得する
     * @return
     */
    private String downloadingInformation()
    {
		String work;
    	if ( curSaveFile != null ) 
    	{
    		// File.length() returns 0 when the file does not exist yet, so an unstarted file shows
    		// "0.000Mbytes".
    		long fileLen = new File(curSaveFile).length();
    		// For example, 1572864 bytes / 1024 / 1024 = 1.5 gives "1.500Mbytes".
    		work = String.format("%.03fMbytes", fileLen/(double)1024/(double)1024);
   			// The shown index is one past the finished count: with 2 of 5 done this reads "(3/5)".
   			work += String.format(" downloading...(%d/%d)",countFileComplete+1, countFile);
		}
		else
		{
			work = String.format("downloading...(%d/%d)",countFileComplete+1, countFile);
		}
    	return work;
    }

    /**
     * ダウンロード処理を開始する.
     */
    private void startProcess()
    {
    	// restList must not be empty here, or startDownload's get(0) throws
    	// IndexOutOfBoundsException.
    	countFile = restList.size();
    	countFileComplete = 0;
    	startDownload();
    }

    /**
     * ダウンロードを行う.
     */
    private void startDownload()
    {
    	// The head stays in the queue during the download; onFinishDownload removes it.
    	HashMap<String, Object> item = restList.get(0);
    	Object contents = item.get("contents");
    	// The size must be stored as a Long; an Integer in the map would throw ClassCastException
    	// here.
    	Long fsize = (Long) item.get("contentsSize");
    	String url = (String) item.get("url");
    	this.saveFile = (String) item.get("saveFile");

    	// Queued downloads run with isNotify true, while every startRequestImpl call sets it
    	// false.
    	this.isNotify = true;
    	this.startDownloadWithUrl(url, contents, fsize);
    	
    }
    
    private void addItem(HashMap<String, Object> item)
    {
    	this.restList.add(item);
    	// countFile becomes the remaining queue length, which counts the item in progress but not
    	// finished ones.
    	this.countFile = this.restList.size();
    }
    

    private void startDownloadWithUrl(String url,
    		Object contents, Long fileSize) {
    	BsmoRequestDownloaderImpl dl = new BsmoRequestDownloaderImpl();
    	
    	// Finished impls are pruned before the new one is added, so the list does not keep
    	// growing.
    	this.removeUnUsedDownloader();
    	this.downloaders.add(dl);
    	
    	dl.saveFile = this.saveFile;
    	dl.isNotify=this.isNotify;
    	dl.continueDownload = this.continueDownload;
    	dl.callbackTarget = this.notifyTarget;
    	dl.callbackAction = this.notifyAction;

		// The impl keeps its own error callback unless an error Method has been set here.
		if (this.notifyErrorAction != null) {
			dl.callbackErrorAction = this.notifyErrorAction;
		}
    	// The path is remembered for progress reporting and then cleared, so the next download
    	// reads its own path from its queue item.
    	this.curSaveFile = this.saveFile;
    	this.saveFile = null;
    	
    	dl.startDownloadWithUrl(url, contents);
    }
    
    /**
     * Reports true while any tracked impl still says it is in use.
     */
    private boolean isUsing()
    {
    	this.removeUnUsedDownloader();
    	return this.downloaders.size() > 0;
    }
    
    private void removeUnUsedDownloader()
    {
    	// Collected first and removed afterwards, to avoid modifying the list during the for-each
    	// loop.
    	ArrayList<BsmoRequestDownloaderImpl> work = new ArrayList<BsmoRequestDownloaderImpl>();
    	for (BsmoRequestDownloaderImpl obj:this.downloaders )
    	{
    		if ( obj.isUsing() == false )
    		{
    			work.add(obj);
    		}
    	}
    	for (BsmoRequestDownloaderImpl obj:work )
    	{
    		this.downloaders.remove(obj);
    	}
    }
    
    /**
     * Drops the finished head, counts it, and starts the next item if one remains. When the queue
     * empties, nothing more runs.
     */
    private void onFinishDownload(String url, Object obj)
    {
    	// Tolerates an empty queue, but countFileComplete is still incremented.
    	if ( this.restList.size() > 0 )
    	{
        	this.restList.remove(0);
    	}
    	this.countFileComplete = this.countFileComplete + 1;
    	if ( this.restList.size() > 0 )
    	{
        	this.startDownload();
    	}
    }
    
    /**
     * JSON文字列のリクエストを行いパースしたMapを取得する
     * @param url リクエストするURL. {@link BsmoRequest} を参照してください
     * @param params リクエストするパラメータ
     * @param key Json文字列からレスポンスに当たるmapを取得するキーの名前
     * @param listener 結果取得用リスナー。 {@link BsmoOnRequestResultListener#onBsmoOnRequestResult(Object)} でパースしたMapを返します。
     */
    public void startRequestResponseItem(String url, HashMap<String, String> params, String key, BsmoOnRequestResultListener<HashMap<String, String>> listener) {
    	// Each call builds a new impl that is not added to downloaders, so isUsing() does not see
    	// requests.
    	BsmoRequestDownloaderImpl dl = new BsmoRequestDownloaderImpl();

    	dl.callbackListenerItem = listener;
    	dl.responsekey = key;
    	
    	this.startRequestImpl(dl, url, params, listener);
    }
    /**
     * JSON文字列のリクエストを行いパースしたMapと対応するJSON文字列を取得する
     * @param url リクエストするURL. {@link BsmoRequest} を参照してください
     * @param params リクエストするパラメータ
     * @param key Json文字列からレスポンスに当たるmapを取得するキーの名前
     * @param listener 結果取得用リスナー。 {@link BsmoOnRequestResultListener#onBsmoOnRequestResult(Object)} でパースしたMapとMapのもとになったJSON文字列を含むBsmoResponseListObjectを返します。
     */
    public void startRequestResponseList(String url, HashMap<String, String> params, String key, BsmoOnRequestResultListener<BsmoResponseListObject> listener) {
    	BsmoRequestDownloaderImpl dl = new BsmoRequestDownloaderImpl();
    	dl.callbackListenerList = listener;
    	dl.responsekey = key;

    	this.startRequestImpl(dl, url, params, listener);
    }
    
    /**
     * JSON文字列のリクエストを行いboolean値のレスポンスを取得する
     * @param url リクエストするURL. {@link BsmoRequest} を参照してください
     * @param params リクエストするパラメータ
     * @param key Json文字列からレスポンスに当たる値を取得するキーの名前
     * @param listener 結果取得用リスナー。 {@link BsmoOnRequestResultListener#onBsmoOnRequestResult(Object)} でboolean値を返します。
     */
    public void startRequestResponseBoolean(String url, HashMap<String, String> params, String key, BsmoOnRequestResultListener<Boolean> listener) {
    	BsmoRequestDownloaderImpl dl = new BsmoRequestDownloaderImpl();
    	dl.callbackListenerBoolean = listener;
    	dl.responsekey = key;

    	this.startRequestImpl(dl, url, params, listener);
    }
    
  /**
   * JSON文字列のリクエストを行いパースしたJSONObjectを取得する
   * @param url リクエストするURL. {@link BsmoRequest} を参照してください
   * @param params リクエストするパラメータ
   * @param listener 結果取得用リスナー。 {@link BsmoOnRequestResultListener#onBsmoOnRequestResult(Object)} でJSONをパースしたものを返します。
   */
    public void startRequestResponseBodyJson(String url, HashMap<String, String> params,
    		BsmoOnRequestResultListener<JSONObject> listener) {
    	BsmoRequestDownloaderImpl dl = new BsmoRequestDownloaderImpl();
    	dl.callbackListenerJson = listener;
    	this.startRequestImpl(dl, url, params, listener);
    }
    
    /**
     * JSON文字列のリクエストを行い以下の形式で帰ってくるJSON文字列（例）を
     * BsmoResponseMapAndEnlist型にパースして取得する
     * {"Hoge": 1394614504,"Fuga": "aaabbbccc","Bibi": 1399012134,
     * 	"Lists": [
     * 				{"Piyo": 49},
     * 				 {"Piyo": 84},
     * 				 ...
     * 		]
     * }
     * @param url リクエストするURL. {@link BsmoRequest} を参照してください
     * @param params リクエストするパラメータ
     * @param key Json文字列のLists部分（上の例の場合）に当たるListを取得するキーを文字列で与える
     * @param listener 結果取得用リスナー。 {@link BsmoOnRequestResultListener#onBsmoOnRequestResult(Object)} でBsmoResponseListとList以外のキー、文字列のHashMapをまとめたBsmoResponseMapAndEnlistObjectを返します。
     */
    public void startRequestResponseMapAndEntrylist(String url, HashMap<String, String> params, String key, BsmoOnRequestResultListener<BsmoResponseMapAndEntrylistObject> listener) {
    	BsmoRequestDownloaderImpl dl = new BsmoRequestDownloaderImpl();
    	dl.callbackListenerMapAndEntrylist = listener;
    	dl.responsekey = key;

    	this.startRequestImpl(dl, url, params, listener);
    }
    
    /**
     * 通知なしでJSON文字列のリクエストを行いパースしたJSONObjectを取得する
     * @param url リクエストするURL. {@link BsmoRequest} を参照してください
     * @param params リクエストするパラメータ
     * @param listener 結果取得用リスナー。 {@link BsmoOnRequestResultListener#onBsmoOnRequestResult(Object)} でJSONをパースしたものを返します。
     */
      public void startRequestResponseBodyJsonNoNotification(String url, HashMap<String, String> params,
      		BsmoOnRequestResultListener<JSONObject> listener) {
      	BsmoRequestDownloaderImpl dl = new BsmoRequestDownloaderImpl();
      	dl.callbackListenerJson = listener;
      	// The only difference from startRequestResponseBodyJson is this flag, set to false.
      	dl.isNotificationFlg = false;
      	
      	this.startRequestImpl(dl, url, params, listener);
      }
      
    /**
     * リクエストを行いレスポンスをファイルに保存する
     * @param url リクエストするURL. {@link BsmoRequest} を参照してください
     * @param params リクエストするパラメータ
     * @param saveFileFullpath ファイルを保存するフルパス
     * @param listener 結果取得用リスナー。
     */
    public void startRequestResponseFile(String url, HashMap<String, String> params, String saveFileFullpath,
      		BsmoOnRequestResultListener<String> listener) {
    	BsmoRequestDownloaderImpl dl = new BsmoRequestDownloaderImpl();
      	dl.callbackListenerFile = listener;
      	// this.saveFile is set as well, but startDownload overwrites it from each queue item.
      	this.saveFile = saveFileFullpath;
      	dl.saveFile = saveFileFullpath;
      	
      	this.startRequestImpl(dl, url, params, listener);
    }
    
    private void startRequestImpl(BsmoRequestDownloaderImpl dl, String url, HashMap<String, String> params, BsmoOnRequestResultListener<?> listener ){
    	// Every request goes out with isNotify false, whatever the field held before.
    	dl.isNotify = false;
    	
    	String urlApi;
    	
		// 相対パスの場合はAPIのベースURLを付加する
		if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0) {
			urlApi = url;
		} else {  
			urlApi = "https://api.sdk.example/" + url;
		}
    	
    	// Both the full URL and the caller's original url are passed to the impl.
    	dl.postAndDownloadWithUrl(urlApi, url, params);
    }
}
