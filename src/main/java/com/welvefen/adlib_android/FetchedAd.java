/*
 * Turns a binary ad-server reply into an ad with text, an image URL, a click URL and a one-byte
 * click type, and carries out the click. create hands the bytes to parser, which returns a
 * four-entry list in the order text, image URL, click URL, type. create rejects the ad when both
 * the text and the image URL are empty. handleClick later starts a worker thread that opens the
 * click URL, either directly or through a proxy chosen by AdClient.connectionState. The thread
 * then works out a destination string from the final URL or the response body and turns it into an
 * Intent whose kind depends on the type. An optional NetworkListener is told when that work starts
 * and when it ends.
 */
package com.welvefen.adlib_android;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;

final class FetchedAd {
    private static final String SEPARATOR = "|";

    // Represents the connection timeout and read timeout for requests in milli seconds.
    private static int timeoutMillis = 5000;

    /** The text to be displayed in the ad. */
    private String text = null;

    /** The URL to be clicked when the ad is. */
    private String clickUrl = null;

    private String imgURL = null;
    /**
     * Click type taken from the tag byte of the click field; it picks both how the destination is
     * found and which Intent is built, and stays 0 when the reply has no click field.
     */
    private byte type;

    /**
     * Used by startActivity on the worker thread; create stores whatever it is given without a
     * check.
     */
    private Context context;

    /** Header bytes preceding the ad fields. */
    private static final byte[] header = new byte[]{
        20, 10, 1, 20
    };

    /**
     * Both callbacks run on the click worker thread, not the UI thread: start before the click URL
     * is opened, end after the launch attempt.
     */
    interface NetworkListener {
        void onNetworkActivityStart();
        void onNetworkActivityEnd();
    }

