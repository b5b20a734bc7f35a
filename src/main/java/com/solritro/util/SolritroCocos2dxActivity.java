/*
 * Base Cocos2d-x activity that links native game code to Android services through static methods,
 * which reach the running activity through sActivityContext. On creation it copies a bundled PEM
 * certificate asset into the app files directory. pickImage opens the gallery picker, and
 * onActivityResult decodes the chosen image, shrinks it to fit 400x400, writes it as PNG to the
 * path pickImage stored, and reports the outcome to native code. loginWebView lays a sign-in
 * WebView over the game on the UI thread. It turns the intercepted token into a background HTTPS
 * request through RequestTask, then posts the result to the GL thread and tears the layer down.
 */
package com.solritro.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.cocos2dx.lib.Cocos2dxActivity;

public abstract class SolritroCocos2dxActivity extends Cocos2dxActivity {

	/**
	 * Asset path of the bundled certificate bundle; copyCerts copies it to CERT_FILE under
	 * getFilesDir().
	 */
	protected static final String CERT_ASSET = "certs/certs.pem";
	protected static final String CERT_FILE = "certs.pem";

	protected static final boolean IMAGE_PICKED_SUCCESS = true; 
	protected static final boolean IMAGE_PICKED_FAILED_FILE_ERROR = false;
	protected static final boolean IMAGE_PICKED_FAILED_MEDIA_UNSUPPORTED = false;
	

    /**
     * Shared by every static method here. Most of them cast it to SolritroCocos2dxActivity, so it
     * must hold the running instance of this class before they are called.
     */
    protected static Context sActivityContext = null;
    public static final int RESULT_GALLERY = 0;
    /**
     * Destination path for the picked image; pickImage sets it and onActivityResult writes the PNG
     * there, so it is only meaningful between those two calls.
     */
    protected static String m_tmpImageFile = null;

    /**
     * Bounding box for imported images; the decoder's subsampling threshold also uses the width
     * value for both dimensions.
     */
    protected static final int DEFAULT_IMPORTED_IMAGE_WIDTH = 400;
    protected static final int DEFAULT_IMPORTED_IMAGE_HEIGHT = 400;
    
	private static native void nativeOnWebViewFinishedCallback(int statusCode, String responseString);
    protected static native String nativeGetURLParameters();
    protected static native void nativePopScene();
    protected static native void nativeHomeScene();
    protected static native void nativeSettingsScene();
    protected static native void nativeGoogleAuthCallback(String encodedAuthString);
    protected static native void nativeOnWebViewConfigured();
    protected static native void nativeOnDismissClicked();
    protected static native void nativeOrientationChange(int orientation, int width, int height);
    private static native void nativeOnImagePickedCallback(boolean success);
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
    	
