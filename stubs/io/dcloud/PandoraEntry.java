// Stand-in for the HTML5 runtime's launcher activity, which hosts the app's web pages.
// A plain activity: the launcher and the target of the app's notifications.
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
