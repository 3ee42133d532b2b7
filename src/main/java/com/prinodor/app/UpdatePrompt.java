/*
 * Shows one update dialog, built in code and reused, that reflects an UpdateManager.State. The
 * caller passes each new state to show. On first use, show builds the view tree; update then
 * rewrites the version, status, progress, notes and primary button from that state. Button clicks
 * and back-press cancellation are reported through Callbacks, and the primary button routes by
 * state.kind to install or retry. The dismissedByAction flag, reset on every show, stops a
 * dismissal that followed an action from also being reported as onLater by the cancel listener.
 */
package com.prinodor.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

final class UpdatePrompt {
    /**
     * Hooks the dialog reports to. onUpdateNow receives the apk and version from the current
     * state. onRetry is sent for both download and check failures.
     */
    interface Callbacks {
        void onUpdateNow(File apk, String version);
        void onLater();
        void onRetry();
    }

    private final Activity activity;
    private final Callbacks callbacks;
    /**
     * Every size, text and layout-direction choice below branches on this flag: the first value is
     * the TV layout, the second the phone layout.
     */
    private final boolean tv;

    private Dialog dialog;
    private UpdateManager.State state;
    /**
     * Set before any dismissal the code itself triggers, and checked by the cancel listener so
     * that onLater fires only for a user cancel such as the back key.
     */
    private boolean dismissedByAction;

    private TextView versionView;
    private TextView statusView;
    private TextView notesView;
    private ProgressBar progress;
    private Button updateButton;
    private Button laterButton;

