package com.raldevik.protocol.mime;

import com.raldevik.util.ObjectUtil;
import com.raldevik.util.StackTrace;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.tracelogging.APLogManager;

import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * A tuple class that represents a Mime Type - two strings, a type/sub-type and
 * optional parameters.
 */

public class MimeType {

    public static final Logger s_logger = APLogManager
        .getLogger("com.raldevik.protocol.mime.MimeType");

    /**
     * Parsing modes, compared by identity. STRICT throws MimeTypeFormatException on malformed
     * parameters; LOOSE skips them and keeps parsing.
     */
    public static class Parse {
        private String name;

        private Parse(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }

        public static final Parse STRICT = new Parse("STRICT");
        public static final Parse LOOSE = new Parse("LOOSE");
    }

    public final static String CHARSET = "charset";
    public final static MimeType DEFAULT_MIME_TYPE = new MimeType(
        "application", "octet-stream");
    public final static MimeType TEXT_XML = new MimeType("text", "xml", true);
    
    public final static MimeType APP_FORM = new MimeType(
            "application", "x-www-form-urlencoded", true);

    public final static MimeType FAST_INFOSET = new MimeType("application",
        "fastinfoset", true);
    /**
     * Computed during class initialization, so this must stay declared after FAST_INFOSET.
     */
    public final static String FAST_INFOSET_NAME = FAST_INFOSET.toString();

    public final static MimeType APP_SOAP = new MimeType("application",
        "soap+xml", true);

    private static final Parse DEFAULT_PARSE = Parse.LOOSE;

    private static TextManager errors = Package.errors;

    private String type;
    private String subType;
    private boolean m_isStatic = false;
    /**
     * Flat list of pairs: lowercase names at even indexes, values at odd indexes. A removed
     * parameter keeps its name with a null value, so the size is always even.
     */
    private ArrayList params = new ArrayList();

    // construction ///////////////

    /**
     * Even a static MimeType can be copied.
     */
    public static MimeType copy(MimeType in) {
        MimeType out;
        if (in == null) {
            out = null;
        }
        else {
            out = new MimeType(in.getType(), in.getSubType());
            // The clone is shallow, but the entries are Strings, so later changes to either list
            // do not affect the other.
            out.params = (ArrayList)in.params.clone();
            // do not clone one-time static
            out.m_isStatic = false;
        }
        return out;
    }

    /** create the complex type always */
    public static MimeType createOrDefault(String spec)
        throws MimeTypeFormatException {
        MimeType type;
        if (spec == null) {
            // Returns the shared DEFAULT_MIME_TYPE instance, not a copy. Changing it changes it
            // for every holder.
            type = MimeType.DEFAULT_MIME_TYPE;
        }
        else {
            type = new MimeType(spec);
        }
        return type;
    }

    /** Shortcut when encountering a normal type */
    public static MimeType getType(String type) {
        try {
            return new MimeType(type);
        }
        catch (MimeTypeFormatException e) {
            // A malformed spec silently yields application/octet-stream; the exception is dropped.
            return DEFAULT_MIME_TYPE;
        }
    }

    /** reuse if simple, always create if complex */
    public static MimeType reuseOrDefault(MimeType type, String spec)
        throws MimeTypeFormatException {
        // A null spec replaces the passed instance with the shared default. Otherwise the passed
        // instance, unless it is that shared default, is overwritten in place and returned.
        if (spec == null) {
            type = MimeType.DEFAULT_MIME_TYPE;
        }
        else if (type == null || type == MimeType.DEFAULT_MIME_TYPE) {
            type = new MimeType(spec);
        }
        else {
            type.setFromSpec(spec);
        }
        return type;
    }

    public MimeType(String spec) throws MimeTypeFormatException {
        setFromSpec(spec);
    }

    public MimeType(String spec, Parse parse) throws MimeTypeFormatException {
        setFromSpec(spec, parse);
    }

    public MimeType(String type, String subType, boolean isStatic) {
        // The fields are set before m_isStatic, so building a static constant does not log a
        // warning.
        setType(type);
        setSubType(subType);
        m_isStatic = isStatic;
    }

    public MimeType(String type, String subType) {
        this(type, subType, false);
    }

