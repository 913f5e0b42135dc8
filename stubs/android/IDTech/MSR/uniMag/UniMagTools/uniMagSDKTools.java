// Stand-in for the IDTech uniMag SDK: the firmware/command tool linked to a reader. The stand-in
// reader has no firmware, so the tool only holds its link to the reader; its proxy is the tool.
package IDTech.MSR.uniMag.UniMagTools;

import android.content.Context;

import IDTech.MSR.uniMag.uniMagReader;

public class uniMagSDKTools {
    private final uniMagReaderToolsMsg callback;
    private uniMagReader reader;

    public uniMagSDKTools(uniMagReaderToolsMsg callback, Context context) {
        this.callback = callback;
    }

    public void setUniMagReader(uniMagReader reader) {
        this.reader = reader;
    }

    public uniMagSDKTools getSDKToolProxy() {
        return this;
    }
}
