/*
 * Converts bytes to and from sequences of tone indices 0 to 18, and maps those indices to and from
 * frequencies in hertz. For sending, encodeNibbles turns each byte into two 4-bit values between a
 * start marker 17 and an end marker 18, and indexToFrequency gives the frequency to play for each
 * index. For receiving, frequencyToIndex turns detected frequencies back into indices through one
 * of two tables, and decodeNibbles rebuilds the bytes. The methods keep no state, so they can be
 * called in any order.
 */
package com.ellelor.communication.base.audio;

import java.util.ArrayList;

class ToneCodec {

    /**
     * Gives one frequency per input entry. Indices 0 to 18 give frequencies falling from 16600
     * down to 2875. Any other value, including a negative one, takes the default of 1000, and an
     * empty array gives an empty array.
     */
    static int[] indexToFrequency(int[] indexArray) {
        int[] frequencyArray = new int[indexArray.length];
        for (int i = 0; i < indexArray.length; ++i) {
            switch (indexArray[i]) {
                default:
                    frequencyArray[i] = 1000;
                    break;
                case 0:
                    frequencyArray[i] = 16600;
                    break;
                case 1:
                    frequencyArray[i] = 13100;
                    break;
                case 2:
                    frequencyArray[i] = 10900;
                    break;
                case 3:
                    frequencyArray[i] = 9250;
                    break;
                case 4:
                    frequencyArray[i] = 8050;
                    break;
                case 5:
                    frequencyArray[i] = 7150;
                    break;
                case 6:
                    frequencyArray[i] = 6400;
                    break;
                case 7:
                    frequencyArray[i] = 5810;
                    break;
                case 8:
                    frequencyArray[i] = 5310;
                    break;
                case 9:
                    frequencyArray[i] = 4900;
                    break;
                case 10:
                    frequencyArray[i] = 4550;
                    break;
                case 11:
                    frequencyArray[i] = 4240;
                    break;
                case 12:
                    frequencyArray[i] = 3970;
                    break;
                case 13:
                    frequencyArray[i] = 3730;
                    break;
                case 14:
                    frequencyArray[i] = 3520;
                    break;
                case 15:
                    frequencyArray[i] = 3330;
                    break;
                case 16:
                    frequencyArray[i] = 3165;
                    break;
                case 17:
                    frequencyArray[i] = 3015;
                    break;
                case 18:
                    frequencyArray[i] = 2875;
                    break;
            }
        }
        return frequencyArray;
    }

    /**
     * Builds one index per list entry, so the result has the list's size. A frequency must match a
     * table entry exactly; a value not in the chosen table leaves its slot at Java's default 0,
     * which looks the same as a real index 0. A null element throws NullPointerException when the
     * switch unboxes it.
     */
    static int[] frequencyToIndex(ArrayList<Integer> frequencyList, boolean isPlayStandardWave) {
        int[] indexArray = new int[frequencyList.size()];

        // The two tables share some frequencies but map them differently: 6944 gives 0 here and 2
        // in the other table, while 2500, 906 and 601 give 12, 17 and 18 in both.
        if (isPlayStandardWave) {
            for (int i = 0; i < frequencyList.size(); ++i) {
                switch (frequencyList.get(i)) {
                    case 6944:
                        indexArray[i] = 0;
                        break;
                    case 6250:
                        indexArray[i] = 1;
                        break;
                    case 5682:
                        indexArray[i] = 2;
                        break;
                    case 5208:
                        indexArray[i] = 3;
                        break;
                    case 4808:
                        indexArray[i] = 4;
                        break;
                    case 4464:
                        indexArray[i] = 5;
                        break;
                    case 4167:
                        indexArray[i] = 6;
                        break;
                    case 3906:
                        indexArray[i] = 7;
                        break;
                    case 3676:
                        indexArray[i] = 8;
                        break;
                    case 3378:
                        indexArray[i] = 9;
                        break;
                    case 3125:
                        indexArray[i] = 10;
                        break;
                    case 2778:
                        indexArray[i] = 11;
                        break;
                    case 2500:
                        indexArray[i] = 12;
                        break;
                    case 2273:
                        indexArray[i] = 13;
                        break;
                    case 1923:
                        indexArray[i] = 14;
                        break;
                    case 1689:
                        indexArray[i] = 15;
                        break;
                    case 1276:
                        indexArray[i] = 16;
                        break;
                    case 906:
                        indexArray[i] = 17;
                        break;
                    case 601:
                        indexArray[i] = 18;
                        break;
                }
            }
        } else {
            for (int i = 0; i < frequencyList.size(); ++i) {
                switch (frequencyList.get(i)) {
                    case 8929:
                        indexArray[i] = 0;
                        break;
                    case 7813:
                        indexArray[i] = 1;
                        break;
                    case 6944:
                        indexArray[i] = 2;
                        break;
                    case 6250:
                        indexArray[i] = 3;
                        break;
                    case 5682:
                        indexArray[i] = 4;
                        break;
                    case 5208:
                        indexArray[i] = 5;
                        break;
                    case 4808:
                        indexArray[i] = 6;
                        break;
                    case 4464:
                        indexArray[i] = 7;
                        break;
                    case 4167:
                        indexArray[i] = 8;
                        break;
                    case 3676:
                        indexArray[i] = 9;
                        break;
                    case 3289:
                        indexArray[i] = 10;
                        break;
                    case 2841:
                        indexArray[i] = 11;
                        break;
                    case 2500:
                        indexArray[i] = 12;
                        break;
                    case 2155:
                        indexArray[i] = 13;
                        break;
                    case 1838:
                        indexArray[i] = 14;
                        break;
                    case 1524:
                        indexArray[i] = 15;
                        break;
                    case 1202:
                        indexArray[i] = 16;
                        break;
                    case 906:
                        indexArray[i] = 17;
                        break;
                    case 601:
                        indexArray[i] = 18;
                        break;
                }
            }
        }
        return indexArray;
    }

