/*
 * Builds the ordered list of decryption test cases for each enabled encryption scheme. Each case
 * is a MediaCodec.CryptoInfo giving clear and encrypted byte counts per subsample, plus a pattern,
 * a mode and a random IV. The constructor seeds one Random, then runs the builders for cenc, cens,
 * cbc1 and cbcs in that order. Every builder ends in addTest, either through
 * buildTestsForModeAndSizes or through buildWrappingIVTest, and addTest appends to mTests. Each
 * case draws its IV from the shared Random, so the same seed, minimum size, tier and parameters
 * reproduce the same list. Callers read the result with getTestCount and getTest after
 * construction.
 */
package com.google.widevine.fulldecryptpathtesting;

import android.media.MediaCodec;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

/**
 * Class to generate the sequence of test cases.
 * Except for frames that intentionally have an illegal size,
 * round just pre-encryption interval up to mod 16 byte block.
 */
public class TestCaseFactory {
    private static final String TAG = "FDPT_TestCaseFactory";

    /**
     * Cases are kept in build order, and a TestCase's number is its index here plus one.
     */
    private ArrayList<TestCase> mTests = new ArrayList<>();
    private Logger mLogger;
    private TestParameters mParameters;
    /**
     * Smallest frame the stream allows, in bytes; the constructor rejects zero or less before
     * building anything.
     */
    private int mMinSize;
    /**
     * Seeded once in the constructor and shared by all random sizes and IVs, so the order of the
     * builder calls fixes the values each case receives.
     */
    private Random mRandom;
    /**
     * Resource rating tier; 2 and 3 raise the limits below, and any other value gets the lowest
     * limits.
     */
    private int mRRTier;
    static final int AES_BLOCK_SIZE = 16;

    /**
     * Limits used by the max tests and the random subsample counts; tier 1 or any unknown tier
     * gives 10 subsamples, 1 MiB per sample and 100 KiB per subsample.
     */
    int maxSubsamples() {
        switch (mRRTier) {
            case 2: return 16;
            case 3: return 32;
            default: return 10;
        }
    }

    int maxSampleSize() {
        switch (mRRTier) {
            case 2: return 2 * 1024 * 1024;
            case 3: return 4 * 1024 * 1024;
            default: return 1024 * 1024;
        }
    }

    int maxSubsampleSize() {
        switch (mRRTier) {
            case 2: return 500 * 1024;
            case 3: return 1024 * 1024;
            default: return 100 * 1024;
        }
    }

    TestCaseFactory(Logger logger, int minSize, int resourceRatingTier,
                    TestParameters parameters) {
        mLogger = logger;
        mMinSize = minSize;
        mParameters = parameters;
        mRRTier = resourceRatingTier;

        // With no usable minimum size, no tests are built and mRandom stays null, so getTestCount
        // returns 0.
        if (mMinSize <= 0) {
            mLogger.setError("Frame Generator failed.");
            return;
        }

        int rSeed = mParameters.getRandomSeed();
        // A seed of 0 means no fixed seed was set, so a fresh one is drawn; logging it lets the
        // run be repeated by entering that seed.
        if (rSeed == 0) {
            SecureRandom starter = new SecureRandom();
            rSeed = starter.nextInt();
        }
        mLogger.logInfo("Picking random seed " + rSeed, true);
        mRandom = new Random(rSeed);

        // The order of these checks is the order in which the cases run.
        if (mParameters.getTestCENC()) {
            buildCENCTests();
        }
        if (mParameters.getTestCENS()) {
            buildCENSTests();
        }
        if (mParameters.getTestCBC1()) {
            buildCBC1Tests();
        }
        if (mParameters.getTestCBCS()) {
            buildCBCSTests();
        }
    }

    /**
     * Rounds up to the next multiple of pad, where 0 stands for the 16-byte AES block; e.g.
     * roundUp(50, 16) finds 50 % 16 = 2 and returns 50 + 14 = 64, while 48 stays 48.
     */
    final int roundUp(int originalSize, int pad) {
        if (pad == 0) {
            pad = AES_BLOCK_SIZE;
        }
        if (originalSize % pad > 0) {
            return originalSize + (pad - (originalSize % pad));
        }
        return originalSize;
    }

