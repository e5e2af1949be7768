package com.ge.med.StdAnno;

import java.util.ArrayList;

/**
 * A named group of annotation segments. A group with children switches its children with it;
 * children are named and found in the style when used, so they may be made after the parent.
 */
public class ApGroup {
	private ApStyle style;
	private String name;
	private int number;
	private ArrayList children = new ArrayList();
	private int nextChild;
	private String[] i18n = new String[10];

	public ApGroup(ApStyle style, String name, int number) {
		this.style = style;
		this.name = name;
		this.number = number;
	}

	public void addChild(String childName) {
		children.add(childName);
	}

	/** name of the group in a language (0 English, 1 Spanish, 2 French, 3 Italian, 4 German, 5 Portuguese) */
	public void setI18n(int language, String text) {
		i18n[language] = text;
	}

	public String getGroupName() {
		return name;
	}

	public int getGroupNumber() {
		return number;
	}

	public ApGroup getFirstChildGroup() {
		nextChild = 0;
		return getNextChildGroup();
	}

	public ApGroup getNextChildGroup() {
		while (nextChild < children.size()) {
			ApGroup g = style.getGroup((String) children.get(nextChild++));
			if (g != null)
				return g;
		}
		return null;
	}

	public boolean getGroupState() {
		return style.groupOn[number];
	}

	public void setGroupState(boolean state) {
		style.groupOn[number] = state;
		for (int i = 0; i < children.size(); i++) {
			ApGroup g = style.getGroup((String) children.get(i));
			if (g != null && g != this)
				g.setGroupState(state);
		}
	}
}
