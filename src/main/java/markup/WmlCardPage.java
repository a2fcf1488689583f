package markup;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.BaseCanvas;
import app.Widgets;

public final class WmlCardPage {
	public BrowserCanvas host;
	public ImageLoader imageLoader;
	public Vector nodes;
	public String title;
	public int contentHeight;
	public int refreshCountdown;
	public int refreshSeconds;
	public String refreshUrl;
	public String baseUrl;
	public String pageUrl;
	public byte[] sourceBytes;
	public int parsePos;
	public int encoding;
	public Font font;
	public int lineHeight;
	public int charWidth;
	public int curX;
	public int contentLeft;
	public int contentRight;
	public int focusId;
	public int focusIndex;
	public int curY;
	public int contentBottom;
	public int wrapCount;
	public int lineNumber;
	public int contentTop;
	public int lineGap;
	public int lineTopY;
	public int lineMaxHeight;
	public int nodeIndex;
	public int scrollY;
	public int lineCount;
	public int[] lineHeights;
	public int[] lineBaselines;

	public WmlCardPage(BrowserCanvas host) {
		this.host = host;
		imageLoader = new ImageLoader(host, this);

		lineHeights = new int[100];
		lineBaselines = new int[100];

		baseUrl = "/";
		font = BaseCanvas.defaultFont;
		lineHeight = BaseCanvas.fontHeight;
		charWidth = BaseCanvas.defaultFont.charWidth('\u85cf');

		nodes = new Vector(16);
	}

	public final void setBounds(int x, int y, int width, int height) {
		contentLeft = x;
		contentTop = y;
		contentRight = x + width;
		contentBottom = y + height;
	}

	public final void reloadLayout() {
		imageLoader.clear();
	}

	public final boolean loadCard(String url, byte[] data) {
		try {
			parsePos = 0;
			scrollY = 0;
			baseUrl = originOf(url);
			pageUrl = url;

			imageLoader.clear();
			refreshCountdown = 0;
			refreshUrl = null;
			parseCards(data);
		} catch (Exception e) {
			return false;
		}

		layoutCards();

		if (imageLoader.pendingCount > 0) {
			imageLoader.startThread();
		}
		return true;
	}

	private final String originOf(String url) {
		int idx = url.indexOf("/", 7);
		if (idx == -1) {
			return url;
		}
		return url.substring(0, idx);
	}

	private final void parseCards(byte[] data) throws Exception {
		parsePos = 0;
		sourceBytes = data;

		String tagName;
		if ((tagName = readText(">", true)).indexOf("xml") != -1) {
			int idx = tagName.indexOf("encoding");
			if (idx != -1) {
				encoding = TextCodec.charsetCodeOf(readAttrValue(tagName, idx += 8));
			} else {
				encoding = 2;
			}
			skipPast('>');
		} else {
			encoding = 2;
		}

		nodes.removeAllElements();

		int lineCount = 0;
		int seqNumber = 0;
		int cardCount = 0;
		WmlElement element;
scanLoop:
		while (parsePos < sourceBytes.length) {
			skipWhitespace();
			if (parsePos >= sourceBytes.length) break;

			switch ((char)(sourceBytes[parsePos++] & 0xff)) {
			case '<':
				char lookahead = parsePos < sourceBytes.length ? (char) sourceBytes[parsePos] : '\0';
				if (lookahead == '!') { // comment
					skipComment();
					continue scanLoop;
				}

				skipWhitespace();
				if ((tagName = readText(" \t\r\n>", true)).equals("card")) {
					if (++cardCount > 1) {
						// only the first card is parsed
						parsePos = sourceBytes.length;
						continue scanLoop;
					}
				} else if (tagName.equals("wml") || tagName.equals("/wml")
						|| tagName.equals("head") || tagName.equals("/head")
						|| tagName.equals("meta") || tagName.equals("/meta")
						|| tagName.equals("/card") || tagName.equals("/p")) {
					skipPast('>');
					continue scanLoop;
				} else if (tagName.equals("br") || tagName.equals("p")) {
					lineCount += 1;
					skipPast('>');
					continue scanLoop;
				}

				(element = new WmlElement()).line = lineCount;
				element.setTagName(tagName);
				parseAttributes(element);

				if (element.tag == 3) {
					// relative image paths are resolved against the site origin
					String imgUrl;
					if ((imgUrl = element.getAttributeValue("src")).indexOf("http://") == -1) {
						if (baseUrl.endsWith("/") || imgUrl.startsWith("/")) {
							imgUrl = baseUrl + imgUrl;
						} else {
							imgUrl = baseUrl + "/" + imgUrl;
						}
					}
					element.setAttributeValue("src", imgUrl);
					imageLoader.addItem(element);
				}
				break;
			default:
				parsePos--;
				(element = new WmlElement()).tag = TagTable.TAG_UNKNOWN;
				element.text = readText("<", false);
				element.line = lineCount;
				break;
			}

			element.id = seqNumber++;
			nodes.addElement(element);
		}

		if (lineCount > lineHeights.length) {
			
			lineHeights = null;
			lineBaselines = null;
			
			lineHeights = new int[lineCount];
		
			lineBaselines = new int[lineCount];
		}

		this.lineCount = 0;
		for (int i = 0; i < lineCount; i++) {
			lineHeights[i] = lineHeight;
			lineBaselines[i] = 0;
		}
	}

	private final String readText(String sepChars, boolean eatEnd) throws Exception {
		int startPos = parsePos;
		int endPos = sourceBytes.length - 1;
		boolean inQuotes = false;
		char quoteStyle = 'd';
		char ch;
		skipWhitespace();

		while (parsePos < sourceBytes.length) {
			if ((ch = (char) sourceBytes[parsePos++]) == '"' || ch == '\'') {
				if (quoteStyle == 'd') {
					inQuotes = inQuotes ? false : true;
					quoteStyle = ch;
				} else if (quoteStyle == ch) {
					inQuotes = inQuotes ? false : true;
					quoteStyle = 'd';
				}
			}
			if (sepChars.indexOf(ch) != -1) {
				if (!inQuotes || ch == '<') {
					int pos;
					if (isWhitespace(ch) && (pos = findNonSpace(parsePos)) != -1 && (char) sourceBytes[pos] == '=') {
						skipWhitespace();
						parsePos++;
						skipWhitespace();
					} else {
						endPos = parsePos - 2;
						if (!eatEnd) {
							parsePos--;
						} else if (sepChars == " \t\r\n>" && ch == '>') {
							parsePos--;
							if ((char) sourceBytes[parsePos - 1] == '/') {
								endPos--;
							}
						}
						break;
					}
				}
			}
		}

		if (endPos < startPos) {
			return "";
		}

		String text = TextCodec.decodeBytes(sourceBytes, startPos, endPos - startPos + 1, encoding);
		text = replaceAll(text, "\r", "");
		text = replaceAll(text, "\n", "");
		text = replaceAll(text, "&apos;", "'");
		text = replaceAll(text, "&gt;", ">");
		text = replaceAll(text, "&lt;", "<");
		text = replaceAll(text, "&nbsp;", " ");
		text = replaceAll(text, "&quot;", "\"");
		text = replaceAll(text, "&shy;", " ");
		text = replaceAll(text, "&middot;", "*");
		text = replaceAll(text, "&mdash;", "-");
		text = replaceAll(text, "&ndash;", "-");
		// &amp; last, so that an escaped ampersand does not start another entity
		return replaceAll(TextCodec.decodeHtmlEntities(text), "&amp;", "&");
	}

