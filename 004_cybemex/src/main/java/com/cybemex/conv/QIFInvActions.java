/*
 * Builds a lookup from investment action names to entries of the InvActionTable list once, at
 * class load, and lookup resolves a name through that map to its Action.
 */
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
		// Each action is indexed under its own spelling, its upper- and lower-case forms,
		// X-suffixed forms when xoption is set, and its display name. A key shared by two actions
		// maps to the later one, because put overwrites.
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

	/** One investment action: its QIF name, OFX type, what it moves and its display name. */
	public static class Action {
		public String action, OFX, display;
		public boolean units, stock, quantity, xoption, cash, transfer;
		public int cfactor, sfactor, sign;

		public Action(String action, String OFX, boolean units, boolean stock, boolean quantity, boolean xoption,
				boolean cash, int cfactor, int sfactor, boolean transfer, int sign, String display) {
			this.action = action;
			this.OFX = OFX;
			this.units = units;
			this.stock = stock;
			this.quantity = quantity;
			this.xoption = xoption;
			this.cash = cash;
			this.cfactor = cfactor;
			this.sfactor = sfactor;
			this.transfer = transfer;
			this.sign = sign;
			this.display = display;
		}
	}

	/**
	 * Names shorter than three characters and unknown names return null; mixed-case spellings
	 * other than the original are not found.
	 */
	static public Action lookup(String inact) {
		if (inact.length() < 3)
			return null;
		Integer ix = (Integer) actionmap.get(inact);
		if (ix == null)
			return null;
		return (Action) actions.get(ix.intValue());
	}

}
