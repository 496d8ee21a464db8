package hu.zalroro.corelibrary.support;

import java.util.Locale;

public class StringHelper
{

    /**
     * Escapes str with Java string rules: quote, backslash and the control characters get their
     * backslash forms, other characters below 0x20 and all above 0x7E become \\uXXXX, and the
     * single quote is escaped only when escapeSingleQuote is set. A null str gives "".
     */
    public static String escapeJavaStyleString(String str, boolean escapeSingleQuote)
    {
        if (str == null)
        {
            return "";
        }
        StringBuilder out = new StringBuilder(str.length() * 2);
        for (int i = 0; i < str.length(); i++)
        {
            char ch = str.charAt(i);
            switch (ch)
            {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\b': out.append("\\b"); break;
                case '\n': out.append("\\n"); break;
                case '\t': out.append("\\t"); break;
                case '\f': out.append("\\f"); break;
                case '\r': out.append("\\r"); break;
                case '\'':
                    out.append(escapeSingleQuote ? "\\'" : "'");
                    break;
                default:
                    if (ch < 0x20 || ch > 0x7e)
                    {
                        out.append(String.format(Locale.US, "\\u%04X", (int) ch));
                    }
                    else
                    {
                        out.append(ch);
                    }
            }
        }
        return out.toString();
    }

    /**
     * Whether text is a number Double.parseDouble reads. An empty text, a lone "." or "-", or one
     * with a decimal comma is not.
     */
    public static boolean isNumber(CharSequence text)
    {
        try
        {
            Double.parseDouble(text.toString());
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }
}
