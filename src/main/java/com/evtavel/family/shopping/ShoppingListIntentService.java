/*
 * Runs HTTPS POST requests for the shopping screens on the IntentService worker thread and sends
 * each outcome back through a caller-supplied PendingIntent. Callers use one of the static
 * startAction methods, which pack the action, URL, form fields and reply PendingIntent into an
 * Intent for startService. onHandleIntent accepts the three known actions, and each one goes
 * through the same handleAction path: the fields are URL-encoded as the request body, the response
 * text is wrapped in a WebServerResponse, and a result code is chosen from the server's return
 * code or from the exception that was caught.
 */
package com.evtavel.family.shopping;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class ShoppingListIntentService extends IntentService {
    private static final String CLASS_TAG = ShoppingListIntentService.class.getSimpleName();
    private static final String ACTION_ADDITEM = "com.evtavel.family.shopping.action.ADDITEM";
    private static final String ACTION_GETLIST = "com.evtavel.family.shopping.action.GETLIST";
    /**
     * Extra name under which the reply Intent carries the WebServerResponse; only OK and FAIL
     * replies include it.
     */
    public static final String RESULT_EXTRA = "result";
    private static final String PENDING_RESULT_EXTRA = "pending_result";
    private static final String EXTRA_POSTDATA = "com.evtavel.family.shopping.extra.POSTDATA";
    private static final String EXTRA_URL = "com.evtavel.family.shopping.extra.URL";

    /**
     * Sent as the PendingIntent result code, so a caller built with createPendingResult receives
     * it as resultCode: 0 for a server OK, 101 for any other server return code, and 102 to 105
     * for the caught exceptions.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAIL = 101;
    public static final int RESULT_MUE = 102; //MalformedURLException
    public static final int RESULT_IOE = 103; //IOException
    public static final int RESULT_NSAE = 104; //NoSuchAlgorithmException
    public static final int RESULT_KME = 105; //KeyManagementException
    private static final String ACTION_GETUNITS = "com.evtavel.family.shopping.action.GETUNITS";

    public ShoppingListIntentService() {
        super("ShoppingListIntentService");
    }

    /**
     * All three public starters differ only in the action string; the map is stored as a
     * Serializable extra and read back in handleAction.
     */
    private static void startAction(String action, Context context, PendingIntent result, String urlStr, HashMap<String,String> postData) {
        Log.d(CLASS_TAG,"startAction");
        Intent intent = new Intent(context, ShoppingListIntentService.class);
        intent.setAction(action);
        intent.putExtra(PENDING_RESULT_EXTRA,result);
        intent.putExtra(EXTRA_URL,urlStr);
        intent.putExtra(EXTRA_POSTDATA, postData);
        // IntentService queues the intents and handles them one at a time, so two requests started
        // together are processed in start order.
        context.startService(intent);
        Log.d(CLASS_TAG,"startAction ended");
    }

    public static void startActionGetList(Context context, PendingIntent result, String urlStr, HashMap<String, String> postData) {
        Log.d(CLASS_TAG,"startActionGetList");
        startAction(ACTION_GETLIST,context,result,urlStr,postData);
        Log.d(CLASS_TAG,"startActionGetList ended");
    }

    public static void startActionGetUnits(Context context, PendingIntent result, String urlStr, HashMap<String, String> postData) {
        Log.d(CLASS_TAG,"startActionGetUnits");
        startAction(ACTION_GETUNITS,context,result,urlStr,postData);
        Log.d(CLASS_TAG,"startActionGetUnits ended");
    }

    public static void startActionAddItem(Context context, PendingIntent result, String urlStr, HashMap<String, String> postData) {
        Log.d(CLASS_TAG,"startActionAddItem");
        startAction(ACTION_ADDITEM,context,result,urlStr,postData);
        Log.d(CLASS_TAG,"startActionAddItem ended");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(CLASS_TAG,"onHandleIntent");
        if (intent != null) {
            final String action = intent.getAction();
            switch(action) {
                case ACTION_GETLIST:
                case ACTION_GETUNITS:
                case ACTION_ADDITEM:
                    // Logs only the last dotted segment, e.g.
                    // "com.evtavel.family.shopping.action.GETLIST" gives "GETLIST".
                    Log.d(CLASS_TAG,"onHandleIntent ACTION_"+action.substring(action.lastIndexOf('.')+1));
                    handleAction(intent);
                    break;
                default:
                    Log.e(CLASS_TAG,"onHandleIntent unknown action: "+action);
                    break;
            }
        }
        Log.d(CLASS_TAG,"onHandleIntent ended");
    }

    /**
     * Writes the fields as a form body, e.g. {cmd=a_getlist, listid=7} becomes
     * "cmd=a_getlist&listid=7" with keys and values URL-encoded, in the map's iteration order.
     * Returns true only once the text has been written and flushed; an empty map writes nothing
     * and returns false.
     */
    private Boolean writePostData(OutputStream outputStream, HashMap<String,String> postData) {
        Log.d(CLASS_TAG,"writePostData");
        Boolean result = false;

        StringBuilder data = new StringBuilder();
        Iterator<Map.Entry<String,String>> i = postData.entrySet().iterator();
        Boolean first = true;
        while (i.hasNext()) {
            if (first)
                first = false;
            else
                data.append("&");
            Map.Entry<String, String> e = i.next();
            try {
                data.append(URLEncoder.encode(e.getKey(), "UTF-8"));
                data.append("=");
                data.append(URLEncoder.encode(e.getValue(), "UTF-8"));
                Log.d(CLASS_TAG,"writePostData "+e.getKey());
            } catch (UnsupportedEncodingException uee) {
                Log.e(CLASS_TAG, "writePostData "+uee.getLocalizedMessage());
            }
        }

        if (data.length() > 0) {
            Log.d(CLASS_TAG, "writePostData length "+data.length());
            BufferedOutputStream bos = new BufferedOutputStream(outputStream);
            BufferedWriter writer;
            try {
                writer = new BufferedWriter(new OutputStreamWriter(bos, "UTF-8"));
                writer.write(data.toString());
                writer.flush();
                result = true;
                try {
                    writer.close();
                } catch (IOException e) {
                }
            } catch (UnsupportedEncodingException uee) {
                Log.e(CLASS_TAG,"writePostData "+uee.getLocalizedMessage());
                // and continue by closing the stream
            } catch (IOException ioe) {
                Log.e(CLASS_TAG,"writePostData "+ioe.getLocalizedMessage());
            }
            // Closed separately so the buffered stream is released even when the writer could not
            // be created or failed while writing.
            try {
                bos.close();
            } catch (IOException e) {

            }

        }
        Log.d(CLASS_TAG,"writePostData ended");
        return(result);
    }

    /**
     * Does one full round trip and sends exactly one reply through the PendingIntent, unless
     * sending throws CanceledException.
     */
    private  void handleAction(Intent intent) {
        Log.d(CLASS_TAG,"handleAction");
        final String urlStr = intent.getStringExtra(EXTRA_URL);
        HttpsURLConnection conn = null;
        // Unchecked cast; startAction stored the map as a HashMap, so it deserializes as one.
        final HashMap<String,String> postData = (HashMap<String,String>) intent.getSerializableExtra(EXTRA_POSTDATA);
        PendingIntent reply = intent.getParcelableExtra(PENDING_RESULT_EXTRA);
        try {
            try {
                URL url = new URL(urlStr);
                Log.d(CLASS_TAG, "handleAction url: "+urlStr);
                conn = (HttpsURLConnection)url.openConnection();
                // Initialising with null managers uses the platform's default key and trust
                // managers.
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, null, new SecureRandom());
                conn.setSSLSocketFactory(sslContext.getSocketFactory());
                Log.d(CLASS_TAG, "handleAction connection ready");
                // 20000 ms, i.e. 20 seconds, for both connecting and each read.
                conn.setReadTimeout(20000 /* milliseconds */);
                conn.setConnectTimeout(20000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // A failed body write is only logged; the request still goes on and the server's
                // reply decides the outcome.
                if (postData != null && !postData.isEmpty()) {
                    if (!writePostData(conn.getOutputStream(), postData)) {
                        Log.e(CLASS_TAG, "handleAction failed to write map data");
                    }
                }

                Log.d(CLASS_TAG, "handleAction about to connect");
                // getOutputStream already opens the connection when a body was written, and
                // connect() then has no further effect.
                conn.connect();
                Log.d(CLASS_TAG, "handleAction connected");

                StringBuilder sb = new StringBuilder();
                // Lines are joined with no separator, so line breaks in the response are dropped
                // before parsing.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line = reader.readLine();
                while (line != null) {
                    Log.d(CLASS_TAG, "handleAction line: " + line);
                    sb.append(line);
                    line = reader.readLine();
                }
                reader.close();
                WebServerResponse wsr = new WebServerResponse(sb.toString());
                Log.d(CLASS_TAG,"handleAction result: "+wsr.getResult());

                Log.d(CLASS_TAG,"handleAction sending reply");
                Intent replyIntent = new Intent();
                replyIntent.putExtra(RESULT_EXTRA, wsr);
                Log.d(CLASS_TAG,"handleAction sending RESULT_"+(wsr.getReturnCode()==WebServerResponse.RETURN_CODE_OK?"OK":"FAIL"));
                // The server's return code picks the result: RETURN_CODE_OK maps to RESULT_OK (0)
                // and anything else to RESULT_FAIL (101).
                reply.send(this, wsr.getReturnCode() == WebServerResponse.RETURN_CODE_OK ? RESULT_OK : RESULT_FAIL, replyIntent);
                Log.d(CLASS_TAG,"handleAction reply sent");
           }
            catch (MalformedURLException mue) {
                // Exception replies send only a code, without an Intent, so the receiver gets no
                // RESULT_EXTRA.
                reply.send(RESULT_MUE);
            }
            catch (IOException ioe) {
                Log.e(CLASS_TAG, "IOException: " + ioe.getLocalizedMessage());
                Log.e(CLASS_TAG, ioe.toString());
                reply.send(RESULT_IOE);
            }
            catch (NoSuchAlgorithmException nsae) {
                reply.send(RESULT_NSAE);
            }
            catch (KeyManagementException kme) {
                reply.send(RESULT_KME);
            }
            finally {
                // Runs after both success and failure, releasing the connection whichever path was
                // taken.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } catch (PendingIntent.CanceledException ce) {
            Log.d(CLASS_TAG, "reply cancelled", ce);
        }
        Log.d(CLASS_TAG,"handleAction ended");
    }
}
