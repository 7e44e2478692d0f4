/*
 * Holds one Volley RequestQueue and an ImageLoader backed by a memory-then-disk image cache, plus
 * helpers for connectivity checks. The JSON load overloads feed into one another: load(IRequest,
 * Callback) unpacks the request, the Callback overload turns Volley listeners into success and
 * error calls, and the listener overload builds a HeaderJsonRequest. That request gets a retry
 * policy and is queued under a tag, which cancelRequest can later use to cancel it. getInstance
 * creates the shared instance once, and the connectivity receiver forwards each connectivity
 * broadcast to the one registered ConnCallback.
 */
package com.garvevik.wenkor.common.net;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.util.LruCache;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.garvevik.wenkor.common.CLog;
import com.garvevik.wenkor.common.base.MD5;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONObject;

public class NetHelper {
    private static final String TAG = "NetHelper";
    /**
     * 32 MiB limit for the disk image cache, also used as the upper bound of the memory cache.
     */
    private static int DISK_CACHE_SIZE = 1024 * 1024 * 32;
    private static Bitmap.CompressFormat DISK_CACHE_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;
    private static int DISK_CACHE_QUALITY = 100;

    private RequestQueue mRequestQueue;
    private ImageLoader.ImageCache mImageCache;
    private static NetHelper mInstance;
    private ImageLoader mImageLoader;

    /** 错误码：10001，连接超时*/
    public static final int ErrorCode_TimeOut = 10001;
    public static final int ErrorCode_JSONException = 100002;
    public static final int ErrorCode_Unknown = 100003;

    public static boolean hadInstance(){
        return mInstance != null;
    }

    /**
     * The first caller's Context builds the instance; later calls return it and ignore their
     * Context.
     */
    public static NetHelper getInstance(Context context){
        if(mInstance == null){
            synchronized(NetHelper.class){
                if(mInstance == null) {
                    CLog.i(TAG, "initialize NetHelper ...");
                    mInstance = new NetHelper(context);
                }
            }
        }

        return mInstance;
    }

    /**
     * Being public, this constructor also overwrites mInstance, so a direct call replaces the
     * instance that getInstance returns.
     */
    public NetHelper(Context context) {
        mInstance = this;
        // The queue is given the application context so that it does not hold on to an Activity.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        mImageCache = new CacheManager(context);
        mImageLoader = new ImageLoader(mRequestQueue, mImageCache);
    }

