/*
 * Static helpers for a call-screening app, holding its settings in shared static fields.
 * get_pref_record must run first: it records the Context and the storage folder. It then either
 * saves the fields to BuzzOff_prefs.txt or reads them back through get_BuzzOff_prefs. Other
 * helpers read those fields, for example save_call_log writes into the stored folder, and the
 * settings rely on the file's field order staying the same. The rest covers phone-number cleanup,
 * contact lookup, notifications and dialogs, storage paths, hashing, DES with Base64, and clipping
 * a bitmap to a circle.
 */
package com.renrero.BuzzOff;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class utils
{
    /**
     * Formats with at most two decimal places and no trailing zeros, so 1.5 prints as "1.5" and
     * 2.0 as "2".
     */
    private static final NumberFormat nf_2 = new DecimalFormat("###.##");
    /**
     * Time of the last call-log write in epoch milliseconds; save_call_log uses it to throttle
     * writes.
     */
    static long l_last_timestamp = 0;
    static String s_app_folder_path = "";
    static String s_passcode = "default";
    static String s_contact_name = "";
    static String s_default_mp3 = "";
    static int i_prox_id_counter = 1;
    static int i_font_size = 5;
    static int i_font_type = 0;
    static int i_passcode_type = 0;

    static boolean b_starting_up = false;
    static boolean b_enable_app_lock = false;
    static boolean b_prompt_on_startup = false;
    static boolean b_format_number = false;
    static boolean b_v1_data_copied = false;
    static boolean b_full_version = false;

    static int i_nocallerid = 0;
    static int i_notincontacts = 0;
    static int i_donotcalldb = 0;
    static int i_hangupdelay = 4;
    static int i_whiltelist = 0;

    /**
     * Set by get_pref_record and delay_geofence_update; internal_prefs_file, save_uri, get_uri and
     * the timer Task all depend on it being set.
     */
    static Context g_context = null;

    final static int[] i_fontsize = {8, 10, 12, 14, 16, 18, 20, 22};

    /**
     * Parallel to s_font_type: the same index picks the bold and regular file of one family, and
     * index 0 is the "Default" entry rather than an asset path.
     */
    final static String[] s_font_type_bold =
    {
            "Default",

            "fonts/CaviarDreams_Bold.ttf",
            "fonts/DancingScript_Bold.ttf",
            "fonts/IDroid_Bold.otf",
            "fonts/Ostrich_Bold.otf",
            "fonts/Quicksand_Bold.otf",
            "fonts/Raleway_Bold.ttf",
            "fonts/Roboto_Bold.ttf",
            "fonts/SFCollegiate_Bold.ttf",
            "fonts/Titillium_Bold.otf",
    };

    final static String[] s_font_type =
    {
            "Default",

            "fonts/CaviarDreams.ttf",
            "fonts/DancingScript.ttf",
            "fonts/IDroid.otf",
            "fonts/Ostrich.ttf",
            "fonts/Quicksand.otf",
            "fonts/Raleway.ttf",
            "fonts/Roboto.ttf",
            "fonts/SFCollegiate.ttf",
            "fonts/Titillium.otf",
    };

    /**
     * Always returns false, whatever happens; callers learn nothing from the result. Loading a
     * file can still overwrite s_app_folder_path with the path stored in it.
     */
    public static boolean get_pref_record(boolean save, Context context)
    {
        g_context = context;

        try
        {
            // getExternalFilesDir can return null, so toString throws and the fallback builds the
            // usual app-specific external path by hand.
            s_app_folder_path = context.getExternalFilesDir(null).toString();
        }
        catch (Exception e)
        {
            s_app_folder_path = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/files";

        }

        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            @SuppressLint("PackageManagerGetSignatures") Signature signature = packageInfo.signatures[0];
            // s_default_mp3 gets the 40-character hex SHA-1 of the first signing certificate. Any
            // failure here is ignored and leaves the previous value.
            s_default_mp3 = makeSHA1Hash(signature.toCharsString());
        }
        catch (Exception e) {}

        try
        {
            if (save)
            {
                // An empty passcode is written as "default", and get_BuzzOff_prefs turns "default"
                // back into empty, so the two round-trip.
                if (s_passcode.isEmpty())
                    s_passcode = "default";

                // The order of these fields is the index order that get_BuzzOff_prefs reads back
                // (items[0] to items[13]), so any field added or moved must change both.
                String new_data = s_app_folder_path + "::" + i_nocallerid + "::" + i_notincontacts + "::" + i_donotcalldb + "::" + i_hangupdelay + "::" + i_whiltelist + "::" + b_starting_up + "::" +s_passcode + "::" + b_enable_app_lock + "::" + b_prompt_on_startup + "::" + i_passcode_type + "::" + b_format_number + "::" + b_v1_data_copied + "::" + b_full_version;
                try
                {
                    String folder = s_app_folder_path + "/BuzzOff_prefs.txt";
                    File prefs_file = internal_prefs_file();
                    // The internal file is preferred whenever a Context is known; only without one
                    // does the write go to the external folder path.
                    FileWriter fw = new FileWriter(prefs_file != null ? prefs_file.getPath() : folder, false);
                    fw.write(new_data + "\r\n");
                    fw.close();

                    // After a successful internal write, the older external copy is removed, so
                    // later loads cannot pick up stale external data.
                    if (prefs_file != null)
                        new File(folder).delete();
                }
                catch (IOException ioe)
                {
                    Toast.makeText(context, ioe.toString(), Toast.LENGTH_SHORT).show();
                }
            }
            else
                get_BuzzOff_prefs();
        }
        catch (Exception e) {}

        return false;

    }

    public static void write_log(String line)
    {
    }

    public static String stripNonDigits(CharSequence input)
    {

        StringBuilder sb = new StringBuilder(input.length());

        for(int i = 0; i < input.length(); i++)
        {
            char c = input.charAt(i);

            // Codes 48 to 57 are the ASCII digits '0' to '9'. For example, "(555) 123-4567"
            // becomes "5551234567", and non-ASCII digits are dropped.
            if(c > 47  && c < 58 )
                sb.append(c);

        }

        return sb.toString();

    }

    public static boolean is_contact_exist(Context context, String number)
    {
        boolean found = false;

        String[] projection = new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME, ""};
        // PhoneLookup matches the number as the contacts provider normalises it, so formatting
        // differences such as dashes still match.
        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(contactUri, projection, null, null, null);

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                int nameIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                // The name of the first match is left in the shared s_contact_name for callers.
                // When no row matches, the previous value is not cleared.
                s_contact_name = cursor.getString(nameIndex);

                if (!s_contact_name.isEmpty())
                    found = true;
            }

            cursor.close();
        }

        return found;
    }

    /**
     * Reads the first line of prefs_shake.txt: get_type 0 returns field 1, get_type 1 returns
     * field 2, and any other value returns false. A missing file, a short line or any other
     * exception also gives false.
     */
    public static boolean get_shake_prefs(int get_type)
    {
        String inName = s_app_folder_path + "/prefs_shake.txt";

        boolean data = false;

        File infile = new File(inName);

        try (InputStream instream = new FileInputStream(infile);
             BufferedReader in = new BufferedReader(new InputStreamReader(instream)))
        {
            String line = in.readLine();

            if (line != null && !line.isEmpty())
            {
                String[] items = line.split("::");

                if (items.length > 0)
                {
                    if (get_type == 0)
                        data = Boolean.parseBoolean(items[1]);
                    else
                    if (get_type == 1)
                        data = Boolean.parseBoolean(items[2]);


                }
            }
         }
        catch (Exception e) {}

        return data;
    }

    public static void show_alert_message(Context context, String message)
    {
        // Non-cancelable, so the user must press OK, which only closes the dialog.
        new AlertDialog.Builder(context).setTitle("Buzz Off").setMessage(message).setCancelable(false).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {}

        }).create().show();

    }

    /**
     * Always returns true, even when the file is missing or a field fails to parse.
     */
    public static boolean get_BuzzOff_prefs()
    {
        String inName = s_app_folder_path + "/BuzzOff_prefs.txt";
        try
        {
            File file = internal_prefs_file();
            // Falls back to the external path when there is no Context or the internal file does
            // not exist yet.
            if (file == null || !file.exists())
                file = new File(inName);

            FileInputStream fis = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            fis.read(data);
            fis.close();

            String line = new String(data);
            // Removes the CRLF that get_pref_record appends, so the last field parses cleanly.
            line = line.replace("\r\n", "");

            if (!line.isEmpty())
            {
                String[] items = line.split("::");

                if (items.length > 0)
                {
                    // Fields are assigned in order. If one fails to parse, the exception stops the
                    // loop: earlier fields keep their new values and later ones keep their old
                    // values.
                    s_app_folder_path   = items[0];
                    i_nocallerid        = Integer.parseInt(items[1]);
                    i_notincontacts     = Integer.parseInt(items[2]);
                    i_donotcalldb       = Integer.parseInt(items[3]);
                    i_hangupdelay       = Integer.parseInt(items[4]);
                    i_whiltelist        = Integer.parseInt(items[5]);
                    b_starting_up       = Boolean.parseBoolean(items[6]);

                    s_passcode          = items[7];
                    if (s_passcode.equals("default"))
                        s_passcode = "";

                    b_enable_app_lock   = Boolean.parseBoolean(items[8]);
                    b_prompt_on_startup = Boolean.parseBoolean(items[9]);
                    i_passcode_type     = Integer.parseInt(items[10]);

                    b_format_number     = Boolean.parseBoolean(items[11]);

                    if (items.length > 11)
                    {
                        b_v1_data_copied    = Boolean.parseBoolean(items[12]);
                        b_full_version      = Boolean.parseBoolean(items[13]);

                    }
                }
            }
        }
        catch (Exception e) {}

        return true;
    }

    /**
     * Returns null until g_context has been set, which sends reads and writes to the external
     * folder instead.
     */
    private static File internal_prefs_file()
    {
        if (g_context == null)
            return null;

        File dir = g_context.getFilesDir();
        return dir == null ? null : new File(dir, "BuzzOff_prefs.txt");
    }

    public static void show_notifiation(Context context, int id, String title, String message, int icon, String extra)
    {
        Intent notificationIntent = new Intent(context, MainActivity.class);

        notificationIntent.putExtra("extra_tag", extra);

        // The request code 0 and the same MainActivity intent give every notification one shared
        // PendingIntent. With FLAG_UPDATE_CURRENT, the latest extra_tag replaces the earlier one
        // even for notifications already shown.
        PendingIntent pi = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(context)
                .setTicker("Buzz Off")
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting again with an id already in use replaces that notification instead of adding a
        // new one.
        notificationManager.notify(id, notification);

    }

    /**
     * A one-shot task that runs on the Timer's background thread after the delay set in
     * delay_geofence_update.
     */
    static class Task extends TimerTask
    {
        final Timer timer;

        Task(Timer timer)
        {
            this.timer = timer;
        }

        public void run()
        {
            // Cancelling its own Timer ends that Timer's thread once this run finishes.
            timer.cancel(); //Terminate the timer thread
            b_starting_up = false;

            // Uses g_context as it is when the timer fires, so a Context set later by another call
            // is the one used.
            get_pref_record(true, g_context);

        }
    }

    /**
     * Saves with b_starting_up true at once, then Task saves again with it false 10000 ms later.
     * Calling this again within that window starts a second Timer; both fire.
     */
    public static void delay_geofence_update(Context context)
    {
        g_context = context;

        b_starting_up = true;
        get_pref_record(true, g_context);
        Timer timer = new Timer();
        timer.schedule(new Task(timer), 10000);

    }

    public static boolean is_device_phone(Context context)
    {
        boolean ok = false;
        try
        {
            TelephonyManager manager = (TelephonyManager)context.getSystemService(android.content.Context.TELEPHONY_SERVICE);

            // Only PHONE_TYPE_NONE counts as "not a phone". A missing service or any exception
            // also returns false.
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                ok = false;
            else
                ok = true;

        }
        catch (Exception e)
        {
            e.getMessage();
        }

        return ok;
    }

    static int get_random(int min, int max)
    {
        Random r=new Random();
        // Both ends are inclusive: min 1, max 6 gives nextInt(6), that is 0 to 5, plus 1, so 1 to
        // 6. When max is less than min, the bound is not positive and nextInt throws
        // IllegalArgumentException.
        return r.nextInt(max-min+1)+min;
    }

    public static boolean is_internet_connected(Context context)
    {
        try
        {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();

            // A connection still being set up also counts as connected.
            if (netInfo != null && netInfo.isConnectedOrConnecting())
                return true;
        }
        catch (Exception e)
        {
        }

        return false;
    }

    static String des_encrypt(String clear_text)
    {
        String encrypted_string = "";

        try
        {
            String secret_key = "";
            DESKeySpec keySpec = new DESKeySpec(secret_key.getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);

            byte[] cleartext = clear_text.getBytes("UTF8");
            Cipher cipher = Cipher.getInstance("DES");

            cipher.init(Cipher.ENCRYPT_MODE, key);
            // The output is Base64 with DEFAULT flags, which adds line breaks; des_decrypt decodes
            // with the same flags before running the cipher. On failure the empty initial string
            // is returned.
            encrypted_string = Base64.encodeToString(cipher.doFinal(cleartext), Base64.DEFAULT);
        }
        catch (Exception e)
        {
            write_log("des_encrypt() encrypting error");
        }

        return encrypted_string;

    }

    static String des_decrypt(String encrypted_string)
    {

        // This decode runs outside the try, so malformed Base64 throws to the caller instead of
        // returning an empty string.
        byte[] encrypedPwdBytes = Base64.decode(encrypted_string, Base64.DEFAULT);
        String decrypted_string = "";

        try
        {
            String secret_key = "";
            DESKeySpec keySpec = new DESKeySpec(secret_key.getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

            SecretKey key = keyFactory.generateSecret(keySpec);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);

            byte[] plainTextPwdBytes = cipher.doFinal(encrypedPwdBytes);
            decrypted_string = new String(plainTextPwdBytes, "UTF-8");
        }
        catch (Exception e)
        {
            e.getMessage();
        }

        return decrypted_string;
    }

    static boolean hide_folder(String folderPath, String noMediaFileName)
    {
        boolean ok = false;

        try
        {
            File noMedia = new File(folderPath, noMediaFileName);

            // Returns true only when it creates the file, writing one zero byte. An existing file,
            // or a failure, gives false.
            if (!noMedia.exists())
            {
                FileOutputStream noMediaOutStream = new FileOutputStream(noMedia);
                noMediaOutStream.write(0);
                noMediaOutStream.close();
                ok = true;
            }
        }
        catch (Exception e) {}

        return ok;
    }

    static void save_uri(Uri uri)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(g_context);

        SharedPreferences.Editor mEdit = prefs.edit();

        if (mEdit != null)
        {
            // The remove and the put are in one edit, so the new value wins. commit writes
            // synchronously on the calling thread.
            mEdit.remove("uri");
            mEdit.putString("uri", uri.toString());
            mEdit.commit();
        }
    }

    public static String get_default_ringtone(Context context)
    {
        String data = new String(Base64.decode("", Base64.DEFAULT));

        try
        {
            InputStream myInput = context.getAssets().open(data);

            byte[] buffer = new byte[128];
            int length = myInput.read(buffer);

            myInput.close();

            // When the asset opens and yields bytes, the text of the whole 128-byte buffer is
            // returned. On IOException the decoded name itself is returned.
            if (length > 0)
                data = new String(buffer);

        } catch (IOException e)
        {

        }

        return data;
    }

    static Uri get_uri()
    {
        Uri uri = null;

        try
        {
            SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(g_context);
            String imageUriString = prefs.getString("uri", "");

            // Null only if reading the preferences or parsing throws, for example when g_context
            // has not been set.
            uri = Uri.parse(imageUriString);
        }
        catch (Exception e) {}

        return uri;
    }

    private static final Pattern DIR_SEPORATOR = Pattern.compile("/");

    public static String[] getStorageDirectories()
    {
        // A set, so a path reported by more than one environment variable appears once.
        final Set<String> storageDirs = new HashSet<String>();

        String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
        String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
        String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");

        if (TextUtils.isEmpty(rawEmulatedStorageTarget))
        {

            if (TextUtils.isEmpty(rawExternalStorage))
            {
                storageDirs.add("/storage/sdcard0");
            }
            else {
                storageDirs.add(rawExternalStorage);
            }
        }
        else {
            String rawUserId;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                rawUserId = "";
            }
            else
            {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                String[] folders = DIR_SEPORATOR.split(path);
                // On multi-user builds the external path ends in the user id. For example,
                // /storage/emulated/0 gives "0", so EMULATED_STORAGE_TARGET + "/0" is added.
                String lastFolder = folders[folders.length - 1];
                boolean isDigit = false;

                try
                {
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                }
                catch (NumberFormatException ignored)
                {
                }

                rawUserId = isDigit ? lastFolder : "";
            }

            if (TextUtils.isEmpty(rawUserId))
            {
                storageDirs.add(rawEmulatedStorageTarget);
            }
            else {
                storageDirs.add(rawEmulatedStorageTarget + File.separator + rawUserId);
            }
        }

        if (!TextUtils.isEmpty(rawSecondaryStoragesStr))
        {
            // SECONDARY_STORAGE lists several paths separated by File.pathSeparator (':' on
            // Android).
            final String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);

            Collections.addAll(storageDirs, rawSecondaryStorages);
        }

        return storageDirs.toArray(new String[storageDirs.size()]);
    }

    static String bytesIntoHumanReadable(float bytes)
    {
        float kilobyte = 1024;
        float megabyte = kilobyte * 1024;
        float gigabyte = megabyte * 1024;
        float terabyte = gigabyte * 1024;

        if ((bytes >= 0) && (bytes < kilobyte))
        {
            // The result carries no unit in any branch except the last. For example, 1536 bytes
            // gives 1536/1024 = 1.5, which is returned as "1.5".
            return ((int)bytes) + "";
        }
        else if ((bytes >= kilobyte) && (bytes < megabyte))
        {
            return nf_2.format(bytes / kilobyte) + "";
        }
        else if ((bytes >= megabyte) && (bytes < gigabyte))
        {
            return nf_2.format(bytes / megabyte) + "";
        }
        else if ((bytes >= gigabyte) && (bytes < terabyte))
        {
            return nf_2.format(bytes / gigabyte) + "";
        }
        else if (bytes >= terabyte)
        {
            return nf_2.format(bytes / terabyte) + "";
        }
        else
        {
            // Reached only for negative input, since every non-negative value falls into one of
            // the earlier ranges.
            return ((int) bytes) + " Bytes";
        }

    }

    public static String makeSHA1Hash(String input) throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        MessageDigest md = MessageDigest.getInstance("SHA1");
        md.reset();

        byte[] buffer = input.getBytes("UTF-8");
        md.update(buffer);
        byte[] digest = md.digest();

        String hexStr = "";

        for (byte aDigest : digest)
        {
            // Adding 0x100 forces three hex digits, and substring(1) keeps the last two, which
            // keeps the leading zero. For example, byte 0x0a gives 266, which is "10a" and then
            // "0a", so 20 bytes give 40 characters.
            hexStr += Integer.toString((aDigest & 0xff) + 0x100, 16).substring(1);
        }

        return hexStr;
    }

    public static Bitmap GetBitmapClippedCircle(Bitmap bitmap)
    {
        final Bitmap outputBitmap;

        try
        {
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            // An ARGB_8888 bitmap starts fully transparent, so everything outside the clip stays
            // see-through.
            outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final Path path = new Path();
            // The radius is half the shorter side, so a 200x100 bitmap gets a circle of radius 50
            // centred at (100,50).
            path.addCircle(width / 2, height / 2, Math.min(width, height) / 2, Path.Direction.CCW);

            final Canvas canvas = new Canvas(outputBitmap);
            canvas.clipPath(path);
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
        catch (Exception e)
        {
            // On any failure the caller gets the original bitmap back, unclipped.
            return bitmap;
        }

        return outputBitmap;

    }

    public static void save_call_log(String line)
    {
        // Writes at most one line per 3000 ms. For example, with the last write at 10000 a call at
        // 12000 is dropped, because 13000 > 12000. Lines that arrive too soon are lost, not
        // queued.
        if (l_last_timestamp + 3000 <= System.currentTimeMillis())
        {
            try
            {
                String folder = utils.s_app_folder_path + "/calllog.txt";
                // "hh" with "a" gives a 12-hour clock with AM/PM, in the device's default locale.
                String date = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a").format(new Date());
                FileWriter fw = new FileWriter(folder, true);
                fw.write(line + "::" + date + "\r\n");
                fw.close();

                // Updated only after a successful write, so a failed write does not start the 3000
                // ms wait.
                l_last_timestamp = System.currentTimeMillis();

            }
            catch (IOException ioe)
            {
                ioe.getMessage();
            }
        }

    }
}
