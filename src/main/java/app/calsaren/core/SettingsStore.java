/*
 * Keeps connection settings in a string-keyed map and writes them to a private app file. Host
 * entries use the key "RH" plus an AddressType name, so BT maps to "RHBT". save layers the output
 * as object stream, then gzip, then cipher stream, then file, so data is compressed before it is
 * encrypted. It writes a header of the int 1, three zero shorts and the entry count, then each key
 * and value.
 */
package app.calsaren.core;

import android.content.Context;

import app.crypto.PasswordCipher;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

public class SettingsStore {

    public static enum AddressType {
        IPv4, IPv6, BT, BTLE;
    }

    /** Key of the settings file cipher (placeholder). */
    public static final byte[] KEY =
        new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public static final PasswordCipher CIPHER = new PasswordCipher(KEY, null);
    public Context context;
    public Map<String,Serializable> values;

    public SettingsStore(Context context, Map<String,Serializable> values) {
        this.context = context;
        this.values = values;
    }

    /**
     * The cast needs the stored value to be a String or null; anything else throws
     * ClassCastException.
     */
    public String getHost(AddressType addressType) {
        return (String)getValue("RH" + addressType.name(),null);
    }

    public void putHost(AddressType addressType, String value) {
        // Needs a non-null map, since there is no null guard here.
        values.put("RH" + addressType.name(), value);
    }

    /**
     * Returns null when the map itself is null or has no entry for id.
     */
    public final Serializable getValue(String id, Serializable defaultValue) {
        Serializable value = null;
        if (values != null) {
            value = values.get(id);
        }

        return value;
    }

    /**
     * Synchronized so two saves on this instance do not interleave writes to the same file.
     */
    public synchronized boolean save() {
        ObjectOutputStream stream = null;
        try {
            OutputStream fileStream =
                new GZIPOutputStream(CIPHER.encryptingStream(context.openFileOutput(
                    "CONSETTINGS.SET", Context.MODE_PRIVATE)));

            stream = new ObjectOutputStream(fileStream);

            stream.writeInt(1);
            stream.writeShort(0);
            stream.writeShort(0);
            stream.writeShort(0);
            // Written as 16 bits, so only the low 16 bits of the size are stored.
            stream.writeShort(values.size());

            Set<Map.Entry<String, Serializable>> entrySet = values.entrySet();

            for (Map.Entry<String, Serializable> entry : entrySet) {
                stream.writeUTF(entry.getKey());
                // Each value must be serializable throughout, or writeObject throws and save
                // returns false.
                stream.writeObject(entry.getValue());
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignore) {
                }
            }
            return false;
        }

        // True when everything was written and the stream closed without IOException; close also
        // writes the gzip trailer.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        } else {

            return false;
        }

    }



}
