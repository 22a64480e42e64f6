package com.raldevik.protocol;

import static org.junit.Assert.assertEquals;

import com.raldevik.util.soap.SOAPCreator;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MessageExceptionTest {

  private static final String AMF = "http://namespace.vendor.example/amf";

  /** Writes elements and text under a DOM node. */
  private static final class DOMWriter implements SOAPCreator {
    private Node m_current;

    DOMWriter(Node parent) {
      m_current = parent;
    }

    public void beginElement(String localName, String namespace) {
      m_current = m_current.appendChild(
          m_current.getOwnerDocument().createElementNS(namespace, localName));
    }

    public void writeText(String text) {
      m_current.appendChild(m_current.getOwnerDocument().createTextNode(text));
    }

    public void endElement() {
      m_current = m_current.getParentNode();
    }
  }

  private static Element newDetail() throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    Document doc = f.newDocumentBuilder().newDocument();
    Element detail = doc.createElement("detail");
    doc.appendChild(detail);
    return detail;
  }

  private static MessageException badBody() {
    return new MessageException(MessageException.INVALID_MESSAGE, MessageException.DIRECTION_RECV,
                                "unparsable body", null, "<oops");
  }

  @Test
  public void faultCodeIsInSoapEnvelopeNamespace() {
    MessageException ex = new MessageException(MessageException.TIMEOUT,
                                               MessageException.DIRECTION_RECV, "read failed");

    assertEquals(new QName("http://schemas.xmlsoap.org/soap/envelope/", "Client.Timeout"),
                 ex.getFaultCode());
  }

  @Test
  public void detailNodeGetsMessageTextDeclaringItsNamespace() throws Exception {
    Element detail = newDetail();

    badBody().addFaultDetailInfo(detail);

    Element msg = (Element) detail.getElementsByTagNameNS(AMF, "messageText").item(0);
    assertEquals("<oops", msg.getTextContent());
    assertEquals(AMF, msg.getAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns"));
  }

  @Test
  public void detailIsWrittenThroughSOAPCreator() throws Exception {
    Element detail = newDetail();

    badBody().addFaultDetailInfo(new DOMWriter(detail));

    Element msg = (Element) detail.getElementsByTagNameNS(AMF, "messageText").item(0);
    assertEquals("<oops", msg.getTextContent());
  }
}