	private final String replaceAll(String src, String oldStr, String newStr) {
		int len = 0;
		int idx = 0;
		len = oldStr.length();
		while ((idx = src.indexOf(oldStr)) != -1) {
			src = src.substring(0, idx) + newStr + src.substring(idx + len);
		}
		return src;
	}

	private final String readAttrValue(String src, int startIdx) {
		int endIndex1 = 0;
		int endIndex2 = -1;
		int quoteNum = 0;
		char quoteChar;
		while (true) {
			quoteChar = src.charAt(startIdx++);
			if (quoteChar != '"' && quoteChar != '\'') {
				continue;
			}

			quoteNum++;
			if (quoteNum == 1) {
				endIndex1 = startIdx;
				continue;
			}

			if (quoteNum == 2) {
				endIndex2 = startIdx;
				break;
			}
		}

		src = src.substring(endIndex1, endIndex2 - 1);
		return src.trim();
	}

	private final void parseAttributes(WmlElement el) throws Exception {
		while (parsePos < sourceBytes.length) {
			skipWhitespace();
			if (parsePos >= sourceBytes.length) {
				break;
			}

			if ((char) sourceBytes[parsePos] == '>') {
				parsePos++;
				break;
			}

			el.parseAttribute(readText(" \t\r\n>", true));
		}

		if (el.isOpeningAnchor()) {
			el.text = readText("<", false);
		}
	}

	private final void skipWhitespace() {
		while (parsePos < sourceBytes.length) {
			if (!isWhitespace((char) sourceBytes[parsePos])) {
				break;
			}
			parsePos++;
		}
	}

	private final void skipPast(char ch) {
		while (parsePos < sourceBytes.length) {
			if ((char) sourceBytes[parsePos++] == ch) {
				break;
			}
		}
	}

	private final void skipComment() {
		parsePos += 3;
		do {
			skipPast('-');
			if (parsePos < sourceBytes.length - 1) {
				if ((char) sourceBytes[parsePos] == '-' && (char) sourceBytes[parsePos + 1] == '>') {
					parsePos += 2;
					break;
				}
			}
		} while (parsePos < sourceBytes.length);
	}

	private final boolean isWhitespace(char ch) {
		return ch == '\r' || ch == '\n' || ch == ' ' || ch == '\t'
			|| ch == '\u001f' || ch == '\u2007' || ch == '\u202f'
			|| ch == '\u000b' || ch == '\f' || ch == '\u001c'
			|| ch == '\u001d' || ch == '\u001e' || ch == '\u001f';
	}

	private final int findNonSpace(int startPos) {
		int pos = -1;
		for (int i = startPos; i < sourceBytes.length; i++) {
			if (!isWhitespace((char) sourceBytes[i])) {
				pos = i;
				break;
			}
		}
		return pos;
	}

	public final void tickTimer(int elapsed) {
		if (refreshCountdown > 0) {
			if ((refreshCountdown -= elapsed) <= 0 && refreshUrl != null) {
				if (refreshUrl.indexOf("http://") == -1) {
					int slashIdx;
					if (refreshUrl.startsWith("/")) {
						refreshUrl = baseUrl + refreshUrl;
					} else {
						slashIdx = pageUrl.lastIndexOf('/');
						if (slashIdx < 7) {
							slashIdx = pageUrl.length();
						}
						refreshUrl = pageUrl.substring(0, slashIdx) + "/" + refreshUrl;
					}
				}

				refreshCountdown = refreshSeconds;
				String inputParam = "";

				for (int i = 0; i < nodes.size(); i++) {
					WmlElement el;
					if ((el = (WmlElement) nodes.elementAt(i)).tag == 10) {
						inputParam += "&input=" + TextCodec.urlEncode(el.text, encoding);
						break;
					}
				}
				host.navigate(refreshUrl + inputParam);
			}
		}
	}

	public final void flushLayout(WmlElement el) {
		layoutLine(imageLoader.itemCount - imageLoader.pendingCount);
		host.refresh();
	}

