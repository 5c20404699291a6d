/*
 * Second concrete drill activity, inheriting everything from DrillCharActivity.
 */
package org.brivaza.narau.exercise;

public class DrillCharToActivity extends DrillCharActivity {
}
