/*
 * Returns a new random UUID in its standard hyphenated string form.
 */
package com.daltanor.android.nabuopensdk;

import java.util.UUID;

/**
* Unique ID generator
* 
*/
final class UuidGenerator {
	protected synchronized static String generateUuid() {
		return UUID.randomUUID().toString();
	}
}
