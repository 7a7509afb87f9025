/*
 * Drives a screen that sends lines of NC text to a USB serial device and shows whatever the device
 * sends back. The File button loads a text file from Downloads into list, which the ListView
 * shows. The connect button opens a device obtained from UsbSerialProber, starts a
 * SerialInputOutputManager on a single-thread executor and creates a fresh SendDataAsyncTask. The
 * transfer button appears only after a successful connect and runs that task, which writes the
 * lines one byte at a time with a fixed pause. Changing the baud rate hides the transfer button,
 * so the device must be reopened, and onPause cancels the task and closes the device.
 */
package jp.ac.qualerio.nctrans;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

//メイン画面を表すクラス
public class MainActivity extends Activity {
    //ロガーのタグ
    private final String TAG = "UsbSerial";

    //--------------------------------------------
    private final int TIMEOUTMILLIS = 5000;
    private final int INITIAL_DELAY = 300;
    /**
     * Pause in milliseconds before each byte in the send loop, and again after the header line.
     */
    private final int SEND_PERIOD = 30;
    private final int BUFF_MAX = 128;
    /**
     * Starting baud rate in bits per second, used until the user picks an item from the action bar
     * list.
     */
    private final int BAUD_DEFAULT = 4800;
    /**
     * These serial frame settings go to setParameters together with the baud rate when connecting.
     */
    private final int DATABIT_DEFAULT = 7;
    private final int STOPBIT_DEFAULT = 2;
    private final int PARITY_DEFAULT = 2;
    //--------------------------------------------

    //送信されたものを表示する場所
    private TextView receiveTv;

    //device
    private UsbManager mUsbManager;
    /**
     * Set by onConnect and cleared on an open failure or in onPause, so a non-null value means a
     * device that was opened.
     */
    private UsbSerialDriver mSerialDevice;

    //title
    private TextView titleTv;

    //接続ボタン
    private Button btConnect;
    //ファイル読み込みボタン
    private Button btLoad;

    private Button btStart;

    //please wait
    private ProgressBar mProgressBar;

    private boolean isOpen;

    //送信スレッド
    private AsyncTask<Integer, Integer, Integer> mAsyncTask;

    //非同期送信用スケジューラ
    private ScheduledFuture<?> future;

    //選択中のボーレート
    private int baudrate;

    //NCデータ
    private ListView srcListView;

    /**
     * Lines of the loaded file, cleared and refilled on each load and handed to the list adapter;
     * the send task works from its own copy.
     */
    private List<String> list;

    private ArrayAdapter<String> adapter;

    private Map<String, Integer> countProgress;

    private byte[] bytes;

    private ListView mFileListView;
    private Dialog fsDialog;    //ファイルセレクタ

    //本文おおきい方
    private ScrollView sv;

    /**
     * Baudrate 保存用クラス
     */
    private BaudratePreference bPreference;

    //NCファイルを読み込んだかどうかを表すフラグ
    private boolean ldflg = false;

    private boolean rtscts_flg = false;

    // Module that manages I/O.
    private SerialInputOutputManager mSerialIoManager;

    //thread
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Shut down in onPause, and a shut-down executor accepts no further work.
     */
    private final ScheduledExecutorService sendExecutor = Executors
            .newSingleThreadScheduledExecutor();

    /**
     * シリアル受信データを画面に表示するリスナー
     */
    private final SerialInputOutputManager.Listener mListener = new SerialInputOutputManager.Listener() {

        @Override
        public void onRunError(Exception e) {
            // Only logged, so the screen gives no sign that reception has stopped.
            Log.d(TAG, "Runner stopped. : " + e.toString());
        }

        @Override
        public void onNewData(final byte[] data) {
            Log.d(TAG, "onNewData()");

            // Data arrives on the I/O manager's thread, so the view update is posted to the UI
            // thread.
            MainActivity.this.runOnUiThread(new Runnable() {
                String str;
                @Override
                public void run() {
                    // Only the first byte of each chunk is checked: a chunk starting with 17 or 19
                    // shows as nothing, and one starting with CR shows as a single CR LF, dropping
                    // the rest of that chunk.
                    if (data[0] == 17) {//
                        str = "";
                        Log.d(TAG, "");
                    } else if (data[0] == 19) {//
                        str = "";
                        Log.d(TAG, "");
                    } else if (data[0] == '\r') {
                        str = "\r\n";
                        Log.d(TAG, "\r");
                        //最下部までスクロール
                        MainActivity.this.sv.smoothScrollTo(0, receiveTv.getBottom());
                    } else {
                        // Any other chunk is decoded with the platform default charset and
                        // appended as it is.
                        str = new String(data, 0, data.length);
                        Log.d(TAG, "read: " + new String(data));
                    }
                    MainActivity.this.receiveTv.append(str);
                }
            });
        }

    };