    /**
     * Returns a value from 0 to max - 1, and max must be positive; negating Integer.MIN_VALUE
     * leaves it negative, so Math.abs on the remainder is what keeps the result in range.
     */
    final int randomInt(int max) {
        int x = mRandom.nextInt();
        if (x < 0) x = -x;
        return Math.abs(x % max);
    }

    /**
     * True for cens and cbc1, whose encrypted parts must be whole 16-byte blocks; callers then
     * round random sizes up and drop fixed-size cases that break the rule.
     */
    boolean forbidsPartialBlocks(MediaCodec.CryptoInfo.Pattern p, int mode) {
        if (mode == MediaCodec.CRYPTO_MODE_AES_CTR &&
                p.getEncryptBlocks() > 0) {
            return true; // cens
        }
        if (mode == MediaCodec.CRYPTO_MODE_AES_CBC &&
                p.getEncryptBlocks() == 0) {
            return true; // cbc1
        }
        return false; // CTR says explicitly that partial blocks are OK,
    }                 // cbcs has pattern, and allows partial
                      // trailing (but not leading) blocks in a
                      // pattern, and only one sub-sample per
                      // sample

    private void buildCENCTests() {
        String desc = "cenc";
        // CTR with a 0/0 pattern, so each encrypted range is encrypted in full.
        MediaCodec.CryptoInfo.Pattern p = new MediaCodec.CryptoInfo.Pattern(0, 0);
        int mode = MediaCodec.CRYPTO_MODE_AES_CTR;
        this.buildTestsForMode(desc, p, mode);
        if (mParameters.getTestWrap()) {
            buildWrappingIVTest(desc, p, mode);
        }
    }

    private void buildCENSTests() {
        String desc = "cens";
        // Pattern of 1 encrypted block followed by 9 clear blocks.
        MediaCodec.CryptoInfo.Pattern p = new MediaCodec.CryptoInfo.Pattern(1, 9);
        int mode = MediaCodec.CRYPTO_MODE_AES_CTR;
        // For cens only the all-encrypted and random cases are built; the special-size set is
        // skipped.
        this.buildEncTests(desc, p, mode);
        this.buildTestsForModeRandomSizes(desc, p, mode);
        if (mParameters.getTestWrap()) {
            buildWrappingIVTest(desc, p, mode);
        }
    }

    private void buildCBC1Tests() {
        String desc = "cbc1";
        MediaCodec.CryptoInfo.Pattern p = new MediaCodec.CryptoInfo.Pattern(0, 0);
        int mode = MediaCodec.CRYPTO_MODE_AES_CBC;
        this.buildEncTests(desc, p, mode);
        this.buildTestsForModeRandomSizes(desc, p, mode);
    }

    private void buildCBCSTests() {
        String desc = "cbcs";
        MediaCodec.CryptoInfo.Pattern p = new MediaCodec.CryptoInfo.Pattern(1, 9);
        int mode = MediaCodec.CRYPTO_MODE_AES_CBC;
        // cbcs gets the special sizes and the random cases but no wrapping-IV case; only the two
        // CTR schemes build that case.
        this.buildTestsForMode(desc, p, mode);
    }

    private void buildTestsForMode(String desc, MediaCodec.CryptoInfo.Pattern p, int mode) {
        this.buildTestsForModeSpecialSizes(desc, p, mode);
        this.buildTestsForModeRandomSizes(desc, p, mode);
    }

    private void buildTestsForModeSpecialSizes(String desc,
                                               MediaCodec.CryptoInfo.Pattern p,
                                               int mode)
    {
        this.buildEncTests(desc, p, mode);
        this.buildClearTests(desc, p, mode);
        // Each value becomes the clear byte count of all three subsamples, paired with the fixed
        // encrypted sizes of the offset builders; 0 leaves every subsample fully encrypted.
        int[] pads = {0, 10, 25, 32};
        for (int j = 0; j < pads.length; j++) {
            buildNoOffsetTests(desc, p, mode, pads[j]);
        }
        for (int j = 0; j < pads.length; j++) {
            buildEvenOffsetTests(desc, p, mode, pads[j]);
        }
        for (int j = 0; j < pads.length; j++) {
            buildOddOffsetTests(desc, p, mode, pads[j]);
        }
        this.buildPartialBlockTests(desc, p, mode);
        this.buildSmallSubsampleTests(desc, p, mode);
        if (mParameters.getTestMax()) { // These take longer
            this.buildMaxSampleTests(desc, p, mode);
            this.buildMaxSubSampleTests(desc, p, mode);
        }
    }
    