    /**
     * Ignores case in names.
     */
    public boolean equals(Object other) {
        // Type, sub-type and parameter names are stored lowercase, which is how case is ignored.
        // Parameter values stay case-sensitive, and parameter order does not matter.
        if (other == null)
            return false;
        if (other == this)
            return true;
        if (other instanceof MimeType) {
            MimeType mt = (MimeType)other;
            return ObjectUtil.equals2(this.type, mt.type)
                && ObjectUtil.equals2(this.subType, mt.subType)
                && equals2(this.params, mt.params);
        }
        return false;
    }

    public int hashCode() {
        int hash = 0;
        hash = ObjectUtil.hashCode(type, hash);
        hash = ObjectUtil.hashCode(subType, hash);
        // cannot use ObjectUtil.hashCode(params).
        // instead use this elementwise hash that is not affected by param
        // order.
        hash = ObjectUtil.hashCode(hashCodeOf(params), hash);
        return hash;
    }

    /** keeps the static flag */
    public void clear() {
        // For a static instance this only logs a warning with a stack trace; the instance is still
        // cleared.
        if (m_isStatic)
            staticChanged("clear");
        type = null;
        subType = null;
        params.clear();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        if (m_isStatic)
            staticChanged("setType");
        // Stored lowercase, so isType() uses a plain equals and its arguments must be lowercase.
        this.type = type == null ? null : type.toLowerCase();
    }

    private void staticChanged(String method) {
        s_logger.warning("Static MimeType changed in " + method + " :\n"
            + StackTrace.getStackTrace(new Throwable()));
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType == null ? null : subType.toLowerCase();
    }

    public int getNumParams() {
        return countParams(params);
    }

    public boolean hasParam(String name) {
        int pos = findParam(params, name);
        // A removed parameter is still in the list with a null value, so it reports false here.
        return pos >= 0 && paramValue(params, pos) != null;
    }

    public String getParam(String name) {
        int pos = findParam(params, name);
        return (pos < 0) ? null : paramValue(params, pos);
    }

    public void setParam(String name, String value) {
        if (m_isStatic)
            staticChanged("setParam");
        int pos = findParam(params, name);
        if (pos >= 0) {
            // Overwrites in place, keeping the parameter's position and its originally stored
            // name.
            params.set(pos + 1, value);
        }
        else {
            // RFC 2045 says we must allow arbitrary parameters, even
            // ones we don't recognize.
            params.add(name.toLowerCase());
            params.add(value);
        }
    }

    public void removeParam(String name) {
        if (m_isStatic)
            staticChanged("removeParam");
        int pos = findParam(params, name);
        if (pos >= 0) {
            // The value is nulled rather than the pair removed. This keeps the list even-sized and
            // lets setParam() revive the entry at the same position.
            params.set(pos + 1, null);
        }
    }

    // String Comparison //////////

    public static boolean isType(MimeType mt, String type, String subType) {
        if (mt != null)
            return mt.isType(type, subType);
        else
            return false;
    }

    /**
     * Exact, case-sensitive comparison against the stored lowercase values. A null field matches
     * only a null argument.
     */
    public boolean isType(String type, String subType) {
        if (this.type == null) {
            if (type != null)
                return false;
        }
        else if (!this.type.equals(type))
            return false;
        if (this.subType == null) {
            if (subType != null)
                return false;
        }
        else if (!this.subType.equals(subType))
            return false;
        return true;
    }

    public static boolean isType(MimeType mt, String type) {
        if (mt != null)
            return mt.isType(type);
        else
            return false;
    }

    public boolean isType(String type) {
        if (this.type == null) {
            if (type != null)
                return false;
        }
        else if (!this.type.equals(type))
            return false;
        return true;
    }

    public static boolean isSubType(MimeType mt, String subType) {
        if (mt != null)
            return mt.isSubType(subType);
        else
            return false;
    }

    public boolean isSubType(String subType) {
        if (this.subType == null) {
            if (subType != null)
                return false;
        }
        else if (!this.subType.equals(subType))
            return false;
        return true;
    }

    /** if last part of subtype, after a '+', as in foo/xml+bar, compare bar */
    public boolean isSubTypePlus(String plusType) {
        if (subType == null) {
            if (plusType != null)
                return false;
        }
        else {
            // are we '+...
            int pos = subType.lastIndexOf('+');
            if (pos < 0)
                return false;
            // IF there's exactly enough room for the plus & subType
            int plusLen = plusType.length();
            if (subType.length() - pos - 1 != plusLen)
                return false;
            // AND IF it matches, then OK
            if (!subType.regionMatches(pos + 1, plusType, 0, plusLen))
                return false;
        }
        return true;
    }

