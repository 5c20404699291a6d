package org.brivaza.narau.exercise;

/**
 * prevent the need for a custom onItemClick for the
 *  sub-activity
 */
public class DrillMenuFromActivity extends DrillMenuActivity {
    /**
     * Fixes the direction to "from", so the shared onItemClick opens DrillCharFromActivity.
     */
    public DrillMenuFromActivity() { super(DRILL_DIRECTION_FROM); }
}