    private void buildNoOffsetTests(String desc, MediaCodec.CryptoInfo.Pattern p,
                                    int mode, int pad)
    {
        int[] small = new int[] {pad, pad, pad};
        // 48 and 64 are whole blocks, and the last subsample, mMinSize rounded up to a block,
        // makes the frame reach at least mMinSize whatever the clear size.
        int[] large = new int[] {48, 64, roundUp(mMinSize, AES_BLOCK_SIZE)};
        buildTestsForModeAndSizes(desc + ", no offset", p, mode, small, large);
    }

    private void buildEvenOffsetTests(String desc, MediaCodec.CryptoInfo.Pattern p,
                                      int mode, int pad)
    {
        int[] small = new int[] {pad, pad, pad};
        // 24 is not a multiple of 16, while 32 is.
        int[] large = new int[] {24, 32, roundUp(mMinSize, AES_BLOCK_SIZE)};
        buildTestsForModeAndSizes(desc + ", even offset", p, mode, small, large);
    }

    private void buildOddOffsetTests(String desc, MediaCodec.CryptoInfo.Pattern p,
                                     int mode, int pad)
    {
        int[] small = new int[] {pad, pad, pad};
        // 50 and 75 are odd sizes that are not whole blocks.
        int[] large = new int[] {50, 75, roundUp(mMinSize, AES_BLOCK_SIZE)};
        buildTestsForModeAndSizes(desc + ", odd offset", p, mode, small, large);
    }

    private void buildPartialBlockTests(String desc, MediaCodec.CryptoInfo.Pattern p, int mode) {
        // One subsample: mMinSize clear bytes followed by 50 encrypted bytes, which is three whole
        // blocks plus 2 bytes.
        int[] small = new int[] {mMinSize};
        int[] large = new int[] {50};
        buildTestsForModeAndSizes(desc + ", partial block", p, mode, small, large);

    }

    private void buildSmallSubsampleTests(String desc, MediaCodec.CryptoInfo.Pattern p, int mode) {
        // Two subsamples: the first has 5 clear and 5 encrypted bytes, and the second is all clear
        // with mMinSize bytes.
        int[] small = new int[] {5, mMinSize};
        int[] large = new int[] {5, 0};
        buildTestsForModeAndSizes(desc + ", small subsample", p, mode, small, large);
    }

    private void buildClearTests(String desc, MediaCodec.CryptoInfo.Pattern p, int mode) {
        int[] small = new int[] {mMinSize};
        int[] large = new int[] {0};
        buildTestsForModeAndSizes(desc + ", all clear", p, mode, small, large);
    }

    private void buildEncTests(String desc, MediaCodec.CryptoInfo.Pattern p, int mode) {
        int[] small = new int[] {0};
        int[] large = new int[] {roundUp(mMinSize, AES_BLOCK_SIZE)};
        buildTestsForModeAndSizes(desc + ", all encrypted", p, mode, small, large);
    }

    private void buildMaxSampleTests(String desc, MediaCodec.CryptoInfo.Pattern p, int mode) {
        // Splits the tier's sample limit evenly over the largest subsample count, all encrypted;
        // tier 1 gives 10 subsamples of 1048576 / 10 = 104857 bytes.
        int subsize = maxSampleSize() / maxSubsamples();
        int[] small = new int[maxSubsamples()];
        int[] large = new int[maxSubsamples()];
        for (int i = 0; i < maxSubsamples(); i++) {
            small[i] = 0;
            large[i] = subsize;
        }
        buildTestsForModeAndSizes(desc + ", max sample", p, mode, small, large);
    }

    private void buildMaxSubSampleTests(String desc, MediaCodec.CryptoInfo.Pattern p, int mode) {
        // Fits as many full-size subsamples as the sample limit holds; tier 1 gives 1048576 /
        // 102400 = 10 subsamples of 102400 bytes, and tiers 2 and 3 give 4.
        int k = maxSampleSize() / maxSubsampleSize();
        int[] small = new int[k];
        int[] large = new int[k];
        for (int i = 0; i < k; i++) {
            small[i] = 0;
            large[i] = maxSubsampleSize();
        }
        buildTestsForModeAndSizes(desc + ", max subsample", p, mode, small, large);
    }

