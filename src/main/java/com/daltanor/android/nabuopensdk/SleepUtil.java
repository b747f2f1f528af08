/*
 * Empty class with no members; its instances carry no state.
 */
package com.daltanor.android.nabuopensdk;

final class SleepUtil {
}