	// 重新排版
	private final void layoutLine(int seqNum) {
			curX = contentLeft;
			curY = contentTop;
			nodeIndex = 0;
			int lineCount = 0;
			int seqNumber = 0;
			int lineNum = 0;
			int lineNum3 = 0;
			int lineNum5 = 0;
			int lineNum6 = 0;
			int lineNum7 = 0;
			int lineNum8 = 0;
			WmlElement node;
			for (nodeIndex = 0; nodeIndex < nodes.size(); nodeIndex++) {
				node = (WmlElement) nodes.elementAt(nodeIndex);
				if (node.line != seqNumber) {
					lineNum = nodeIndex;
					seqNumber = node.line;
				}
				if (node.tag == 3) {
					lineCount++;
				}
				
				if (lineCount < seqNum) {
					continue;
				}
				curX = node.x;
				curY = lineBaselines[node.line];
				lineTopY = lineBaselines[node.line];
				lineNum8 = node.line;

				Image image;
				if ((image = node.image) != null) {
					curX += image.getWidth() + 2;
					node.height = image.getHeight();
				}

				lineNum3 = nodeIndex + 1;
				lineNum5 = node.line + 1;
				lineNum6 = contentHeight;

				if (nodeIndex + 1 < nodes.size()) {
					WmlElement node2 = (WmlElement) nodes.elementAt(nodeIndex + 1);
					int lineNum9 = node2.id;
					lineNum5 = node2.line;
					lineNum6 = lineBaselines[node2.line];
					if (node2.line == node.line) {
						// the line may run to the end of the page
						lineNum3 = nodes.size();
						lineNum5 = node.line + 1;
						lineNum6 = contentHeight;
						for (int i = nodeIndex + 2; i < nodes.size(); i++) {
							WmlElement nextNode = (WmlElement) nodes.elementAt(i);
							if (nextNode.id == lineNum9) {
								// rejoin pieces of the same wrapped element
								node2.text = node2.text + nextNode.text;
								nodes.removeElementAt(i);
								i--;
							} else {
								if (nextNode.line != node.line) {
									lineNum5 = nextNode.line;
									lineNum6 = lineBaselines[nextNode.line];
									lineNum3 = i;
									break;
								}
								lineNum9 = nextNode.id;
								node2 = nextNode;
							}
						}
					}
				}

				for (int i = lineNum5 - 1; i >= lineNum8; i--) {
					lineNum7--;
					removeLine(i);
				}
				break;
			}

			curX = contentLeft;
			lineNumber = lineNum8;
			wrapCount = 0;
			lineMaxHeight = lineHeight;
			for (nodeIndex = lineNum; nodeIndex < nodes.size(); nodeIndex++) {
				if (nodeIndex >= lineNum3) {
					break;
				}
				node = (WmlElement) nodes.elementAt(nodeIndex);
				if (node.line > lineNum8) {
					break;
				}

				Image image;
				int iw, ih;
				switch (node.tag) {
				case 3: // 图片
					node.x = curX;
					if (node.image != null) {
						image = node.image;
						iw = pictureCount(node, "picNumX");
						ih = pictureCount(node, "picNumY");
						if (curX + image.getWidth() / iw > contentRight) {
							newLine();
							node.x = curX;
							node.y = curY;
						}
						layoutImage(node);
					} else {
						wrapText(node);
					}
					break;
				case TagTable.TAG_A: // 链接
					node.x = curX;
					if (node.text != null) {
						wrapText(node);
					}
					break;
				case 7:
					node.x = curX;
					if (node.image != null) {
						layoutImage(node);
					} else if (node.text != null) {
						wrapText(node);
					}
					break;
				case 10: // 输入
					iw = node.width;
					if (curX + iw > contentRight) {
						newLine();
						node.y = curY;
					}
					node.x = curX;
					curX += iw;
					break;
				case 12: // 选择
					iw = node.width;
					if (curX + iw > contentRight) {
						newLine();
						node.y = curY;
					}
					node.x = curX;
					curX += iw;
					break;
				case 14:
					node.setPosition(curX, curY);
					break;
				default: // 文本
					node.x = curX;
					if (node.text != null) {
						wrapText(node);
					}
					break;
				}

				lineMaxHeight = maxInt(lineMaxHeight, node.height);
				if (node.hasAnyFlag()) {
					curX += 4;
					wrapCount++;
				}
			}

			newLine();

			int i = lineTopY - lineNum6;
			int lineNum10 = lineNum7 + (lineNumber - lineNum8);
			for (int i2 = lineNumber; i2 < this.lineCount; i2++) {
				lineBaselines[i2] += i;
			}

			for (int i2 = lineNum3; i2 < nodes.size(); i2++) {
				WmlElement data = (WmlElement) nodes.elementAt(i2);
				data.line += lineNum10;
				data.y += i;
			}

			contentHeight += i;
	}

	private final int pictureCount(WmlElement node, String attrName) {
		int count = BaseCanvas.parseIntOr(node.getAttributeValue(attrName), 1);
		return count > 0 ? count : 1;
	}

	private final int maxInt(int int1, int int2) {
		if (int1 > int2) {
			return int1;
		}
		return int2;
	}

