/*
 * Selects which history HistoryFragment's adapter loads: offline or online results.
 */
package org.brivaza.narau.dictionary;

enum DictionaryType {
	
	offline, online;
	
}
