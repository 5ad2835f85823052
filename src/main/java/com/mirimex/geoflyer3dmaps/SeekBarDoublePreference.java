/*
 * Shows a double-valued setting as a SeekBar of kSteps integer positions plus a formatted text
 * label. Values move between the double range and slider positions through valueToProgress and
 * progressToValue, and clamp keeps every stored value inside [mMin, mMax]. onBindView rebuilds the
 * slider from mValue each time the row is bound. It also installs a listener that updates the
 * label during a drag and calls commitProgress when the drag ends or a key moves the bar.
 */
package com.mirimex.geoflyer3dmaps;

import android.content.Context;
import android.preference.Preference;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Preference with a slider over a range of doubles. The slider moves in kSteps equal steps from
 * min to max; the value next to it is shown with the format set by SetFormat.
 *
 * A value chosen on the slider goes to callChangeListener as a Double and is kept only if the
 * listener accepts it; otherwise the slider goes back to the kept value. Nothing is persisted:
 * the owner sets the value with setCurrentValue.
 */
public class SeekBarDoublePreference extends Preference
{
   private static final String TAG = "SeekBarDoublePref";
   /**
    * Slider resolution: the range is split into 1000 steps, so a range of 0 to 10 moves in steps
    * of 0.01.
    */
   private static final int kSteps = 1000;

   private double mMin = 0.0;
   private double mMax = 1.0;
   private double mValue = 0.0;
   private String mFormat = "%.2f";

   // Set while the user drags the thumb; the value is reported when the drag ends.
   private boolean mTracking = false;

   public SeekBarDoublePreference(Context context)
   {
      super(context);
      setLayoutResource(R.layout.pref_seekbar_double);
   }

   /**
    * inMax below inMin is swapped with it. The current value is clamped into the new range.
    */
   public void setMinMaxValues(double inMin, double inMax)
   {
      mMin = Math.min(inMin, inMax);
      mMax = Math.max(inMin, inMax);
      // Clamping after a range change keeps valueToProgress inside 0..kSteps; for example, a value
      // of 5 with a new range of 0..2 becomes 2.
      mValue = clamp(mValue);
      notifyChanged();
   }

   /**
    * With inNotify false the value is just shown, as when the owner fills in its stored value.
    * With inNotify true it goes through callChangeListener first and is kept only if accepted.
    */
   public void setCurrentValue(double inValue, boolean inNotify)
   {
      double value = clamp(inValue);

      // The listener sees the clamped value, not inValue.
      if (inNotify && !callChangeListener(Double.valueOf(value)))
         return;

      // An unchanged value causes no notifyChanged, so the row is not rebound.
      if (value != mValue) {
         mValue = value;
         notifyChanged();
      }
   }

   /**
    * A String.format pattern taking one double, e.g. "%.1f km". An empty or null format shows the
    * value as Double.toString does.
    */
   public void SetFormat(String inFormat)
   {
      mFormat = inFormat;
      notifyChanged();
   }

   @Override
   protected void onBindView(View view)
   {
      super.onBindView(view);

      final SeekBar seekBar = (SeekBar) view.findViewById(R.id.pref_seekbar);
      final TextView valueView = (TextView) view.findViewById(R.id.pref_seekbar_value);

      // The listener is removed while the position is set, so binding reports nothing.
      seekBar.setOnSeekBarChangeListener(null);
      seekBar.setMax(kSteps);
      seekBar.setProgress(valueToProgress(mValue));
      seekBar.setEnabled(isEnabled());
      valueView.setText(formatValue(mValue));

      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
         @Override
         public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
         {
            if (!fromUser)
               return;

            // During a drag only the label follows the thumb; mValue stays as it was until
            // commitProgress runs.
            valueView.setText(formatValue(progressToValue(progress)));
            // Key presses move the bar without a drag; they are reported at once.
            if (!mTracking)
               commitProgress(bar, valueView);
         }

         @Override
         public void onStartTrackingTouch(SeekBar bar)
         {
            mTracking = true;
         }

         @Override
         public void onStopTrackingTouch(SeekBar bar)
         {
            mTracking = false;
            commitProgress(bar, valueView);
         }
      });
   }

   private void commitProgress(SeekBar bar, TextView valueView)
   {
      double value = progressToValue(bar.getProgress());
      // A drag that ends where it began reports nothing to the listener.
      if (value == mValue)
         return;

      if (callChangeListener(Double.valueOf(value))) {
         mValue = value;
      } else {
         // Rejected: show the kept value again.
         bar.setProgress(valueToProgress(mValue));
         valueView.setText(formatValue(mValue));
      }
   }

   private double clamp(double inValue)
   {
      if (inValue < mMin)
         return mMin;
      if (inValue > mMax)
         return mMax;
      return inValue;
   }

   private int valueToProgress(double inValue)
   {
      // A zero-width range, where min equals max, maps every value to position 0 instead of
      // dividing by zero.
      if (mMax <= mMin)
         return 0;

      // Example: range 0..10 and value 2.5 give (2.5 - 0) / 10 * 1000 = 250.
      return (int) Math.round((clamp(inValue) - mMin) / (mMax - mMin) * kSteps);
   }

   private double progressToValue(int inProgress)
   {
      // The two ends return mMin and mMax exactly, so rounding cannot shift the extremes.
      if (inProgress <= 0)
         return mMin;
      if (inProgress >= kSteps)
         return mMax;

      // Example: progress 250 on range 0..10 gives 0 + 10 * 250 / 1000 = 2.5, the inverse of
      // valueToProgress.
      return mMin + (mMax - mMin) * inProgress / kSteps;
   }

   private String formatValue(double inValue)
   {
      if (mFormat == null || mFormat.isEmpty())
         return Double.toString(inValue);

      try {
         // The default locale decides the decimal separator, so 2.5 formatted with %.2f shows as
         // 2,50 in a German locale.
         return String.format(Locale.getDefault(), mFormat, inValue);
      }
      catch (IllegalFormatException e) {
         Log.w(TAG, "Bad format \"" + mFormat + "\": " + e.getMessage());
         return Double.toString(inValue);
      }
   }
}
