/*
 * Talks to a server on port 18000 over HTTP GET, signing each request with a time header holding
 * the Unix second and a token header holding an HMAC-SHA256 of that second. The four query methods
 * enqueue asynchronously and hand the response to handleResponse or handleFailure, which decode
 * JSON with Gson into a list of maps and post the ApiCallback to the main thread. updateDatabase
 * instead downloads a zip of SGF games requested by the last stored game id, filters them with
 * extractStepsAndMetadata and findPlayerName, inserts new rows into goLibrary, and saves progress
 * in the settings preferences before calling UpdateCallback on the UI thread.
 */
package com.galtator.kifu.Util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galtator.kifu.Object.GameData;
import com.galtator.kifu.ReaderApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SgfApiClient {

    private final OkHttpClient client;
    private final Gson gson;
    /**
     * Holds scheme and host only; each request sets port 18000 itself.
     */
    private final String serverName;
    /**
     * Bound to the main looper so every ApiCallback runs on the UI thread.
     */
    private final Handler mainHandler;
    private final Context context;
    /**
     * Stays null when the Context-only constructor is used, and updateDatabase then skips its
     * notifications.
     */
    private UpdateCallback callback = null;

    public interface ApiCallback<T> {
        void onSuccess(T result);
        void onFailure(String error);
    }

    public interface UpdateCallback {
        void onUpdateFinished();
    }

    /**
     * context must be an Activity whenever callback is non-null, because updateDatabase casts it
     * to deliver onUpdateFinished.
     */
    public SgfApiClient(Context context, UpdateCallback callback) {
        this.context = context;
        this.callback = callback;
        ReaderApplication app = (ReaderApplication) ReaderApplication.getContext();
        this.serverName = "http://" + app.serverName;

        this.client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();

        this.gson = new Gson();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public SgfApiClient(Context context) {
        this.context = context;
        ReaderApplication app = (ReaderApplication) ReaderApplication.getContext();
        this.serverName = "http://" + app.serverName;

        this.client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();

        this.gson = new Gson();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Reads the body once into a string before checking the status, since a body can be read only
     * once and the failure text needs it too. Non-2xx codes report that text; a Gson error or a
     * body read error is reported as a parse failure; the finally block closes the response on
     * every path. Example: a 500 with body oops gives onFailure(请求失败: oops).
     */
    private <T> void handleResponse(Response response, Type type, ApiCallback<T> callback) throws IOException {
        try {
            final String resBody = response.body().string();

            if (!response.isSuccessful()) {
                mainHandler.post(() -> callback.onFailure("请求失败: " + resBody));
                return;
            }

            T result = gson.fromJson(resBody, type);
            mainHandler.post(() -> callback.onSuccess(result));

        } catch (Exception e) {
            mainHandler.post(() -> callback.onFailure("解析失败: " + e.getMessage()));
        } finally {
            response.close();
        }
    }

    /**
     * Runs for connection errors and timeouts, which never reach handleResponse.
     */
    private <T> void handleFailure(IOException e, ApiCallback<T> callback) {
        mainHandler.post(() -> callback.onFailure("网络请求失败: " + e.getMessage()));
    }

    public void getSgfFile(String sgf_file, ApiCallback<List<Map<String, Object>>> callback) throws Exception {
        // The token is the HMAC of the current Unix second, which is also sent in the time header,
        // so each call computes both afresh.
        final String time = String.valueOf(System.currentTimeMillis() / 1000);
        String token = hmacSha256("YOUR_SECRET_KEY", time);

        // Builds host:18000/get_sgf_file/<sgf_file>; addPathSegment percent-encodes the name, so a
        // slash in it stays inside one segment.
        HttpUrl url = HttpUrl.parse(serverName)
                .newBuilder()
                .port(18000)
                .addPathSegment("get_sgf_file")
                .addPathSegment(sgf_file)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .addHeader("time", time)
                .addHeader("token", token)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handleFailure(e, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The anonymous TypeToken subclass keeps the generic type so Gson builds a list of
                // maps; JSON numbers inside those maps come back as Double.
                Type type = new TypeToken<List<Map<String, Object>>>(){}.getType();
                handleResponse(response, type, callback);
            }
        });
    }

    /**
     * Same request pattern as getSgfFile, against /top_players with no parameters.
     */
    public void getTopPlayer(ApiCallback<List<Map<String, Object>>> callback) throws Exception {
        final String time = String.valueOf(System.currentTimeMillis() / 1000);
        String token = hmacSha256("YOUR_SECRET_KEY", time);

        HttpUrl url = HttpUrl.parse(serverName)
                .newBuilder()
                .port(18000)
                .addPathSegment("top_players")
                .build();

        Request request = new Request.Builder()
                .url(url)
                .addHeader("time", time)
                .addHeader("token", token)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handleFailure(e, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Type type = new TypeToken<List<Map<String, Object>>>(){}.getType();
                handleResponse(response, type, callback);
            }
        });
    }

    /**
     * Requests /get_sgf/<player>; updateDatabase uses the same path with an id query parameter
     * instead of a segment.
     */
    public void getSgfList(String player, ApiCallback<List<Map<String, Object>>> callback) throws Exception {
        final String time = String.valueOf(System.currentTimeMillis() / 1000);
        String token = hmacSha256("YOUR_SECRET_KEY", time);

        HttpUrl url = HttpUrl.parse(serverName)
                .newBuilder()
                .port(18000)
                .addPathSegment("get_sgf")
                .addPathSegment(player)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .addHeader("time", time)
                .addHeader("token", token)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handleFailure(e, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Type type = new TypeToken<List<Map<String, Object>>>(){}.getType();
                handleResponse(response, type, callback);
            }
        });
    }

    /**
     * Sends the index as the fromIndex query parameter, so 42 gives /get_latest_sgf?fromIndex=42.
     */
    public void getLatestSgfList(int id, ApiCallback<List<Map<String, Object>>> callback) throws Exception {
        final String time = String.valueOf(System.currentTimeMillis() / 1000);
        String token = hmacSha256("YOUR_SECRET_KEY", time);

        HttpUrl url = HttpUrl.parse(serverName)
                .newBuilder()
                .port(18000)
                .addPathSegment("get_latest_sgf")
                .addQueryParameter("fromIndex", String.valueOf(id))
                .build();

        Request request = new Request.Builder()
                .url(url)
                .addHeader("time", time)
                .addHeader("token", token)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handleFailure(e, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Type type = new TypeToken<List<Map<String, Object>>>(){}.getType();
                handleResponse(response, type, callback);
            }
        });
    }

    /**
     * Returns null for any SGF containing AB[ anywhere, lacking a root node at the start, or
     * yielding fewer than 30 alternating moves; otherwise returns names, date, the first 30 moves
     * and resolved player ids.
     */
    private GameData extractStepsAndMetadata(String sgfContent) {
        if(sgfContent.contains("AB[")) return null;

        String content = sgfContent.trim();

        // 获取根节点的属性内容
        Pattern headerPattern = Pattern.compile("^\\(\\s*;([^;]*)");
        // The text must start with ( and ; and the group captures the root properties up to the
        // next ;, so (;PB[x]PW[y];B[pd] gives PB[x]PW[y].
        Matcher headerMatcher = headerPattern.matcher(content);

        String header = null;
        if (headerMatcher.find()) {
            header = headerMatcher.group(1).trim();
        } else return null;

        GameData gameData = new GameData();
        gameData.gameDate = "";

        // 提取信息
        Pattern pbP = Pattern.compile("PB\\[([^\\]]*)\\]");
        Matcher matcherPb = pbP.matcher(header);
        // Only the first PB is used; rank suffixes from 一段 to 九段 are removed.
        if(matcherPb.find()) gameData.PB = matcherPb.group(1).replaceAll("[一二三四五六七八九]段", "");

        Pattern pwP = Pattern.compile("PW\\[([^\\]]*)\\]");
        Matcher matcherPw = pwP.matcher(header);
        if(matcherPw.find()) gameData.PW = matcherPw.group(1).replaceAll("[一二三四五六七八九]段", "");

        // Takes the first DT or RD value; without one, gameDate stays empty.
        Pattern dateP = Pattern.compile("(DT|RD)\\[([^\\]]+)\\]");
        Matcher matcherDate = dateP.matcher(header);
        if(matcherDate.find()) {
            gameData.gameDate = matcherDate.group(2);
        }

        // 主节点开始后的内容
        String mainNode = content.replace(header, "").replaceAll("[\\r\\n]", "");

        // 正则提取落子序列
        Pattern movePattern = Pattern.compile(";([BW])\\[([a-s]{2})\\]");
        // Removing the header and line breaks leaves the move nodes on one line. The pattern only
        // matches a move that is the first property of its node with two letters from a to s, so
        // passes, tt, or nodes with another property before B or W are not counted.
        Matcher moveMatcher = movePattern.matcher(mainNode);

        int moveNumber = 1;
        // 初始化检查器，默认第一手期望黑棋
        String expectedColor = "B";

        // find() runs before the count test, and the loop ends after move 30 or at the first
        // colour out of turn; for example ;B[pd];B[dd] keeps one move, and a game whose first
        // match is W keeps none.
        while (moveMatcher.find() && moveNumber <= 30) {
            String color = moveMatcher.group(1); // 提取颜色 B 或 W
            String point = moveMatcher.group(2); // 提取落点 [cp]

            // 核心逻辑：如果当前落子颜色与期望颜色不符，说明是花式棋谱或逻辑断层，直接跳出循环
            if (!color.equals(expectedColor)) {
                break;
            }

            // 验证通过，保存步数
            gameData.steps.put("step" + moveNumber, point);

            // 切换期望颜色，准备检查下一手
            moveNumber++;
            if (expectedColor.equals("B")) {
                expectedColor = "W";
            } else {
                expectedColor = "B";
            }
        }

        // Only games with all 30 steps go on, since updateDatabase stores step1 to step30.
        if (gameData.steps.size() < 30) return null;
        // Spaces are removed and a space and bar appended before lookup, so the PB value ab c is
        // searched as abc |.
        String paramPB = gameData.PB.replace(" ", "") + " |";
        String paramPW = gameData.PW.replace(" ", "") + " |";
        gameData.bNames = findPlayerName(paramPB);
        gameData.wNames = findPlayerName(paramPW);

        return gameData;
    }


    /**
     * Returns the id of the first player whose search_names contains the given text, which ends in
     * a space and bar, so the name must sit directly before a bar in that column. Returns an empty
     * string for an empty name, no match, or any database error.
     */
    private String findPlayerName(String search_names) {
        DBManager dbManager = DBManager.getInstance(context);
        SQLiteDatabase db = dbManager.getDb("libfiku.so");

        String query = "SELECT id FROM player WHERE search_names LIKE ? LIMIT 1";

        // An empty name arrives as just a space and bar and would match any row containing one, so
        // it returns before querying.
        if (search_names.equals(" |")) return "";

        String id = "";
        try {
            Cursor cursor = db.rawQuery(query, new String[]{"%" + search_names + "%"});
            if (cursor.moveToFirst()) id = cursor.getString(0);
            cursor.close();
        } catch (Exception e) { return ""; }
        return id;
    }


    /**
     * Formats each of the 32 digest bytes as two lowercase hex digits, giving a 64-character
     * token; negative bytes still print as two digits because %02x treats a Byte as unsigned.
     */
    private static String hmacSha256(String key, String data) throws Exception {
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
        sha256_HMAC.init(secret_key);
        byte[] hash = sha256_HMAC.doFinal(data.getBytes("UTF-8"));
        StringBuilder hexString = new StringBuilder();
        for (byte b : hash) {
            hexString.append(String.format("%02x", b));
        }
        return hexString.toString();
    }

    /**
     * The request runs asynchronously, so this method returns before any row is written;
     * completion is signalled only through callback, on success and on both failure paths.
     */
    public void updateDatabase() throws Exception {
        context.getApplicationContext();
        DBManager dbManager = DBManager.getInstance(context);
        SQLiteDatabase db = dbManager.getDb("libfiku.so");

        final String time = String.valueOf(System.currentTimeMillis() / 1000);
        String token = hmacSha256("YOUR_SECRET_KEY", time);

        // 获取上次请求时间、上次游戏ID
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // 0 on first run, so the server is asked from id 0.
        int lastId = prefs.getInt("last_game_id", 0);
        prefs.getString("last_update_date", "");

        // Captured at request time and saved as last_update_date after either a full import or a
        // No data found reply.
        String appDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

        // A separate client with OkHttp defaults, not the one built in the constructor.
        OkHttpClient client = new OkHttpClient();
        Log.d("Time", time);

        HttpUrl url = Objects.requireNonNull(HttpUrl.parse("http://" +
                        ((ReaderApplication) ReaderApplication.getContext()).serverName + ":18000/get_sgf"))
                .newBuilder()
                .addQueryParameter("id", String.valueOf(lastId))
                .build();

        Request request = new Request.Builder()
                .url(url)
                .addHeader("time", time)
                .addHeader("token", token)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                Log.e("ZIP", "请求失败", e);
                // Even on network failure the caller is notified so it can stop waiting; nothing
                // in settings changes.
                if(callback != null){
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onUpdateFinished();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    String body = response.body() != null
                            ? response.body().string()
                            : "";
                    Log.e("ZIP", "响应失败: " + response.code());
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        String errorMessage = jsonObject.optString("error");
                        // No data found saves only the date and leaves last_game_id as it was. Any
                        // other error, or a body that is not JSON, changes nothing in settings.
                        if(errorMessage.equalsIgnoreCase("No data found")){
                            SharedPreferences.Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
                            editor.putString("last_update_date", appDate);
                            editor.apply();
                        }

                    } catch (JSONException e) {
                        Log.e("ZIP", "解析错误信息失败", e);
                    }

                    if(callback != null) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onUpdateFinished();
                            }
                        });
                    }
                    return;
                }

                // The whole zip is held in memory, then read entry by entry; entries not ending in
                // .sgf are skipped unread.
                byte[] zipBytes = response.body().bytes();
                ByteArrayInputStream inputStream = new ByteArrayInputStream(zipBytes);
                ZipInputStream zipInputStream = new ZipInputStream(inputStream);
                ZipEntry entry;

                int maxId = lastId;

                while ((entry = zipInputStream.getNextEntry()) != null) {
                    String fileName = entry.getName();

                    if (fileName.endsWith(".sgf")) {
                        // For example game_123.sgf gives 123.
                        String gameid = fileName.replace(".sgf", "").replace("game_", "");

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int len;
                        // read returns -1 at the end of the current entry, which ends this copy
                        // without touching the next entry.
                        while ((len = zipInputStream.read(buffer)) > 0) {
                            baos.write(buffer, 0, len);
                        }

                        String sgfContent = baos.toString("UTF-8");

                        // 检查 SGF ID 是否重复
                        int currentSgfId = Integer.parseInt(gameid) + 1000000;
                        // Ids are offset by 1000000, so game 123 is sgfId 1000123, and an existing
                        // row with that id means the game is skipped.
                        Cursor cursor = db.rawQuery("SELECT 1 FROM goLibrary WHERE sgfId = ?", new String[]{(currentSgfId)+""});
                        boolean exists = cursor.moveToFirst();
                        cursor.close();

                        if (!exists) {
                            GameData data = extractStepsAndMetadata(sgfContent);

                            if(data != null) {
                                ContentValues values = new ContentValues();
                                values.put("gameid", gameid);
                                values.put("gameData", sgfContent);
                                values.put("date", data.gameDate);
                                values.put("PB", data.PB);
                                values.put("PW", data.PW);
                                values.put("bNames", data.bNames);
                                values.put("wNames", data.wNames);
                                values.put("sgfId", currentSgfId);
                                // All of step1 to step30 are filled, since extractStepsAndMetadata
                                // only returns games with 30 steps.
                                for(int i=1;i<=30;i++) {
                                    values.put("step"+i,data.steps.get("step"+i));
                                }

                                db.insert("goLibrary", null, values);
                                // Games rejected by extractStepsAndMetadata do not raise maxId;
                                // inserted and already stored ones do.
                                maxId = Math.max(maxId, Integer.parseInt(gameid));
                            }
                        } else {
                            maxId = Math.max(maxId, Integer.parseInt(gameid));
                        }
                    }
                }
                zipInputStream.close();

                SharedPreferences.Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
                editor.putString("last_update_date", appDate);
                // maxId starts at the last stored id, so a batch with no entry inserted or already
                // stored keeps it.
                editor.putInt("last_game_id", maxId);
                editor.apply();

                if(callback != null){
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onUpdateFinished();
                        }
                    });
                }
            }
        });
    }
}
