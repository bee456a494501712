/*
 * Builds the app's AlertDialogs on a MainActivity: sort order, delete, per-file options, rename,
 * naming a fresh recording, setting a recording as a system sound, and choosing the recordings
 * folder. The dialogs share state through VoxApp, reading and writing its settings, currentPath,
 * currentDirectory and folderEntries, and after a change they reload the recording list through
 * the app and refresh the activity's fragments. Several dialogs hand off to one another: file
 * options opens rename or delete, and the new-recording dialog and delete mode 3 can reopen each
 * other on cancel. Each dialog has its title divider tinted right after it is shown.
 */
package com.dralafen.recorder;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvania.core.BaseActivity;

import java.io.File;
import java.util.ArrayList;

public class RecordingDialogs {
    /**
     * Cast to MainActivity inside every show method, so it must be one even though the type only
     * requires a BaseActivity.
     */
    BaseActivity context;
    /**
     * Source of the shared state: settings, the loaded path and the folder browser's directory and
     * entries.
     */
    VoxApp app;

    public RecordingDialogs(VoxApp app, BaseActivity context) {
        this.app = app;
        this.context = context;
    }

    /**
     * Finds the framework's title divider by resource name and paints it blue. It needs the
     * dialog's views, so callers run it after show; where the theme has no such view the lookup
     * fails and the exception is swallowed, leaving the dialog untouched.
     */
    public static void tintTitleDivider(AlertDialog dialog) {
        try {
            Resources res = dialog.getContext().getResources();
            int titleDividerId = res.getIdentifier("titleDivider", "id", "android");
            View titleDivider = dialog.getWindow().getDecorView().findViewById(titleDividerId);
            titleDivider.setBackgroundColor(ContextCompat.getColor(dialog.getContext(), R.color.Blue));
        } catch (Exception e) {
        }
    }