	private final void layoutCards() {
		String pendingHref = null;
		refreshCountdown = 0;
		refreshUrl = null;

		curX = contentLeft;
		curY = contentTop;
		lineNumber = 0;
		wrapCount = 0;
		nodeIndex = 0;
		boolean isFirstFocus = true;
		int cardSeen = 0;
		boolean afterAnchorClosebool = false;
		boolean createNewLine = false;
		int lastLine = -1;

		lineMaxHeight = lineHeight;
		lineTopY = contentTop;
		lineGap = 4;
		setLineBaseline(lineNumber, lineTopY);

		for (nodeIndex = 0; nodeIndex < nodes.size(); nodeIndex++) {
			WmlElement node = (WmlElement) nodes.elementAt(nodeIndex);

			if (node.line != lastLine) {
				// a new source line breaks the layout line once something was placed
				if (createNewLine) {
					newLine();
				}
				lastLine = node.line;
			}
			node.line = lineNumber;
			// nodes that are not kept for display are dropped after the switch
			boolean removeNode = true;

			switch (node.tag) {
			case 1: // card
				if (!node.endTag) {
					if (cardSeen == 0) {
						node.getAttributeValue("id");
						title = node.getAttributeValue("title");
						refreshUrl = node.getAttributeValue("ontimer");
						cardSeen++;
					} else { // 只显示第一张卡片
						for (int i = nodeIndex; i < nodes.size(); i++) {
							nodes.removeElementAt(nodes.size() - 1);
						}
					}
				}
				break;
			case 2:
				if (node.endTag) {
					newLine();
				}
				break;
			case 3: // img
				removeNode = false;
				createNewLine = true;
				if (!afterAnchorClosebool && pendingHref != null) {
					if (node.getAttributeValue("href").equals("")) {
						node.addAttribute("href", pendingHref);
						node.isLink = true;
					}
					pendingHref = null;
				}

				node.x = curX;
				node.image = host.placeholderImage;
				if (node.image != null) {
					Image image;
					image = node.image;
					int picNumX = pictureCount(node, "picNumX");
					int picNumY = pictureCount(node, "picNumY");

					layoutImage(node);
					node.height = image.getHeight() / picNumY;
				} else {
					node.text = "图片";
					node.y = curY;
					wrapText(node);
					node.height = lineHeight;
				}
				break;
			case TagTable.TAG_A: // anchor
				if (!node.endTag) {
					afterAnchorClosebool = false;
					String href = node.getAttributeValue("href");
					if (node.image != null || node.text != null && node.text.length() != 0) {
						createNewLine = true;
						node.isLink = true;
						node.height = lineHeight;
						String style;
						if ((style = node.getAttributeValue("style")).equals("button")) {
							node.align = 1;
							lineGap = 6;
							node.height += 2;
						} else if (style.equals("list")) {
							node.align = 2;
						}						
						// style: button, list
						if (node.getAttributeValue("hl").equals("true")) {
							node.highlighted = true;
						}
						removeNode = false;
						node.setPosition(curX, curY);
						wrapText(node);
					} else { // anchor before img
						pendingHref = href;
						break;
					}
				} else {
					afterAnchorClosebool = true;
					pendingHref = null;
				}
				break;
			case 6:
				collectInline(node, nodeIndex);
				removeNode = false;
				WmlElement subNode;
				for (int j = node.childCount() - 1; j >= 0
						&& (subNode = node.getChild(j)).tag != 29
						&& subNode.tag != 28
						&& (subNode.tag == 27 || subNode.getAttributeValue("href").length() <= 0); j--) {
				}
				break;
			case 7:
				if (node.endTag) {
					break;
				}
				createNewLine = true;
				node.isLink = true;
				node.height = lineHeight;
				String style;
				if ((style = node.getAttributeValue("style")).equals("button")) {
					node.align = 1;
					lineGap = 6;
					node.height += 2;
				} else if (style.equals("list")) {
					node.align = 2;
				}
				node.setPosition(curX, curY);
				// collectInline() will remove his children nodes
				collectInline(node, nodeIndex);
				wrapText(node);
				removeNode = false;
				break;
			case 10: // input type="text"|"password"
				createNewLine = true;
				int boxWidth = 0;
				int size;
				try {
					size = Integer.parseInt(node.getAttributeValue("size")) / 2;
				} catch (Exception e) {
					size = 5;
				}
				boxWidth = size * charWidth + 3;
				if (node.hasAttribute("value")) {
					node.text = node.getAttributeValue("value");
				} else {
					node.addAttribute("value", "");
					node.text = "";
				}

				if (curX + boxWidth > contentRight) {
					newLine();
				}

				node.width = boxWidth + 4;
				node.setPosition(curX, curY - 1);
				node.height = lineHeight + 2;
				curX += node.width;
				node.isInput = true;
				removeNode = false;
				lineGap = 8;
				break;
			case 11: // button
				createNewLine = true;
				node.setPosition(curX, curY);
				node.height = lineHeight;
				collectInline(node, nodeIndex);
				layoutInputWidth(node);
				node.isButton = true;
				node.isLink = true;
				removeNode = false;
				break;
			case 12: // select
				createNewLine = true;
				node.setPosition(curX, curY - 2);
				layoutSelect(node, nodeIndex);
				if (curX > contentRight) {
					newLine();
					node.setPosition(curX, curY - 2);
				}
				node.height = lineHeight + 2;
				removeNode = false;
				node.isSelect = true;
				lineGap = 8;
				break;
			case 14: // 文本框 <fieldset>
				if (!node.endTag) {
					createNewLine = true;
					contentLeft += 3;
					contentRight -= 3;
					node.setPosition(curX, curY);
					removeNode = false;
					node.text = node.getAttributeValue("title");
					node.clearAttributes();
					newLine();
				} else {
					contentLeft -= 3;
					contentRight += 3;
					WmlElement prevNode;
					for (int j = nodeIndex - 1; j >= 0; j--) {
						if ((prevNode = (WmlElement) nodes.elementAt(j)).tag == 14) {
							newLine();
							prevNode.height = curY - prevNode.y;
							curY += 4;
							break;
						}
					}
				}
				break;
			case 15: // table
				layoutTable(node, nodeIndex);
				removeNode = false;
				break;
			case 18: // timer
				String timerVal = node.getAttributeValue("value");
				try {
					refreshSeconds = Integer.parseInt(timerVal);
					refreshCountdown = refreshSeconds;
				} catch (Exception e) {
					refreshCountdown = 0;
				}
				break;
			case 19:
				break;
			case 20:
				break;
			case 22:
				break;
			case 24:
				break;
			case 25:
				removeNode = false;
				break;
			case TagTable.TAG_UNKNOWN: // Text
				if (node.text != null && !node.text.equals("")) {
					createNewLine = true;
					node.setPosition(curX, curY);
					removeNode = false;
					wrapText(node);
					node.height = lineHeight;
					if (afterAnchorClosebool || pendingHref == null) {
						break;
					}
					node.isLink = true;
					node.highlighted = false;
					if (node.hasAttribute("href")) {
						node.setAttributeValue("href", pendingHref);
						break;
					} else {
						node.addAttribute("href", pendingHref);
					}
				}
				break;
			default:
				break;
			}

			lineMaxHeight = maxInt(lineMaxHeight, node.height);
			if (node.hasAnyFlag()) {
				wrapCount++;
				curX += 4;
				if (isFirstFocus) {
					focusIndex = nodeIndex;
					focusId = node.id;
					isFirstFocus = false;
				}
			}

			if (removeNode) {
				if (nodeIndex < focusIndex) {
					focusIndex--;
				}
				nodes.removeElementAt(nodeIndex);
				nodeIndex--;
			}
		}

		newLine();
		lineCount = lineNumber;
		contentHeight = curY;

		if (title == null || title.length() == 0) {
			title = "无标题";
		}
	}

	private final void setLineBaseline(int lineIdx, int baseline) {
		if (lineIdx >= lineHeights.length) {
			int[] newLineTop = new int[lineIdx + 10];
			System.arraycopy(lineHeights, 0, newLineTop, 0, lineCount);
			lineHeights = null;
			lineHeights = newLineTop;
			int[] newBaseline = new int[lineIdx + 10];
			System.arraycopy(lineBaselines, 0, newBaseline, 0, lineCount);
			lineBaselines = null;
			lineBaselines = newBaseline;
			lineCount = lineIdx;
		}
		lineBaselines[lineIdx] = baseline;
	}

	private final void setLineHeight(int lineIdx, int height) {
		if (lineIdx >= lineHeights.length) {
			int[] newLineTop = new int[lineIdx + 10];
			System.arraycopy(lineHeights, 0, newLineTop, 0, lineCount);
			lineHeights = null;
			lineHeights = newLineTop;
			int[] newBaseline = new int[lineIdx + 10];
			System.arraycopy(lineBaselines, 0, newBaseline, 0, lineCount);
			lineBaselines = null;
			lineBaselines = newBaseline;
			lineCount = lineIdx;
		}
		lineHeights[lineIdx] = height;
	}

	public final void insertLine(int lineIdx) {
		if (lineCount == lineHeights.length) {
			int[] newLineTop = new int[lineCount + 10];
			System.arraycopy(lineHeights, 0, newLineTop, 0, lineIdx);
			System.arraycopy(lineHeights, lineIdx, newLineTop, lineIdx + 1,
					lineCount - lineIdx);
			lineHeights = null;
			lineHeights = newLineTop;
			int[] newBaseline = new int[lineCount + 10];
			System.arraycopy(lineBaselines, 0, newBaseline, 0, lineIdx);
			System.arraycopy(lineBaselines, lineIdx, newBaseline, lineIdx + 1,
					lineCount - lineIdx);
			lineBaselines = null;
			lineBaselines = newBaseline;
		} else {
			for (int i = lineCount; i > lineIdx; i--) {
				lineBaselines[i] = lineBaselines[i - 1];
				lineHeights[i] = lineHeights[i - 1];
			}
		}
		lineCount++;
	}

	public final void removeLine(int lineIdx) {
		for (int i = lineIdx; i < lineCount - 1; i++) {
			lineBaselines[i] = lineBaselines[i + 1];
			lineHeights[i] = lineHeights[i + 1];
		}
		lineCount--;
	}

	// Moves the following nodes into this one up to its end tag: text becomes the node's text, the rest its children
	private final void collectInline(WmlElement node, int startPos) {
		WmlElement foundNode;
		int tag = node.tag;

		int i = startPos + 1;
		while (i < nodes.size()) {
			foundNode = (WmlElement) nodes.elementAt(i);
			int tagAttached = foundNode.tag;
			nodes.removeElementAt(i);

			// 遇到结束标签就返回(同时删除)
			if (tag == tagAttached && foundNode.endTag) {
				break;
			}

			if (foundNode.text != null && foundNode.text.length() > 0) {
				node.text = foundNode.text;
				continue;
			}
			node.addChild(foundNode);
		}
	}

