/*
 * Shows a rename dialog for one file. The user types a new base name, and the original extension
 * is kept on a fixed label. On OK the name is checked and handed, with the file, to the shared
 * rename helper. Cancel, and OK after a failed check, both just close the dialog.
 */
package com.fenmeza.shareit.ui.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.fenmeza.shareit.R;
import com.fenmeza.shareit.ui.AppUtils;
import com.fenmeza.shareit.ui.main.MainActivity;

import java.io.File;

public class AlertDialogRename implements AppUtils {

    private MainActivity mainActivity;

    public AlertDialogRename(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void open(String pathForRen) {
        if (pathForRen == null) {
            return;
        }
        File fileForRen = new File(pathForRen);
        String absolutePath = fileForRen.getAbsolutePath();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainActivity);
        View viewInflated = LayoutInflater.from(mainActivity).inflate(R.layout.layout_rename_dialog, null);
        alertDialog.setView(viewInflated);

        AppCompatTextView btn_ok = viewInflated.findViewById(R.id.btn_ok_dial_ren);
        AppCompatTextView btn_cancel = viewInflated.findViewById(R.id.btn_cancel_dial_ren);
        AppCompatEditText et_filename = viewInflated.findViewById(R.id.et_dial_rename);
        AppCompatTextView tv_ext = viewInflated.findViewById(R.id.tv_dial_ext);

        // Names without any dot have no extension to keep; a dot in a folder name is no extension
        int dotIndex = fileForRen.getName().lastIndexOf(".");
        // For photo.jpg, dotIndex is 5 and ext is ".jpg"; it is appended back to whatever base
        // name the user types.
        String ext = dotIndex >= 0 ? fileForRen.getName().substring(dotIndex) : "";
        tv_ext.setText(ext);

        // The hint is the text before the first dot, so photo.jpg suggests "photo".
        et_filename.setHint(fileForRen.getName().split("\\.")[0]);

        AlertDialog dialog = alertDialog.create();

        btn_ok.setOnClickListener(v -> {
            if (et_filename.getText() != null) {
                String filename = et_filename.getText().toString();
                // Dots, slashes and spaces are rejected, so the user can change only the base
                // name, not the extension or the directory.
                if (!filename.equals("") && !filename.contains(".")
                        && !filename.contains("/") && !filename.contains(" ")) {
                    // Rebuilds the parent directory from every segment but the last.
                    // /sdcard/Download/photo.jpg splits to "", sdcard, Download and photo.jpg,
                    // giving /sdcard/Download/; for the input trip the result is
                    // /sdcard/Download/trip.jpg.
                    String[] parts = absolutePath.split("/");
                    StringBuilder result = new StringBuilder();
                    if (parts.length > 1) {
                        for (int i = 0; i < parts.length - 1; i++) {
                            result.append(parts[i]).append("/");
                        }
                    }
                    String finalName = result.toString() + filename + ext;
                    renameFile(mainActivity, fileForRen, finalName);
                } else {
                    Toast.makeText(mainActivity, mainActivity.getResources().getString(R.string.validation), Toast.LENGTH_SHORT).show();
                }
            }
            // Dismissal runs after both outcomes, so a rejected name closes the dialog right after
            // the toast.
            dialog.dismiss();
        });

        btn_cancel.setOnClickListener(v -> dialog.dismiss());

        dialog.setMessage(new StringBuilder());
        dialog.show();
    }
}
