/*
 * A Cordova activity that, on first start, fills the WebView's database directory from a database
 * stored in the app's assets and then loads the launch page. onCreate resolves databasePath
 * through getDataDirectoryFull and asks checkHasInstallApp whether the version marker file exists.
 * If the marker is missing, an install page is shown, and 8 seconds later installAndLaunchApp runs
 * on a new thread: it joins the numbered asset parts into one file, writes the marker, and posts
 * loadUrl back to the UI thread. WebView quota requests are granted up to a 200 MB cap.
 */
package com.syleLio.fullDictionary;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebStorage;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MainActivity extends CordovaActivity
{
	// Change name file Database
	public String databasePath = "";
	/**
	 * The name of the marker file; a value whose file is not yet on disk makes the copy run again.
	 */
	public String databaseVersion = "DBVer07";
	public String dbNameAp = "DB_SyleLio_fullDictionary";
	Handler mHandler = new Handler();
	
	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
	{
		// For example, an estimate of 50 MB is granted, while 300 MB keeps the current quota.
		if (estimatedSize < MAX_QUOTA_DB) {
			quotaUpdater.updateQuota(estimatedSize);
		} else {
			quotaUpdater.updateQuota(currentQuota); // default
		}   
	}
	
	private static final long MAX_QUOTA_DB = (long)200*1024*1024;	

	// Hands the WebView's quota requests on to onExceededDatabaseQuota; the rest stays Cordova's.
	@Override
	protected void init()
	{
		super.init();
		((WebView) appView.getView()).setWebChromeClient(new SystemWebChromeClient((SystemWebViewEngine) appView.getEngine()) {
			@Override
			public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
			{
				MainActivity.this.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize, totalUsedQuota, quotaUpdater);
			}
		});
	}
	private int checkHasInstallApp()
	{		
		File database = new File( databasePath + File.separator + databaseVersion);
		// A return of 1 means install is needed; databasePath must already be set by
		// getDataDirectoryFull.
		if ( !database.exists() ) {
			return 1;
		}

		return 0;
	}

	private void installAndLaunchApp() {
			
		String name_dist = databasePath + File.separator;
		try {
			
			if (!name_dist.equals("")) {			
				copyJoin( "01", name_dist, dbNameAp );
				// The marker is written only after the data copy succeeds, so a copy that throws
				// leaves no marker and the install runs again on the next start.
				copy( "Ver", name_dist, databaseVersion );
			}

			this.runOnUiThread(() -> this.loadUrl(this.launchUrl));
		} catch (IOException e) {
			Log.e("copy db error", e.toString());
			// The launch page loads even when the copy fails.
			this.runOnUiThread(() -> this.loadUrl(this.launchUrl));
		}
		
	}
		
	// copy runtime
	void copy( String nameAssetFile, String nameFile, String nameFileRuntime ) throws IOException {
		File fTarget = new File( nameFile );
		if( !fTarget.exists() )
			fTarget.mkdir();
				
		InputStream input = this.getApplicationContext().getAssets().open(nameAssetFile);		
		
		// An existing target file is overwritten, not appended to.
		OutputStream output = new FileOutputStream( nameFile + nameFileRuntime );
		try {
			byte[] buffer = new byte[1024];
			
			int length;
			while( (length = input.read( buffer ) ) > 0 )	{
				output.write( buffer, 0, length );
				output.flush();
			}
		} finally {
			input.close();
			output.close();
		}
	}
	
	void copyJoin(String nameAssetFile, String nameFile, String nameFileRuntime) throws IOException {
		InputStream input;
		int length;			
		byte[] buffer = new byte[1024];
		File fTarget = new File( nameFile );		

		if( !fTarget.exists() )
			fTarget.mkdir();
		
		OutputStream output = new FileOutputStream( nameFile + nameFileRuntime );
		try {
			int i=0;
			Boolean exit=true;		
			// Parts are appended in order until the first part name that cannot be opened, which
			// ends the loop.
			while( exit ) {
				try {			  
					i++;
					// i is padded to three digits, for example i=1 gives "0001", then "001", so
					// the asset opened is "01001".
					input = this.getApplicationContext().getAssets().open(nameAssetFile + right("000"+String.valueOf(i),3));
					try {
						while ((length = input.read(buffer)) > 0) {
							output.write(buffer, 0, length);
							output.flush();
						}
					} finally {
						input.close();
					}
				} catch (FileNotFoundException e) {
					exit = false;
				}
			}
		} finally {
			output.close();
		}
	}
	
	public static String right(String value, int length) {
		// To get right characters from a string, change the begin index.
		if (value == null) { //added for some validation
			return null;
		}

		if (length < 0 ) { //additional validation
			return "";
		}

		// Strings of up to length characters come back unchanged.
		if (value.length() <= length) {
			return value;
		}

		return value.substring(value.length() - length);
	}
	
	void getDataDirectoryFull() {		
		// The folder used is the parent of the path Android gives for a database with this name;
		// it is created if absent.
		File loc = getDatabasePath(databaseVersion).getParentFile();
		if( !loc.exists() ) loc.mkdirs();
		databasePath = loc.getAbsolutePath();									
		Log.i("Dir. DB:", databasePath);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
 
 		// Verifica que se activado EN segundo plano
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			boolean startInBackground = extras.getBoolean("cdvStartInBackground", false);
			if (startInBackground) {
				// A launch with the cdvStartInBackground extra sends the task to the back.
				moveTaskToBack(true);
			}
		}

		// check app has been installed open database, else copy database from assets folder
		
		getDataDirectoryFull();
		if( checkHasInstallApp() == 1) 
		{
			this.loadUrl( this.launchUrl.replace("index.html","install.html") );			
			mHandler.postDelayed(new Runnable()
			{
                @Override
                public void run()
                {
					getDataDirectoryFull();
					// The copy runs off the UI thread so that file I/O does not block it; the path
					// is resolved again first.
					new Thread(MainActivity.this::installAndLaunchApp).start();
                }
            }, 8000);			
		}
		else
		{
			this.loadUrl(this.launchUrl);
		}
		
    }
}
