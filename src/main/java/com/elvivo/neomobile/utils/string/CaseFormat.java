package com.elvivo.neomobile.utils.string;

import java.util.ArrayList;
import java.util.List;

/**
 * LOWER_CAMEL "dynamicLinking" (or "DynamicLinking") and LOWER_UNDERSCORE "dynamic_linking".
 */
public enum CaseFormat {
	LOWER_CAMEL, LOWER_UNDERSCORE;

	public String to(CaseFormat format, String string) {
		List<String> words = new ArrayList<>();
		int start = 0;
		for (int i = 1; i <= string.length(); i++) {
			boolean end = i == string.length()
				|| (this == LOWER_CAMEL ? Character.isUpperCase(string.charAt(i)) : string.charAt(i) == '_');
			if (end) {
				words.add(string.substring(start, i).replace("_", "").toLowerCase());
				start = i;
			}
		}
		StringBuilder builder = new StringBuilder();
		for (String word : words) {
			if (format == LOWER_UNDERSCORE) {
				builder.append(builder.length() > 0 ? "_" : "").append(word);
			} else {
				builder.append(builder.length() > 0 && !word.isEmpty() ? Character.toUpperCase(word.charAt(0)) + word.substring(1) : word);
			}
		}
		return builder.toString();
	}
}