    UpdatePrompt(Activity activity, Callbacks callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
        this.tv = (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Can be called again with each state change. The dialog and its views are created once, and
     * later calls only refresh them. Resetting dismissedByAction here lets a dialog that was
     * dismissed before still report a later cancel.
     */
    void show(UpdateManager.State newState) {
        state = newState;
        dismissedByAction = false;
        if (dialog == null) {
            create();
        }
        update();
        // Window sizing and the show call happen only when the dialog is not already visible, so a
        // progress refresh does not re-show or resize it.
        if (!dialog.isShowing()) {
            dialog.show();
            applyWindowSize();
        }
        requestFocus();
    }

    void dismissAsLater() {
        dismissedByAction = true;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    void dismiss() {
        dismissedByAction = true;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    void dismissAfterInstall() {
        dismissedByAction = true;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    void setPermissionMessage(String message) {
        if (statusView != null) statusView.setText(message);
    }

    /**
     * Only the label changes. The click handler still routes by state.kind, so in the READY state
     * pressing "Try again" calls onUpdateNow again rather than onRetry.
     */
    void setInstallError(String message) {
        if (statusView != null) statusView.setText(message);
        if (updateButton != null) {
            updateButton.setText("Try again");
            updateButton.setEnabled(true);
        }
    }

    private void create() {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Cancelable so the back key closes it, which goes through the cancel listener below.
        // Touches outside do not close it, so a stray tap cannot be taken as "Later".
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = dip(tv ? 38 : 24);
        content.setPadding(padding, padding, padding, padding);
        content.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView title = new TextView(activity);
        title.setText(tv ? "Koma update available" : "Update available");
        title.setTextColor(Color.WHITE);
        title.setTextSize(tv ? 27 : 21);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        content.addView(title, matchWrap());

        versionView = new TextView(activity);
        versionView.setTextColor(Color.parseColor("#FDB770"));
        versionView.setTextSize(tv ? 19 : 14);
        versionView.setGravity(Gravity.CENTER);
        versionView.setPadding(0, dip(tv ? 12 : 7), 0, dip(tv ? 18 : 12));
        content.addView(versionView, matchWrap());

        statusView = new TextView(activity);
        statusView.setTextColor(Color.parseColor("#E7E7E7"));
        statusView.setTextSize(tv ? 18 : 14);
        statusView.setGravity(Gravity.CENTER);
        statusView.setLineSpacing(0, 1.12f);
        content.addView(statusView, matchWrap());

        // Horizontal style with max 100, so update can set a whole percentage directly.
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#FDB770")));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#3A3A3A")));
        LinearLayout.LayoutParams progressParams = matchWrap();
        progressParams.topMargin = dip(tv ? 20 : 14);
        progressParams.bottomMargin = dip(tv ? 16 : 11);
        content.addView(progress, progressParams);

        notesView = new TextView(activity);
        notesView.setTextColor(Color.parseColor("#BDBDBD"));
        notesView.setTextSize(tv ? 16 : 12.5f);
        notesView.setGravity(Gravity.CENTER);
        notesView.setMaxLines(tv ? 7 : 5);
        notesView.setEllipsize(TextUtils.TruncateAt.END);
        content.addView(notesView, matchWrap());

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(tv ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        buttons.setGravity(Gravity.CENTER);
        int buttonGap = dip(tv ? 18 : 10);
        buttons.setPadding(0, dip(tv ? 28 : 20), 0, 0);

        updateButton = makeButton("Update now", true);
        laterButton = makeButton("Later", false);
        // Kinds other than READY, FAILED and CHECK_FAILED do nothing here. update also disables
        // the button for those kinds.
        updateButton.setOnClickListener(v -> {
            if (state == null) return;
            if (state.kind == UpdateManager.Kind.READY) {
                callbacks.onUpdateNow(state.apk, state.version);
            } else if (state.kind == UpdateManager.Kind.FAILED || state.kind == UpdateManager.Kind.CHECK_FAILED) {
                callbacks.onRetry();
            }
        });
        // The flag is set before dismiss so onLater is reported exactly once, by this handler and
        // not again by the cancel listener.
        laterButton.setOnClickListener(v -> {
            dismissedByAction = true;
            callbacks.onLater();
            dialog.dismiss();
        });

        // On TV the buttons sit side by side with width 0 and weight 1, so they share the row
        // equally. On phones they stack at full width with no weight.
        LinearLayout.LayoutParams updateParams = new LinearLayout.LayoutParams(
                tv ? 0 : LinearLayout.LayoutParams.MATCH_PARENT,
                dip(tv ? 56 : 46),
                tv ? 1f : 0f);
        LinearLayout.LayoutParams laterParams = new LinearLayout.LayoutParams(
                tv ? 0 : LinearLayout.LayoutParams.MATCH_PARENT,
                dip(tv ? 56 : 46),
                tv ? 1f : 0f);
        if (tv) {
            // The gap is split across the two facing margins. For example, at density 2 the TV gap
            // dip(18) is 36 px, giving 18 px on each side.
            updateParams.rightMargin = buttonGap / 2;
            laterParams.leftMargin = buttonGap / 2;
        } else {
            updateParams.bottomMargin = buttonGap;
        }
        buttons.addView(updateButton, updateParams);
        buttons.addView(laterButton, laterParams);
        content.addView(buttons, matchWrap());

        GradientDrawable sheet = new GradientDrawable();
        sheet.setColor(Color.parseColor("#171717"));
        sheet.setCornerRadius(dip(tv ? 18 : 14));
        sheet.setStroke(dip(1), Color.parseColor("#383838"));
        content.setBackground(sheet);

        // The scroll view lets the sheet scroll when long notes or large text make it taller than
        // the screen.
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(scroll);

        dialog.setOnCancelListener(d -> {
            if (!dismissedByAction) callbacks.onLater();
        });
    }

    private void update() {
        // Returns early if called before create has built the views or before any state was given.
        if (state == null || versionView == null) return;
        versionView.setText(state.version.isEmpty() ? "A new Koma release" : "Version " + state.version);

        String status;
        if (state.kind == UpdateManager.Kind.DOWNLOADING) {
            // A total of zero or less means the size is unknown, so an indeterminate bar is shown
            // instead.
            if (state.total > 0) {
                // For example, 5242880 of 10485760 bytes gives 50.0% and "5.0 MB of 10.0 MB".
                // Math.min caps the bar at 100 if downloaded ever exceeds total.
                double pct = Math.min(100d, state.downloaded * 100d / state.total);
                progress.setIndeterminate(false);
                progress.setProgress((int) pct);
                status = String.format(Locale.US, "Downloading… %.1f MB of %.1f MB",
                        state.downloaded / 1048576d, state.total / 1048576d);
            } else {
                progress.setIndeterminate(true);
                status = "Downloading the update…";
            }
        } else if (state.kind == UpdateManager.Kind.READY) {
            progress.setIndeterminate(false);
            progress.setProgress(100);
            status = "Downloaded and verified. Android will ask you to confirm the installation.";
        } else if (state.kind == UpdateManager.Kind.FAILED) {
            progress.setIndeterminate(false);
            progress.setProgress(0);
            status = state.error.isEmpty() ? "The update could not be downloaded." : state.error;
        } else if (state.kind == UpdateManager.Kind.CHECK_FAILED) {
            progress.setIndeterminate(false);
            progress.setProgress(0);
            status = state.error.isEmpty() ? "The update could not be checked." : state.error;
        } else {
            progress.setIndeterminate(false);
            progress.setProgress(0);
            status = "Checking for an update…";
        }
        statusView.setText(status);

        String notes = state.notes == null ? "" : state.notes.trim();
        // Notes longer than 1400 characters are cut to the first 1400 plus an ellipsis. The
        // TextView also limits the lines shown and ellipsizes the end.
        if (notes.length() > 1400) notes = notes.substring(0, 1400) + "…";
        notesView.setText(notes);
        // Hidden when empty, so a null or blank notes value leaves no gap in the layout.
        notesView.setVisibility(notes.isEmpty() ? View.GONE : View.VISIBLE);

        if (state.kind == UpdateManager.Kind.READY) {
            updateButton.setText("Update now");
            updateButton.setEnabled(true);
        } else if (state.kind == UpdateManager.Kind.FAILED
                || state.kind == UpdateManager.Kind.CHECK_FAILED) {
            updateButton.setText("Try again");
            updateButton.setEnabled(true);
        } else {
            updateButton.setText("Update now");
            updateButton.setEnabled(false); // nothing ready to install yet
        }
    }

    private Button makeButton(String label, boolean primary) {
        Button button = new Button(activity);
        button.setText(label);
        button.setTextSize(tv ? 18 : 15);
        button.setTextColor(primary ? Color.parseColor("#171717") : Color.WHITE);
        button.setAllCaps(false);
        button.setFocusable(true);
        // Touch-mode focus is allowed only on TV, where the D-pad needs focus to move between
        // buttons. On phones, taps act without first focusing.
        button.setFocusableInTouchMode(tv);
        button.setBackgroundTintList(ColorStateList.valueOf(
                Color.parseColor(primary ? "#FDB770" : "#343434")));
        return button;
    }

    private void applyWindowSize() {
        Window window = dialog.getWindow();
        if (window == null) return;
        // A transparent window background lets the rounded corners of the sheet show, instead of a
        // rectangular dialog frame behind them.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // The width is a fraction of the screen, truncated. For example, a 1080 px phone screen
        // gives (int) 993.6 = 993 px.
        params.width = (int) (screenWidth * (tv ? 0.72 : 0.92));
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        params.dimAmount = 0.72f;
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setAttributes(params);
    }

    private void requestFocus() {
        // Only the TV layout needs explicit focus. Actionable states focus the primary button, and
        // the others focus "Later", since the primary button is disabled then.
        if (!tv || updateButton == null || dialog == null) return;
        final View target = (state != null
                && (state.kind == UpdateManager.Kind.READY
                || state.kind == UpdateManager.Kind.FAILED
                || state.kind == UpdateManager.Kind.CHECK_FAILED))
                ? updateButton
                : laterButton;
        // Posting runs the request after the view is laid out. The decor view takes focus first so
        // the window itself is focusable before the button asks.
        target.post(() -> {
            Window window = dialog.getWindow();
            if (window != null) {
                window.getDecorView().setFocusableInTouchMode(true);
                window.getDecorView().requestFocus();
            }
            target.requestFocus();
        });
        // A second request 150 ms later re-applies focus if something takes it during the dialog's
        // first frames.
        target.postDelayed(target::requestFocus, 150L);
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int dip(int value) {
        // Converts dp to pixels, rounding half up. For example, at density 2.75, dip(14) =
        // round(38.5) = 39.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