    	// Any exception from getObbDir is swallowed so that startup always continues to
    	// super.onCreate.
    	try {
    		getObbDir();
    	}catch(Exception ex){
    		
    	}
    
    	
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate on every creation, so the certificate file is rewritten from
        // the asset each time the activity starts.
        copyCerts();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	   // Only a successful gallery pick started by pickImage is handled here; other results go
    	   // to the superclass.
    	   if (resultCode == Activity.RESULT_OK &&
    	       requestCode == RESULT_GALLERY) {
    		   
    		   FileOutputStream fos = null;
    		   
    		   try {
    				// Returns an already subsampled bitmap, or null when the stream cannot be
    				// decoded as an image. Example: a 3000x2000 photo comes back at about 750x500.
    				Bitmap selectedImage = decodeUriAndScaleBitmapApproximately(data.getData());
    				if (selectedImage == null) {
    					nativeOnImagePickedCallback(IMAGE_PICKED_FAILED_MEDIA_UNSUPPORTED);
    					return;
    				}
    				
    				// Scale image down to fit DEFAULT_IMPORTED_IMAGE_WIDTH x DEFAULT_IMPORTED_IMAGE_HEIGHT, preserving aspect ratio
    				
    				// Determine current width and height of the image
    				int nWidth = selectedImage.getWidth();
    				int nHeight = selectedImage.getHeight();
    				
    				// Define rectangle which contains the original image, with (0,0) being one corner
    				Rect rBefore = new Rect(0, 0, nWidth, nHeight);
    				
    				// Compute scale to resize to DEFAULT_IMPORTED_IMAGE_SIZE in both directions, but preserving aspect ratio
    				float fScaleX = (float) DEFAULT_IMPORTED_IMAGE_WIDTH/ nWidth;
    				float fScaleY = (float) DEFAULT_IMPORTED_IMAGE_HEIGHT/ nHeight;
    				// The smaller factor keeps the aspect ratio. For 750x500: fScaleX = 400/750 ≈
    				// 0.533 and fScaleY = 0.8, so 0.533 is used.
    				float fScale = Math.min(fScaleX, fScaleY);

    				// Draw image to resized bitmap, only when it has to shrink
    				Rect rAfter = new Rect(rBefore);
    				// Images that already fit, such as 300x200 with fScale 1.33, are saved
    				// unchanged, so imports are never enlarged.
    				if(fScale < 1){
    					// Only right and bottom move because the rect starts at (0,0). For 750x500
    					// at 0.533 this gives 400 by (int)266.7 = 266.
    					rAfter.right = (int)(rAfter.right * fScale);
    					rAfter.bottom = (int)(rAfter.bottom * fScale);
    					Bitmap resized = Bitmap.createBitmap(rAfter.width(), rAfter.height(), Bitmap.Config.ARGB_8888);
    					Canvas canvas = new Canvas(resized);
    					canvas.drawBitmap(selectedImage, rBefore, rAfter, new Paint(Paint.FILTER_BITMAP_FLAG));
    					// The source bitmap is recycled once it has been drawn, and the variable
    					// now points at the resized copy.
    					selectedImage.recycle();
    					selectedImage = resized;
    				}
    				   	
    				try {
    					fos = new FileOutputStream(m_tmpImageFile);
                        selectedImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        // Success is reported only after compress returns without throwing. The
                        // return still runs the finally block, so the stream is closed.
                        nativeOnImagePickedCallback(IMAGE_PICKED_SUCCESS);
                        return;
    				} catch (Exception ex) {
    					ex.printStackTrace();
    				} finally {
    					if (fos != null) {
    						try {
    							fos.close();       			               
    						} catch (IOException ex) {
    							ex.printStackTrace();
    						}
    					}
    				}
    				// Reached only when writing failed; the bitmap is released before the failure
    				// is reported below.
    				selectedImage.recycle();
    			
    		   } catch (FileNotFoundException ex) {       			   
    			   // Thrown when the content resolver cannot open the picked Uri; this falls
    			   // through to the file-error callback.
    			   ex.printStackTrace();  
    		   }
    		   // Got an IO failure somewhere
    		   nativeOnImagePickedCallback(IMAGE_PICKED_FAILED_FILE_ERROR);
    	   } else {
    		   super.onActivityResult(requestCode, resultCode, data);
    	   }    	   
    	}

    /**
     * Decodes in two passes over the same Uri. The first reads only the bounds, and the second
     * decodes with a power-of-two inSampleSize, so a large image is never fully loaded.
     */
    private Bitmap decodeUriAndScaleBitmapApproximately(Uri selectedImage) throws FileNotFoundException {
    	  
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
    	InputStream in = getContentResolver().openInputStream(selectedImage);		
        BitmapFactory.decodeStream(in, null, o);
        close(in);
                        
        int width_tmp=o.outWidth, height_tmp=o.outHeight;
        int scale=1;

        //The new size we want to scale to
        final int REQUIRED_SIZE=DEFAULT_IMPORTED_IMAGE_WIDTH;

        //Find the correct scale value. It should be the power of 2.
        while(true){
            // Halving stops as soon as either half would drop below 400. A 3000x2000 source goes
            // to 1500x1000 and then 750x500, and the next halving (375) stops the loop, leaving
            // scale = 4.
            if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE){
                break;
            }
            width_tmp/=2;
            height_tmp/=2;
            scale*=2;
        }

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // A new stream is opened because the bounds pass consumed and closed the first one.
        o2.inSampleSize=scale;
		in = getContentResolver().openInputStream(selectedImage);		

        Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
        close(in);
        return bitmap;
	}

	// Copy the https certs from the assets folder into the files directory.
	public void copyCerts() {
		AssetManager assetManager = this.getAssets();		
		File fPath = this.getFilesDir();
		File f = new File(fPath, CERT_FILE);
		OutputStream os = null;
		InputStream is = null;

		try {
			// An existing copy is deleted so the asset always replaces it; if deletion fails the
			// old file is kept and nothing is copied.
			if (f.exists()) {
				f.delete();
			}
			// recheck if file exists after delete attempt.
			if (f.exists()) {
				return;
			}

			os = new FileOutputStream(f);
			is = assetManager.open(CERT_ASSET);
			f.createNewFile();
			int read = 0;
			byte[] bytes = new byte[1024];

			// Copies in 1 KB chunks until read returns -1 at end of stream. Any IOException is
			// only logged, and both streams are closed in finally.
			while ((read = is.read(bytes)) != -1) {
				os.write(bytes, 0, read);
			}
		} catch (IOException e) {
			Log.d("cocos2d-x", "Unable to install https certs");
		} finally {
			close(is);
			close(os);
		}
	}

	/**
	 * Null-tolerant close that logs instead of throwing, so it can run inside finally blocks and
	 * on streams that were never opened.
	 */
	private void close(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			Log.d("cocos2d-x", "Failed to close closeable.");
		}
	}

	/**
	 * Resource ids supplied by subclasses; loginWebViewAux uses them to find the root view group,
	 * inflate the overlay layout, and locate the WebView and dismiss button.
	 */
	public abstract int getRootId();

	public abstract int getLayoutId();

	public abstract int getWebViewId();

	public abstract int getDismissId();

    /**
     * Returns false without a context or below API 18 (JELLY_BEAN_MR2); otherwise the package
     * manager reports whether the device has the Bluetooth LE feature.
     */
    public static boolean supportsBTLE() {
        if(sActivityContext == null) {
            return false;
        }

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }
        return sActivityContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE); 
    }
    
    /**
     * Counts a network that is still connecting as connected; returns false when no context is
     * set.
     */
    public static boolean isConnected(){
        boolean rval = false;
        
        if(sActivityContext != null) {
            ConnectivityManager cm = (ConnectivityManager)sActivityContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // if no network is available networkInfo will be null, otherwise check if we are connected
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                rval = true;
            } 
        }
        return rval;        
    }

    
    /**
     * Returns the integer versionCode as a string. An absent context or an unknown package name
     * becomes an unchecked RuntimeException.
     */
    public static String getBuildVersion() {
        if(sActivityContext == null) {
            throw new RuntimeException("sActivityContext is null in getBuildVersion()");
        }
        
        try {
            PackageInfo pinfo = sActivityContext.getPackageManager().getPackageInfo(sActivityContext.getPackageName(), 0);
            int versionNumber = pinfo.versionCode;
            return Integer.toString(versionNumber);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Returns the human-readable versionName, with the same failure behaviour as getBuildVersion.
     */
    public static String getProductDisplayVersion() {
        if(sActivityContext == null) {
            throw new RuntimeException("sActivityContext is null in getBuildVersion()");
        }
        
        try {
            PackageInfo pinfo = sActivityContext.getPackageManager().getPackageInfo(sActivityContext.getPackageName(), 0);
            return pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
    
    public static void pickImage(String sTempImageFile) {
    	 // The path is stored before the context check, so it is set even when this call then
    	 // throws.
    	 m_tmpImageFile = sTempImageFile;
    	
        if(sActivityContext == null) {
            throw new RuntimeException("sActivityContext is null in pickImage()");
        }
    	   Intent imagePickIntent = new Intent(Intent.ACTION_PICK,  
    	                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);  
        // The picker is started only when the context is this activity type, because
        // onActivityResult here handles RESULT_GALLERY.
        if (sActivityContext instanceof SolritroCocos2dxActivity) {
            ((SolritroCocos2dxActivity)sActivityContext).startActivityForResult(imagePickIntent, RESULT_GALLERY); 
        }
    }

	private WebView mWebView;
	private RelativeLayout mWebLayout;

	/**
	 * The layer counts as open exactly while mWebView is non-null: loginWebViewAux sets it and
	 * dismiss clears it.
	 */
	public static boolean isWebViewLayerOpen() {
		if (sActivityContext != null) {
			SolritroCocos2dxActivity pActivity = (SolritroCocos2dxActivity) sActivityContext;
			if (pActivity.mWebView != null) {
				return true;
			}
		}
		return false;
	}

	public static void dismissWebViewLayer() {
		if (sActivityContext != null) {
			SolritroCocos2dxActivity pActivity = (SolritroCocos2dxActivity) sActivityContext;
			// As with the dismiss button, the layer is torn down on the UI thread and the native
			// call is posted to the GL thread.
			pActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pActivity.onDismissClicked();
				}
			});
		}
	}

	/**
	 * Performs the token-exchange GET off the UI thread and hands the body, or null, back through
	 * onPostExecute on the UI thread.
	 */
	class RequestTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... uri) {
			String responseString = null;
			try {
				if (uri.length >= 1) {
					URL url = new URL(uri[0]);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					
					// When native code requires HTTP auth, a Basic header is built from Base64 of
					// "user:password" in UTF-8, with NO_WRAP so no line break ends up in the
					// header.
					if (ServerUtils.nativeRequiresHttpAuth()) {
						String userPassword = ServerUtils.nativeGetHttpUser() + ":" + ServerUtils.nativeGetHttpPwd();
						String encoded = android.util.Base64.encodeToString(userPassword.getBytes("UTF-8"), android.util.Base64.NO_WRAP);
						conn.setRequestProperty("Authorization", "Basic " + encoded);
					}

					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						StringBuilder sb = new StringBuilder();
						String output;
						// readLine drops line terminators, so a multi-line body is joined into one
						// string without newlines.
						while ((output = br.readLine()) != null) {
							sb.append(output);
						}
						br.close();
						responseString = sb.toString();
					}
					conn.disconnect();
				}

			} catch (IOException e) {
			}

			// Null when no URL was given, the status is not 200, or an IOException occurred.
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the UI thread, which is where onBackgroundRequestComplete's dismiss must
			// touch views.
			onBackgroundRequestComplete(result);
		}
	}

	/**
	 * Static entry point for native code; forwards to the running activity's instance method.
	 */
	public static void loginWebView(final String params) {
		SolritroCocos2dxActivity pActivity = (SolritroCocos2dxActivity) sActivityContext;
		pActivity.loginWebViewAux(params);
	}

	public void loginWebViewAux(final String params) {

		SolritroCocos2dxActivity pActivity = (SolritroCocos2dxActivity) sActivityContext;
		pActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Get the server host from ServerUtils.
				final String host = ServerUtils.nativeGetHost();
				// Cookies are cleared before each sign-in so that no earlier session carries into
				// the new page.
				CookieSyncManager.createInstance(sActivityContext);
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();

				ViewGroup viewGroup = (ViewGroup) findViewById(getRootId());

				mWebLayout = (RelativeLayout) getLayoutInflater().inflate(
						getLayoutId(), viewGroup, false);

				// The overlay is added on top of the game view and fills the screen.
				pActivity.addContentView(
						mWebLayout, new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));

				mWebView = (WebView) findViewById(getWebViewId());
				mWebView.getSettings().setJavaScriptEnabled(true);
				
				mWebView.setWebViewClient(new WebViewClient() {

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {

						// A navigation to a signinreg URL carries the token. It is exchanged
						// through RequestTask against the mobilelogin endpoint, and returning true
						// stops the WebView from loading that URL.
						if (url.contains("signinreg")) {
							Uri uri = Uri.parse(url);
							String token = uri.getQueryParameter("token");
							final String request = "https://" + host + "/auth/mobilelogin?token=" + token;
							new RequestTask().execute(request);
							return true;
						}
						return false;
					}

					@Override
					public void onReceivedHttpAuthRequest(WebView webview, HttpAuthHandler handler, String host, String realm) {
						// Only the configured server's challenge is answered with the configured
						// credentials; any other host's is cancelled.
						if (host.equalsIgnoreCase(Uri.parse("https://" + ServerUtils.nativeGetHost()).getHost())) {
							handler.proceed(ServerUtils.nativeGetHttpUser(), ServerUtils.nativeGetHttpPwd());
						} else {
							handler.cancel();
						}
					}
				});

				String request = "https://" + host + "/app/signinreg?" + params;
				mWebView.loadUrl(request);

				ImageButton dismissButton = (ImageButton) findViewById(getDismissId());
				dismissButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onDismissClicked();
					}
				});

				// Native code learns the layer is ready only after the page load and the dismiss
				// listener have been set up.
				pActivity.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						nativeOnWebViewConfigured();
					}
				});
			}
		});
	}

	protected void onBackgroundRequestComplete(final String result) {
		SolritroCocos2dxActivity pActivity = (SolritroCocos2dxActivity) sActivityContext;
		// The native callback is queued on the GL thread with a possibly null result, while
		// dismiss runs right away on the current thread, so the layer is usually gone before
		// native code sees the result.
		pActivity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				nativeOnWebViewFinishedCallback(2, result);
			}
		});
		dismiss();
	}

	protected void onDismissClicked() {
		// Views are removed first, then native code is notified. Both callers run this on the UI
		// thread, which dismiss needs.
		dismiss();
		SolritroCocos2dxActivity pActivity = (SolritroCocos2dxActivity) sActivityContext;
		pActivity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				nativeOnDismissClicked();
			}
		});
	}

	/**
	 * Does nothing once the layer is closed. The WebView is detached and its client cleared before
	 * it is destroyed, and the layout is removed last.
	 */
	protected void dismiss() {
		if (mWebView == null) {
			return;
		}
		mWebLayout.removeView(mWebView);
		mWebView.setWebViewClient(null);
		mWebView.destroy();
		((ViewGroup) mWebLayout.getParent()).removeView(mWebLayout);
		// Clearing both fields makes isWebViewLayerOpen return false and turns later dismiss calls
		// into no-ops.
		mWebView = null;
		mWebLayout = null;
	}
}
