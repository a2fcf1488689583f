/*
 * Wraps a server reply of the form status&key=value&key=value and reads fields out of it by key.
 * getStatus parses the number before the first '&', while getString, getInt and getIntOrDefault
 * look up later keys. The static helpers turn text into bytes, writing characters above 255 as
 * decimal references. They turn bytes back into text, decoding those references and a few named
 * entities.
 */
package app;

/**
 * 服务器应答解析
 */
public final class QueryResponse
{
    private String data;

    public QueryResponse()
    {
        data = "";
    }

    public QueryResponse(String s)
    {
        data = "";
        data = s;
    }

    public final String toString()
    {
        return data;
    }

    public final int getStatus()
    {
        // "50&ok=1" gives 50. Text with no number before the first '&', including an empty reply,
        // gives -1.
        int i = 0;
        int j = data.indexOf("&");
        try
        {
            if (j == -1)
                i = Integer.parseInt(data);
            else
                i = Integer.parseInt(data.substring(0, j));
            return i;
        }
        catch (Exception exception)
        {
            i = -1;
        }
        return i;
    }

    public final int getInt(String key)
    {
        try
        {
            return Integer.parseInt(getString(key));
        }
        catch (Exception exception)
        {
            // A missing key yields "" and so 0, which callers cannot tell apart from a real 0;
            // getIntOrDefault keeps the given default instead.
            return 0;
        }
    }

    public final int getIntOrDefault(String key, int i)
    {
        try
        {
            i = Integer.parseInt(getString(key));
        }
        catch (Exception exception) { }
        return i;
    }

    public final String getString(String key)
    {
        try
        {
            // The search needs a leading '&' and a trailing '=', so "ok" does not match "&okx=",
            // and the segment before the first '&' can never be read as a key. Example:
            // "50&ok=1&start=500" with key "start" finds "&start=", takes the text after '=' up to
            // the next '&' or the end, and returns "500".
            int i = data.indexOf((new StringBuffer()).append("&").append(key).append("=").toString());
            if (i == -1)
                return "";
            int j = data.indexOf("=", i) + 1;
            int k = data.indexOf("&", i + 1);
            if (k == -1)
                k = data.length();
            return data.substring(j, k);
        }
        catch (Exception exception)
        {
            return "";
        }
    }

    /**
     * If there is a <p>…</p> pair, only the text inside the first one is kept. Decodes &#NNN;
     * decimal codes and &amp;, &lt; and &gt;.
     */
    public static final String unescapeHtml(String s)
    {
        if (s == null)
            return "";
        StringBuffer stringbuffer = new StringBuffer(50);
        int i = s.indexOf("<p>");
        int j = s.indexOf("</p>");
        if (i > -1 && j > i)
            s = s.substring(i + 3, j);
        int k = 0;
        int l = s.length();
        for (int i1 = s.length(); k < s.length();)
            if (s.startsWith("&#", k))
            {
                int j1;
                // Without a ';' at least two places on, the reference runs to the end of the
                // string. If the text is not a number, it is appended without the "&#", so "&#ab;"
                // gives "ab".
                if ((j1 = s.indexOf(";", k)) < k + 2)
                    j1 = l;
                String s1 = "";
                try
                {
                    s1 = s.substring(k + 2, j1);
                    s1 = String.valueOf((char)Integer.parseInt(s1));
                    stringbuffer.append(s1);
                }
                catch (Exception exception)
                {
                    stringbuffer.append(s1);
                }
                if (j1 >= 1)
                    k = j1 + 1;
                else
                    k = i1;
            } else
            if (s.startsWith("&", k))
            {
                int k1;
                // A bare '&' keeps the text after it but loses the ';', so "a&b;c" gives "a&bc"
                // and "&nbsp;" gives "&nbsp".
                if ((k1 = s.indexOf(";", k)) < k + 2)
                    k1 = i1;
                try
                {
                    String s2 = s.substring(k + 1, k1);
                    if (s2.equals("amp"))
                        stringbuffer.append('&');
                    else
                    if (s2.equals("lt"))
                        stringbuffer.append('<');
                    else
                    if (s2.equals("gt"))
                        stringbuffer.append('>');
                    else
                        stringbuffer.append((new StringBuffer()).append('&').append(s2).toString());
                }
                catch (Exception exception1)
                {
                    return s;
                }
                if (k1 >= 1)
                    k = k1 + 1;
                else
                    k = i1;
            } else
            {
                stringbuffer.append(s.charAt(k));
                k++;
            }

        return stringbuffer.toString();
    }

    public static final String escapeHtml(String s)
    {
        if (s == null)
            return "";
        StringBuffer stringbuffer = new StringBuffer(50);
        for (int i = 0; i < s.length(); i++)
        {
            char c;
            // Characters above 255 become decimal references, so U+4E2D becomes &#20013; and
            // survives getBytes in the default encoding. All other characters pass unchanged.
            if ((c = s.charAt(i)) > '\377')
            {
                stringbuffer.append("&#");
                stringbuffer.append(String.valueOf((int)c));
                stringbuffer.append(";");
            } else
            {
                stringbuffer.append(c);
            }
        }

        return stringbuffer.toString();
    }

    public static final byte[] toBytes(String s)
    {
        return escapeHtml(s).getBytes();
    }

    public static final String fromBytes(byte bytes[])
    {
        // Bytes are read in the platform default encoding, matching getBytes in toBytes. So
        // toBytes followed by fromBytes restores text that contains no '&' and no <p> tags.
        return unescapeHtml(new String(bytes, 0, bytes.length));
    }

    public static int instanceCount = 0;
}
