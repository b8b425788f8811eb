/*
 * Computes the CRC-32 of a file and returns it as lower-case hex, or null when the file cannot be
 * opened or read. The file is memory-mapped read-only and fed to java.util.zip.CRC32 one byte at a
 * time.
 */
package com.example.hellojni;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.zip.CRC32;

public class Crc32Util {

    public static String checksum(String path) {
        String crc32_code = null;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(path);
        } catch (IOException e) {
            e.printStackTrace();
            // A missing or unreadable path ends here with null rather than an exception.
            return null;
        }
        try {
            FileChannel fileChannel = inputStream.getChannel();
            long fileLength = fileChannel.size();
            // Map the whole file into memory for reading.
            MappedByteBuffer buffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileLength);
            CRC32 crc = new CRC32();
            // Bytes are read by absolute index, so the buffer position is never moved.
            for (int i = 0; i < fileLength; i++) {
                crc.update(buffer.get(i));
            }
            inputStream.close();
            // toHexString drops leading zeros, so a checksum of 0x00abcdef comes out as "abcdef",
            // not eight digits.
            crc32_code = Long.toHexString(crc.getValue()).toLowerCase();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return crc32_code;
    }
}
