// Stand-in for the IDTech uniMag SDK's card reader (an audio-jack magstripe device). The device is
// played by the caller (a test or a run) through the static simulate* methods: plugging a reader
// in, swiping a card with the given bytes, a swipe timing out, unplugging. Each reader that listens
// (registerListen until unregisterListen/release) passes these on to its uniMagReaderMsg, always
// on the main thread, in the SDK's order:
//   plugged in (or registerListen / connectWithProfile while plugged) -> onReceiveMsgToConnect, onReceiveMsgConnected
//   startSwipeCard() while connected -> true, then onReceiveMsgToSwipeCard
//   card swiped while a swipe runs -> onReceiveMsgProcessingCardData, onReceiveMsgCardData(0, bytes)
//   swipe timed out while a swipe runs -> onReceiveMsgTimeout(message)
//   unplugged -> onReceiveMsgDisconnected
// The card bytes are passed on as given (the SDK hands on the reader's encrypted frame unchanged).
package IDTech.MSR.uniMag;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.UniMagTools.uniMagSDKTools;

public class uniMagReader {
    public enum ReaderType {
        SHUTTLE
    }

    /** Whether a reader is in the (one) audio jack. */
    private static volatile boolean plugged;
    private static final List<uniMagReader> listening = new CopyOnWriteArrayList<uniMagReader>();

    private final uniMagReaderMsg callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ReaderType type;
    private volatile boolean connected;
    private volatile boolean swipeRunning;
    private volatile boolean released;
    private boolean saveLog;
    private boolean verboseLogging;
    private String xmlFileName;
    private uniMagSDKTools toolProxy;

    public uniMagReader(uniMagReaderMsg callback, Context context, ReaderType type) {
        this.callback = callback;
        this.type = type;
    }

    // The device, as played by a test or a run.

    /** A reader is plugged into the audio jack. */
    public static void simulatePlugIn() {
        plugged = true;
        for (uniMagReader reader : listening) {
            reader.connect();
        }
    }

    /** A card is swiped through the reader; data is the frame the reader sends. */
    public static void simulateSwipe(final byte[] data) {
        for (final uniMagReader reader : listening) {
            if (!reader.swipeRunning) continue;
            reader.swipeRunning = false;
            final byte[] copy = data.clone();
            reader.deliver(new Runnable() {
                @Override
                public void run() {
                    reader.callback.onReceiveMsgProcessingCardData();
                }
            });
            reader.deliver(new Runnable() {
                @Override
                public void run() {
                    reader.callback.onReceiveMsgCardData((byte) 0, copy);
                }
            });
        }
    }

    /** No card came while a swipe was waiting. */
    public static void simulateTimeout() {
        for (final uniMagReader reader : listening) {
            if (!reader.swipeRunning) continue;
            reader.swipeRunning = false;
            reader.deliver(new Runnable() {
                @Override
                public void run() {
                    reader.callback.onReceiveMsgTimeout("Swipe card timed out.");
                }
            });
        }
    }

    /** The reader is pulled out of the audio jack. */
    public static void simulateUnplug() {
        plugged = false;
        for (final uniMagReader reader : listening) {
            reader.connected = false;
            reader.swipeRunning = false;
            reader.deliver(new Runnable() {
                @Override
                public void run() {
                    reader.callback.onReceiveMsgDisconnected();
                }
            });
        }
    }

    private void deliver(final Runnable message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!released) message.run();
            }
        });
    }

    private void connect() {
        deliver(new Runnable() {
            @Override
            public void run() {
                callback.onReceiveMsgToConnect();
            }
        });
        deliver(new Runnable() {
            @Override
            public void run() {
                if (!plugged || !listening.contains(uniMagReader.this)) return;
                connected = true;
                callback.onReceiveMsgConnected();
            }
        });
    }

    // The SDK's calls.

    public void setSaveLogEnable(boolean enable) {
        saveLog = enable;
    }

    public void setVerboseLoggingEnable(boolean enable) {
        verboseLogging = enable;
    }

    public void setXMLFileNameWithPath(String path) {
        xmlFileName = path;
    }

    /** Whether the configuration file is there to load. */
    public boolean loadingConfigurationXMLFile(boolean updateAutomatically) {
        return xmlFileName != null && new File(xmlFileName).isFile();
    }

    public void setSDKToolProxy(uniMagSDKTools proxy) {
        toolProxy = proxy;
    }

    public void registerListen() {
        if (released || listening.contains(this)) return;
        listening.add(this);
        if (plugged) connect();
    }

    public void unregisterListen() {
        listening.remove(this);
        connected = false;
        swipeRunning = false;
    }

    public void release() {
        unregisterListen();
        released = true;
        mainHandler.removeCallbacksAndMessages(null);
    }

    /** Starts waiting for a swipe; false when no reader is connected. */
    public boolean startSwipeCard() {
        if (!connected) return false;
        swipeRunning = true;
        deliver(new Runnable() {
            @Override
            public void run() {
                callback.onReceiveMsgToSwipeCard();
            }
        });
        return true;
    }

    public void stopSwipeCard() {
        swipeRunning = false;
    }

    public boolean isSwipeCardRunning() {
        return swipeRunning;
    }

    /** Connects again (the stand-in's reader needs no profile settings); false when none is plugged. */
    public boolean connectWithProfile(StructConfigParameters profile) {
        if (!plugged || !listening.contains(this)) return false;
        connect();
        return true;
    }

    /**
     * Looks for a profile that suits the phone; the stand-in's reader suits any phone, so the search
     * ends at once with a profile. False when no reader is plugged in.
     */
    public boolean startAutoConfig(boolean useDefaultProfiles) {
        if (!plugged || !listening.contains(this)) return false;
        deliver(new Runnable() {
            @Override
            public void run() {
                callback.onReceiveMsgAutoConfigProgress(100);
            }
        });
        deliver(new Runnable() {
            @Override
            public void run() {
                callback.onReceiveMsgAutoConfigCompleted(new StructConfigParameters());
            }
        });
        return true;
    }
}
