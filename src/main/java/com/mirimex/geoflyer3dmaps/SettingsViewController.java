/*
 * Builds a settings screen at run time from a native controller addressed by the long handle
 * mCppVC. The activity asks the native side for header titles and makes one header per title. Each
 * header opens ProgrammaticPreferenceFragment with its index, and the fragment starts an empty
 * screen and calls C_InitSettingsHeader. Its Add* methods put categories and preferences on that
 * screen. Every change goes through the shared change listeners to NotifyValueChanged, which
 * checks numeric text against the IntValid and DblValid entries in mIntMap and mDblMap and
 * forwards accepted values with C_PrefChanged. In onDestroy the handle is freed only by the
 * activity that created it.
 */
package com.mirimex.geoflyer3dmaps;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.widget.EditText;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SettingsViewController extends AppCompatPreferenceActivity 
{
   /**
    * Handle of the native controller; 0 means none yet. It is passed to every native call, and
    * fragments receive it through the "cppVc" argument.
    */
   protected long mCppVC = 0;
   /**
    * True only when this activity created the handle itself, so only then does onDestroy free it;
    * an adopted handle is left alive.
    */
   protected boolean mCppOwner = false;

   /**
    * Range checks per preference key for integer and decimal text edits. AddIntEdit and
    * AddDoubleEdit fill them, NotifyValueChanged reads them, and they are emptied each time a page
    * is set up.
    */
   public Map<String, IntValid> mIntMap;
   public Map<String, DblValid> mDblMap;

   public SettingsViewController() {}

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Setup runs on a fresh start, or on a restore only when GeoFlyerApp reports
      // mLauchedCorrectly.
      if (savedInstanceState == null || GeoFlyerApp.getInstance().mLauchedCorrectly) {
         mIntMap =        new TreeMap<String, IntValid>();
         mDblMap =        new TreeMap<String, DblValid>();

         Bundle b = this.getIntent().getBundleExtra(EXTRA_SHOW_FRAGMENT_ARGUMENTS);
         // super.onCreate of a PreferenceActivity builds the headers, so CreateHeaders may already
         // have set the handle by here. Otherwise a handle passed in the fragment arguments is
         // adopted, and only failing that is a new one created and owned.
         if (mCppVC == 0) {
            if ((b != null) && (b.getLong("cppVc") != 0)) {
               mCppVC = b.getLong("cppVc");
            } else {
               mCppVC = C_CreateSettingsViewController();
               mCppOwner = true;
            }
         }

         ActionBar ab = getSupportActionBar();
         if (ab != null) {
            ab.setDisplayShowTitleEnabled(true);

            String settings = LanguageMgr.GetText("settings_key", "app_gui_lan", "Settings");
            if (ab != null)
               ab.setTitle(settings);
            setTitle(settings);
         }

         // With a single header no header list is shown: page 0 is placed straight into the
         // content view.
         if (mSingleFragment) {
            Bundle args = new Bundle();
            args.putInt("headerIdx", 0);
            ProgrammaticPreferenceFragment f = new ProgrammaticPreferenceFragment();
            f.setArguments(args);
            getFragmentManager().beginTransaction().replace(android.R.id.content, f).commit();
         }
      }
   }

   @Override
   protected void onStart()
   {
      super.onStart();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem inMenu)
   {
      // Any menu item, including the up arrow, closes the whole settings activity rather than
      // stepping back one page.
      getFragmentManager().popBackStack();
      finish();
      return true;
   }

   public void onBackPressed()
   {
      // Back acts like the menu: it closes the activity instead of returning from a page to the
      // header list.
      getFragmentManager().popBackStack();
      finish();
   }

   @Override
   protected void onDestroy()
   {
      // Only an owned handle is freed, and it is zeroed so a second pass cannot free it again.
      if ((mCppVC != 0) && mCppOwner) {
         C_DestroySettingsViewController(mCppVC);
         mCppVC = 0;
      }

      super.onDestroy();
   }

   /**
    * Only ProgrammaticPreferenceFragment may be opened by class name from a header or an intent.
    */
   protected boolean isValidFragment(String fragmentName) {
      return ProgrammaticPreferenceFragment.class.getName().equals(fragmentName);
   }

   public boolean onIsMultiPane() 
   {
      return isXLargeTablet(this);
   }

   /**
    * Compares only the size bits of screenLayout, so two panes appear on xlarge screens alone and
    * large or smaller screens get one pane.
    */
   private static boolean isXLargeTablet(Context context)
   {
      return (context.getResources().getConfiguration().screenLayout
      & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
   }


   /** {@inheritDoc} */
   @Override
   public void onBuildHeaders(List<PreferenceActivity.Header> target)
   {
      CreateHeaders(target);
   }


   private boolean mSingleFragment = false;

   /**
    * Makes one header per native title. Header i carries i as headerIdx, its title and the handle,
    * so each fragment can find its page and controller. A handle is created here if none exists
    * yet, because this runs before onCreate's own setup.
    */
   public void CreateHeaders(List<PreferenceActivity.Header> target)
   {
      if (mCppVC == 0) {
         mCppVC = C_CreateSettingsViewController();
         mCppOwner = true;
      }

      String[] headers = C_GetHeaders(mCppVC);
      for (int i = 0; i < headers.length; ++i) {
         PreferenceActivity.Header customHeader = new PreferenceActivity.Header();
         customHeader.title = headers[i];
         customHeader.id = i;
         customHeader.fragment = ProgrammaticPreferenceFragment.class.getName();
         Bundle b = new Bundle();
         b.putInt("headerIdx", i);
         b.putString("title", headers[i]);
         b.putLong("cppVc", mCppVC);
         customHeader.fragmentArguments = b;
         target.add(customHeader);
      }

      // With exactly one header, e.g. titles {"General"}, the list is skipped (see onCreate) and
      // the lone title is blanked.
      if (headers.length == 1) {
         mSingleFragment = true;
         target.get(0).title = "";
      }
   }


   /**
    * One settings page. Categories are added first with AddCategory. Each Add* element method
    * looks up its category by key and returns false, adding nothing, when that key is not on the
    * screen.
    */
   public static class ProgrammaticPreferenceFragment extends PreferenceFragment
   {
      PreferenceScreen mScreen;

      private long mHeaderIdx = 0;
      private SettingsViewController mSvc;

      @Override
      public void onCreate(final Bundle savedInstanceState)
      {
         super.onCreate(savedInstanceState);

         // A fresh empty screen; it is filled only after the activity exists, in
         // onActivityCreated.
         mScreen = getPreferenceManager().createPreferenceScreen(getActivity());
         setPreferenceScreen(mScreen);
      }

      @Override
      public void onActivityCreated(Bundle savedInstanceState)
      {
         // The activity's range maps are cleared before this page is filled, so entries from a
         // page shown earlier do not remain.
         super.onActivityCreated(savedInstanceState);

         ((SettingsViewController)getActivity()).mDblMap.clear();
         ((SettingsViewController)getActivity()).mIntMap.clear();

         // In one-pane mode the page title replaces the activity and action bar titles; in two
         // panes the header list already shows it.
         if (!((SettingsViewController)getActivity()).onIsMultiPane()) {
            String title = getArguments().getString("title");
            getActivity().setTitle(title);
            AppCompatPreferenceActivity act = ((AppCompatPreferenceActivity)getActivity());
            if (act != null) {
               ActionBar ab = act.getSupportActionBar();
               if (ab != null)
                  ab.setTitle(title);
            }
         }


         if (savedInstanceState == null) {
            mHeaderIdx = getArguments().getInt("headerIdx");
         } else {
            mHeaderIdx = getArguments().getInt("headerIdx");
         }

         // mSvc is kept for RefreshSettings; C_InitSettingsHeader then gets the handle and this
         // page's header index.
         mSvc = (SettingsViewController)getActivity();
         C_InitSettingsHeader(mSvc.mCppVC, mHeaderIdx);
      }

      /**
       * Returns null when the key is missing or names a preference that is not a category, since
       * the failed cast is caught and logged.
       */
      private PreferenceCategory GetCategory (String inKey) {
         PreferenceCategory catPref = null;
         try {catPref = (PreferenceCategory) mScreen.findPreference(inKey);}
         catch (Throwable e) {String msg = e.getMessage();
            Log.w("Pref::GetCategory err:", msg);
         }
         return catPref;
      }

      public void AddCategory (String inTitle, String inKey, String inSummary)
      {
         PreferenceCategory cat = new PreferenceCategory(getActivity());
         cat.setTitle(inTitle);
         cat.setKey(inKey);
         cat.setSummary(inSummary);
         mScreen.addPreference(cat);
      }

      public void RemoveCategory (String inKey)
      {
         // A missing key is ignored.
         PreferenceCategory cat = (PreferenceCategory) mScreen.findPreference(inKey);
         if (cat != null)
            mScreen.removePreference(cat);
      }

      /**
       * Passing null as the text value keeps the summary fixed; the box state later reaches
       * NotifyValueChanged as a Boolean.
       */
      public boolean AddCheckbox (String inCat, String inTitle, String inKey, String inIconPath, String inSummary, boolean inVal)
      {
         CheckBoxPreference pref;
         PreferenceCategory catPref = GetCategory(inCat);
         boolean added = false;

         if (catPref != null) {
            pref = new CheckBoxPreference(getActivity());
            SetPrefProps(pref, inTitle, inKey, inIconPath);
            pref.setChecked(inVal);
            SetPrefSummary(pref, inSummary, null);
            catPref.addPreference(pref);
            added = true;
         }

         return added;
      }

      /**
       * Shared by the three text edits. It returns the new preference, or null when the category
       * is missing, so callers can set the input type and range checks. A non-empty inVal becomes
       * the summary and follows later changes.
       */
      public EditTextPreference AddPrefTextEdit (String inCat, String inTitle, String inKey, String inIconPath, String inSummary, String inVal)
      {
         PreferenceCategory catPref = GetCategory(inCat);
         EditTextPreference preference = null;

         if (catPref != null) {
            preference = new EditTextPreference(getActivity());
            SetPrefProps(preference, inTitle, inKey, inIconPath);
            preference.setText(inVal);
            preference.setDialogTitle(inTitle);
            preference.setDialogMessage(inSummary);
            SetPrefSummary(preference, inSummary, inVal);
            catPref.addPreference(preference);
         }

         return preference;
      }

      public boolean AddTextEdit (String inCat, String inTitle, String inKey, String inIconPath, String inSummary, String inVal)
      {
         EditTextPreference pref = AddPrefTextEdit(inCat, inTitle, inKey, inIconPath, inSummary, inVal);
         return (pref != null);
      }

      public boolean AddIntEdit (String inCat, String inTitle, String inKey, String inIconPath, String inSummary,
                                 int inVal, int inMin, int inMax)
      {
         // The input type set next is also the marker NotifyValueChanged uses to treat this edit
         // as an integer.
         EditTextPreference pref = AddPrefTextEdit(inCat, inTitle, inKey, inIconPath, inSummary, Integer.toString(inVal));
         boolean added = false;

         if (pref != null) {
            pref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            // e.g. inVal 5 with range 0 to 10 stores IntValid(0,10,5) under the key; its accepted
            // value 5 is what a rejected entry reverts to.
            IntValid v = new IntValid(inMin, inMax, inVal);
            ((SettingsViewController)getActivity()).mIntMap.put(inKey, v);
            added = true;
         }

         return added;
      }

      public boolean AddDoubleEdit (String inCat, String inTitle, String inKey, String inIconPath, String inSummary,
                                    double inVal, double inMin, double inMax)
      {
         EditTextPreference pref = AddPrefTextEdit(inCat, inTitle, inKey, inIconPath, inSummary, Double.toString(inVal));
         boolean added = false;

         if (pref != null) {
            // The decimal flag is what tells this edit apart from an integer one in
            // NotifyValueChanged.
            pref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            DblValid v = new DblValid(inMin, inMax, inVal);
            ((SettingsViewController)getActivity()).mDblMap.put(inKey, v);
            added = true;
         }

         return added;
      }


      public boolean AddSlider (String inCat, String inTitle, String inKey, String inIconPath, String inSummary,
                                double inVal, double inMin, double inMax, String inFormat)
      {
         boolean added = false;

         PreferenceCategory catPref = GetCategory(inCat);
         // The empty text value keeps the summary fixed; the slider's value reaches
         // NotifyValueChanged as a Double.
         SeekBarDoublePreference pref = new SeekBarDoublePreference(getActivity());
         if (pref != null && catPref != null) {
            SetPrefProps(pref, inTitle, inKey, inIconPath);
            pref.setMinMaxValues(inMin, inMax);
            pref.setCurrentValue(inVal, false);
            pref.SetFormat(inFormat);
            SetPrefSummary(pref, inSummary, "");
            catPref.addPreference(pref);
            added = true;
         }

         return added;
      }

      /**
       * inTexts and inValues are parallel: the entry shown is inTexts[i] and the value stored is
       * inValues[i].
       */
      public boolean AddCombo (String inCat, String inTitle, String inKey, String inIconPath, String inSummary,
                               String[] inTexts, String[] inValues, int inSelected)
      {
         ListPreference listPreference;
         PreferenceCategory catPref = GetCategory(inCat);
         boolean added = false;

         if (catPref != null) {
            listPreference = new ListPreference(getActivity());
            SetPrefProps(listPreference, inTitle, inKey, inIconPath);
            listPreference.setEntries(inTexts);
            listPreference.setEntryValues(inValues);
            listPreference.setDialogTitle(inTitle);
            listPreference.setValueIndex(inSelected);
            // e.g. texts {"Low","High"} with inSelected 1 shows "High" as summary, which then
            // follows the chosen entry; an index outside the array falls back to the fixed
            // summary.
            if (((inSelected) < inTexts.length) && (inSelected >= 0))
               SetPrefSummary(listPreference, inSummary, inTexts[inSelected]);
            else
               SetPrefSummary(listPreference, inSummary, "");

            if (!inSummary.isEmpty())
               listPreference.setDialogMessage(inSummary);

            catPref.addPreference(listPreference);
            added = true;
         }

         return added;
      }

      public boolean AddAction (String inCat, String inTitle, String inKey, String inIconPath, String inSummary, String inParams)
      {
         Preference pref;
         PreferenceCategory catPref = GetCategory(inCat);
         boolean added = false;

         if (catPref != null) {
            pref = new Preference(getActivity());

            // Extras are set only when params are given.
            if (inParams != null) {
               Bundle b = pref.getExtras();
               b.putString("cmd", "action");
               b.putString("params", inParams);
            }

            SetPrefProps(pref, inTitle, inKey, inIconPath);
            SetPrefSummary(pref, inSummary, "");

            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
               @Override
               public boolean onPreferenceClick(Preference preference)
               {
                  // The preference was created with the activity as context, so the cast reaches
                  // the controller, which passes the key to C_ActionClick.
                  SettingsViewController prefActivity = (SettingsViewController) preference.getContext();
                  prefActivity.NotifyClick(preference);
                  return true;
               }
            });

            catPref.addPreference(pref);
            added = true;
         }

         return added;
      }

      public boolean AddInfo (String inCat, String inTitle, String inKey, String inIconPath, String inSummary)
      {
         Preference pref;
         PreferenceCategory catPref = GetCategory(inCat);
         boolean added = true;

         if (catPref != null) {
            pref = new Preference(getActivity());
            SetPrefProps(pref, inTitle, inKey, inIconPath);
            SetPrefSummary(pref, inSummary, "");
            // Info rows get no click listener, so a tap does nothing beyond selection.
            pref.setSelectable(true);
            catPref.addPreference(pref);
         } else {
            added = false;
         }

         return added;
      }

      public boolean AddDisclose (String inCat, String inTitle, String inKey, String inIconPath,
                                  String inSummary, final String inParams, String inClassPath)
      {
         Preference pref;
         PreferenceCategory catPref = GetCategory(inCat);
         boolean added = false;

         if (catPref != null) {
            pref = new Preference(getActivity());

            final String className;
            // With no class path, e.g. key "AboutView" opens
            // "com.mirimex.geoflyer3dmaps.AboutView" inside this app's package.
            if (inClassPath == null)
               className = "com.mirimex.geoflyer3dmaps." + inKey;
            else
               className = inClassPath + "." + inKey;

            SetPrefProps(pref, inTitle, inKey, inIconPath);
            SetPrefSummary(pref, inSummary, "");

            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
               @Override
               public boolean onPreferenceClick(Preference preference)
               {
                  // Starts the named activity in this app's package with inParams under "params".
                  // Any failure, e.g. a class not declared in the app, is only logged, and the
                  // click still counts as handled.
                  try {
                     Intent intent = new Intent();
                     String packageName = ProgrammaticPreferenceFragment.this.getActivity().getPackageName();
                     intent.setClassName(packageName, className);
                     Bundle b = new Bundle();
                     b.putString("params", inParams);
                     intent.putExtras(b);
                     ProgrammaticPreferenceFragment.this.getActivity().startActivity(intent);
                  }
                  catch (Throwable e) {
                     String msg = e.getLocalizedMessage();
                     Log.e("AddDisclose", msg);
                  }

                  return true;
               }
            });

            catPref.addPreference(pref);
            added = true;
         }

         return added;
      }


      //--------------------------------------------------
      private static Preference.OnPreferenceChangeListener OnChangeNotifyAndUpdateSummary = new Preference.OnPreferenceChangeListener()
      {
         // Used when a preference shows its value as summary. A list value is mapped back to its
         // entry text: value "1" in values {"0","1"} with entries {"Low","High"} shows "High", and
         // a value not in the list clears the summary.
         @Override
         public boolean onPreferenceChange(Preference preference, Object value)
         {
            SettingsViewController prefActivity = (SettingsViewController)preference.getContext();
            // The value is stored and the summary changes only when the native side accepted it.
            boolean accepted = prefActivity.NotifyValueChanged(preference, value);
            if (accepted) {
               String stringValue = value.toString();

               if (preference instanceof ListPreference) {
                  // For list preferences, look up the correct display value in
                  // the preference's 'entries' list.
                  ListPreference listPref = (ListPreference) preference;
                  int index = listPref.findIndexOfValue(stringValue);

                  // Set the summary to reflect the new value.
                  preference.setSummary(index >= 0 ? listPref.getEntries()[index] : null);
               } else {
                  // For all other preferences, set the summary to the value's text
                  preference.setSummary(stringValue);
               }
            }

            // Returning false makes the preference keep its old value.
            return accepted;
         }
      };

      private static Preference.OnPreferenceChangeListener OnChangeNotify = new Preference.OnPreferenceChangeListener()
      {
         @Override
         public boolean onPreferenceChange(Preference preference, Object value)
         {
            SettingsViewController prefActivity = (SettingsViewController)preference.getContext();
            // Only a value that the native side accepted is kept.
            return prefActivity.NotifyValueChanged(preference, value);
         }
      };


      private void SetPrefProps(Preference inPref, String inTitle, String inKey, String inIconPath)
      {
         if (inPref != null) {
            inPref.setTitle(inTitle);
            inPref.setKey(inKey);
            // The native side keeps the values: a copy kept by Android would show over them.
            inPref.setPersistent(false);
         }
      }


      /**
       * Chooses the listener. With no text value the given summary stays; otherwise the value text
       * is shown and updated after each accepted change. Either way every change goes through
       * NotifyValueChanged.
       */
      private void SetPrefSummary(Preference inPref, String inSummary, String inTextVal)
      {
         if ((inTextVal == null) || inTextVal.isEmpty()) {
            inPref.setOnPreferenceChangeListener(OnChangeNotify);
            inPref.setSummary(inSummary);
         } else {
            inPref.setOnPreferenceChangeListener(OnChangeNotifyAndUpdateSummary);
            inPref.setSummary(inTextVal);
         }
      }

      /**
       * Opens a mail chooser from this page. It returns false only when no activity can handle the
       * intent, which says nothing about whether mail was sent. HTML text is added only when
       * non-empty.
       */
      public boolean SendEmail(String inSubject, String inRecipient, String inText, String inHtml)
      {
         Intent emailIntent = new Intent(Intent.ACTION_SEND);
         emailIntent.setData(Uri.parse("mailto:"));
         emailIntent.setType("message/rfc822");
         emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{inRecipient});
         emailIntent.putExtra(Intent.EXTRA_SUBJECT, inSubject);
         emailIntent.putExtra(Intent.EXTRA_TEXT, inText);
         boolean sent = true;

         if ((inHtml != null) && !inHtml.isEmpty())
            emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, inHtml);

         try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
         }
         catch (ActivityNotFoundException ex) {
            sent = false;
         }

         return sent;
      }

      /**
       * Tries the store app's market scheme first and falls back to the web page for this package
       * when no app handles it.
       */
      public void OpenPlayStore()
      {
         //this will take to google play
         Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
         Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
         goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
         try {
            startActivity(goToMarket);
         }
         catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                  Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
         }
      }

      /**
       * Rebuilds the page from scratch: a new empty screen, then the same native init as
       * onActivityCreated, which must have run first so mSvc is set. Range entries for re-added
       * keys are replaced by put.
       */
      public void RefreshSettings()
      {
         mScreen = getPreferenceManager().createPreferenceScreen(getActivity());
         setPreferenceScreen(mScreen);
         C_InitSettingsHeader(mSvc.mCppVC, mHeaderIdx);
      }


      private native void C_InitSettingsHeader(long inVC, long inHeaderIdx);
   }


   private native long C_CreateSettingsViewController();

   private native void C_DestroySettingsViewController(long inVC);

   private native String[] C_GetHeaders(long inVC);

   /**
    * Called by both change listeners; true keeps the new value and false keeps the old one. The
    * value goes to the C_PrefChanged overload that fits the preference type: list and plain text
    * as String, integer edit as int, decimal edit and slider as double, checkbox as boolean.
    */
   public boolean NotifyValueChanged (Preference inPref, Object inVal)
   {

      if (inPref instanceof ListPreference) {
         C_PrefChanged(mCppVC, inPref.getKey(), inVal.toString());
      } else if (inPref instanceof EditTextPreference) {

         EditText edit = ((EditTextPreference)inPref).getEditText();
         // Integer and decimal edits are told apart by the exact input type flags AddIntEdit and
         // AddDoubleEdit set; a plain text edit matches neither and is sent as a String.
         if (edit.getInputType() == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED)) {
            IntValid valid = mIntMap.get(inPref.getKey());
            if (valid != null) {
               String strVal = inVal.toString();
               // A text that is no int, such as a lone sign or too many digits, is refused as out
               // of range.
               boolean isValid;
               try {
                  isValid = !strVal.isEmpty() && valid.Verify(Integer.parseInt(strVal));
               } catch (NumberFormatException e) {
                  isValid = false;
               }
               // e.g. range [0,10] with 5 accepted: "7" is sent and becomes the accepted value,
               // while "12" resets the text to "5", shows the range [0,10] and is refused.
               if (isValid)
                  C_PrefChanged(mCppVC, inPref.getKey(), Integer.parseInt(strVal));
               else {
                  ((EditTextPreference)inPref).setText(valid.str());
                  new AlertDialog.Builder(this).setTitle("Invalid input value").setMessage("The input value is out of the accepted range of values: " + valid.rangeStr()).show();
                  return false;
               }
            }
         }
         else if (edit.getInputType() == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL)) {
            DblValid valid = mDblMap.get(inPref.getKey());
            if (valid != null) {
               boolean isValid;
               try {
                  isValid = !inVal.toString().isEmpty() && valid.Verify(Double.parseDouble(inVal.toString()));
               } catch (NumberFormatException e) {
                  isValid = false;
               }
               // As in the integer case, an empty text, "abc" or an out-of-range number is refused
               // and the last accepted double is restored.
               if (isValid)
                  C_PrefChanged(mCppVC, inPref.getKey(), Double.parseDouble(inVal.toString()));
               else {
                  ((EditTextPreference)inPref).setText(valid.str());
                  new AlertDialog.Builder(this).setTitle("Invalid input value").setMessage("The input value is out of the accepted range of values: " + valid.rangeStr()).show();
                  return false;
               }
            }
         }
         else
            C_PrefChanged(mCppVC, inPref.getKey(), inVal.toString());
      } else if (inPref instanceof SeekBarDoublePreference) {
         C_PrefChanged(mCppVC, inPref.getKey(), ((Double)inVal).doubleValue());

      } else if (inPref instanceof CheckBoxPreference) {
         C_PrefChanged(mCppVC, inPref.getKey(), ((Boolean)inVal).booleanValue());
      } else {
         // Any other preference type is refused, so its value stays unchanged.
         Log.w("TaG", "Value changed but nothing to notify!!");
         return false;
      }

      return true;
   }

   public void NotifyClick (Preference inPref)
   {
      C_ActionClick(mCppVC, inPref.getKey());
   }

   private native void C_PrefChanged (long inVC, String inKey, String inValue);
   private native void C_PrefChanged (long inVC, String inKey, int inValue);
   private native void C_PrefChanged (long inVC, String inKey, double inValue);
   private native void C_PrefChanged (long inVC, String inKey, boolean inValue);
   private native void C_ActionClick (long inVC, String inKey);



   /**
    * Inclusive range for a decimal edit, plus the last value that passed; the range is fixed at
    * creation.
    */
   public static class DblValid
   {
      public DblValid (double inMin, double inMax, double inVal)
      {
         min = inMin;
         max = inMax;
         accepted = inVal;
      }

      /**
       * Accepts min <= v <= max and records v as the new accepted value; a NaN fails both
       * comparisons and is refused.
       */
      boolean Verify(double inVal) {
         if ((inVal >= min) && (inVal <= max)) {
            accepted = inVal;
            return true;
         }

         return false;
      }

      String str () {return Double.toString(accepted);}

      String rangeStr () {return "[" + Double.toString(min) + "," + Double.toString(max) + "]";}

      public double min, max;
      public double accepted;
   }


   /**
    * Integer counterpart of DblValid: inclusive range plus last accepted value.
    */
   public static class IntValid
   {
      public IntValid(int inMin, int inMax, int inVal)
      {
         min = inMin;
         max = inMax;
         accepted = inVal;
      }

      /**
       * Bounds are inclusive: with [0,10], 0 and 10 pass, while -1 and 11 fail and leave accepted
       * unchanged.
       */
      boolean Verify(int inVal) {
         if ((inVal >= min) && (inVal <= max)) {
            accepted = inVal;
            return true;
         }

         return false;
      }

      String str () {return Integer.toString(accepted);}

      String rangeStr () {return "[" + Integer.toString(min) + "," + Integer.toString(max) + "]";}

      public int min, max;
      public int accepted;
   }
}
