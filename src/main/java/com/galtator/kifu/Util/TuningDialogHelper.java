/*
 * Watches the engine's streamed log text and drives a progress dialog for GPU tuning that the user
 * cannot cancel. processLog appends each chunk to one shared buffer. A start phrase opens the
 * dialog through show. While the dialog is showing, stage headers reset the bar and cycle its
 * tint, progress lines move the bar, and a saving line changes the status text. Consumed text is
 * cut from the front of the buffer so later searches see only unread text, and all view work runs
 * on the UI thread.
 */
package com.galtator.kifu.Util;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.galtator.kifu.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TuningDialogHelper {
    private final Activity activity;
    private AlertDialog dialog;
    private TextView tvStatus;
    private ProgressBar progressBar;

    // --- Cycle Color Variables ---
    private final List<Integer> colorList;
    /**
     * Index into colorList for the current bar tint; it advances modulo the list size, so with
     * five colors it runs 0 to 4 and then wraps to 0.
     */
    private int colorIndex = 0;

    // --- Parsing Logic Variables ---
    private final Pattern progressPattern = Pattern.compile("Tuning\\s+(\\d+)/(\\d+)");
    /**
     * Both patterns are run against the whole buffer rather than a single chunk, so a header split
     * across two processLog calls still matches once the second part arrives.
     */
    private final Pattern newStagePattern = Pattern.compile("Testing\\s+(\\d+)\\s+different configs");
    /**
     * Holds text not yet consumed; it is appended and trimmed both in the calling thread and
     * inside the runnable posted to the UI thread.
     */
    private final StringBuffer logBuffer = new StringBuffer();

    public TuningDialogHelper(Activity activity) {
        this.activity = activity;
        colorList = new ArrayList<>();
        colorList.add(Color.parseColor("#2196F3")); // Blue
        colorList.add(Color.parseColor("#4CAF50")); // Green
        colorList.add(Color.parseColor("#FF9800")); // Orange
        colorList.add(Color.parseColor("#9C27B0")); // Purple
        colorList.add(Color.parseColor("#F44336")); // Red
    }

    public void show() {
        activity.runOnUiThread(() -> {
            // Returns early when the activity is finishing or destroyed, where a dialog can no
            // longer be attached, and when a dialog is already up, so repeated start lines never
            // stack dialogs.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (dialog != null && dialog.isShowing()) return;

            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_tuning, null);
            tvStatus = view.findViewById(R.id.tvTuningStatus);
            progressBar = view.findViewById(R.id.pbTuning);

            // 初始化進度條顏色
            updateProgressBarColor();

            // setCancelable(false) stops back presses and outside taps from closing it, leaving
            // the terminate button as the only user exit.
            dialog = new AlertDialog.Builder(activity)
                    .setView(view)
                    .setCancelable(false)
                    .setNegativeButton(activity.getString(R.string.terminate_gpu_test), (di, i) -> terminateGpuTuning())
                    .create();

            dialog.show();
        });
    }

    public void dismiss() {
        activity.runOnUiThread(() -> {
            if (dialog != null && dialog.isShowing() && !activity.isFinishing()) {
                dialog.dismiss();
            }
            // The buffer is cleared even when no dialog was showing, so leftover text cannot match
            // during the next tuning session.
            logBuffer.setLength(0);
        });
    }

    public void processLog(String rawLog) {
        // Line breaks are removed so chunks join into one string; "Tuning 3/10\nTuning 4/10"
        // becomes "Tuning 3/10Tuning 4/10", and both progress matches are still found.
        String cleanLog = rawLog.replace("\n", "").replace("\r", "");
        logBuffer.append(cleanLog);
        String fullContent = logBuffer.toString();

        // Trigger 1: Start
        if (fullContent.contains("Performing autotuning") || fullContent.contains("No existing tuning parameters")) {
            show();
            // show only posts its work, so clearing here drops the start phrase and keeps the next
            // call from triggering show again.
            logBuffer.setLength(0);
            return;
        }

        if (dialog == null || !dialog.isShowing()) {
            // Before the dialog is up only a tail is kept: at 650 characters the first 450 are
            // deleted, leaving 200, which is enough to hold a start phrase split across chunks.
            if (logBuffer.length() > 500) {
                logBuffer.delete(0, logBuffer.length() - 200);
            }
            return;
        }

        activity.runOnUiThread(() -> {
            // The buffer is read when the runnable runs, so it may already include text appended
            // by later calls.
            String content = logBuffer.toString();

            // --- Trigger 1: 新階段 (Testing X different configs) ---
            Matcher newStageMatcher = newStagePattern.matcher(content);
            // A stage header takes precedence; progress lines in the same buffer are left for a
            // later pass.
            if (newStageMatcher.find()) {
                // Fallback maximum used if the digits cannot be parsed, for example a run too long
                // for an int.
                int totalConfigs = 100;
                try {
                    totalConfigs = Integer.parseInt(newStageMatcher.group(1));
                } catch (NumberFormatException | NullPointerException ignored) {}

                // [Cycle] 進入新階段時，切換到下一個顏色
                cycleNextColor();

                if (progressBar != null) {
                    progressBar.setMax(totalConfigs);
                    progressBar.setProgress(0);
                }
                if (tvStatus != null) {
                    tvStatus.setText(activity.getString(R.string.init_test_group, totalConfigs));
                }
                // Only text through the end of the header is removed, so any following progress
                // text stays for the next call.
                logBuffer.delete(0, newStageMatcher.end());
                return;
            }

            // --- Trigger 2: 間歇性回報 (Tuning X/Y) ---
            Matcher progressMatcher = progressPattern.matcher(content);
            boolean found = false;
            int current = -1;
            int total = -1;
            int lastMatchEnd = -1;

            // Every match is scanned and the last valid one wins, so "Tuning 3/40 ... Tuning 7/40"
            // sets progress to 7 and deletes through the second match.
            while (progressMatcher.find()) {
                try {
                    current = Integer.parseInt(progressMatcher.group(1));
                    total = Integer.parseInt(progressMatcher.group(2));
                    lastMatchEnd = progressMatcher.end();
                    found = true;
                } catch (NumberFormatException | NullPointerException ignored) {}
            }

            if (found && current != -1 && total != -1) {
                if (progressBar != null) {
                    // The maximum is reset when a report's total differs from the current maximum,
                    // which also covers a report arriving without a preceding header.
                    if (progressBar.getMax() != total) {
                        progressBar.setMax(total);
                    }
                    progressBar.setProgress(current);
                }

                if (tvStatus != null) {
                    tvStatus.setText(activity.getString(R.string.testing_config_progress, current, total));
                }

                logBuffer.delete(0, lastMatchEnd);
            }
            else if (content.contains("Saving results")) {
                if (tvStatus != null) {
                    tvStatus.setText(activity.getString(R.string.saving_optimized_result));
                }
                logBuffer.setLength(0);
            }
            else {
                // Unmatched text is kept bounded with the same rule: above 500 characters only the
                // last 200 remain.
                if (logBuffer.length() > 500) {
                    logBuffer.delete(0, logBuffer.length() - 200);
                }
            }
        });
    }

    // === 輔助方法 ===

    // 切換到下一個顏色
    private void cycleNextColor() {
        // Steps to the next tint with wraparound, so index 4 of five colors goes to 0.
        colorIndex = (colorIndex + 1) % colorList.size();
        updateProgressBarColor();
    }

    // 更新進度條顏色
    private void updateProgressBarColor() {
        // progressBar is null until show inflates the view, which is why show applies the tint
        // after finding the views.
        if (progressBar != null) {
            int newColor = colorList.get(colorIndex);
            progressBar.setProgressTintList(ColorStateList.valueOf(newColor));
        }
    }

    private void terminateGpuTuning() {
        // Turns off the ai_enabled flag in the "Katago" preferences; apply writes it in the
        // background, and the process exits 1500 ms later, after the toast is shown.
        activity.getSharedPreferences("Katago", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("ai_enabled", false)
                .apply();

        Toast.makeText(activity, activity.getString(R.string.gpu_tuning_terminated_restart), Toast.LENGTH_LONG).show();

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (dialog != null) dialog.dismiss();
            // finishAffinity closes the task's activities and System.exit then ends the process,
            // so the next launch starts from scratch.
            activity.finishAffinity();
            System.exit(0);
        }, 1500);
    }
}
