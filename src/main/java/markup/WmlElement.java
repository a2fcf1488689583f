/*
 * Holds one parsed markup node: a tag id resolved through TagTable, an ordered list of name/value
 * attributes, optional child nodes, and layout and interaction fields filled in by other code.
 * Attributes arrive either as raw "name=value" text through parseAttribute or as ready pairs.
 * Lookups by name scan from the newest entry, so a later duplicate wins.
 */
package markup;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class WmlElement
{
  public int tag;
  private Vector attributes = new Vector();
  /**
   * Null until the first addChild, so leaf nodes allocate no list; childCount and getChild treat
   * null as empty.
   */
  private Vector children;
  public boolean endTag = false;
  public String text;
  public int line;
  public int width;
  public int height;
  public int x;
  public int y;
  public int align = 0;

  public int id = 0;
  public boolean hidden;
  public boolean isInput;
  public boolean isLink;
  public boolean isButton;
  public boolean isSelect;
  public boolean highlighted;

  public Image image;

  public WmlElement()
  {
  }

  public final void setTagName(String tagName)
  {
    // a leading slash marks a closing tag
    if (tagName.startsWith("/"))
    {
      endTag = true;
      tag = TagTable.indexOfTag(tagName.substring(1));
    }
    else
    {
      tag = TagTable.indexOfTag(tagName);
    }
  }

  public final boolean hasAnyFlag()
  {
    return (isInput | isLink | isButton | isSelect);
  }

  public final int childCount()
  {
    if (children == null) return 0;
    return children.size();
  }

  public final void addChild(WmlElement child)
  {
    if (children == null)
    {
      children = new Vector();
    }
    children.addElement(child);
  }

  public final WmlElement getChild(int index)
  {
    if (children == null) return null;
    int size = children.size();
    // An index outside 0..size-1 gives null rather than an exception.
    if (index >= 0 && index < size)
    {
      return (WmlElement)children.elementAt(index);
    }
    return null;
  }

  public final boolean isOpeningAnchor()
  {
    if (tag == TagTable.TAG_A && endTag == false)
    {
      return true;
    }
    return false;
  }

  public final void parseAttribute(String str)
  {
    // Only the first '=' splits, so "href=a=b" gives name "href" and value "a=b"; text without '='
    // adds nothing.
    int pos = str.indexOf("=");
    if (pos != -1)
    {
      NameValue nv = new NameValue();
      nv.name = str.substring(0, pos).trim();

      String value = str.substring(pos + 1).trim();
      // strip surrounding quotes
      if (value.length() > 0 && (value.charAt(0) == '\"' ||
          value.charAt(0) == '\''))
      {
        // A two-character quoted value such as "" becomes empty; a longer one loses its first and
        // last characters, whatever the last one is.
        if (value.length() == 2)
        {
          value = "";
        }
        else
        {
          value = value.substring(1, value.length() - 1);
        }
      }
      nv.value = value;

      addAttribute(nv);
    }
  }

  public final void addAttribute(String name, String value)
  {
    NameValue nv = new NameValue(name, value);
    attributes.addElement(nv);
  }

  public final void addAttribute(NameValue nv)
  {
    attributes.addElement(nv);
  }

  public final boolean hasAttribute(String name)
  {
    for (int i = attributes.size() - 1; i >= 0; i--)
    {
      NameValue attr = (NameValue)attributes.elementAt(i);
      if (attr.name.equals(name)) return true;
    }
    return false;
  }

  public final NameValue getAttribute(int index)
  {
    // Unlike getChild, a bad index throws ArrayIndexOutOfBoundsException.
    return (NameValue)attributes.elementAt(index);
  }

  public final void clearAttributes()
  {
    attributes.removeAllElements();
  }

  public final String getAttributeValue(String name)
  {
    for (int i = attributes.size() - 1; i >= 0; i--)
    {
      NameValue attr = getAttribute(i);
      if (attr.name.equals(name))
      {
        return attr.value;
      }
    }
    // A missing attribute gives "" rather than null, so absent and empty look alike to callers.
    return "";
  }

  public final void setAttributeValue(String name, String value)
  {
    for (int i = attributes.size() - 1; i >= 0; i--)
    {
      NameValue attr = getAttribute(i);
      // Only the newest matching entry changes; an absent name adds nothing.
      if (attr.name.equals(name))
      {
        attr.value = value;
        break;
      }
    }
  }

  public final void setPosition(int x, int y)
  {
    this.x = x;
    this.y = y;
  }
}
