package markup;

// Static text helpers: byte-to-string decoding per charset code, &#code; HTML-entity decoding,
// url-encoding (with %HH escapes) and charset code <-> name mapping.
public final class TextCodec {
    // Converts the raw incoming bytes to a String: codes 0 and 2 use the platform default charset,
    // code 1 gives "", others decode through charsetNameOf. Decoding failure gives "".
    public static final String decodeBytes(byte[] data, int offset, int len, int charCode) {
        String result = "";
        if (charCode == 0) {
            result = new String(data, offset, len);
        } else if (charCode == 2) {
            try {
                result = new String(data, offset, len);
            } catch (Exception e) {
            }
        } else if (charCode != 1) {
            try {
                result = new String(data, offset, len, charsetNameOf(charCode));
            } catch (Exception e) {
            }
        }
        return result;
    }

    // Decodes `&#NNN;` / `&#xHHH;` HTML entities into single characters; text after the last decoded
    // entity is copied unchanged.
    public static final String decodeHtmlEntities(String text) {
        StringBuffer out = new StringBuffer();
        int search = 0;
        int pos = 0;
        int found = 0;
        try {
            do {
                search = text.indexOf("&#", pos);
                if (search == -1) {
                    break;
                }
                if (search > pos) {
                    out.append(text.substring(pos, search));
                    found = search;
                }
                pos = text.indexOf(";", search);
                if (pos < search) {
                    break;
                }
                try {
                    if (text.charAt(search + 2) == 'x') {
                        out.append((char) Integer.parseInt(text.substring(search + 3, pos), 16));
                    } else {
                        out.append((char) Integer.parseInt(text.substring(search + 2, pos), 10));
                    }
                } catch (NumberFormatException e) {
                    // a malformed entity is kept as it is
                    out.append(text.substring(search, pos + 1));
                }
                found = pos + 1;
                pos = found;
            } while (pos < text.length());
        } catch (Exception e) {
        }
        if (found < text.length()) {
            out.append(text.substring(found));
        }
        return out.toString();
    }

    // url-encodes `text` with the given charset code; non-safe bytes are written as %HH. Codes 0 and
    // 1 have no byte conversion and, like any failure, give an empty string.
    public static final String urlEncode(String text, int charCode) {
        try {
            StringBuffer out = new StringBuffer();
            byte[] raw = null;
            if (charCode != 0) {
                if (charCode == 2) {
                    raw = toUtf8Bytes(text);
                } else if (charCode != 1) {
                    raw = text.getBytes(charsetNameOf(charCode));
                }
            }
            for (int i = 0; i < raw.length; i++) {
                if ((raw[i] >= 48 && raw[i] <= 57) || (raw[i] >= 97 && raw[i] <= 122) || (raw[i] >= 65 && raw[i] <= 90)) {
                    out.append((char) raw[i]);
                } else {
                    out.append(new StringBuffer().append("%").append(Integer.toHexString((raw[i] & 255) | 256).substring(1)).toString());
                }
            }
            return out.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static final byte[] toUtf8Bytes(String text) {
        int len = text.length();
        byte[] out = new byte[len * 3];
        int pos = 0;
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            if (ch >= '\u0001' && ch <= '\u007f') {
                out[pos++] = (byte) ch;
            } else if (ch == 0 || (ch >= '\u0080' && ch <= '\u07ff')) {
                out[pos++] = (byte) (0xc0 | ((ch >> 6) & 0x1f));
                out[pos++] = (byte) (0x80 | (ch & 0x3f));
            } else if (ch >= '\ud800' && ch <= '\udbff' && i + 1 < len && text.charAt(i + 1) >= '\udc00' && text.charAt(i + 1) <= '\udfff') {
                // a surrogate pair is one character outside the basic plane: four bytes
                int cp = 0x10000 + ((ch - 0xd800) << 10) + (text.charAt(++i) - 0xdc00);
                out[pos++] = (byte) (0xf0 | (cp >> 18));
                out[pos++] = (byte) (0x80 | ((cp >> 12) & 0x3f));
                out[pos++] = (byte) (0x80 | ((cp >> 6) & 0x3f));
                out[pos++] = (byte) (0x80 | (cp & 0x3f));
            } else {
                out[pos++] = (byte) (0xe0 | ((ch >> 12) & 0xf));
                out[pos++] = (byte) (0x80 | ((ch >> 6) & 0x3f));
                out[pos++] = (byte) (0x80 | (ch & 0x3f));
            }
        }
        byte[] result = new byte[pos];
        System.arraycopy(out, 0, result, 0, pos);
        return result;
    }

    // Maps a charset name to its numeric code; null gives 0, an unknown name falls back to
    // utf-8 (2).
    public static final int charsetCodeOf(String name) {
        if (name == null) {
            return 0;
        }
        name = name.toLowerCase();
        if (name.equals("utf-8")) {
            return 2;
        }
        if (name.equals("gb2312")) {
            return 3;
        }
        if (name.equals("gbk")) {
            return 4;
        }
        if (name.equals("unicode")) {
            return 1;
        }
        return 2;
    }

    // Maps a charset code to its name; unknown values fall back to ISO-8859-1.
    public static final String charsetNameOf(int code) {
        if (code == 0) {
            return "iso8859-1";
        }
        if (code == 2) {
            return "utf-8";
        }
        if (code == 1) {
            return "unicode";
        }
        if (code == 3) {
            return "gb2312";
        }
        if (code == 4) {
            return "gbk";
        }
        return "iso8859-1";
    }
}
