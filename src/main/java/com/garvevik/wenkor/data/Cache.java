/*
 * Fetches text and images over HTTP on background tasks and caches them in two places: an
 * in-memory LRU sized to one eighth of the heap, and a 10 MB DiskLruCache, both keyed by the MD5
 * of the URL. loadText checks memory first; on a miss, a TextWorkerTask downloads the text, writes
 * it to disk and falls back to that disk copy when the network fails. The listener's process()
 * return value sets how many minutes the text stays in memory. loadResp, queryResp and loadPage
 * parse the text with Gson into Response objects on top of this, while loadBitmaps decodes images
 * through the disk cache. The constructor opens the disk cache before any method can use it, and
 * clear() deletes it and reopens it.
 */
package com.garvevik.wenkor.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jakewharton.disklrucache.DiskLruCache;
import com.garvevik.wenkor.Config;
import com.garvevik.wenkor.MyApplication;
import com.garvevik.wenkor.activity.login.LoginActivity;
import com.garvevik.wenkor.common.CLog;
import com.garvevik.wenkor.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Cache {
	private static final String TAG = "Cache";
	/**
	 * Gson type for a Response whose data is a String; querySimple parses with it.
	 */
	public final static Type RespStrType = new TypeToken<Response<String>>() {}.getType();
	/**
	 * Holds only Bitmap and JsonItem values, because sizeOf casts every non-Bitmap value to
	 * JsonItem.
	 */
	private LruCache<String, Object> memCache;
	/**
	 * Opened by initDisk with one value per entry, so every editor and snapshot uses index 0.
	 */
	private DiskLruCache diskCache;
	
	/**
	 * Every bitmap that loadBitmaps shows in an ImageView is added here, so recycleListBit can
	 * recycle them together.
	 */
	public static List<Bitmap> list_map = new ArrayList<Bitmap>();
	/**
	 * Response text plus its absolute expiry time in milliseconds since the epoch.
	 */
	private static class JsonItem {
		public String json;
		public long timeout;
		
		/**
		 * Expiry is strict: with expMinute 0, timeout equals the store time, so the item counts as
		 * expired one millisecond later.
		 */
		public boolean isExpire() {
			return timeout < Calendar.getInstance().getTimeInMillis();
		}
	}
	
	/**
	 * Uses the app version code as the cache version, so DiskLruCache discards old entries after
	 * an upgrade; an open failure is only logged.
	 */
	private void initDisk() {
		Context context = MyApplication.getAppContext();
		try {
			File cacheDir = getDiskCacheDir(context, "thumb");
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			diskCache = DiskLruCache.open(cacheDir, getAppVersion(context), 1, 10*1024*1024); // 最大10M
		} catch (IOException e) {
			CLog.i(TAG, "init DiskLruCache failed, IOException");
		}
	}
	/**
	 * Falls back to version 1 if the package lookup fails.
	 */
	private int getAppVersion(Context context) {
		int versionCode = 1;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			CLog.i(TAG, "get version failed, NameNotFoundException");
		}
		return versionCode;
	}
	/**
	 * Uses the external cache dir when external storage is mounted or built in, otherwise the
	 * internal cache dir.
	 */
	private File getDiskCacheDir(Context context, String uniqueName) {
	    String cachePath;
	    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
	        cachePath = context.getExternalCacheDir().getPath();
	    } else {
	        cachePath = context.getCacheDir().getPath();
	    }
	    return new File(cachePath + File.separator + uniqueName);
	}
	public Cache() {
		int maxMemory = (int)Runtime.getRuntime().maxMemory();	// 单位为字节
		// Sizes are in bytes, matching sizeOf; a 256 MB heap limit gives a 32 MB cache.
		final int cacheSize = maxMemory / 8;	// 取1/8最大内存作为最大缓存
		memCache = new LruCache<String, Object>(cacheSize) {
			protected int sizeOf(String key, Object item) {
				if (item instanceof Bitmap) {
					Bitmap bmp = (Bitmap) item;
					return bmp.getByteCount();
				}
				else {
					JsonItem jsonItem = (JsonItem) item;
					// The extra 8 bytes account for the long timeout; getBytes uses the platform
					// default charset.
					return jsonItem.json.getBytes().length+8;		// 按UTF-8字节算
				}
			}
		};
		initDisk();
	}

	public long getDiskSize() {
		return diskCache.size();
	}
	/**
	 * delete() closes and removes the disk cache, so initDisk must run afterwards to give later
	 * calls a usable instance.
	 */
	public void clear() {
		memCache.evictAll();
		try {
			diskCache.delete();
		} catch (IOException e) {
			e.printStackTrace();
		}
		initDisk();
	}
	
	/**
	 * Only the scheme check is case-insensitive; a relative path is appended as given, so
	 * "/Img/A.jpg" becomes server + "/Img/A.jpg".
	 */
	public static String urlModify(String url) {
		String lowerUrl = url.toLowerCase();
		// Absolute http/https URLs pass through unchanged; "api/list" becomes server +
		// "/api/list".
		if (!(lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://"))) {
			if (lowerUrl.startsWith("/"))
				url = Config.getServer() + url;
			else
				url = Config.getServer() + "/" + url;
		}
		return url;
	}
	/**
	 * expMinute comes from the listener's process() result: -1 evicts the key from memory and
	 * disk, and any other value stores the text for that many minutes.
	 */
	private void updateJson(final String key, final String json, final long expMinute) {
		if (expMinute == -1) {
			memCache.remove(key);
			try {
				diskCache.remove(key);
			} catch (IOException e) {
				CLog.i(TAG, "remove diskCache by key failed, IOException");
			}
		}
		else {
			if (expMinute == 0) {
				memCache.remove(key);
			}

			JsonItem item = new JsonItem();
			item.json = json;
			// expMinute is a long, so the product cannot overflow int; for 5 minutes, timeout =
			// now + 300000 ms.
			item.timeout = Calendar.getInstance().getTimeInMillis() + 60*expMinute*1000;
			memCache.put(key, item);
		}
	}
	
	/**
	 * error is null after a successful download; text can still be set after a failure when a disk
	 * copy exists.
	 */
	public static class NetResult {
		public String error;
		public String text;
	}
	
	/**
	 * The value process() returns becomes loadText's expiry in minutes (-1 drops the entry);
	 * error() runs when no text could be obtained.
	 */
	public static abstract class OnTextLoaded {
		public abstract int process(String text);
		public void error() {
			CLog.e(TAG, "OnTextLoaded error");
		};
	}
	public static abstract class OnRespLoaded<T> {
		public abstract int process(T data);
		public void error() {
			CLog.e(TAG, "OnRespLoaded error");
		};
	}
	public interface OnPageLoaded<T> {
		public void process(List<T> list, int page);
	}
	public interface OnImageLoaded {
		Bitmap process(Bitmap bmp);
	}

	/**
	 * Appends the page parameter: "list" becomes "list?page=2" and "list?a=1" becomes
	 * "list?a=1&page=2". The memory cache is skipped, and only page 0 is written to disk for
	 * offline fallback.
	 */
	public <T> void loadPage(String _url, int page, final Type t, final OnPageLoaded<T> listener) {
        if (_url.indexOf("?") == -1) {
        	_url += "?";
        }
        else if (_url.charAt(_url.length()-1) != '&') {
        	_url += "&";
        }
        
        final String url = _url + "page="+page;
    	new TextWorkerTask(page==0) {
			protected void onPostExecute(NetResult result) {
				if (result == null) {
					Toast.makeText(MyApplication.getAppContext(), "服务器没有返回数据", Toast.LENGTH_LONG).show();
					return;
				}
				// Empty text means the download failed and there was no disk copy; the error toast
				// appears only when a message exists.
				if (TextUtils.isEmpty(result.text)) {
					if (!TextUtils.isEmpty(result.error))
						Toast.makeText(MyApplication.getAppContext(), result.error, Toast.LENGTH_LONG).show();
					return;
				}
				
		        CLog.d(TAG, "resp:"+result.text);
				Response<List<T>> resp;

				Context ctx = MyApplication.getAppContext();
				try {
					Gson gson = new Gson();
					// t must describe Response<List<T>>. Any exception here, including a null
					// parse result reaching resp.status, is routed to checkRespFailed.
					resp = gson.fromJson(result.text, t);	// json字符串转换为Object
					// On a negative status the listener is never called; checkRespStatus shows the
					// message or restarts login.
					if (resp.status<0) {
						checkRespStatus(resp.status, resp.msg, t);
	    				return;
					}
					
				} catch (Exception e) {
					checkRespFailed(ctx, url, e.getMessage());
	        		return;
				}

				// The status value is passed on to the listener as its page.
				listener.process(resp.data, resp.status);
			}
    	}.execute(url);
    }
    /**
     * Goes through loadText, so a fresh memory-cached copy can answer without a request. Returning
     * -1 on a bad response evicts that text from both caches through updateJson.
     */
    public <T> void loadResp(String url, final Type t, final OnRespLoaded<T> listener) {
    	loadText(url, new OnTextLoaded() {
    		public int process(String json) {
		        CLog.d(TAG, "resp:"+json);
				Response<T> resp;

				Context ctx = MyApplication.getAppContext();
				try {
					Gson gson = new Gson();
					resp = gson.fromJson(json, t);	// json字符串转换为Object
					if (resp.status<0) {
						checkRespStatus(resp.status, resp.msg, t);
	    				listener.error();
	    				return -1;
					}
				} catch (Exception e) {
					checkRespFailed(ctx, "loadResp()", e.getMessage());
    				listener.error();
    				return -1;
				}
				
				return listener.process(resp.data);
    		}
    	});
    }
    /**
     * Status -2 shows a session-timeout toast, clears the stored login data in Global and opens
     * LoginActivity over the current activity. Any other negative status only shows msg when it is
     * non-empty.
     */
    private static void checkRespStatus(int status, String msg, Type t) {
    	Context ctx = MyApplication.getAppContext();
		if (status == -2) {
			Toast.makeText(ctx, "会话已超时", Toast.LENGTH_LONG).show();
			Global.deleteData();
			Global.info = null;
			Global.key = null;
			LoginActivity.start(MyApplication.getCurrentActivity());
		} else if (!TextUtils.isEmpty(msg))
			Toast.makeText(
					ctx,
					msg,
					Toast.LENGTH_LONG).show();
    }
    /**
     * Shows a generic parse-failure toast and logs the source label with the exception message.
     */
    private static void checkRespFailed(Context ctx, String url, String msg) {
		Toast.makeText(ctx, "解析服务器数据失败", Toast.LENGTH_LONG).show();
		CLog.d(TAG, "fromJson error:"+url+","+msg);
    }
    
    public void querySimple(String url, final OnRespLoaded<String> listener) {
       	queryResp(url, RespStrType, listener);
    }
    /**
     * Unlike loadResp, this never reads the memory cache and forwards network failures to
     * listener.error(); the value returned by process() is discarded.
     */
    public <T> void queryResp(String url, final Type t, final OnRespLoaded<T> listener) {
        queryJson(url, new OnTextLoaded() {
			@Override
			public void error() {
				listener.error();
			}
			@Override
			public int process(String json) {
		        CLog.d(TAG, "resp:"+json);
				Response<T> resp;

				try {
					Gson gson = new Gson();
					resp = gson.fromJson(json, t);	// json字符串转换为Object
					if (resp.status<0) {
						checkRespStatus(resp.status, resp.msg, t);
	    				listener.error();
	    				return -1;
					}
				} catch (Exception e) {
					checkRespFailed(MyApplication.getAppContext(), "queryResp:", e.getMessage());
    				listener.error();
    				return -1;
				}
				
				return listener.process(resp.data);
			}
        });
    }
    /**
     * Always downloads with disk writing off, but on network failure still falls back to disk text
     * stored by loadText or loadPage for the same URL.
     */
    public void queryJson(final String url, final OnTextLoaded listener) {
    	new TextWorkerTask(false) {
			protected void onPostExecute(NetResult result) {
				if (TextUtils.isEmpty(result.text)) {
					CLog.w(TAG, "GET empty:"+url);
					listener.error();
					if (!TextUtils.isEmpty(result.error))
						Toast.makeText(MyApplication.getAppContext(), result.error, Toast.LENGTH_LONG).show();
				}
				else {
					listener.process(result.text);
				}
			}
    	}.execute(url);
    }
    public void loadText(final String url, final OnTextLoaded listener) {
        // The same MD5 key addresses the memory entry and the disk entry.
        final String key = Util.MD5(url);
        
        // 从缓存取数据,目前json字符串数据都保存到内存缓存里
    	CLog.d(TAG, "GET: "+url);
        JsonItem item = (JsonItem)memCache.get(key);
        // On a hit, the listener runs synchronously on the calling thread; on a miss or expiry it
        // runs later in onPostExecute.
        if (item == null || item.isExpire()) {
        	new TextWorkerTask() {
				protected void onPostExecute(NetResult result) {
					if (TextUtils.isEmpty(result.text)) {
						CLog.w(TAG, "GET empty:"+url);
	    				listener.error();
						if (!TextUtils.isEmpty(result.error))
							Toast.makeText(MyApplication.getAppContext(), result.error, Toast.LENGTH_LONG).show();
					}
					else {
						// 解析并返回数据
						int exp = listener.process(result.text);
						// The listener's return value decides how long the freshly downloaded text
						// stays in memory.
						updateJson(key, result.text, exp);
					}
				}
        	}.execute(url);
        }
        else {
        	CLog.d(TAG, "resp cache: "+item.json);
			// 解析并返回数据
			int exp = listener.process(item.json);
			// On a cache hit only -1 has an effect; other values keep the original timeout rather
			// than extending it.
			if (exp == -1)
				updateJson(key, item.json, exp);
        }
    }
    /**
     * Recycles each tracked bitmap that is not yet recycled, requests a GC, and then empties the
     * list.
     */
    public static void recycleListBit(){
    	for (Bitmap b : list_map) 
    		   if (!b.isRecycled()) b.recycle();
    	System.gc();
    	list_map.clear();
    }
    public void loadBitmaps(final ImageView imageView, String imageUrl, final OnImageLoaded listener) {
    	try {
			Bitmap bitmap = null;
			final String key = Util.MD5(imageUrl);

			// bitmap starts as null, so images always come through BitmapWorkerTask, from disk or
			// from the network.
			if (bitmap == null) {
				new BitmapWorkerTask() {
					protected void onPostExecute(Bitmap bitmap) {
						if (bitmap != null) {
							Bitmap shown = bitmap;
							if (listener != null) {
								Bitmap processed = listener.process(bitmap);
								// When the listener returns a new bitmap, the downloaded one is
								// recycled and the new one is shown and tracked; when it returns
								// the same object, nothing is recycled.
								if (processed != bitmap) {
									bitmap.recycle();
									shown = processed;
									bitmap = processed;
								}
							}
							if (imageView != null) {
								imageView.setBackgroundResource(android.R.color.transparent);
								imageView.setImageBitmap(shown);
								list_map.add(shown); 

							}
						}
					}
				}.execute(imageUrl);
			}
			else {
				if (imageView != null) {
					if (listener!=null) {
						bitmap = listener.process(bitmap);
					}
					imageView.setImageBitmap(bitmap);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    /**
     * Stores bmp in memory and writes it to disk as JPEG at quality 60, so a later
     * BitmapWorkerTask for this URL decodes it from disk.
     */
    public void updateImage(String imageUrl, Bitmap bmp) {
		final String key = Util.MD5(imageUrl);
		memCache.put(key, bmp);
    	DiskLruCache.Editor editor = null;
    	OutputStream outputStream = null;
		try {
			editor = diskCache.edit(key);
			// edit() returns null while another edit of this key is open; the write is then
			// skipped.
			if (editor != null) {
				outputStream = editor.newOutputStream(0);
				bmp.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
				editor.commit();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (editor != null) {
				// Discards a partial entry if compress or commit threw before committing.
				editor.abortUnlessCommitted();
			}
		}
    }
    public void flush() {
    	if (diskCache != null) {
        	try {
				diskCache.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    }
    /**
     * Returns null on success, "timeout" on a socket timeout, or the exception message (else the
     * exception itself) on another IOException.
     */
    private String downloadUrlToStream(String imageUrl, OutputStream outputStream) {
    	HttpURLConnection urlConnection = null;
		BufferedOutputStream out = null;
		BufferedInputStream in = null;

		try {
			URL url = new URL(urlModify(imageUrl));
			CLog.d(TAG, "GET net: "+url);
			urlConnection = (HttpURLConnection) url.openConnection();
			// Connect timeout is 5 s and read timeout is 10 s; either raises
			// SocketTimeoutException, which is reported as "timeout".
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(10000);
			in = new BufferedInputStream(urlConnection.getInputStream(),
					8 * 1024);
			out = new BufferedOutputStream(outputStream, 8 * 1024);

			int b = -1;
			// Copies byte by byte; both streams are buffered at 8 KB.
			while ((b=in.read()) != -1) {
				out.write(b);
			}
			return null;
		} catch (SocketTimeoutException e) {
			CLog.e(TAG, "GET timeout: "+imageUrl);
			return "timeout";
		} catch (IOException e) {
			CLog.e(TAG, "GET error: "+imageUrl+","+e.toString());
			return e.getMessage() != null ? e.getMessage() : e.toString();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			try {
				// Closing the BufferedOutputStream also closes the caller's stream, so a
				// DiskLruCache editor stream is already closed when commit runs.
				if (out != null)
					out.close();
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }
    /**
     * On a disk miss, downloads into a new entry, commits it on success or aborts on failure, and
     * then reads the snapshot again. If the edit or the download fails, no snapshot exists and
     * null is returned.
     */
    public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			String url = params[0];

			DiskLruCache.Snapshot snapShot = null;
			FileInputStream fileInputStream = null;
			FileDescriptor fileDescriptor = null;
			try {
				String key = Util.MD5(url);
				snapShot = diskCache.get(key);
				if (snapShot == null) {
					DiskLruCache.Editor editor = diskCache.edit(key);
					if (editor != null) {
						CLog.d(TAG, "GET image: "+url);
						OutputStream outputStream = editor.newOutputStream(0);
						if (downloadUrlToStream(url, outputStream) == null)
							editor.commit();
						else
							editor.abort();
					}
					snapShot = diskCache.get(key);
				}
				else {
					CLog.d(TAG, "load image from cache: "+url);
				}
				if (snapShot != null) {
					// Decodes from the file descriptor of the entry's file rather than from a copy
					// of its bytes.
					fileInputStream = (FileInputStream)snapShot.getInputStream(0);
					fileDescriptor = fileInputStream.getFD();
				}
				Bitmap bitmap = null;
				// Decode bitmap with inSampleSize set
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inDither=true;
				options.inJustDecodeBounds = false;
				// ARGB_4444 uses 2 bytes per pixel; a 1000x1000 image takes about 2 MB.
				options.inPreferredConfig = Bitmap.Config.ARGB_4444;
				options.inSampleSize = 1;
				options.inPurgeable = true;
				options.inInputShareable = true;
				if (fileDescriptor != null) {
					bitmap = BitmapFactory.decodeFileDescriptor(
							fileDescriptor, null, options);
				}
				return bitmap;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fileInputStream != null) {
						fileInputStream.close();
					}
				} catch (IOException e) {
				}
				if (snapShot != null) {
					snapShot.close();
				}
			}
			return null;
		}
	}
    public class TextWorkerTask extends AsyncTask<String, Void, NetResult> {
    	/**
    	 * When false, a successful download is not written to disk, but a failed one still tries
    	 * the disk copy.
    	 */
    	private boolean writedisk;
    	public TextWorkerTask() {
    		writedisk = true;
    	}
    	public TextWorkerTask(boolean writedisk) {
    		this.writedisk = writedisk;
    	}

    	private String readJsonFromDisk(final String key) {
			DiskLruCache.Snapshot snapshort = null;
			InputStream in = null;
			try {
				snapshort = diskCache.get(key);
				if (snapshort != null) {
					in = snapshort.getInputStream(0);

				    // Read contents of stream to string representation
				    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				    StringBuilder total = new StringBuilder();
				    // readLine drops line breaks, so multi-line text comes back joined on one
				    // line; JSON parsing is not affected.
				    for (String line; (line = reader.readLine()) != null;) {
				        total.append(line);
				    }
				    return total.toString();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
				if (snapshort != null) {
					snapshort.close();
				}
			}
    		return null;
    	}
    	/**
    	 * Returns without writing when the entry is busy; abortUnlessCommitted in finally rolls
    	 * back a failed write.
    	 */
    	private void updateJsonToDisk(final String key, final String json) {
        	DiskLruCache.Editor editor;
			try {
				editor = diskCache.edit(key);
	        	if (editor == null)
	        		return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}

			try {
				OutputStream os = editor.newOutputStream(0);
				os.write(json.getBytes("utf-8"));
				os.close();
	    		editor.commit();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				editor.abortUnlessCommitted();
			}
    	}
		@Override
		protected NetResult doInBackground(String... params) {
			String url = params[0];
			NetResult result = new NetResult();
			try {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);
				final String key = Util.MD5(url);
				// On failure, result.error keeps the download message and text becomes the disk
				// copy or null, which is why callers check text before showing error.
				result.error = downloadUrlToStream(url, outputStream);
				if (result.error == null) {
					String json = outputStream.toString("utf-8");
		        	if (writedisk) {
		        		updateJsonToDisk(key,json);
		        	}
		        	result.text = json;
				}
				else {	// 获取网络数据失败，尝试从磁盘缓存读取json数据
					CLog.d(TAG, "load text from cache: "+url);
					result.text = readJsonFromDisk(key);
				}
			} catch (IOException e) {
				e.printStackTrace();
				result.error = e.getMessage();
			}
			return result;
		}
    }

    /**
     * Synchronous POST that throws IOException to the caller; on Android it must run off the main
     * thread. The body is written whole before the response is read.
     */
    public static String webpost(String _url, String contentType, byte[] body) throws IOException {
		URL url = new URL(urlModify(_url));
		CLog.d(TAG,"POST:"+url);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		try {
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			if (contentType != null)
				conn.setRequestProperty("Content-Type", contentType);
			
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.flush();
			out.close();
			
			InputStream in = conn.getInputStream();
	
			ByteArrayOutputStream result = new ByteArrayOutputStream();  
			for (;;) {
				// Reads in 4096-byte chunks until end of stream.
				byte[] buff = new byte[4096];
				int c = in.read(buff);
				if (c == -1)
					break;
				result.write(buff, 0, c);
			}
			
			// The whole body is decoded once with the default charset, so a multi-byte character
			// split across reads stays whole.
			return result.toString();
		}
		finally {
			conn.disconnect();
		}
	}
}
