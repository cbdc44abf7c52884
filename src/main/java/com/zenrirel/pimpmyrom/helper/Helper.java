/*
 * Scans /system/build.prop for the first line whose key, trimmed, equals the one asked for, and
 * returns its trimmed value. A read failure is printed and yields null, the same as a missing key.
 */
package com.zenrirel.pimpmyrom.helper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class Helper {

    /** The value of key in /system/build.prop, or null when it is not there. */
    public static String findBuildPropValueOf(String key) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/system/build.prop"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The limit of 2 splits only at the first '=', so "a=b=c" gives key "a" and
                    // value "b=c"; a line with no '=' gives one part and is skipped.
                    String[] pair = line.split("=", 2);
                    if (pair.length == 2 && pair[0].trim().equals(key)) {
                        return pair[1].trim();
                    }
                }
            } finally {
                // The finally block closes the file on an early return as well.
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
