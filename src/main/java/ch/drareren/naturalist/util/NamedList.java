/*
 * Holds a name and a string list; the two-argument constructor keeps the caller's list itself, not
 * a copy.
 */
package ch.drareren.naturalist.util;

import java.util.ArrayList;
import java.util.List;

public final class NamedList {
	public final String name;
	public List<String> items = new ArrayList<>();
	public NamedList(String name) {
		this.name = name;
	}
	public NamedList(String name, ArrayList<String> items) {
		this.name = name;
		this.items = items;
	}
}
