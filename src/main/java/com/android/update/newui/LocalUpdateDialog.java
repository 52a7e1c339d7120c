/*
 * Shows the path of a local update file and lets the user start that update, or retry the search
 * when no file was found. newInstance stores the path in the argument bundle, and onCreateDialog
 * reads it back and picks one of two layouts by comparing it with the no_local_update string. The
 * confirm button then calls either selectLocalUpdate (retry layout) or startUpdate(true) (path
 * layout) on the listener. The cancel button only dismisses.
 */
package com.android.update.newui;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ps.hadara.otaupdate.R;

public class LocalUpdateDialog extends DialogFragment {
    /**
     * Bundle key written by newInstance and read back by onCreateDialog.
     */
    private static String extraKey = "extra_item";

    /**
     * Comes from setListener before the dialog is shown, or else from the activity in
     * onCreateDialog. The activity must then implement UpdateListener, or the cast throws
     * ClassCastException.
     */
    private UpdateListener listener;

    private String path;

    public static LocalUpdateDialog newInstance(String path) {
        LocalUpdateDialog localUpdateDialog = new LocalUpdateDialog();
        Bundle args = new Bundle();
        args.putString(extraKey, path);

        localUpdateDialog.setArguments(args);
        return localUpdateDialog;
    }

    public void setListener(UpdateListener listener){
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog restored after recreation gets no setListener call: its activity is the listener.
        if (listener == null) {
            listener = (UpdateListener) getActivity();
        }
        // The layout is shared with the other update dialogs, so this dialog fills in or hides its
        // title, subtitle, label and buttons itself.
        View v = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.dialog_update_info, null);

        TextView title = v.findViewById(R.id.title);
        title.setText(R.string.title_local_update);
        TextView subtitle = v.findViewById(R.id.subTitle1);

        TextView pathLabel = v.findViewById(R.id.label_info);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) pathLabel.getLayoutParams();
        // The label's params are switched to wrap-content height so that a long path can take
        // several lines, and are then applied to the label's parent layout.
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        ((LinearLayout)pathLabel.getParent()).setLayoutParams(layoutParams);

        final Button confirm = v.findViewById(R.id.btConfirm);
        // The path must be non-null, because the equals call below throws on null.
        path = getArguments().getString(extraKey);
        Log.i("LocalUpdateDialog", "path = "+path);
        // The path also serves as a message. When it equals the no_local_update text, that text
        // becomes the subtitle, the path label is hidden and confirm turns into a try-again
        // button.
        if (path.equals(getString(R.string.no_local_update))) {
            subtitle.setText(path);
            pathLabel.setVisibility(View.GONE);
            confirm.setText(R.string.try_again_label);
        } else {
            subtitle.setText(R.string.subtitle_local_info);
            pathLabel.setText(path);
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Dialog_Alert);
        builder.setView(v);
        final AlertDialog dialog = builder.create();

        v.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the listener acts, so any screen the listener
                // opens is not shown under this dialog.
                dialog.dismiss();
                if (listener != null) {
                    // The mode is read back from the button's text. A confirm that shows
                    // try_again_label asks the listener to look for a local file again, and any
                    // other confirm starts the local update.
                    if (confirm.getText().equals(getString(R.string.try_again_label))) {
                        listener.selectLocalUpdate();
                    } else {
                        listener.startUpdate(true);
                    }
                }
            }
        });
        confirm.requestFocus();
        return dialog;
    }
}