    private FetchedAd() {
        // Instances are created through create().
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Creates a FetchedAd instance from the given server response.
     *
     * @param ctx The context used to launch the ad's click action.
     * @param data The raw response bytes.  Must not be null, as this is not checked.
     * @return A FetchedAd instance or null if unsuccessful.
     */
    public static FetchedAd create(Context ctx, byte[] data) {
        FetchedAd ad = new FetchedAd();
        ad.context = ctx;
        // A null list means an error reply or a malformed field; the casts below rely on parser's
        // fixed entry order.
        ArrayList<Object> t = parser(data);
        if (t != null) {
            ad.text = (String) t.get(0);
            ad.setText(ad.text);
            ad.imgURL = (String) t.get(1);
            ad.clickUrl = (String) t.get(2);
            ad.type = (Byte) t.get(3);
            // Text is never null here because parser defaults it to an empty string, so an
            // image-only ad with empty text is kept while one with neither text nor image is
            // dropped.
            if ((ad.text.length() == 0) && (ad.imgURL == null || ad.imgURL.length() == 0)) {
                ad = null;
            } else {
                Log.d("Welvefen SDK", "Get an ad from Welvefen servers.");
            }
        } else {
            ad = null;
        }
        return ad;
    } 

 
    /**
     * Handles a click on the current FetchedAd, by launching the URL
     * associated with the ad.
     */
    public void handleClick() {
        // Without a click URL nothing happens, not even ImpressionAdView.close().
        if (clickUrl != null) {
            // This is on its own thread to avoid blocking the UI thread.
            Thread thread = new Thread() {
                @Override
                public void run() {
                	String du = null;
                	HttpURLConnection con = null;
                	URL u = null; 
                	InputStream is = null;
                	// The click type is read once here; 1 means the destination is the URL reached
                	// after redirects, and every other type reads it from the response body.
                	int pe = type;
                    try {
                        if (networkListener != null) {
                            networkListener.onNetworkActivityStart();
                        }
                        URL url = new URL(clickUrl);
                        // The connection state picks how the request goes out, either directly or
                        // through one of two fixed HTTP proxies; every branch sets the same
                        // timeouts.
                        if (AdClient.connectionState == AdClient.stateDirect) {
                            con = (HttpURLConnection) url.openConnection();
                            // setFollowRedirects is a static HttpURLConnection setting, so it
                            // changes redirect handling for every connection created later in the
                            // process.
                            HttpURLConnection.setFollowRedirects(true);
                            con.setConnectTimeout(timeoutMillis);
                            con.setReadTimeout(timeoutMillis);
                        } else if (AdClient.connectionState == AdClient.stateInternal ||
                        		   AdClient.connectionState == AdClient.stateInternalAlt) {
                        	Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("10.0.0.172", 80));
                        	con = (HttpURLConnection) url.openConnection(proxy);
                        	HttpURLConnection.setFollowRedirects(true);
                            con.setConnectTimeout(timeoutMillis);
                            con.setReadTimeout(timeoutMillis);
                        } else if (AdClient.connectionState == AdClient.stateProxy) {
                        	Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("10.0.0.200", 80));
                        	con = (HttpURLConnection) url.openConnection(proxy);
                        	HttpURLConnection.setFollowRedirects(true);
                            con.setConnectTimeout(timeoutMillis);
                            con.setReadTimeout(timeoutMillis);
                        }
                        con.connect();
                        
                        // Need to read the response code to force the connection
                        // through all of the redirects.
                        con.getResponseCode();
                        
                        // Final URL after redirects; it stays null if connecting failed.
                        u = con.getURL();
                    } catch (MalformedURLException e) {
                        Log.w("Welvefen SDK", "Malformed click URL.  Will try to follow anyway." + clickUrl);
                    } catch (IOException e) {
                        Log.w("Welvefen SDK",
                        "Could not determine final click destination URL.  Will try to follow anyway.  " + clickUrl);
                    } 

                    if (pe==1) {
                    	try {
                    			// A null u throws here and is caught, leaving du null, so no
                    			// Intent is started.
                    			du = u.toString();
                    	} catch (java.lang.NullPointerException e) {
                           Log.e("Welvefen SDK", "Could not get ad click url from welvefen server.");
                    	} finally {
                    		if (con != null) {
                    			con.disconnect();
                    		}
                    	}
                    } else {
                        try {
                            // A malformed click URL leaves no connection, and so no destination.
                            if (con != null) {
                                is = con.getInputStream();
                            }
                            if (is != null) {
                                // The whole response body becomes the destination, decoded with
                                // the default charset.
                                du = new String(is.readAllBytes());
                            }
                        } catch (IOException e) {
                            Log.e("Welvefen SDK", "Connection off " + du);
                        } finally {
                        	try {
                        		if (is != null)
                        		{
                                    is.close();
                        		}
                        		if (con != null) {
                                    con.disconnect();
                        		}
                            } catch (Exception e) {
                               // Nothing we can do about this.
                               Log.e("Welvefen SDK", "Could not close stream" + du);
                            }
                        }
                    }

                    // With du null no activity is started, but the listener's end call below still
                    // runs.
                    if (du != null) {

                        String temp = null;
                        Intent i = new Intent();
                        
                        switch(type) {
                        // Type 0, and any type not listed, leaves the Intent with no action or
                        // data before it is handed to startActivity.
                        case 0:
                        	break;
                        case 1: case 2: 
                        	try {
                                i.setAction(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(du));
                        	} catch (NullPointerException e) {
        				       e.printStackTrace();
                        	}
                        	break; 
                        // Same as types 1 and 2, but surrounding whitespace is trimmed first,
                        // which matters when a body-derived destination ends in a newline.
                        case 7: case 3: case 11: case 4: case 5: case 6:
                        	try {
                        		temp = du.trim();	
                                i.setAction(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(temp));
                        	} catch (NullPointerException e) {
         				       e.printStackTrace();
                        	}
                        	break;
                        case 8:
                        	try {
                        		// Example: a body of 12345 becomes tel:12345, which opens the
                        		// dialer with that number filled in; ACTION_DIAL does not place
                        		// the call.
                        		du = "tel:" + du; 
                        		i.setAction(Intent.ACTION_DIAL);
                        		i.setData(Uri.parse(du));
                        	} catch (Exception e) {
                        		e.printStackTrace();
                        	}
                        	break;
                        case 9:
                        	try {
                        		// Expected as "<location>|<label>"; without a label the whole value is the location.
                        		String longAndLat = du;
                        		String scope = "I am here";
                        		int index;
                        		// Only the first separator splits: "12.5,30.1|Shop" gives the
                        		// query text 12.5,30.1(Shop) at zoom 22, and any later separators
                        		// stay in the label.
                        		if (du.contains("|")) {
                        			index = du.indexOf("|");
                        			longAndLat = du.substring(0, index);
                        			scope = du.substring(index + 1);
                        		}
                        		i.setAction(Intent.ACTION_VIEW);
                        		// The activity is named explicitly, so if no such component is
                        		// installed the launch fails and is logged below.
                        		i.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                        		i.setData(Uri.parse("http://maps.google.com/maps?q=" + longAndLat + "(" + scope + ")&z=22"));
                        	} catch (Exception e) {
                        		e.printStackTrace();
                        	}
                        	break;  
                        case 10:
                        	try {
                        		// A fresh Intent replaces the one made earlier, and the whole
                        		// destination becomes the search query.
                        		i = new Intent(Intent.ACTION_WEB_SEARCH);
                        		i.putExtra(SearchManager.QUERY, du);
                        	} catch (Exception e) {
                        		e.printStackTrace();
                        	}
                        	break;
                        case 12:
                        	try {
                        		// Without a separator the whole value is the number.
                        		String number = du;
                        		String content = null;
                        		int index;                             	
                        		// "123|Hi there" gives smsto:123 with body "Hi there"; without a
                        		// separator the body extra is null.
                        		if(du.contains("|")) {
                        			index = du.indexOf("|");
                        			number = du.substring(0, index); 
                        			content = du.substring(index + 1);
                        		}
                        		i.setAction(Intent.ACTION_SENDTO);
                        		i.setData(Uri.parse("smsto:"+number));
                        		i.putExtra("sms_body", content);
                        	} catch (Exception e) {
                        		e.printStackTrace();
                        	}
                        	break;
                        case 13:
                        	try {
                        		i.setAction(Intent.ACTION_SEND);
                        		String emailAddr = null;
                        		String content = null;
                        		String subject = null;
                        		// With no separator the address, subject and body all stay null;
                        		// "x|Hello|See you" gives address x, subject Hello, body See you.
                        		if(du.contains("|")) {
                        			String[] data = splitFields(du);
                        			emailAddr = data[0];
                        			subject = data[1];
                        			content = data[2];
                        		}
                        		i.setData(Uri.parse(emailAddr));
                        		i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddr});
                        		i.putExtra(Intent.EXTRA_TEXT, content);
                        		i.putExtra(Intent.EXTRA_SUBJECT, subject);
                        		i.setType("message/rfc822");
                        	} catch (Exception e) {
                        		e.printStackTrace();
                        	}
                        	break;                  	 
                        default:
                        	break;
                        }
                        
                        // Needed because the stored context may not be an activity, and starting
                        // an activity from a non-activity context requires this flag.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            // A missing handler or a bad Intent is caught and logged, so the
                            // listener's end call still runs.
                            context.startActivity(i);
                        } catch (Exception e) {
                            Log.e("Welvefen SDK", "Could not intent to " + du, e);
                        } 
                    }
                    if (networkListener != null) {
                        networkListener.onNetworkActivityEnd();
                    }
                }
            };

            thread.start();
            // Runs right after the thread starts, without waiting for the destination lookup or
            // the launch.
            ImpressionAdView.close();
        }
    }
    
    // Splits "<address>|<subject>|<body>" into its three fields.
    private static String[] splitFields(String originalString) {
   	 String[] fieldsBackup = new String[3];
   	int index = 0,index2 = 0;
   	String mySubstring = null;
   	// Example "x|Hello|See you": index 1 gives field 0 "x" and the rest "Hello|See you", then
   	// index2 5 gives "Hello" and "See you"; the third field keeps any further separators, and with
   	// only one separator index2 is -1 and substring throws.
   	index = originalString.indexOf(SEPARATOR);
   	fieldsBackup[0] = originalString.substring(0, index);
   	mySubstring = originalString.substring(index + 1);
   	index2 = mySubstring.indexOf(SEPARATOR);
   	fieldsBackup[1] = mySubstring.substring(0, index2);
   	fieldsBackup[2] = mySubstring.substring(index2 + 1);
		return fieldsBackup;
   }
       
    /**
     * Read by the worker thread at the moment it calls back, not copied when the click starts.
     */
    private NetworkListener networkListener;

    public void setNetworkListener(NetworkListener networkListener) {
        this.networkListener = networkListener;
    }
    
    public NetworkListener getNetworkListener() {
        return this.networkListener;
    }

    public String getText() { return text; }
    public String getImgURL() { return imgURL; }
   

    @Override
    public String toString() {
        // The text alone drives equals and hashCode.
        String string = getText();
        return string;
    }

    @Override
    public boolean equals(Object object) {
        // Two ads are equal when their texts match, whatever their URLs or types; hashCode hashes
        // the same text, so the two stay consistent.
        if (object instanceof FetchedAd) {
            FetchedAd ad = (FetchedAd) object;
            return toString().equals(ad.toString());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * A 7-byte reply is an error with its code in byte 6; any other reply holds fields from the
     * header's length plus two, offset 6, and the header's contents are never compared.
     */
    private static ArrayList<Object> parser(byte[] ina) {
        if (ina.length == 7) {
       
            // Every 7-byte reply returns null, and a code not listed here logs nothing.
            if (ina[6] == (byte) 0x0E0) {
                Log.e("Welvefen SDK", "Welvefen_PID does not exist");
            } else if (ina[6] == (byte) 0x0E1) {
                Log.e("Welvefen SDK", "Welvefen Server busy");
            } else if (ina[6] == (byte) 0x0E2) {
                Log.e("Welvefen SDK", "Welvefen_PID does not activated");
            } else if (ina[6] == (byte) 0x0E3) {
                Log.e("Welvefen SDK", "Welvefen Server couldnot find the most suitable ad currently");
            } else if (ina[6] == (byte) 0x0E4) {
                Log.e("Welvefen SDK", "Other unknown error");
            } 

            return null;
        } 

        // A reply without a text field gives an image-only ad, whose text is empty.
        String text = "";
        String iconUrl = null;
        byte type = 0;
        String clickurl = null; 

        // Fields start after the header and two further bytes; each is tag, 2-byte length, UTF-8 value.
        int i = header.length + 2;
        byte val;
        short len;

        // Each field is a tag byte, a big-endian 2-byte length and that many UTF-8 bytes; for
        // example, tag -6, length bytes 0 and 5, and the bytes of Hello at offset 6 set the text
        // to Hello and move i to 14.
        while (i < ina.length) {
            // Fewer than 3 bytes cannot hold a tag and a length, so the whole reply is rejected
            // instead of being read past its end.
            if (ina.length - i < 3) {
                return null;
            }
            val = ina[i++];
            len = makeShort(ina[i++], ina[i++]);
            // Rejects lengths past the end and negative ones, which makeShort yields when the high
            // byte is 0x80 or more.
            if (len < 0 || len > ina.length - i) {
                return null;
            }
            try {
                String st = new String(ina, i, len, "UTF-8");
                if (val == -6) {          // value is the text
                    text = st;
                } else if (val == -5) {   // value is the image URL
                    iconUrl = st;
                } else if (val == -4) {	  // value is the image URL after a leading character
                	iconUrl = st.substring(1);
                } else {                  // value is clickurl
                    type = val;
                    clickurl = st;
                }
                i += len;
            } catch (UnsupportedEncodingException ex) {
              ex.printStackTrace();
            }
        } 

        // The order must match the indexes that create reads.
        ArrayList<Object> ar = new ArrayList<Object>();
        ar.add(text);
        ar.add(iconUrl);
        ar.add(clickurl);
        ar.add(Byte.valueOf(type));
        return ar;
    }

    private static short makeShort(byte hi, byte lo) {
        // Masks each byte to undo sign extension: hi 0x01 and lo 0x2C give 0x0100 + 0x2C = 300,
        // while hi 0x80 gives 32768, which the short cast turns into -32768.
        short a1 = (short)((0xFF00 & (hi << 8)) + (0xFF & lo));
        return a1;
    }
}
