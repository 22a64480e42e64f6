package com.raldevik.util.soap;

/**
 * A writer of SOAP message content, element by element.
 * Implementations are supplied by the code building the message.
 */
public interface SOAPCreator
{
    /**
     * Begin an element; it stays open until the matching {@link #endElement}.
     *
     *@param  localName the element's local name
     *@param  namespace the element's namespace URI
     */
    public void beginElement( String localName, String namespace );


    /**
     * Write text content into the open element.
     *
     *@param  text the text, unescaped
     */
    public void writeText( String text );


    /**
     * End the element begun last.
     */
    public void endElement();
}
