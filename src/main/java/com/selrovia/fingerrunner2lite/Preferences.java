/*
 * Builds a settings screen in code and keeps it in step with preference values held as static
 * fields on CachedDataManager. onCreate loads those fields with readPrivate, builds four
 * categories of widgets in createPreferenceHierarchy, then refreshPreferences copies the loaded
 * values onto the widgets. Each checkbox and text-field change listener writes the new value into
 * its static field and calls savePrivate at once, so stored and in-memory values change together.
 * The erase rows share one confirmation dialog builder and, on Yes, reload DataManager, clear some
 * of its lists and save through executeSave. The restore row resets the static fields, saves them,
 * and refreshes the widgets.
 */
package com.selrovia.fingerrunner2lite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.WindowManager;
import android.widget.Toast;

/**
 * Activity whose widgets are held in fields so that refreshPreferences and the restore handler can
 * reach the same instances that createPreferenceHierarchy built.
 */
public class Preferences extends PreferenceActivity
{
    /**
     * Help dialog for download credits, built near the end of the Download/Upload Center section
     * after the row that shows it; the click listener can still use it because clicks only arrive
     * after onCreate has returned.
     */
    private AlertDialog.Builder downloadCreditsMsg;
    /**
     * Shared by all five Erase/Restore rows: each click handler overwrites its title, message and
     * Yes action before showing it, so the dialog reflects the row last clicked. Its icon and No
     * button are set once in onCreate and never change.
     */
    private AlertDialog.Builder confirmMsg;

    /**
     * Checkbox fields stay null until createPreferenceHierarchy runs; refreshPreferences sets
     * their checked state from the CachedDataManager values afterwards.
     */
    CheckBoxPreference inGameCrosshair;
    CheckBoxPreference inGameVibrate;
    CheckBoxPreference inGameTips;
    CheckBoxPreference inGameAutoSave;

    CheckBoxPreference levelDesignerCrosshair;

    /**
     * Text fields for the Download/Upload Center. Their listeners, the restore handler and
     * refreshPreferences all write to their summary or text directly.
     */
    EditTextPreference DUCDesigner;
    EditTextPreference DUCEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Prepare cached data
        CachedDataManager.readPrivate(getApplicationContext());

        // Hide the status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Set up the message that appears when the user wants to proceed with a dangerous action
        confirmMsg = new AlertDialog.Builder(this);
        this.confirmMsg.setIcon(R.drawable.warning);
        // A null listener makes No simply dismiss the dialog. This button is the same for every
        // confirmation, unlike the Yes button that each row sets.
        this.confirmMsg.setNegativeButton("No", null);

        // createPreferenceHierarchy reads CACHED_DESIGNER_NAME, CACHED_EMAIL and DOWNLOAD_CREDITS
        // to build the first summaries, so the readPrivate call above has to come before it.
        setPreferenceScreen(createPreferenceHierarchy());

