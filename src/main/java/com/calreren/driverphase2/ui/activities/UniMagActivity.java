/*
 * Base activity for screens that read cards through an IDTech UniMag reader. After creation it
 * builds the reader off the UI thread, then answers the SDK's reader and tool callbacks. Each
 * swiped card is turned into hex, parsed by PaymentUtils and passed to submitSwipedCreditCardData.
 * Subclasses react through the empty onSwipe hooks and start a read with startSwipeCardProcesss,
 * which first needs media volume at its maximum. The callbacks share boolean flags: a connect
 * after a disconnect rebuilds the reader, and a failure-info message offers auto configuration,
 * whose found profile is used to reconnect one second later.
 */
package com.calreren.driverphase2.ui.activities;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.UniMagTools.uniMagReaderToolsMsg;
import IDTech.MSR.uniMag.UniMagTools.uniMagSDKTools;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.calreren.driverphase2.R;
import com.calreren.driverphase2.utils.PaymentUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

public class UniMagActivity extends BaseActionBarActivity implements uniMagReaderToolsMsg, uniMagReaderMsg {

    /**
     * Null from the start of initReader's onPreExecute until its onPostExecute, and always before
     * the first build, so every use must check for null.
     */
    protected uniMagReader myUniMagReader = null;
    protected uniMagSDKTools firmwareUpdateTool = null;
    protected boolean isReaderConnected = false;
    /**
     * While true, startSwipeCardProcesss does nothing; onResume and most tool callbacks clear it.
     */
    protected boolean isWaitingForCommandResult = false;
    /**
     * Set by a disconnect, so the next connect rebuilds the reader rather than treating it as
     * connected; cleared when a new reader is installed.
     */
    protected boolean wasDisconnected = false;
    protected boolean enableSwipeCard = false;

    protected boolean autoconfig_running = false;

    /**
     * Filled by auto configuration and used by reconnectRunnable to connect with that profile.
     */
    protected StructConfigParameters profile = null;
    private byte[] lastCardData;
    /**
     * Built when the activity is constructed, so the runnables posted to it run on the UI thread.
     */
    protected Handler handler = new Handler();
    /**
     * One dialog is reused for all progress messages; null whenever none is showing.
     */
    private MaterialDialog progressDialog;

