/*
 * Stores header values in a HashMap keyed by integer header id. Each typed setter accepts only its
 * own set of ids and throws RuntimeException for any other id. Encoded strings are stored either
 * singly or as lists, and longs, octets and byte arrays are stored under their own ids. The typed
 * getters cast whatever is stored under the id, so a value must be read with the getter that
 * matches the setter that stored it. Octet values are also range-checked, and for some headers an
 * out-of-range value is replaced.
 */
package unnamed;

import android.view.accessibility.AccessibilityNodeProvider;

import com.meltara.google.android.mms.InvalidHeaderValueException;
import com.meltara.google.android.mms.pdu.EncodedStringValue;

import java.util.ArrayList;
import java.util.HashMap;

public final class MainController
{
    /**
     * Holds either the header HashMap, from the no-arg constructor, or a provider, from the other
     * constructor. Every header method casts it to HashMap, so those methods need the no-arg
     * constructor.
     */
    public Object values = null;

    public MainController()
    {
        values = new HashMap<Integer, Object>();
    }

    public MainController(AccessibilityNodeProvider provider)
    {
        values = provider;
    }

    /**
     * Only ids 129, 130 and 151 accept list values. The first append creates the list. Later
     * appends add to the same list, so appending two values to 129 leaves a list of two in that
     * order.
     */
    public void appendToList(EncodedStringValue value, int header)
    {
        HashMap<Integer, Object> headers = (HashMap<Integer, Object>)values;
        if ((header != 129) && (header != 130) && (header != 151)) {
            throw new RuntimeException("Invalid header field!");
        }
        ArrayList<EncodedStringValue> list = (ArrayList)headers.get(header);

        if (list == null) { list = new ArrayList<EncodedStringValue>();}
        list.add(value);
        headers.put(header, list);
    }

    /**
     * Returns null when the id is absent. An id filled through appendToList holds a list, and the
     * cast here fails for it.
     */
    public EncodedStringValue getEncodedValue(int header)
    {
        HashMap<Integer, Object> headers = (HashMap<Integer, Object>)values;
        return (EncodedStringValue)headers.get(header);
    }

    /**
     * Copies the stored list into a new array. Returns null, not an empty array, when nothing was
     * appended under the id.
     */
    public EncodedStringValue[] getEncodedValues(int header)
    {
        HashMap<Integer, Object> headers = (HashMap<Integer, Object>)values;
        ArrayList<EncodedStringValue> list = (ArrayList)headers.get(header);
        return list == null ? null : (EncodedStringValue[])list.toArray(new EncodedStringValue[list.size()]);
    }

    /**
     * Returns -1 when the id is absent.
     */
    public long getLongValue(int header)
    {
        HashMap<Integer, Object> headers = (HashMap<Integer, Object>)values;
        Long timestamp = (Long)headers.get(header);
        return timestamp == null ? -1L : timestamp;
    }

    /**
     * Returns 0 when the id is absent. setOctetValue stores its values as Integer, so this is the
     * getter for them.
     */
    public int getIntValue(int header)
    {
        HashMap<Integer, Object> headers = (HashMap<Integer, Object>)values;
        Integer from = (Integer)headers.get(header);
        return from == null ? 0 : from;
    }

    /**
     * Returns null when the id is absent.
     */
    public byte[] getByteArray(int header)
    {
        HashMap<Integer, Object> headers = (HashMap<Integer, Object>)values;
        return (byte[])headers.get(header);
    }

    /**
     * A null value throws NullPointerException before the id is checked. A valid id replaces any
     * earlier value stored under it.
     */
    public void setEncodedValue(EncodedStringValue value, int header)
    {
        if (value == null) {
            throw null;
        }
        if ( (header != 137) && (header != 147) && (header != 150) && (header != 154) && (header != 160) && (header != 164) && (header != 166) && (header != 181) && (header != 182)) {
            throw new RuntimeException("Invalid header field!");
        }
        HashMap<Integer, Object> headers = (HashMap<Integer, Object>)values;
        headers.put(header, value);
    }

    /**
     * Stores the value as a Long, which getLongValue reads back.
     */
    public void setLongValue(long value, int header)
    {
        if ((header != 133) && (header != 142) && (header != 157) && (header != 159) && (header != 161) && (header != 173) && (header != 175) && (header != 179) && (header != 135) && (header != 136)) {
            throw new RuntimeException("Invalid header field!");
        }
        HashMap<Integer, Object> headers = (HashMap<Integer, Object>)values;
        headers.put(header, Long.valueOf(value));
    }

