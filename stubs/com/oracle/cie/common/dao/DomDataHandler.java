/*
 * Stand-in for Oracle's com.oracle.cie.common library, which no registry serves:
 * a data handler over the JDK's own DOM.
 */
package com.oracle.cie.common.dao;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * A data handler over an element of a descriptor XML: its attributes and its child elements.
 */
public class DomDataHandler implements IDataHandler {
    private Element _element;

    public DomDataHandler(Element element) {
        _element = element;
    }

    @Override
    public String getAttribute(String name) {
        return _element.hasAttribute(name) ? _element.getAttribute(name) : null;
    }

    @Override
    public void setAttribute(String name, String value) {
        if (value == null) {
            _element.removeAttribute(name);
        }
        else {
            _element.setAttribute(name, value);
        }
    }

    @Override
    public List<IDataHandler> getChildren(String name) {
        List<IDataHandler> children = new ArrayList<IDataHandler>();
        for (Element child : getChildElements(name)) {
            children.add(new DomDataHandler(child));
        }
        return children;
    }

    /**
     * The children must be DOM data handlers too; those of another document are copied in.
     */
    @Override
    public void setChildren(String name, List<IDataHandler> children) {
        for (Element child : getChildElements(name)) {
            _element.removeChild(child);
        }
        for (IDataHandler child : children) {
            Node node = ((DomDataHandler) child)._element;
            if (node.getOwnerDocument() != _element.getOwnerDocument()) {
                node = _element.getOwnerDocument().importNode(node, true);
            }
            _element.appendChild(node);
        }
    }

    private List<Element> getChildElements(String name) {
        List<Element> elements = new ArrayList<Element>();
        for (Node node = _element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                elements.add((Element) node);
            }
        }
        return elements;
    }
}