    private void buildTestsForModeRandomSizes(String desc, MediaCodec.CryptoInfo.Pattern p, int mode) {
        int count = mParameters.getRandomCount();
        boolean doRounding = forbidsPartialBlocks(p, mode);
        for (int t = 0; t < count; t++) {
            // Draws 1 to maxSubsamples subsamples; schemes that forbid partial blocks are cut to 1
            // unless multi-subsample testing is on.
            int numSubsamples = randomInt(maxSubsamples()) + 1;
            if (doRounding && !mParameters.getTestMultiSubsample()) {
                numSubsamples = 1;
            }
            // Adding 1 after the division makes the encrypted parts together exceed mMinSize: with
            // 1000 bytes and 3 subsamples, each part gets at least 334, for 1002 in all.
            int base_size = mMinSize / numSubsamples + 1;
            int[] small = new int[numSubsamples];
            int[] large = new int[numSubsamples];
            for (int i = 0; i < numSubsamples; i++) {
                // Clear parts take 0 to 99 bytes, and encrypted parts take base_size to base_size
                // + 599, rounded up to a block where required.
                small[i] = randomInt(100);
                large[i] = randomInt(600) + base_size;
                if (doRounding) large[i] = roundUp(large[i], AES_BLOCK_SIZE);
            }
            buildTestsForModeAndSizes(desc, p, mode, small, large);
        }
    }

    private boolean buildTestsForModeAndSizes(String desc,
                                              MediaCodec.CryptoInfo.Pattern p,
                                              int mode,
                                              int[] small, int[] large) {
        // If any encrypted size is not a whole block, the case is dropped without a log entry and
        // the method returns false; no IV is drawn for a dropped case.
        if (forbidsPartialBlocks(p, mode)) {
            for (int i = 0; i < large.length; i++) {
                if (large[i] % AES_BLOCK_SIZE != 0) {
                    return false;
                }
            }
        }
        byte[] iv = new byte[AES_BLOCK_SIZE];
        mRandom.nextBytes(iv);
        addTest(desc, p, mode, small, large, iv);
        return true;
    }

    private void buildWrappingIVTest(String desc,
                                     MediaCodec.CryptoInfo.Pattern p,
                                     int mode) {
        int[] small = new int[]{0};
        int[] large = new int[]{roundUp(mMinSize, AES_BLOCK_SIZE)};
        byte[] iv = new byte[AES_BLOCK_SIZE];
        mRandom.nextBytes(iv);
        // Sets the last eight IV bytes to FF FF FF FF FF FF FF FE; read as a counter, two block
        // increments carry these low eight bytes past all ones to zero.
        for (int i = AES_BLOCK_SIZE/2; i < AES_BLOCK_SIZE; i++) {
            iv[i] = (byte) 0xFF;
        }
        iv[AES_BLOCK_SIZE - 1] = (byte) 0xFE;
        addTest(desc + ", wrapping iv", p, mode, small, large, iv);
    }

        private void addTest(String desc,
                         MediaCodec.CryptoInfo.Pattern p,
                         int mode,
                         int[] small, int[] large,
                         byte[] iv)
    {
        // Test numbers start at 1.
        int num = mTests.size() + 1;
        // Mismatched arrays set an error and add no test.
        if (small.length != large.length) {
            String err = "Malformed Test " + num;
            mLogger.setError(err);
            return;
        }
        // The buffer size is the sum of all clear and encrypted bytes.
        int size = 0;
        for (int i = 0; i < small.length; i++) {
            size += small[i];
            size += large[i];
        }
        MediaCodec.CryptoInfo info = new MediaCodec.CryptoInfo();
        // Every case uses LicenseHolder.TEST_KEY_ID; the pattern is set on the same CryptoInfo
        // after set() and is also stored in the TestCase.
        info.set(small.length, small, large, LicenseHolder.TEST_KEY_ID, iv, mode);
        info.setPattern(p);
        TestCase nextTest = new TestCase(num, desc, size, info, p);
        mTests.add(nextTest);
    }

    final int getTestCount() {
        return mTests.size();
    }

    /**
     * i is 0-based, unlike the TestCase number.
     */
    final TestCase getTest(int i) {
        return mTests.get(i);
    }
}
