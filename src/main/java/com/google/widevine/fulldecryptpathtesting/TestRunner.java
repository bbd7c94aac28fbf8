/*
 * Drives one full run: get a license, open a codec on its MediaCrypto and build the test cases.
 * Then, for each case, it generates a clear frame of the case's size, hashes it, sends the hash to
 * the license holder, encrypts the frame and feeds both frames to the codec. initLicense must run
 * before initCodecHandler, because the codec is built on the MediaCrypto that the license holder
 * provides, and doTest calls them in that order. Any failure makes doTest return early. The worker
 * is polled for early finish before setup and for pause and early finish before each case, and
 * cleanUp releases whatever was created.
 */
package com.google.widevine.fulldecryptpathtesting;

import android.content.Context;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.SurfaceView;

public class TestRunner {
    private static final String TAG = "FDPT_TestRunner";

    private CodecHandler mCodecHandler;
    private LicenseHolder mLicenseHolder;
    private Logger mLogger;
    private Context mContext;
    private SurfaceView mView;
    private TestParameters mParameters;

    TestRunner(Logger logger, Context context, SurfaceView view, TestParameters parameters) {
        mLogger = logger;
        mContext = context;
        mView = view;
        mParameters = parameters;
    }

    /**
     * Both holders are created inside doTest and stay null if it returns before creating them,
     * hence the null checks.
     */
    void cleanUp() {
        if (mCodecHandler != null) {
            mCodecHandler.cleanUp();
        }
        if (mLicenseHolder != null) {
            mLicenseHolder.cleanUp();
        }
    }

    boolean initLicense() {
        mLicenseHolder = new LicenseHolder(mLogger, mParameters.getUseLevel1(), mContext);
        // A device that should skip the test returns false before any license is requested.
        if(mLicenseHolder.shouldSkipTest()) {
            return false;
        }
        mLicenseHolder.getLicense();
        if (!mLicenseHolder.hasLicense()) {
            return false;
        }
        return true;
    }

    boolean initCodecHandler(MediaFormat mediaFormat, IWorker worker) {
        MediaCrypto crypto = mLicenseHolder.getMediaCrypto();
        // Without a crypto session, no codec is created.
        if (crypto == null) {
            return false;
        }
        mCodecHandler = new CodecHandler(mLogger, crypto, mView, mediaFormat, worker);
        mCodecHandler.createCodecByName(mParameters.getCodecName());
        // start decides whether the codec is ready.
        if (!mCodecHandler.start()) {
            return false;
        }
        return true;
    }

    // Per test case: build the clear frame, send its hash to the license
    // holder, encrypt it and pass it to the codec.
    void doTest(IWorker worker)
            throws InterruptedException {
        // Checked before any setup, so a worker already told to finish does no work.
        if (worker.finishEarly()) {
            return;
        }
        mLogger.clearStatus();
        mLogger.setStatus("Start test.");

        if (!initLicense()) {
            return;
        }

        FrameGenerator frameGenerator = new FrameGenerator(mContext, mLogger); // original frame source
        frameGenerator.prepareKeyFrame();

        HashGenerator hashGenerator = new HashGenerator();

        Encryptor encryptor = new Encryptor(mLicenseHolder, mLogger);

        if (!initCodecHandler(frameGenerator.getMediaFormat(), worker)) {
            return;
        }
        mLogger.setStatus("Codec ready.");

        // The factory needs a positive size; a non-positive one ends the run here without a
        // message.
        int minimumStreamFrameSize = frameGenerator.getMinimumFrameSize();
        if (minimumStreamFrameSize <= 0) {
            return;
        }

        // The tier from the license holder sets the factory's maximum sizes and subsample counts.
        int tier = mLicenseHolder.getResourceRatingTier();
        TestCaseFactory testCaseFactory = new TestCaseFactory(mLogger,
                minimumStreamFrameSize, tier, mParameters);
        int testCount = testCaseFactory.getTestCount();

        mLogger.setStatus("Running");
        String current = "init";
        // -1 resets the progress before the first case; after each case, the progress becomes i of
        // testCount.
        mLogger.setStatus(-1, testCount);

        if (testCount < 1) {
            mLogger.setStatus("No test cases selected.");
            mLogger.logInfo("Go to Setup page and select tests before clicking 'Start Test'", true);
            return;
        }
        for (int i = 0; i < testCount; i++) {
            worker.maybePause();
            if (worker.finishEarly()) {
                return;
            }
            TestCase test = testCaseFactory.getTest(i);
            // The status changes only when the description does; random cases share the plain
            // scheme name, so a run of them shows a single status.
            if (!current.equals(test.getDescription())) {
                current = test.getDescription();
                mLogger.setStatus("Testing " + current);
            }

            if (mParameters.getLogEachFrame()) {
                test.logInfo(mLogger);
            }

            ByteArrayFrameBuilder fb = new ByteArrayFrameBuilder(test.getBufferSize());
            byte[] clearFrame = frameGenerator.buildTestFrame(fb);
            if (clearFrame == null) {
                mLogger.setError("Frame generation failed.");
                test.logInfo(mLogger);
                return;
            }
            // The generated frame must hold exactly the case's total of clear plus encrypted
            // bytes, the size its CryptoInfo describes.
            if (clearFrame.length != test.getBufferSize()) {
                String err = "Frame generation size = "
                        + clearFrame.length + ", expected " + test.getBufferSize();
                mLogger.setError(err);
                test.logInfo(mLogger);
                return;
            }
            byte[] hash = hashGenerator.getHash(clearFrame, test);
            if (hash == null) {
                mLogger.setError("Hash generation failed.");
                test.logInfo(mLogger);
                return;
            }
            // The hash reaches the license holder before the encrypted frame reaches the codec; a
            // false result ends the run without logging the case here.
            if (!mLicenseHolder.sendHash(hash, test, worker)) {
                return;
            }
            byte[] encryptedFrame = encryptor.encryptFrame(clearFrame, test);
            if (encryptedFrame == null) {
                mLogger.setError("Encryption failed.");
                test.logInfo(mLogger);
                return;
            }
            boolean last = false;
            // Marks the final case for sendData.
            if (i + 1 == testCount) {
                last = true;
            }
            if (!mCodecHandler.sendData(test, clearFrame, encryptedFrame, last)) {
                test.logInfo(mLogger);
                return;
            }
            mLogger.setStatus(i, testCount);
            // Hash errors are checked after each frame, and the run stops at the first error
            // found.
            if (mLicenseHolder.foundError(testCaseFactory, worker)) {
                worker.handleError(mLogger.getErrorString());
                mLogger.logInfo("got hash error, frame " + test.getFrameNumber(), true);
                return;
            }
         }
        mLogger.setStatus("Finishing test.");
        mCodecHandler.finishFrames();
        // A final check after finishFrames decides between reporting an error and showing the
        // finished status.
        if (mLicenseHolder.foundError(testCaseFactory, worker)) {
            worker.handleError(mLogger.getErrorString());
        } else {
            mLogger.setStatus("Test finished.");
        }
    }
}
