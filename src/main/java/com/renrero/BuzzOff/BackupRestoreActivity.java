/*
 * Copies the app's data folder to a BuzzOff folder on a user-chosen SD card path, or copies it
 * back from there. Each run makes two passes through copyFolder: a query pass (b_query true) that
 * only counts files into i_total_files, then a worker-thread pass that copies and advances a
 * progress bar sized by that count. On the worker thread, UI updates are posted through
 * updateBarHandler. When plain file writes fail, the SD card is reached through the Storage Access
 * Framework, using a tree URI that the user picks once and that is stored persistently. b_error,
 * shared by both threads, stops further copying after the first failure and selects the final
 * toast.
 */
package com.renrero.BuzzOff;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity enables backup and restore of files to the SD Card
 */
public class BackupRestoreActivity extends AppCompatActivity{
    /**
     * Created in onCreate on the UI thread, so runnables posted to it run there even when posted
     * from the copy thread.
     */
    Handler updateBarHandler;
    /**
     * Set by a failed copy or folder creation; copyFolder returns at once while it is true, so
     * later files are skipped.
     */
    boolean b_error = false;
    ProgressDialog barProgressDialog = null;
    /**
     * File count from the query pass, later used as the progress bar maximum.
     */
    int i_total_files = 0;
    /**
     * While true, copyFolder only counts files and writes nothing.
     */
    boolean b_query = false;
    /**
     * Tells copyFolder to label progress by destination name and tells the completion handler to
     * reload preferences.
     */
    boolean b_restore = false;
    Spinner sp_storage;

    // ========================================================================
    // Event Handlers
    // ========================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        setContentView(R.layout.activity_backup_restore);

        setTitle("Backup and Restore");

        setupActionBar();

        utils.get_pref_record(false, getApplicationContext());

        // One dialog instance is reused for each run; launchBarDialog resets its title, message
        // and progress.
        barProgressDialog = new ProgressDialog(BackupRestoreActivity.this);

        updateBarHandler =new Handler();