	// <table columns="2">
	private final int layoutTable(WmlElement node, int startPos) {
		int columns;
		int rows = 0;
		WmlElement foundNode;
		int j = 0;

		node.setPosition(curX, curY);
		int col0 = columns = BaseCanvas.parseIntOr(node.getAttributeValue("columns"), 0);
		int tagAttached = 0;
		int i = startPos + 1;
		while (i < nodes.size()) {
			foundNode = (WmlElement) nodes.elementAt(i);
			tagAttached = foundNode.tag;
			nodes.removeElementAt(i);
			j++;
			if (tagAttached == 15 && foundNode.endTag) {
				// closing
				break;
			}

			if (tagAttached == 16) {
				if (!foundNode.endTag) {
					// new row: pad the previous row to full width
					rows++;
					if (col0 < columns) {
						for (int k = col0; k < columns; k++) {
							foundNode = new WmlElement();
							foundNode.text = "";
							node.addChild(foundNode);
						}
					}
					col0 = 0;
				}
			} else if (tagAttached != 17 && foundNode.text != null) {
				// cell
				if (col0 < columns) {
					node.addChild(foundNode);
					col0++;
				}
			}
		}

		curY += rows * (lineHeight + 4);
		node.height = rows * (lineHeight + 2);

		return j; // nodesDeleted
	}

	// <select>
	private final void layoutSelect(WmlElement node, int startPos) {
		int maxWidth = 0;
		WmlElement foundNode;
		for (int i = startPos + 1; i < nodes.size();) {
			foundNode = (WmlElement) nodes.elementAt(i);
			int tagAttached = foundNode.tag;
			nodes.removeElementAt(i);

			// closing </select>
			if (tagAttached == 12 && foundNode.endTag) {
				break;
			}

			if (tagAttached == 13) {
				collectInline(foundNode, i - 1);
				node.addChild(foundNode);
				int width;
				if (foundNode.text != null
						&& (width = font.stringWidth(foundNode.text)) > maxWidth) {
					maxWidth = width; // select's inferred width
				}
			}
		}

		if (!node.hasAttribute("value")) {
			node.addAttribute("value", "");
		}

		Vector values;
		if ((values = Widgets.splitString(node.getAttributeValue("value"), ';')) != null) {
			for (int i = 0; i < values.size(); i++) {
				String value = (String) values.elementAt(i);
				for (int j = 0; j < node.childCount(); j++) {
					WmlElement option;
					if ((option = node.getChild(j)).getAttributeValue("value")
							.equals(value)) {
						option.hidden = true;
					}
				}
			}
		}

		if ((maxWidth += 15) > 0) {
			curX += maxWidth + 2;
			node.width = maxWidth;
		}
	}

	// places one frame of the node's image (picNumX x picNumY frames), on a new line when it does not fit
	private final void layoutImage(WmlElement node) {
		int frameWidth = node.image.getWidth() / pictureCount(node, "picNumX");
		if (curX > contentLeft && curX + frameWidth > contentRight) {
			newLine();
		}
		node.setPosition(curX, curY);
		node.width = frameWidth;
		node.height = node.image.getHeight() / pictureCount(node, "picNumY");
		curX += frameWidth + 2;
	}

	// width of a labelled button, at least three characters
	private final void layoutInputWidth(WmlElement node) {
		String text = node.getAttributeValue("label");
		int textSize = text.length() >= 3 ? text.length() : 3;
		curX += charWidth * textSize + 2;
	}

	private final void wrapText(WmlElement el) {
		if (el.text == null || el.text.length() == 0) {
			return;
		}

		int bytesWritten = 0;
		int availWidth = contentRight - curX;
		int textLen = el.text.length();
		String text = el.text;
		WmlElement prevNode = el;
		
		if (font.stringWidth(text) > availWidth) {
			while (true) {
				int prevPos = bytesWritten;
				if ((bytesWritten = findBreak(text, bytesWritten, availWidth)) >= textLen) {
					break;
				}

				prevNode.text = text.substring(prevPos, bytesWritten);
				prevNode.width = font.stringWidth(prevNode.text);
				if (el.align == 1) {
					lineGap = 6;
					prevNode.width += 8;
				}
				newLine();

				// insert new node.
				WmlElement newNode = new WmlElement();
				newNode.id = el.id;
				newNode.tag = el.tag;
				newNode.isLink = el.isLink;
				newNode.align = el.align;
				newNode.highlighted = el.highlighted;

				newNode.line = lineNumber;
				newNode.height = lineHeight;
				newNode.setPosition(curX, curY);

				nodes.insertElementAt(newNode, nodeIndex + 1);
				nodeIndex++;
				prevNode = newNode;

				availWidth = contentRight - curX;
				if (bytesWritten >= textLen) {
					break;
				}
				if (font.substringWidth(text, bytesWritten, textLen - bytesWritten) <= availWidth) {
					break;
				}
			}
		}

		if (bytesWritten >= 0 && bytesWritten < textLen) {
			curX += font.substringWidth(text, bytesWritten, textLen
					- bytesWritten);
			prevNode.text = text.substring(bytesWritten);
			prevNode.width = font.stringWidth(prevNode.text);
			if (el.align == 1) {
				curX += 8;
				prevNode.width += 8;
			}
		}
	}

	// binary search for the end of the part starting at startPos that fits into availWidth
	private final int findBreak(String text, int startPos, int availWidth) {
		int pos = 0;
		int textLen = text.length();
		int termPos = textLen;

		if (font.stringWidth(text) > availWidth) {
			int midPos;
			int paintWidth = 0;
			int midFirst = startPos;
			int midLast = termPos;
			while (true) {
				midPos = midFirst + midLast >> 1;
				if ((paintWidth = font.substringWidth(text, startPos, midPos
						- startPos)) < availWidth) {
					pos = 1;
					midFirst = midPos + 1;
				} else {
					if (paintWidth <= availWidth) {
						pos = 0;
						break;
					}
					midLast = midPos - 1;
					pos = 2;
				}
				if (midFirst > midLast) {
					break;
				}
			}
			if (pos == 1) {
				midPos = midFirst + midLast >> 1;
			} else if (pos == 2) {
				midPos = midFirst + midLast >> 1;
			}
			if (midPos < 0) {
				return 0;
			}
			return midPos > text.length() - 1 ? text.length() : midPos;
		}

		return text.length();
	}