    private final Runnable connectedRunnable = new Runnable() {

        @Override
        public void run() {
            // Errors from the subclass hook or the toast are caught and printed, so a failing hook
            // does not crash the activity.
            try {
                if (isReaderConnected) {
                    onSwipeInitComplete();
                    Toast.makeText(getApplicationContext(),
                            "Reader connected", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private final Runnable reconnectRunnable = new Runnable() {

        @Override
        public void run() {
            // The reader may have been released or rebuilt during the one-second delay, so the
            // reconnect is skipped when there is none.
            if (myUniMagReader != null) {
                myUniMagReader.connectWithProfile(profile);
            }
        }
    };

    private final Runnable autoConfigRunnable = new Runnable() {

        @Override
        public void run() {
            // Shows the confirm dialog only while a reader exists; auto configuration starts only
            // if the user confirms.
            if (myUniMagReader != null) {
                /* Prompt for running the auto config */
                showConfirmDialog(null, getString(R.string.phone_not_supported), getString(R.string.start_auto_config), getString(R.string.cancel), true, new ConfirmDialogListener() {
                    @Override
                    public void onConfirmed() {
                        myUniMagReader.startAutoConfig(false);
                    }

                    @Override
                    public void onCanceled() {
                    }
                }, "AUTO_CONFIG_OFFER");
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on so the device does not sleep while waiting for a swipe.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has fully finished, subclass code included, so the onSwipeInitStart
        // hook can use views set up there.
        initReader();
    }

    @Override
    public void onPause() {
        if (myUniMagReader != null) {
            myUniMagReader.stopSwipeCard();
        }
        // Dialogs are closed when leaving the screen, and the swipe stops, so none outlives the
        // visible screen.
        dismissDialogs();
        super.onPause();
    }

    @Override
    public void onResume() {
        // A screen coming back can start a swipe again even if an earlier command never reported
        // back.
        isWaitingForCommandResult = false;
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (myUniMagReader != null) {
            // If the build is still running, myUniMagReader is null here; onPostExecute then
            // releases the new reader because the activity is finishing.
            myUniMagReader.release();
        }
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * Rebuilds the reader from scratch. The old reader is released on the UI thread, the new one
     * is built in the background, and it becomes myUniMagReader and listens back on the UI thread
     * (or is released there when the screen was left meanwhile). Until onPostExecute runs,
     * myUniMagReader is null.
     */
    protected void initReader() {
        // Subclasses are told initialization has begun before the reader exists.
        onSwipeInitStart();
        new AsyncTask<Void, Void, Void>() {
            private uniMagReader reader;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (myUniMagReader != null) {
                    myUniMagReader.unregisterListen();
                    myUniMagReader.release();
                    myUniMagReader = null;
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The activity serves as both the context and the message listener, so all reader
                // callbacks arrive in this class.
                reader = new uniMagReader(UniMagActivity.this, UniMagActivity.this, uniMagReader.ReaderType.SHUTTLE);

                reader.setSaveLogEnable(false);// Set whether to save
                // files in SDCard
                reader.setVerboseLoggingEnable(true);// Set whether to
                // log verbosely
                String configPath = prepareDefaultConfig();
                // A failed copy returns null and a missing file fails the check, so the reader is
                // never given a path to an absent file.
                if (!isConfigFileValid(configPath)) {
                    configPath = null;
                }
                reader.setXMLFileNameWithPath(configPath);
                reader.loadingConfigurationXMLFile(true);

                // The tool and the reader are linked both ways: the tool gets the reader, and the
                // reader gets the tool's proxy.
                firmwareUpdateTool = new uniMagSDKTools(UniMagActivity.this, UniMagActivity.this);
                firmwareUpdateTool.setUniMagReader(reader);
                reader.setSDKToolProxy(firmwareUpdateTool.getSDKToolProxy());

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The reader was built for a screen that is going away, and onDestroy could not
                // release it, so it is released here.
                if (isFinishing()) {
                    reader.release();
                    return;
                }
                myUniMagReader = reader;
                myUniMagReader.registerListen();
                // Cleared so the next connected message counts as a fresh connection and does not
                // trigger another rebuild.
                wasDisconnected = false;
            }
        }.execute();
    }

    private String prepareDefaultConfig() {
        final String configFilename = "idt_unimagcfg_default.xml";
        return copyDefaultConfig(configFilename);
    }

    /**
     * Reads the whole raw config into a buffer sized by available(), replaces any earlier copy in
     * private storage and returns its full path, for example <filesDir>/idt_unimagcfg_default.xml.
     * Any exception makes it return null.
     */
    private String copyDefaultConfig(String configFilename) {
        String result = null;

        try {
            InputStream inputStream = getResources().openRawResource(
                    R.raw.idt_unimagcfg_default);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();

            // delete the temp file if exist
            deleteFile(configFilename);

            FileOutputStream fos = openFileOutput(configFilename,
                    MODE_PRIVATE);
            fos.write(buffer);
            fos.close();

            File savePath = getFilesDir();
            result = savePath.getParent() + File.separator
                    + savePath.getName() + File.separator + "idt_unimagcfg_default.xml";

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private void showSwipeDialog() {
        dismissDialogs();
        // The only button cancels: it stops the swipe on the reader and tells the user.
        showAlertDialog(null, getString(R.string.swipe_card_now), getString(R.string.cancel_swipe), false, new AlertDialogListener() {
            @Override
            public void onConfirmed() {
                myUniMagReader.stopSwipeCard();
                showToastMessage(getString(R.string.swipe_card_cancelled));
            }
        }, "SWIPE_DIALOG");
    }

    // -----------------------------------------------------------------
    // uniMagReaderToolsMsg part

    @Override
    public boolean getUserGrant(int type, String data) {
        Log.d("SWIPE", "Demo Info >>>>> getUserGrant:" + data);
        boolean ret = false;
        // Returns true for type 0, 1, 2 or 4 and false for any other value, so type 3 is refused.
        switch (type) {
            case 0:
                ret = true;
                break;
            case 1:
                ret = true;
                break;
            case 2:
                ret = true;
                break;
            case 4:
                ret = true;
                break;
            default:
                break;
        }
        return ret;
    }

    @Override
    public void onReceiveMsgFailureInfo(int bootStatus, String firmwareInfo) {
        isWaitingForCommandResult = false;
        lastCardData = null;
        // A failure-info message leads to the offer to run auto configuration, posted to the UI
        // thread.
        handler.post(autoConfigRunnable);
    }

    @Override
    public void onReceiveMsgCommandResult(int commandID, byte[] cmdReturn) {
        isWaitingForCommandResult = false;
        lastCardData = null;
    }

    @Override
    public void onReceiveMsgChallengeResult(int bootStatus, byte[] cardData) {
        isWaitingForCommandResult = false;
        lastCardData = null;
    }

    @Override
    @Deprecated
    public void onReceiveMsgSDCardDFailed(String path) {
    }

    @Override
    public void onReceiveMsgUpdateFirmwareProgress(int percent) {
        isWaitingForCommandResult = false;
        lastCardData = null;
    }

    @Override
    public void onReceiveMsgUpdateFirmwareResult(int bootStatus) {
        Log.d("MsgUpdateFirmware", "v = " + bootStatus);
        isWaitingForCommandResult = false;
        lastCardData = null;
    }

    @Override
    public void onReceiveMsgAutoConfigProgress(int progressValue) {
        Log.d("AutoConfigProgress", "v = " + progressValue);
        lastCardData = null;
        // Repeated progress callbacks only update the existing dialog's text, so dialogs do not
        // stack.
        showProgressDialog(getString(R.string.swipe_auto_config));
    }

    @Override
    public void onReceiveMsgAutoConfigProgress(int progressValue, double result, String profileName) {
        Log.d("AutoConfigProgress", "v = " + progressValue);
        showProgressDialog(getString(R.string.swipe_auto_config));
    }

    @Override
    public void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile) {
        Log.d("AutoConfigCompleted",
                "A profile has been found, trying to connect...");
        autoconfig_running = false;
        this.profile = profile;
        showProgressDialog("A profile has been found, trying to connect");
        // Waits one second before connecting with the found profile.
        handler.postDelayed(reconnectRunnable, 1000);
    }

    // uniMagReaderMsg part
    @Override
    public void onReceiveMsgToSwipeCard() {
        showSwipeDialog();
    }

    @Override
    public void onReceiveMsgCardData(byte bstatus, byte[] cardData) {
        lastCardData = null;
        // The card bytes are copied, so the reader's buffer is not kept.
        lastCardData = new byte[cardData.length];
        System.arraycopy(cardData, 0, lastCardData, 0, cardData.length);

        StringBuffer hexData = new StringBuffer();
        // Each byte is masked with 0xFF so it reads as unsigned and becomes two lowercase hex
        // digits: byte -1 gives "ff", 10 gives "0a".
        for (int i = 0; i < lastCardData.length; i++) {
            String byteHex = Integer.toHexString(0XFF & lastCardData[i]);
            if (byteHex.length() == 1) {
                byteHex = "0" + byteHex;
            }
            hexData.append(byteHex);
        }

        enableSwipeCard = true;

        dismissDialogs();
        // Dialogs close before the parsed card fields go to the subclass.
        submitSwipedCreditCardData(PaymentUtils.getData(hexData.toString()));
    }

    @Override
    public void onReceiveMsgDisconnected() {
        isReaderConnected = false;
        isWaitingForCommandResult = false;
        autoconfig_running = false;
        wasDisconnected = true;
        onSwipeDisconnected();
    }

    @Override
    public void onReceiveMsgConnected() {
        // After a disconnect the old reader is not reused; a new one is built, and it clears
        // wasDisconnected.
        if (wasDisconnected) {
            initReader();
        } else {
            isReaderConnected = true;
            lastCardData = null;
            dismissDialogs();
            dismissProgressDialog();
            // Posted so the subclass hook and the toast run after this callback returns.
            handler.post(connectedRunnable);
        }
    }

    @Override
    public void onReceiveMsgProcessingCardData() {
        lastCardData = null;
        showLoadingDialog(getString(R.string.swipe_process));
    }

    @Override
    public void onReceiveMsgTimeout(String message) {
        isWaitingForCommandResult = false;
        enableSwipeCard = true;
        lastCardData = null;
        // When still connected, a timed-out swipe restarts at once, so the reader keeps waiting
        // for a card.
        if (isReaderConnected) {
            myUniMagReader.startSwipeCard();
        }
    }

    @Override
    public void onReceiveMsgToConnect() {
        onSwipeInitStart();
    }

    @Override
    public void onReceiveMsgToCalibrateReader() {
        lastCardData = null;
        showLoadingDialog(getString(R.string.swipe_calibrate));
    }

    /**
     * Only checks that a path was given and the file exists; the file's contents are not checked.
     */
    private boolean isConfigFileValid(String configPath) {
        if (configPath == null) {
            return false;
        }

        File cfgFile = new File(configPath);
        if (!cfgFile.exists()) {
            return false;
        }

        return true;
    }

    /**
     * To be implemented by subclasses
     */
    protected void onSwipeInitStart() {
    }

    /**
     * To be implemented by subclasses
     */
    protected void onSwipeInitComplete() {
    }

    /**
     * To be implemented by subclasses
     */
    protected void onSwipeInitFail() {
    }

    /** Noop--to be implemented by subclasses */
    protected void submitSwipedCreditCardData(HashMap<String, String> data) {}

    /**
     * To be implemented by subclasses
     */
    protected void onSwipeDisconnected() {
    }

    /**
     * Checks run in this order: no reader means nothing happens; volume below maximum brings up an
     * offer to raise it; a pending command means nothing happens; otherwise a swipe starts. If
     * starting fails, the error message depends on whether the reader is connected. Raising the
     * volume does not start the swipe, so the caller must call this again.
     */
    protected void startSwipeCardProcesss() {
        if (myUniMagReader == null) {
            return;
        }
        if (isVolumeMax()) {
            if (!isWaitingForCommandResult) {
                if (myUniMagReader.startSwipeCard()) {
                    Log.d("Demo Info >>>>>", "to startSwipeCard");
                } else {
                    if (isReaderConnected) {
                        showAlertDialog(getString(R.string.swipe_start_error));
                    } else {
                        showAlertDialog(getString(R.string.connect_reader));
                    }

                }
            }
        } else {
            showConfirmDialog(getString(R.string.volume_error), new ConfirmDialogListener() {
                @Override
                public void onConfirmed() {
                    raiseVolumeToMax();
                }

                @Override
                public void onCanceled() {

                }
            });
        }
    }

    private void raiseVolumeToMax() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int streamType = AudioManager.STREAM_MUSIC;
        // Get the maximum possible volume
        int maxVolume = audioManager.getStreamMaxVolume(streamType);
        // Request the new volume level
        int flags = 0;
        // Flags 0 set the music stream to its maximum without showing the system volume panel.
        audioManager.setStreamVolume(streamType, maxVolume, flags);
    }

    private boolean isVolumeMax() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Exact equality with the maximum is required, so one step below counts as too low.
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    private void showProgressDialog(String content) {
        // The dialog is built once and then only has its text changed; it has an indeterminate
        // spinner and cannot be cancelled by the user.
        if (progressDialog == null) {
            progressDialog = new MaterialDialog.Builder(this)
                    .content(content)
                    .progress(true, 0)
                    .cancelable(false)
                    .show();
        } else {
            progressDialog.setContent(content);
        }
    }

    private void dismissProgressDialog() {
        // The field is reset even when no dialog existed, so the next showProgressDialog builds a
        // new one.
        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = null;
    }
}
