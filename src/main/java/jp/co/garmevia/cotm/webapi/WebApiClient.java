package jp.co.garmevia.cotm.webapi;

import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.garmevia.cotm.R;
import jp.co.garmevia.cotm.data.ScanSettingInfo;
import jp.co.garmevia.cotm.main.MainActivity;
import jp.co.garmevia.cotm.sdk.ErrorCode;
import jp.co.garmevia.cotm.sdk.ScannerInfo;
import jp.co.garmevia.cotm.sdk.StateCode;
import jp.co.garmevia.cotm.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** スキャナのWeb APIと通信してスキャンと画像のダウンロードを行う. */
public class WebApiClient {
    /**
     * Sent as the value of the "origin" request header on every request this class makes,
     * including the image downloads.
     */
    private static final String FmDnsIp = "224.0.0.251";
    private static final String TAG = "WebApiClient";
    private static final String FscanUri = "/api/v1/scanners/";
    private static final String FhttpUri = "http://";
    private static final String FdlUri   = "/tmp/imgtmp/";

    private ScannerInfo mScannerInfo  = null;
    private ScanSettingInfo mSetting = null;
    private Intent mOutput = null;
    /**
     * Directory that Download writes into; each file is created here under a timestamp name.
     */
    private String mSaveDirectory = null;

    private MainActivity mActivity = null;

    /**
     * Assigned only in GetJsonForSetSetting, so it stays null until SetSetting has run, and
     * Download appends it to every saved file name.
     */
    private String mFileExtension; //設定変更で変わる
    /**
     * Shared between the thread that calls cancel or isScanning and the scan worker; volatile
     * makes a cancel visible to the worker's next check. Null and SELECTED both mean idle.
     */
    private volatile StateCode  mSenderState  = null;

    /**
     * Polling ends once consecutive GetStatus failures exceed this value; with 1, the scan ends
     * after the second failure in a row.
     */
    private int MAX_RETRY_COUNT = 1;

    /** スキャン処理の結果受け取りハンドラ. */
    public interface ScanListener {
        /**
         * 画像の読み込みが終了したことを通知.
         *
         * @param path 読み込んだ画像パス
         */
        void onReadImage2(String path);

        /**
         * 画像の処理完了を通知.
         *
         * @param errCode エラーコード
         */
        void onFinishScan2(int errCode);

        /**
         * 画像の進捗状況を通知
         *
         * @param cnt 進捗
         */
        void onProgress(int cnt);
    }

    /** 画像処理の結果を通知するリスナ. */
    private ScanListener listener = null;

    /**
     * Only stores the references. The state starts as null, so isScanning and isCanceling both
     * return false until executeScan runs.
     */
    public WebApiClient(MainActivity activity, ScannerInfo scnInf, ScanSettingInfo setting,
                        Intent output, String saveDirectory) {
        mActivity = activity;
        mSetting = setting;
        mOutput = output;
        mScannerInfo = scnInf;
        mSaveDirectory = saveDirectory;
        this.mSenderState = null;

    }