	private final void newLine() {
		if (lineNumber < lineCount) {
			insertLine(lineNumber);
		} else {
			lineCount = lineNumber;
		}
		setLineBaseline(lineNumber, lineTopY);
		setLineHeight(lineNumber, lineMaxHeight);
		alignLine(nodeIndex, lineNumber);
		curX = contentLeft;
		curY += lineMaxHeight + lineGap;
		lineTopY += lineMaxHeight + lineGap;
		lineNumber++;
		lineGap = 4;
		lineMaxHeight = lineHeight;
		wrapCount = 0;
	}

	// 修正行内元素的对齐
	private final void alignLine(int startPos, int lineNum) {
		WmlElement node = null;
		boolean isFound = false;
		int currLineElCount = 0;
		WmlElement prevNode;
		for (int i = startPos - 1; i >= 0; i--) {
			// 回到上一个节点
			prevNode = (WmlElement) nodes.elementAt(i);
			if (prevNode.line != lineNum) {
				break;
			}
			currLineElCount++;
			if (!prevNode.isSelect && !prevNode.isInput) {
				if (prevNode.align == 1) {
					prevNode.y = lineBaselines[lineNum]
							+ lineHeights[lineNum] - prevNode.height + 2;
				} else {
					prevNode.y = lineBaselines[lineNum]
							+ lineHeights[lineNum] - prevNode.height;
				}
			} else {
				prevNode.y = lineBaselines[lineNum]
						+ lineHeights[lineNum] - prevNode.height + 2;
				node = prevNode;
				isFound = true;
			}
		}

		if (currLineElCount == 1 && isFound) {
			node.x = contentLeft + 2;
			node.width = contentRight - contentLeft - 4;
		}
	}

	private final boolean isVisible(WmlElement node) {
		int nodeYPos;
		if ((nodeYPos = node.y) >= scrollY + contentTop
				&& nodeYPos < scrollY + contentBottom - 16) {
			return true;
		}
		return false;
	}

	private final void scrollToLink(int anchorPos, boolean above) {
		WmlElement node = (WmlElement) nodes.elementAt(anchorPos);
		if (isVisible(node) || (above && scrollY == 0) || (!above && scrollY + contentBottom >= contentHeight)) {
			focusIndex = anchorPos;
			focusId = node.id;
		} else {
			if (above) {
				scrollY -= Widgets.scrollStep;
				if (scrollY < 0) {
					scrollY = 0;
				}
			} else {
				scrollY += Widgets.scrollStep;
			}
		}
	}

	private final int findPrevLink() {
		int prevNodeId = -1;
		int idx = -1;
		if (focusIndex >= 0 && focusIndex < nodes.size()) {
			WmlElement prevNode = (WmlElement) nodes.elementAt(focusIndex);
			prevNodeId = prevNode.id;
		}

		WmlElement prevNode;
		for (int i = focusIndex - 1; i >= 0; i--) {
			prevNode = (WmlElement) nodes.elementAt(i);
			if (!prevNode.hasAnyFlag()) {
				continue;
			}
			if (prevNode.id != prevNodeId) {
				idx = i;
				break;
			}
		}

		return idx;
	}

	private final int findNextLink() {
		int prevNodeId = -1;
		int idx = -1;
		int listSize = nodes.size();
		if (focusIndex >= 0 && focusIndex < listSize) {
			WmlElement prevNode = (WmlElement) nodes.elementAt(focusIndex);
			prevNodeId = prevNode.id;
		}

		WmlElement prevNode;
		for (int i = focusIndex + 1; i < listSize; i++) {
			prevNode = (WmlElement) nodes.elementAt(i);
			if (!prevNode.hasAnyFlag()) {
				continue;
			}
			if (prevNode.id != prevNodeId) {
				idx = i;
				break;
			}
		}

		return idx;
	}

	private final void repaintPage() {
		host.refresh();
	}

	public final void pageUp() {
		scrollUp();
	}

	public final void pageDown() {
		scrollDown();
	}

	public final void scrollUp() {
		int prevAnchor;
		if ((prevAnchor = findPrevLink()) >= 0) {
			scrollToLink(prevAnchor, true);
			repaintPage();
			return;
		} else if (scrollY > 0) {
			scrollY -= Widgets.scrollStep;	
			if (scrollY < 0) {
				scrollY = 0;
			}
			repaintPage();
		}
	}

	public final void scrollDown() {
		int nextAnchor;
		if ((nextAnchor = findNextLink()) >= 0) {
			scrollToLink(nextAnchor, false);
			repaintPage();
			return;
		} else if (scrollY + contentBottom < contentHeight) {
			scrollY += Widgets.scrollStep;
			if (scrollY + contentBottom > contentHeight) {
				scrollY = contentHeight - contentBottom;
			}
			repaintPage();
		}
	}

	public final void scrollUpPage() {
		int i = scrollY;
		for (int windowSize = contentBottom - contentTop; scrollY
				+ windowSize - 15 > i && scrollY > 0;) {
			scrollUp();
		}
		repaintPage();
	}

	public final void scrollDownPage() {
		int i = scrollY;
		for (int windowSize = contentBottom - contentTop; scrollY - windowSize
				+ 15 < i && scrollY + contentBottom < contentHeight;) {
			scrollDown();
		}
		repaintPage();
	}