    // overrides ////////////////////

    public String toString() {
        return toString(true);
    }

    public String toString(boolean includeParams) {
        if (type == null)
            return null;
        StringBuffer buf = new StringBuffer();
        buf.append(type);
        buf.append("/");
        buf.append(subType);
        if (includeParams) {
            try {
                int imax = params.size();
                for (int i = 0; i < imax; i += 2) {
                    String value = paramValue(params, i);
                    // Removed parameters (null values) are left out of the output.
                    if (value != null) {
                        String name = paramName(params, i);
                        buf.append("; ");
                        buf.append(name);
                        buf.append("=");
                        appendParamValue(buf, value);
                    }
                }
            }
            catch (RuntimeException e) {
                // A failure while formatting does not propagate. Instead the raw list is appended
                // after ";EXCEPTION= " and logged.
                buf.append(";EXCEPTION= ");
                for (int i = 0; i < params.size(); i++) {
                    if (i > 0)
                        buf.append(", ");
                    buf.append((String)params.get(i));
                }
                s_logger.warning("Runtime exception " + e
                    + " processing MimeType " + buf.toString());
            }
        }
        return buf.toString();
    }

    /**
     * Whitespace or any of the separator characters forces the value into quotes; backslash and
     * quote are also escaped. Example: a"b becomes "a\"b", and a b becomes "a b".
     */
    private void appendParamValue(StringBuffer buf, String value) {
        boolean special = false;
        boolean escaped = false;
        int begin = 0;
        int len = value.length();
        for (int i = 0; i < len; i++) {
            char c = value.charAt(i);
            // Control characters, not just the space, force quoting.
            if (c <= 0x20) { // 040, blank
                special = true; // white space must be quoted
            }
            else {
                switch (c) {
                case 0x5C: // \
                case 0x22: // "
                    // backslash && quote must be quoted and escaped
                    special = true;
                    if (!escaped)
                        buf.append('"');
                    escaped = true;
                    buf.append(value.substring(begin, i));
                    buf.append('\\');
                    // poised to later append this char
                    begin = i;
                    break;
                case 0x28: // (
                case 0x29: // )
                case 0x2C: // ,
                case 0x3A: // :
                case 0x3B: // ;
                case 0x3C: // <
                case 0x3D: // =
                case 0x3E: // >
                case 0x3F: // ?
                case 0x40: // @
                case 0x5B: // [
                case 0x5D: // ] characters that must be quoted
                // These characters force quoting but need no escape.
                case 0x2F: // / this should really only be quoted after the
                    // sub-type
                    special = true;
                    break;
                default:
                    // character can appear unquoted
                    break;
                }
            }
        }
        if (special) {
            if (!escaped) {
                // at first op-quoted special char
                buf.append('"');
            }
            buf.append(value.substring(begin, len));
            buf.append('"');
        }
        else {
            buf.append(value);
        }
    }

    // internal ///////////////////////////////

    private static boolean isSpace(char c) {
        return (c == ' ' || c == '\t' || c == '\r' || c == '\n');
    }

    /**
     * Names are compared ignoring case and only at even indexes. Returns the name's index or -1,
     * and also finds removed entries.
     */
    private static int findParam(ArrayList params, String name) {
        int imax = params.size();
        for (int i = 0; i < imax; i += 2) {
            String testing = (String)params.get(i);
            if (testing.equalsIgnoreCase(name))
                return i;
        }
        return -1;
    }

    private static int countParams(ArrayList params) {
        int count = 0;
        int imax = params.size();
        // Values sit at odd indexes; removed (null) values are not counted.
        for (int i = 1; i < imax; i += 2) {
            if (params.get(i) != null)
                ++count;
        }
        return count;
    }

    private static String paramName(ArrayList params, int namePos) {
        return (String)params.get(namePos);
    }

    private static String paramValue(ArrayList params, int namePos) {
        return (String)params.get(namePos + 1);
    }

    /**
     * Used while parsing. A repeated name overwrites the earlier value, e.g. "a=1; a=2" keeps a=2.
     */
    private static void setParam(ArrayList params, String name, String value) {
        int pos = findParam(params, name);
        if (pos >= 0) {
            params.set(pos + 1, value);
        }
        else {
            // RFC 2045 says we must allow arbitrary parameters, even
            // ones we don't recognize.
            params.add(name.toLowerCase());
            params.add(value);
        }
    }

