/*
 * Reads a file's lines into a sorted map, marking each line as added or, when it starts with '-',
 * as removed with the prefix stripped; a repeated line keeps its last mark. save writes the map
 * back to the same path, added lines first and then removed lines with the '-' restored.
 */
package com.zentaria.install;

import com.zentaria.util.methods.FlFileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class IslFile {
	
	private enum Type {
		ADD,
		REMOVE;
	}
	
	private File path;
	private TreeMap<String, Type> entries = new TreeMap<>();
	
	/**
	 * When skipIfDoesntExist is set and the file is absent, the map stays empty, yet save still
	 * writes to path.
	 */
	public IslFile(File path, boolean skipIfDoesntExist) throws IOException {
		this.path = path;
		if (skipIfDoesntExist && !FlFileUtil.isFile(path))
			return;
		for (String line : FlFileUtil.readLines(path)) {
			Type type = Type.ADD;
			if (line.startsWith("-")) {
				type = Type.REMOVE;
				line = line.substring(1);
			}
			entries.put(line, type);
		}
	}

	public String getPath() {
		return path.getAbsolutePath();
	}
	
	public List<String> getAdded() {
		return entries.entrySet()
				.stream()
				.filter(entry -> entry.getValue() == Type.ADD)
				.map(entry -> entry.getKey())
				.collect(Collectors.toList());
	}
	
	public List<String> getRemoved() {
		return entries.entrySet()
				.stream()
				.filter(entry -> entry.getValue() == Type.REMOVE)
				.map(entry -> entry.getKey())
				.collect(Collectors.toList());
	}
	
	public void merge(IslFile other) {
		for (String add : other.getAdded())
			entries.put(add, Type.ADD);
		// Names that other removes are deleted from this map, not stored as REMOVE, so save writes
		// no '-' line for them.
		for (String remove : other.getRemoved())
			entries.remove(remove);
	}

	public void save() throws IOException {
		List<String> lines = new ArrayList<String>();
		for (String a : getAdded()) {
			lines.add(a);
		}
		for (String r : getRemoved()) {
			lines.add("-" + r);
		}
		FlFileUtil.writeLines(path, lines.toArray(new String[0]));
	}

}
