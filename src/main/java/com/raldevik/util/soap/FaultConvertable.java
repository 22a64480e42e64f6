package com.raldevik.util.soap;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * An exception that can be turned into a SOAP fault:
 * a fault code, a fault string and detail content.
 */
public interface FaultConvertable
{
    /**
     * The fault code of the SOAP fault.
     */
    public QName getFaultCode();


    /**
     * The fault string of the SOAP fault.
     */
    public String getFaultString();


    /**
     * Add detail content to the fault's detail element.
     *
     *@param  n the detail element, in a DOM
     */
    public void addFaultDetailInfo( Node n );


    /**
     * Write detail content into the fault's open detail element.
     *
     *@param  w writer of the fault
     */
    public void addFaultDetailInfo( SOAPCreator w );
}