	public final void activateLink() {
		if (focusIndex < 0 || focusIndex >= nodes.size()) {
			return;
		}

		String action = "";
		String requestData = "";
		boolean isPostMethod = false;

		WmlElement node = (WmlElement) nodes.elementAt(focusIndex);
		int focusId = node.id;

		WmlElement prevNode;
		for (int i = focusIndex - 1; i >= 0; i--) {
			prevNode = (WmlElement) nodes.elementAt(i);
			if (prevNode.id != focusId) {
				break;
			}
			node = prevNode;
		}

		int lineY = node.y;
		if (node.isLink && lineY > scrollY
				&& lineY < scrollY + contentBottom) {
			action = "";
			int tagAttached;
			switch (tagAttached = node.tag) {
			case 3:	// img
			case TagTable.TAG_A: // anchor
			case TagTable.TAG_UNKNOWN: // text linked by an empty anchor before it
				action = node.getAttributeValue("href");
				break;
			case 7:
			case 11: // button
				WmlElement vars;
				int size = node.childCount();
				for (int i = 0; i < size; i++) {
					// <go ...><postfield .../></go>
					vars = node.getChild(i);
					if ((tagAttached = vars.tag) == 8) {
						action = vars.getAttributeValue("href");
						String method = vars.getAttributeValue("method");
						if (method != null && method.toLowerCase().equals("post")) {
							isPostMethod = true;
							requestData = "";
							boolean firstField = true;
							for (int j = 0; j < size; j++) {
								vars = node.getChild(j);
								if (vars.tag == 9) {
									String value = vars.getAttributeValue("value");
									String name = vars.getAttributeValue("name");
									if (value.startsWith("$")) {
										int nameStart = value.indexOf('(');
										if (nameStart < 0) {
											nameStart = value.indexOf('$');
										}

										int nextParen = value.indexOf(')');
										if (nextParen < 0) {
											nextParen = value.length();
										}
										// name="bh" value="$(t1)"
										vars = findNodeByName(value.substring(nameStart + 1, nextParen));
										if (vars != null) {
											value = vars.getAttributeValue("value");
											// urlencode value
											value = TextCodec.urlEncode(value, encoding);
										}
									} else {
										value = TextCodec.urlEncode(value, encoding);
									}
									requestData = requestData
											+ (firstField ? "" : "&") + name + "="
											+ value;
									firstField = false;
								}
							}
							break;
						}
						if (action != null && action.length() > 0) {
							boolean noQuery = true;
							if (action.indexOf("?") != -1) {
								noQuery = false;	// ?a=b
							}
							for (int j = 0; j < size; j++) {
								vars = node.getChild(j);
								if (vars.tag == 9) {
									String value = vars.getAttributeValue("value");
									String name = vars.getAttributeValue("name");
									if (value.startsWith("$")) {
										int nameStart = value.indexOf('(');
										if (nameStart < 0) {
											nameStart = value.indexOf('$');
										}

										int nextParen = value.indexOf(')');
										if (nextParen < 0) {
											nextParen = value.length();
										}

										vars = findNodeByName(value.substring(nameStart + 1, nextParen));
										if (vars != null) {
											value = vars.getAttributeValue("value");
											value = TextCodec.urlEncode(value, encoding);
										}
									} else {
										value = TextCodec.urlEncode(value, encoding);
									}
									action = action + (noQuery ? "?" : "&") + name + "=" + value;
									noQuery = false;
								}
							}
						}
						break;
					}
					if (vars.tag == 27) {
						break;
					}
					if (vars.tag == 28) {
						action = pageUrl;
						break;
					}
					if (vars.tag == 29) {
						break;
					}
				}
				break;
			}

			if (action.indexOf("http://") == -1) {
				if (action.startsWith("/")) {
					action = baseUrl + action;
				} else {
					int idx = pageUrl.lastIndexOf('/');
					if (idx < 7) {
						idx = pageUrl.length();
					}
					action = pageUrl.substring(0, idx) + "/" + action;
				}
			}

			int clientEx = BaseCanvas.parseIntOr(node.getAttributeValue("clientEx"), -1);
			if (clientEx <= 0) {
				String noWaitStr = node.getAttributeValue("notShowWait");
				if (noWaitStr.equals("1")) {
					host.reloadPage(action, isPostMethod, requestData);
				} else {
					host.loadPage(action, isPostMethod, requestData);
				}
			} else {
				host.runAction(node, clientEx);
			}
		} else if (node.isSelect) {
			host.showChoice(node);
		} else if (node.isInput) {
			host.showTextInput(node);
		}

		repaintPage();
	}

	public final WmlElement findNodeByName(String nodeName) {
		WmlElement node = null;
		boolean matchFound = false;
		for (int i = 0; i < nodes.size(); i++) {
			node = (WmlElement) nodes.elementAt(i);
			matchFound = node.getAttributeValue("name").equals(nodeName);
			if (matchFound) {
				break;
			}
		}
		return matchFound ? node : null;
	}

	public final void paint(Graphics g) {
		for (int i = 0; i < nodes.size(); i++) {
			WmlElement node = (WmlElement) nodes.elementAt(i);
			int tag;
			if ((tag = node.tag) >= 19 && tag <= 25) {
				if (node.endTag) {
					continue;
				}
			} else if (node.y > scrollY + contentBottom) {
				break;
			} else if (node.y + node.height < scrollY) {
				continue;
			}

			switch (tag) {
			case 3:
				if (node.image == null) {
					paintText(g, node, node.x, node.y,
							contentRight - node.x, contentLeft);
				} else {
					paintImage(g, node, node.x, node.y);
				}
				break;
			case TagTable.TAG_A: // 链接
				if (!node.endTag) {
					paintText(g, node, node.x, node.y,
							contentRight - node.x, contentLeft);
				}
				break;
			case 7:
				if (node.text != null && !node.text.equals("")) {
					paintText(g, node, node.x, node.y,
							contentRight - node.x, contentLeft);
				}
				break;
			case 10:
				paintInputField(g, node);
				break;
			case 11:
				paintButton(g, node);
				break;
			case 12:
				paintScrollBox(g, node);
				break;
			case 14:
				paintLabel(g, node);
				break;
			case 15:
				paintTable(g, node);
				break;
			default:
				if (node.text != null && !node.text.equals("")) {
					paintText(g, node, node.x, node.y,
							contentRight - node.x, contentLeft);
				}
				break;
			}
		}
	}

	private final void paintLabel(Graphics g, WmlElement node) {
		// frame
		g.setColor(90, 122, 180);
		g.drawRect(node.x, node.y + lineHeight / 2 - scrollY,
				contentRight - 2 - node.x, node.height - lineHeight / 2);

		g.setColor(host.getColor(14));
		int bkWidth = font.stringWidth(node.text) + 5;
		g.fillRect(node.x + 20, node.y - scrollY, bkWidth, lineHeight);
		g.setColor(host.getColor(0));
		g.drawString(node.text, node.x + 22, node.y + lineHeight
				- scrollY, 68);
		g.setColor(host.getColor(1));
		g.drawRect(node.x + 20, node.y - scrollY,
				bkWidth, lineHeight);
	}

	private final void paintButton(Graphics g, WmlElement el) {
		int x = el.x;
		int y = el.y - scrollY;
		int height = lineHeight;
		String preTxt = el.getAttributeValue("label");
		int midCharWidth = preTxt.length() >= 3 ? preTxt.length() : 3;
		int width = charWidth * midCharWidth;

		g.setColor(host.getColor(14));
		if (el.id == focusId) {
			g.setColor(host.getColor(3));
		}
		g.fillRect(x, y, width, height);
		g.setColor(el.id != focusId ? 16777215 : 10066329);
		g.drawLine(x, y, x, y + height);
		g.drawLine(x, y, x + width, y);
		g.setColor(el.id != focusId ? 10066329 : 16777215);
		g.drawLine(x + width, y + height, x, y + height);
		g.drawLine(x + width, y + height, x + width, y);
		g.setColor(host.getColor(1));
		g.drawString(preTxt, x + width / 2, y, 17);
	}