    // equality

    /** ignore order */
    private static boolean equals2(ArrayList left, ArrayList right) {
        // Live counts must match first. Then each left name must either have an equal value on the
        // right, or, if absent on the right, be a removed entry. Names are compared exactly
        // because both sides are stored lowercase.
        int leftCount = countParams(left);
        int rightCount = countParams(right);
        if (leftCount != rightCount)
            return false;
        int imax = left.size();
        int jmax = right.size();
        for (int i = 0; i < imax; i += 2) {
            String leftName = paramName(left, i);
            String leftValue = paramValue(left, i);
            int j;
            for (j = 0; j < jmax; j += 2) {
                String rightName = paramName(right, j);
                if (!leftName.equals(rightName))
                    continue;
                String rightValue = paramValue(right, j);
                if (!ObjectUtil.equals2(leftValue, rightValue))
                    return false;
                break;
            }
            // a name missing on the right only matches a removed value
            if (j >= jmax && leftValue != null)
                return false;
        }
        return true;
    }

    private static int hashCodeOf(ArrayList params) {
        int hash = 0;
        int imax = params.size();
        for (int i = 0; i < imax; i += 2) {
            String name = paramName(params, i);
            String value = paramValue(params, i);
            int phash = ObjectUtil.hashCode(name, 0);
            phash = ObjectUtil.hashCode(value, phash);
            // commutative; order irrelevant. Removed parameters are left out, as in equals2.
            if (value != null)
                hash += phash;
        }
        return hash;
    }

    // assign & parse

    /**
     * grammar.
     * 
     * <pre>
     * entity-type-spec ::= ws type &quot;/&quot; sub-type ws ( &quot;;&quot; param-spec )*
     * param-spec ::= ws param ws [ &quot;=&quot; ws param-value ws ]
     * ws ::= ( &lt;see isSpace()&gt; )*
     * sub-type ::= &lt;anything except white-space or ';'&gt;+
     * param-value ::= quoted-string | token
     * quoted-string ::= '&quot;' string '&quot;'
     * </pre>
     * 
     */
    public final void setFromSpec(String spec) throws MimeTypeFormatException {
        setFromSpec(spec, DEFAULT_PARSE);
    }

    public void setFromSpec(String spec, Parse parse)
        throws MimeTypeFormatException {
        if (m_isStatic)
            staticChanged("setFromSpec");

        // entity-type-spec ::= ws type "/" sub-type ws
        char look = ' ';
        int pos = 0;
        int end = 0;
        int len = spec.length();
        // ws ::=
        for (; (pos < len) && (isSpace(look = spec.charAt(pos))); ++pos) {
        }
        // assure something recognizable comes next
        // type ::= param ::=
        for (end = pos; (end < len) && ((look = spec.charAt(end)) != '/'); ++end) {
        }
        // assure that the sub-type is the next token (type/...)
        if (look != '/')
            throw expectedChar('/', spec.substring(pos, end), spec);
        // The type runs up to the '/' with nothing trimmed, so "text /xml" yields the type "text
        // ".
        String localType = spec.substring(pos, end).toLowerCase();
        ++end;
        pos = end;
        // sub-type ::=
        for (; (end < len)
            && (!isSpace(look = spec.charAt(end)) && (look != ';')); ++end) {
        }
        // The sub-type ends at whitespace or ';' and may be empty, as in "text/".
        String localSubType = spec.substring(pos, end).toLowerCase();
        // ws
        for (; (end < len) && (isSpace(look = spec.charAt(end))); ++end) {
        }
        // param-spec ::= ws param ws ["=" ws param-value ws ]
        pos = end;
        // construct parameters in a temp area for exception-safety on a set
        // failure
        ArrayList localParams = new ArrayList();
        // Parameters are parsed only if text remains after the sub-type and its trailing
        // whitespace.
        if (end < len)
            parseParams(localParams, spec, parse, pos);
        // Fields are assigned only after parsing succeeds, so a thrown exception leaves this
        // instance unchanged.
        type = localType;
        subType = localSubType;
        params = localParams;
    }