        // Must run after the hierarchy exists, because it dereferences every widget field to set
        // its checked state or text from the stored values.
        refreshPreferences();
    }

    /**
     * Creates every widget in code and returns the root screen holding four categories: In-Game,
     * Level Designer, Download/Upload Center and Erase/Restore Data. The widgets are assigned to
     * the activity's fields on the way, which is what later lets refreshPreferences find them.
     */
    private PreferenceScreen createPreferenceHierarchy()
    {
        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        // In-Game Preferences
        PreferenceCategory inGamePref = new PreferenceCategory(this);
        inGamePref.setTitle("In-Game");
        // The category joins root before its children are added, the order the framework expects
        // when a preference tree is built in code.
        root.addPreference(inGamePref);
        {
            inGameCrosshair = new CheckBoxPreference(this);
            inGameCrosshair.setTitle("Display Crosshair");
            inGameCrosshair.setSummary("Assisting crosshair to show your finger's location");
            // The listener stores the new checkbox state in a static field as CachedDataManager's
            // TRUE or FALSE constant rather than a boolean, then saves at once. Returning true
            // lets the checkbox keep the new state.
            inGameCrosshair.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // For a CheckBoxPreference the framework passes the new state as a Boolean,
                    // which the if below unboxes.
                    Boolean enabled = (Boolean)newValue;
                    if(enabled)
                       CachedDataManager.PREF_INGAME_CROSSHAIR = CachedDataManager.TRUE;
                    else
                        CachedDataManager.PREF_INGAME_CROSSHAIR = CachedDataManager.FALSE;
                    CachedDataManager.savePrivate(getApplicationContext());
                    return true;
                }
            });
            inGamePref.addPreference(inGameCrosshair);

            inGameVibrate = new CheckBoxPreference(this);
            inGameVibrate.setTitle("Vibration");
            inGameVibrate.setSummary("Enables vibration feedback during game play");
            // Same pattern as the crosshair listener, writing PREF_INGAME_VIBRATION and saving
            // immediately.
            inGameVibrate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean enabled = (Boolean)newValue;
                    if(enabled)
                        CachedDataManager.PREF_INGAME_VIBRATION = CachedDataManager.TRUE;
                    else
                        CachedDataManager.PREF_INGAME_VIBRATION = CachedDataManager.FALSE;
                    CachedDataManager.savePrivate(getApplicationContext());
                    return true;
                }
            });
            inGamePref.addPreference(inGameVibrate);

            inGameTips = new CheckBoxPreference(this);
            inGameTips.setTitle("Show Tips");
            inGameTips.setSummary("Shows a quick helpful tip when you lose in a level");
            // Same pattern, writing PREF_INGAME_SHOW_TIPS.
            inGameTips.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean enabled = (Boolean)newValue;
                    if(enabled)
                        CachedDataManager.PREF_INGAME_SHOW_TIPS = CachedDataManager.TRUE;
                    else
                        CachedDataManager.PREF_INGAME_SHOW_TIPS = CachedDataManager.FALSE;
                    CachedDataManager.savePrivate(getApplicationContext());
                    return true;
                }
            });
            inGamePref.addPreference(inGameTips);

            inGameAutoSave = new CheckBoxPreference(this);
            inGameAutoSave.setTitle("Automatic Saving");
            inGameAutoSave.setSummary("Automatically saves your game's progress as you advance");
            // Same pattern, writing PREF_INGAME_AUTO_SAVE.
            inGameAutoSave.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean enabled = (Boolean)newValue;
                    if(enabled)
                        CachedDataManager.PREF_INGAME_AUTO_SAVE = CachedDataManager.TRUE;
                    else
                        CachedDataManager.PREF_INGAME_AUTO_SAVE = CachedDataManager.FALSE;
                    CachedDataManager.savePrivate(getApplicationContext());
                    return true;
                }
            });
            inGamePref.addPreference(inGameAutoSave);
        }

        // Level Designer Preferences
        PreferenceCategory levelDesignerPref = new PreferenceCategory(this);
        levelDesignerPref.setTitle("Level Designer");
        root.addPreference(levelDesignerPref);
        {
            levelDesignerCrosshair = new CheckBoxPreference(this);
            levelDesignerCrosshair.setTitle("Display Crosshair");
            levelDesignerCrosshair.setSummary("Assisting crosshair to show your finger's location");
            // The Level Designer crosshair has its own field, PREF_LEVELDESIGNER_CROSSHAIR,
            // separate from the in-game one, so the two can be set differently.
            levelDesignerCrosshair.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean enabled = (Boolean)newValue;
                    if(enabled)
                        CachedDataManager.PREF_LEVELDESIGNER_CROSSHAIR = CachedDataManager.TRUE;
                    else
                        CachedDataManager.PREF_LEVELDESIGNER_CROSSHAIR = CachedDataManager.FALSE;
                    CachedDataManager.savePrivate(getApplicationContext());
                    return true;
                }
            });
            levelDesignerPref.addPreference(levelDesignerCrosshair);
        }

        // Download/Upload Center Preferences
        PreferenceCategory downloadUploadCenterPref = new PreferenceCategory(this);
        downloadUploadCenterPref.setTitle("Download/Upload Center");
        root.addPreference(downloadUploadCenterPref);
        {
            DUCDesigner = new EditTextPreference(this);
            DUCDesigner.setDialogTitle("Change designer name...");
            DUCDesigner.setTitle("Designer Name");
            // An empty cached name shows "(None)" in the summary instead of a blank line after the
            // label.
            if(CachedDataManager.CACHED_DESIGNER_NAME.length() == 0)
                DUCDesigner.setSummary("Current designer name:\n(None)");
            else
                DUCDesigner.setSummary("Current designer name:\n" + CachedDataManager.CACHED_DESIGNER_NAME);
            // Seeding the widget's text with the cached name makes the edit dialog open showing
            // the current value.
            DUCDesigner.setText(CachedDataManager.CACHED_DESIGNER_NAME);
            DUCDesigner.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String s = (String)newValue;
                    // Names longer than 20 characters are rejected, while exactly 20 is accepted.
                    // Returning false keeps the old name in CACHED_DESIGNER_NAME, and setText puts
                    // it back in the field so the next edit starts from the stored value.
                    if(s.length() > 20)
                    {
                        DUCDesigner.setText(CachedDataManager.CACHED_DESIGNER_NAME);
                        Toast.makeText(getApplicationContext(), "The designer name you entered is too long, please try again.", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    // The static field is updated before the summary and the save, so savePrivate
                    // writes the new name; an empty string is accepted and clears it.
                    CachedDataManager.CACHED_DESIGNER_NAME = s;
                    if(s.length() == 0)
                        DUCDesigner.setSummary("Current designer name:\n(None)");
                    else
                        DUCDesigner.setSummary("Current designer name:\n" + s);
                    CachedDataManager.savePrivate(getApplicationContext());
                    return true;
                }
            });
            downloadUploadCenterPref.addPreference(DUCDesigner);

            DUCEmail = new EditTextPreference(this);
            DUCEmail.setDialogTitle("Change Email address...");
            DUCEmail.setTitle("Email Address");
            // Same "(None)" rule as the designer name, applied to the cached address.
            if(CachedDataManager.CACHED_EMAIL.length() == 0)
                DUCEmail.setSummary("Current Email address:\n(None)");
            else
                DUCEmail.setSummary("Current Email address:\n" + CachedDataManager.CACHED_EMAIL);
            DUCEmail.setText(CachedDataManager.CACHED_EMAIL);
            DUCEmail.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String s = (String)newValue;
                    // An empty value clears the address. Returning false rejects the edit, so
                    // CACHED_EMAIL keeps its old value.
                    // setText puts the old address back in the field.
                    if(s.length() != 0 && !isEmail(s))
                    {
                        DUCEmail.setText(CachedDataManager.CACHED_EMAIL);
                        Toast.makeText(getApplicationContext(), "The Email address you entered is not valid, please try again.", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    CachedDataManager.CACHED_EMAIL = s;
                    if(s.length() == 0)
                        DUCEmail.setSummary("Current Email address:\n(None)");
                    else
                        DUCEmail.setSummary("Current Email address:\n" + s);
                    CachedDataManager.savePrivate(getApplicationContext());
                    return true;
                }
            });
            downloadUploadCenterPref.addPreference(DUCEmail);

            // A PreferenceScreen used as a clickable row: it holds no value of its own and only
            // opens the help dialog.
            PreferenceScreen dcPref = getPreferenceManager().createPreferenceScreen(this);
            dcPref.setTitle("Download Credits");
            // A value of -1 is shown as unlimited; any other value is turned into a string and
            // passed through formatNumber, so 25000 appears as "25,000". The summary is set only
            // while the hierarchy is built.
            if(CachedDataManager.DOWNLOAD_CREDITS == -1)
                dcPref.setSummary("Download Credits left: (Unlimited)\nClick here for more information");
            else
                dcPref.setSummary("Download Credits left: " + formatNumber(CachedDataManager.DOWNLOAD_CREDITS + "") + "\nClick here for more information");
            dcPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0)
                {
                    // show() creates and displays a new dialog from the builder on each click.
                    downloadCreditsMsg.show();
                    return true;
                }
            });
            downloadUploadCenterPref.addPreference(dcPref);

            downloadCreditsMsg = new AlertDialog.Builder(this);
            downloadCreditsMsg.setTitle("Download Credits");
            downloadCreditsMsg.setIcon(R.drawable.help);
            downloadCreditsMsg.setMessage("Download Credits allows a player to download items (Levels or Packages) from the Download Center; one " +
                    "download will cost one Download Credit. For Finger Runner 2 Lite, users will start out with 5 " +
                    "Download Credits to spend at the Download Center. Once these Download Credits run out, there are two ways for a user to get more. They" +
                    " may play the Finger Runner 2 Main Game, and at the end, every 25,000 points can be rewarded with one Download Credit. Or, a user can upgrade" +
                    " to Finger Runner 2 for $0.99 and obtain an unlimited amount of Download Credits.");
            downloadCreditsMsg.setPositiveButton("Close", null);
            downloadCreditsMsg.setNegativeButton("Upgrade Now", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1)
                {
                    // An ACTION_VIEW intent on a market: URI lets whichever installed app handles
                    // that scheme open the listing; startActivity throws ActivityNotFoundException
                    // if no app handles it.
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.selrovia.fingerrunner2"));
                    startActivity(marketIntent);
                }
            });
        }

        // Erase/Restore Data Preferences
        PreferenceCategory reset = new PreferenceCategory(this);
        reset.setTitle("Erase/Restore Data");
        root.addPreference(reset);
        {
        	// Each Erase/Restore row is a PreferenceScreen used only for its click listener; the
        	// work happens in the Yes callback set on confirmMsg.
        	PreferenceScreen eraseDownloads = getPreferenceManager().createPreferenceScreen(this);
        	eraseDownloads.setTitle("Erase All Downloads");
        	eraseDownloads.setSummary("Deletes all downloaded content in the Downloads Folder");
        	eraseDownloads.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        		@Override
                public boolean onPreferenceClick(Preference arg0)
        		{
        			// Title, message and Yes action are set here rather than in onCreate because
        			// the other rows overwrite them on the same builder.
        			confirmMsg.setTitle("Erase All Downloads");
        			confirmMsg.setMessage("Are you sure you want to delete all the items in your Downloads Folder?\n\nYour Download Credits will NOT be returned.");
        			confirmMsg.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
            		   @Override
                       public void onClick(DialogInterface arg0, int arg1)
                       {
            		      // Data is loaded before the two download lists are cleared, and
            		      // executeSave's boolean result picks the toast, with false reporting
            		      // that nothing was saved.
            		      DataManager.loadData();
            		      DataManager.downloadedLevels.clear();
            		      DataManager.downloadedPackages.clear();
                       if(!DataManager.executeSave())
                           Toast.makeText(getApplicationContext(), "Changes were not saved, please check your SD Card.", Toast.LENGTH_SHORT).show();
                       else
                           Toast.makeText(getApplicationContext(), "All items in the Downloads Folder have been successfully deleted.", Toast.LENGTH_SHORT).show();
        		      }
            	    });
        			confirmMsg.show();
        			// Returning true marks the click as handled.
        			return true;
        		}
        	});
        	reset.addPreference(eraseDownloads);

            PreferenceScreen eraseExecutables = getPreferenceManager().createPreferenceScreen(this);
            eraseExecutables.setTitle("Erase All Executables");
            eraseExecutables.setSummary("Deletes all user-created content in the Executables Folder");
            eraseExecutables.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0)
                {
                    confirmMsg.setTitle("Erase All Executables");
                    confirmMsg.setMessage("Are you sure you want to delete all the items in your Executables Folder?");
                    confirmMsg.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1)
                        {
                            // Same load, clear, save sequence, this time emptying the saved levels
                            // and packages.
                            DataManager.loadData();
                            DataManager.savedLevels.clear();
                            DataManager.savedPackages.clear();
                            if(!DataManager.executeSave())
                                Toast.makeText(getApplicationContext(), "Changes were not saved, please check your SD Card.", Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(getApplicationContext(), "All items in the Executables Folder have been successfully deleted.", Toast.LENGTH_SHORT).show();
                        }
                    });
                    confirmMsg.show();
                    return true;
                }
            });
            reset.addPreference(eraseExecutables);

            PreferenceScreen eraseModifiables = getPreferenceManager().createPreferenceScreen(this);
            eraseModifiables.setTitle("Erase All Modifiables");
            eraseModifiables.setSummary("Deletes all user-created content in the Modifiables Folder");
            eraseModifiables.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0)
                {
                    confirmMsg.setTitle("Erase All Modifiables");
                    confirmMsg.setMessage("Are you sure you want to delete all the items in your Modifiables Folder?");
                    confirmMsg.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1)
                        {
                            // Only the saved projects list is cleared here.
                            DataManager.loadData();
                            DataManager.savedProjects.clear();
                            if(!DataManager.executeSave())
                                Toast.makeText(getApplicationContext(), "Changes were not saved, please check your SD Card.", Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(getApplicationContext(), "All items in the Modifiables Folder have been successfully deleted.", Toast.LENGTH_SHORT).show();
                        }
                    });
                    confirmMsg.show();
                    return true;
                }
            });
            reset.addPreference(eraseModifiables);

            PreferenceScreen eraseAll = getPreferenceManager().createPreferenceScreen(this);
            eraseAll.setTitle("Erase Everything");
            eraseAll.setSummary("Deletes everything in the Downloads, Executables, and Modifiables Folder");
            eraseAll.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0)
                {
                    confirmMsg.setTitle("Erase Everything");
                    confirmMsg.setMessage("Are you sure you want to delete all saved content?");
                    confirmMsg.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1)
                        {
                            // Clears all five lists the other erase rows clear separately, then
                            // saves once, so a single executeSave result covers everything.
                            DataManager.loadData();
                            DataManager.downloadedLevels.clear();
                            DataManager.downloadedPackages.clear();
                            DataManager.savedLevels.clear();
                            DataManager.savedPackages.clear();
                            DataManager.savedProjects.clear();
                            if(!DataManager.executeSave())
                                Toast.makeText(getApplicationContext(), "Changes were not saved, please check your SD Card.", Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(getApplicationContext(), "All saved content has been successfully deleted.", Toast.LENGTH_SHORT).show();
                        }
                    });
                    confirmMsg.show();
                    return true;
                }
            });
            reset.addPreference(eraseAll);

            PreferenceScreen restorePreferences = getPreferenceManager().createPreferenceScreen(this);
            restorePreferences.setTitle("Restore Default Preferences");
            restorePreferences.setSummary("Restores all preferences to default settings and configurations");
            restorePreferences.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0)
                {
                    confirmMsg.setTitle("Restore Default Preferences");
                    confirmMsg.setMessage("Are you sure you want to restore all preferences to their default configurations?");
                    confirmMsg.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1)
                        {
                            // In-Game
                            CachedDataManager.PREF_INGAME_CROSSHAIR = CachedDataManager.FALSE;
                            // Defaults: the in-game crosshair is off, every other checkbox is on,
                            // and both text values are empty.
                            CachedDataManager.PREF_INGAME_VIBRATION = CachedDataManager.TRUE;
                            CachedDataManager.PREF_INGAME_SHOW_TIPS = CachedDataManager.TRUE;
                            CachedDataManager.PREF_INGAME_AUTO_SAVE = CachedDataManager.TRUE;

                            // Level Designer
                            CachedDataManager.PREF_LEVELDESIGNER_CROSSHAIR = CachedDataManager.TRUE;

                            // Download/Upload Center
                            CachedDataManager.CACHED_DESIGNER_NAME = "";
                            CachedDataManager.CACHED_EMAIL = "";
                            // Summaries are set here because refreshPreferences only updates
                            // checked states and text, not these summary strings.
                            DUCDesigner.setSummary("Current designer name:\n(None)");
                            DUCEmail.setSummary("Current Email address:\n(None)");

                            // refreshPreferences begins with readPrivate, so the defaults are
                            // saved first for that read to return them.
                            CachedDataManager.savePrivate(getApplicationContext());
                            refreshPreferences();
                        }
                    });
                    confirmMsg.show();
                    return true;
                }
            });
            reset.addPreference(restorePreferences);
        }

        return root;
    }

    /**
     * Copies the CachedDataManager values onto the widgets. setChecked and setText change widget
     * state directly, so the change listeners above do not fire and nothing is saved again. Called
     * from onCreate and after a restore.
     */
    private void refreshPreferences()
    {
        // Prepare cached data so that widgets/layouts are up-to-date
        CachedDataManager.readPrivate(getApplicationContext());

        // In-Game
        if(CachedDataManager.PREF_INGAME_CROSSHAIR == CachedDataManager.TRUE)
            inGameCrosshair.setChecked(true);
        else
            inGameCrosshair.setChecked(false);
        // Any value other than TRUE, including FALSE, leaves the box unchecked.
        if(CachedDataManager.PREF_INGAME_VIBRATION == CachedDataManager.TRUE)
            inGameVibrate.setChecked(true);
        else
            inGameVibrate.setChecked(false);
        if(CachedDataManager.PREF_INGAME_SHOW_TIPS == CachedDataManager.TRUE)
            inGameTips.setChecked(true);
        else
            inGameTips.setChecked(false);
        if(CachedDataManager.PREF_INGAME_AUTO_SAVE == CachedDataManager.TRUE)
            inGameAutoSave.setChecked(true);
        else
            inGameAutoSave.setChecked(false);

        // Level Designer
        if(CachedDataManager.PREF_LEVELDESIGNER_CROSSHAIR == CachedDataManager.TRUE)
            levelDesignerCrosshair.setChecked(true);
        else
            levelDesignerCrosshair.setChecked(false);

        // Download/Upload Center
        DUCDesigner.setText(CachedDataManager.CACHED_DESIGNER_NAME);
        // The text fields get the stored strings so their edit dialogs open with them; their
        // summaries are left as they are.
        DUCEmail.setText(CachedDataManager.CACHED_EMAIL);
    }

    // Valid if '@' and '.' both occur after the first character and neither is the last one
    private boolean isEmail(String email)
    {
        // Zero doubles as "not found", which is why a '@' or '.' at index 0 counts as missing.
        int atLocation = 0;
        int periodLocation = 0;
        for(int i=0; i<email.length(); i++)
        {
            if(email.charAt(i) == '@')
                atLocation = i;
            if(email.charAt(i) == '.')
                periodLocation = i;
        }
        return !(atLocation == 0 || periodLocation == 0 || atLocation == email.length()-1 || periodLocation == email.length()-1);
    }

    /**
     * Inserts a comma every three digits from the right by recursing on everything left of the
     * last three characters. Example: "1234567" becomes formatNumber("1234") + ",567", and "1234"
     * becomes "1" + ",234", giving "1,234,567".
     */
    private String formatNumber(String str)
    {
        // Three or fewer characters need no separator and end the recursion, so "999" comes back
        // unchanged.
        if(str.length() < 4)
            return str;
        return formatNumber(str.substring(0, str.length()-3)) + "," + str.substring(str.length()-3, str.length());
    }
}
