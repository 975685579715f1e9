/*
 * Serializable holder for one topic's name and time strings, filled by TvLiveMatchParser from each
 * element of a topics array; toString places both values between three decoded text fragments.
 */
package com.elrario.sdk.parser.model;

import java.io.Serializable;

public class Topic implements Serializable {
    // @formatter:off
    private static final byte encoded[] = {};
    /**
     * 175 & 1 is 1, so toString passes indexShift 1 for the first and third fragments.
     */
    private static int seed = 175;

    // @formatter:on
    private static final long serialVersionUID = 7565687502068302054L;

    /**
     * Left null when the topic JSON lacks the key, since the parser then skips the setter.
     */
    private String name;

    private String time;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(decryptString(seed & 1, -encoded[10], -encoded[10] - 2).intern()).append(name);
        sb.append(decryptString(0, 6, encoded[14] + 1).intern()).append(time);
        sb.append(decryptString(seed & 1, (seed & 1) - 1, (seed & 1) - 1).intern());
        return sb.toString();
    }

    // Decodes an obfuscated string from the encoded table.
    private static String decryptString(int indexShift, int lengthShift, int keyShift) {
        // Builds lengthShift + 1 chars: the first is 93 - keyShift, and each next one subtracts
        // the following table byte and adds 8, reading from index 15 - indexShift * 11. The third
        // toString call passes lengthShift 0, so it returns a single char without reading the
        // table.
        int size = lengthShift + 1;
        byte[] bytes = new byte[size];
        int last = size - 1;
        int index = 14 - indexShift * 11;
        int decryptionKey = 93 - keyShift;
        int i = 0;
        while (true) {
            bytes[i] = (byte) decryptionKey;
            if (i == last) {
                return new String(bytes, 0);
            }
            index++;
            byte b = encoded[index];
            i++;
            decryptionKey = decryptionKey - b + 8;
        }
    }
}
