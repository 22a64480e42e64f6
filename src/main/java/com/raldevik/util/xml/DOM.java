package com.raldevik.util.xml;

import javax.xml.XMLConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Helpers for building DOM trees.
 */
public final class DOM
{
    private DOM() {}


    /**
     * Create an element in a namespace that carries its own declaration of
     * that namespace, so it keeps its namespace wherever it is placed.
     *
     *@param  doc       document creating the element
     *@param  namespace namespace URI of the element
     *@param  prefix    prefix for the namespace, or null to declare it the default namespace
     *@param  localName local name of the element
     *@return the element, not yet added to the document
     */
    public static Element createElementWithNamespaceDecl( Document doc, String namespace,
                                                          String prefix, String localName )
    {
        Element e;
        if (prefix == null)
        {
            e = doc.createElementNS( namespace, localName );
            e.setAttributeNS( XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE, namespace );
        }
        else
        {
            e = doc.createElementNS( namespace, prefix + ":" + localName );
            e.setAttributeNS( XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
                              XMLConstants.XMLNS_ATTRIBUTE + ":" + prefix, namespace );
        }
        return e;
    }
}