    /**
     * Tapping a row only moves the radio check, since its listener is empty; the Ascending and
     * Descending buttons read the checked row and store it as sortOrder with sortDir 0 or 1. For
     * example, checking Size and pressing Descending stores sortOrder 2 and sortDir 1, saves the
     * settings and refreshes the list, player and settings summary.
     */
    public void showSortDialog() {
        final MainActivity activity = (MainActivity) context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.sort_recs_by);
        // Item order must match the sortOrder codes written below: 0 date, 1 name, 2 size, 3
        // duration.
        builder.setSingleChoiceItems(new CharSequence[]{
                context.getString(R.string.date), context.getString(R.string.name),
                context.getString(R.string.size), context.getString(R.string.duration)
        }, app.settings.getSortType(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(R.string.ascending, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog passed in is the sort dialog itself, whose list view holds the radio
                // check.
                AlertDialog sortDialog = (AlertDialog) dialog;
                // With nothing checked, getCheckedItemPosition returns -1, which falls to the
                // default case and sorts by date.
                switch (sortDialog.getListView().getCheckedItemPosition()) {
                    case 1:
                        app.settings.sortOrder = 1;
                        break;
                    case 2:
                        app.settings.sortOrder = 2;
                        break;
                    case 3:
                        app.settings.sortOrder = 3;
                        break;
                    default:
                        app.settings.sortOrder = 0;
                        break;
                }
                // 0 marks ascending here and 1 descending in the other button; the onShow code
                // below reads the same values to highlight a button.
                app.settings.sortDir = 0;
                // The new order is saved before the list is reloaded; then the player and the
                // settings page's sort summary are refreshed.
                app.settings.saveSettings();
                activity.app.reloadRecordings();
                activity.playerFragment.refreshPlayer();
                activity.settingsFragment.updateSortSummary();
                dialog.cancel();
            }
        });
        builder.setNegativeButton(R.string.descending, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog sortDialog = (AlertDialog) dialog;
                switch (sortDialog.getListView().getCheckedItemPosition()) {
                    case 1:
                        app.settings.sortOrder = 1;
                        break;
                    case 2:
                        app.settings.sortOrder = 2;
                        break;
                    case 3:
                        app.settings.sortOrder = 3;
                        break;
                    default:
                        app.settings.sortOrder = 0;
                        break;
                }
                app.settings.sortDir = 1;
                app.settings.saveSettings();
                activity.app.reloadRecordings();
                activity.playerFragment.refreshPlayer();
                activity.settingsFragment.updateSortSummary();
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();

        // Button icons and colours are set on show, because getButton only returns the buttons
        // once the dialog has been shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Drawable drawableAsc = ContextCompat.getDrawable(app, R.drawable.ic_asc);
                // setCompoundDrawables uses the drawable's own bounds, so they are set by hand,
                // shifted left by a tenth of the width: a 24-pixel icon gets left -2 and right 21,
                // since the casts truncate -2.4 and 21.6 toward zero.
                drawableAsc.setBounds((int) (drawableAsc.getIntrinsicWidth() * -0.1), 0, (int) (drawableAsc.getIntrinsicWidth() * 0.9), drawableAsc.getIntrinsicHeight());

                Drawable drawableAscOn = ContextCompat.getDrawable(app, R.drawable.ic_asc_on);
                drawableAscOn.setBounds((int) (drawableAscOn.getIntrinsicWidth() * -0.1), 0, (int) (drawableAscOn.getIntrinsicWidth() * 0.9), drawableAscOn.getIntrinsicHeight());

                Drawable drawableDesc = ContextCompat.getDrawable(app, R.drawable.ic_desc);
                drawableDesc.setBounds((int) (drawableDesc.getIntrinsicWidth() * -0.1), 0, (int) (drawableDesc.getIntrinsicWidth() * 0.9), drawableDesc.getIntrinsicHeight());

                Drawable drawableDescOn = ContextCompat.getDrawable(app, R.drawable.ic_desc_on);
                drawableDescOn.setBounds((int) (drawableDescOn.getIntrinsicWidth() * -0.1), 0, (int) (drawableDescOn.getIntrinsicWidth() * 0.9), drawableDescOn.getIntrinsicHeight());

                Button descButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                descButton.setCompoundDrawables(drawableDesc, null, null, null);

                Button ascButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                ascButton.setCompoundDrawables(drawableAsc, null, null, null);

                // The button for the stored direction gets red text and the filled icon, the other
                // grey text and the plain icon set above.
                if (app.settings.sortDir == 0) {
                    ascButton.setTextColor(app.loadColor(R.color.RedAccent));
                    descButton.setTextColor(app.loadColor(R.color.grey_txt_sort));
                    ascButton.setCompoundDrawables(drawableAscOn, null, null, null);
                } else {
                    descButton.setTextColor(app.loadColor(R.color.RedAccent));
                    ascButton.setTextColor(app.loadColor(R.color.grey_txt_sort));
                    descButton.setCompoundDrawables(drawableDescOn, null, null, null);
                }
            }
        });

        dialog.show();
        tintTitleDivider(dialog);
    }

    /**
     * Mode 1 deletes a file picked from the file options and mode 3 deletes a recording whose
     * naming was cancelled; any other mode returns before a dialog is built, so nothing is shown.
     */
    public void showDeleteDialog(final int mode, final String path) {
        final MainActivity activity = (MainActivity) context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.are_you_sure_q);

        if (mode == 1 || mode == 3)
            builder.setMessage(R.string.delete_recording_q);
        else
            return;

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // In mode 3 the Cancel button reopens the naming dialog.
                if (mode == 3) {
                    new RecordingDialogs(app, activity).showNewRecordingDialog();
                }
                dialog.cancel();
            }
        }).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean isCurrentPath = false;

                if (mode == 1) {

                    activity.app.deleteRecordingFile(path);

                    // Only mode 1 checks whether the deleted file was the one loaded; if so,
                    // selectFirstIfEmpty and updatePlayerUi run once the list has been reloaded.
                    if (path.equals(app.currentPath))
                        isCurrentPath = true;

                } else if (mode == 3) {

                    activity.app.deleteRecordingFile(path);
                    // Deleting a fresh recording steps the recording counter back by one and
                    // stores it under LastRecordingNumber, then updates the recorder buttons.
                    activity.app.settings.lastRecordingNumber--;
                    activity.app.settings.putIntSetting("LastRecordingNumber", activity.app.settings.lastRecordingNumber);
                    activity.recorderFragment.updateButtons();
                }

                // The list is reloaded in both modes, and the player refreshed last, after any
                // change of the loaded file.
                activity.app.reloadRecordings();
                if (isCurrentPath) {
                    app.selectFirstIfEmpty();
                    activity.updatePlayerUi();
                }
                activity.playerFragment.refreshPlayer();

                dialog.cancel();
            }
        });

        final AlertDialog deleteDialog = builder.create();
        deleteDialog.show();
        tintTitleDivider(deleteDialog);
    }

    /**
     * Row index picks the action: 0 share, 1 rename, 2 delete, 3 open with, 4 set as. Rename and
     * delete are refused with a toast while the file is playing.
     */
    public void showFileOptionsDialog(final Recording recording) {
        CharSequence[] commands = new CharSequence[]{
                context.getString(R.string.share_send), context.getString(R.string.rename), context.getString(R.string.delete),
                context.getString(R.string.open_with), context.getString(R.string.set_as)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(recording.fileName);
        builder.setItems(commands, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity activity = (MainActivity) context;
                if (which == 0) {
                    ArrayList<String> files = new ArrayList<>();
                    files.add(recording.path);
                    activity.app.shareFiles(files, activity);
                } else if (which == 1) { // rename
                    if (app.isNotCurrentlyPlaying(recording.path)) showRenameDialog(recording.path);
                    else app.showShortToastAndVibrate(R.string.stop_play_file_first);
                } else if (which == 2) { // delete
                    if (app.isNotCurrentlyPlaying(recording.path)) showDeleteDialog(1, recording.path);
                    else app.showShortToastAndVibrate(R.string.stop_play_file_first);
                } else if (which == 3) { // open with
                    activity.app.openFile(recording.path);
                } else if (which == 4) { // set as
                    // Set as only stores the recording in app.lastRecording and asks the activity
                    // for write-settings access; this dialog does not call showSetAsDialog itself.
                    app.lastRecording = recording;
                    activity.ensureWriteSettings();
                }
            }
        });

        final AlertDialog fileOptionsDialog = builder.create();
        fileOptionsDialog.show();
        tintTitleDivider(fileOptionsDialog);
    }

    /**
     * Edits the name without its extension, prefilled and fully selected, and keeps the extension
     * on rename. The positive button given to the builder does nothing; the real handler is
     * attached on show, because a builder listener would close the dialog even when the name is
     * rejected.
     */
    public void showRenameDialog(final String path) {
        LinearLayout layout = new LinearLayout(context);
        final AppCompatEditText input = new AppCompatEditText(context);
        // recording is built from the path only to split it into base name and extension.
        final Recording recording = new Recording(path);
        final String baseName = recording.getNameWithoutExtension();

        final MainActivity activity = (MainActivity) context;

        input.setId(0);
        layout.addView(input);
        input.setHint(R.string.enter_new_name);
        input.setText(baseName);
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The field capitalises the first letter of each sentence.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        layout.setPadding(
                app.dpToPx(12), // Left
                app.dpToPx(24), // Top
                app.dpToPx(12), // Right
                app.dpToPx(24)  // Bottom
        );

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.rename_recording);
        builder.setView(layout);
        builder.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog renameDialog = builder.create();
        renameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = renameDialog.getButton(DialogInterface.BUTTON_POSITIVE);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        File f = new File(path);
                        String newName = input.getText().toString();
                        // The target keeps the folder and extension: renaming /sdcard/Rec/Voice
                        // 3.m4a to Talk gives /sdcard/Rec/Talk.m4a.
                        File f2 = new File(f.getParent() + "/" + newName + "." + recording.getFileExtension());

                        // An existing file blocks the rename unless it is the source itself, so
                        // confirming the unchanged name passes and just closes the dialog after a
                        // refresh.
                        if (!f2.getPath().equals(f.getPath()) && f2.exists()) {
                            app.showShortToastAndVibrate(R.string.file_already_exists);

                        } else if (newName.length() > 0) {
                            // A name the folder refuses keeps the dialog open, as an empty one
                            // does.
                            if (!baseName.equals(newName) && !f.renameTo(f2)) {
                                app.showShortToastAndVibrate(R.string.enter_new_name);
                                return;
                            }

                            // If the renamed file is the loaded one, the app loads it again by its
                            // new path and the player screen is updated.
                            if (f.getPath().equals(app.currentPath)) {
                                app.loadPath(f2.getPath());
                                activity.updatePlayerUi();
                            }

                            activity.app.reloadRecordings();
                            activity.playerFragment.refreshPlayer();
                            renameDialog.dismiss();
                        } else {
                            // An empty name is refused with the same prompt and the dialog stays
                            // open.
                            app.showShortToastAndVibrate(R.string.enter_new_name);
                        }

                    }
                });
            }
        });

        // The keyboard's action key presses the positive button, so it runs the same checks;
        // returning true consumes the event.
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Button button = renameDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.performClick();

                return true;
            }
        });

        renameDialog.show();
        tintTitleDivider(renameDialog);

        // Selecting the whole name after show lets typing replace it at once.
        input.setSelection(0, baseName.length());
        renameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Names the file that findLatestFile returns, using the same rename rules as showRenameDialog.
     * Any exception while building the dialog is printed and no dialog appears.
     */
    public void showNewRecordingDialog() {
        try {
            final MainActivity activity = (MainActivity) context;

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);

            final AppCompatEditText input = new AppCompatEditText(context);
            final String latestPath = activity.app.findLatestFile();
            // baseName comes from latestPath, the file captured when the dialog opened, not when
            // Create is tapped.
            final Recording recording = new Recording(latestPath);
            final String baseName = recording.getNameWithoutExtension();

            input.setId(0);
            layout.addView(input);
            input.setHint(R.string.enter_new_name);
            input.setText(baseName);
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            layout.setPadding(
                    app.dpToPx(12), // Left
                    app.dpToPx(24), // Top
                    app.dpToPx(12), // Right
                    app.dpToPx(24)  // Bottom
            );

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.recording_name);
            builder.setView(layout);
            builder.setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            final AlertDialog newRecDialog = builder.create();

            newRecDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    Button button = newRecDialog.getButton(DialogInterface.BUTTON_POSITIVE);

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            File f = new File(latestPath);
                            String newName = input.getText().toString();
                            File f2 = new File(f.getParent() + "/" + newName + "." + recording.getFileExtension());

                            // A name taken by another file, or an empty one, is refused with a
                            // toast and the dialog stays open.
                            if (!f2.getPath().equals(f.getPath()) && f2.exists()) {
                                app.showShortToastAndVibrate(R.string.file_already_exists);

                            } else if (newName.length() > 0) {
                                // Same rule as rename: an unchanged name leaves the file as is,
                                // and a name the folder refuses keeps the dialog open.
                                if (!baseName.equals(newName) && !f.renameTo(f2)) {
                                    app.showShortToastAndVibrate(R.string.enter_new_name);
                                    return;
                                }

                                activity.app.reloadRecordings();
                                activity.app.selectFirstIfEmpty();
                                activity.updatePlayerUi();
                                activity.playerFragment.refreshPlayer();

                                newRecDialog.dismiss();

                                // The latest file is looked up again instead of reusing
                                // latestPath, which a changed name has moved; the result is
                                // loaded, passed to the media scanner, and the pager turns to page
                                // 1.
                                String path = app.findLatestFile();
                                if (path != null && path.length() > 0) {
                                    app.loadPath(path);
                                    app.notifyMediaScanner(path);
                                }

                                activity.viewPager.setCurrentItem(1, true);

                            } else {
                                app.showShortToastAndVibrate(R.string.enter_new_name);
                            }

                        }
                    });
                }
            });

            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    Button button = newRecDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    button.performClick();
                    return true;
                }
            });

            // A cancel, from the Cancel button or the back key, offers to delete the latest file
            // through delete mode 3. The Create path closes with dismiss, which does not fire this
            // listener.
            newRecDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (dialog != null) dialog.dismiss();
                    String path = app.findLatestFile();
                    if (path != null && path.length() > 0)
                        new RecordingDialogs(activity.app, activity).showDeleteDialog(3, path);
                }
            });

            newRecDialog.show();
            tintTitleDivider(newRecDialog);

            input.setSelection(0, baseName.length());
            newRecDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the file in the media store and makes it the default sound of the chosen kind: 0
     * ringtone, 1 alarm, 2 notification. The row is flagged as ringtone, alarm, notification and
     * music whatever is chosen, and setActualDefaultRingtoneUri writes a system setting, which
     * needs the write-settings permission.
     */
    public void showSetAsDialog(final Recording recording) {
        CharSequence[] items = new CharSequence[]
                {
                        context.getString(R.string.ringtone),
                        context.getString(R.string.alarm),
                        context.getString(R.string.notification)
                };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(app.loadString(R.string.set_as));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity activity = (MainActivity) context;

                // The values describe the recording for the media store; DATA is its file path,
                // which also keys the delete below.
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, recording.path);
                values.put(MediaStore.MediaColumns.TITLE, recording.getNameWithoutExtension());
                values.put(MediaStore.MediaColumns.SIZE, recording.sizeBytes);
                values.put(MediaStore.MediaColumns.MIME_TYPE, app.getMimeType(recording.path));
                values.put(MediaStore.Audio.Media.ARTIST, app.loadString(R.string.vox_app_name));
                values.put(MediaStore.Audio.Media.DURATION, Recording.readDuration(recording.path));
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                values.put(MediaStore.Audio.Media.IS_ALARM, true);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                values.put(MediaStore.Audio.Media.IS_MUSIC, true);

                // getContentUriForPath picks the internal or external media table from the path.
                Uri uri = MediaStore.Audio.Media.getContentUriForPath(recording.path);

                // Remove this recording's old entry from the media table, then insert it
                app.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{recording.path});
                Uri newUri = app.getContentResolver().insert(uri, values);

                // newUri is the freshly inserted row; the chosen item picks which system default
                // points to it and which toast confirms it.
                if (which == 0) {
                    RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE, newUri);
                    app.showShortToast(R.string.ringtone_set);

                } else if (which == 1) {
                    RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM, newUri);
                    app.showShortToast(R.string.alarm_set);

                } else if (which == 2) {
                    RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION, newUri);
                    app.showShortToast(R.string.notification_set);
                }
            }
        });


        AlertDialog setAsDialog = builder.create();
        setAsDialog.show();
        tintTitleDivider(setAsDialog);
    }

    /**
     * Browses folders with app.currentDirectory as the shared cursor. Rows map to
     * app.folderEntries by position, so every move calls listDirectories before
     * notifyDataSetChanged. Nothing is saved until Choose accepts a usable folder; Reset and
     * Choose keep the dialog open.
     */
    public void showFolderChooser() {
        // The browser starts at the saved folder each time the dialog opens.
        app.currentDirectory = app.settings.recordingsFolder;
        app.listDirectories();

        LayoutInflater inflater = context.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.set_folder_dialog, null);

        final MainActivity activity = (MainActivity) context;

        final ImageButton btnCancel = (ImageButton) dialogView.findViewById(R.id.btnCancelNewFolder);
        final ImageButton btnNew = (ImageButton) dialogView.findViewById(R.id.btnNewFolder);
        final ImageButton btnCreate = (ImageButton) dialogView.findViewById(R.id.btnCreateFolder);
        final AppCompatEditText newFolderName = (AppCompatEditText) dialogView.findViewById(R.id.txtNewFolderName);
        final TextView txtFolder = (TextView) dialogView.findViewById(R.id.txtFolder);
        // txtFolder mirrors currentDirectory and is updated after every move.
        txtFolder.setText(app.currentDirectory);

        final ListView lv = (ListView) dialogView.findViewById(R.id.listFolders);

        final FolderListAdapter adapter = new FolderListAdapter(activity);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = activity.app.folderEntries.get(position);
                // A ".." row goes up a level; any other row is appended as a child, without a
                // doubled slash at the root: "/" plus sdcard gives /sdcard, and /sdcard plus Music
                // gives /sdcard/Music.
                if (name.equals("..")) {
                    app.navigateUp();
                } else {
                    if (app.currentDirectory.equals("/"))
                        app.currentDirectory = "/" + name;
                    else
                        app.currentDirectory = app.currentDirectory + "/" + name;
                }
                app.listDirectories();
                adapter.notifyDataSetChanged();
                // The list scrolls back to the top, since the new folder's rows replace the old
                // ones.
                lv.smoothScrollToPosition(0);
                txtFolder.setText(app.currentDirectory);
            }
        });

        // Cancel and New toggle the inline name field: New shows the field, Create and Cancel and
        // hides itself; Cancel reverses that and clears the text.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnNew.setVisibility(View.VISIBLE);
                btnCancel.setVisibility(View.GONE);
                btnCreate.setVisibility(View.GONE);
                newFolderName.setVisibility(View.INVISIBLE);
                newFolderName.setText("");
            }
        });

        btnNew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnNew.setVisibility(View.GONE);
                btnCancel.setVisibility(View.VISIBLE);
                btnCreate.setVisibility(View.VISIBLE);
                newFolderName.setVisibility(View.VISIBLE);
                newFolderName.setText("");
                newFolderName.requestFocus();
            }
        });

        // mkdirs also creates any missing parent folders; the chooser then moves into the new
        // folder, relists it and restores the New button layout.
        btnCreate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String fname = newFolderName.getText().toString();
                File file = new File(app.currentDirectory + "/" + fname);
                file.mkdirs();

                // The new path is built the same way as the mkdirs path, so the cursor lands in
                // the folder just created.
                app.currentDirectory = app.currentDirectory + "/" + fname;

                txtFolder.setText(app.currentDirectory);
                app.listDirectories();
                adapter.notifyDataSetChanged();

                btnNew.setVisibility(View.VISIBLE);
                btnCancel.setVisibility(View.GONE);
                btnCreate.setVisibility(View.GONE);
                newFolderName.setVisibility(View.INVISIBLE);
                newFolderName.setText("");
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);
        builder.setTitle(R.string.choose_folder);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel drops the browsing; recordingsFolder is left as it was.
                dialog.dismiss();
            }
        })
                .setNeutralButton(R.string.reset, null)
                .setPositiveButton(R.string.choose, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        // builder.show creates and shows the dialog, so its buttons exist and their click
        // listeners can be replaced; replaced listeners do not close the dialog by themselves.
        final AlertDialog folderDialog = builder.show();
        // Reset moves the chooser to the default recordings folder without saving or closing.
        folderDialog.getButton(Dialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.currentDirectory = app.settings.getDefaultRecordingsFolder();
                app.listDirectories();
                adapter.notifyDataSetChanged();
                txtFolder.setText(app.currentDirectory);
            }
        });
        folderDialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File f = new File(app.currentDirectory);
                // The folder is kept only if it is a directory the app can read, write and enter
                // (execute); otherwise a toast asks for another and the dialog stays open.
                if (f.isDirectory() && f.canRead() && f.canWrite() && f.canExecute()) {
                    // Saving updates recordingsFolder and persists it, then refreshes the folder
                    // summary on the settings page.
                    app.settings.recordingsFolder = app.currentDirectory;
                    app.settings.saveSettings();
                    activity.settingsFragment.updateFolderSummary();
                    folderDialog.dismiss();
                } else
                    app.showShortToastAndVibrate(R.string.no_access_choose_another_folder);
            }
        });
        tintTitleDivider(folderDialog);
    }

}
