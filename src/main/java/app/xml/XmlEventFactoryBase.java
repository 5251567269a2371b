/*
 * Abstract StAX XMLEventFactory subclass with no members of its own. Concrete subclasses must
 * still implement every abstract factory method.
 */
package app.xml;

import javax.xml.stream.XMLEventFactory;

public abstract class XmlEventFactoryBase extends XMLEventFactory {
}
