/*
 * Runs a dialog that drives a plug-in card reader through the uniMag SDK, from setup to a swiped
 * card handed to the payment activity. initReader builds the reader on a background AsyncTask
 * using a config file copied from raw resources, and installs it as myUniMagReader only on the
 * main thread. The SDK then calls the uniMagReaderMsg methods as the reader connects, asks for a
 * swipe, times out, fails or delivers card data. Shared flags and the handler's delayed runnables
 * decide whether the dialog shows a plug-in prompt, a swipe prompt or auto-config. The show
 * methods swap which parts of one layout are visible.
 */
package com.calreren.driverphase2.ui.fragments;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.UniMagTools.uniMagReaderToolsMsg;
import IDTech.MSR.uniMag.UniMagTools.uniMagSDKTools;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calreren.driverphase2.R;
import com.calreren.driverphase2.ui.activities.PaymentActivity;
import com.calreren.driverphase2.utils.PaymentUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

public class UniMagFragment extends DialogFragment implements uniMagReaderToolsMsg, uniMagReaderMsg
{
    private TextView dialogTitle, infoMessage;
    /**
     * Parts of one layout that the show methods switch on and off; they exist only after
     * onViewCreated.
     */
    private View infoHolder, progressHolder, controlsHolder, infoProgress;
    private Button cancelButton, actionButton;
    /**
     * The single build in flight; initReader cancels the previous task before replacing it.
     */
    private AsyncTask<Void, Void, Void> initTask;
    private ImageView infoImage;

    /**
     * Set only in onPostExecute, and cleared when a new build starts and in onDestroy; most uses
     * check it for null first.
     */
    protected uniMagReader myUniMagReader = null;
    protected uniMagSDKTools firmwareUpdateTool = null;
    /**
     * Set by the connected callback and cleared by the disconnected one; connectionCheckRunnable
     * uses it to choose between the swipe flow and the plug-in prompt.
     */
    protected boolean isReaderConnected = false;
    /**
     * While true, startSwipeCardProcesss starts no swipe. The command, challenge, firmware,
     * failure, timeout and disconnect callbacks clear it, as does onResume.
     */
    protected boolean isWaitingForCommandResult = false;
    /**
     * Set on a disconnect and cleared after a rebuild installs its reader; a connect while it is
     * set rebuilds the reader instead of checking the connection.
     */
    protected boolean wasDisconnected = false;
    protected boolean enableSwipeCard = false;
    protected boolean autoconfig_running = false;
    /**
     * Set when auto-config completes, and read by connectProfileRunnable a second later.
     */
    protected StructConfigParameters profile = null;
    /**
     * Bound to the looper of the thread that constructs the fragment, so posted runnables run
     * there; onDestroy removes everything still queued.
     */
    protected Handler handler = new Handler();
    /**
     * Private copy of the last swiped bytes; most other callbacks reset it to null.
     */
    private byte[] cardData;

