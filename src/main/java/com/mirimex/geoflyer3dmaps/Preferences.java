/*
 * Static facade over native preference storage. The getters treat a sentinel from the native side
 * as a missing value and return the caller's default instead: null for strings, Integer.MIN_VALUE
 * for ints, NaN for doubles. The read flag is cached once it becomes true.
 */
package com.mirimex.geoflyer3dmaps;

public class Preferences
{
    static boolean IsPrefRead()
    {
        // Only a true result is cached, so while preferences are unread every call asks the native
        // side again.
        if(!sPrefRead)
            sPrefRead = C_IsPrefRead();

        return sPrefRead;
    }

    static boolean FlushPrefs()
    {
        return C_FlushPrefs();
    }

    static void SetPrefAsString(String inKeyName, String inKeyValue)
    {
        C_SetPrefAsString(inKeyName, inKeyValue);
    }

    static void SetPrefAsInt(String inKeyName, int inValue)
    {
        C_SetPrefAsInt(inKeyName, inValue);
    }

    static void SetPrefAsDouble(String inKeyName, double inValue)
    {
        C_SetPrefAsDouble(inKeyName, inValue);
    }

    static String GetPrefAsString(String inKeyName, String inDefaultValue)
    {
        String outS = C_GetPrefAsString(inKeyName);

        // When the stored value and the default are both null, null is returned.
        if(outS == null)
            if(inDefaultValue != null)
                outS = inDefaultValue;

        return outS;
    }

    static int GetPrefAsInt(String inKeyName, int inDefaulValue)
    {
        int outInt = C_GetPrefAsInt(inKeyName);

        if(IsValidInt(outInt) == false)
            outInt = inDefaulValue;

        return outInt;
    }

    static double GetPrefAsDouble(String inKeyName, double inDefaultValue)
    {
        double outD = C_GetPrefAsDouble(inKeyName);

        if(!IsValidDouble(outD))
            outD = inDefaultValue;

        return outD;
    }

    /**
     * Integer.MIN_VALUE cannot be stored and read back: it reads as missing. For example, after
     * storing it, GetPrefAsInt(key, 5) returns 5. NaN behaves the same way for doubles.
     */
    static boolean IsValidInt(int inValue)
    {
        return inValue != Integer.MIN_VALUE;
    }

    static boolean IsValidDouble(double inValue)
    {
        return !Double.isNaN(inValue);
    }

    private static boolean sPrefRead = false;

    private static native boolean C_IsPrefRead();

    private static native boolean C_FlushPrefs();

    private static native void C_SetPrefAsString(String inKeyName, String inKeyValue);

    private static native void C_SetPrefAsInt(String inKeyName, int inValue);

    private static native void C_SetPrefAsDouble(String inKeyName, double inValue);

    private static native String C_GetPrefAsString(String inKeyName);

    private static native int C_GetPrefAsInt(String inKeyName);

    private static native double C_GetPrefAsDouble(String inKeyName);
}
