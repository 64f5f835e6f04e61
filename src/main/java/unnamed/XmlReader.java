package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The XML reader of the wire protocol and of the XML resources: kXML2's pull parser, with the
 * current tag name, event type and attribute count kept in fields that every move refreshes. Event
 * types as the callers test them: 1 end of document, 2 start tag, 3 end tag, 4 text.
 */
public class XmlReader extends KXmlParser
{
    /** Tag name of the current start or end tag, null elsewhere */
    public String name;
    public int eventType;
    /** Attributes of the current start tag, -1 elsewhere */
    public int attributeCount;

    public XmlReader()
    {
    }

    public void setInput(Reader reader) throws XmlPullParserException
    {
        super.setInput(reader);
        refresh();
    }

    public void setInput(InputStream stream, String encoding) throws XmlPullParserException
    {
        super.setInput(stream, encoding);
        refresh();
    }

    /**
     * Moves to the next start tag, end tag, text or end of document. Entities are resolved into
     * the text, so "a &amp; b" is one text "a & b".
     */
    public int next() throws XmlPullParserException, IOException
    {
        super.next();
        refresh();
        return eventType;
    }

    /**
     * On a start tag, reads the element's text and moves to its end tag; elsewhere the current
     * text.
     */
    public String getText()
    {
        if (eventType == START_TAG)
        {
            try
            {
                return nextText();
            }
            catch (Exception e)
            {
                return null;
            }
        }
        return super.getText();
    }

    private void refresh()
    {
        name = getName();
        attributeCount = getAttributeCount();
        try
        {
            eventType = getEventType();
        }
        catch (XmlPullParserException e)
        {
        }
    }
}
