package com.cybemex.conv;

import java.util.HashMap;
import java.util.List;

public class QIFInvActions {
	public static List actions;

	public static HashMap actionmap;

	static {
		actions = new InvActionTable();
		actionmap = new HashMap(150);
		int index = 0;
		for (Action action : (List<Action>) actions) {
			actionmap.put(action.action, index);
			actionmap.put(action.action.toLowerCase(), index);
			actionmap.put(action.action.toUpperCase(), index);
			if (action.xoption) {
				actionmap.put(action.action + "X", index);
				actionmap.put(action.action.toUpperCase() + "X", index);
				actionmap.put(action.action.toLowerCase() + "x", index);
			}
			actionmap.put(action.display, index);
			++index;
		}
	}

	public static int F_BUY = 1;
	public static int F_SELL = 2;

	static public Action lookup(String inact) {
		if (inact.length() < 3)
			return null;
		Integer ix = (Integer) actionmap.get(inact);
		if (ix == null)
			return null;
		return (Action) actions.get(ix.intValue());
	}

}
