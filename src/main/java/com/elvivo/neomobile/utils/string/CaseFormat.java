/*
 * Converts camel-case text to lower-underscore form.
 */
package com.elvivo.neomobile.utils.string;

/**
 * LOWER_CAMEL "dynamicLinking" (or "DynamicLinking") to LOWER_UNDERSCORE "dynamic_linking".
 */
public enum CaseFormat {
	LOWER_CAMEL, LOWER_UNDERSCORE;

	public String to(CaseFormat format, String string) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			// i > 0 keeps a leading capital from getting an underscore, so "DynamicLinking" gives
			// "dynamic_linking", not "_dynamic_linking".
			if (Character.isUpperCase(c) && i > 0) {
				builder.append('_');
			}
			builder.append(Character.toLowerCase(c));
		}
		return builder.toString();
	}
}