        // Stays -1 when no storage path matches; in that case the backup and restore buttons are
        // disabled further down.
        int i_selected = -1;
        String[] storage_dirs = utils.getStorageDirectories();
        sp_storage = (Spinner) findViewById(R.id.spinner_type);
        if( storage_dirs.length > 0 ) {
            ArrayAdapter<String> aArrayAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item);
            aArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
            for( int i=0; i<storage_dirs.length; i++ ) {
                String s_dir = storage_dirs[i];
                // Only paths that contain "sdcard", in any letter case, are offered, so a device
                // with none of them gets an empty spinner.
                if( s_dir.toLowerCase().contains("sdcard") ) {
                    aArrayAdapter.add(storage_dirs[i]);
                    // Any match means the first adapter entry is selected, so the index is 0
                    // whichever path matched.
                    i_selected = 0;
                }
            }
            sp_storage.setAdapter(aArrayAdapter);
            if( i_selected != -1 ) {
                sp_storage.setSelection(i_selected);
            }
        }

        if( i_selected == -1 ) {
            Button b_backup = (Button) findViewById(R.id.but_backup);
            Button b_restore = (Button) findViewById(R.id.but_restore);
            if( b_backup != null )
                b_backup.setEnabled(false);
            if( b_restore != null )
                b_restore.setEnabled(false);

        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b_handle = false;
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            finish();
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
            b_handle = true;
        } else {
            b_handle = super.onKeyDown(keyCode, event);
        }
        return b_handle;
    }

    // ========================================================================
    // Application Methods
    // ========================================================================

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b_handle = false;
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                b_handle = true;
                break;
            case R.id.action_help:
                new AlertDialog.Builder(this)
                        .setTitle("Backup and Restore")
                        .setMessage("Backup and Restore Buzz Off files to and from the SD Card.\n\n" +
                                "The first time do you a backup you will need to manually select the SDCard Root folder to give Buzz Off permission to write to the SD Card.  Since OS 4.4 applications can not automatically write to the SD Card.\n\n" +
                                "Follow the diagrams on how to select the Root folder." )
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create().show();
                b_handle = true;
                break;
            default:
                b_handle = super.onOptionsItemSelected(item);
                break;
        }

        return b_handle;
    }

    /**
     * Backs up in two steps: a synchronous counting pass on the calling thread, then
     * launchBarDialog, which starts the copying thread.
     */
    void do_backup(){
        b_error = false;
        b_restore = false;
        i_total_files = 0;
        b_query = true;
        utils.write_log("in do_backup() querying files");
        do_copy_files(true,false);
        utils.write_log("in do_backup() found files: " + i_total_files);
        // b_query has to be false before launchBarDialog starts the thread; otherwise the second
        // pass would only count again.
        b_query = false;
        launchBarDialog();
    }

    void do_restore(){
        utils.write_log("in do_restore()");
        b_error = false;
        b_restore = true;
        i_total_files = 0;
        b_query = true;
        // For a restore, the counting pass walks the SD card copy, since restore_flag makes
        // do_copy_files swap source and destination.
        do_copy_files(true, true);
        b_query = false;
        launchBarDialog();
    }

    public void onBackupClicked(View view) {

        try {
            // Confirm overwrite
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setMessage("This will replace the current backup on the SD Card.  Are you sure?");
            builder1.setCancelable(true);

            builder1.setPositiveButton(
                    "Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Without a persisted grant for the saved tree URI, the help dialog is
                            // shown; its OK button opens the folder picker, and onActivityResult
                            // then runs the backup.
                            Uri uri = utils.get_uri();
                            if( is_permission_granted(uri) == false ) {
                                show_sdcard_help_dialog();
                            } else {
                                do_backup();
                            }
                        }
                    });

            builder1.setNegativeButton(
                    "Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert11 = builder1.create();
            alert11.show();
        } catch( Exception ex ) {
            String er = ex.getMessage();
            utils.write_log("backup error: " + er );
            Toast.makeText(BackupRestoreActivity.this, "Error: " + er, Toast.LENGTH_LONG).show();
        }
    }

    public void onRestoreClicked(View view) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage("This will replace the current files from the backup.  Are you sure?");
        builder1.setCancelable(true);

        builder1.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        do_restore();
                    }
                });

        builder1.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        utils.write_log("in onActivityResult()");
        // A cancelled picker returns another result code, so nothing is saved and no backup
        // starts.
        if (resultCode == Activity.RESULT_OK) {
            // Uri contains path of selected folder/volume
            Uri treeUri = resultData.getData();
            DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);
            // Storing this Uri to our preferences
            utils.write_log("Saving permission tree: " + treeUri.toString());
            utils.save_uri(treeUri);
            // Persist the granted permission so it is kept after the application is closed
            int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            ContentResolver cr = getContentResolver();
            cr.takePersistableUriPermission(treeUri, takeFlags);

            // Appends BuzzOff with a single separator, e.g. "/storage/sdcard1" and "/mnt/sdcard/"
            // both get "/BuzzOff" as the last path segment.
            String path = sp_storage.getSelectedItem().toString();
            if( path.endsWith("/") )
                path += "BuzzOff";
            else
                path += "/BuzzOff";
            utils.write_log("creating folder on sd card: " + path);
            File f = new File(path);
            // The folder is created through the picked tree, not java.io, because direct writes to
            // the SD card can fail.
            if( f.exists() == false ) {
                pickedDir.createDirectory("BuzzOff");
            }

            do_backup();
        }
    }

    /**
     * Recursively mirrors src into dest. In query mode it only counts regular files and creates no
     * folders; in copy mode it creates missing folders, deletes an existing target before
     * recursing into it, and posts one progress step per file.
     */
    public void copyFolder(File src, File dest) {

        if( b_error == true ) return;

        if (src.isDirectory()) {
            // if directory not exists, create it
            if (!dest.exists()) {
                utils.write_log("Creating folder on the sd card.");
                if( b_query == false ) {
                    try {
                        // mkdir tries java.io first and then the document tree; a false result
                        // stops this branch and marks the run as failed.
                        if( !mkdir(dest, this) ) {
                            // This runs on the copy thread, so the toast is posted to the UI thread.
                            updateBarHandler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(BackupRestoreActivity.this, "Error creating folder.", Toast.LENGTH_LONG).show();
                                }
                            });
                            b_error = true;
                            return;
                        }

                    } catch( Exception ex ) {
                       String er = ex.getMessage();
                        utils.write_log("Create folder error: " + er );
                        // An exception here returns without setting b_error, so the walk continues
                        // with other entries.
                        return;
                    }
                }
            }

            // list all the directory contents
            String files[] = src.list();

            for (String file : files) {
                // construct the src and dest file structure
                File srcFile = new File(src, file);
                File destFile = new File(dest, file);
                // In copy mode an existing target is deleted before recursion, so stale files are
                // replaced rather than appended to.
                utils.write_log("backing up: " + srcFile );
                // recursive copy
                if( b_query == false && destFile.exists() )
                    deleteFile(destFile, this);
                copyFolder(srcFile, destFile);
            }
        }
        else {
            if( b_query == true ) {
                i_total_files++;
            } else {
                if (barProgressDialog != null) {
                    String s_filename = "";
                    // The label is the name on the side being written to: dest during restore, src
                    // during backup; either way it is the same file name.
                    if (b_restore)
                        s_filename = dest.getName();
                    else
                        s_filename = src.getName();
                    final String s = s_filename;
                    updateBarHandler.post(new Runnable() {
                        public void run() {
                            barProgressDialog.setMessage(s);
                            barProgressDialog.incrementProgressBy(1);
                        }
                    });
                }

                // if file, then copy it
                // Use bytes stream to support all file types
                copyFile(src, dest, this);
            }
        }
    }

    /**
     * Returns true only when the exact stored URI is among this app's persisted grants; a
     * different tree on the same card does not match.
     */
    boolean is_permission_granted(Uri uri){
        List<UriPermission> uris =  getContentResolver().getPersistedUriPermissions();
        for(UriPermission uperm:uris){
            if(uperm.getUri().equals(uri)){
                return true;
            }

        }
        return false;
    }

    /**
     * Tries a plain stream copy first; if the target is not writable that way, on Android 5 and
     * later it opens an output stream on the matching document in the picked tree and copies in
     * 4096-byte chunks.
     */
    public boolean copyFile(@NonNull File source, @NonNull File target, Context context) {
        FileInputStream inStream = null;
        OutputStream outStream = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inStream = new FileInputStream(source);

            // First try the normal way
            if (isWritable(target)) {
                // standard way
                outStream = new FileOutputStream(target);
                inChannel = inStream.getChannel();
                outChannel = ((FileOutputStream) outStream).getChannel();
                // transferTo copies the whole file, from position 0 up to the source size, in one
                // channel call.
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } else {
                if (SystemUtil.isAndroid5()) {
                    // Storage Access Framework
                    DocumentFile targetDocument = getDocumentFile(target, false, true, context);
                    if (targetDocument != null) {
                        // The document is resolved with createDirectories true, so missing parent
                        // folders in the tree are made on the way.
                        outStream = context.getContentResolver().openOutputStream(targetDocument.getUri());
                    }
                }
                if (outStream != null) {
                    // Write to the output stream in chunks.
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = inStream.read(buffer)) != -1) {
                        outStream.write(buffer, 0, bytesRead);
                    }
                } else {
                    // Neither the file nor a document for it can be written, so the copy fails.
                    throw new FileNotFoundException(target.toString());
                }
            }

            utils.write_log("copyFile() Copied " + target.toString() );

        } catch (Exception e) {
            utils.write_log("copyFile() Error: " + e.getMessage());
            // A failure sets the shared b_error, which makes copyFolder skip every file after this
            // one and leads to the error toast.
            b_error = true;
            return false;
        }
        finally {
            // Each close has its own try, since any of the four may still be null when opening
            // failed early, and one failed close must not skip the rest.
            try {
                inStream.close();
            } catch (Exception ex) {}

            try {
                outStream.close();
            } catch (Exception ex) {}

            try {
                inChannel.close();
            } catch (Exception ex) {}

            try {
                outChannel.close();
            } catch (Exception ex) {}
        }

        return true;
    }

    /**
     * Tests writability by opening the file in append mode, which leaves existing contents
     * untouched.
     */
    public boolean isWritable( @NonNull File file) {
        boolean isExisting = file.exists();

        try {
            FileOutputStream output = new FileOutputStream(file, true);
            try {
                output.close();
            }
            catch (IOException e) {
                // do nothing.
            }
        }
        catch (FileNotFoundException e) {
            return false;
        }
        boolean result = file.canWrite();

        // Ensure that file is not created during this process.
        if (!isExisting) {
            // A file that existed only because the probe created it is removed again.
            file.delete();
        }

        return result;
    }

    /**
     * Maps a java.io path to a DocumentFile under the stored tree URI by walking its path segments
     * from the tree root. E.g. root "/storage/ABCD-1234" and file
     * "/storage/ABCD-1234/BuzzOff/a.db" give segments "BuzzOff" and "a.db". Returns null if the
     * file is not on an external SD path.
     */
    private DocumentFile getDocumentFile(@NonNull final File file, final boolean isDirectory, final boolean createDirectories, Context context) {
        Uri treeUri = utils.get_uri();
        DocumentFile document = null;
        String fullPath = null;
        try {
            fullPath = file.getCanonicalPath();
        } catch (IOException e) {
            return null;
        }
        String extSdPath = getExtSdCardFolder(file,context);
        if (extSdPath != null) {
            // The +1 drops the separator after the volume root, so the relative path does not
            // start with "/".
            String relativePath = fullPath.substring(extSdPath.length() + 1);
            document = DocumentFile.fromTreeUri(context, treeUri);
            // start with root of SD card and then parse through document tree.
            String[] parts = relativePath.split("\\/");
            // The walk assumes the picked tree is the volume root, which is what the help dialog
            // asks the user to select.
            for (int i = 0; i < parts.length; i++) {
                DocumentFile nextDocument = document.findFile(parts[i]);
                if (nextDocument == null) {
                    // A missing intermediate segment is created only when createDirectories is
                    // true; otherwise the lookup gives up with null.
                    if (i < parts.length - 1) {
                        if (createDirectories) {
                            nextDocument = document.createDirectory(parts[i]);
                        } else {
                            return null;
                        }
                    } else if (isDirectory) {
                        // A missing last segment becomes a folder or a new file, depending on
                        // isDirectory.
                        nextDocument = document.createDirectory(parts[i]);
                    } else {
                        nextDocument = document.createFile("image", parts[i]);
                    }
                }
                document = nextDocument;
            }
        }
        return document;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public String getExtSdCardFolder(@NonNull final File file, Context context) {
        // Returns the first volume root that is a prefix of the file's canonical path, or null if
        // none is.
        String[] extSdPaths = getExtSdCardPaths(context);
        try {
            for (String extSdPath : extSdPaths) {
                if (file.getCanonicalPath().startsWith(extSdPath)) {
                    return extSdPath;
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    /**
     * Finds removable volume roots by taking each app-specific external files directory except the
     * primary one and cutting it at "/Android/data".
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String[] getExtSdCardPaths(Context context) {
        List<String> paths = new ArrayList<>();
        for (File file : context.getExternalFilesDirs("external")) {
            if (file != null && !file.equals(context.getExternalFilesDir("external"))) {
                // This cuts the path back to the volume root, e.g.
                // "/storage/ABCD-1234/Android/data/com.renrero.BuzzOff/files/external" gives
                // "/storage/ABCD-1234".
                int index = file.getAbsolutePath().lastIndexOf("/Android/data");
                if (index >= 0) {
                    String path = file.getAbsolutePath().substring(0, index);
                    try {
                        path = new File(path).getCanonicalPath();
                    }
                    catch (IOException e) {
                        // Keep non-canonical path.
                    }
                    paths.add(path);
                }
            }
        }
        return paths.toArray(new String[paths.size()]);
    }

    /**
     * An existing path counts as success only if it is a directory; a new one is tried with
     * java.io first and, on Android 5 and later, then through the document tree.
     */
    public boolean mkdir(@NonNull final File file,Context context) {
        boolean result = true;
        if (file.exists()) {
            result = file.isDirectory();
        } else if (!file.mkdir()) {
            if (SystemUtil.isAndroid5()) {
                DocumentFile document = getDocumentFile(file, true, true,context);
                if (document == null || !document.exists()) {
                    result = false;
                }
            }
            else {
                result = false;
            }
        }
        return result;
    }

    public boolean deleteFile(@NonNull final File file, Context context) {
        boolean result = true;
        try {
            boolean fileDeleted = file.delete();
            if (fileDeleted) {
                return result;
            } else if (SystemUtil.isAndroid5()) {
                DocumentFile document = getDocumentFile(file, false, true, context);
                if (document != null && document.delete()) {
                    return result;
                } else {
                    return false;
                }
            }
        } catch (Exception ex) {
            utils.write_log("Error when deleting file " + file.getAbsolutePath() + " " + ex);
            return false;
        }
        // Reached only below Android 5 after a failed delete, so success means the file is already
        // gone.
        return !file.exists();
    }

    /**
     * Resolves the BuzzOff folder under the selected spinner path and copies between it and the
     * app folder. With restore_flag, the SD card copy becomes the source. query is not read here;
     * callers set b_query themselves.
     */
    void do_copy_files(boolean query, boolean restore_flag)
    {
        String path = sp_storage.getSelectedItem().toString();
        if( path.endsWith("/") )
            path += "BuzzOff";
        else
            path += "/BuzzOff";
        utils.write_log("in do_copy_files() path: " + path);
        try {
            File src = new File(utils.s_app_folder_path);
            File dest = new File(path);
            utils.write_log( "backup source folder: " + src);
            utils.write_log( "backup dest folder: " + path);
            if( restore_flag )
                copyFolder(dest,src);
            else
                copyFolder(src, dest);
        } catch( Exception ex ){
            String er = ex.getMessage();
            utils.write_log("do_copy_files ERR: " + er);
        }
    }

    public void launchBarDialog() {
        utils.write_log("in launchBarDialog() ");
        if( b_restore )
            barProgressDialog.setTitle("Restore");
        else
            barProgressDialog.setTitle("Backup");
        barProgressDialog.setMessage("");
        barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        barProgressDialog.setProgress(0);
        barProgressDialog.setCancelable(false);
        // The bar maximum is the count from the preceding query pass, so each file posted by
        // copyFolder moves the bar by one step.
        barProgressDialog.setMax(i_total_files);
        barProgressDialog.show();

        utils.write_log("in launchBarDialog() running thread");

        // The copy runs off the UI thread so the progress dialog can update while files are
        // written.
        new Thread(new Runnable() {
            public void run() {
                do_copy_files(false, b_restore);
                if(barProgressDialog!=null){
                    barProgressDialog.dismiss();
                }
                // Result handling is posted to the UI thread because it shows toasts and sets the
                // activity result.
                updateBarHandler.post(new Runnable() {
                    public void run() {
                        if( b_restore ) {
                            if (b_error == false) {
                                // reload the restored preferences
                                utils.get_pref_record(false, BackupRestoreActivity.this);
                                utils.get_pref_record(true, BackupRestoreActivity.this);
                                Toast.makeText(BackupRestoreActivity.this, "Restore Completed.", Toast.LENGTH_LONG).show();
                                // The "refresh" extra tells the calling screen that restored data
                                // is now in place.
                                Intent i = new Intent();
                                i.putExtra("refresh", true);
                                setResult(RESULT_OK, i);
                            } else
                                Toast.makeText(BackupRestoreActivity.this, "Error in Restore.", Toast.LENGTH_LONG).show();
                        } else {
                            if (b_error == false) {
                                Toast.makeText(BackupRestoreActivity.this, "Backup Completed.", Toast.LENGTH_LONG).show();
                            } else
                                Toast.makeText(BackupRestoreActivity.this, "Error in Backup.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    void show_sdcard_help_dialog() {
        final Dialog dialog = new Dialog(BackupRestoreActivity.this);
        dialog.setContentView(R.layout.layout_show_sdcard_help);
        dialog.setTitle("Help");
        Button midButton = (Button) dialog.findViewById(R.id.but_cancel);
        midButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button dialogStopButton = (Button) dialog.findViewById(R.id.but_ok);
        dialogStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // The folder picker's result arrives in onActivityResult, which saves and persists
                // the chosen tree and then starts the backup.
                startActivityForResult(intent, 42);
            }
        });
        dialog.show();
    }


}
