/*
 * Settings screen built from the setting preference resource, with one listener per entry that
 * opens a dialog, starts another activity, shows a toast or wipes data. Clear favorites and clear
 * messages each ask for confirmation and then call the entity manager. Reset runs a fixed chain:
 * ResetApplication asks for confirmation, reset(editor) wipes preferences, stored entities and the
 * app folder, the application is stopped, reset() closes the Facebook session and clears the
 * account, and the activity finishes. pref and ring are set in onCreate and used by the later
 * callbacks, so none of those may run before it.
 */
package com.selrilor.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.Toast;

import com.facebook.Session;
import com.selrilor.R;
import com.selrilor.SimpleChatApplication;
import com.selrilor.entity.Login;
import com.selrilor.util.AppUtil;

import java.io.File;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ActivitySetting extends PreferenceActivity {

    private RingtonePreference ring;
    private SharedPreferences pref;
    private SimpleChatApplication application;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = SimpleChatApplication.getInstance(getApplicationContext());

        addPreferencesFromResource(R.xml.setting);
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Kept in a field so reset(editor) can enable the sound preference again after wiping
        // settings.
        ring = (RingtonePreference) findPreference("sound_preference");

        Preference reset = findPreference("reset");
        Preference license = findPreference("license");
        Preference aboutView = findPreference("about_view");

        // Returning false leaves the click to the default Preference handling after the dialog is
        // shown.
        license.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                LicenseDialog dialog = new LicenseDialog(ActivitySetting.this);
                AlertDialog alertDialog = dialog.createLicenseDialog();
                alertDialog.show();
                return false;
            }
        });

        reset.setOnPreferenceClickListener(new ResetApplication());

        Preference contactList = findPreference("contact_list");
        // Accepting every new value means the framework saves the change as usual; no extra work
        // is done here.
        contactList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				return true;
			}
		});
        aboutView.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                showAboutDialog();

                return false;
            }
        });


        Preference clearFavorite = findPreference("clear_favorite");
        clearFavorite.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                AlertDialog.Builder alert = new AlertDialog.Builder(ActivitySetting.this);
                alert.setCancelable(true);
                alert.setTitle(getString(R.string.label_confirm_title));
                // Both clear entries use the same confirmation text; only the positive button
                // acts, and cancelling leaves all data in place.
                alert.setMessage(R.string.confirm_cancel);

                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Removed only favorite
                        application.getEntityManager().removeAllFavorite();
                    }
                });
                alert.create();
                alert.show();
                return true;
            }
        });

        Preference clearMessages = findPreference("clear_message");
        clearMessages.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                AlertDialog.Builder alert = new AlertDialog.Builder(ActivitySetting.this);
                alert.setCancelable(true);
                alert.setTitle(getString(R.string.label_confirm_title));
                alert.setMessage(R.string.confirm_cancel);

                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Removed only messages
                        application.getEntityManager().removeAllMessage();
                    }
                });
                alert.create();
                alert.show();
                return true;
            }
        });

        Preference chatSetting = findPreference("chat_setting");
        chatSetting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Chat settings live in a separate activity, CanvasPreference, rather than in this
                // screen.
                Intent intent = new Intent(ActivitySetting.this, CanvasPreference.class);
                startActivity(intent);

                return true;
            }
        });

        Preference selectColorLed = findPreference("select_color_led");
        selectColorLed.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                selectColorLed();
                return false;
            }
        });

        Preference effect = findPreference("sync_messages");
        effect.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // This entry only explains itself with a toast; nothing is synchronized here.
                showToast(getString(R.string.pref_message_effect));
                return false;
            }
        });
    }

    protected void showToast(String msg) {

        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Second half of a reset: the active session is closed with its token information cleared and
     * then unset, the stored account is removed from pref, and the application object is set up
     * again. It runs after stopApp in the reset chain.
     */
    private void reset() {
        // Close
        Session closeSession = Session.getActiveSession();
        closeSession.closeAndClearTokenInformation();
        Session.setActiveSession(null);

        Login.clearUserAccount(pref);
        application.initialite();
    }

    private void reset(SharedPreferences.Editor edit) {
        ring.setEnabled(true);

        // clear removes every key in the default preferences, including color_led, so the LED
        // picker afterwards starts from its default colour again.
        edit.clear();
        edit.commit();

        // Clear ALL
        application.getEntityManager().removeAllFavorite();
        application.getEntityManager().removeAllMessage();

        // Deletes the directory named after the package at the root of external storage.
        File path = new File(Environment.getExternalStorageDirectory(), getPackageName());
        AppUtil.deleteDirectory(path);
    }

    /**
     * The negative button only dismisses; the positive button posts to the UI thread an intent
     * that opens a store listing.
     */
    protected void showBuyDialog() {

        AlertDialog.Builder alert = AppUtil.createBuyDialog(ActivitySetting.this,
                getString(R.string.buy_version_title), getString(R.string.buy_version_desc));

        alert.setNegativeButton(getString(R.string.buy_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        alert.setPositiveButton(getString(R.string.buy_confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                Runnable runnable = new Runnable() {

                    @Override
                    public void run() {
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fbchatpro"));
                        startActivity(goToMarket);
                    }
                };
                runOnUiThread(runnable);
            }
        });

        alert.create();
        alert.show();
    }

    protected void showAboutDialog() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(ActivitySetting.this);

        dialog.setTitle("Info");
        dialog.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        TableLayout tableLayout = getLayoutInflating(ActivitySetting.this, R.layout.dialog_about);
        dialog.setView(tableLayout);
        Dialog dialogInfo = dialog.create();
        dialogInfo.show();
    }

    /**
     * Inflates the layout with no parent and returns its child with id layoutDialogCommand; the
     * layout must contain a TableLayout with that id, or the cast fails or null comes back.
     */
    public static TableLayout getLayoutInflating(Context context, int layout) {

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(layout, null);
        TableLayout table = (TableLayout) view.findViewById(R.id.layoutDialogCommand);

        return table;
    }

    /**
     * Select color led
     */
    private void selectColorLed() {

        // 0xFF00FF00 is the ARGB default used when no colour has been saved, opaque green.
        int initialColor = pref.getInt("color_led", 0xFF00FF00);
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, initialColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                // Save color
                SharedPreferences.Editor edit = pref.edit();
                edit.putInt("color_led", color);
                edit.commit();
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {

                // Cancel only closes the picker; the saved colour stays unchanged.
                dialog.getDialog().dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Asks for confirmation before running the reset chain; the dialog is cancelable, and
     * cancelling leaves everything untouched.
     */
    private class ResetApplication implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {

            AlertDialog.Builder alert = new AlertDialog.Builder(ActivitySetting.this);

            alert.setCancelable(true);
            alert.setTitle(getString(R.string.label_confirm_title));
            alert.setMessage(R.string.label_confirm_desc);

            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Runnable runnable = new Runnable() {

                        @Override
                        public void run() {

                            // Order matters: settings and stored data are wiped while the app is
                            // still running, then it is stopped, then the session and account are
                            // cleared and the application reinitialized, and only then does the
                            // activity close.
                            reset(pref.edit());
                            application.stopApp();
                            reset();
                            finish();
                        }
                    };
                    // The click callback already runs on the UI thread, so runOnUiThread executes
                    // the block at once.
                    runOnUiThread(runnable);
                }
            });

            alert.create();
            alert.show();

            return true;
        }
    }
}