    /**
     * Checks the value against the rule for the header id, replaces it for some ids, then stores
     * it as an Integer. An invalid value for a fixed set throws InvalidHeaderValueException. An
     * unknown id throws RuntimeException.
     */
    public void setOctetValue(int value, int header) throws InvalidHeaderValueException
    {
        //headers that fall through to the end of this block only accept 128 or 129
        check:
        {
            // Id 134 skips every branch and reaches the final 128-or-129 check.
            if (header != 134) {
                if (header == 153) {
                    // For 153, a value from 195 to 223 becomes 192. The values 128, 192 to 194 and
                    // 224 to 227 are kept, and anything else becomes 224. For example, 200 becomes
                    // 192, 130 becomes 224, and 226 is kept.
                    if ((value > 194) && (value < 224)) {
                        value = 192;
                        break check;
                    }
                    if (((value <= 227) || (value > 255)) && (value >= 128) && ((value <= 128) || (value >= 192)) && (value <= 255)) {
                        break check;
                    }
                    value = 224;
                    break check;
                }
                if (header == 165) {
                    // For 165, a value from 194 to 223 becomes 192. The values 128, 192, 193 and
                    // 224 to 228 are kept, and anything else becomes 224.
                    if ((value > 193) && (value < 224)) {
                        value = 192;
                        break check;
                    }
                    if (((value <= 228) || (value > 255)) && (value >= 128) && ((value <= 128) || (value >= 192)) && (value <= 255)) {
                        break check;
                    }
                    value = 224;
                    break check;
                }
                // Ids 167, 169, 171 and 177 skip to the final 128-or-129 check.
                if ((header != 167) && (header != 169) && (header != 171) && (header != 177)) {
                    if (header == 180) {
                        if (128 != value) {
                            throw new InvalidHeaderValueException("Invalid Octet value!");
                        }
                        break check;
                    }
                    if (header == 191) {
                        if ((128 != value) && (129 != value)) {
                            throw new InvalidHeaderValueException("Invalid Octet value!");
                        }
                        break check;
                    }
                    if (header == 140) {
                        if ((value < 128) || (value > 151)) {
                            throw new InvalidHeaderValueException("Invalid Octet value!");
                        }
                        break check;
                    }
                    if (header == 141) {
                        // For 141, a value from 16 to 19 is kept and any other value becomes 18.
                        // For example, 25 becomes 18.
                        if ((value >= 16) && (value <= 19)) {
                            break check;
                        }
                        value = 18;
                        break check;
                    }
                    // Id 148 falls through to the final 128-or-129 check, and id 162 does the same
                    // further down.
                    if (header != 148) {
                        if (header == 149) {
                            if ((value < 128) || (value > 135)) {
                                throw new InvalidHeaderValueException("Invalid Octet value!");
                            }
                            break check;
                        }
                        if (header == 155) {
                            if ((128 != value) && (129 != value)) {
                                throw new InvalidHeaderValueException("Invalid Octet value!");
                            }
                            break check;
                        }
                        if (header == 156) {
                            if ((value < 128) || (value > 131)) {
                                throw new InvalidHeaderValueException("Invalid Octet value!");
                            }
                            break check;
                        }
                        if (header != 162) {
                            if (header == 163) {
                                if ((value < 128) || (value > 132)) {
                                    throw new InvalidHeaderValueException("Invalid Octet value!");
                                }
                                break check;
                            }
                            switch (header) {
                                case 143:
                                    if ((value < 128) || (value > 130)) {
                                        throw new InvalidHeaderValueException("Invalid Octet value!");
                                    }
                                    break check;
                                // For 144 and 145, the break leaves only the switch, so the final
                                // 128-or-129 check still runs.
                                case 144:
                                case 145:
                                    break;
                                case 146:
                                    // For 146, a value from 197 to 223 becomes 192. The values 128
                                    // to 136, 192 to 196 and 224 to 235 are kept, and anything
                                    // else becomes 224. For example, 150 becomes 224, and 230 is
                                    // kept.
                                    if ((value > 196) && (value < 224)) {
                                        value = 192;
                                        break check;
                                    }
                                    if (((value > 235) && (value <= 255)) || (value < 128) || ((value > 136) && (value < 192)) || (value > 255)) {
                                        value = 224;
                                    }
                                    break check;
                                default:
                                    switch (header) {
                                        case 186:
                                            if ((value < 128) || (value > 135)) {
                                                throw new InvalidHeaderValueException("Invalid Octet value!");
                                            }
                                            break check;
                                        // For 187 and 188, the break leaves only the inner switch,
                                        // so the final 128-or-129 check still runs.
                                        case 187:
                                        case 188:
                                            break;
                                        default:
                                            throw new RuntimeException("Invalid header field!");
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
            if ((128 != value) && (129 != value)) {
                throw new InvalidHeaderValueException("Invalid Octet value!");
            }
        }
        HashMap<Integer, Object> headers = (HashMap<Integer, Object>)values;
        headers.put(header, value);
    }

    /**
     * A null value throws NullPointerException. The accepted ids are 131, 132, 138, 139, 152, 158,
     * 189, 190 and 183 to 185.
     */
    public void setByteArrayValue(int header, byte[] value)
    {
        if (value == null) {
            throw null;
        }
        if ((header != 131) && (header != 132) && (header != 138) && (header != 139) && (header != 152) && (header != 158) && (header != 189) && (header != 190)) {
            switch (header) {
                case 183:
                case 184:
                case 185:
                    break;
                default:
                    throw new RuntimeException("Invalid header field!");
            }
        }
        HashMap<Integer, Object> headers = (HashMap<Integer, Object>)values;
        headers.put(header, value);
    }
}
