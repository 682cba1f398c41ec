package com.galtator.kifu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;

import com.galtator.kifu.Board.JosekiView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start: Robolectric stands in for Android. It installs the game database, opens the launcher
 * activity and performs the steps given in -Dsteps (separated by ';' or new lines) or in the file
 * named by -DstepsFile, printing each screen. Steps: click ID|TEXT[#N], type ID|HINT=TEXT, menu ID,
 * tap SGFPOINT|ID, back, wait MS, view URL, shot FILE.png. Tests reuse it as the host.
 */
@RunWith(RobolectricTestRunner.class)
public class KifuStart {
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    int toasts;

    @Test
    public void start() throws Exception {
        String steps = System.getProperty("steps", "");
        String file = System.getProperty("stepsFile");
        if (file != null) steps = new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
        launch();
        print("start");
        for (String step : steps.split("[;\n]")) {
            if (step.trim().isEmpty()) continue;
            step(step.trim());
            print(step.trim());
        }
    }

    /** Installs libfiku.so where Android puts the app's native libraries, then starts the launcher. */
    public KifuStart launch() throws Exception {
        File lib = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "lib");
        lib.mkdirs();
        Files.copy(Paths.get(System.getProperty("kifu.db", "target/lib/libfiku.so")),
                new File(lib, "libfiku.so").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // A device decodes the packaged sound; Robolectric needs its length to play it. Each sound given is printed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            System.out.println("-> sound");
            return new ShadowMediaPlayer.MediaInfo(150, 0);
        });
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        open(main);
        return this;
    }

    public Activity current() {
        return stack.get(stack.size() - 1).get();
    }

    /** Opens an intent as Android would: an activity of this app is started, another app's intent is printed. */
    void open(Intent intent) throws Exception {
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        String cls = intent.getComponent() != null ? intent.getComponent().getClassName()
                : found.isEmpty() ? null : found.get(0).activityInfo.name;
        if (cls == null || !cls.startsWith(getClass().getPackage().getName())) {
            System.out.println("-> intent for another app: " + intent.getAction() + " " + intent.getData());
            return;
        }
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
        ActivityController<? extends Activity> c =
                Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent);
        stack.add(c);
        c.setup();
        if (stack.size() > 1) stack.get(stack.size() - 2).stop();
        settle();
    }

    public void step(String step) throws Exception {
        String[] p = step.split("\\s+", 2);
        String arg = p.length > 1 ? p[1] : "";
        switch (p[0]) {
            case "click": click(arg); break;
            case "type": {
                String[] a = arg.split("=", 2);
                TextView edit = (TextView) find(a[0].trim());
                edit.setText(a.length > 1 ? a[1] : "");
                edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
                break;
            }
            case "menu": shadowOf(current()).clickMenuItem(id(arg)); break;
            case "tap": tap(arg); break;
            case "back": back(); break;
            case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(arg))); break;
            case "view": open(new Intent(Intent.ACTION_VIEW, Uri.parse(arg))); break;
            case "shot": shot(arg); break;
            default: throw new IllegalArgumentException("unknown step: " + step);
        }
        settle();
    }

    /** A view or a list or grid row, by id name or text; NAME#N is the Nth row of a list or the Nth match. */
    public void click(String name) {
        View v = findOrScroll(name);
        int n = name.contains("#") ? Integer.parseInt(name.substring(name.lastIndexOf('#') + 1)) : 0;
        if (v instanceof AdapterView && name.contains("#")) {
            itemClick((AdapterView<?>) v, n);
            return;
        }
        for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                itemClick(list, list.getPositionForView(row));
                return;
            }
            if (row.isClickable()) break;
        }
        v.performClick();
    }

    /** A row that is off the screen is scrolled to first, as a user would. */
    View findOrScroll(String name) {
        try {
            return find(name);
        } catch (IllegalArgumentException e) {
            List<View> lists = new ArrayList<>();
            for (View root : roots()) lists(root, lists);
            for (View v : lists) {
                AdapterView<?> list = (AdapterView<?>) v;
                for (int i = 0; i < list.getCount(); i++) {
                    if (name.equals(String.valueOf(list.getItemAtPosition(i)))) {
                        list.setSelection(i);
                        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                        return find(name);
                    }
                }
            }
            throw e;
        }
    }

    void lists(View v, List<View> out) {
        if (v instanceof AdapterView && v.isShown()) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) lists(((ViewGroup) v).getChildAt(i), out);
        }
    }

    void itemClick(AdapterView<?> list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    /** A real touch on the board at the place of an SGF point, or in the middle of a view named otherwise. */
    void tap(String name) throws ReflectiveOperationException {
        boolean point = name.matches("[a-z]{2}");
        View v = find(!point ? name : current() instanceof MainActivity ? "sgfView" : "searchSgfView");
        float[] xy = point ? boardXY((JosekiView) v, name) : new float[]{v.getWidth() / 2f, v.getHeight() / 2f};
        // A person's taps are apart: two taps in a row are not taken for a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, xy[0], xy[1], 0));
    }

    /** Where JosekiView draws an SGF point: line n of the shown lines from..to sits at cell * (n - from + 1). */
    static float[] boardXY(JosekiView board, String point) throws ReflectiveOperationException {
        java.lang.reflect.Field from = JosekiView.class.getDeclaredField("from"), to = JosekiView.class.getDeclaredField("to");
        from.setAccessible(true);
        to.setAccessible(true);
        int f = from.getInt(board);
        float cell = Math.min(board.getWidth(), board.getHeight()) / (float) (to.getInt(board) - f + 2);
        return new float[]{cell * (point.charAt(0) - 'a' - f + 1), cell * (point.charAt(1) - 'a' - f + 1)};
    }

    void back() throws Exception {
        List<View> roots = roots();
        View top = roots.get(roots.size() - 1);
        if (top != current().getWindow().getDecorView()) {
            // A popup window or dialog on top takes the back key first.
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return;
        }
        current().onBackPressed();
    }

    /** Runs the main looper and waits for the app's background work, then follows started activities. */
    public void settle() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0; quiet < 2; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!t.isDaemon() && t.isAlive() && t != Thread.currentThread() && !before.contains(t)
                        && !t.getName().startsWith("AsyncTask")) {
                    t.join(10000);
                    busy = true;
                }
            }
            if (busy) {
                Thread.sleep(20);
                quiet = 0;
            } else {
                quiet++;
            }
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            open(next);
            return;
        }
        while (stack.size() > 1 && current().isFinishing()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
            stack.get(stack.size() - 1).restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    int id(String name) {
        int id = current().getResources().getIdentifier(name, "id", current().getPackageName());
        return id != 0 ? id : current().getResources().getIdentifier(name, "id", "android");
    }

    /** The window roots, bottom first: the activity, then any popup windows and dialogs. */
    @SuppressWarnings("unchecked")
    List<View> roots() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object wm = global.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field f = global.getDeclaredField("mViews");
            f.setAccessible(true);
            // Windows added before the current activity's belong to the activities under it.
            List<View> all = new ArrayList<>((List<View>) f.get(wm));
            View decor = current().getWindow().getDecorView();
            all = new ArrayList<>(all.subList(Math.max(all.indexOf(decor), 0), all.size()));
            if (!all.contains(decor)) all.add(0, decor);
            return all;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The view with that id name or text, topmost window first, shown views before hidden ones. */
    public View find(String name) {
        int n = 0;
        if (name.contains("#")) {
            n = Integer.parseInt(name.substring(name.lastIndexOf('#') + 1));
            name = name.substring(0, name.lastIndexOf('#'));
        }
        int id = id(name);
        List<View> found = new ArrayList<>(), hidden = new ArrayList<>();
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) collect(roots.get(i), name, id, found, hidden);
        found.addAll(hidden);
        if (found.isEmpty()) throw new IllegalArgumentException("no view " + name);
        View v = found.get(0);
        if (v instanceof AdapterView) return v;
        return found.get(Math.min(n, found.size() - 1));
    }

    void collect(View v, String name, int id, List<View> found, List<View> hidden) {
        boolean match = (id != 0 && v.getId() == id)
                || (v instanceof TextView && (name.equals(((TextView) v).getText().toString().trim())
                        || name.equals(String.valueOf(((TextView) v).getHint()))));
        if (match) (v.isShown() ? found : hidden).add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), name, id, found, hidden);
        }
    }

    /** Prints the current activity, its title, the texts shown and any new toast. */
    public void print(String step) {
        Activity a = current();
        StringBuilder out = new StringBuilder("== " + step + "\n" + a.getClass().getSimpleName() + " \"" + a.getTitle() + "\"\n");
        for (View root : roots()) texts(root, out);
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        System.out.print(out);
    }

    void texts(View v, StringBuilder out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("  ").append(((TextView) v).getText().toString().replace("\n", " / ")).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The screen as a PNG: the activity window with any popup or dialog drawn centred on it. */
    void shot(String file) throws Exception {
        View decor = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots()) {
            canvas.save();
            canvas.translate((decor.getWidth() - root.getWidth()) / 2f, (decor.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("-> screenshot " + new File(file).getAbsolutePath());
    }
}