    public static UniMagFragment newInstance(Bundle args)
    {
        UniMagFragment fragment = new UniMagFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_card_swipe, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        dialogTitle = (TextView)view.findViewById(R.id.dialog_title);

        infoHolder = view.findViewById(R.id.info_holder);
        infoMessage = (TextView)view.findViewById(R.id.info_message);
        infoImage = (ImageView)view.findViewById(R.id.info_img);
        progressHolder = view.findViewById(R.id.progress_holder);
        infoProgress = view.findViewById(R.id.info_progress);

        actionButton = (Button)view.findViewById(R.id.action_btn);
        cancelButton = (Button)view.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (myUniMagReader != null)
                {
                    if (myUniMagReader.isSwipeCardRunning())
                        myUniMagReader.stopSwipeCard();
                }

                dismissAllowingStateLoss();
            }
        });
        controlsHolder = view.findViewById(R.id.controlls_holder);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The reader is built only once the activity exists, since the build passes getActivity()
        // to the SDK and copies the config file through it.
        initReader();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Neither back nor a touch outside closes the dialog, so it closes through the cancel
        // button or a submitted swipe.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Cleared on every resume, so a flag left set while paused cannot block the next swipe
        // start.
        isWaitingForCommandResult = false;
    }

    @Override
    public void onPause(){ super.onPause(); }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // cancel(true) makes a build still running release its reader instead of registering it.
        // release frees the reader this fragment built, and no delayed post may reach it after.
        if (initTask != null)
            initTask.cancel(true);

        handler.removeCallbacksAndMessages(null);
        if (myUniMagReader != null)
            myUniMagReader.release();
        myUniMagReader = null;
    }

    private void showPluginPrompt()
    {
        dialogTitle.setText(getString(R.string.swipe_plug_in_reader));

        infoMessage.setText(getString(R.string.swipe_info));
        infoProgress.setVisibility(View.GONE);
        infoHolder.setVisibility(View.VISIBLE);
        infoImage.setImageResource(R.drawable.plugin_img);
        infoImage.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.GONE);
        controlsHolder.setVisibility(View.VISIBLE);
        progressHolder.setVisibility(View.GONE);
    }

    private void showSwipePrompt()
    {
        dialogTitle.setText(getString(R.string.swipe_card));

        infoMessage.setText(getString(R.string.swipe_card_now));
        infoProgress.setVisibility(View.GONE);
        infoHolder.setVisibility(View.VISIBLE);
        infoImage.setImageResource(R.drawable.swipe_img);
        infoImage.setVisibility(View.VISIBLE);
        cancelButton.setText(getString(R.string.cancel_swipe));
        progressHolder.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
        controlsHolder.setVisibility(View.VISIBLE);
    }

    private void showInitProgress()
    {
        dialogTitle.setText(getString(R.string.swipe_card_title));
        progressHolder.setVisibility(View.VISIBLE);
        infoHolder.setVisibility(View.GONE);
        infoImage.setVisibility(View.GONE);
        controlsHolder.setVisibility(View.GONE);
    }

    /**
     * showProgress toggles the small spinner inside the info area and showControls toggles the
     * button row. The full progress holder, the image and the action button are hidden in every
     * case.
     */
    private void showMessage(String message, boolean showProgress, boolean showControls)
    {
        dialogTitle.setText(getString(R.string.swipe_card));

        infoMessage.setText(message);

        if (showProgress)
            infoProgress.setVisibility(View.VISIBLE);
        else
            infoProgress.setVisibility(View.GONE);

        infoHolder.setVisibility(View.VISIBLE);

        if (showControls)
            controlsHolder.setVisibility(View.VISIBLE);
        else
            controlsHolder.setVisibility(View.GONE);

        infoImage.setVisibility(View.GONE);
        cancelButton.setText(getString(R.string.cancel_swipe));
        progressHolder.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
    }

    /**
     * The click listener is replaced on each call, so only the latest callback runs. The cancel
     * button reads plain cancel here rather than cancel swipe.
     */
    private void showActionMessage(String message, String action, final ActionCallback callback)
    {
        dialogTitle.setText(getString(R.string.swipe_card));

        infoMessage.setText(message);

        infoProgress.setVisibility(View.GONE);
        infoHolder.setVisibility(View.VISIBLE);
        infoImage.setVisibility(View.GONE);
        progressHolder.setVisibility(View.GONE);
        controlsHolder.setVisibility(View.VISIBLE);
        cancelButton.setText(getString(R.string.cancel));

        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText(action);
        actionButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (callback != null)
                    callback.onAction();
            }
        });
    }

    /**
     * Cancels any earlier build, then runs a new one. onPreExecute drops the current reader and
     * shows progress, doInBackground builds and configures the replacement, and onPostExecute
     * installs it and schedules a connection check.
     */
    protected void initReader()
    {
        if (initTask != null)
            initTask.cancel(true);

        initTask = new AsyncTask<Void, Void, Void>()
        {
            /** Built in the background; it becomes myUniMagReader only in onPostExecute, on the main thread. */
            private uniMagReader reader;

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                // The old reader is unregistered, released and nulled, so the null checks treat
                // the fragment as having no reader until the new one is installed.
                if (myUniMagReader != null)
                {
                    myUniMagReader.unregisterListen();
                    myUniMagReader.release();
                    myUniMagReader = null;
                }

                onSwipeInitStart();
            }

            @Override
            protected Void doInBackground(Void... params)
            {
                // Skips the build if the fragment was removed or the task was cancelled before it
                // started; reader then stays null and onCancelled has nothing to release.
                if (!UniMagFragment.this.isAdded() || isCancelled())
                    return null;

                reader = new uniMagReader(UniMagFragment.this, getActivity(), uniMagReader.ReaderType.SHUTTLE);

                reader.setSaveLogEnable(false);
                reader.setVerboseLoggingEnable(true);

                // The bundled config is copied again on every build. A failed copy yields null,
                // which fails the presence check, so a null path is passed to the reader.
                String file = getDefaultConfigPath();

                String uniMagFileNameWithPath = null;

                if(isConfigFilePresent(file))
                {
                    uniMagFileNameWithPath = file;
                }

                reader.setXMLFileNameWithPath(uniMagFileNameWithPath);
                reader.loadingConfigurationXMLFile(true);

                // A new tool is made for each build and tied to the new reader, and the reader in
                // turn gets the tool's proxy.
                firmwareUpdateTool = new uniMagSDKTools(UniMagFragment.this, getActivity());
                firmwareUpdateTool.setUniMagReader(reader);

                reader.setSDKToolProxy(firmwareUpdateTool.getSDKToolProxy());

                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                super.onPostExecute(result);

                // Returns without registering if the fragment was removed or the task was
                // cancelled meanwhile. The reader that was built is then released.
                if ( !UniMagFragment.this.isAdded() || isCancelled() )
                {
                    onCancelled();
                    return;
                }

                myUniMagReader = reader;
                myUniMagReader.registerListen();

                // Cleared here so that the connect which follows this rebuild goes to the
                // connection check instead of starting another rebuild.
                wasDisconnected = false;

                onSwipeInitComplete();
            }

            @Override
            protected void onCancelled()
            {
                // A build cancelled by the dialog's close or by a newer initReader frees its reader.
                if (reader != null)
                    reader.release();
            }
        };
        initTask.execute();
    }

    private String getDefaultConfigPath()
    {
        return copyDefaultConfig("idt_unimagcfg_default.xml");
    }

    /**
     * Reads the whole raw resource into a buffer sized by available(), replaces any earlier copy
     * in app-private storage and returns the copy's full path; defaultFileName only names the
     * copy. For a files directory named files under parent P, the result is
     * P/files/idt_unimagcfg_default.xml. Any exception is printed and null is returned.
     */
    private String copyDefaultConfig(String defaultFileName)
    {
        String configPath = null;
        try
        {
            InputStream _inputStream = getResources().openRawResource(R.raw.idt_unimagcfg_default);
            byte[] _contentsBuffer = new byte[_inputStream.available()];
            _inputStream.read(_contentsBuffer);
            _inputStream.close();

            getActivity().deleteFile(defaultFileName);
            FileOutputStream _fileOutputStream = getActivity().openFileOutput(defaultFileName, Context.MODE_PRIVATE);
            _fileOutputStream.write(_contentsBuffer);
            _fileOutputStream.close();

            File filesDir = getActivity().getFilesDir();
            String _strFilesDir = filesDir.getParent() + File.separator + filesDir.getName();
            configPath = _strFilesDir + File.separator + defaultFileName;

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return configPath;
    }

    /**
     * Copies the SDK's bytes and encodes them as a hex string of two lowercase digits per byte, so
     * bytes 0x0A and 0xF3 give "0af3". PaymentUtils.getData turns that string into a map, which
     * goes to the payment activity.
     */
    @Override
    public void onReceiveMsgCardData(byte cardDataFlag, byte[] cardData) {
        this.cardData = null;
        this.cardData = new byte[cardData.length];
        System.arraycopy(cardData, 0, this.cardData, 0, cardData.length);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < this.cardData.length; i++)
        {
            // Masking with 0xFF turns a negative byte such as -13 into f3 rather than a
            // sign-extended ffff value.
            String byteHex = Integer.toHexString(0xFF & this.cardData[i]);
            // Pads single digits, so 0x0A becomes 0a and the string is always twice the byte count
            // in length.
            if (byteHex.length() == 1)
            {
                byteHex = "0" + byteHex;
            }
            sb.append(byteHex);
        }

        enableSwipeCard = true;

        HashMap<String, String> cardInfo = PaymentUtils.getData(sb.toString());
        submitSwipedCreditCardData(cardInfo);
    }

    protected void submitSwipedCreditCardData(HashMap<String, String> cardInfo)
    {
        // The data is passed on only when the host is a PaymentActivity, but the dialog is
        // dismissed either way.
        if (getActivity() instanceof PaymentActivity)
            ((PaymentActivity)getActivity()).submitSwipedCreditCardData(cardInfo);

        dismissAllowingStateLoss();
    }

    @Override
    public void onReceiveMsgConnected() {
        Log.i("DriverAnywhere", "MSG CONNECTED");

        // A connect after a disconnect rebuilds the reader. Otherwise the reader is marked
        // connected, and any pending delayed check is replaced by an immediate one, so the check
        // runs once.
        if (wasDisconnected)
            initReader();
        else
        {
            isReaderConnected = true;

            cardData = null;
            handler.removeCallbacks(connectionCheckRunnable);
            handler.post(connectionCheckRunnable);
        }
    }

    @Override
    public void onReceiveMsgDisconnected() {
        Log.i("DriverAnywhere", "MSG DISCONNECTED");
        isReaderConnected = false;
        isWaitingForCommandResult = false;
        autoconfig_running = false;

        // Makes the next connect rebuild the reader through initReader.
        wasDisconnected = true;

        onSwipeDisconnected();
    }

    @Override
    public void onReceiveMsgTimeout(String message) {
        Log.i("DriverAnywhere", "MSG TIMEOUT");

        isWaitingForCommandResult = false;
        enableSwipeCard = true;
        cardData = null;

        // After a timeout, a connected reader starts a new swipe at once, so the swipe prompt
        // stays active.
        if (isReaderConnected)
            myUniMagReader.startSwipeCard();
    }

    @Override
    public void onReceiveMsgToConnect() {
        Log.i("DriverAnywhere", "MSG TO CONNECT");
        // Replaces any pending check with one a second later. That check shows the swipe flow if
        // the connected callback has arrived by then, and otherwise the plug-in prompt.
        handler.removeCallbacks(connectionCheckRunnable);
        handler.postDelayed(connectionCheckRunnable, 1000);
    }

    @Override
    public void onReceiveMsgToSwipeCard() {
        Log.i("DriverAnywhere", "MSG TO SWIPE");
        showSwipePrompt();
    }

    @Override
    @Deprecated
    public void onReceiveMsgSDCardDFailed(String path) {
    }

    @Override
    public void onReceiveMsgProcessingCardData() {
        Log.i("DriverAnywhere", "MSG PROCESS");
        cardData = null;
        showMessage(getString(R.string.swipe_process), true, false);
    }

    @Override
    public void onReceiveMsgToCalibrateReader() {
        cardData = null;
        showMessage(getString(R.string.swipe_calibrate), true, false);
    }

    @Override
    public void onReceiveMsgFailureInfo(int index, String message) {
        isWaitingForCommandResult = false;
        cardData = null;

        // Posted to the handler, so the auto-config prompt is shown from the handler's looper and
        // only while a reader exists.
        handler.post(autoConfigPromptRunnable);
    }

    @Override
    public void onReceiveMsgCommandResult(int command, byte[] result) {
        isWaitingForCommandResult = false;
        cardData = null;
    }

    @Override
    public void onReceiveMsgChallengeResult(int result, byte[] data) {
        isWaitingForCommandResult = false;
        cardData = null;
    }

    @Override
    public void onReceiveMsgUpdateFirmwareProgress(int progress) {
        isWaitingForCommandResult = false;
        cardData = null;
    }

    @Override
    public void onReceiveMsgUpdateFirmwareResult(int result) {
        Log.d("MsgUpdateFirmware", "v = " + result);
        isWaitingForCommandResult = false;
        cardData = null;
    }

    @Override
    public void onReceiveMsgAutoConfigProgress(int percent) {
        Log.d("AutoConfigProgress", "v = "+percent);
        cardData = null;
        showAutoConfigMessage(getString(R.string.swipe_auto_config));

    }

    @Override
    public void onReceiveMsgAutoConfigProgress(int percent, double result, String profileName) {
        Log.d("AutoConfigProgress", "v = "+percent);
        showAutoConfigMessage(getString(R.string.swipe_auto_config));
    }

    @Override
    public void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile) {
        Log.d("AutoConfigCompleted", "A profile has been found, trying to connect...");
        autoconfig_running = false;
        // Keeps the found profile for connectProfileRunnable, which a second later calls
        // connectWithProfile on the current reader if there is one.
        this.profile = profile;

        showAutoConfigMessage("A profile has been found, trying to connect");
        handler.postDelayed(connectProfileRunnable, 1000);
    }

    @Override
    public boolean getUserGrant(int type, String manufacturer) {
        // Grant the SDK's request for transaction types 0, 1, 2 and 4
        switch (type)
        {
            case 0:
            case 1:
            case 2:
            case 4:
                return true;
        }

        return false;
    }

    protected void onSwipeInitFail()
    {
    }

    protected void onSwipeInitStart()
    {
        showInitProgress();
    }

    /**
     * Schedules a connection check one second after a build; a connected callback in the meantime
     * replaces it with an immediate check.
     */
    protected void onSwipeInitComplete()
    {
        handler.removeCallbacks(connectionCheckRunnable);
        handler.postDelayed(connectionCheckRunnable, 1000);
    }

    protected void onSwipeConnected()
    {
        startSwipeCardProcesss();
    }

    protected void onSwipeDisconnected()
    {
        showPluginPrompt();
    }

    private boolean isConfigFilePresent(String path)
    {
        // A null path, which is what a failed copy returns, counts as absent.
        if ( path == null ){ return false; }
        File configFile = new File(path);
        if ( !configFile.exists() )
        {
            return false;
        }else { return true; }
    }

    /**
     * Does nothing without a reader. Below full music volume, it shows a prompt whose action
     * raises the volume and calls this method again. At full volume, unless a command result is
     * pending, it starts the swipe; if that is refused, it shows a start error when connected and
     * the plug-in prompt when not.
     */
    protected void startSwipeCardProcesss()
    {
        if (myUniMagReader != null)
        {
            if (isVolumeAtMax())
            {
                if (!isWaitingForCommandResult)
                {
                    if (!myUniMagReader.startSwipeCard())
                    {
                        if (isReaderConnected)
                            showMessage(getString(R.string.swipe_start_error), false, true);
                        else
                            showPluginPrompt();
                    }
                }
            }
            else
            {
                showActionMessage(getString(R.string.volume_error), getString(R.string.set_volume), new ActionCallback()
                {
                    public void onAction()
                    {
                        raiseVolumeToMax();

                        startSwipeCardProcesss();
                    }
                });
            }
        }
    }

    private void raiseVolumeToMax()
    {
        AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Flags of 0 change the volume without showing the system volume panel.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
    }

    private boolean isVolumeAtMax()
    {
        AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Compares exact values, so a volume of 14 out of 15 counts as below maximum.
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    private void showAutoConfigMessage(String message)
    {
        showMessage(message, true, false);
    }

    private final Runnable connectionCheckRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Any exception from the swipe start or a prompt is printed instead of thrown from the
            // posted run on the handler's thread.
            try
            {
                if (isReaderConnected)
                    onSwipeConnected();
                else
                    showPluginPrompt();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    private final Runnable connectProfileRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(myUniMagReader != null)
            {
                myUniMagReader.connectWithProfile(profile);
            }
        }
    };

    private final Runnable autoConfigPromptRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(myUniMagReader != null)
            {
                // The action starts auto-config; its progress callbacks then replace this prompt
                // with the auto-config message.
                showActionMessage(getString(R.string.phone_not_supported), getString(R.string.start_auto_config), new ActionCallback(){
                    public void onAction()
                    {
                        myUniMagReader.startAutoConfig(false);
                    }
                });
            }
        }
    };

    /**
     * Run by the button that showActionMessage shows; with a null callback the click does nothing.
     */
    interface ActionCallback
    {
        void onAction();
    }
}
