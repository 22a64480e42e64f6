package com.raldevik.protocol.mime;

import com.raldevik.util.ObjectUtil;

/**
 * Utility class that evaluates MimeTypes.
 * 
 */

public final class MimeHelper {

    private MimeHelper() {}

    /**
     * Does this mime type represent a multi-part entity.
     */
    public static boolean isMultipart(MimeType mime) {
        if (mime == null)
            return false;
        // When ObjectUtil.isDotNet() is true, only application/dime counts as multipart. Otherwise
        // only multipart/related does, so multipart/mixed or multipart/form-data return false.
        if (ObjectUtil.isDotNet()) {
            return mime.isType("application", "dime");
        }
        else {
            return mime.isType("multipart", "related");
        }
    }

    /**
     * Does this mime type represent an xml object? This includes the soap and
     * fastinfoset types, and any sub-type ending in "+xml".
     */
    public static boolean isXML(MimeType mime) {
        if (mime == null)
            return false;
        if (mime.isType("text")) {
            // rfc 3023
            if (mime.isSubType("xml"))
                return true;
            if (mime.isSubTypePlus("xml"))
                return true;
        }
        else if (mime.isType("application")) {
            // rfc 3023
            if (mime.isSubType("xml"))
                return true;
            if (mime.isSubType("soap"))
                return true;
            if (mime.isSubType("soap+xml"))
                return true;
            if (mime.isSubType("fastinfoset"))
                return true;
        }
        if (mime.isSubTypePlus("xml"))
            return true;
        return false;
    }

    /**
     * Does this mime type represent an xop multipart related message?
     */
    public static boolean isXop(MimeType mime) {
        if (mime == null)
            return false;
        // Only the type and sub-type are compared; parameters such as type or start are not
        // examined.
        return mime.isType("application") && mime.isSubType("xop+xml");
    }

    /**
     * does this mime type represent a textual object? This includes anything of
     * type text/*. It also includes specific application/* types that are
     * textual.
     */
    public static boolean isText(MimeType mime) {
        if (mime == null)
            return false;
        // XML types are tested first, so application/soap+xml and application/fastinfoset also
        // count as text.
        if (isXML(mime))
            return true;
        else if (mime.isType("text"))
            return true;
        else if (mime.isType("application")) {
            if (mime.isSubType("javascript"))
                return true;
            if (mime.isSubType("xhtml+xml"))
                return true;
            if (mime.isSubType("xml-dtd"))
                return true;
            if (mime.isSubType("json"))
                return true;
        }
        return false;
    }
}
