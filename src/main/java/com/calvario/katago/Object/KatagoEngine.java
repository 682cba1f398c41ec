/*
 * Wraps a native engine reached through JNI. initialize copies the default model and GTP config
 * from assets into app storage on a background thread and reports the outcome to InitListener on
 * the main thread. initEngine builds a time-based token and hands it to the native side; it also
 * sets the key that every later command is XOR-encoded with, so it must run before commands are
 * sent. Commands pass through a FIFO queue guarded by its own lock and are sent one at a time.
 * Native output and errors come back through the private callbacks, which repost them to
 * OutputListener on the main thread.
 */
package com.calvario.katago.Object;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class KatagoEngine {
    public static String KataGo_Model_Name = "kata_model.bin.gz";
    public static String Default_Model_Name = "default_model.txt";

    Context mContext;
    public boolean isReady = false;

    // === CRITICAL SETTINGS ===
    private final String cfgVersion = "1.2";
    /**
     * Compared with the versions recorded in app_store; changing either value makes copyAssetFile
     * copy the matching file again on the next initialize.
     */
    private final String binVersion = "1.0";

    // === Security Variables ===
    private String timestampKey = "";
    /**
     * Used only as the XOR key for the init token built in getInitToken.
     */
    private static final String SECRET_SALT = "YOUR_SECRET_SALT";

    // === GTP Command Queue ===
    private final Queue<String> commandQueue = new LinkedList<>();
    /**
     * True from the moment a command is sent until sendNextCommand finds the queue empty; it is
     * read and written only under the commandQueue lock.
     */
    private boolean isRunning = false;

    private OnBeforeSendListener onBeforeSendListener;

    // === JNI Native Methods ===
    public native void executeCommand(String[] command);
    public native void sendInput(String input);

    public static native String detectOpenCL();

    // === Callbacks ===
    OutputListener mListener;
    InitListener mListenerInit;

    /**
     * Command most recently handed to the native side; addCommand checks it to decide whether to
     * send without waiting.
     */
    private String lastCommand = "";

    public String getLastCommand() {
        return lastCommand;
    }

    public KatagoEngine(Context context, OutputListener mListener, InitListener mListenerInit) {
        // Only the application context is stored, so the engine never holds the caller's
        // shorter-lived context.
        this.mContext = context.getApplicationContext();
        this.mListener = mListener;
        this.mListenerInit = mListenerInit;
        Log.d("TAG", "KatagoEngine initialized");
    }

    /**
     * Both listeners stay null with this constructor; an InitListener must be set before
     * initialize, which calls it without a null check.
     */
    public KatagoEngine(Context context) {
        this.mContext = context.getApplicationContext();
        Log.d("TAG", "KatagoEngine initialized");
    }

    public void setOutputListener(OutputListener listener) {
        this.mListener = listener;
    }

    public void setInitListener(InitListener listener) {
        this.mListenerInit = listener;
    }

    public void setOnBeforeSendListener(OnBeforeSendListener listener) {
        this.onBeforeSendListener = listener;
    }

    public void initialize() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        // Copying runs off the main thread; the result is posted to the main looper, where an
        // empty result means success and anything else is the error message.
        executor.execute(() -> {
            String result = copyAssetFile();
            handler.post(() -> {
                if (result.isEmpty()) {
                    mListenerInit.onInitSuccess();
                } else {
                    mListenerInit.onInitError(result);
                }
            });
        });
        // The copy already queued still runs; the worker thread ends after it.
        executor.shutdown();
    }

    // === Main Asset Copy Logic ===
    private String copyAssetFile() {
        // 使用 app_store 來管理複製狀態
        SharedPreferences sp = mContext.getSharedPreferences("app_store", Context.MODE_PRIVATE);

        // 讀取安裝狀態 (cfgVersion/binVersion 在此代表「已成功安裝的版本」)
        String cfgStoredVer = sp.getString("cfgVersion", "0");
        // Defaults differ per key: a fresh install reads "0" and "1", neither equals "1.2" or
        // "1.0", so both files are copied.
        String binStoredVer = sp.getString("binVersion", "1");

        String[] files = { Default_Model_Name, "default_gtp.cfg" };
        File filesDir = mContext.getFilesDir();

        try {
            for (String filename : files) {
                File file = new File(filesDir, filename);
                // needUpdate is set when the recorded version already equals the current one;
                // combined with an existing file at the check below, this skips the copy.
                boolean needUpdate = false;

                if (filename.equalsIgnoreCase(Default_Model_Name) && binStoredVer.equalsIgnoreCase(binVersion)) {
                    needUpdate = true;
                }
                if (filename.equalsIgnoreCase("default_gtp.cfg") && cfgStoredVer.equalsIgnoreCase(cfgVersion)) {
                    needUpdate = true;
                }

                // A stale recorded version or a missing file both lead to a fresh copy that
                // overwrites any existing file.
                if (file.exists() && needUpdate) {
                    Log.d("TAG", filename + " 已存在且版本一致，跳过复制");
                    continue;
                }

                if (filename.endsWith(".cfg")) {
                    // 特例：cfg 檔案需要處理路徑替換
                    try (InputStream is = mContext.getAssets().open(filename);
                         BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                         BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {

                        String internalStoragePath = filesDir.getAbsolutePath();
                        String dynamicLogDir = internalStoragePath + "/gtp_logs";

                        String line;
                        while ((line = reader.readLine()) != null) {
                            String processedLine = line;
                            // Any line whose trimmed text begins with logDir is replaced whole by one
                            // pointing at gtp_logs under this device's files directory, which the
                            // asset cannot know in advance.
                            if (line.trim().startsWith("logDir")) {
                                processedLine = "logDir = " + dynamicLogDir;
                            }
                            writer.write(processedLine);
                            writer.newLine();
                        }
                    }
                    Log.d("TAG", filename + " 复制并动态替换路径成功");
                } else {
                    // 一般檔案：直接流水線複製
                    try (InputStream is = mContext.getAssets().open(filename);
                         FileOutputStream os = new FileOutputStream(file)) {

                        // Copies in 1 MB blocks until read returns 0 or -1.
                        byte[] buffer = new byte[1024 * 1024]; // 1MB
                        int read;
                        while ((read = is.read(buffer)) > 0) {
                            os.write(buffer, 0, read);
                        }
                    }
                    Log.d("TAG", filename + " 复制成功");
                }

                // 複製成功後，更新狀態記錄
                SharedPreferences.Editor editor = sp.edit();
                if (filename.equalsIgnoreCase(Default_Model_Name)) {
                    editor.putString("binVersion", binVersion);
                }
                if (filename.equalsIgnoreCase("default_gtp.cfg")) {
                    editor.putString("cfgVersion", cfgVersion);
                }
                editor.apply();
            }
            return "";
        } catch (IOException e) {
            Log.e("TAG", "复制文件失败: ", e);
            return e.getMessage();
        }
    }

    // ==========================================
    // GTP Command Management (Async Queue)
    // ==========================================
    public void addCommand(String command) {
        synchronized (commandQueue) {
            commandQueue.offer(command);
            // Sends at once when idle, and also when the last command sent contains
            // kata-search_analyze_cancellable, so a new command need not wait for that analysis to
            // end.
            if (!isRunning || lastCommand.contains("kata-search_analyze_cancellable")) {
                isRunning = true;
                sendNextCommand();
            }
        }
    }

    public void sendNextCommand() {
        synchronized (commandQueue) {
            // An empty queue marks the engine idle, so the next addCommand sends immediately.
            if (commandQueue.isEmpty()) {
                isRunning = false;
                return;
            }

            String command = commandQueue.poll();

            // Call the listener before sending
            if (onBeforeSendListener != null) {
                // The hook runs on the calling thread, inside the lock, before the command is
                // written.
                onBeforeSendListener.onBeforeSend();
            }

            sendGtpCommand(command);
        }
    }

    private void sendGtpCommand(String command) {
        // lastCommand is updated before sending, so addCommand's check sees the command now in
        // flight.
        this.lastCommand = command;
        Log.d("KatagoEngine ", command);
        // The command is XOR-encoded with the key set by getInitToken and passed to the native
        // input as hex.
        sendInput(getEncryptedCommand(command, timestampKey));
    }

    public void stopExecution() {
        synchronized (commandQueue) {
            // Only pending commands are dropped; one already sent is not recalled, and clearing
            // isRunning lets the next addCommand send at once.
            commandQueue.clear();
            isRunning = false;
        }
    }

    public void initEngine() {
        // getInitToken must run first because it sets timestampKey, which every later command is
        // encoded with.
        String token = getInitToken();
        initRedirect(token);
    }

    // ==========================================
    // Callbacks from Native
    // ==========================================
    private void onNativeOutput(String output) {
        // Null or empty output is dropped; anything else is posted to the main thread.
        if (output != null && !output.isEmpty()) {
            new Handler(mContext.getMainLooper()).post(() -> {
                if(mListener != null){
                mListener.onOutput(output);}
            });
        }
    }

    private void onNativeError(String error) {
        // Errors are forwarded even when empty and are logged when no listener is set.
        new Handler(mContext.getMainLooper()).post(() -> {
            if (mListener != null) {
                mListener.onError(error);
            } else {
                Log.e("TAG", "Native error: " + error);
            }
        });
    }

    // ==========================================
    // Cryptography Utilities
    // ==========================================

    // java : command input encryption
    public String getEncryptedCommand(String plainCommand, String timestampKey) {
        return encryptXOR(plainCommand, timestampKey);
    }

    // jni logic initial token processing
    private String getInitToken() {
        // Whole seconds since the epoch; their decimal digits become timestampKey and are also the
        // plaintext of the token.
        long timestamp = System.currentTimeMillis() / 1000L;
        this.timestampKey = String.valueOf(timestamp);
        return encryptXOR(this.timestampKey, SECRET_SALT);
    }

    private String encryptXOR(String input, String key) {
        try {
            byte[] inputBytes = input.getBytes("UTF-8");
            byte[] keyBytes = key.getBytes("UTF-8");
            byte[] result = new byte[inputBytes.length];
            for (int i = 0; i < inputBytes.length; i++) {
                // The key repeats: with a 12-byte input and a 10-byte key, positions 10 and 11
                // reuse key bytes 0 and 1, and the output has the same length as the input.
                result[i] = (byte) (inputBytes[i] ^ keyBytes[i % keyBytes.length]);
            }
            return bytesToHex(result);
        } catch (Exception e) {
            // Any exception during encoding yields an empty string instead of propagating.
            return "";
        }
    }

    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Formatter adds 256 to a negative byte, so every byte becomes exactly two hex digits, for
        // example -1 gives "ff".
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    // Initialize the engine
    public native void initRedirect(String token);

    // === Interfaces ===
    public interface OutputListener {
        void onOutput(String message);

        void onError(String error);
    }

    public interface InitListener {
        void onInitSuccess();

        void onInitError(String error);
    }

    public interface OnBeforeSendListener {
        /**
         * Called just before each queued command is sent.
         */
        void onBeforeSend();
    }
}