    /**
     * byte转四位位数组
     */
    static int[] encodeNibbles(byte[] byteArray) {
        // The array holds two slots per byte plus the start marker 17 and the end marker 18, so an
        // empty input gives {17, 18}.
        int[] toneIndexArray = new int[2 * byteArray.length + 2];
        toneIndexArray[0] = 17;
        // 16 marks a nibble equal to the one before it
        int nibble, lastNibble = -1;
        for (int i = 0; i < byteArray.length; ++i) {
            // The high nibble comes first, then the low one. Both pass through the same repeat
            // rule, so a repeat can span a byte boundary.
            nibble = (byteArray[i] & 0xF0) >>> 4;
            // After a 16, the next nibble is always written as itself, even if it equals the
            // repeated value, so 16 never appears twice in a row. For example, bytes 0x55, 0x55
            // encode as 17, 5, 16, 5, 16, 18.
            if (lastNibble == 16)
                lastNibble = nibble;
            else if (lastNibble == nibble) {
                nibble = 16;
                lastNibble = nibble;
            } else {
                lastNibble = nibble;
            }
            toneIndexArray[2 * i + 1] = nibble;
            nibble = byteArray[i] & 0x0F;
            if (lastNibble == 16)
                lastNibble = nibble;
            else if (lastNibble == nibble) {
                nibble = 16;
                lastNibble = nibble;
            } else {
                lastNibble = nibble;
            }
            toneIndexArray[2 * i + 2] = nibble;
        }
        toneIndexArray[2 * byteArray.length + 1] = 18;
        return toneIndexArray;
    }

    /**
     * 四位位数组转byte
     */
    static byte[] decodeNibbles(int[] toneIndexArray) {
        // Reads pairs from position 1 onward and skips the first and last entries, so the markers
        // are never checked. An even length holds whole bytes; an odd length ends with a high
        // nibble that has no partner. The array needs at least one entry, because length 0 makes
        // the even branch ask for a negative array size.
        byte[] byteArray;
        if (toneIndexArray.length % 2 != 0) {
            // For example, 17, 1, 2, 3, 18 has length 5, which gives (5 - 2) / 2 + 1 = 2 bytes:
            // 0x12 and 0x30.
            byteArray = new byte[(toneIndexArray.length - 2) / 2 + 1];
            // last holds the most recent literal nibble. Reading a 16 reuses last without changing
            // it, which matches the encoder writing a literal after every 16.
            int high, low, last = -1;
            int highIndex;
            for (int i = 1; i < toneIndexArray.length - 1; i = i + 2) {
                // If a 16 comes before any literal nibble, last is still -1 and is used as the
                // nibble value.
                if (toneIndexArray[i] == 16) {
                    high = last;
                } else {
                    high = toneIndexArray[i];
                    last = toneIndexArray[i];
                }
                highIndex = i;
                // In the odd branch, the final pair's partner would be the end marker, so the low
                // nibble is taken as 0 instead.
                if (i == toneIndexArray.length - 2) {
                    low = 0;
                } else if (toneIndexArray[i + 1] == 16) {
                    low = last;
                } else {
                    low = toneIndexArray[i + 1];
                    last = toneIndexArray[i + 1];
                }
                // (i - 1) / 2 turns positions 1, 3, 5 into bytes 0, 1, 2. high * 16 + low can
                // reach 255, which the cast stores as -1.
                byteArray[(highIndex - 1) / 2] = (byte) (high * 16 + low);
            }
        } else {
            // For example, 17, 5, 16, 18 has length 4 and gives one byte: 5, then 16 read as 5, so
            // 0x55.
            byteArray = new byte[(toneIndexArray.length - 2) / 2];
            int high, low, last = -1;
            int highIndex;
            for (int i = 1; i < toneIndexArray.length - 1; i = i + 2) {
                if (toneIndexArray[i] == 16) {
                    high = last;
                } else {
                    high = toneIndexArray[i];
                    last = toneIndexArray[i];
                }
                highIndex = i;
                if (toneIndexArray[i + 1] == 16) {
                    low = last;
                } else {
                    low = toneIndexArray[i + 1];
                    last = toneIndexArray[i + 1];
                }
                byteArray[(highIndex - 1) / 2] = (byte) (high * 16 + low);
            }
        }
        return byteArray;
    }
}
