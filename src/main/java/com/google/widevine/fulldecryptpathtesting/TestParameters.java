/*
 * Holds the settings for a run: which schemes and extra cases are built, how many random cases and
 * which seed, per-frame logging, and the codec to use. The no-argument constructor gives fixed
 * values with only cenc turned on. The Context constructor reads the default SharedPreferences
 * instead, where every scheme and the wrapping-IV case default to on. Values from either
 * constructor can then be changed through the setters.
 */
package com.google.widevine.fulldecryptpathtesting;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class TestParameters {
    /**
     * Passed to LicenseHolder by TestRunner.initLicense.
     */
    private boolean mUseLevel1;
    private boolean mTestCENC;
    private boolean mTestCENS;
    private boolean mTestCBCS;
    private boolean mTestCBC1;
    private boolean mTestMax;
    private boolean mTestWrap;
    /**
     * When off, the cens and cbc1 random cases keep one subsample each.
     */
    private boolean mTestMultiSubsample;
    private boolean mLogEachFrame;

    private int mRandomCount;
    private int mRandomSeed;
    private int mTestFrame;
    private String mCodecName;

    TestParameters() {
        mUseLevel1 = false;
        mTestCENC = true;
        mTestCENS = false;
        mTestCBCS = false;
        mTestCBC1 = false;
        mTestMax = false;
        mTestWrap = false;
        mTestMultiSubsample = false;
        mLogEachFrame = false;
        mRandomCount = 5;
        // Seed 0 makes TestCaseFactory draw a fresh random seed.
        mRandomSeed = 0;
        mTestFrame = -1;
        mCodecName = "default";
    }

    TestParameters(Context context, Logger logger) {
        SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context);
        mCodecName = getCodecName(context, sh);
        mUseLevel1 = sh.getBoolean(context.getString(R.string.key_use_level_1), true);
        mTestCENC = sh.getBoolean(context.getString(R.string.key_test_cenc), true);
        mTestCENS = sh.getBoolean(context.getString(R.string.key_test_cens), true);
        mTestCBC1 = sh.getBoolean(context.getString(R.string.key_test_cbc1), true);
        mTestCBCS = sh.getBoolean(context.getString(R.string.key_test_cbcs), true);

        mTestMax = sh.getBoolean(context.getString(R.string.key_test_max), false);
        mTestWrap = sh.getBoolean(context.getString(R.string.key_test_wrap), true);
        mTestMultiSubsample = sh.getBoolean(context.getString(R.string.key_test_multi_subsample), false);
        mLogEachFrame = sh.getBoolean(context.getString(R.string.key_log_each_frame), false);

        // Counts and seeds are stored as strings, so each one is parsed here; a count that fails
        // to parse is logged and becomes 1000, not the default 5000.
        String val = sh.getString(context.getString(R.string.key_random_test_count), "5000");
        try {
            mRandomCount = Integer.parseInt(val);
        } catch (  NumberFormatException e) {
            logger.logException("Number format for preference " + val, e);
            mRandomCount = 1000;
        }

        val = sh.getString(context.getString(R.string.key_random_seed), "0");
        try {
            // A seed that fails to parse falls back to 0, which means a fresh random seed per run,
            // and nothing is logged.
            mRandomSeed = Integer.parseInt(val);
        } catch (  NumberFormatException e) {
            mRandomSeed = 0;
        }

        val = sh.getString(context.getString(R.string.key_test_frame), "0");
        try {
            // A value that fails to parse becomes 0 here, while the no-argument constructor uses
            // -1.
            mTestFrame = Integer.parseInt(val);
        } catch (  NumberFormatException e) {
            mTestFrame = 0;
        }

    }

    /**
     * A stored name that is null, empty or equal to the default codec string is replaced by the
     * codec MediaUtil finds for CodecHandler.MIME_TYPE. The secure-buffer preference, which
     * defaults to true, decides whether that lookup asks for a secure codec. Any other name is
     * returned as stored.
     */
    private String getCodecName(Context context, SharedPreferences sh) {
        String name = sh.getString(context.getString(R.string.key_codec),
                context.getString(R.string.default_codec));
        if (name == null ||
                name.equals(context.getString(R.string.default_codec)) ||
                "".equals(name))
        {
            boolean useSecureBuffer = sh.getBoolean(
                    context.getString(R.string.key_use_secure_buffer), true);
            name = MediaUtil.getCodecNameForMime(CodecHandler.MIME_TYPE, useSecureBuffer);
        }
        return name;
    }

    /**
     * Returns either the explicit codec name or the one looked up at construction; setCodecName
     * replaces it without another lookup.
     */
    public String getCodecName() {
        return mCodecName;
    }
    public void setCodecName(String s) {
        mCodecName = s;
    }

    public boolean getUseLevel1() {
        return mUseLevel1;
    }
    public void setUseLevel1(boolean b) {
        mUseLevel1 = b;
    }
    public boolean getTestCENC() {
        return mTestCENC;
    }
    public void setTestCENC(boolean b) {
        mTestCENC = b;
    }
    public boolean getTestCENS() {
        return mTestCENS;
    }
    public void setTestCENS(boolean b) {
        mTestCENS = b;
    }
    public boolean getTestCBCS() {
        return mTestCBCS;
    }
    public void setTestCBCS(boolean b) {
        mTestCBCS = b;
    }
    public boolean getTestCBC1() {
        return mTestCBC1;
    }
    public void setTestCBC1(boolean b) {
        mTestCBC1 = b;
    }
    public boolean getTestMax() {
        return mTestMax;
    }
    public void setTestMax(boolean b) {
        mTestMax = b;
    }
    public boolean getTestWrap() {
        return mTestWrap;
    }
    public void setTestWrap(boolean b) {
        mTestWrap = b;
    }
    public boolean getTestMultiSubsample() {
        return mTestMultiSubsample;
    }
    public void setTestMultiSubsample(boolean b) {
        mTestMultiSubsample = b;
    }
    public boolean getLogEachFrame() {
        return mLogEachFrame;
    }
    public void setLogEachFrame(boolean b) {
        mLogEachFrame = b;
    }
    public int getRandomCount() {
        return mRandomCount;
    }
    public void setRandomCount(int n) {
        mRandomCount = n;
    }
    public int getRandomSeed() {
        return mRandomSeed;
    }
    public void setRandomSeed(int n) {
        mRandomSeed = n;
    }
    public int getTestFrame() {
        return mTestFrame;
    }
    public void setTestFrame(int n) {
        mTestFrame = n;
    }
}