    /**
     * Must be called before executeScan, because the worker calls listener.onProgress directly,
     * while only onFinishScan2 checks for null.
     */
    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    /**
     * 別スレッドでスキャンを開始する.
     * 結果はリスナのonFinishScan2で通知する.
     */
    public void executeScan() {
        // Each call runs the whole sequence on a new single worker thread. Listener callbacks
        // arrive on that thread, not on the UI thread. The state is set here, so a cancel made
        // before the worker starts is not overwritten.
        mSenderState = StateCode.SCANNING;
        // A new executor per call, so two calls would run two independent scans at the same time,
        // sharing mSenderState and mFileExtension.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                // Per-run holder for the scanner id, connection id, scan id, status, file names
                // and internal code that the steps below fill in and read.
                ScannerData data = new ScannerData();
                data.scannerName = mScannerInfo.getProductName();

                // 0 marks the start; each later poll reports 1, so the listener gets ticks rather
                // than a percentage.
                listener.onProgress(0);

                // A cancel here happens before any request is sent, so there is no connection to
                // release and no UnLock is needed.
                if (isCanceling()) {
                    onFinishScan2(ErrorCode.NOPAPER.intValue());
                    return;
                }

                // Finds this product's scanner id; every later endpoint path contains it.
                boolean scanResult = GetScannerID(data);
                if (isCanceling()) {
                    onFinishScan2(ErrorCode.NOPAPER.intValue());
                    return;
                }
                if (!scanResult) {
                    int retErrorCode = ErrorCode.NODEVICE.intValue();
                    // A nonzero internalCode was copied from the scanner's reply and is mapped to
                    // an ErrorCode; otherwise, as with an empty reply or a missing scanner, the
                    // result is NODEVICE.
                    if (0 != data.internalCode){
                        retErrorCode = ConvertParam.convertInternalCode(data.internalCode);
                    }
                    onFinishScan2(retErrorCode);
                    return;
                }

                // Opens a connection; the connection_id it stores must be sent by every later
                // step.
                scanResult = Lock(data);
                if (isCanceling()) {
                    // From this point a connection may be held, so every exit path, including
                    // cancel, sends UnLock before reporting.
                    UnLock(data);
                    onFinishScan2(ErrorCode.NOPAPER.intValue());
                    return;
                }
                if (!scanResult) {
                    int retErrorCode = ErrorCode.NODEVICE.intValue();
                    if (0 != data.internalCode){
                        retErrorCode = ConvertParam.convertInternalCode(data.internalCode);
                    }
                    onFinishScan2(retErrorCode);
                    return;
                }

                // Besides sending the settings, this sets mFileExtension, which Download needs, so
                // it must run before Download.
                scanResult = SetSetting(data, mSetting);
                if (isCanceling()) {
                    UnLock(data);
                    onFinishScan2(ErrorCode.NOPAPER.intValue());
                    return;
                }
                if (!scanResult) {
                    int retErrorCode = ErrorCode.NODEVICE.intValue();
                    if (0 != data.internalCode){
                        retErrorCode = ConvertParam.convertInternalCode(data.internalCode);
                    }
                    UnLock(data);
                    onFinishScan2(retErrorCode);
                    return;
                }

                // Starts the scan and stores the scan_id that Download puts into each file path.
                scanResult = Scan(data);
                if (isCanceling()) {
                    UnLock(data);
                    onFinishScan2(ErrorCode.NOPAPER.intValue());
                    return;
                }
                if (!scanResult) {
                    int retErrorCode = ErrorCode.NODEVICE.intValue();
                    if (0 != data.internalCode){
                        retErrorCode = ConvertParam.convertInternalCode(data.internalCode);
                    }
                    UnLock(data);
                    onFinishScan2(retErrorCode);
                    return;
                }

                // errCount counts consecutive GetStatus failures, and any success resets it. With
                // MAX_RETRY_COUNT 1, a first failure makes it 1 and the loop polls again; a second
                // makes it 2, and the next pass takes the else branch and ends the scan.
                int errCount = 0;
                while (true) {
                    try {
                        if ((errCount <= MAX_RETRY_COUNT)) {
                            // 1秒間隔でステータスを取得する
                            if (isCanceling()) {
                                UnLock(data);
                                onFinishScan2(ErrorCode.NOPAPER.intValue());
                                return;
                            }

                            // Poll interval of one second; an interrupt during this sleep leads to
                            // the InterruptedException branch below.
                            Thread.sleep(1000);
                            scanResult = GetStatus(data);

                            if (isCanceling()) {
                                UnLock(data);
                                onFinishScan2(ErrorCode.NOPAPER.intValue());
                                return;
                            }

                            if (scanResult) {
                                //エラーカウンターをクリアする
                                errCount = 0;
                                //Scanningの場合はステータス取得を繰り返す
                                if (data.status == ScanStatus.Scanning.getScanStatus()) {
                                    // One tick per successful poll while the scanner still reports
                                    // the Scanning status.
                                    listener.onProgress(1);
                                    continue;
                                }
                                // エラーチェック
                                if (data.filenameList == null || data.filenameList.size() < 1) {
                                    // Any status other than Scanning counts as finished, but
                                    // without at least one file name there is nothing to download,
                                    // so the run ends with SOFTERROR.
                                    UnLock(data);
                                    onFinishScan2(ErrorCode.SOFTERROR.intValue());
                                    return;
                                }
                                listener.onProgress(1);
                                // Short pause that gives a last chance to cancel before the
                                // download starts.
                                Thread.sleep(100);
                                if (isCanceling()) {
                                    UnLock(data);
                                    onFinishScan2(ErrorCode.NOPAPER.intValue());
                                    return;
                                }
                                // get the Image.
                                scanResult = Download(data);
                                // Sent whether or not Download succeeded, so the connection is
                                // released in both cases.
                                UnLock(data);

                                // A failed download reports -99999, while a completed one reports
                                // NOPAPER, the same code that every cancel path uses.
                                if (!scanResult) {
                                    onFinishScan2(-99999);
                                } else {
                                    onFinishScan2(ErrorCode.NOPAPER.intValue());
                                }
                                return;
                            } else {
                                //エラーカウンターをインクリメントする
                                errCount++;
                            }

                        } else {
                            // Reached on the pass after the retry limit is exceeded; the last
                            // internalCode written by GetStatus, if nonzero, is mapped instead of
                            // NODEVICE.
                            int retErrorCode = ErrorCode.NODEVICE.intValue();
                            if (0 != data.internalCode){
                                retErrorCode = ConvertParam.convertInternalCode(data.internalCode);
                            }
                            UnLock(data);
                            onFinishScan2(retErrorCode);
                            return;
                        }
                    } catch (InterruptedException e) {
                        // Raised by either sleep in the loop when the worker thread is
                        // interrupted; the scan then ends with NOPAPER.
                        onFinishScan2(ErrorCode.NOPAPER.intValue());
                        return;
                    }

                }
            }
        });
        // The worker thread ends once the scan has run.
        executorService.shutdown();
    }


    /**
     * スキャン中判定
     * @return true : スキャン中, false : スキャン中以外
     */
    public boolean isScanning() {
        // True only from executeScan until onFinishScan2. A pending cancel also makes this false.
        if ((null == mSenderState) || (mSenderState != StateCode.SCANNING)) {
            return false;
        }
        return true;
    }

    /**
     * キャンセル判定
     * @return true : キャンセル中, false : キャンセル中ではない
     */
    public boolean isCanceling() {
        // True only between cancel and the next onFinishScan2 or executeScan, both of which
        // overwrite the state.
        if ((null == mSenderState) || (mSenderState != StateCode.CANCELING)) {
            return false;
        }
        return true;
    }

    /**
     * キャンセル実行
     */
    public void cancel() {
        // Only sets the flag; a request already in flight runs to completion or to its timeout
        // before the worker sees it.
        this.mSenderState = StateCode.CANCELING;
    }

    /**
     * finishScanコール
     * @param param エラーコード
     */
    private void onFinishScan2(int param) {
        Log.d(TAG, "onFinishScan2() errorCode:" + String.valueOf(param));
        // Set before the listener runs, so inside onFinishScan2 the listener already sees
        // isScanning and isCanceling as false.
        mSenderState = StateCode.SELECTED;
        if (listener != null) {
            listener.onFinishScan2(param);
        }
    }

    /**
     * APIコマンドのGET処理を実行する
     * @param  hostname :ホスト
     * @param  uri      :URI
     * @param  jsonstr  :JSON
     * @return String   :レスポンス文字列
     */
    public String getAPI(String hostname, String uri, String jsonstr){
        // Stays empty unless a 200 reply is read, so callers cannot tell a network error, a
        // non-200 status and an empty 200 body apart.
        String retStr = "";

        try {
            // jsonstr is appended as is, with no URL encoding. GetStatus passes a uri ending in
            // "?" and JSON text, which gives, for example, ".../scanning?{"connection_id":"abc"}".
            String api_url = hostname + uri;
            if (jsonstr != null){
                api_url = api_url + jsonstr;
            }

            URL url = new URL(api_url);

            HttpURLConnection http_con = (HttpURLConnection) url.openConnection();
            // Ten-second limits on connecting and on each read, so a scanner that is gone blocks a
            // step for at most about that long per call.
            http_con.setConnectTimeout(10000);
            http_con.setReadTimeout(10000);
            http_con.addRequestProperty("User-Agent", "Android");
            http_con.addRequestProperty("Accept-Language", Locale.getDefault().toString());
            http_con.addRequestProperty("origin", FmDnsIp);
            http_con.setRequestMethod("GET");
            http_con.setDoOutput(false);
            http_con.setDoInput(true);
            http_con.connect();

            int statusCode = http_con.getResponseCode();
            Log.d(TAG,"getAPI() statusCode:"+String.valueOf(statusCode));

            // Only an exact 200 reads the body; any other status leaves retStr empty, which
            // callers treat as failure.
            if ( statusCode == HttpURLConnection.HTTP_OK) {
                InputStream is = http_con.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(is, "utf-8"));
                String line = in.readLine();
                while (line != null) {
                    // Lines are joined without separators; this is harmless for JSON but would
                    // merge multi-line text.
                    retStr = retStr + line;
                    line = in.readLine();
                }
                in.close();
            }
            http_con.disconnect();
        }
        catch (MalformedURLException ex) {
            Log.e(TAG,"getAPI() MalformedURLException:"+ex.getMessage());
            ex.printStackTrace();
        }
        catch (IOException ex){
            Log.e(TAG,"getAPI() IOException:"+ex.getMessage());
            ex.printStackTrace();
        }

        return retStr;
    }

    /**
     * APIコマンドのPOST処理を実行する
     * @param  hostname :ホスト
     * @param  uri      :URI
     * @param  jsonstr  :JSON
     * @return String   :レスポンス文字列
     */
    public String postAPI(String hostname, String uri, String jsonstr){
        // Always returns a string, never null; both exception types are logged and turn into the
        // empty result.
        String retStr = "";

        try {
            String api_url = hostname + uri;

            URL url = new URL(api_url);

            HttpURLConnection http_con = (HttpURLConnection) url.openConnection();
            http_con.setConnectTimeout(10000);
            http_con.setReadTimeout(10000);
            http_con.addRequestProperty("User-Agent", "Android");
            http_con.addRequestProperty("origin", FmDnsIp);
            http_con.addRequestProperty("Accept-Language", Locale.getDefault().toString());
            http_con.setRequestMethod("POST");
            http_con.setDoInput(true);
            http_con.setDoOutput(true);

            http_con.connect();

            // Opens the request body and closes it without writing, so the POST goes out with an
            // empty body and jsonstr is not sent.
            OutputStream outStream = http_con.getOutputStream();
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(outStream, "utf-8"));
            out.flush();
            out.close();

            int statusCode = http_con.getResponseCode();
            Log.d(TAG,"postAPI() statusCode:"+String.valueOf(statusCode));

            if ( statusCode == HttpURLConnection.HTTP_OK) {

                InputStream inStream = http_con.getInputStream();
                // Unlike the other helpers, the reply is decoded with the platform's default
                // charset rather than UTF-8.
                BufferedReader in = new BufferedReader(new InputStreamReader(inStream));
                String line = in.readLine();
                while (line != null) {
                    retStr = retStr + line;
                    line = in.readLine();
                }
                in.close();
            }
            http_con.disconnect();
        }
        catch (MalformedURLException ex) {
            Log.e(TAG,"postAPI() MalformedURLException:"+ex.getMessage());
            ex.printStackTrace();
        }
        catch (IOException ex){
            Log.e(TAG,"postAPI() IOException:"+ex.getMessage());
            ex.printStackTrace();
        }

        return retStr;
    }

    /**
     * APIコマンドのputAPI処理を実行する
     * @param  hostname :ホスト
     * @param  uri      :URI
     * @param  query    :クエリ
     * @param  sData    :送信データ
     * @return String   :レスポンス文字列
     */
    public String putAPI(String hostname, String uri, String query, String sData){
        // Uses five-second timeouts, half those of the GET and POST helpers.
        String retStr = "";
        try {
            String api_url = hostname + uri;
            if (query != null){
                api_url = api_url + query;
            }
            URL url = new URL(api_url);

            HttpURLConnection http_con = (HttpURLConnection) url.openConnection();
            http_con.addRequestProperty("origin", FmDnsIp);
            http_con.setRequestMethod("PUT");
            // Redirects are not followed, so a 3xx reply counts as non-200 and yields an empty
            // string.
            http_con.setInstanceFollowRedirects(false);
            http_con.setRequestProperty("Accept-Language", "jp");
            http_con.setDoOutput(true);

            //set params
            http_con.setConnectTimeout(5000);
            http_con.setReadTimeout(5000);
            http_con.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            //send params
            OutputStream outStream = http_con.getOutputStream();
            // getOutputStream opens the connection implicitly, since connect is never called.
            // PrintStream writes sData with the platform's default encoding even though the header
            // declares UTF-8.
            PrintStream print = new PrintStream(outStream);
            print.print(sData);
            print.close();

            // Reading the status completes the request after the body has been closed.
            int statusCode = http_con.getResponseCode();
            Log.d(TAG,"putAPI() statusCode:"+String.valueOf(statusCode));

            if (statusCode ==  HttpURLConnection.HTTP_OK) {
                InputStream inStream = http_con.getInputStream();
                BufferedReader in   = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
                String readLine = in.readLine();

                while (readLine != null) {
                    retStr = retStr + readLine;
                    readLine = in.readLine();
                }
                in.close();
            }
            http_con.disconnect();

        }catch (MalformedURLException ex) {
            Log.e(TAG,"putAPI() MalformedURLException:"+ex.getMessage());
            ex.printStackTrace();
        }catch (IOException ex){
            Log.e(TAG,"putAPI() IOException:"+ex.getMessage());
            ex.printStackTrace();
        }
        return retStr;
    }

    /**
     * APIコマンドのdeleteAPI処理を実行する
     * @param  hostname :ホスト
     * @param  uri      :URI
     * @param  query    :クエリ
     * @param  sData    :送信データ
     * @return String   :レスポンス文字列
     */
    public String deleteAPI(String hostname, String uri, String query,String sData) {
        // Same shape as putAPI, but sends a DELETE that carries a JSON body; UnLock uses it to
        // send the connection id.
        String retStr = "";
        try {
            String api_url = hostname + uri;
            if (query != null){
                api_url = api_url + query;
            }
            URL url = new URL(api_url);

            HttpURLConnection http_con = (HttpURLConnection) url.openConnection();
            http_con.addRequestProperty("origin", FmDnsIp);
            http_con.setRequestMethod("DELETE");
            http_con.setInstanceFollowRedirects(false);
            http_con.setRequestProperty("Accept-Language", "jp");
            http_con.setDoOutput(true);

            //set params
            http_con.setConnectTimeout(5000);
            http_con.setReadTimeout(5000);
            http_con.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            //send params
            OutputStream outStream = http_con.getOutputStream();
            PrintStream print = new PrintStream(outStream);
            print.print(sData);
            print.close();

            int statusCode = http_con.getResponseCode();
            Log.d(TAG,"deleteAPI() statusCode:"+String.valueOf(statusCode));

            if (statusCode ==  HttpURLConnection.HTTP_OK) {
                InputStream inStream = http_con.getInputStream();
                BufferedReader in   = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
                String readLine = in.readLine();

                while (readLine != null) {
                    retStr = retStr + readLine;
                    readLine = in.readLine();
                }
                in.close();
            }
            http_con.disconnect();

        }catch (MalformedURLException ex) {
            Log.e(TAG,"deleteAPI() MalformedURLException:"+ex.getMessage());
            ex.printStackTrace();
        }catch (IOException ex){
            Log.e(TAG,"deleteAPI() IOException:"+ex.getMessage());
            ex.printStackTrace();
        }
        return retStr;
    }

    /**
     * GetScannerID Webapiコマンドを実行する
     * @param  data     ScannerData
     * @return boolean  true:成功  false:失敗
     */
    public boolean GetScannerID(ScannerData data){
        // Succeeds only when the reply has no nonzero internal_code and data.scannerId ends up
        // non-null.
        boolean retb = false;
        String hostname = FhttpUri + mScannerInfo.getHost();
        String api_uri = "/api/v1/scanners";
        String jsonstr = null;
        String retstr = "";
        String scannerId = "";
        String scannername = "";

        try {
            Log.d(TAG,"GetScannerID() start.");

            retstr = getAPI(hostname, api_uri, jsonstr);
            Log.d(TAG,"GetScannerID() end. response:"+retstr);

            // An empty reply means the GET failed or did not return 200.
            if (TextUtils.isEmpty(retstr)) { return retb; }

            JSONObject jsonObj = new JSONObject(retstr);
            if (jsonObj.isNull("scanners") != true) {

                JSONArray scanners = (JSONArray) jsonObj.get("scanners");

                // Matching is by prefix of the product name, and the loop does not stop, so when
                // several scanners match, the last one in the array wins. Each entry must have
                // both keys, or getString throws and the method returns false.
                for(int i=0; i<scanners.length(); i++){
                    JSONObject scanner = scanners.getJSONObject(i);

                    scannerId   = scanner.getString("scanner_id");
                    scannername = scanner.getString("scanner_name");
                    if(scannername.startsWith(data.scannerName)){
                        data.scannerId   = scannerId;
                    }
                }
            }
            // An internal_code of "0", or a missing one, means success. For example,
            // {"internal_code":"12"} stores 12 and fails, even if a scanner id was found.
            if ((jsonObj.isNull("internal_code") != true) && !"0".equals(jsonObj.getString("internal_code"))){
                // A value that is not an integer throws NumberFormatException, which the
                // JSONException handler does not catch.
                data.internalCode = Integer.parseInt(jsonObj.getString("internal_code"));
                Log.e(TAG,"Error:(GetScannerID) internal_code is "+ data.internalCode);
                return retb;
            }


            // Without a scanner of the product there is no id for the later requests.
            retb = (data.scannerId != null);

        } catch (JSONException ex) {
            Log.e(TAG,"GetScannerID() JSONException:"+ex.getMessage());
            ex.printStackTrace();
        }

        return retb;
    }

    /**
     * Lock Webapiコマンドを実行する
     * @param  data     ScannerData
     * @return boolean  true:成功  false:失敗
     */
    public boolean Lock(ScannerData data) {
        // Opens a connection on the scanner found by GetScannerID; data.scannerId must already be
        // set, or the path contains "null".
        boolean retb = false;
        String hostname = FhttpUri + mScannerInfo.getHost();
        String api_uri = FscanUri + data.scannerId + "/connection";
        String jsonstr = null;
        String retstr = "";

        try {
            Log.d(TAG,"Lock() start.");
            // Nothing is sent in the body, because postAPI writes an empty one.
            retstr = postAPI(hostname, api_uri, jsonstr);
            Log.d(TAG,"Lock() end. response:"+retstr);

            if (TextUtils.isEmpty(retstr)) { return retb; }

            JSONObject jsonObj = new JSONObject(retstr);
            // A missing connection_id leaves data.connectId as it was; it is not an error by
            // itself.
            if (jsonObj.isNull("connection_id") != true){
                data.connectId = jsonObj.getString("connection_id");
            }

            if ((jsonObj.isNull("internal_code") != true) && !"0".equals(jsonObj.getString("internal_code"))){
                data.internalCode = Integer.parseInt(jsonObj.getString("internal_code"));
                Log.e(TAG,"Error:(Lock) internal_code is "+ data.internalCode);
                return retb;
            }

            retb = true;
        } catch (JSONException ex) {
            Log.e(TAG,"Lock() JSONException:"+ex.getMessage());
            ex.printStackTrace();
        }

        return retb;
    }

    /**
     * Scan Webapiコマンドを実行する
     * @param  data     ScannerData
     * @return boolean  true:成功  false:失敗
     */
    public boolean Scan(ScannerData data) {
        // Starts scanning on the locked connection and records scan_id, which Download uses in its
        // file paths.
        boolean retb = false;
        String hostname = FhttpUri + mScannerInfo.getHost();
        String api_uri = FscanUri + data.scannerId +"/scanning";
        String jsonstr = "";
        String retstr = "";

        try {
            // The body carries the connection id from Lock or SetSetting and status 1.
            JSONObject request = new JSONObject();
            request.put("connection_id", data.connectId);
            request.put("status", 1);
            jsonstr = request.toString();

            Log.d(TAG,"Scan() start.");
            retstr = putAPI(hostname, api_uri, null, jsonstr);
            Log.d(TAG,"Scan() end. response:"+retstr);

            if (TextUtils.isEmpty(retstr)) { return retb; }

            JSONObject jsonObj = new JSONObject(retstr);
            if (jsonObj.isNull("connection_id") != true){
                data.connectId = jsonObj.getString("connection_id");
            }
            // A missing scan_id is not treated as an error here, but Download would then build
            // paths without a valid scan id.
            if (jsonObj.isNull("scan_id") != true) {
                data.scanId = jsonObj.getString("scan_id");
            }
            if ((jsonObj.isNull("internal_code") != true) && !"0".equals(jsonObj.getString("internal_code"))){
                data.internalCode = Integer.parseInt(jsonObj.getString("internal_code"));
                Log.e(TAG,"Error:(Scan) internal_code is "+ data.internalCode);
                return retb;
            }
            retb = true;

        } catch (JSONException ex) {
            Log.e(TAG,"Scan() JSONException:"+ex.getMessage());
            ex.printStackTrace();
        }

        return retb;
    }

    /**
     * GetStatus Webapiコマンドを実行する
     * @param  data     ScannerData
     * @return boolean  true:成功  false:失敗
     */
    public boolean GetStatus(ScannerData data) {
        // Returns true for any parsed reply except a Scanning status without internal_status, or
        // an Error status that carries internal_code. The caller counts a false result toward its
        // retry limit.
        boolean retb = false;
        String hostname = FhttpUri + mScannerInfo.getHost();
        String api_uri = FscanUri + data.scannerId + "/scanning?";
        // Sent as raw JSON after the "?" in the URL; see getAPI.
        String jsonstr = "{\"connection_id\":\""+ data.connectId + "\"}";
        String retstr = "";

        try {
            Log.d(TAG,"GetStatus() start.");
            retstr = getAPI(hostname, api_uri, jsonstr);
            Log.d(TAG,"GetStatus() end. response:"+retstr);

            if (TextUtils.isEmpty(retstr)) { return retb; }

            JSONObject jsonObj = new JSONObject(retstr);
            if (jsonObj.isNull("status") != true){
                // The status arrives as a string or a number; getString plus parseInt accepts
                // both, as long as it holds an integer.
                data.status = Integer.parseInt(jsonObj.getString("status"));
                // A Scanning reply must carry internal_status; without it the poll counts as a
                // failure.
                if ( ScanStatus.Scanning.getScanStatus() == data.status ) {

                    if ( jsonObj.isNull("internal_status") != true ) {
                        data.internalStatus = Integer.parseInt(jsonObj.getString("internal_status"));
                    }
                    else{
                        return retb;
                    }
                }
                // An Error reply with internal_code fails and stores the code for the caller.
                // Without internal_code it returns true, so the caller then checks the file list.
                if ( ScanStatus.Error.getScanStatus() == data.status ){
                    if(jsonObj.isNull("internal_code") != true){
                        data.internalCode = Integer.parseInt(jsonObj.getString("internal_code"));
                        return retb;
                    }
                }

                // File names are collected only in the Waiting status; in any other status
                // filenameList is left as it was.
                if (ScanStatus.Waiting.getScanStatus() == data.status) {

                    if ( jsonObj.isNull("filenames") != true ) {
                        List<String> fileNames = new ArrayList<String>();
                        int jpeg_num = 0;
                        String ext = null;

                        JSONArray ja = jsonObj.getJSONArray("filenames");
                        for (int i = 0; i < ja.length(); i++) {
                            String name = ja.getString(i);
                            // find matches a digit run, a dot and a lowercase extension anywhere
                            // in the name; for example, "3.jpg" gives num 3 and ext "jpg". ext
                            // keeps the extension of the last name that matched.
                            Pattern p = Pattern.compile("([0-9]+)\\.([a-z]+)");
                            Matcher m = p.matcher(name);
                            if (m.find()) {
                                int num = Integer.parseInt(m.group(1));
                                if (num > jpeg_num) {
                                    jpeg_num = num;
                                }
                                ext = m.group(2);
                            }
                        }
                        // Without number_of_images, or with "0", filenameList is not assigned, and
                        // executeScan then stops with SOFTERROR if it was never set.
                        if ((jsonObj.isNull("number_of_images") != true) && !"0".equals(jsonObj.getString("number_of_images"))) {
                            int image_num = Integer.parseInt(jsonObj.getString("number_of_images"));
                            // Names are rebuilt from the count, not copied from the reply. For
                            // example, number_of_images "3" and ext "jpg" give "1.jpg", "2.jpg"
                            // and "3.jpg".
                            for (int n = 1; n <= image_num ; n++) {
                                String filename = String.valueOf(n) + "." + ext;
                                Log.d(TAG, "scan() name " + filename);                      //命名したファイル名をログ表示
                                fileNames.add(filename);
                            }
                            data.filenameList = fileNames;
                        }
                    }
                }

            }
            retb = true;

        } catch (JSONException ex) {
            Log.e(TAG,"GetStatus() JSONException:"+ex.getMessage());
            ex.printStackTrace();
        }

        return retb;
    }

    /**
     * Download Webapiコマンドを実行する
     * @param  data     ScannerData
     * @return boolean  true:成功  false:失敗
     */
    public boolean Download(ScannerData data) {
        // Downloads the files one at a time, in list order, and stops at the first non-200 reply;
        // files already saved stay on disk.
        boolean retb = false;
        String hostname = FhttpUri + mScannerInfo.getHost();
        String api_uri = FscanUri + data.scannerId + "/file/" + data.scanId +"/";

        try {
            // filenameList must be non-null here, which executeScan checks before it calls this.
            if ( data.filenameList.size()  == 0 ) {
                return retb;
            }

            for (int i = 0; i < data.filenameList.size(); i++) {
                Log.d(TAG,"Download() start. file " + String.valueOf(i+1));

                String api_url = hostname + api_uri + data.filenameList.get(i) + "?" + "{\"connection_id\":\"" + data.connectId + "\"}";
                URL url = new URL(api_url);

                HttpURLConnection http_con = (HttpURLConnection) url.openConnection();
                http_con.setConnectTimeout(10000);
                http_con.setReadTimeout(10000);
                http_con.addRequestProperty("User-Agent", "Android");
                http_con.addRequestProperty("Accept-Language", Locale.getDefault().toString());
                http_con.addRequestProperty("origin", FmDnsIp);
                http_con.setRequestMethod("GET");
                http_con.setDoOutput(false);
                http_con.setDoInput(true);
                http_con.connect();

                int statusCode = http_con.getResponseCode();
                Log.d(TAG, "getAPI() statusCode:" + String.valueOf(statusCode));

                if (statusCode == HttpURLConnection.HTTP_OK) {

                    InputStream inputStream = http_con.getInputStream();
                    DataInputStream dis = new DataInputStream(inputStream);

                    Date date = new Date();
                    String saveFileName = null;
                    SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

                    // The saved name ignores the scanner's file name: it is the local time to the
                    // second, in yyyyMMddHHmmss form, followed by mFileExtension, for example
                    // fourteen digits then ".jpg".
                    saveFileName = sf.format(date) + mFileExtension;

                    File saveFile = new File(mSaveDirectory, saveFileName);

                    FileOutputStream fos = new FileOutputStream(saveFile);
                    DataOutputStream dos = new DataOutputStream(fos);

                    int len = 0;
                    byte[] b = new byte[4096];

                    // Copies the body in blocks of up to 4096 bytes until read returns -1 at end
                    // of stream.
                    while ((len = dis.read(b)) != -1) {
                        dos.write(b, 0, len);
                    }
                    fos.close();
                    dos.close();
                    dis.close();
                    inputStream.close();

                    Log.d(TAG, "Download() end. fileName " + saveFile.getName());
                    // Waits a second after each file, so the next file gets a later timestamp; two
                    // files saved within the same second would share a name, and the second write
                    // would replace the first.
                    Thread.sleep(1000);
                } else {
                    // A non-200 reply for any file fails the whole download, without reading that
                    // file's body.
                    return retb;
                }
            }
            // Reached only when every listed file returned 200 and was written in full.
            retb = true;

        } catch (MalformedURLException ex) {
            Log.d(TAG,"Download() MalformedURLException:"+ex.getMessage());
            ex.printStackTrace();
        }catch (IOException ex) {
            Log.d(TAG,"Download() IOException:"+ex.getMessage());
            ex.printStackTrace();
        }catch (InterruptedException ex) {
            Log.e(TAG,"Download() InterruptedException:"+ex.getMessage());
            ex.printStackTrace();
        }
        return retb;
    }

    /**
     * UnLock Webapiコマンドを実行する
     * @param  data     ScannerData
     * @return boolean  true:成功  false:失敗
     */
    public boolean UnLock(ScannerData data){
        // Releases the connection from Lock by sending its id in the DELETE body. executeScan
        // ignores the result, so a failed release does not change the reported code.
        boolean retb = false;
        String hostname = FhttpUri + mScannerInfo.getHost();
        String api_uri = FscanUri + data.scannerId +"/connection";
        String jsonstr = "";
        String retstr = "";

        try {
            JSONObject request = new JSONObject();
            request.put("connection_id", data.connectId);
            jsonstr = request.toString();

            Log.d(TAG,"UnLock() start.");
            // data.scannerId and data.connectId must still hold the values from the earlier steps,
            // or the request names a missing scanner or connection.
            retstr = deleteAPI(hostname, api_uri, null, jsonstr);
            Log.d(TAG,"UnLock() end. response:"+retstr);

            if (TextUtils.isEmpty(retstr)) { return retb; }

            JSONObject jsonObj = new JSONObject(retstr);
            if (jsonObj.isNull("connection_id") != true){
                data.connectId   = jsonObj.getString("connection_id");
            }
            if ((jsonObj.isNull("internal_code") != true) && !"0".equals(jsonObj.getString("internal_code"))){
                data.internalCode = Integer.parseInt(jsonObj.getString("internal_code"));
                Log.e(TAG,"Error:(Scan) internal_code is "+ data.internalCode);
                return retb;
            }

            retb = true;

        } catch (JSONException ex) {
            Log.e(TAG,"UnLock() JSONException:"+ex.getMessage());
            ex.printStackTrace();
        }
        return retb;
    }


    /**
     * SetSetting実行用のJson作成
     * @param  data     ScannerData
     * @param  setting  ScanSettingInfo
     * @return String   JSONリクエスト
     */
    private String GetJsonForSetSetting(ScannerData data, ScanSettingInfo setting) {
        // Translates the user's stored settings into the scanner's JSON fields by comparing each
        // value with string resources. On JSONException it returns whatever fields were added
        // before the failure.
        JSONObject request = new JSONObject();

        try {
            // Both the setting keys and the expected values come from resources, so stored
            // settings must use exactly those strings to match.
            Resources res = mActivity.getApplicationContext().getResources();

            String strMode = setting.getSetting(res.getString(R.string.driver_key_settings_mode));
            String strResolution = setting.getSetting(res.getString(R.string.driver_key_settings_resolution));
            String strSize = setting.getSetting(res.getString(R.string.driver_key_settings_size));
            String strSide = setting.getSetting(res.getString(R.string.driver_key_settings_side));

            //JSONを作成
            request.put("connection_id", data.connectId);
            // A mode matching none of the three values leaves colormode out of the request
            // entirely.
            if(res.getString(R.string.driver_key_settings_mode_color).equals(strMode)){
                request.put("colormode", 4);
            }else if(res.getString(R.string.driver_key_settings_mode_gray).equals(strMode)){
                request.put("colormode", 3);
            }else if(res.getString(R.string.driver_key_settings_mode_binary).equals(strMode)){
                request.put("colormode", 1);
            }
            // Unlike colormode, page size always has a value; an unknown or missing size falls
            // back to AUTO.
            if(res.getString(R.string.driver_key_settings_size_a4).equals(strSize)){
                request.put("pagesize", "A4");
            }else if(res.getString(R.string.driver_key_settings_size_letter).equals(strSize)){
                request.put("pagesize", "LETTER");
            }else if(res.getString(R.string.driver_key_settings_size_auto).equals(strSize)){
                request.put("pagesize", "AUTO");
            }else{
                request.put("pagesize", "AUTO");
            }
            // Only 150 and 300 are mapped; any other value leaves resolution out.
            if(res.getString(R.string.driver_key_settings_resolution_150).equals(strResolution)){
                request.put("resolution", 150);
            }else if(res.getString(R.string.driver_key_settings_resolution_300).equals(strResolution)){
                request.put("resolution", 300);
            }
            // Only an exact simplex or skip match changes scanside; anything else, including null,
            // sends 1.
            if(res.getString(R.string.driver_key_settings_side_simplex).equals(strSide)){
                request.put("scanside", 0);
            }else if(res.getString(R.string.driver_key_settings_side_skip).equals(strSide)){
                request.put("scanside", 2);
            }else{
                request.put("scanside", 1);
            }

            // The file format is fixed, whatever the settings say, and mFileExtension is set here
            // in the same step, which is why Download depends on SetSetting having run.
            request.put("fileformat", 3);
            mFileExtension = ".jpg";
            request.put("download", 1);

            // autosize and deskew are both 1 only when the size setting is auto, and both 0
            // otherwise.
            if(res.getString(R.string.driver_key_settings_size_auto).equals(strSize)){
                request.put("autosize", 1);
                request.put("deskew", 1);
            }else{
                request.put("autosize", 0);
                request.put("deskew",0);
            }
            // These destination fields are always sent with the fixed text "unknown".
            request.put("destination", "unknown");
            request.put("smb_username", "unknown");
            request.put("smb_password", "unknown");

            request.put("double_feed_detection", 1);
            request.put("document_orientation", 0);

        } catch (JSONException ex) {
            // Logged only; the partial request is still returned and sent.
            Log.e(TAG,"GetJsonForSetSetting() JSONException:"+ex.getMessage());
            ex.printStackTrace();
        }

        return request.toString();
    }

    /**
     * SetSetting Webapiコマンドを実行する
     * @param  data     ScannerData
     * @param  setting  ScanSettingInfo
     * @return boolean  true:成功  false:失敗
     */
    public boolean SetSetting(ScannerData data, ScanSettingInfo setting) {
        // Starts true, so a reply that parses and has no nonzero internal_code succeeds. The two
        // explicit false returns cover an empty reply and a nonzero internal_code.
        boolean retb = true;
        String hostname = FhttpUri + mScannerInfo.getHost();
        String api_uri = FscanUri + data.scannerId +"/settings";
        String jsonstr = "";
        String retstr = "";

        try {
            // Also sets mFileExtension as a side effect, even when the request that follows fails.
            jsonstr = GetJsonForSetSetting(data,setting);

            Log.d(TAG,"SetSetting() start.");
            retstr = putAPI(hostname, api_uri, null, jsonstr);
            Log.d(TAG,"SetSetting() end. response:"+retstr);

            // An empty reply means the PUT failed or did not return 200.
            if (TextUtils.isEmpty(retstr)) { return false; }

            JSONObject jsonObj = new JSONObject(retstr);
            if (jsonObj.isNull("connection_id") != true){
                data.connectId   = jsonObj.getString("connection_id");
            }
            // A code such as "0" passes, while any other integer is stored for executeScan to map
            // through ConvertParam.
            if ((jsonObj.isNull("internal_code") != true) && !"0".equals(jsonObj.getString("internal_code"))){
                data.internalCode = Integer.parseInt(jsonObj.getString("internal_code"));
                Log.e(TAG,"Error:(SetSetting) internal_code is "+ data.internalCode);
                return false;
            }

        } catch (JSONException ex) {
            Log.e(TAG,"SetSetting() JSONException:"+ex.getMessage());
            ex.printStackTrace();
        }
        return retb;
    }

}
