/*
 * Small command-line check that feeds a fixed local file through NazcaAdler32 in 8 KB reads and
 * prints the resulting checksum in both decimal and hexadecimal.
 */
package com.mitavio.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class HexTest {
    
    public static void main(String[] args) {
        long check = getchecksum();
        System.out.println("check:" + check + "    hex:" + Long.toHexString(check));
        
    }
    
    private static long getchecksum() {
        File file = new File("/home/jdoe/Downloads/jakarta.persistence-api-3.1.0.jar");
        
        try (InputStream is = new FileInputStream(file)) {
            NazcaAdler32 checksum = new NazcaAdler32();
            byte[] buffer = new byte[8192];
            int readcount;
            // Each read passes only the bytes actually filled (readcount) to the checksum, so a
            // short final block is handled correctly.
            while ((readcount = is.read(buffer, 0, buffer.length)) > -1) {
                checksum.update(buffer, 0, readcount);
            }
            
            return checksum.getSum();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // This is reached only when opening or reading the file throws, so a printed 0 may mean a
        // failure rather than a computed sum.
        return 0;
        
    }
}
