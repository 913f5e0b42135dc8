package com.calreren.driverphase2.utils;

import android.util.Log;

import com.calreren.driverphase2.Const;

import java.util.HashMap;

public class PaymentUtils {
    /**
     * Parses a hex string with two characters per byte. It returns encrypted track 1, encrypted
     * track 2 and the key serial number under "EncryptedTrack1", "EncryptedTrack2" and "Ksn".
     * Clear track data is only skipped over, never stored.
     */
    public static HashMap<String, String> getData(String track) {
        HashMap<String, String> trackData = new HashMap<>();

        try {
            // Every field here is one byte, so byte n sits at characters 2n to 2n+2. This one is
            // byte 4.
            int modeTracks = 0x1B & Integer.parseInt(track.substring(8, 10), 16); // Get “Track Data Status Byte –tracks –mode”
            int track1EncryptDataLength = Integer.parseInt(track.substring(10, 12), 16); // Get Track 1 long byte
            int track2EncryptDataLength = Integer.parseInt(track.substring(12, 14), 16); // Get Track 2 long byte
            int trackEncryptState = 0x3 & Integer.parseInt(track.substring(16, 18), 16); // Get “Encrypted Track Data Status Byte –tracks –state”
            int trackEncryptPadded = 0x80 & Integer.parseInt(track.substring(16, 18), 16); // Get “Encrypted Track Data Status Byte – EncPad”
            int trackKsnState = 0x3 & Integer.parseInt(track.substring(18, 20), 16); // Get “Key Serial Number Status Byte –KSN –state”
            int trackKsnPadded = 0x80 & Integer.parseInt(track.substring(18, 20), 16); // Get “Key Serial Number Status Byte –KSN –Pad”

            if(Const.DEBUG){
                Log.e("DA","isTracksAvailable:" + (modeTracks == 0x1B) );
                Log.e("DA","isUnEncryptedTracksAvailable:" + (trackEncryptState == 0x3) );
                Log.e("DA","isEncryptedTracksAvailable:" + (trackKsnState == 0x3) );
                Log.e("DA","isKsnPresentStatusAvailable:" + (trackKsnPadded));
            }

            // Unless all four status checks pass, the map stays empty.
            if (modeTracks == 0x1B
                    && trackEncryptState == 0x3
                    && trackKsnState == 0x3
                    && trackKsnPadded != 0)
            {
                // Start reading Track 1 Unencrypted Data
                int trackIndex = 20;
                int trackLength = track1EncryptDataLength;
                // Lengths are counted in bytes, so they are doubled to get character counts.
                String strTrack1UnEncryptData = track.substring(trackIndex, trackIndex + (2 * trackLength));

                // Start reading Track 2 UnEncrypted Data
                trackIndex = trackIndex + (2 * trackLength);
                trackLength = track2EncryptDataLength;
                String strTrack2UnEncryptData = track.substring(trackIndex, trackIndex + (2 * trackLength));

                // Start reading Track 1 Encrypted Data.     with padding if necessary
                // Set Block Size to 16 or 8 based on bit 5
                int iBlockSize = (0x30 & Integer.parseInt(track.substring(16, 18), 16)) == 0x10 ? 16 : 8;
                trackIndex = trackIndex + (2 * trackLength);
                // Encrypted data is padded up to a whole block. For example, 37 bytes with 8-byte
                // blocks is read as 40 bytes, which is 80 characters.
                trackLength = (track1EncryptDataLength + (iBlockSize - 1)) / iBlockSize * iBlockSize;
                int track1PaddedLength = trackLength;
                String data = track.substring(trackIndex, trackIndex + (2 * trackLength));
                trackData.put("EncryptedTrack1", data);

                // Start reading Track 2 Encrypted Data. with padding if necessary
                trackIndex = trackIndex + (2 * trackLength);
                trackLength = (track2EncryptDataLength + (iBlockSize - 1)) / iBlockSize * iBlockSize;
                int track2PaddedLength = trackLength;
                data = track.substring(trackIndex, trackIndex + (2 * trackLength));
                trackData.put("EncryptedTrack2", data);

                if(Const.DEBUG) {
                    // Only the length of the clear track data is logged
                    Log.e("CardSwipe", "Track1UnEncryptedData length: " + strTrack1UnEncryptData.length());
                    Log.e("CardSwipe", "Track2UnEncryptedData length: " + strTrack2UnEncryptData.length());
                    Log.e("CardSwipe", "track1EncryptDataLength: " + track1PaddedLength);
                    Log.e("CardSwipe", "track2EncryptDataLength: " + track2PaddedLength);
                    Log.e("CardSwipe", "Track1EncryptedData: " + trackData.get("EncryptedTrack1"));
                    Log.e("CardSwipe", "Track2EncryptedData: " + trackData.get("EncryptedTrack2"));
                }
                // Start reading Key Serial Number Data
                // Skip over track data fields and padding
                int trackKsnStartIndex = trackIndex + (2 * trackLength);
                if (trackEncryptPadded != 0) {
                    // Skips 10 more bytes when the padding flag is set.
                    trackKsnStartIndex += 20;
                }

                if (trackKsnPadded != 0) {
                    //  get the KSN data
                    String strKSNData = track.substring(trackKsnStartIndex, trackKsnStartIndex + 20);
                    // The key serial number is 10 bytes, which is 20 characters.
                    trackData.put("Ksn", strKSNData);
                }
            }
            return trackData;
        }catch (Exception ex){
            // A frame shorter than its lengths claim, or not hex, gives no partial result.
            return  new HashMap<>();
        }
    }
}
