/*
 * Shows a yes/no confirmation as a system-alert window built on the application context, with the
 * text passed to the constructor as its content. The constructor builds and wires the dialog and
 * then calls permission(). On API 23 and up without overlay permission, that call opens the
 * overlay-permission settings screen and leaves the dialog hidden. Otherwise it shows the dialog
 * at once. Yes runs the subclass's onSetPositiveButton and then dismisses; no and back only
 * dismiss.
 */
package com.evmero.netstream;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.evmero.common.TypeFaceUtils;
import com.evmero.ftatif.FTAApplicationp;
import com.evmero.tiftuner.R;

public abstract class SureDialog {
    private Dialog mDialog;
    private String showContent;

    SureDialog(String strContent) {
        this.showContent = strContent;

        // The owner is the application context, not an activity, so the window needs the
        // system-alert type set below. The back key is handled here because setCancelable(false)
        // stops the default cancel.
        mDialog = new Dialog(FTAApplicationp.getAppContext(), R.style.MyDialog) {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        dismissDialog();
                        break;
                }

                return super.onKeyDown(keyCode, event);
            }
        };
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnShowListener(di -> onShowEvent());
        mDialog.setOnDismissListener(di -> onDismissEvent());
        mDialog.setContentView(R.layout.sure_dialog);

        Window dWindow = mDialog.getWindow();
        if (dWindow != null) {
            WindowManager.LayoutParams params = dWindow.getAttributes();
            // Zero dim amount with FLAG_DIM_BEHIND leaves the content behind the dialog
            // undarkened.
            params.dimAmount = 0f;
            dWindow.setAttributes(params);

            dWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dWindow.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

            // Views are looked up after setContentView, so this call must stay after the content
            // view is set.
            dialogInit(dWindow);
        }

        permission();
    }

    private void permission() {
        // From API 23 an overlay window needs a user grant. Without it, settings are opened with
        // NEW_TASK, which is required when starting from a non-activity context, and this call
        // shows nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(FTAApplicationp.getAppContext())) {
                Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                FTAApplicationp.getAppContext().startActivity(intent);
            } else {
                // The isShowing guard prevents a second show of the same dialog.
                if (!isShowing()) {
                    mDialog.show();
                }
            }
        } else {
            if (!isShowing()) {
                mDialog.show();
            }
        }
    }

    private void dialogInit(Window dWindow) {
        Button no = dWindow.findViewById(R.id.no);
        no.setText(R.string.no);
        no.setTextColor(Color.WHITE);

        Button yes = dWindow.findViewById(R.id.yes);
        yes.setText(R.string.yes);
        yes.setTextColor(Color.WHITE);
        TextView title = dWindow.findViewById(android.support.v4.R.id.title);
        title.setTextColor(Color.YELLOW);

        TextView content = dWindow.findViewById(R.id.content);
        content.setText(showContent);
        // Focus starts on yes so key navigation begins at the positive choice.
        yes.setFocusable(true);
        yes.requestFocus();
        yes.setFocusableInTouchMode(true);
        no.setOnClickListener(v -> dismissDialog());
        // The callback runs before dismissal, so the dialog is still showing while the subclass
        // acts.
        yes.setOnClickListener(v -> {
            onSetPositiveButton();
            dismissDialog();
        });

        TypeFaceUtils.setTypeFace(no);
        TypeFaceUtils.setTypeFace(yes);
        TypeFaceUtils.setTypeFace(content);
        TypeFaceUtils.setTypeFace(title);
    }

    private void onShowEvent() {

    }

    private void onDismissEvent() {

    }

    public abstract void onSetPositiveButton();

    /**
     * The null and showing check makes repeated calls harmless.
     */
    void dismissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * True only when the dialog exists and is currently visible.
     */
    boolean isShowing() {
        if ((mDialog != null && mDialog.isShowing())) {
            return mDialog.isShowing();
        }
        return false;
    }
}
