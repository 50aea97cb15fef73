/*
 * Loads key=value lines from the ua.properties asset into a static map, once, behind a lazily
 * created singleton. getValue answers integer lookups by finding the stored key that appears
 * inside an upper-cased string. Because getValue reads the same static map, it returns -1 until
 * getInstance has loaded it.
 */
package com.welvefen.adlib_android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class UserAgentConfig {

    static Properties properties = new Properties();
    static HashMap<String, String> myMap = new HashMap<String, String>();
    static UserAgentConfig instance = null;

    private UserAgentConfig() {
    }


    /**
     * Synchronized so that only one caller reads the asset. On an IOException it returns null and
     * the next call tries again, and keys put earlier are simply overwritten.
     */
    public static synchronized UserAgentConfig getInstance(Context c) {
        if (instance != null) {
            return instance;
        } else {
            String line = null;
            InputStream myFile = null;
            BufferedReader br = null;
            try {
                myFile = c.getAssets().open("ua.properties");
                br = new BufferedReader(new InputStreamReader(myFile));

                // each line is "key=value"
                while ((line = br.readLine()) != null) {

                    // "a=b=c" stores b for a. Empty tokens are skipped, and a line with no second
                    // token makes nextToken throw NoSuchElementException, which is not caught
                    // here.
                    StringTokenizer st = new StringTokenizer(line, "=");
                    String key = st.nextToken();
                    String vaule = st.nextToken();
                    myMap.put(key, vaule);
                }
                instance = new UserAgentConfig();
            } catch (IOException e) {
                e.printStackTrace();

            } finally {
                try {
                    if (myFile != null) {
                        myFile.close();
                    }
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException e) {
                }


            }
            return instance;
        }


    }

    /**
     * Returns the value of the first key that appears inside the upper-cased input, in HashMap
     * order. For example, with ANDROID=3 stored, "x android y" becomes "X ANDROID Y" and gives 3.
     * A value that is not a number throws NumberFormatException.
     */
    public int getValue(String use) {
        String key = use.toUpperCase(Locale.ROOT);
        Set<String> keySet = myMap.keySet();
        Iterator<String> myIter1 = keySet.iterator();
        while (myIter1.hasNext()) {

            String s = myIter1.next();
            if (key.indexOf(s) != -1) {
                String value = String.valueOf(myMap.get(s));
                return Integer.parseInt(value);
            }

        }
        return -1;
    }
}
