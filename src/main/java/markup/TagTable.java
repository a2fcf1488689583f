/*
 * Maps a tag name to its numeric id, the index of that name in tagNames; null, empty or unlisted
 * names give TAG_UNKNOWN.
 */
package markup;

public final class TagTable
{

  public static final int TAG_A         = 5;

  /**
   * One past the last index of the 31 names, so it never equals a real tag id.
   */
  public static final int TAG_UNKNOWN   = 31;


  // a tag's id is its index in this table
  private static String[] tagNames =
      {
      "wml", "card", "p", "img", "br", "a",
      "onevent", "anchor", "go", "postfield", "input", "do", "select", "option", "fieldset",
      "table", "tr", "td",
      "timer", "b", "big", "em", "i", "small", "strong", "u", "optgroup", "prev",
      "refresh", "noop", "setvar"
      };

  public static final int indexOfTag(String tagName)
  {
    int result = TAG_UNKNOWN;
    if (tagName == null || tagName.length() == 0) return result;
    // Match is exact and case-sensitive, so "A" yields TAG_UNKNOWN while "a" yields TAG_A.
    for (int i = tagNames.length - 1; i >= 0; i--)
    {
      if (tagNames[i].equals(tagName))
      {
        result = i;
        break;
      }
    }
    return result;
  }
}
