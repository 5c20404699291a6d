package org.brivaza.narau.exercise;

/**
 * prevent the need for a custom onItemClick for the
 *  sub-activity
 */
public class DrillMenuToActivity extends DrillMenuActivity {
    /**
     * Fixes the direction to "to", so the shared onItemClick opens DrillCharToActivity.
     */
    public DrillMenuToActivity() { super(DRILL_DIRECTION_TO); }
}
