// Stand-in for the Appsee SDK's H.264-to-MP4 muxer: no muxer is available on this host, so muxing
// fails with an IOException and no output file is written.
package org.jcodec;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AVCMP4Mux {
    public AVCMP4Mux() {
    }

    public void muxH264File(File h264, String outputPath, List<Long> timestamps) throws IOException {
        throw new IOException("MP4 muxing is not available: " + h264 + " -> " + outputPath);
    }
}