	private final void paintScrollBox(Graphics g, WmlElement node) {
		int y = node.y - scrollY;
		int x = node.x;
		int width = node.width;
		int height = node.height;
		if (x + width > contentRight) {
			width = contentRight - x;
		}
		int fore = host.getColor(0);
		int back = host.getColor(3);
		g.setColor(16777215);
		if (node.id == focusId) {
			g.setColor(back);
		}
		g.fillRect(x, y, width, height);
		g.setColor(fore);
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		if (node.text != null) {
			g.clipRect(x, y, width, height);
			g.drawString(node.text, x + 2, y + lineHeight, 68);
			g.setClip(clipX, clipY, clipW, clipH);
		}

		// drop-down button
		int scrollBarX = x + width - 15;
		int _y = y;
		int h = height;
		int scrollBarW = 15;
		int scrollBarH = h;

		g.setColor(212, 208, 200);
		g.fillRect(scrollBarX, _y, scrollBarW, scrollBarH);
		g.setColor(16777215);
		g.drawLine(scrollBarX, _y, scrollBarX + scrollBarW, _y);
		g.drawLine(scrollBarX, _y, scrollBarX, _y + scrollBarH);
		g.setColor(128, 128, 128);
		g.drawLine(scrollBarX, _y + scrollBarH - 1, scrollBarX + scrollBarW,
				_y + scrollBarH - 1);
		g.drawLine(scrollBarX + scrollBarW - 1, _y, scrollBarX + scrollBarW
				- 1, _y + scrollBarH);
		g.setColor(0);
		g.drawLine(scrollBarX, _y + scrollBarH, scrollBarX + scrollBarW, _y
				+ scrollBarH);
		g.drawLine(scrollBarX + scrollBarW, _y, scrollBarX + scrollBarW, _y
				+ scrollBarH);
		Widgets.drawArrowDown(g, scrollBarX + 4, _y + 6);

		// Border
		g.setColor(fore);
		g.drawRect(node.x, y, width, height);
	}

	private final void paintTable(Graphics g, WmlElement node) {
		int columns = BaseCanvas.parseIntOr(node.getAttributeValue("columns"), 0);
		if (columns <= 0) {
			return;
		}
		int nodeCount = node.childCount();
		int maxWidth = 0;
		String text;
		for (int i = 0; i < nodeCount; i++) {
			text = node.getChild(i).text;
			int textWidth;
			if ((textWidth = font.stringWidth(text)) > maxWidth) {
				maxWidth = textWidth;
			}
		}

		maxWidth += 2;
		int lineHeight = this.lineHeight + 2;
		int y = node.y - scrollY;
		for (int i = 0; i <= (nodeCount + columns - 1) / columns; i++) {
			g.drawLine(node.x, y + lineHeight * i, node.x
					+ maxWidth * columns, y + lineHeight * i);
		}

		for (int i = 0; i <= columns; i++) {
			g.drawLine(node.x + maxWidth * i, y, node.x
					+ maxWidth * i, y + lineHeight
					* ((nodeCount + columns - 1) / columns));
		}

		for (int i = 0; i < nodeCount; i++) {
			g.drawString(node.getChild(i).text, 1 + node.x
					+ maxWidth * (i % columns), y + lineHeight
					* (i / columns), 20);
		}
	}

	private final void paintInputField(Graphics g, WmlElement node) {
		int x = node.x;
		int y = node.y - scrollY;
		int height = node.height;
		int width = node.width;
		String type = node.getAttributeValue("type");
		String text = node.text;
		String text3 = null;

		if (type != null && type.endsWith("password")) {
			text3 = maskPassword(text);
		} else {
			text3 = text;
		}

		int textStyle = 0;
		int selectBk = host.getColor(3);
		int textFore = host.getColor(0);
		g.setColor(16777215);
		if (node.id == focusId) {
			g.setColor(selectBk);
		}
		g.fillRect(x, y, width, height);
		g.setColor(textFore);
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(x, y, width - 2, height);
		if (text3 != null) {
			g.drawString(text3, x + 2, y + height - 2, 68);
		}
		g.setClip(clipX, clipY, clipW, clipH);
		g.drawRect(x, y, width, height);
	}

	private final void paintText(Graphics g, WmlElement node, int x, int y,
			int maxWidth, int left) {
		y -= scrollY;
		String text = node.text;
		boolean needUnderline = node.isLink;
		int width = node.width;

		int textStyle = 0;
		int textFore = host.getColor(0);
		int selectBk = host.getColor(3);
		int linkFore = host.getColor(1);
		int button1Bk = host.getColor(8);
		int button2Bk = host.getColor(9);
		int button3Bk = host.getColor(10);
		int textFore2 = host.getColor(11);
		int textFore3 = host.getColor(12);
		if (needUnderline) {
			// link
			if (node.id == focusId) {
				if (node.align == 2) {
					g.setColor(button1Bk);
					g.fillRect(contentLeft - 4, y + 2, contentRight
							- contentLeft + 8, lineHeight + 4);
					g.setColor(textFore);
				} else if (node.align == 1) {	// button
					g.setColor(button3Bk);
					g.fillRect(x + 1, y + 2 + 1, width - 2, lineHeight + 4 - 3);
					Widgets.drawBeveledBox(g, x, y + 2, width, lineHeight + 4 - 1, 1, button2Bk);
					g.setColor(textFore);
					x += 4;
				} else {
					g.setColor(selectBk);
					g.fillRect(x, y, width, lineHeight + 2 + 1);
					g.setColor(linkFore);
				}
				if (node.highlighted) {
					g.setColor(textFore3);
				}
			} else if (node.highlighted) {
				g.setColor(textFore2);
			} else if (node.align == 2) {
				g.setColor(linkFore);
			} else if (node.align == 1) {
				Widgets.drawBeveledBox(g, x, y + 2, width, lineHeight + 4 - 1, 1, button2Bk);
				g.setColor(textFore);
				x += 4;
			} else {
				g.setColor(linkFore);
			}
		} else {
			g.setColor(textFore);
		}

		if (text != null) {
			Widgets.drawRichText(g, host.richImage, text, y, x);
			if (needUnderline && node.align == 0) {
				// a style
				g.drawLine(x, y + lineHeight + 1, x + width - 1, y + lineHeight	+ 1);
			}
		}
	}

	private final void paintImage(Graphics g, WmlElement node, int x, int y) {
		y -= scrollY;
		int imgHeight = 0;
		int imgWidth = 0;
		Image img = node.image;
		if (img != null) {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();

			imgWidth = img.getWidth() / 1;
			imgHeight = img.getHeight() / 1;
			g.setClip(x, y < contentTop ? contentTop : y, imgWidth, imgHeight);
			g.drawImage(img, x, y, 20);
			g.setClip(clipX, clipY, clipW, clipH);
		}

		int selectBk = host.getColor(3);
		if (node.id == focusId) {
			g.setColor(selectBk);
			g.drawRect(x, y, img.getWidth() / 1, img.getHeight() / 1);
			g.drawRect(x - 1, y - 1, img.getWidth() / 1 + 2, img.getHeight() / 1 + 2);
		}
	}

	private final String maskPassword(String password) {
		StringBuffer buf = new StringBuffer();
		for (int i = password.length(); i > 0; i--) {
			buf.append('*');
		}
		return buf.toString();
	}
}
