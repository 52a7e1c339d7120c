/*
 * Shows the release notes of a found release and lets the user start a non-local update from it.
 * newInstance parcels the RomInfo into the arguments, and onCreateDialog reads it back and fills a
 * scrolling notes view, falling back to a fixed text when the release has no notes. Confirm asks
 * the listener for startUpdate(false), and cancel only dismisses.
 */
package com.android.update.newui;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.support.model.RomInfo;
import ps.hadara.otaupdate.R;

public class ReleaseNotesDialog extends DialogFragment {

    /**
     * Bundle key written in newInstance and read in onCreateDialog, under the same name the other
     * dialogs use for their own arguments.
     */
    private static String extraKey = "extra_item";
    private UpdateListener listener;

    private RomInfo release;

    public static ReleaseNotesDialog newInstance(RomInfo release) {
        ReleaseNotesDialog releaseNotesDialog = new ReleaseNotesDialog();
        Bundle args = new Bundle();
        args.putParcelable(extraKey, release);

        releaseNotesDialog.setArguments(args);
        return releaseNotesDialog;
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

        View v = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.dialog_update_info, null);

        // The notes go in the label_info view. The scrolling movement method lets long
        // notes scroll inside it.
        TextView notes = v.findViewById(R.id.label_info);
        notes.setMovementMethod(new ScrollingMovementMethod());

        // This is an untyped get with a cast, so it relies on the bundle holding the RomInfo that
        // newInstance put there.
        release = (RomInfo) getArguments().get(extraKey);

        // TextUtils.isEmpty treats null and "" alike, so both show the no_release_notes text.
        if (TextUtils.isEmpty(release.getReleaseNotes())) {
            notes.setText(R.string.no_release_notes);
        } else {
            notes.setText(release.getReleaseNotes());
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

        v.findViewById(R.id.btConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog is dismissed first. The update then starts through the listener.
                dialog.dismiss();

                if (listener != null) {
                    listener.startUpdate(false);
                }
            }
        });
        // Key navigation starts on confirm.
        v.findViewById(R.id.btConfirm).requestFocus();
        return dialog;
    }
}
