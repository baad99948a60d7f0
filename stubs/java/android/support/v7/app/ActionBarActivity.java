/*
 * Stand-in for android.support.v7.app.ActionBarActivity, the appcompat base activity that the
 * support library dropped after it was renamed AppCompatActivity (support 28.0.0 no longer has
 * it). It adds nothing to AppCompatActivity.
 */
package android.support.v7.app;

public class ActionBarActivity extends AppCompatActivity {
}