    public void load(ImageView imageView, String url, int defaultImageId, int defaultErrorImageId){
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView, defaultImageId, defaultErrorImageId);
        // With a null or empty url nothing is requested and the ImageView is left unchanged.
        if(mImageLoader != null && TextUtils.isEmpty(url) != true){
            mImageLoader.get(url, listener);
        }
    }

     public void load(boolean isPost, String tag, String url, JSONObject json, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        Request request;
        CLog.i(TAG, "send request " + url + (json == null ? "" : json.toString()));
        request = new HeaderJsonRequest(isPost ? Request.Method.POST : Request.Method.GET, url, json, listener, errorListener);

        // A null or empty tag becomes "NetHelper", so cancelRequest("NetHelper") cancels every
        // request sent without a tag.
        if(TextUtils.isEmpty(tag) == true){
            tag = TAG;
        }

        request.setTag(tag);
        // Each request gets a retry policy of its own, as the policy counts its retries: 15000 ms
        // timeout, 3 retries, backoff multiplier 1. The timeout stays at 15 s on each retry.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 3, 1));
        if(mRequestQueue != null) {
            mRequestQueue.add(request);
        }
    }

    public void load(String tag, Request request){
        // The log runs before the tag is defaulted, so it shows the tag exactly as passed.
        CLog.i(TAG, "adding "+tag+"'s request "+request.getUrl());

        if(TextUtils.isEmpty(tag) == true){
            tag = TAG;
        }

        request.setTag(tag);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 3, 1));
        if(mRequestQueue != null){
            mRequestQueue.add(request);
        }
    }

    public void load(boolean isPost, String tag, String url, JSONObject json, final Callback<JSONObject> callback){
        CLog.i(TAG, "load:"+url);
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                callback.success(jsonObject);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no HTTP response arrived, for example with no
                // connection, and the reported code is then -1.
                NetworkResponse response = error.networkResponse;
                // A timeout is reported as error(10001, "time out error"); any other error carries
                // the HTTP status, for example error(404, message).
                if(error instanceof TimeoutError){
                    callback.error(ErrorCode_TimeOut, "time out error");
                }else{
                    callback.error(response != null ? response.statusCode : -1, error.getLocalizedMessage());
                }
            }
        };

        load(isPost, tag, url, json, listener, errorListener);
    }

    public void load(IRequest request, Callback<JSONObject> callback){
        load(request.getMethod(), request.getTag(), request.getCmd(), request.getParams(), callback);
    }

    public void cancelRequest(Object tag){
        if(mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    public byte[] getDataInDiskCache(String key){
        // Looks up the raw cached body by Volley cache key and returns null when nothing is stored
        // under that key.
        Cache cache = mRequestQueue.getCache();
        Cache.Entry entry = cache.get(key);
        return entry == null ? null : entry.data;
    }

    /**
     * Calls the class's public constructor that takes one JSONObject. For example, Foo.class
     * yields new Foo(json). When no such constructor exists, the class cannot be instantiated, or
     * the constructor throws, it prints the stack trace and returns null.
     */
    public static Object makeResponseInstance(Class classType, JSONObject json)
    {
        Constructor constructor;
        try {
            constructor = classType.getConstructor(JSONObject.class);
            try {
                return constructor.newInstance(json);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return null;
    }

    public interface Callback<T>{
        void success(T t);
        void error(int code, String msg);
    }

    /**
     * A memory LRU sits in front of the disk cache; both are keyed by MD5.getMD5 of the request
     * url, and a disk hit is copied into memory.
     */
    private class CacheManager implements ImageLoader.ImageCache{
        private LruCache<String, Bitmap> memoryCache;
        private DiskLruImageCache diskCache;

        public CacheManager(Context context){
            final ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            final int memClass = activityManager.getMemoryClass();
            // For example, memory class 64 gives 64 MiB / 8 = 8 MiB, while memory class 512 gives
            // 64 MiB, capped to 32 MiB.
            final int cacheSize = Math.min(DISK_CACHE_SIZE, 1024 * 1024 * memClass / 8);
            memoryCache = new LruCache<String, Bitmap>(cacheSize){
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Sizes are counted in bytes to match cacheSize, so eviction is by pixel
                    // memory rather than bitmap count.
                    return bitmap.getRowBytes() * bitmap.getHeight();
                }
            };
            String uniqueName = context.getPackageCodePath();
            diskCache = new DiskLruImageCache(context, uniqueName, DISK_CACHE_SIZE, DISK_CACHE_COMPRESS_FORMAT, DISK_CACHE_QUALITY);
        }

        @Override
        public Bitmap getBitmap(String requestUrl) {
            String key = MD5.getMD5(requestUrl);
            Bitmap bitmap = null;
            // An empty url skips both caches and returns null, so ImageLoader goes to the network.
            if("".equals(requestUrl))
            {
                CLog.i(TAG, "key is null " + key + ", " + requestUrl);
            } else {
                bitmap = memoryCache.get(key);
                if (bitmap == null) {
                    bitmap = diskCache.getBitmap(key);
                    if (bitmap != null) {
                        memoryCache.put(key, bitmap);
                    } else {
                        CLog.i(TAG, "disk and memory aren't both cache this Bitmap " + key + ", " + requestUrl);
                    }
                }
            }

            return bitmap;
        }

        @Override
        public void putBitmap(String requestUrl, Bitmap bitmap) {
            String key = MD5.getMD5(requestUrl);
            if(!"".equals(requestUrl)) {
                // The bitmap is written to disk before memory; an empty url stores nothing.
                diskCache.putBitmap(key, bitmap);
                memoryCache.put(key, bitmap);
            }
        }
    }

    public interface ConnCallback{

        /**
         * called when network broadcast change
         * @param isConnect
         */
        public void onChange(boolean isConnect);
    }

    /**
     * Only one callback is kept; registering again replaces the previous one.
     */
    private ConnCallback mConnCallback = null;

    /**
     * Passes only isConnected of the broadcast's EXTRA_NETWORK_INFO to the callback, and does
     * nothing when no callback is set.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
            boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);

            NetworkInfo currentNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            NetworkInfo otherNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
            if (null != mConnCallback){
                mConnCallback.onChange(currentNetworkInfo.isConnected());
            }
        }
    };

    /**
     * Returns the receiver so the caller can keep it; unregisterConnReceiver must use the same
     * Context, since Android throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    public BroadcastReceiver registerConnReceiver(Context context, ConnCallback connCallback){
        context.registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        mConnCallback = connCallback;
        return mConnReceiver;
    }

    public void unregisterConnReceiver(Context context){
        context.unregisterReceiver(mConnReceiver);
        mConnCallback = null;
    }

    /**
     * True only when an active network exists, reports isConnected, and is in state CONNECTED; any
     * exception gives false.
     */
    public static boolean checkNetAvailable(Context context) {
        boolean isNetAvaliable = false;
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null)
            {
                NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
                isNetAvaliable = activeNetwork != null && activeNetwork.isConnected() && (activeNetwork.getState() == NetworkInfo.State.CONNECTED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isNetAvaliable;
    }

    /**
     * 判断当前网络是否已连接，或移动网络是否为UMTS
     *
     * @param context
     * @return bool
     */
    public static boolean isWifiNet(Context context) {
        // Returns true whenever the active network is CONNECTED, whatever its type, including
        // mobile. Otherwise it returns true only when the telephony network type is UMTS.
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        if (connManager.getAllNetworkInfo() != null
                && connManager.getActiveNetworkInfo() != null
                && connManager.getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTED) {
            return true;

        } else if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS) {
            return true;

        } else {
            return false;
        }
    }

    /**
     * 判断是否为移动数据网
     *
     * @param context
     * @return
     */
    public static boolean isMobileNet(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when the active network's type is TYPE_MOBILE; its connection state is not
        // checked.
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null) {
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return true;
            }
        }

        return false;
    }
}