    //--------------------------------------------------------------------
    // ファイル操作（送信ではない）
    //--------------------------------------------------------------------
    // ファイルローダーインスタンス生成
    OnHandleFileListener mLoadFileListener = new OnHandleFileListener() {
        public void handleFile(String filePath) {
            Toast.makeText(MainActivity.this, "Load: " + filePath, Toast.LENGTH_SHORT).show();

            String fullFilePath;    // 絶対パスを表す。
            String str_line;        // 読み込む行
            BufferedReader br = null;
            int cnt = 0;            // 読み込んだ行数

            // The selector's path is taken as relative to the public Downloads folder; for
            // example, a.nc becomes <Downloads>/a.nc.
            fullFilePath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS) + "/" + filePath;

            // Because the list is cleared first, a failed read leaves only the lines read before
            // the error, or none at all.
            list.clear();

            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(fullFilePath), "UTF-8"));

                while (br.ready()) {
                    str_line = br.readLine();
                    //NCデータ用
                    list.add(str_line);
                    cnt++;
                }

            } catch (UnsupportedEncodingException e) {
                //例外: 未サポートのエンコーディングの場合
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                //例外: ファイルが存在しない場合
                e.printStackTrace();
            } catch (IOException e) {
                //例外: i/oエラーの場合
                e.printStackTrace();
            } finally {
                //ストリームのクローズ
                try {
                    if (br != null) br.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }

            }

            //最終行を除く
            if (cnt > 0) {
                // Drops the last line read; for example, a three-line file leaves two. cnt equals
                // list.size() here because the list was cleared above.
                list.remove(cnt - 1);
            }
            // A new adapter is set on each load so the list view shows the refreshed lines.
            adapter = new ArrayAdapter<String>(MainActivity.this, R.layout.rowtext, list);
            srcListView.setAdapter(adapter);
            //データ数表示
            titleTv.setText(String.valueOf(list.size()) + " lines");
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bPreference = new BaudratePreference(this);
        btStart = findViewById(R.id.bt_start);


        //actiobar settings
        ActionBar actBar = getActionBar();
        // Item positions 0 and 1 map to 4800 and 9600. This local adapter shadows the field of the
        // same name.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this
                ,R.layout.baud_list_style,R.id.textView1, new String[] {"4800", "9600"});

        actBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actBar.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                // Stores the position, not the rate. For example, choosing 9600 saves "1", which
                // onCreate later feeds back to setSelectedNavigationItem.
                baudrate = Integer.parseInt(adapter.getItem(itemPosition));
                bPreference.setBaudrate(String.valueOf(itemPosition));
                //ボーレートを変更すると転送ボタンを隠す
                if(btStart.getVisibility() == View.VISIBLE){
                    // An open device keeps its old rate, so hiding transfer forces a new connect,
                    // which applies baudrate through setParameters.
                    btStart.setVisibility(View.INVISIBLE);
                }

                return false;
            }
        });

        // Restores the saved position; with nothing saved, getBaudrate gives "0", which selects
        // 4800.
        actBar.setSelectedNavigationItem(Integer.parseInt(bPreference.getBaudrate()));
        // baudrate is set to 4800 here whatever item was restored above; only a selection callback
        // that runs after this line replaces it.
        baudrate = BAUD_DEFAULT;
        isOpen = false;
        // Get UsbManager from Android.
        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        titleTv = findViewById(R.id.title);
        titleTv.setTextColor(Color.WHITE);

        receiveTv = findViewById(R.id.receive);
        receiveTv.setTextColor(Color.WHITE);

        btStart.setText("transfer");
        btStart.setTextColor(Color.WHITE);

        btConnect = findViewById(R.id.bt_conn);
        btConnect.setText("connect");
        btConnect.setTextColor(Color.WHITE);

        btLoad = findViewById(R.id.fileload);
        btLoad.setTextColor(Color.WHITE);

        mProgressBar = findViewById(R.id.progressBar);
        srcListView = findViewById(R.id.src_list);

        btLoad.setText("File");

        // Created here so the file loader and the transfer button always find a non-null list.
        list = new ArrayList<>();
        countProgress = new HashMap<>(2);
        countProgress.put("line", 0);
        countProgress.put("word", 0);
    }

    /**
     * Opens the device at the current baudrate. On a setup failure it closes the device, clears
     * mSerialDevice and returns before any I/O manager or send task is created.
     */
    private void onConnect() {
        mSerialDevice = UsbSerialProber.acquire(mUsbManager);
        // When no device is found, execution still continues below: startIoManager does nothing
        // for a null device, but a send task is still created.
        if (mSerialDevice == null) {
            titleTv.setText("No Serial Device.");
        } else {
            try {
                mSerialDevice.open();
                mSerialDevice.setParameters(baudrate,DATABIT_DEFAULT, STOPBIT_DEFAULT, PARITY_DEFAULT);
            } catch (IOException e) {
                Log.e(TAG, "Error setting up device: " + e.getMessage(), e);
                titleTv.setText("Error opening device: " + e.getMessage());
                try {
                    mSerialDevice.close();
                } catch (IOException e2) {
                    // Ignore.
                }
                mSerialDevice = null;
                return;
            }
            titleTv.setText("Serial Device OK.");
        }
        hideProgressBar();
        // Stopping before starting keeps at most one manager reading the device.
        stopIoManager();
        startIoManager();
        // A new task is made on each connect, since an AsyncTask can be executed only once.
        mAsyncTask = new SendDataAsyncTask(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(!isOpen){

            titleTv.setText("Closed");
        }else{
            titleTv.setText("Opened.");
        }
        hideProgressBar();

        // The listeners are set again on every resume, replacing the previous ones.
        btConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConnect();
                // mSerialDevice is non-null only when onConnect opened the device, so transfer is
                // shown only then.
                if(mSerialDevice != null){
                    btStart.setVisibility(View.VISIBLE);
                }
            }
        });

        btLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //ファイルダイアログ表示
                new FileSelector(MainActivity.this, mLoadFileListener).show();
                // Set as soon as the dialog opens, before any file is chosen; sendFirstLine clears
                // it again.
                ldflg = true;
            }
        });

        btStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty list means nothing was loaded or the file had at most one line, since
                // the loader drops the last line.
                if (!list.isEmpty()) {
                    sendWorkStart();
                } else {
                    Toast.makeText(MainActivity.this, "Select Data", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Hidden on every resume because onPause closed the device, so connect must be pressed
        // again.
        btStart.setVisibility(View.INVISIBLE);
    }

    //devices pause時 処理
    @Override
    protected void onPause() {
        super.onPause();

        // cancel(true) interrupts the background loop, which checks isCancelled before every byte.
        if(mAsyncTask != null){
            mAsyncTask.cancel(true);
            mAsyncTask = null;
        }
        //Remove Listener instance.
        stopIoManager();

        if (mSerialDevice != null) {
            try {
                mSerialDevice.close();
            } catch (IOException e){

            }
            mSerialDevice = null;
        }

        sendWorkPause();
        // The executor cannot be restarted, so it stays shut down on a later resume.
        sendWorkShutdown();
    }

    private void stopIoManager() {
        if (mSerialIoManager != null) {
            Log.i(TAG, "Stopping io manager ..");
            // Ends the manager's read loop on mExecutor. The field is cleared so that a later
            // start creates a new manager.
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
    }

    private void startIoManager() {
        if (mSerialDevice != null) {
            Log.i(TAG, "Starting io manager ..");
            mSerialIoManager = new SerialInputOutputManager(mSerialDevice, mListener);
            // The single-thread executor runs the manager's read loop, which delivers incoming
            // bytes to mListener.
            mExecutor.submit(mSerialIoManager);
        }
    }
//----------------------------------------------------------------
// 送信スレッド
//----------------------------------------------------------------

    //送り始める状態に移す
    private void sendWorkStart(){
        Log.d(TAG, "> start called.");
        //送信中なら何もしない
        if (mAsyncTask.getStatus() == AsyncTask.Status.RUNNING) return;
        // Shown here and hidden again in onPostExecute or onCancelled.
        showProgressBar();
        //データ送信開始
        mAsyncTask.execute();
    }

    //送り始めから再開するときに整える(未使用)
    private void sendWorkResume() {
        Log.d(TAG, "> resuem called.");
        mAsyncTask.execute();
    }

    //送信の一時停止
    public void sendWorkPause() {
        Log.d(TAG, "> pause called.");
        if (future != null) {
            future.cancel(true);
        }
    }

    //送信の終了
    public void sendWorkShutdown() {
        Log.d(TAG, "> shutdown.");
        //スケジューラー停止
        sendExecutor.shutdown();
    }

    private void showProgressBar(){
        mProgressBar.setVisibility(ProgressBar.VISIBLE);
    }

    private void hideProgressBar(){
        mProgressBar.setVisibility(ProgressBar.INVISIBLE);
    }

    /**
     * Sends the list one line at a time. The header line goes out from onPreExecute on the UI
     * thread; each later line goes out from doInBackground, one byte per SEND_PERIOD, followed by
     * CR LF. Each instance runs once, and onPostExecute replaces it in mAsyncTask.
     */
    private class SendDataAsyncTask extends AsyncTask<Integer, Integer, Integer> {

        private Context context;
        private ProgressDialog mDialog = null;

        /**
         * Index of the line being sent; doInBackground returns it, so after a cancel it shows how
         * far sending got.
         */
        private int list_cnt;   //送信している行
        private int word_cnt = 0;   //送っているバイト
        byte[] lbytes;  //送っているバイトのリスト
        int wcnt_end;    //送信する文字数

        int pcount = 0;
        /**
         * True from onPreExecute until a cancel; onCancelled dismisses the dialog only while it is
         * set.
         */
        private boolean isInProgress = false;

        //送信するNCデータ（送信中にファイルを読み込んでも変わらないよう、開始時に写す）
        private List<String> list;

        public SendDataAsyncTask(Context c) {
            this.context = c;
        }

        @Override
        protected void onPreExecute() {
            // Copies the shared list, so loading a new file during sending does not change the
            // lines being sent.
            list = new ArrayList<>(MainActivity.this.list);
            Log.d(TAG, "send start : " + list.size());
            isInProgress = true;

            //ライン数初期化
            list_cnt = 0;
            //Send Header（最初の行）The first line
            sendFirstLine();    //最初の行を送る

            // lsize is set after the header is sent; doInBackground uses it as its loop bound.
            lsize = list.size();
        }

        int lsize;
        @Override
        protected Integer doInBackground(Integer... params) {
            Log.d(TAG, "sending data ..." + lsize);
            list_cnt = 1;   //最初の行は送信済みなので
            while(list_cnt < lsize){
                //１行設定
                wcnt_end = initByte(list_cnt);
                word_cnt = 0;
                // For example, "G01X10" gives six bytes, sent as six writes with 30 ms pauses,
                // about 180 ms, before the CR LF.
                while(word_cnt < wcnt_end){
                    SystemClock.sleep(SEND_PERIOD);
                    //onPauseで中止されたら終わる
                    if (isCancelled()) return list_cnt;
                    //送信データの組み立て１バイトのみ書き込み
                    byte[] msg = {lbytes[word_cnt]};

                    // writeAsync hands the byte to the manager's thread, so the sleep above is
                    // what paces the output.
                    mSerialIoManager.writeAsync(msg);
                    word_cnt++;
                }
                // Ends each line with CR LF. Bytes are counted from UTF-8, so a multibyte
                // character goes out as several single-byte writes.
                mSerialIoManager.writeAsync(new byte[]{0x0d, 0x0a});    //EOB(CR lf)
                list_cnt++;
            }
            // Equals lsize after a full run.
            return list_cnt;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            if (mDialog != null) {
                mDialog.setProgress(progress[0]);
            }
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Integer result) {
            //終端; Last line.
            mSerialIoManager.writeAsync(new byte[]{0x0d, 0x0a});


            sendWorkPause();    //worker pause
            hideProgressBar();  //PLEASE WAITを消す
            //AsyncTaskは一度しか実行できないので次の送信用に作り直す
            mAsyncTask = new SendDataAsyncTask(context);
            isInProgress = false;
            Toast.makeText(context, "completed.", Toast.LENGTH_SHORT).show();
            // result is the final line index, which is lsize after a full run.
            Log.d(TAG, result + " : Send last EOB");
        }

        //作業途中(送信中)に送信停止するとき
        @Override
        protected void onCancelled() {
            Log.d(TAG, "AsyncTask : onCancelled");
            // Runs after a cancel from onPause; the progress bar is hidden here because
            // onPostExecute will not run.
            hideProgressBar();
            if (mDialog != null && isInProgress) {
                dismissMyDialog();
                isInProgress = false;

            }
            super.onCancelled();
        }

        private void showMyDialog(){
            mDialog = new ProgressDialog(context);
            mDialog.setTitle("Please wait");
            mDialog.setMessage("Sending NC data...");
            mDialog.setCancelable(true);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setIndeterminate(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDialog.setMax(0);
            mDialog.setProgress(0);
            mDialog.show();
        }

        private void dismissMyDialog(){
            mDialog.dismiss();
            mDialog = null;
        }
        //１行分のバイト列を用意する
        private int initByte(int lc){
            int wc = getWordSize(lc);
            lbytes = new byte[wc];
            try {
                // Replaces the array allocated above. The returned length is the UTF-8 byte count,
                // which for non-ASCII text exceeds the character count from getWordSize.
                lbytes = list.get(list_cnt).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return lbytes.length;
        }
        //行の長さ
        private int getWordSize(int lc){
            return list.get(lc).length();
        }

        //最初の行を送る、NCasciii
        private void sendFirstLine() {
            String strFirstLine;    //１行を再現する箱
            pcount++;
            // Clears the flag that was set when the file dialog was opened.
            ldflg = false;
            //ライン数初期化
            list_cnt = 0;
            wcnt_end = initByte(list_cnt);
            //全部読み込まれているはず、最初の行
            strFirstLine = list.get(list_cnt);

            byte[] checkByte = new byte[strFirstLine.length()];
            byte[] firstLineByte;    //最初の行を表すbyte[]
            //バイト列に変換
            firstLineByte = strFirstLine.getBytes();

            //数字(0-9)と大文字のOだけを残す
            int n = 0;
            // For example, "%O1234 (TEST)" keeps O, 1, 2, 3 and 4, so n is 5. Each kept byte is a
            // single ASCII character, so n never exceeds the character count that checkByte is
            // sized by.
            for (byte b : firstLineByte) {
                if ((b >= 0x30 && b <= 0x39) || b == 'O') {
                    checkByte[n] = b;
                    n++;
                }
            }

            byte[] resultByte;
            // Leaves room for CR LF before and after the kept bytes; for example, n=5 gives 9
            // bytes: CR LF O1234 CR LF.
            resultByte = new byte[n + 4]; //4（CRlfが2*2)増やす
            resultByte[0] = 0x0d;    //CR
            resultByte[1] = 0x0a;    //lf
            for (int i = 2; i < n + 2; i++) {
                resultByte[i] = checkByte[i - 2];
            }
            resultByte[n + 2] = 0x0d;    //CR
            resultByte[n + 3] = 0x0a;


            Log.d(TAG, "before:" + strFirstLine.length() + ",after:" + n);
            //最初の行を送る
            mSerialIoManager.writeAsync(resultByte);
            try {
                // This runs on the UI thread from onPreExecute, so the pause blocks the UI for
                // SEND_PERIOD milliseconds.
                Thread.sleep(SEND_PERIOD);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

}