    private static void parseParams(ArrayList params, String spec, Parse parse,
        int pos) throws MimeTypeFormatException {
        int len = spec.length();
        int end = pos;
        // Callers pass pos < len, so this read is in range.
        char look = spec.charAt(end);
        while (pos < len) {
            int quoteStart;
            // In LOOSE mode, text not starting with ';' is skipped up to the next ';'. For
            // example, "text/xml junk; charset=utf-8" still keeps charset.
            if (look != ';') {
                if (parse == Parse.STRICT)
                    throw expectedChar(';', spec.substring(pos, end), spec);
                // skip this param, go to next, if any
                for (;
                    (end < len && (look = spec.charAt(end)) != ';'); ++end) {
                }
                pos = end;
                continue;
            }
            // (param-spec ) ;
            ++end;
            // read opt. ws
            for (pos = end;
                (end < len) && (isSpace(look = spec.charAt(end))); ++end) {
            }
            // special case for extraneous separators
            if (look == ';') {
                // outer assures progress
                continue;
            }
            // parse the param name,
            for (pos = end;
                (end < len)
                    && (!isSpace(look = spec.charAt(end))
                        && (look != '=')
                        && (look != ';')); ++end) {
            }
            String param = spec.substring(pos, end).toLowerCase();
            // read opt. ws
            for (; (end < len) && (isSpace(look = spec.charAt(end))); ++end) {
            }
            // param-spec ::= ws param ws ["=" ws param-value ws ]
            if (end < len) { // = hasEqual
                if (look != '=') {
                    if (parse == Parse.STRICT)
                        throw expectedChar('=', spec.substring(pos, end), spec);
                    // look holds the unexpected character. The next pass then skips to the
                    // following ';', so in "a b; c=d" only c=d is kept.
                    continue; // skip this param, go to next, if any.
                }
                // param-spec ::= ws param ws "=" ws param-value
                ++end;
                pos = end;
                for (; end < len && isSpace(look = spec.charAt(end)); ++end) {
                }
                String value;
                // param-value ::= quoted-string | token
                if (look == '\"') {
                    // quoted value
                    // copy the value of param.
                    // skip initial quote; note beginning of string
                    quoteStart = end;
                    ++end;
                    pos = end;
                    // possible special characters:
                    StringBuffer buf = null; // only allocated if needed
                    for (; end < len; ++end) {
                        look = spec.charAt(end);
                        if (look == '\\') {
                            // handle special quoting in multipart mime
                            if (buf == null)
                                buf = new StringBuffer();
                            buf.append(spec.substring(pos, end));
                            // skip the backslash; the loop steps over the
                            // escaped char
                            pos = ++end;
                        }
                        else if (look == '\"')
                            break; // termination as in below
                    }
                    if (buf != null) {
                        if (end > pos && end <= len)
                            buf.append(spec.substring(pos, end));
                        value = buf.toString();
                    }
                    else {
                        value = spec.substring(pos, end);
                    }
                    // handle missing end quote
                    if (end >= len) {
                        if (parse == Parse.STRICT)
                            throw expectedChar('\"',
                                spec.substring(quoteStart, len), spec);
                        // An unterminated quote drops this parameter and every one after it.
                        break; // terminate params on unending string
                    }
                    // step over end quote
                    ++end;
                }
                else {
                    // token
                    // read until termination
                    for (pos = end;
                        (end < len)
                            && (!isSpace(look = spec.charAt(end))
                                && (look != ';')); ++end) {
                    }
                    // A token ends at whitespace or ';' and may itself contain '='.
                    value = spec.substring(pos, end);
                }
                // read opt. ws
                for (; (end < len) && (isSpace(look = spec.charAt(end))); ++end) {
                }
                pos = end;
                setParam(params, param, value);
            }
            else { // no '=' found
                if (parse == Parse.STRICT)
                    throw unexpectedEnd(spec);
                // A trailing name with no '=', as in "text/xml; charset", is dropped in LOOSE
                // mode.
                break; // end of list with no '=' is permitted
            }
        }
        // Guards the name/value pair layout of the list.
        if ((params.size() % 2) != 0)
            throw new IllegalStateException(errors.getText("Illegal-size"));
    }

    private static MimeTypeFormatException expectedChar(char what, String upTo,
        String complete) {
        // The message arguments are the expected character, the text scanned before it, and the
        // whole spec.
        return new MimeTypeFormatException(errors.getText("Invalid-MIME-type",
            new Object[] { new String(new char[] { what }), upTo, complete }));
    }

    private static MimeTypeFormatException unexpectedEnd(String complete) {
        return new MimeTypeFormatException(errors.getText("Invalid-MIME-type2",
            new Object[] { complete }));
    }
}
