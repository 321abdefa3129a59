/*
 * Builds a tree of nodes from an XML stream with a pull parser and finds children by element name.
 * decodeXml fills the receiver as the root. An element whose content nextText can read becomes a
 * leaf holding that text. An element with child elements gets a children list and becomes the
 * parent of the nodes that follow, until its end tag. Each node keeps a link to its parent.
 */
package com.braletec.cashier.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * XML节点树
 *
 */
public class XmlNode {

	String name = null;

	Map<String, String> attrs = null;

	String text = null;

	List<XmlNode> children = null;

	/**
	 * Incremented on a node each time a child is attached, so it ends up as the child count rather
	 * than the depth; three child elements give 3.
	 */
	int level = 0;

	XmlNode parent = null;

	/**
	 * 查找名为 name 的所有子节点
	 * 
	 * @param name
	 * @return
	 */
	public XmlNode[] getChildren(String name) {
		List<XmlNode> t = new ArrayList<XmlNode>();
		if (this.children == null)
			return t.toArray(new XmlNode[] {});
		for (XmlNode xn : this.children) {
			// name must be non-null because it is the receiver of equals. Leaf nodes have null
			// children and yield an empty array.
			if (name.equals(xn.name)) {
				t.add(xn);
			}
		}
		return t.toArray(new XmlNode[] {});
	}

	/**
	 * 查找名为 name 的第一个子节点
	 * 
	 * @param name
	 * @return
	 */
	public XmlNode getChild(String name) {
		if (this.children == null)
			return null;
		for (XmlNode xn : this.children) {
			if (name.equals(xn.name)) {
				return xn;
			}
		}
		return null;
	}

	/**
	 * 分析xml文件
	 * 
	 * @param in
	 */
	public void decodeXml(InputStream in) {

		// The first start tag fills this object itself; later elements get new nodes.
		XmlNode oneNode = this;
		XmlNode parentNode = null;

		XmlPullParser pullParser;
		try {
			pullParser = XmlPullParserFactory.newInstance().newPullParser(); // 生成解析器
			pullParser.setInput(in, "UTF-8");

			int eventType = pullParser.getEventType();

			while (XmlPullParser.END_DOCUMENT != eventType) { // 文档没有结束，继续处理
				switch (eventType) {
				case XmlPullParser.START_TAG: // 开始元素事件
					if (oneNode == null) {
						oneNode = new XmlNode();
					}

					oneNode.name = pullParser.getName();

					int count = pullParser.getAttributeCount();

					if (count > 0) {
						oneNode.attrs = new HashMap<String, String>();

						for (int index = 0; index < count; index++) {
							oneNode.attrs.put(pullParser.getAttributeName(index), pullParser
									.getAttributeValue(index));
						}

					}

					if (parentNode != null) {
						parentNode.children.add(oneNode);
						parentNode.level += 1;
						oneNode.parent = parentNode;
					}

					try {

						// nextText succeeds only for text or empty content, and it leaves the
						// parser on the element's end tag, so leaf end tags never reach the
						// END_TAG case. For an element with child elements it throws, and the
						// catch turns the node into a container.
						oneNode.text = pullParser.nextText();

						oneNode = null;

					} catch (Exception e) {
						oneNode.children = new ArrayList<XmlNode>();

						parentNode = oneNode;

						oneNode = null;

						// 解析器已停在子元素的开始标签上，直接处理当前事件
						continue;
					}

					break;

				case XmlPullParser.END_TAG: // 结束元素事件

					if (oneNode != null) {

						parentNode = oneNode.parent;

						oneNode = null;
					} else if (parentNode != null) {
						// A container's end tag climbs back to its parent, so later siblings
						// attach to the right node.
						parentNode = parentNode.parent;
					}

					break;

				case XmlPullParser.END_DOCUMENT:

					break;
				}
				eventType = pullParser.next(); // 获取下一个事件
			}

		} catch (Exception e) {

			e.printStackTrace();

		} finally {
			// The stream is closed whether or not parsing succeeds. After a failure, the tree
			// keeps whatever was built before it.
			if (in != null) {
				try {
					in.close();
					in = null;
				} catch (Exception e) {
					in = null;
				}
			}
		}

	}

	/**
	 * 分析xml文件路径
	 * 
	 * @param in
	 */
	public void decodeXml(String in) {
		try {
			decodeXml(new FileInputStream(in));
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		// Only the parent's name is printed, because printing the parent itself would recurse back
		// through its children without end.
		return "XmlNode [name=" + name + ", attrs=" + attrs + ", text=" + text + ", children="
				+ children + ", level=" + level + ", parent=" + (parent == null ? null : parent.name)
				+ "]";
	}

}
